/*
 * Wraps android.hardware.Camera to count, open and describe cameras, and works out how many
 * degrees the preview must turn for the current screen rotation. Every hardware call goes through
 * the Impl instance held in impl, so getCameraDisplayOrientation reads facing and mounting through
 * it rather than calling Camera directly.
 */
package cameras;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Finds, opens and describes the device cameras through android.hardware.Camera, and works out
 * how far the preview must turn to stand upright on the screen.
 */
public class CameraHelper {
    public final Impl impl;

    public CameraHelper(Activity activity) {
        impl = new Impl();
    }

    /** Facing and mounting of one camera. */
    public static class Info {
        public int facing;
        public int orientation;
    }

    /** The calls that reach the camera hardware. */
    public static class Impl {
        public int getNumberOfCameras() {
            return Camera.getNumberOfCameras();
        }

        public Camera openCamera(int id) {
            return Camera.open(id);
        }

        /**
         * Reuses one Info for every id and scans ids from 0 upward, returning on the first
         * matching facing; with no cameras the loop never runs and the result is false.
         */
        public boolean hasCamera(int facing) {
            Info info = new Info();
            for (int id = 0; id < getNumberOfCameras(); id++) {
                getCameraInfo(id, info);
                if (info.facing == facing) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Copies only facing and orientation into the caller's Info, overwriting it in place.
         */
        public void getCameraInfo(int id, Info info) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(id, cameraInfo);
            info.facing = cameraInfo.facing;
            info.orientation = cameraInfo.orientation;
        }
    }

    /**
     * Degrees the preview turns clockwise: the camera's mounting less the display rotation. The
     * front camera's picture is mirrored, so its turn runs the other way.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        // Any other rotation, including ROTATION_0, leaves degrees at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Info info = new Info();
        impl.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front camera mounted at 270 on a display at 0 gives 270 % 360 = 270, then
            // 360 - 270 = 90; the outer % 360 turns a sum of 0 into 0 rather than 360.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the difference non-negative: back camera at 90 on a display at 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
