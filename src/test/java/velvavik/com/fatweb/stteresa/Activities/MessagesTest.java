/*
 * Robolectric tests cover messaging and contacts. Through the dashboard's messages tab they open a
 * message and start a new one. NewMessageActivity's recipient dialog is checked per role, a sent
 * message is read back from the teacher's inbox on the server, and empty fields or no recipient
 * are refused. The contacts tab is checked for mail and call intents. The private helpers find the
 * recipient list in the dialog NewMessageActivity puts up, read or tick its checkboxes by
 * position, search a view tree for a text, and fetch a user's inbox over HTTP with a token from a
 * fresh login.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvavik.com.fatweb.stteresa.TestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fatweb.myschoolapps.stteresa.R;
import com.pchmn.materialchips.ChipsInput;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.security.JSONParser;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void messagesTabListsTheInboxOpensAMessageAndComposes() {
        // Tab 5 is the one holding rvMessages; filled presumably waits until that list has rows.
        DashBoardActivity dash = tab(dashboard(PARENT), 5);
        RecyclerView list = filled(dash, R.id.rvMessages);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("John Smith", text(row, R.id.tvSender));
        assertEquals("Maths homework", text(row, R.id.tvSubject));

        row.performClick();
        // The message screen is built from the Intent the row click started, so it reads its
        // subject and text from that Intent's extras.
        MessageContentActivity message = Robolectric.buildActivity(MessageContentActivity.class, started(dash)).setup().get();
        View screen = message.getWindow().getDecorView();
        assertEquals("Maths homework", text(screen, R.id.tvSubject));
        assertEquals("Sam did very well in this week's maths test.", text(screen, R.id.tvMessage));

        dash.findViewById(R.id.fabAddMessage).performClick();
        // The floating action button starts the compose screen rather than opening a dialog.
        assertEquals(NewMessageActivity.class.getName(), started(dash).getComponent().getClassName());
    }

    @Test
    public void sentMessageReachesTheRecipient() throws Exception {
        signIn(PARENT);
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        // recipients waits for the users dialog, so the compose screen's load has finished before
        // any box is ticked.
        ListView users = recipients();
        assertEquals(Arrays.asList("John Smith"), labels(users)); // a parent writes to the teachers
        toggle(users, 0);
        ((EditText) compose.findViewById(R.id.etSubject)).setText("Sports day");
        ((EditText) compose.findViewById(R.id.etMessage)).setText("Sam will be late on Friday.");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // The send ends by showing an AlertDialog, so waiting for one is how the test knows the
        // request has returned.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        JSONArray inbox = inbox(TEACHER);
        // The teacher's inbox already held one message, so the new one is expected at index 1,
        // after it.
        assertEquals(2, inbox.length());
        JSONObject sent = inbox.getJSONObject(1);
        assertEquals("Sports day", sent.getString("subject"));
        assertEquals("Sam will be late on Friday.", sent.getString("messages"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(compose::isFinishing);
    }

    @Test
    public void teacherAlsoWritesToAClassWhoseStudentsBecomeRecipients() {
        signIn(TEACHER);
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        ListView users = recipients();
        // every user but the admin, then the teacher's classes
        assertEquals(Arrays.asList("Maria Citizen", "Sam Citizen", "Mathematics - 5"), labels(users));
        // Position 2 is the class entry; ticking it adds a single chip whose info is "4".
        toggle(users, 2);
        ChipsInput chips = compose.findViewById(R.id.chips_input);
        assertEquals(1, chips.getSelectedChipList().size());
        assertEquals("4", chips.getSelectedChipList().get(0).getInfo());
        // unticking the class takes its students off again
        toggle(users, 2);
        // Unticking the same class removes that chip again, leaving none selected.
        assertEquals(0, chips.getSelectedChipList().size());
    }

    @Test
    public void missingSubjectTextOrRecipientIsRefused() {
        signIn(PARENT);
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        ListView users = recipients();
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // The condition already holds, so this only lets pending work run before the errors are
        // read.
        waitFor(() -> true);
        assertEquals("Must not be empty!", ((TextInputLayout) compose.findViewById(R.id.tilSubject)).getError().toString());
        assertEquals("Must not be empty!", ((TextInputLayout) compose.findViewById(R.id.tilMessage)).getError().toString());
        // The no-recipient notice is found by searching the whole window for its text, since it
        // has no id checked here.
        assertTrue(shows(compose.getWindow().getDecorView(), "No Recipient!"));

        // a recipient and a text, but no subject
        toggle(users, 0);
        ((EditText) compose.findViewById(R.id.etMessage)).setText("Hello");
        // This send must be refused for the empty subject.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // subject and text, but the recipient taken off again
        ((EditText) compose.findViewById(R.id.etSubject)).setText("Hi");
        toggle(users, 0);
        // This send must be refused for the missing recipient.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // sending would have put up the "Sending message..." dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    @Test
    public void contactsTabShowsAParentTheTeachersWithMailAndCall() {
        DashBoardActivity dash = tab(dashboard(PARENT), 6);
        // Tab 6 holds rvContacts; a parent sees only the one teacher.
        RecyclerView list = filled(dash, R.id.rvContacts);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("John Smith", text(row, R.id.tvContactName));

        row.findViewById(R.id.ivMail).performClick();
        // The mail click starts a chooser, so the real send intent is read from its EXTRA_INTENT.
        Intent mail = started(dash).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{TEACHER}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        row.findViewById(R.id.ivPhone).performClick();
        Intent call = started(dash);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the contact's number as a tel: URI in its data.
        assertEquals("tel:0423456789", call.getDataString());

        // a row last bound to a contact without a phone offers the call again for one with a phone
        row.findViewById(R.id.ivPhone).setVisibility(View.INVISIBLE);
        // Rebinding the same holder to position 0 shows that binding sets the phone icon back to
        // visible instead of keeping the old state.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivPhone).getVisibility());
    }

    // The recipients list of the dialog NewMessageActivity puts up once the users are loaded.
    private static ListView recipients() {
        // The dialog only appears once the users have loaded, so waiting for it also waits for
        // that load.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.lvUsers);
    }

    private static CheckBox box(ListView users, int position) {
        // Passing null as convertView makes the adapter inflate a new row for each call, so every
        // lookup reads the adapter's current state for that position.
        return users.getAdapter().getView(position, null, users).findViewById(R.id.cbUser);
    }

    private static List<String> labels(ListView users) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            // The checkbox's own text is the recipient's label.
            labels.add(text(box(users, i), R.id.cbUser));
        }
        return labels;
    }

    private static void toggle(ListView users, int position) {
        box(users, position).performClick();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares characters, so a styled or non-String CharSequence from getText
        // still matches.
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        // Every child is searched and any match sets found, so the whole subtree is checked even
        // after a hit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    // The messages the server holds for that user, read with the user's own token.
    private static JSONArray inbox(String email) throws Exception {
        // The password is the e-mail's part before '@' plus "123", so a local part "parent" gives
        // "parent123"; an address without '@' makes substring throw.
        String token = WebService.loginUser(email, email.substring(0, email.indexOf('@')) + "123", context()).getAccessToken();
        // The inbox is the "messages" array of the JSON returned for that token.
        return new JSONParser().getJson(context().getString(R.string.url_main) + "/api/messages?access_token=" + token)
                .getJSONArray("messages");
    }
}
