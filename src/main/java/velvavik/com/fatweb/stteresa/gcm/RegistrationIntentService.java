package velvavik.com.fatweb.stteresa.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.android.gms.iid.InstanceID;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

/*
    Gets this install's push token and sends it to the school server
    (started by the dashboard and by InstanceIDListener when the token changes).
*/
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    // the push sender the tokens are issued for
    public static final String SENDER_ID = "stteresa-school-server";
    public static final String SCOPE = "GCM";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SecurePreferences prefs = new SecurePreferences(this, "userPreferences", getString(R.string.db_master), true);
        String accessToken = prefs.getString("accessToken");
        if (accessToken == null) {
            // not signed in yet: the dashboard registers after sign-in
            Log.i(TAG, "no access token, registration skipped");
            return;
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(SENDER_ID, SCOPE);
            Log.i(TAG, "push token: " + token);

            String response = WebService.registerToken(accessToken, new String[]{instanceID.getId(), token}, this);
            Log.i(TAG, "registerToken: " + response);
        } catch (Exception e) {
            Log.e(TAG, "token registration failed", e);
        }
    }
}
