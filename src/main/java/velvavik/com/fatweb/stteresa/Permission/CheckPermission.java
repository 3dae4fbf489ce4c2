/*
 * Asks the system in one request for whichever of the app's listed dangerous permissions are still
 * missing, passing on the caller's request code.
 */
package velvavik.com.fatweb.stteresa.Permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermission {

    // the dangerous permissions the app uses (calls, saved files)
    private static final String[] PERMISSIONS = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /*
        name : RequestAll
        description : asks for the permissions that are not granted yet
    */
    public void RequestAll(int requestCode, Context context, Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        // With everything already granted, no request is made, so the user sees no dialog and the
        // activity gets no result callback for this request code.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

}
