/*
 * Hosts EformsFragment in the single-fragment screen that FragmentHostActivity provides, under the
 * toolbar title "eForms".
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.EformsFragment;

public class EformsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EformsFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "eForms";
    }
}
