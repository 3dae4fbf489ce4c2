/*
 * Hosts KoolKontentFragment in the single-fragment screen that FragmentHostActivity provides,
 * under the toolbar title "Kool Kontent".
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.KoolKontentFragment;

public class KoolKontentActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new KoolKontentFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Kool Kontent";
    }
}
