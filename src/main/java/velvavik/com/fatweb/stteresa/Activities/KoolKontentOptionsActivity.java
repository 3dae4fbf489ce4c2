/*
 * Hosts KoolKontentOptionsFragment in FragmentHostActivity's single-fragment screen, sharing the
 * "Kool Kontent" title with the category list.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.KoolKontentOptionsFragment;

public class KoolKontentOptionsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new KoolKontentOptionsFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Kool Kontent";
    }
}
