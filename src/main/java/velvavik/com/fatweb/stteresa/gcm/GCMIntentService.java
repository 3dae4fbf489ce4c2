/*
 * Receives push messages carrying notificationType, data (JSON), message and title extras, and
 * keeps a local notification table, the launcher badge and open screens in step with them. A
 * message containing "Deleted " plus its type removes the matching record, broadcasts to that
 * type's fragment and to "homeFragment", and resets the badge. Any other message inserts an unread
 * record. If it has a message text, the badge is updated and sendMessageNotification posts a
 * sticky event, stores a feed entry, broadcasts, and shows a system notification that opens
 * DashBoardActivity. Screens are refreshed through plain broadcasts whose action is a fragment
 * name.
 */
package velvavik.com.fatweb.stteresa.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Random;

import velvavik.com.fatweb.stteresa.Activities.DashBoardActivity;
import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;

public class GCMIntentService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Incremented for each non-delete message, but not used as the system notification id (see
     * sendMessageNotification). It lives on the instance, so it starts again at 1 for each new
     * service instance.
     */
    public int NOTIFICATION_ID = 1;
    DBAdapter db = new DBAdapter(this);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "data: " + data.toString());
        Log.d(TAG, "data: " + data.getString("data"));

        //if message is delete
        if(message != null && message.contains("Deleted "+data.getString("notificationType"))){

            // The switch is case-sensitive. A type outside these four changes no record, but the
            // home count and badge are still refreshed below.
            switch (data.getString("notificationType")){
                case "Events":
                    // Only the id is taken from the parsed payload. The record is built with the
                    // same type and read flag as in the insert branch.
                    Event newEvent = new Gson().fromJson(data.getString("data"), Event.class);

                    Notification notifEvent = new Notification();
                    notifEvent.setId(newEvent.getId());
                    notifEvent.setResourceType("Events");
                    notifEvent.setIsRead("0");

                    db.deleteNotification(notifEvent);
                    updateFragment(this, "eventFragment");

                    break;
                case "Alerts":
                    Alert newAlert = new Gson().fromJson(data.getString("data"), Alert.class);

                    Notification notifAlert = new Notification();
                    notifAlert.setId(newAlert.getId());
                    notifAlert.setResourceType("Alerts");
                    notifAlert.setIsRead("0");

                    db.deleteNotification(notifAlert);
                    updateFragment(this, "alertFragment");
                    break;
                case "News":
                    News newNews = new Gson().fromJson(data.getString("data"), News.class);

                    Notification notifNews = new Notification();
                    notifNews.setId(newNews.getId());
                    notifNews.setResourceType("News");
                    notifNews.setIsRead("0");

                    db.deleteNotification(notifNews);
                    updateFragment(this, "newsFragment");
                    break;
                case "Newsletter":
                    Newsletter newNewsletter = new Gson().fromJson(data.getString("data"), Newsletter.class);

                    Notification notifNewsletter = new Notification();
                    notifNewsletter.setId(newNewsletter.getId());
                    notifNewsletter.setResourceType("Newsletter");
                    notifNewsletter.setIsRead("0");

                    db.deleteNotification(notifNewsletter);
                    updateFragment(this, "newsletterFragment");
                    break;
            }

            // The badge is set to the number of notification records left after the deletion.
            updateNotificationCount(this);
            setBadge(this.getApplicationContext(), db.getAllNotification("all").size());

        }else {
            // Each known type stores one unread record keyed by the payload's id; an unknown type
            // stores nothing.
            switch (data.getString("notificationType")){
                case "Events":
                    Event newEvent = new Gson().fromJson(data.getString("data"), Event.class);

                    Notification notifEvent = new Notification();
                    notifEvent.setId(newEvent.getId());
                    notifEvent.setResourceType("Events");
                    notifEvent.setIsRead("0");

                    db.insertNotification(notifEvent);
                    break;
                case "Alerts":
                    Alert newAlert = new Gson().fromJson(data.getString("data"), Alert.class);

                    Notification notifAlert = new Notification();
                    notifAlert.setId(newAlert.getId());
                    notifAlert.setResourceType("Alerts");
                    notifAlert.setIsRead("0");

                    db.insertNotification(notifAlert);
                    break;
                case "News":
                    News newNews = new Gson().fromJson(data.getString("data"), News.class);

                    Notification notifNews = new Notification();
                    notifNews.setId(newNews.getId());
                    notifNews.setResourceType("News");
                    notifNews.setIsRead("0");

                    db.insertNotification(notifNews);
                    break;
                case "Newsletter":
                    Newsletter newNewsletter = new Gson().fromJson(data.getString("data"), Newsletter.class);

                    Notification notifNewsletter = new Notification();
                    notifNewsletter.setId(newNewsletter.getId());
                    notifNewsletter.setResourceType("Newsletter");
                    notifNewsletter.setIsRead("0");

                    db.insertNotification(notifNewsletter);
                    break;
            }

            NOTIFICATION_ID++;
            // Without message text, the record is stored silently: no badge change and no system
            // notification.
            if (message != null) {
                Log.i("notification count", ""+NOTIFICATION_ID);
                Log.i("notification from db", ""+db.getAllNotification("all").size());
                setBadge(this.getApplicationContext(), db.getAllNotification("all").size());
                sendMessageNotification(data);
            }
        }
    }

    /**
     * Parses the payload again by type, posts it as a sticky EventBus event, refreshes that type's
     * fragment, stores it as a Feed, then shows a tappable system notification. Type matching here
     * ignores case, unlike the switch in onMessageReceived.
     */
    private void sendMessageNotification(Bundle data) {
        Intent intent;
        int icon;

        if (data.getString("notificationType").equalsIgnoreCase("Events")) {
            icon = R.drawable.ic_event_white;
            Event newEvent = new Gson().fromJson(data.getString("data"), Event.class);
            EventBus.getDefault().postSticky(newEvent);

            intent = new Intent(this, DashBoardActivity.class);

            updateFragment(this, "eventFragment");

            // The second Feed argument differs per type: 0 for alerts, 2 for events, 3 for news
            // and 4 for newsletters. Whatever reads the stored feed relies on these values.
            db.insertToResource(new Feed(newEvent, 2));

        }else if(data.getString("notificationType").equalsIgnoreCase("Alerts")){
            icon = R.drawable.ic_alerts_white;
            Alert newAlert = new Gson().fromJson(data.getString("data"), Alert.class);
            EventBus.getDefault().postSticky(newAlert);
            intent = new Intent(this, DashBoardActivity.class);
            updateFragment(this, "alertFragment");
            db.insertToResource(new Feed(newAlert, 0));

        }else if(data.getString("notificationType").equalsIgnoreCase("News")){
            icon = R.drawable.ic_news_white;
            News newNews = new Gson().fromJson(data.getString("data"), News.class);
            EventBus.getDefault().postSticky(newNews);

            intent = new Intent(this, DashBoardActivity.class);
            updateFragment(this, "newsFragment");
            db.insertToResource(new Feed(newNews, 3));

        }else if(data.getString("notificationType").equalsIgnoreCase("Newsletter")){
            icon = R.drawable.ic_newsletter_white;

            Newsletter newNewsletter = new Gson().fromJson(data.getString("data"), Newsletter.class);
            EventBus.getDefault().postSticky(newNewsletter);
            intent = new Intent(this, DashBoardActivity.class);
            updateFragment(this, "newsletterFragment");
            db.insertToResource(new Feed(newNewsletter, 4));

        }else {
            // For an unknown type, nothing is parsed or stored; the launcher icon is used, and the
            // home count is broadcast here and again after notifying.
            icon = R.mipmap.ic_launcher;
            intent = new Intent(this, DashBoardActivity.class);
            updateNotificationCount(this);
        }

        // nextInt(8999) returns 0 to 8998, so ids run from 1000 to 9998. Two messages that draw
        // the same id share one slot, and the later notification replaces the earlier one.
        int notificationId = new Random().nextInt(9999 - 1000) + 1000;

        // If DashBoardActivity is already in the task, the activities above it are closed instead
        // of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // each notification has its own one-shot intent: the request code is the notification's id
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(data.getString("title"));
        notificationBuilder.setContentText(data.getString("message"));
        // Tapping the notification both opens the intent and dismisses the notification.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.v("notification id", ""+notificationId);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
        updateNotificationCount(this);
    }

    /**
     * Sends the BADGE_COUNT_UPDATE broadcast, naming this package and its launcher activity, for
     * launchers that handle that action. Returns silently when the package has no launcher
     * activity.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the class name of the first launcher activity belonging to this package, or null if
     * none is found.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Returns the instance counter, not the id of any posted notification.
     */
    public int getNotification(){
        return NOTIFICATION_ID;
    }

    /**
     * Receivers registered for the "homeFragment" action get this broadcast; it carries no extras.
     */
    static void updateNotificationCount(Context context) {
        Intent intent = new Intent("homeFragment");
        context.sendBroadcast(intent);
    }

    /**
     * The action string is the fragment name, for example "newsFragment", and the broadcast
     * carries no extras.
     */
    static void updateFragment(Context context, String intentName) {
        Intent intent = new Intent(intentName);
        context.sendBroadcast(intent);
    }

}
