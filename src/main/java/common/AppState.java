/*
 * Static fields shared across the whole app; all start null except imageCaptured, which starts as
 * FALSE.
 */
package common;

import android.graphics.Bitmap;

/** What the app knows about itself and the last photo it took, kept for the whole app. */
public class AppState {
    public static String packageName;
    public static String appName;
    /** File name of the filtered copy of the last photo, under Pictures/Constants.saveFolder. */
    public static String imageName;
    public static Bitmap capturedBitmap;
    public static Boolean imageCaptured = Boolean.FALSE;
}
