/*
 * Keeps the app's offline copies of server items in one SQLite database: four per-kind lists, a
 * combined feed, recently viewed items, per-user pins and push notifications. Writes go through
 * insert, which turns the object into Gson JSON in a json column beside its key columns and
 * replaces any row with the same primary key. Reads go through query, which parses each json value
 * back into an object. All instances share one static Helper, and so one open database, created
 * lazily by db(). A feed type number picks both the resource table and the pin type word through
 * two arrays indexed by type.
 */
package velvavik.com.fatweb.stteresa.Storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

/**
 * The app's local store. Every row keeps the item as its Gson JSON next to the columns it is looked up by.
 * Feed types: 0 alert, 2 event, 3 news, 4 newsletter.
 */
public class DBAdapter {

    private static final String DB_NAME = "stteresa.db";
    /**
     * Raising this calls onUpgrade, which is empty here, so existing tables keep their old
     * columns.
     */
    private static final int DB_VERSION = 1;

    private static final String ALERTS = "alerts";
    private static final String EVENTS = "events";
    private static final String NEWS = "news";
    private static final String NEWSLETTERS = "newsletters";
    private static final String FEED = "feed";
    private static final String RECENTLY_VIEWED = "recently_viewed";
    private static final String PINS = "pins";
    private static final String NOTIFICATIONS = "notifications";

    // indexed by feed type
    private static final String[] RESOURCE_TABLES = {ALERTS, null, EVENTS, NEWS, NEWSLETTERS};
    /**
     * Slot 1 is null in both arrays, so type 1 has no table and no pin word here. PIN_TYPES gives
     * lower-case words, so pin rows store "event" where feed rows store the number "2".
     */
    private static final String[] PIN_TYPES = {"alert", null, "event", "news", "newsletter"};

    /**
     * Each table keeps the serialized object in json; the other columns exist only for keys,
     * lookups and ordering. The composite keys make a second insert with the same (type, id),
     * (user_id, type, id) or (id, resource_type) replace the earlier row.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE " + ALERTS + " (id TEXT PRIMARY KEY, json TEXT)",
            "CREATE TABLE " + EVENTS + " (id TEXT PRIMARY KEY, json TEXT)",
            "CREATE TABLE " + NEWS + " (id TEXT PRIMARY KEY, json TEXT)",
            "CREATE TABLE " + NEWSLETTERS + " (id TEXT PRIMARY KEY, json TEXT)",
            "CREATE TABLE " + FEED + " (type TEXT, id TEXT, date_created TEXT, json TEXT, PRIMARY KEY (type, id))",
            "CREATE TABLE " + RECENTLY_VIEWED + " (type TEXT, id TEXT, json TEXT, PRIMARY KEY (type, id))",
            "CREATE TABLE " + PINS + " (user_id TEXT, type TEXT, id TEXT, json TEXT, PRIMARY KEY (user_id, type, id))",
            "CREATE TABLE " + NOTIFICATIONS + " (id TEXT, resource_type TEXT, is_read TEXT, json TEXT, PRIMARY KEY (id, resource_type))"
    };

    /**
     * Static, so every DBAdapter in any activity or service shares one helper and one connection;
     * db() guards it with the class lock.
     */
    private static Helper helper;

    private final Context context;
    private final Gson gson = new Gson();

    public DBAdapter(Context context) {
        // no use of the context here: services create this before they have a base context
        this.context = context;
    }

    /**
     * Creates the tables when a fresh database file is first opened, and keeps the context it was
     * built with so db() can tell whether it still matches.
     */
    private static class Helper extends SQLiteOpenHelper {
        final Context app;

        Helper(Context app) {
            super(app, DB_NAME, null, DB_VERSION);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs each SCHEMA statement in turn, so a new table needs only a new entry there.
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // one helper per application, opened on first use
    private SQLiteDatabase db() {
        // The class lock makes checking and creating the static helper one step across threads, so
        // two callers cannot build two helpers at once.
        synchronized (DBAdapter.class) {
            // Prefers the application context so the helper holds no activity; falls back to the
            // given context when there is no application context.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A helper is built again only when there is none or it was made for another context
            // object, so normally one helper serves the whole process.
            if (helper == null || helper.app != app) {
                helper = new Helper(app);
            }
            // getWritableDatabase opens the file, running onCreate on first use, and returns the
            // same open database on later calls.
            return helper.getWritableDatabase();
        }
    }

    // ---- generic helpers ----

    private static ContentValues values(String... keysAndValues) {
        // Takes alternating column names and values, e.g. values("type", "2", "id", "17") sets
        // type to 2 and id to 17; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Adds the item's Gson JSON to the key columns, then inserts with CONFLICT_REPLACE: a row with
     * the same primary key is deleted and the new one gets a fresh rowid, which is what moves a
     * re-stored item to the end of rowid-ordered lists.
     */
    private void insert(String table, Object item, String... keysAndValues) {
        ContentValues values = values(keysAndValues);
        values.put("json", gson.toJson(item));
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads only the json column and parses each row back into the given type, in orderBy order;
     * where and args go to SQLite unchanged, and no matching rows give an empty list rather than
     * null.
     */
    private <T> List<T> query(Class<T> type, String table, String where, String[] args, String orderBy) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db().query(table, new String[]{"json"}, where, args, null, null, orderBy);
        // The finally block closes the cursor even when Gson throws on a malformed row.
        try {
            while (cursor.moveToNext()) {
                list.add(gson.fromJson(cursor.getString(0), type));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private void reset(String table) {
        // A null where clause deletes every row but keeps the table.
        db().delete(table, null, null);
    }

    /**
     * Turns null into an empty string; used for selection arguments and for the pin's user id, so
     * a missing id is stored and looked up as the same value.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // selection arguments; SQLite cannot bind null
    private static String[] args(String... args) {
        // Replaces nulls in the array it is given; a varargs call builds that array fresh, so the
        // caller's own variables are untouched.
        for (int i = 0; i < args.length; i++) {
            args[i] = nonNull(args[i]);
        }
        return args;
    }

    /**
     * Returns the id of whichever item the type names; type 1 and unknown types give null, and a
     * named type whose field is null throws a NullPointerException.
     */
    private static String itemId(Feed feed) {
        switch (feed.getType()) {
            case 0:
                return feed.getAlert().getId();
            case 2:
                return feed.getEvent().getId();
            case 3:
                return feed.getNews().getId();
            case 4:
                return feed.getNewsletter().getId();
        }
        return null;
    }

    /**
     * Uses the same type switch as itemId but returns the item itself, which insertResource stores
     * in place of the whole Feed.
     */
    private static Object item(Feed feed) {
        switch (feed.getType()) {
            case 0:
                return feed.getAlert();
            case 2:
                return feed.getEvent();
            case 3:
                return feed.getNews();
            case 4:
                return feed.getNewsletter();
        }
        return null;
    }

    /**
     * Resource tables hold the bare item, not the Feed wrapper, which is why getAllEvent and the
     * others can parse rows straight into Event and the like; e.g. an Event with type 2 lands in
     * events, keyed by its own id.
     */
    private void insertResource(Feed feed) {
        insert(RESOURCE_TABLES[feed.getType()], item(feed), "id", itemId(feed));
    }

    // ---- resets ----

    public void dataAlertReset() {
        // Empties every stored alert; the resets below do the same for the other tables, and pins
        // and notifications have no reset here.
        reset(ALERTS);
    }

    public void dataEventReset() {
        reset(EVENTS);
    }

    public void dataNewsReset() {
        reset(NEWS);
    }

    public void dataNewsletterReset() {
        reset(NEWSLETTERS);
    }

    public void dataFeedReset() {
        reset(FEED);
    }

    public void dataRecentlyViewedReset() {
        reset(RECENTLY_VIEWED);
    }

    // ---- alerts, events, news, newsletters (in the order they were stored) ----

    public void insertAlerts(List<Alert> alerts) {
        // Each alert is wrapped in a type 0 Feed only to reuse insertResource's type dispatch, and
        // the feed table is left alone. An alert whose id is already stored replaces that row and
        // moves to the end of the rowid order.
        for (Alert alert : alerts) {
            insertResource(new Feed(alert, 0));
        }
    }

    public void insertEvents(List<Event> events) {
        for (Event event : events) {
            insertResource(new Feed(event, 2));
        }
    }

    public void insertNews(List<News> newsList) {
        for (News news : newsList) {
            insertResource(new Feed(news, 3));
        }
    }

    public void insertNewsletter(List<Newsletter> newsletters) {
        for (Newsletter newsletter : newsletters) {
            insertResource(new Feed(newsletter, 4));
        }
    }

    public List<Alert> getAllAlert() {
        // rowid order is insertion order, except that a replaced row moves to the end.
        return query(Alert.class, ALERTS, null, null, "rowid");
    }

    public List<Event> getAllEvent() {
        return query(Event.class, EVENTS, null, null, "rowid");
    }

    public List<News> getAllNews() {
        return query(News.class, NEWS, null, null, "rowid");
    }

    public List<Newsletter> getAllNewsletter() {
        return query(Newsletter.class, NEWSLETTERS, null, null, "rowid");
    }

    // ---- feed ----

    public void insertToFeed(Feed feed) {
        // Stores the whole Feed keyed by its type number and its item's id, with date_created
        // copied out as a column so the feed can be sorted and filtered without parsing json; e.g.
        // a News with id "5" gets type "3" and id "5".
        insert(FEED, feed, "type", String.valueOf(feed.getType()), "id", itemId(feed),
                "date_created", feed.getDateCreated());
    }

    // a pushed item: into its own list and into the feed
    public void insertToResource(Feed feed) {
        // Each of the two inserts replaces an older row for the same item, so a pushed item that
        // arrives twice is not doubled in either place.
        insertResource(feed);
        insertToFeed(feed);
    }

    public List<Feed> getFeed() {
        // date_created is text in yyyy-MM-dd HH:mm:ss form, so descending text order puts the
        // newest first; rows with a null date_created sort last.
        return query(Feed.class, FEED, null, null, "date_created DESC");
    }

    // month is "MMMM yyyy" (e.g. "March 2026"); date_created is "yyyy-MM-dd HH:mm:ss"
    public List<Feed> getFeedCalendar(String month) {
        Date date;
        try {
            // Parses in the device's default locale, so the month name must be in that language; a
            // month that does not parse gives an empty list rather than an exception.
            date = new SimpleDateFormat("MMMM yyyy").parse(month);
        } catch (ParseException e) {
            return new ArrayList<>();
        }
        // For month M of year Y the prefix is Y-MM- with the month zero-padded, and LIKE with a
        // trailing % keeps the rows whose date_created starts with it.
        String prefix = new SimpleDateFormat("yyyy-MM-").format(date);
        return query(Feed.class, FEED, "date_created LIKE ?", new String[]{prefix + "%"}, "date_created DESC");
    }

    // ---- recently viewed: a re-viewed item replaces its row and so gets the newest rowid ----

    public void insertToRecentlyViewed(Feed feed) {
        // Stores the whole Feed with its type as a number, so getRecentlyViewed returns Feed
        // objects ready for Feed.getTitle.
        insert(RECENTLY_VIEWED, feed, "type", String.valueOf(feed.getType()), "id", itemId(feed));
    }

    public List<Feed> getRecentlyViewed() {
        // rowid DESC lists the latest stored view first; nothing limits how many rows are kept or
        // returned.
        return query(Feed.class, RECENTLY_VIEWED, null, null, "rowid DESC");
    }

    // ---- pins, per user ----

    public void insertToPins(Feed feed) {
        // Takes the current user's id from the userPreferences store, so each pin belongs to
        // whoever is signed in; with no stored id the row gets an empty user_id.
        SecurePreferences prefs = new SecurePreferences(context, "userPreferences",
                context.getString(R.string.db_master), true);
        // The type goes in as a word from PIN_TYPES, e.g. type 2 becomes "event", so checkIfPinned
        // and deletePin must be given that word, not the number.
        insert(PINS, feed, "user_id", nonNull(prefs.getString("userId")),
                "type", PIN_TYPES[feed.getType()], "id", itemId(feed));
    }

    public Feed checkIfPinned(String userId, String type, String id) {
        // The primary key covers all three columns, so at most one row matches; null arguments are
        // turned into empty strings first.
        List<Feed> pins = query(Feed.class, PINS, "user_id = ? AND type = ? AND id = ?",
                args(userId, type, id), null);
        // null means the item is not pinned for that user.
        return pins.isEmpty() ? null : pins.get(0);
    }

    public void deletePin(String userId, String type, String id) {
        // Deleting a pin that is not stored is not an error; nothing changes.
        db().delete(PINS, "user_id = ? AND type = ? AND id = ?", args(userId, type, id));
    }

    public List<Feed> getPins(String userId) {
        // Newest pin first by rowid; an item pinned again replaced its row and so moves to the
        // top.
        return query(Feed.class, PINS, "user_id = ?", args(userId), "rowid DESC");
    }

    // ---- notifications (resource types "Alerts", "Events", "News", "Newsletter") ----

    private void storeNotification(Notification notification, String isRead) {
        // The read flag is set on the object, so the json copy agrees, and in the is_read column
        // that the queries filter on; the (id, resource_type) key turns this into a replace of any
        // earlier row.
        notification.setIsRead(isRead);
        insert(NOTIFICATIONS, notification, "id", notification.getId(),
                "resource_type", notification.getResourceType(), "is_read", isRead);
    }

    public void insertNotification(Notification notification) {
        // A notification stored again comes back as unread, even if the earlier copy had been
        // read.
        storeNotification(notification, "0");
    }

    public void deleteNotification(Notification notification) {
        // Matches resource_type exactly here, unlike the case-insensitive match in
        // getAllNotification.
        db().delete(NOTIFICATIONS, "id = ? AND resource_type = ?",
                args(notification.getId(), notification.getResourceType()));
    }

    public void readNotification(String id, String type) {
        // Only a notification already stored is marked read, so an unknown id and type change
        // nothing; the rewrite gives the row a new rowid.
        Notification notification = checkIfUnreadNotification(id, type);
        if (notification != null) {
            storeNotification(notification, "1");
        }
    }

    // the stored notification, read or not; null when there is none
    public Notification checkIfUnreadNotification(String id, String type) {
        // type must match the stored resource_type exactly, e.g. "Events" and not "events", since
        // this comparison is case-sensitive.
        List<Notification> list = query(Notification.class, NOTIFICATIONS, "id = ? AND resource_type = ?",
                args(id, type), null);
        return list.isEmpty() ? null : list.get(0);
    }

    // kind: "all", "alerts", "events", "news" or "newsletter"; the unread ones of that kind
    public List<Notification> getAllNotification(String kind) {
        // kind must not be null, or equalsIgnoreCase throws a NullPointerException.
        if (kind.equalsIgnoreCase("all")) {
            // rowid order puts the earliest stored, or least recently re-stored, notification
            // first.
            return query(Notification.class, NOTIFICATIONS, "is_read = '0'", null, "rowid");
        }
        // COLLATE NOCASE lets "events" match "Events" and "alerts" match "Alerts"; "newsletter"
        // matches the singular "Newsletter" that is stored.
        return query(Notification.class, NOTIFICATIONS, "is_read = '0' AND resource_type = ? COLLATE NOCASE",
                args(kind), "rowid");
    }
}
