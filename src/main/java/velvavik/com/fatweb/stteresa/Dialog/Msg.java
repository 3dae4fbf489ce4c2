/*
 * Shows a text in a long-lasting Snackbar anchored to the given view.
 */
package velvavik.com.fatweb.stteresa.Dialog;

import android.support.design.widget.Snackbar;
import android.view.View;

public class Msg {

    public void SnackbarMessage(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

}
