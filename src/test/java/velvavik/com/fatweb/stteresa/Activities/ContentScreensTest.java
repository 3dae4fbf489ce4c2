/*
 * Robolectric tests for the four content screens that show one alert, event, news item or
 * newsletter. Before each test, sticky events are cleared, a parent is signed in and the seeded
 * database is opened; open posts the item as a sticky event and then builds the screen, which
 * reads the item while it is created. The tests check the title, the recently-viewed record, the
 * read mark, pinning, adding to the calendar, answering by e-mail or SMS, and the newsletter PDF
 * download with its retry dialog.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fatweb.myschoolapps.stteresa.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    DBAdapter db;

    // Signed in, the DB holds the seed items; a screen reads its item as the list's click posts it.
    @Before
    public void signInAsParent() {
        // Without this, a sticky item left by an earlier test would be the one the next screen
        // reads.
        EventBus.getDefault().removeAllStickyEvents();
        signIn(PARENT);
        db = new DBAdapter(context());
    }

    /**
     * The post must come before setup, because the screen picks up the sticky item while it is
     * being created.
     */
    private <T extends Activity> T open(Class<T> screen, Object item) {
        EventBus.getDefault().postSticky(item);
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void eachScreenShowsItsItemRecordsTheViewMarksItReadAndPinsIt() {
        // Pins are read per user, so the check needs the signed-in user's id.
        String user = prefs().getString("userId");
        // screen, item (the first seeded one of its kind, id 1), its title, notification type
        Object[][] screens = {
                {AlertsContentActivity.class, db.getAllAlert().get(0), "School closed on Friday", "Alerts"},
                {EventsContentActivity.class, db.getAllEvent().get(0), "Swimming carnival", "Events"},
                {NewsContentActivity.class, db.getAllNews().get(0), "New library opens", "News"},
                {NewsletterContentActivity.class, db.getAllNewsletter().get(0), "Newsletter Term 4 Week 3", "Newsletter"}};
        // Each pass stores an unread notification with the item's id "1" and type, then checks
        // that opening the screen sets isRead to "1".
        for (Object[] s : screens) {
            Notification notice = new Notification();
            notice.setId("1");
            notice.setResourceType((String) s[3]);
            db.insertNotification(notice);
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = open((Class<AppCompatActivity>) s[0], s[1]);
            assertEquals(s[2], ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
            // Index 0 is the most recent entry, so the screen just opened must be there.
            assertEquals(s[2], db.getRecentlyViewed().get(0).getTitle());
            assertEquals("1", db.checkIfUnreadNotification("1", (String) s[3]).getIsRead());
            assertTrue(pinOffered(screen));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_pin));
            // Pinning finishes in the background, so the check waits until the database holds one
            // pin and the menu has switched to Unpin.
            waitFor(() -> db.getPins(user).size() == 1 && !pinOffered(screen));
            assertEquals(s[2], db.getPins(user).get(0).getTitle());
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_unpin));
            // Unpinning is checked the same way, so the next screen starts with no pins.
            waitFor(() -> db.getPins(user).isEmpty() && pinOffered(screen));
        }
    }

    // The menu as the screen prepares it offers Pin and hides Unpin (true), or the other way round (false).
    private static boolean pinOffered(Activity screen) {
        // Builds a fresh menu and runs create then prepare, as the framework does before showing
        // it, so visibility reflects the current pin state.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // Exactly one of Pin and Unpin may be visible at a time.
        assertTrue(menu.findItem(R.id.action_pin).isVisible() != menu.findItem(R.id.action_unpin).isVisible());
        return menu.findItem(R.id.action_pin).isVisible();
    }

    @Test
    public void eventsAddToCalendarSendsTheCalendarIntent() throws Exception {
        // started returns the intent the screen launched; Robolectric records it instead of
        // opening the calendar.
        EventsContentActivity screen = open(EventsContentActivity.class, db.getAllEvent().get(0));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_calendar));
        Intent sent = started(screen);
        assertEquals(Intent.ACTION_EDIT, sent.getAction());
        assertEquals("vnd.android.cursor.item/event", sent.getType());
        assertEquals("Swimming carnival", sent.getStringExtra("title"));
        // the entry starts when the event does
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-11-27 09:00").getTime(),
                sent.getLongExtra("beginTime", 0));
    }

    @Test
    public void newsAndNewslettersOfferToRespondByEmailOrSms() {
        NewsContentActivity news = open(NewsContentActivity.class, db.getAllNews().get(0));
        // The time text is the server's date string shown unchanged.
        assertEquals("2026-11-15 12:00:00", ((TextView) news.findViewById(R.id.tvTime)).getText().toString());
        respondOffersEmailAndSms(news, news::respondToContent, "New library opens");
        NewsletterContentActivity newsletter = open(NewsletterContentActivity.class, db.getAllNewsletter().get(0));
        // The respond check runs only after the PDF has loaded into the view.
        waitFor(() -> ((PDFView) newsletter.findViewById(R.id.pdfView)).getFile() != null);
        respondOffersEmailAndSms(newsletter, newsletter::respondToContent, "Newsletter Term 4 Week 3");
    }

    /**
     * Runs twice: pass 0 picks "E-mail", pass 1 picks "SMS". Each pass opens a new dialog, because
     * a click closes the previous one.
     */
    private static void respondOffersEmailAndSms(Activity screen, Runnable respond, String title) {
        for (int option = 0; option < 2; option++) {
            respond.run();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("E-mail", dialog.getListView().getAdapter().getItem(0));
            assertEquals("SMS", dialog.getListView().getAdapter().getItem(1));
            shadowOf(dialog).clickOnItem(option);
            // The launched intent wraps the real one in EXTRA_INTENT, as a chooser does, so the
            // check reads the inner intent.
            Intent sent = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
            if (option == 0) {
                assertEquals(screen.getString(R.string.school_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
                assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(title));
            } else {
                // The SMS goes to the school's mobile number through an smsto: address, with the
                // item's title at the start of the body.
                assertEquals("smsto:" + screen.getString(R.string.school_mobile), sent.getDataString());
                assertTrue(sent.getStringExtra("sms_body").startsWith(title));
            }
        }
    }

    @Test
    public void newsletterPdfIsDownloadedIntoThePdfViewAndAFailedDownloadAsksToTryAgain() throws Exception {
        Newsletter newsletter = db.getAllNewsletter().get(0);
        NewsletterContentActivity screen = open(NewsletterContentActivity.class, newsletter);
        PDFView pdf = screen.findViewById(R.id.pdfView);
        waitFor(() -> pdf.getFile() != null);
        // ISO-8859-1 maps every byte to one char, so the raw PDF bytes can be searched for the
        // title text without decoding errors.
        assertTrue(new String(Files.readAllBytes(pdf.getFile().toPath()), StandardCharsets.ISO_8859_1)
                .contains("Newsletter Term 4 Week 3"));

        Gson gson = new Gson();
        // The Gson round trip gives a copy of the newsletter whose file name points at a file the
        // server lacks, so its download fails.
        Newsletter gone = gson.fromJson(gson.toJson(newsletter).replace("newsletter-1.pdf", "missing.pdf"), Newsletter.class);
        NewsletterContentActivity failing = open(NewsletterContentActivity.class, gone);
        MaterialDialog ask = failedDialog(null);
        assertEquals("Try again?", ask.getContentView().getText().toString());
        // Try again repeats the download, which fails again and shows a second dialog; choosing No
        // there closes the screen.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        failedDialog(ask).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(failing.isFinishing());
    }

    // The "Failed to download file!" dialog shown after the given one.
    private static MaterialDialog failedDialog(Dialog before) {
        // Waits for a showing MaterialDialog other than before, so the retry's dialog is not
        // mistaken for the first one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failed to download file!", dialog.getTitleView().getText().toString());
        return dialog;
    }
}
