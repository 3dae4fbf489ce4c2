package velvavik.com.fatweb.stteresa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;
import velvavik.com.fatweb.stteresa.Activities.DashBoardActivity;
import velvavik.com.fatweb.stteresa.Activities.LoginActivity;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

// Shared steps of the tests: the school server stand-in in its seeded state, signing in through
// LoginActivity, and waiting for the app's AsyncTasks (they run on real background threads).
public final class TestSupport {

    public static final String PARENT = "parent@stteresa.test";
    public static final String TEACHER = "teacher@stteresa.test";
    public static final String ADMIN = "admin@stteresa.test";
    public static final String STUDENT = "student@stteresa.test";

    private TestSupport() {
    }

    // The server with its seed data back in place.
    public static SchoolServer server() {
        SchoolServer server = SchoolServer.ensureRunning();
        server.reset();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SecurePreferences prefs() {
        return new SecurePreferences(context(), "userPreferences", context().getString(R.string.db_master), true);
    }

    // Runs the main looper until the condition holds, for at most 20 seconds.
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Types the e-mail and password (seed passwords are the role name + "123") into LoginActivity and
    // signs in; returns the activity once it has navigated on or the sign-in was refused.
    public static LoginActivity signIn(String email) {
        return signIn(email, email.substring(0, email.indexOf('@')) + "123");
    }

    public static LoginActivity signIn(String email, String password) {
        server();
        return typeIn(email, password);
    }

    // signIn against the server as it stands, not reset to its seed.
    public static LoginActivity typeIn(String email, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        // a refused sign-in stores no token and gives the fields back; an accepted one ends in navigate()
        waitFor(() -> login.isFinishing()
                || (login.findViewById(R.id.etEmail).isEnabled() && prefs().getString("accessToken") == null));
        return login;
    }

    // The next activity the given one started, or null.
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // Signs in and opens the dashboard LoginActivity started.
    public static DashBoardActivity dashboard(String email) {
        return dashboard(started(signIn(email)));
    }

    // The dashboard opened with the Intent LoginActivity started.
    public static DashBoardActivity dashboard(Intent intent) {
        return Robolectric.buildActivity(DashBoardActivity.class, intent).setup().get();
    }

    // Selects the dashboard's tab and puts its fragment in at once.
    public static DashBoardActivity tab(DashBoardActivity dash, int tab) {
        ((TabLayout) dash.findViewById(R.id.tabs)).getTabAt(tab).select();
        dash.getFragmentManager().executePendingTransactions();
        return dash;
    }

    // The list once its fragment has loaded it.
    public static RecyclerView filled(Activity activity, int id) {
        waitFor(() -> activity.findViewById(id) != null && ((RecyclerView) activity.findViewById(id)).getAdapter() != null);
        return activity.findViewById(id);
    }

    // The row view at that position, the list laid out tall enough to hold it.
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    // The text of the TextView with that id under root.
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
