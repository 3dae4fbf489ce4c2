/*
 * Runs the real sign-in flow without resetting the server and reports the outcome as text on
 * standard output. A refused login is reported from the first field error, or else from the latest
 * alert dialog. An accepted one opens the dashboard from LoginActivity's Intent and walks its
 * TabLayout and home grid.
 */
package velvavik.com.fatweb.stteresa;

import static org.robolectric.Shadows.shadowOf;
import static velvavik.com.fatweb.stteresa.TestSupport.dashboard;
import static velvavik.com.fatweb.stteresa.TestSupport.prefs;
import static velvavik.com.fatweb.stteresa.TestSupport.started;
import static velvavik.com.fatweb.stteresa.TestSupport.text;
import static velvavik.com.fatweb.stteresa.TestSupport.typeIn;
import static velvavik.com.fatweb.stteresa.TestSupport.waitFor;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.fatweb.myschoolapps.stteresa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import velvavik.com.fatweb.stteresa.Activities.DashBoardActivity;
import velvavik.com.fatweb.stteresa.Activities.LoginActivity;

// Starts the app in its host the way a user meets it (not part of the test run; see the README):
// LoginActivity signs in with -Demail and -Dpassword against the running school server stand-in, then this
// prints what the dashboard shows (tabs, home tiles and their badges) or the error the login screen shows.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class StartApp {

    @Test
    public void start() {
        // typeIn, unlike signIn, neither resets the server nor derives the password; an unset
        // property is sent as an empty string.
        LoginActivity login = typeIn(System.getProperty("email", ""), System.getProperty("password", ""));
        // typeIn returns once the login finishes or gives its fields back, so a login still open
        // was refused.
        if (!login.isFinishing()) {
            EditText email = login.findViewById(R.id.etEmail);
            EditText password = login.findViewById(R.id.etPassword);
            CharSequence error = email.getError() != null ? email.getError() : password.getError();
            if (error == null) {
                // With no field error, the refusal came as a dialog, read through the Robolectric
                // shadow of the latest one shown.
                ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                error = dialog.getTitle() + ": " + dialog.getMessage();
            }
            System.out.println("Login screen: " + error);
            return;
        }
        DashBoardActivity dashboard = dashboard(started(login));
        // One idle pass of the main looper lets the home fragment fill its grid before it is read.
        waitFor(() -> true);
        StringBuilder out = new StringBuilder("Dashboard of " + prefs().getString("name") + "\nTabs:");
        TabLayout tabs = dashboard.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        out.append("\nHome tiles:");
        RecyclerView grid = dashboard.findViewById(R.id.rvGrid);
        // getChildCount covers only the tiles laid out, which the tall screen qualifiers make room
        // for.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            out.append("\n  ").append(text(tile, R.id.tvText));
            // A badge is printed only when visible, since a hidden badge means no unread items.
            if (tile.findViewById(R.id.rlNotificationCount).getVisibility() == View.VISIBLE) {
                out.append(" (").append(text(tile, R.id.tvNotificationCount)).append(" unread)");
            }
        }
        System.out.println(out);
    }
}
