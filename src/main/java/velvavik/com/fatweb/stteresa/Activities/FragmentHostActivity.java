package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fatweb.myschoolapps.stteresa.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*
    Shows one fragment under the toolbar (layout activity_host).
    Each subclass names its fragment and title; the fragments fetch their own data
    (the KoolKontent options read the sticky Category posted by KoolKontentFragment).
*/
public abstract class FragmentHostActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    protected abstract String getScreenTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);
        getSupportActionBar().setTitle(getScreenTitle());

        // after a restart the fragment manager brings the fragment back by itself
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, createFragment())
                    .commit();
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
}
