/*
 * Displays one CoolContent item: its title, its description, a reformatted last-updated date and
 * an optional attachment image, shown below the school logo. The item is the sticky CoolContent
 * event on EventBus. All work happens once in onCreate, so that event must be posted before this
 * screen opens.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import velvavik.com.fatweb.stteresa.DataObjects.CoolContent;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class KoolKontentContentActivity extends AppCompatActivity {

    TextView tvTitle;
    TextView tvBody;
    TextView tvLastUpdate;
    ImageView ivAttachment;
    ImageView ivSchoolLogo;

    CoolContent thisCoolcontent;
    Context context;
    SecurePreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kool_kontent_content);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);
        context = this;
        // getStickyEvent returns the latest CoolContent posted with postSticky, or null if none
        // was posted; its getters are called directly below.
        thisCoolcontent = EventBus.getDefault().getStickyEvent(CoolContent.class);
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);

        ivSchoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        Glide.with(context).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvBody = (TextView) findViewById(R.id.tvBody);
        tvLastUpdate = (TextView) findViewById(R.id.tvLastUpdate);

        tvTitle.setText(thisCoolcontent.getTitle());
        tvBody.setText(thisCoolcontent.getDescription());
        try
        {
            // The stored date must match this pattern. A mismatch throws ParseException, which is
            // caught below, and tvLastUpdate keeps its layout text. The output pattern gives an
            // abbreviated month, a two-digit day and a four-digit year.
            DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = header.parse(thisCoolcontent.getDateUpdated());
            DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            tvLastUpdate.setText("Last updated : " + format.format(d.getTime()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ivAttachment = (ImageView) findViewById(R.id.ivAttachment);
        // An attachment string of zero or one character hides the view and two or more characters
        // show it; Glide is asked to load it either way.
        if(thisCoolcontent.getAttachment().length()>1){
            ivAttachment.setVisibility(View.VISIBLE);
        }
        else
        {
            ivAttachment.setVisibility(View.GONE);
        }
        Glide.with(context).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);
        Glide.with(context).load(thisCoolcontent.getAttachment()).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivAttachment);

        // Wrapping the log call means a failure while logging the attachment cannot end onCreate.
        try
        {
            Log.i("news image url", thisCoolcontent.getAttachment());
        }
        catch(Exception ex)
        {

        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
