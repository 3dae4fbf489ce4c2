/*
 * Robolectric tests of the list screens, run as the seeded parent. Each test shapes what DBAdapter
 * holds, opens an activity or a dashboard tab, and waits on the main looper until the RecyclerView
 * holds the expected rows. It then reads titles, taps rows or pulls to refresh. Setup signs in
 * once and keeps the Intent that LoginActivity started, so the dashboard tests open
 * DashBoardActivity from it and select a tab: 1 for the feed, 2 for the calendar, 3 for pins and 4
 * for recently viewed.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import velvavik.com.fatweb.stteresa.Activities.*;
import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class ContentListsTest {

    DBAdapter db;
    Intent toDashboard;

    @Before
    public void signInAsParent() {
        // Sticky events outlive a test in the default bus. Clearing them means the sticky item
        // read after a tap is the one that tap posted, not one left over from an earlier test or
        // list.
        EventBus.getDefault().removeAllStickyEvents();
        // signIn resets the school server to its seed before logging in; only the Intent
        // LoginActivity started is kept, for the dashboard tests.
        toDashboard = started(signIn(PARENT));
        db = new DBAdapter(context());
    }

    @Test
    public void eachListShowsTheStoredItemsRefreshesFromTheServerAndOpensAnItem() throws Exception {
        // host, its list, the screen an item opens, the item type, the second seeded item, keeping only the first
        Object[][] lists = {
                {AlertsActivity.class, R.id.rvAlerts, AlertsContentActivity.class, Alert.class, "Hot weather policy",
                        (IntSupplier) () -> keepOnlyTheFirst(db::getAllAlert, db::dataAlertReset, db::insertAlerts)},
                {EventsListActivity.class, R.id.rvAlerts, EventsContentActivity.class, Event.class, "Christmas concert",
                        (IntSupplier) () -> keepOnlyTheFirst(db::getAllEvent, db::dataEventReset, db::insertEvents)},
                {NewsActivity.class, R.id.rvNews, NewsContentActivity.class, News.class, "Chess champions",
                        (IntSupplier) () -> keepOnlyTheFirst(db::getAllNews, db::dataNewsReset, db::insertNews)},
                {NewslettersActivity.class, R.id.rvAlerts, NewsletterContentActivity.class, Newsletter.class,
                        "Newsletter Term 4 Week 5",
                        (IntSupplier) () -> keepOnlyTheFirst(db::getAllNewsletter, db::dataNewsletterReset, db::insertNewsletter)}};
        for (Object[] list : lists) {
            // Runs before the host is built so the screen first loads a single stored row. The
            // returned count, e.g. four stored alerts, is what the refreshed list must reach.
            int onServer = ((IntSupplier) list[5]).getAsInt();
            @SuppressWarnings("unchecked")
            Activity host = Robolectric.buildActivity((Class<Activity>) list[0]).setup().get();
            int rv = (Integer) list[1];
            // count reports -1 until the list and its adapter exist, so this wait also covers the
            // screen's load.
            waitFor(() -> count(host, rv) == 1);
            // a row last bound to an unread item shows an item with no notification record as read
            RecyclerView shown = host.findViewById(rv);
            View first = row(shown, 0);
            ((TextView) first.findViewById(R.id.tvTitle)).setTextColor(host.getResources().getColor(R.color.colorPrimaryDark));
            shown.getAdapter().bindViewHolder(shown.getChildViewHolder(first), 0);
            assertEquals(host.getResources().getColor(R.color.white), ((TextView) first.findViewById(R.id.tvTitle)).getCurrentTextColor());
            // The wait below ends once the adapter holds every item the refresh brought in.
            pull(host);
            waitFor(() -> count(host, rv) == onServer);
            // Row 1 holds the second seeded item, which only the refresh can have brought back
            // after the trim left one row.
            assertEquals(list[4], title(host, rv, 1));
            open(host, rv, 1, (Class<?>) list[2]);
            // The tapped item arrives as a sticky event of its own class. getTitle is called by
            // reflection because the four item classes are only known here as Object.
            Object item = EventBus.getDefault().getStickyEvent((Class<?>) list[3]);
            assertEquals(list[4], item.getClass().getMethod("getTitle").invoke(item));
        }
    }

    @Test
    public void feedShowsTheStoredFeedAndPullRefetchesIt() throws Exception {
        // getFeed is newest first, so get(0) is the newest stored entry; the feed table is then
        // cut down to it alone.
        Feed newest = db.getFeed().get(0);
        db.dataFeedReset();
        db.insertToFeed(newest);
        Activity dash = tab(dashboard(toDashboard), 1);
        waitFor(() -> count(dash, R.id.rvFeed) == 1);
        assertEquals(newest.getTitle(), title(dash, R.id.rvFeed, 0));
        pull(dash);
        // After the pull the list must grow from one row to nine, written as the sum 2 + 2 + 2 +
        // 3.
        waitFor(() -> count(dash, R.id.rvFeed) == 2 + 2 + 2 + 3);
    }

    @Test
    public void feedWithNothingStoredSaysSo() {
        db.dataFeedReset();
        Activity dash = tab(dashboard(toDashboard), 1);
        // Waiting for the spinner to go keeps the empty-state check from running while the feed is
        // still loading.
        waitFor(() -> dash.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void calendarShowsTheItemsOfTheChosenMonth() {
        Activity dash = tab(dashboard(toDashboard), 2);
        CalendarFragment calendar = (CalendarFragment) dash.getFragmentManager().findFragmentById(R.id.container);
        // Months are zero-based as in a date picker, so 10 is November, which the header check
        // below confirms.
        calendar.onDateSet(null, 2026, 10, 1);
        assertEquals("November 2026", ((TextView) dash.findViewById(R.id.tvCalendarDate)).getText().toString());
        waitFor(() -> count(dash, R.id.rvActivities) == 5);
        assertEquals("Newsletter Term 4 Week 5", title(dash, R.id.rvActivities, 0));
        // Month 0 is January 2026, which has no seeded items, so the list hides and the
        // empty-state text shows.
        calendar.onDateSet(null, 2026, 0, 1);
        waitFor(() -> dash.findViewById(R.id.rvActivities).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void pinsAndRecentlyViewedShowTheUsersItemsNewestFirst() {
        // Pinned and viewed entries are Feed wrappers whose type code is 0 for an alert and 3 for
        // news.
        Alert alert = db.getAllAlert().get(1);
        News news = db.getAllNews().get(0);
        db.insertToPins(new Feed(alert, 0));
        db.insertToRecentlyViewed(new Feed(alert, 0));
        // News is viewed last, so the newest-first recently viewed list puts it above the alert.
        db.insertToRecentlyViewed(new Feed(news, 3));
        DashBoardActivity dash = tab(dashboard(toDashboard), 3);
        waitFor(() -> count(dash, R.id.rvPins) == 1);
        open(dash, R.id.rvPins, 0, AlertsContentActivity.class);
        tab(dash, 4);
        // Recently viewed reuses the rvFeed id, and both viewed items must be listed.
        waitFor(() -> count(dash, R.id.rvFeed) == 2);
        assertEquals(news.getTitle(), title(dash, R.id.rvFeed, 0));
        assertEquals(alert.getTitle(), title(dash, R.id.rvFeed, 1));
    }

    // Leaves only the first stored item; returns how many there were (what the server serves).
    private static <T> int keepOnlyTheFirst(Supplier<List<T>> stored, Runnable reset, Consumer<List<T>> insert) {
        // Read before the reset, because reset empties the table. The list must be non-empty or
        // subList(0, 1) throws IndexOutOfBoundsException. With four stored items: reset, one
        // reinsert, return 4.
        List<T> items = stored.get();
        reset.run();
        insert.accept(items.subList(0, 1));
        return items.size();
    }

    // What the user's pull-down gesture does once it passes the trigger distance.
    private static void pull(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The refresh listener is private, so it is read by reflection. getDeclaredField throws
        // NoSuchFieldException if SwipeRefreshLayout has no field of that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, as the gesture would set it, then the listener is called
        // directly on the test thread.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static int count(Activity activity, int list) {
        RecyclerView rv = activity.findViewById(list);
        // -1 stands for a list not yet built or not yet given an adapter, so no wait for a real
        // count can pass early.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static String title(Activity activity, int list, int position) {
        // row lays the list out first so the position resolves; a position with no row ends in a
        // NullPointerException.
        return text(row(activity.findViewById(list), position), R.id.tvTitle);
    }

    // Taps the row and checks the screen it starts.
    private static void open(Activity activity, int list, int position, Class<?> screen) {
        row(activity.findViewById(list), position).performClick();
        // started pops the next started Intent, so each open checks only the activity its own tap
        // started.
        assertEquals(screen.getName(), started(activity).getComponent().getClassName());
    }
}
