/*
 * Shows one alert received as a sticky EventBus event, records it as recently viewed and read,
 * shows when it was last updated, and lets the user pin or unpin it. onCreate checks whether the
 * current user already has a pin for this alert and sets isPinned. invalidateOptionsMenu then
 * makes onPrepareOptionsMenu show only the matching pin or unpin item. Pin and Unpin each show a
 * progress dialog that cannot be cancelled, change the pin table off the main thread, then flip
 * isPinned and refresh the menu.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AlertsContentActivity extends AppCompatActivity {
    Context context;

    TextView tvTitle, tvDescription, tvLastUpdate;
    ImageView ivSchoolLogo;
    Alert thisAlert;
    SecurePreferences prefs;
    DBAdapter db;

    /**
     * Decides which of the pin and unpin menu items is visible; it is set in onCreate and after
     * each Pin or Unpin finishes.
     */
    Boolean isPinned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_content);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;

        // The alert must be posted as a sticky event before this screen starts; it is used below
        // without a null check.
        thisAlert = EventBus.getDefault().getStickyEvent(Alert.class);
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);

        db = new DBAdapter(context);
        db.insertToRecentlyViewed(new Feed(thisAlert, 0));

        // A failure to mark the alert as read is only printed, and the screen still shows the
        // alert.
        try {
            db.readNotification(thisAlert.getId(), "Alerts");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvLastUpdate = (TextView) findViewById(R.id.tvLastUpdate);

        tvTitle.setText(thisAlert.getTitle());
        tvDescription.setText(thisAlert.getDescription());

        // Parses the stored "yyyy-MM-dd HH:mm:ss" timestamp and shows it as "MMM dd, yyyy", with a
        // three-letter month name and no time. If parsing fails, the label keeps its layout text.
        try {
            DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = header.parse(thisAlert.getDateUpdated());
            DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            tvLastUpdate.setText("Last updated : " + format.format(d.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ivSchoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        Glide.with(context).load(R.drawable.splash)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);

        // A null result means no pin exists for this user, type "alert" and alert id.
        Feed thisFeed = db.checkIfPinned(prefs.getString("userId"), "alert", thisAlert.getId());
        if (thisFeed != null) {
            isPinned = true;
        } else {
            isPinned = false;
        }
        // Forces onPrepareOptionsMenu to run again so the menu matches isPinned.
        invalidateOptionsMenu();

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible at a time.
        menu.findItem(R.id.action_pin).setVisible(!isPinned);
        menu.findItem(R.id.action_unpin).setVisible(isPinned);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finalReturn = true;
        int id = item.getItemId();

        if (id == R.id.action_pin) {
            new Pin().execute();
        } else if (id == R.id.action_unpin) {
            new Unpin().execute();
        } else {
            invalidateOptionsMenu();
            finalReturn = super.onOptionsItemSelected(item);
        }

        return finalReturn;
    }

    private class Pin extends AsyncTask<String, String, String> {

        /**
         * The dialog is built and shown in the constructor, so it appears on the calling UI thread
         * before execute runs.
         */
        ProgressDialog pd = new ProgressDialog(context);
        DBAdapter db;

        protected Pin() {
            super();

            pd.setMessage("loading ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Opens its own DBAdapter for the background write instead of using the activity's
            // instance.
            this.db = new DBAdapter(context);
            this.db.insertToPins(new Feed(thisAlert, 0));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The flag is flipped only after the insert has returned, so the menu changes once the
            // write is done.
            isPinned = true;
            invalidateOptionsMenu();
            pd.dismiss();
        }
    }

    private class Unpin extends AsyncTask<String, String, String> {

        ProgressDialog pd = new ProgressDialog(context);
        DBAdapter db;

        protected Unpin() {
            super();

            pd.setMessage("loading ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            this.db = new DBAdapter(context);
            // Deletes using the same user id, "alert" type and alert id that onCreate uses to look
            // up the pin.
            this.db.deletePin(prefs.getString("userId"), "alert", thisAlert.getId());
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
