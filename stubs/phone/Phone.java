/*
 * Registers the cameras in the order given, with fixed orientations of 270 for front cameras and
 * 90 for all others, plus a flash and GLES 2.0.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone that the app runs on, set up inside Robolectric: the cameras, a flash,
 * and OpenGL ES 2.0 reported (GPUImage refuses to start without it). The start and the tests
 * share it.
 */
public class Phone {
    /** Camera ids follow the order given: setUp(BACK, FRONT) makes 0 the back and 1 the front. */
    public static void setUp(int... facings) {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            info.orientation = facings[id] == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
    }
}
