/*
 * Robolectric tests reach SignUpActivity through LoginActivity's Register button. A full
 * registration is submitted and the new user then signs in with the server's default password. A
 * submit with only an e-mail must show an error on each required field and start no request. The
 * forgot-password link is checked to open the reset page in a browser and close its own screen.
 * The openSignUp, type and error helpers keep each test to the fields it fills and the errors it
 * reads.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fatweb.myschoolapps.stteresa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    // LoginActivity's Register button, followed to the SignUpActivity it starts
    private SignUpActivity openSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        // The sign-up screen is built from the Intent the Register click started.
        return Robolectric.buildActivity(SignUpActivity.class, started(login)).setup().get();
    }

    private static void type(SignUpActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(SignUpActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null means the field has no error; otherwise the error text is returned.
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpCreatesAUserWhoCanThenSignIn() {
        server();
        final SignUpActivity signUp = openSignUp();
        type(signUp, R.id.etEmail, "new.parent@stteresa.test");
        type(signUp, R.id.etName, "New Parent");
        type(signUp, R.id.etStudentName, "Kim Parent");
        type(signUp, R.id.etStudentYear, "3");
        type(signUp, R.id.etContactNumber, "0400 000 111");
        signUp.findViewById(R.id.btnSubmit).performClick();
        // Registration runs off the main thread, so the test waits until the screen closes itself.
        waitFor(signUp::isFinishing);
        // The success toast is shown as the screen closes.
        assertEquals("Registration successful! You can now sign in.", ShadowToast.getTextOfLatestToast());

        // signing in without resetting the server: the new user with the server's default password
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText("new.parent@stteresa.test");
        ((EditText) login.findViewById(R.id.etPassword)).setText(SchoolServer.DEFAULT_PASSWORD);
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor(login::isFinishing);
        assertEquals(DashBoardActivity.class.getName(), started(login).getComponent().getClassName());
        // The name given at sign-up is what the login stores.
        assertEquals("New Parent", prefs().getString("name"));
        assertTrue(prefs().getString("students").contains("Kim Parent"));
    }

    @Test
    public void emptyRequiredFieldsShowTheirErrorsAndSendNothing() {
        SignUpActivity signUp = openSignUp();
        type(signUp, R.id.etEmail, "someone@stteresa.test");
        signUp.findViewById(R.id.btnSubmit).performClick();
        // A filled e-mail gets no error, while each empty field below gets its own message.
        assertNull(error(signUp, R.id.etEmail));
        assertEquals("Name must not be empty!", error(signUp, R.id.etName));
        assertEquals("Contact number must not be empty!", error(signUp, R.id.etContactNumber));
        // the default access level is Parent, who must name a student
        assertEquals("Student name must not be empty!", error(signUp, R.id.etStudentName));
        assertEquals("Student year must not be empty!", error(signUp, R.id.etStudentYear));
        // no RegisterUser task started: its onPreExecute would show the progress bar
        assertEquals(View.GONE, signUp.findViewById(R.id.pbLoading).getVisibility());
        // The screen stays open after a refused submit.
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvForgotPassword).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started(login)).setup().get();
        Intent browser = started(forgot);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The reset address is url_main followed by the reset path.
        assertEquals(forgot.getString(R.string.url_main) + "/resetting/request", browser.getData().toString());
        // The forgot-password screen only hands off to the browser and then finishes.
        assertTrue(forgot.isFinishing());
    }
}
