/*
 * Robolectric tests of push messages and device registration. The first test hands
 * GCMIntentService one message per kind and checks what it leaves in DBAdapter, the feed and the
 * NotificationManager. It then sends a second message for the same item, which removes its
 * notification record. The second test signs in, runs RegistrationIntentService directly and reads
 * the credentials the server stored. It then drives a token refresh through InstanceIDListener,
 * checks the record is replaced, and finally clears the instance id.
 */
package velvavik.com.fatweb.stteresa.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static velvavik.com.fatweb.stteresa.TestSupport.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Function;

import de.greenrobot.event.EventBus;
import velvavik.com.fatweb.stteresa.Activities.DashBoardActivity;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.JSONParser;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * TYPES, KINDS, FEED_TYPES and LISTS are parallel: index 1 pairs the pushed type Alerts with
     * the query kind alerts, feed code 0 and getAllAlert.
     */
    private static final String[] TYPES = {"Events", "Alerts", "News", "Newsletter"};
    private static final String[] KINDS = {"events", "alerts", "news", "newsletter"};
    private static final int[] FEED_TYPES = {2, 0, 3, 4};
    private static final List<Function<DBAdapter, List<?>>> LISTS = List.of(
            DBAdapter::getAllEvent, DBAdapter::getAllAlert, DBAdapter::getAllNews, DBAdapter::getAllNewsletter);

    @Before
    public void clearStickyEvents() {
        // Sticky events outlive a test in the default bus, so each test starts with none.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void eachPushedItemIsStoredNotifiedCountedAndDeleted() throws Exception {
        DBAdapter db = new DBAdapter(context());
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < TYPES.length; i++) {
            String title = "Pushed " + TYPES[i];
            // Item i gets id 90 + i and a creation date of 2026-11-2i, so each push is newer than
            // the last and lands at the head of the feed.
            String item = new JSONObject().put("id", 90 + i).put("title", title).put("description", "text")
                    .put("date_start", "27 November 2026 - 09:00").put("date_created", "2026-11-2" + i + " 10:00:00")
                    .toString();
            push(TYPES[i], "New " + TYPES[i], title, item);

            // The notification record is stored unread.
            assertEquals("0", db.checkIfUnreadNotification(String.valueOf(90 + i), TYPES[i]).getIsRead());
            assertEquals(1, db.getAllNotification(KINDS[i]).size());
            // all stays at 1 because the previous round deleted its own record before this round
            // began.
            assertEquals(1, db.getAllNotification("all").size());
            // The test expects each kind's table to hold only the pushed item.
            assertEquals(1, LISTS.get(i).apply(db).size());
            Feed newest = db.getFeed().get(0);
            assertEquals(title, newest.getTitle());
            assertEquals(FEED_TYPES[i], newest.getType());
            android.app.Notification shown = shownWithTitle(nm, title);
            // The push message becomes the notification's text and the item title its title.
            assertEquals("New " + TYPES[i], shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            // Tapping the notification opens the dashboard.
            assertEquals(DashBoardActivity.class.getName(), opens.getComponent().getClassName());

            // Same type, id and title with a different message: the notification record goes,
            // while the feed entry stays.
            push(TYPES[i], "Deleted " + TYPES[i], title, item);
            assertNull(db.checkIfUnreadNotification(String.valueOf(90 + i), TYPES[i]));
            assertEquals(0, db.getAllNotification(KINDS[i]).size());
        }
        assertEquals(0, db.getAllNotification("all").size());
        // One feed entry per kind survives the deletions.
        assertEquals(TYPES.length, db.getFeed().size());
        // each notification keeps a tap action of its own
        List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(shown.size(), shown.stream().map(n -> n.contentIntent).distinct().count());
    }

    @Test
    public void registrationSendsTheInstallTokenAndRefreshRegistersTheNewOne() throws Exception {
        // Signing in gives the access token that storedCredentials needs.
        signIn(PARENT);
        InstanceID iid = InstanceID.getInstance(context());
        // The service runs on the test thread, so the server holds the credentials once this
        // returns.
        register(new Intent(context(), RegistrationIntentService.class));
        // Asking again for the same sender and scope gives the token the service just sent.
        String token = iid.getToken(RegistrationIntentService.SENDER_ID, RegistrationIntentService.SCOPE);
        JSONObject stored = storedCredentials().getJSONObject(0);
        assertEquals(iid.getId(), stored.getString("device_id"));
        assertEquals(token, stored.getString("token"));
        assertEquals("android", stored.getString("device_type"));

        // After deleting the token, the next getToken hands out a new one.
        InstanceIDListener.deleteToken(RegistrationIntentService.SENDER_ID,
                RegistrationIntentService.SCOPE, context());
        String newToken = iid.getToken(RegistrationIntentService.SENDER_ID, RegistrationIntentService.SCOPE);
        assertNotEquals(token, newToken);
        register(refreshStartsRegistration());
        // Re-registration replaces the device's record, so the server still holds one, now with
        // the new token.
        assertEquals(1, storedCredentials().length());
        assertEquals(newToken, storedCredentials().getJSONObject(0).getString("token"));

        String oldId = iid.getId();
        // Deleting the instance id also drops its tokens: the id and the next token both change.
        InstanceIDListener.deleteInstanceId(context());
        assertNotEquals(oldId, iid.getId());
        assertNotEquals(newToken, iid.getToken(RegistrationIntentService.SENDER_ID, RegistrationIntentService.SCOPE));
    }

    // Hands the service a message as the push host does: "from" apart, the rest as the data bundle.
    private static void push(String type, String message, String title, String item) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("title", title);
        data.putString("notificationType", type);
        data.putString("data", item);
        // A fresh service per message, called directly with the sender id as "from".
        Robolectric.buildService(GCMIntentService.class).create().get()
                .onMessageReceived(RegistrationIntentService.SENDER_ID, data);
    }

    private static android.app.Notification shownWithTitle(NotificationManager nm, String title) {
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into the text null, which matches none of the
            // pushed titles.
            if (title.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        throw new AssertionError("no notification titled " + title);
    }

    // The token-refresh intent as the host sends it; returns the service InstanceIDListener starts.
    private static Intent refreshStartsRegistration() {
        Robolectric.buildService(InstanceIDListener.class,
                new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        // getNextStartedService pops the Intent the listener started; it is then checked to name
        // RegistrationIntentService.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(next);
        assertEquals(RegistrationIntentService.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void register(Intent intent) {
        // handleIntent runs the intent service's work synchronously.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
    }

    private static JSONArray storedCredentials() throws Exception {
        // Reads back from the server the credentials registered under the signed-in user's access
        // token.
        return new JSONParser().getJson(context().getString(R.string.url_main)
                + "/api/notification_credentials?access_token=" + prefs().getString("accessToken"))
                .getJSONArray("notification_credentials");
    }
}
