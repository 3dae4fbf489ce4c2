/*
 * Hosts NewsletterFragment in the single-fragment screen that FragmentHostActivity provides, under
 * the toolbar title "Newsletters".
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.NewsletterFragment;

public class NewslettersActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new NewsletterFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Newsletters";
    }
}
