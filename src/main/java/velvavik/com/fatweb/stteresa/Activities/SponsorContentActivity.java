/*
 * Shows a sponsor's image and reports the visit to the server. The Sponsors object arrives as a
 * sticky EventBus event, and the activity closes if there is none. Glide loads the image URL into
 * the view. A ClickCount task sends the sponsor id with the stored accessToken through
 * WebService.clickCount and only logs the result.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Sponsors;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SponsorContentActivity extends AppCompatActivity {

    Context context;
    ImageView ivSponsor;
    Sponsors thisSponsor;
    SecurePreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor_content);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;
        // Supplies the accessToken that is sent with the click count.
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);

        // posted by SponsorFragment's tiles and HomeFragment's sponsor strip
        thisSponsor = EventBus.getDefault().getStickyEvent(Sponsors.class);
        // Returning at once keeps the image load and the click count from running without a
        // sponsor.
        if (thisSponsor == null) {
            finish();
            return;
        }

        ivSponsor = (ImageView) findViewById(R.id.ivSponsor);
        // DiskCacheStrategy.ALL keeps both the source and the resized image on disk, so reopening
        // the same sponsor can skip the download.
        Glide.with(context)
                .load(thisSponsor.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivSponsor);

        // count the visit once, not again when the screen is recreated
        if (savedInstanceState == null) {
            new ClickCount().execute(thisSponsor.getId(), prefs.getString("accessToken"));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The response is only logged, so a failed count changes nothing on screen.
     */
    private class ClickCount extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the sponsor id and params[1] the access token, in the order execute
            // passes them.
            return WebService.clickCount(params[0], params[1], context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("clickCount", "" + result);
        }
    }
}
