/*
 * Robolectric tests drive LoginActivity through its sign-in button against the test server. Empty
 * fields are refused with field errors, and a wrong password raises a "Login failed" alert and
 * stores no token. A good sign-in stores the user in SecurePreferences, fills the DBAdapter tables
 * and opens DashBoardActivity. Credentials saved by one sign-in let a freshly built LoginActivity
 * sign in again with no click. Each test builds its own activity and reads results through the
 * statically imported TestSupport helpers.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fatweb.myschoolapps.stteresa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyEmailShowsTheFieldError() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.etEmail);
        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals("E-mail must not be empty!", email.getError().toString());
        // The field stays enabled, so the form was not locked for a request.
        assertTrue(email.isEnabled());
        // A null here means the click started no next screen.
        assertNull(started(activity));
    }

    @Test
    public void emptyPasswordShowsTheFieldErrorAndSendsNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(PARENT);
        activity.findViewById(R.id.btnSignIn).performClick();
        EditText password = activity.findViewById(R.id.etPassword);
        assertEquals("Password must not be empty!", password.getError().toString());
        assertTrue(password.isEnabled());
        // With no stored token, the click never completed a login.
        assertNull(prefs().getString("accessToken"));
    }

    @Test
    public void signInStoresTheUserAndContentThenOpensTheDashboard() {
        LoginActivity login = signIn(PARENT);
        // After a successful login the activity closes itself, so the back button does not return
        // to it.
        assertTrue(login.isFinishing());
        Intent next = started(login);
        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        SecurePreferences prefs = prefs();
        assertEquals("Maria Citizen", prefs.getString("name"));
        assertEquals("parent", prefs.getString("userType"));
        // The stored "students" value is checked with contains, so it only has to mention the
        // child somewhere in its text.
        assertTrue(prefs.getString("students").contains("Sam Citizen"));
        DBAdapter db = new DBAdapter(context());
        assertEquals(2, db.getAllAlert().size());
        assertEquals(3, db.getAllNewsletter().size());
        // The feed holds nine entries in all, written as the sum of four groups of seeded items.
        assertEquals(2 + 2 + 2 + 3, db.getFeed().size());
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreen() {
        LoginActivity login = signIn(PARENT, "wrong");
        // A refused login leaves the activity running so the user can try again.
        assertFalse(login.isFinishing());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Login failed", dialog.getTitle().toString());
        assertEquals("Invalid e-mail or password!", dialog.getMessage().toString());
        assertNull(started(login));
        // A failed login must leave no token behind from the attempt.
        assertNull(prefs().getString("accessToken"));
    }

    @Test
    public void savedCredentialsSignInAgainOnTheNextStart() {
        signIn(TEACHER);
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new instance prefills the e-mail saved by the first sign-in.
        assertEquals(TEACHER, ((EditText) again.findViewById(R.id.etEmail)).getText().toString());
        // This second sign-in runs without a click and finishes later, so the test polls for it
        // instead of asserting at once.
        waitFor(again::isFinishing);
        assertEquals(DashBoardActivity.class.getName(), started(again).getComponent().getClassName());
    }
}
