/*
 * Builds the reset address by appending /resetting/request to the url_main string resource and
 * hands it to any app that can view it.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.fatweb.myschoolapps.stteresa.R;

/*
    Opens the school server's password-reset page in the browser and closes.
*/
public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_main) + "/resetting/request"));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
