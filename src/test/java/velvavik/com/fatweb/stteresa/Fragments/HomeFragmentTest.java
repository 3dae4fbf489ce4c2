/*
 * Tests of the dashboard's home grid. A helper signs in, runs an optional step against the seeded
 * data, opens DashBoardActivity from LoginActivity's Intent and lets the main looper settle. tile
 * lays out rvGrid and returns one tile; opens clicks it and names the activity it started. The
 * tests check the ten tile targets, the role-dependent absentee tile and the unread badges built
 * from notification records.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.fatweb.myschoolapps.stteresa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velvavik.com.fatweb.stteresa.Activities.AbsenteeListActivity;
import velvavik.com.fatweb.stteresa.Activities.AbsenteeNote;
import velvavik.com.fatweb.stteresa.Activities.AlertsActivity;
import velvavik.com.fatweb.stteresa.Activities.DashBoardActivity;
import velvavik.com.fatweb.stteresa.Activities.EformsActivity;
import velvavik.com.fatweb.stteresa.Activities.EventsListActivity;
import velvavik.com.fatweb.stteresa.Activities.KoolKontentActivity;
import velvavik.com.fatweb.stteresa.Activities.MapsActivity;
import velvavik.com.fatweb.stteresa.Activities.MoreActivity;
import velvavik.com.fatweb.stteresa.Activities.NewsActivity;
import velvavik.com.fatweb.stteresa.Activities.NewslettersActivity;
import velvavik.com.fatweb.stteresa.Activities.SponsorsActivity;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

// A tall screen, so that the grid lays out all ten tiles.
@Config(qualifiers = "w360dp-h1000dp")
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private DashBoardActivity dashboard;

    // The dashboard that signing in opens, with HomeFragment shown first.
    private void openDashboard(String email, Runnable beforeOpening) {
        Intent next = started(signIn(email));
        // Runs after signIn has reset the server but before the dashboard exists, so what it
        // stores is what the home screen first counts.
        beforeOpening.run();
        dashboard = dashboard(next);
        // An always-true condition idles the main looper once and returns, letting the fragment's
        // queued work run.
        waitFor(() -> true);
    }

    private View tile(int position) {
        return row(dashboard.findViewById(R.id.rvGrid), position);
    }

    private String opens(int position) {
        tile(position).performClick();
        // started pops the Intent, so each call sees only the activity its own click started.
        return started(dashboard).getComponent().getClassName();
    }

    @Test
    public void theTenTilesOpenTheirScreens() {
        openDashboard(PARENT, () -> { });
        Class<?>[] screens = {AlertsActivity.class, EventsListActivity.class, NewslettersActivity.class, NewsActivity.class,
                EformsActivity.class, MapsActivity.class, KoolKontentActivity.class, SponsorsActivity.class,
                AbsenteeNote.class, MoreActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The message names the failing tile's position.
            assertEquals("tile " + i, screens[i].getName(), opens(i));
        }
    }

    @Test
    public void theAbsenteeTileOpensTheAbsenteeListForAnAdmin() {
        openDashboard(ADMIN, () -> { });
        // Tile 8 opens AbsenteeNote for a parent but the absentee list for an admin.
        assertEquals(AbsenteeListActivity.class.getName(), opens(8));
    }

    @Test
    public void badgesShowTheUnreadCounts() {
        openDashboard(PARENT, () -> {
            DBAdapter db = new DBAdapter(context());
            notify(db, "1", "Alerts");
            notify(db, "2", "Alerts");
            notify(db, "1", "Newsletter");
            notify(db, "1", "Events");
            // Ids repeat across kinds: marking Events id 1 read leaves Alerts id 1 unread. The
            // counts come out as Alerts 2, Events 0, Newsletter 1 and News 0.
            db.readNotification("1", "Events");
        });
        // Tiles 0 to 3 are Alerts, Events, Newsletters and News, in the order of the tile test;
        // null means no badge.
        String[] badges = {"2", null, "1", null};
        for (int i = 0; i < badges.length; i++) {
            View count = tile(i).findViewById(R.id.rlNotificationCount);
            // A kind with no unread record hides its badge instead of showing zero.
            assertEquals("tile " + i, badges[i] == null ? View.GONE : View.VISIBLE, count.getVisibility());
            if (badges[i] != null) {
                assertEquals(badges[i], text(tile(i), R.id.tvNotificationCount));
            }
        }
    }

    private static void notify(DBAdapter db, String id, String type) {
        Notification notification = new Notification();
        notification.setId(id);
        notification.setResourceType(type);
        db.insertNotification(notification);
    }
}
