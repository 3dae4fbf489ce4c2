/*
 * Shows one school event taken from a sticky EventBus Event, records the visit, and lets the user
 * pin or unpin it or open it in a calendar app. onCreate reads the event, adds it to recently
 * viewed, marks its "Events" notification as read, fills the text views with reformatted dates,
 * and checks the database for an existing pin. isPinned controls which of the pin and unpin menu
 * items onPrepareOptionsMenu shows. The Pin and Unpin tasks write to the database in the
 * background, then flip isPinned and rebuild the menu.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventsContentActivity extends AppCompatActivity {

    TextView tvTitle,tvDescription,tvEventDate,tvEventVenue,tvLastUpdate;
    Button btnAddCalendar;
    Context context;
    Event thisEvent;
    SecurePreferences prefs;
    ImageView ivSchoolLogo;
    DBAdapter db;
    /**
     * Decides whether the pin or the unpin menu item is shown; set in onCreate and by the two
     * tasks.
     */
    Boolean isPinned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_content);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;
        // The Event must be posted as sticky before this activity starts, because every later step
        // reads thisEvent.
        thisEvent = EventBus.getDefault().getStickyEvent(Event.class);
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);
        db = new DBAdapter(context);
        // Saved with the same type code 2 that Pin uses when it stores the event.
        db.insertToRecentlyViewed(new Feed(thisEvent, 2));
        try {
            // Wrapped in try so that a failure to mark the notification read does not stop the
            // screen from loading.
            db.readNotification(thisEvent.getId(), "Events");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvDescription = (TextView)findViewById(R.id.tvDescription);
        tvEventDate = (TextView)findViewById(R.id.tvEventDate);
        tvEventVenue = (TextView)findViewById(R.id.tvEventVenue);
        tvLastUpdate = (TextView)findViewById(R.id.tvLastUpdate);

        btnAddCalendar = (Button)findViewById(R.id.btnAddCalendar);


        tvTitle.setText(thisEvent.getTitle());
        tvDescription.setText(thisEvent.getDescription());

        try {
            // The start date is parsed with pattern dd MMMM yyyy - HH:mm and shown as MMMM dd,
            // yyyy, so the time is dropped. If parsing fails, the field keeps its layout text.
            DateFormat header = new SimpleDateFormat("dd MMMM yyyy - HH:mm");
            Date d = header.parse(thisEvent.getDateStart());
            DateFormat format = new SimpleDateFormat("MMMM dd, yyyy");
            tvEventDate.setText("When : "+format.format(d.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The update stamp uses a different pattern, yyyy-MM-dd HH:mm:ss, and is shown with an
            // abbreviated month.
            DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = header.parse(thisEvent.getDateUpdated());
            DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            tvLastUpdate.setText("Last updated : "+format.format(d.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnAddCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DateFormat header = new SimpleDateFormat("dd MMMM yyyy - HH:mm");
                    Date d = header.parse(thisEvent.getDateStart());
                    // ACTION_EDIT with the calendar event type opens a calendar editor prefilled
                    // with the title and times. The end time is the start plus 60*60*1000 =
                    // 3,600,000 ms, one hour, and the event is flagged all-day.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra("beginTime", d.getTime());
                    intent.putExtra("allDay", true);
                    intent.putExtra("endTime", d.getTime()+60*60*1000);
                    intent.putExtra("title", thisEvent.getTitle());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        ivSchoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        Glide.with(context).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);


        // The event counts as pinned when a row exists for this user, the "event" type and this
        // id.
        Feed thisFeed = db.checkIfPinned(prefs.getString("userId"), "event", thisEvent.getId());
        if (thisFeed != null) {
            isPinned = true;
        } else {
            isPinned = false;
        }
        // Rebuilds the menu so onPrepareOptionsMenu applies the isPinned state just read.
        invalidateOptionsMenu();

    }

    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_events, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // Called before showing menu, each and every time
        // Exactly one of pin and unpin is visible at a time.
        menu.findItem(R.id.action_pin).setVisible(!isPinned);
        menu.findItem(R.id.action_unpin).setVisible(isPinned);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handled items return true to consume the selection; the add-to-calendar item builds the
        // same intent as the button.
        if (id == R.id.action_pin) {
            new Pin().execute();
            return true;
        } else if (id == R.id.action_unpin) {
            new Unpin().execute();
            return true;
        } else if (id == R.id.action_add_to_calendar) {

            try {
                DateFormat header = new SimpleDateFormat("dd MMMM yyyy - HH:mm");
                Date d = header.parse(thisEvent.getDateStart());
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", d.getTime());
                intent.putExtra("allDay", true);
                intent.putExtra("endTime", d.getTime()+60*60*1000);
                intent.putExtra("title", thisEvent.getTitle());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        // Any other item, such as home, goes to the superclass.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }


    /**
     * The progress dialog is shown from the constructor, so it appears on the UI thread when the
     * menu creates the task.
     */
    private class Pin extends AsyncTask<String, String, String> {
        ProgressDialog pd = new ProgressDialog(context);
        DBAdapter db;

        protected Pin() {
            pd.setMessage("loading ...");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // The task opens its own DBAdapter rather than reusing the activity's.
            db = new DBAdapter(context);
            db.insertToPins(new Feed(thisEvent, 2));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // isPinned changes only after the insert finishes, so the menu switches to unpin once
            // the row exists.
            isPinned = true;
            invalidateOptionsMenu();
            pd.dismiss();

        }
    }

    private class Unpin extends AsyncTask<String, String, String> {
        ProgressDialog pd = new ProgressDialog(context);
        DBAdapter db;

        protected Unpin() {
            pd.setMessage("loading ...");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {

            db = new DBAdapter(context);
            // Deletes using the same user, type and id key that onCreate uses to check for a pin.
            db.deletePin(prefs.getString("userId"), "event", thisEvent.getId());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isPinned = false;
            invalidateOptionsMenu();
            pd.dismiss();

        }
    }

}
