package velvavik.com.fatweb.stteresa.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

/**
 * Reacts to Instance ID changes and offers blocking helpers to delete tokens or the whole ID.
 */
public class InstanceIDListener extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if the InstanceID token is updated; registers again with the new token.
     */
    @Override
    public void onTokenRefresh() {
        // Registration runs in a separate service rather than inside this callback.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    // Runs on the calling thread; call it off the main thread.
    public static void deleteToken(
            final String authorizedEntity, final String scope, final Context context) {
        try {
            // Failures are only logged, so callers cannot tell whether the token was deleted.
            InstanceID.getInstance(context).deleteToken(authorizedEntity, scope);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Runs on the calling thread; call it off the main thread.
    public static void deleteInstanceId(final Context context) {
        try {
            // Deleting the instance ID also invalidates every token issued from it. Failures are
            // only logged.
            InstanceID.getInstance(context).deleteInstanceID();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
