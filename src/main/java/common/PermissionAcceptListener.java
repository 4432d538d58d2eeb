/*
 * Click handler for the accept button of the camera-permission dialog: it dismisses the dialog,
 * then asks for the camera permission again under request code 1.
 */
package common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** "Let's do this" on the permission dialog: closes it and asks for the camera again. */
public class PermissionAcceptListener implements View.OnClickListener {
    // The request code that CameraViewActivity uses for the camera permission.
    private static final int CAM_PERMISSION_REQUEST_CODE = 1;

    private final Activity activity;
    private final Dialog dialog;

    public PermissionAcceptListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View view) {
        dialog.dismiss();
        // Activity.requestPermissions exists only from API 23, which is what the NewApi lint
        // suppression covers.
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                CAM_PERMISSION_REQUEST_CODE);
    }
}
