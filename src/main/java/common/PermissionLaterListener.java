/*
 * Click handler for the dialog's later button: it dismisses the dialog, then finishes the
 * activity, leaving the screen without the camera.
 */
package common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** "Later" on the permission dialog: closes it and the screen behind it. */
public class PermissionLaterListener implements View.OnClickListener {
    private final Activity activity;
    private final Dialog dialog;

    public PermissionLaterListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissing first keeps the dialog from staying attached to a finishing activity.
        dialog.dismiss();
        activity.finish();
    }
}
