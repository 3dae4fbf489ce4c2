/*
 * Hosts NewsFragment in the single-fragment screen that FragmentHostActivity provides, under the
 * toolbar title "News".
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.Fragment;

import velvavik.com.fatweb.stteresa.Fragments.NewsFragment;

public class NewsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new NewsFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "News";
    }
}
