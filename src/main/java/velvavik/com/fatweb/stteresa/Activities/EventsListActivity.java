/*
 * Hosts EventFragment in the single-fragment screen that FragmentHostActivity provides, under the
 * toolbar title "Events".
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.EventFragment;

public class EventsListActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EventFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Events";
    }
}
