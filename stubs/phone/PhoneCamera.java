/*
 * Camera shadow that adds fixed picture sizes and hands out parameter copies.
 */
package phone;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's camera hardware, over Robolectric's own camera: it offers a phone's
 * picture sizes, continuous focus on the back camera, and takePicture hands over the JPEG bytes
 * put in front of the lens. As on a phone, getParameters hands out a copy, so a change
 * reaches the camera only through setParameters.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    /** What the lens sees: the JPEG that the next takePicture hands over. */
    public static byte[] inFrontOfLens = new byte[0];

    private static final String PICTURE_SIZES = "4000x3000,1920x1080,1280x960,1024x768,800x600,640x480";

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("picture-size-values", PICTURE_SIZES);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ReflectionHelpers.getField(this, "id"), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            parameters.set("focus-mode-values", "auto,continuous-picture");
        }
        return copyOf(parameters);
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        super.setParameters(copyOf(parameters));
    }

    private static Camera.Parameters copyOf(Camera.Parameters parameters) {
        Camera.Parameters copy = Camera.getEmptyParameters();
        copy.unflatten(parameters.flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // Unlike Android, which delivers takePicture callbacks later on the camera's event thread,
        // this stub calls the JPEG callback at once and ignores the shutter and raw callbacks.
        if (jpeg != null) {
            jpeg.onPictureTaken(inFrontOfLens, camera);
        }
    }
}
