/*
 * Robolectric tests of CameraViewActivity's camera screen: opening and releasing the camera across
 * resume and pause, the switch button, flash cycling, the selfie toggle, tap-to-focus and the back
 * key. Each test calls launch with the facings of the simulated cameras, which are passed to
 * Phone.setUp before the camera permission is granted and the activity is built, so the screen
 * starts straight on the camera instead of asking. Checks read the activity's fields and the
 * Robolectric shadows of the camera, views and toasts; icons are compared by the drawable resource
 * each button was last given.
 */
package com.sollevio.hdcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.sollevio.hdcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * The permission is granted before setup because, as PermissionTest shows, building without it
     * only asks for the camera and leaves cameraController null. With (BACK, FRONT) the ids are 0
     * and 1 in that order, which the id assertions rely on.
     */
    static ActivityController<CameraViewActivity> launch(int... facings) {
        Phone.setUp(facings);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(CameraViewActivity.class).setup();
    }

    /**
     * Gives the resource id the button's current drawable was created from, so a changed icon
     * shows up as a different id.
     */
    static int iconOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchOpensTheFrontCameraOnResumeAndReleasesItOnPause() {
        ActivityController<CameraViewActivity> controller = launch(BACK, FRONT);
        CameraViewActivity activity = controller.get();
        Camera camera = activity.cameraController.camera;

        // Id 1 is the front camera passed second to launch, so the screen starts on the front
        // camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgbtn_click_camera).getVisibility());
        // Icon 8 is the front camera's; the back camera's auto flash shows icon 7 in the switch
        // test.
        assertEquals(R.drawable.pcpe_high_image_8, iconOf(activity.flashButton));
        assertEquals(720, camera.getParameters().getPreviewSize().width);
        // GPUImage turns continuous rendering on once it has the camera
        GLSurfaceView surface = activity.findViewById(R.id.pcpe_surface_view);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, surface.getRenderMode());

        // Pausing must both release the camera and clear the field, so nothing later finds a
        // released camera still stored.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.cameraController.camera);
    }

    @Test
    public void oneCameraOnlyHidesTheSwitchButton() {
        CameraViewActivity activity = launch(BACK).get();

        // With one camera there is nothing to switch to, so the button is taken out of the layout,
        // not just made invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.imgbtn_click_camera).getVisibility());
    }

    @Test
    public void switchGoesFromFrontToBackAndBack() {
        CameraViewActivity activity = launch(BACK, FRONT).get();
        Camera front = activity.cameraController.camera;

        // One click leaves the front camera released and id 0 open; focus mode and preview height
        // are then read from the new camera's parameters.
        activity.findViewById(R.id.imgbtn_click_camera).performClick();
        assertEquals(BACK, activity.cameraFacing);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertEquals(R.drawable.pcpe_high_image_7, iconOf(activity.flashButton));
        Camera.Parameters back = activity.cameraController.camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getFocusMode());
        assertEquals(480, back.getPreviewSize().height);

        // A second click must return to id 1, showing the button toggles rather than only going to
        // the back.
        activity.findViewById(R.id.imgbtn_click_camera).performClick();
        assertEquals(FRONT, activity.cameraFacing);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashOnTheBackCameraCyclesAutoOffOnAuto() {
        CameraViewActivity activity = launch(BACK, FRONT).get();
        // Switches to the back camera, whose flash starts at auto; each click then moves one step
        // through off, on and back to auto, with icons 9, 10 and 7.
        activity.findViewById(R.id.imgbtn_click_camera).performClick();
        Camera camera = activity.cameraController.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());

        String[] modes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
                Camera.Parameters.FLASH_MODE_AUTO};
        int[] icons = {R.drawable.pcpe_high_image_9, R.drawable.pcpe_high_image_10,
                R.drawable.pcpe_high_image_7};
        for (int i = 0; i < modes.length; i++) {
            activity.flashButton.performClick();
            assertEquals(modes[i], camera.getParameters().getFlashMode());
            assertEquals(icons[i], iconOf(activity.flashButton));
        }
    }

    @Test
    public void selfieButtonTogglesItsIconAndSaysSo() {
        CameraViewActivity activity = launch(BACK, FRONT).get();

        // Each click flips the mode and shows a toast; the text is matched exactly as the activity
        // shows it.
        activity.albumButton.performClick();
        assertEquals(R.drawable.pcpe_high_image_5, iconOf(activity.albumButton));
        assertEquals("Continues Selfie Mode ON", ShadowToast.getTextOfLatestToast());

        activity.albumButton.performClick();
        assertEquals(R.drawable.no_repeat, iconOf(activity.albumButton));
        assertEquals("Continues Selfie Mode OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchFocusesOnceThenSetsPictureSizeAndRotation() {
        CameraViewActivity activity = launch(BACK, FRONT).get();
        Camera camera = activity.cameraController.camera;

        // A finger down only asks for autofocus; the picture size is not yet 1024 wide, so it is
        // set later, from the callback.
        touch(activity, MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertFalse(camera.getParameters().getPictureSize().width == 1024);

        // Answering the focus as successful is what sets the picture size to 1024 by 768 and the
        // rotation to 0.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Camera.Size size = camera.getParameters().getPictureSize();
        assertEquals(1024, size.width);
        assertEquals(768, size.height);
        assertEquals(0, shadowOf(camera.getParameters()).getRotation());

        // Dragging starts no further focus pass, and with no camera open a touch does nothing
        touch(activity, MotionEvent.ACTION_MOVE);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        activity.cameraController.camera = null;
        // The test passes as long as this touch throws nothing.
        touch(activity, MotionEvent.ACTION_DOWN);
    }

    /**
     * Builds an event at (100, 100) with equal down and event times and dispatches it from the
     * decor view, so it reaches whichever view handles touches on the screen.
     */
    private static void touch(CameraViewActivity activity, int action) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, 100, 100, 0));
    }

    @Test
    public void backKeyClosesTheScreen() {
        CameraViewActivity activity = launch(BACK, FRONT).get();

        // Only the key-down is sent; the screen must finish on that alone.
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
