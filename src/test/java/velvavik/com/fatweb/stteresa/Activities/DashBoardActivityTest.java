/*
 * Robolectric test that signing in as a parent opens the dashboard, starts push-token registration
 * and shows the expected fragment for each of its seven tabs.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.support.design.widget.TabLayout;

import com.fatweb.myschoolapps.stteresa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velvavik.com.fatweb.stteresa.Fragments.CalendarFragment;
import velvavik.com.fatweb.stteresa.Fragments.ContactsFragment;
import velvavik.com.fatweb.stteresa.Fragments.ContentFeedFragment;
import velvavik.com.fatweb.stteresa.Fragments.HomeFragment;
import velvavik.com.fatweb.stteresa.Fragments.MessagesFragment;
import velvavik.com.fatweb.stteresa.Fragments.PinsFragment;
import velvavik.com.fatweb.stteresa.Fragments.RecentlyViewedFragment;
import velvavik.com.fatweb.stteresa.gcm.RegistrationIntentService;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class DashBoardActivityTest {

    @Test
    public void signInOpensTheDashboardWhoseTabsShowTheirFragments() {
        DashBoardActivity dashboard = dashboard(PARENT);

        // The first service started after sign-in must be the token registration.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        TabLayout tabs = dashboard.findViewById(R.id.tabs);
        // The order here must match the tab order, since position i is checked against shown[i].
        Class<?>[] shown = {HomeFragment.class, ContentFeedFragment.class, CalendarFragment.class, PinsFragment.class,
                RecentlyViewedFragment.class, MessagesFragment.class, ContactsFragment.class};
        assertEquals(shown.length, tabs.getTabCount());
        for (int i = 0; i < shown.length; i++) {
            // Selects tab i through the TabLayout; the container is read only after waitFor
            // returns.
            tab(dashboard, i);
            waitFor(() -> true);
            Fragment fragment = dashboard.getFragmentManager().findFragmentById(R.id.container);
            // The message names the tab and the fragment found, so a failure shows which tab went
            // wrong.
            assertTrue("tab " + i + " shows " + fragment, shown[i].isInstance(fragment));
        }
    }
}
