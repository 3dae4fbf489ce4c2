/*
 * Robolectric tests of DBAdapter's tables on the app's database: feed ordering and month
 * filtering, pins stored per user id, unread notification counts per kind, and recently viewed
 * entries. Test items are built with Gson from JSON holding only id, title and date_created, then
 * wrapped in Feed with a type code. Results are compared as lists of titles.
 */
package velvavik.com.fatweb.stteresa.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static velvavik.com.fatweb.stteresa.TestSupport.context;
import static velvavik.com.fatweb.stteresa.TestSupport.prefs;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private final DBAdapter db = new DBAdapter(context());

    private static <T> T item(Class<T> type, String id, String title, String created) {
        // Values are pasted into the JSON unescaped, so none may contain a double quote or
        // backslash.
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"date_created\":\"" + created + "\"}", type);
    }

    private static List<String> titles(List<Feed> feeds) {
        List<String> titles = new ArrayList<>();
        for (Feed feed : feeds) {
            titles.add(feed.getTitle());
        }
        return titles;
    }

    @Test
    public void feedIsNewestFirstAndFiltersByMonth() {
        db.insertToFeed(new Feed(item(Alert.class, "1", "Nov alert", "2026-11-20 08:30:00"), 0));
        // The second Feed argument is the type code: 0 alert, 2 event, 4 newsletter.
        db.insertToFeed(new Feed(item(Event.class, "1", "Dec event", "2026-12-01 09:15:00"), 2));
        db.insertToFeed(new Feed(item(Newsletter.class, "1", "Early Nov newsletter", "2026-11-06 15:00:00"), 4));
        db.insertToFeed(new Feed(item(Alert.class, "2", "Last year's alert", "2025-11-25 08:00:00"), 0));

        // Ordered by date_created, newest first, across kinds and years.
        assertEquals(List.of("Dec event", "Nov alert", "Early Nov newsletter", "Last year's alert"), titles(db.getFeed()));
        // The month text matches month and year together, so the November 2025 alert is left out;
        // within the month, 20 November comes before 6 November.
        assertEquals(List.of("Nov alert", "Early Nov newsletter"), titles(db.getFeedCalendar("November 2026")));
        assertEquals(List.of("Dec event"), titles(db.getFeedCalendar("December 2026")));
        // A month with no items yields an empty list.
        assertEquals(0, db.getFeedCalendar("October 2026").size());
    }

    @Test
    public void pinsAreKeptPerUser() {
        Feed alert = new Feed(item(Alert.class, "1", "An alert", "2026-11-20 08:30:00"), 0);
        prefs().put("userId", "1");
        // insertToPins takes the owner from the userId held in prefs at insert time, so the same
        // alert is pinned once for user 1 and once for user 2.
        db.insertToPins(alert);
        prefs().put("userId", "2");
        db.insertToPins(alert);
        db.insertToPins(new Feed(item(Event.class, "1", "An event", "2026-12-01 09:15:00"), 2));

        assertEquals(List.of("An alert"), titles(db.getPins("1")));
        // The kind is given in lower case; a kind the user did not pin returns null.
        assertNotNull(db.checkIfPinned("1", "alert", "1"));
        assertNull(db.checkIfPinned("1", "event", "1"));
        // Deleting user 1's pin leaves user 2's copy of the same alert.
        db.deletePin("1", "alert", "1");
        assertEquals(0, db.getPins("1").size());
        // Compared as a set, so for user 2 only membership is checked, not order.
        assertEquals(Set.of("An event", "An alert"), new HashSet<>(titles(db.getPins("2"))));
    }

    private void notify(String id, String type) {
        Notification notification = new Notification();
        notification.setId(id);
        notification.setResourceType(type);
        db.insertNotification(notification);
    }

    @Test
    public void unreadCountsPerKindFallWhenRead() {
        notify("1", "Alerts");
        notify("2", "Alerts");
        notify("1", "Events");
        notify("1", "Newsletter");
        // Stored types are capitalised while queries use lower-case kinds; all counts every kind,
        // and news has none.
        assertEquals(4, db.getAllNotification("all").size());
        assertEquals(2, db.getAllNotification("alerts").size());
        assertEquals(1, db.getAllNotification("events").size());
        assertEquals(0, db.getAllNotification("news").size());
        assertEquals(1, db.getAllNotification("newsletter").size());

        // Reading alert 1 takes the alerts count from 2 to 1 and all from 4 to 3, leaving events
        // untouched.
        db.readNotification("1", "Alerts");
        assertEquals(1, db.getAllNotification("alerts").size());
        assertEquals(1, db.getAllNotification("events").size());
        assertEquals(3, db.getAllNotification("all").size());
        // The record is still found after reading, now with isRead "1".
        assertEquals("1", db.checkIfUnreadNotification("1", "Alerts").getIsRead());

        db.deleteNotification(db.checkIfUnreadNotification("1", "Newsletter"));
        assertEquals(0, db.getAllNotification("newsletter").size());
        // Once deleted, the record is gone, so the lookup returns null.
        assertNull(db.checkIfUnreadNotification("1", "Newsletter"));
    }

    @Test
    public void recentlyViewedHasNoDuplicatesNewestFirst() {
        Feed alert = new Feed(item(Alert.class, "1", "An alert", "2026-11-20 08:30:00"), 0);
        db.insertToRecentlyViewed(alert);
        db.insertToRecentlyViewed(new Feed(item(Newsletter.class, "1", "A newsletter", "2026-11-06 15:00:00"), 4));
        db.insertToRecentlyViewed(alert);
        // Inserting the same alert again leaves one entry for it, so three inserts give two
        // titles.
        assertEquals(List.of("An alert", "A newsletter"), titles(db.getRecentlyViewed()));
    }
}
