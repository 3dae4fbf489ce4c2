/*
 * Builds the tabbed main dashboard. Seven tab labels from TABS are added to a TabLayout, and
 * selecting a tab makes showFragment swap the matching fragment into the container. On recreation
 * the fragment manager restores the shown fragment by itself, so only the tab index needs
 * restoring; onSaveInstanceState saves it under "tab" and onCreate selects it again. Each onCreate
 * also starts RegistrationIntentService.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fatweb.myschoolapps.stteresa.R;

import velvavik.com.fatweb.stteresa.Fragments.CalendarFragment;
import velvavik.com.fatweb.stteresa.Fragments.ContactsFragment;
import velvavik.com.fatweb.stteresa.Fragments.ContentFeedFragment;
import velvavik.com.fatweb.stteresa.Fragments.HomeFragment;
import velvavik.com.fatweb.stteresa.Fragments.MessagesFragment;
import velvavik.com.fatweb.stteresa.Fragments.PinsFragment;
import velvavik.com.fatweb.stteresa.Fragments.RecentlyViewedFragment;
import velvavik.com.fatweb.stteresa.gcm.RegistrationIntentService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DashBoardActivity extends AppCompatActivity {

    /**
     * The order matters because each label's index must match a case in showFragment's switch. For
     * example, "Pins" sits at index 3, which maps to PinsFragment.
     */
    static final String[] TABS = {"Home", "Feed", "Calendar", "Pins", "Recently Viewed", "Messages", "Contacts"};

    Context context;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        for (String tab : TABS) {
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        }

        if (savedInstanceState == null) {
            // On a fresh start Home is shown directly, because the selection listener is not
            // attached yet and so cannot react to the first tab.
            showFragment(0);
        } else {
            // the fragment manager has brought the shown fragment back; only the tab is to select again
            tabLayout.getTabAt(savedInstanceState.getInt("tab", 0)).select();
        }

        // The listener is attached only after the restore-select above, so that select() does not
        // call showFragment and replace the fragment the manager has just restored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Tapping the tab that is already selected builds nothing new, so the current fragment
            // keeps its state.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // register this device for push notifications
        startService(new Intent(context, RegistrationIntentService.class));
    }

    /**
     * Maps a tab position to a new fragment and replaces whatever is in the container. Position 0
     * and any value outside 1 to 6 fall through to HomeFragment. Every call creates a fresh
     * instance, so a tab's earlier fragment state is not kept when the user switches back to it.
     */
    private void showFragment(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new ContentFeedFragment();
                break;
            case 2:
                fragment = new CalendarFragment();
                break;
            case 3:
                fragment = new PinsFragment();
                break;
            case 4:
                fragment = new RecentlyViewedFragment();
                break;
            case 5:
                fragment = new MessagesFragment();
                break;
            case 6:
                fragment = new ContactsFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tabLayout.getSelectedTabPosition());
    }

    /**
     * Wrapping the base context lets Calligraphy apply its fonts to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
