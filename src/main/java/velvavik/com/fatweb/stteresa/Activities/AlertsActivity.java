/*
 * Hosts AlertsFragment in the single-fragment screen that FragmentHostActivity provides, under the
 * toolbar title "Alerts".
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.AlertsFragment;

public class AlertsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AlertsFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Alerts";
    }
}
