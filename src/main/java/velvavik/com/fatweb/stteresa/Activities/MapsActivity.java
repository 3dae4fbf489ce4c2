/*
 * Shows the school as a marker on a Google Map and turns the phone and email texts into call and
 * email actions. onCreate sets up the toolbar, the logo and the label font, then asks the map
 * fragment for its GoogleMap asynchronously. onMapReady receives the map later, places the marker
 * and moves the camera. The click handlers are inner classes that read the number and address from
 * string resources when tapped.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import velvavik.com.fatweb.stteresa.Helper.StringHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, which is the only place it is assigned.
     */
    private GoogleMap mMap;
    Context context;
    ImageView ivSchoolLogo;

    TextView companyPhoneText;
    TextView companyEmail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);
        context = this;
        ivSchoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        Glide.with(context).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);
        TextView dashboardLabel = (TextView) findViewById(R.id.dashboard_label);
        // createFromAsset throws if this font file is missing from the assets folder.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        dashboardLabel.setTypeface(type);
        dashboardLabel.setAllCaps(true);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on the main thread once the map is ready; the layout must contain a
        // SupportMapFragment with id map.
        mapFragment.getMapAsync(this);

        companyPhoneText = (TextView) findViewById(R.id.companyPhoneText);
        companyEmail = (TextView) findViewById(R.id.companyEmail);

        companyPhoneText.setOnClickListener(new callSchool());
        companyEmail.setOnClickListener(new emailSchool());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is consumed with no action by returning true; any other item, including
        // Up, goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The marker sits at fixed coordinates, and zoom level 18 frames the close surroundings.
        LatLng fatWebLocation = new LatLng(-43.529736, 172.592487);
        mMap.addMarker(new MarkerOptions().position(fatWebLocation).title("Example School"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fatWebLocation, 18));


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private class openWebsite implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.school_website)));
            startActivity(browserIntent);
        }
    }

    private class emailSchool implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            // ACTION_SEND with message/rfc822 limits the chooser to mail-capable apps; EXTRA_EMAIL
            // takes a String array of recipients.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.school_email)});

            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(MapsActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private class callSchool implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            String num = getString(R.string.school_phone);
            // An empty string resource only shows a toast. Otherwise the value is passed through
            // StringHelper.retainNum and prefixed with "tel:".
            if(num.equals(""))
            {
                Toast.makeText(context, "Cannot call an empty number.", Toast.LENGTH_SHORT).show();
            }
            else{
                String number = StringHelper.retainNum(getString(R.string.school_phone));
                String url = "tel:" + number;
                // ACTION_CALL dials without a confirmation screen. On Android M and later,
                // CALL_PHONE must be granted at runtime, or startActivity throws
                // SecurityException.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                startActivity(intent);
            }
        }
    }
}
