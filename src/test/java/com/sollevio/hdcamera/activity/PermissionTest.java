/*
 * Robolectric tests of CameraViewActivity's camera permission flow: the first request, the dialog
 * shown on denial with its two buttons, and the camera coming up once permission is granted. Setup
 * builds the activity without granting the permission, so every test starts with a request
 * pending. answer replies to that request as the system would, delivering a result that carries
 * the permission names and grant results as extras; deny answers with a denial and returns the
 * dialog that follows.
 */
package com.sollevio.hdcamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.sollevio.hdcamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private ActivityController<CameraViewActivity> controller;
    private CameraViewActivity activity;

    @Before
    public void launchWithoutPermission() {
        Phone.setUp(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        controller = Robolectric.buildActivity(CameraViewActivity.class).setup();
        activity = controller.get();
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers the pending request the way the system does, through the activity's result. */
    private void answer(int result) {
        // Takes the pending request's intent so the result is matched back to it; the next-started
        // call removes it from the shadow's queue.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // One name and one result in matching order, the shape of the system's answer to a
        // single-permission request.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CAMERA)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    private Dialog deny() {
        answer(PackageManager.PERMISSION_DENIED);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchAsksForTheCamera() {
        assertArrayEquals(CAMERA, lastRequest().requestedPermissions);
        // 1 matches the code PermissionAcceptListener uses when it asks again.
        assertEquals(1, lastRequest().requestCode);
        // No camera controller is built while the answer is still pending.
        assertNull(activity.cameraController);
    }

    @Test
    public void denialShowsTheDialogAndLetsDoThisAsksAgain() {
        Dialog dialog = deny();
        assertTrue(dialog.isShowing());

        // The button must dismiss the dialog, request the camera again and leave the screen open;
        // peek checks that a new request is pending without consuming it.
        dialog.findViewById(R.id.pcpe_spermission_btn_letdothis).performClick();
        assertFalse(dialog.isShowing());
        assertArrayEquals(CAMERA, lastRequest().requestedPermissions);
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterClosesTheScreen() {
        Dialog dialog = deny();

        // The later button dismisses the dialog and finishes the activity.
        dialog.findViewById(R.id.pcpe_spermission_btn_later).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantBringsTheCameraScreenUp() {
        // Granting in the application shadow as well as answering the request keeps later
        // permission checks in line with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        // Idling the main looper runs pending main-thread work before the controller and its open
        // camera are checked.
        shadowOf(Looper.getMainLooper()).idle();

        CameraViewActivity screen = controller.get();
        assertNotNull(screen.cameraController);
        assertNotNull(screen.cameraController.camera);
    }
}
