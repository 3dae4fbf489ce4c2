/*
 * Hosts SponsorFragment under the shared toolbar titled "Sponsors"; FragmentHostActivity adds the
 * fragment and handles the Up button.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.SponsorFragment;

public class SponsorsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SponsorFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Sponsors";
    }
}
