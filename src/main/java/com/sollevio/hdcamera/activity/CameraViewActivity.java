/*
 * Runs a live camera preview screen. The preview is drawn through a GPUImage filter, and photos
 * are taken either straight away or after a countdown. onCreate gets the camera permission, fills
 * the shared filter list and wires every button to onClick. The camera is opened in onResume and
 * released in onPause through CameraController. A capture runs takePhoto, then PictureSaver writes
 * the JPEG to Pictures/HDCamera, rotates the decoded bitmap, publishes it in AppState and saves it
 * again through GPUImage. The handlers share one set of fields: cameraFacing, the three flash
 * flags, timerRunning, cameraSwitchEnabled and the current filter.
 */
package com.sollevio.hdcamera.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollevio.hdcamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import cameras.CameraHelper;
import common.AppState;
import common.PermissionAcceptListener;
import common.PermissionLaterListener;
import config.Constants;
import filters.FilterTools;

/**
 * Is its own click listener, so the shutter, flash, timer, album, switch and all thumbnail buttons
 * are handled by the single switch in onClick.
 */
public class CameraViewActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pcpe_asdfds_1_);

        // Handle permission before doing anything
        boolean canUseCamera = false;

        // From API 23 on, the camera permission is granted at run time and must be checked here.
        // Below that level it was granted at install, so the camera can be used at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have permission first
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // The request is asynchronous. Its answer arrives in onRequestPermissionsResult,
                // which recreates the screen on a grant, so this onCreate runs again and then goes
                // past the early return.
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CAM_PERMISSION_REQUEST_CODE);
            } else {
                canUseCamera = true;
            }
        } else {
            canUseCamera = true;
        }

        // Returning here leaves cameraController, imageProcessor and the views unset. onResume and
        // onPause test cameraController for null, so they do nothing until the permission is
        // granted.
        if (!canUseCamera) return;

        sizeComparator = new SizeComparator();

        // AppState holds static values that outlive this screen. They are filled here before any
        // capture writes imageName and capturedBitmap into it.
        AppState.packageName = getPackageName();
        AppState.appName = getResources().getString(R.string.app_name);
        // Each pair of lines adds a display name to this instance's names list and a filter type
        // to the static filters list, which is reached through the class. The order of adding sets
        // the list index that each thumbnail case in onClick reads with filters.get. For example,
        // 1977 is index 0, Contrast is 17, ToneCurve is 21, Emboss is 31 and Highlight Shadow is
        // 32.
        filterList = new FilterTools.FilterList();

        FilterTools.FilterType filterA = FilterTools.FilterType.I_1977;
        filterList.names.add("1977");
        FilterTools.FilterList.filters.add(filterA);

        FilterTools.FilterType filterB = FilterTools.FilterType.I_AMARO;
        filterList.names.add("Amaro");
        FilterTools.FilterList.filters.add(filterB);

        FilterTools.FilterType filterC = FilterTools.FilterType.I_BRANNAN;

        filterList.names.add("Brannan");
        FilterTools.FilterList.filters.add(filterC);
        FilterTools.FilterType filterD = FilterTools.FilterType.I_EARLYBIRD;

        filterList.names.add("Earlybird");
        FilterTools.FilterList.filters.add(filterD);

        FilterTools.FilterType filterE = FilterTools.FilterType.I_HEFE;
        filterList.names.add("Hefe");
        FilterTools.FilterList.filters.add(filterE);

        FilterTools.FilterType filterF = FilterTools.FilterType.I_HUDSON;
        filterList.names.add("Hudson");
        FilterTools.FilterList.filters.add(filterF);

        FilterTools.FilterType filterG = FilterTools.FilterType.I_INKWELL;
        filterList.names.add("Inkwell");
        FilterTools.FilterList.filters.add(filterG);

        FilterTools.FilterType filterH = FilterTools.FilterType.I_LOMO;
        filterList.names.add("Lomo");
        FilterTools.FilterList.filters.add(filterH);

        FilterTools.FilterType filterI = FilterTools.FilterType.I_LORDKELVIN;
        filterList.names.add("LordKelvin");
        FilterTools.FilterList.filters.add(filterI);

        FilterTools.FilterType filterJ = FilterTools.FilterType.I_NASHVILLE;
        filterList.names.add("Nashville");
        FilterTools.FilterList.filters.add(filterJ);

        FilterTools.FilterType filterK = FilterTools.FilterType.I_RISE;
        filterList.names.add("Rise");
        FilterTools.FilterList.filters.add(filterK);

        FilterTools.FilterType filterL = FilterTools.FilterType.I_SIERRA;
        filterList.names.add("Sierra");
        FilterTools.FilterList.filters.add(filterL);

        FilterTools.FilterType filterM = FilterTools.FilterType.I_SUTRO;
        filterList.names.add("sutro");
        FilterTools.FilterList.filters.add(filterM);

        FilterTools.FilterType filterN = FilterTools.FilterType.I_TOASTER;
        filterList.names.add("Toaster");
        FilterTools.FilterList.filters.add(filterN);

        FilterTools.FilterType filterO = FilterTools.FilterType.I_VALENCIA;
        filterList.names.add("Valencia");
        FilterTools.FilterList.filters.add(filterO);

        FilterTools.FilterType filterP = FilterTools.FilterType.I_WALDEN;
        filterList.names.add("Walden");
        FilterTools.FilterList.filters.add(filterP);

        FilterTools.FilterType filterQ = FilterTools.FilterType.I_XPROII;
        filterList.names.add("Xproll");
        FilterTools.FilterList.filters.add(filterQ);

        FilterTools.FilterType filterCon = FilterTools.FilterType.CONTRAST;
        filterList.names.add("Contrast");
        FilterTools.FilterList.filters.add(filterCon);

        FilterTools.FilterType filterBright = FilterTools.FilterType.BRIGHTNESS;
        filterList.names.add("Brightness");
        FilterTools.FilterList.filters.add(filterBright);

        FilterTools.FilterType filterSepia = FilterTools.FilterType.SEPIA;
        filterList.names.add("Sepia");
        FilterTools.FilterList.filters.add(filterSepia);

        FilterTools.FilterType filterVignette = FilterTools.FilterType.VIGNETTE;
        filterList.names.add("Vignette");
        FilterTools.FilterList.filters.add(filterVignette);

        FilterTools.FilterType filterToneCurve = FilterTools.FilterType.TONE_CURVE;
        filterList.names.add("ToneCurve");
        FilterTools.FilterList.filters.add(filterToneCurve);

        FilterTools.FilterType filterLook = FilterTools.FilterType.LOOKUP_AMATORKA;
        filterList.names.add("Lookup");
        FilterTools.FilterList.filters.add(filterLook);

        FilterTools.FilterType filterSob = FilterTools.FilterType.SOBEL_EDGE_DETECTION;
        filterList.names.add("SOBEL_EDGE_DETECTION");
        FilterTools.FilterList.filters.add(filterSob);

        FilterTools.FilterType filterSh = FilterTools.FilterType.SHARPEN;
        filterList.names.add("SHARPEN");
        FilterTools.FilterList.filters.add(filterSh);

        FilterTools.FilterType filterGray = FilterTools.FilterType.GRAYSCALE;
        filterList.names.add("GRAYSCALE");
        FilterTools.FilterList.filters.add(filterGray);

        FilterTools.FilterType filterFilGrp = FilterTools.FilterType.FILTER_GROUP;
        filterList.names.add("FILTER_GROUP");
        FilterTools.FilterList.filters.add(filterFilGrp);

        FilterTools.FilterType filterPost = FilterTools.FilterType.POSTERIZE;
        filterList.names.add("Posterize");
        FilterTools.FilterList.filters.add(filterPost);

        FilterTools.FilterType filterInvert = FilterTools.FilterType.INVERT;
        filterList.names.add("Invert");
        FilterTools.FilterList.filters.add(filterInvert);

        FilterTools.FilterType filterHue = FilterTools.FilterType.HUE;
        filterList.names.add("Hue");
        FilterTools.FilterList.filters.add(filterHue);

        FilterTools.FilterType filterMono = FilterTools.FilterType.MONOCHROME;
        filterList.names.add("Monochrome");
        FilterTools.FilterList.filters.add(filterMono);

        FilterTools.FilterType filterEmb = FilterTools.FilterType.EMBOSS;
        filterList.names.add("Emboss");
        FilterTools.FilterList.filters.add(filterEmb);

        FilterTools.FilterType filterHigh = FilterTools.FilterType.HIGHLIGHT_SHADOW;
        filterList.names.add("Highlight Shadow");
        FilterTools.FilterList.filters.add(filterHigh);

        // Every control registers this activity as its listener, and the view id picks the branch
        // in onClick. There are 32 filter thumbnails.
        findViewById(R.id.img_btn_take_photo).setOnClickListener(this);
        findViewById(R.id.imgbtn_flashlight).setOnClickListener(this);
        findViewById(R.id.imgbtn_timer).setOnClickListener(this);
        findViewById(R.id.imgbtn_album).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_1).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_2).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_3).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_4).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_5).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_6).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_7).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_8).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_9).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_10).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_11).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_12).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_13).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_14).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_15).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_16).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_17).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_18).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_19).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_20).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_21).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_22).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_23).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_24).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_25).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_26).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_27).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_28).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_29).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_30).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_31).setOnClickListener(this);
        findViewById(R.id.pcpe_hsv_img_32).setOnClickListener(this);

        // The album and flash buttons are kept in fields so their icons can be swapped later. The
        // album button starts with this icon.
        albumButton = findViewById(R.id.imgbtn_album);
        flashButton = findViewById(R.id.imgbtn_flashlight);
        albumButton.setImageResource(R.drawable.pcpe_high_image_17);

        maskView = findViewById(R.id.pcpe_full_screen_masking);
        timerText = findViewById(R.id.pcpe_timer_count);
        shutterButton = findViewById(R.id.img_btn_take_photo);
        delaySeekBar = findViewById(R.id.pcpe_sb_timer);
        timingMenu = findViewById(R.id.pcpe_rel_timing_menu);
        // One GPUImage instance is used for both the live preview filter and the final
        // saveToPictures call in PictureSaver.
        imageProcessor = new GPUImage(this);

        // Attach the GL surface to the image processor and render only on request. It selects
        // OpenGL ES 2.0 with 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and
        // no stencil, on an RGBA_8888 surface. Frames are drawn only when requestRender is called,
        // not continuously.
        imageProcessor.setGLSurfaceView(findViewById(R.id.pcpe_surface_view));

        // CameraHelper.impl answers how many cameras there are and which facings exist, opens
        // cameras and reports the display orientation. CameraController builds on it.
        cameraHelper = new CameraHelper(this);
        cameraController = new CameraController();

        clickCameraButton = findViewById(R.id.imgbtn_click_camera);
        clickCameraButton.setOnClickListener(this);

        // Hide the switch button unless both front and back cameras exist
        if (!cameraHelper.impl.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
                || !cameraHelper.impl.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            clickCameraButton.setVisibility(View.GONE);
        }

        // hasFlash is a feature check on the whole device. open and the flash button still check
        // each camera's supported flash modes before they set one.
        hasFlash = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        // Dragging the delay bar stores the new delay, which later timed captures read through
        // getCaptureDelay.
        delaySeekBar.setOnSeekBarChangeListener(new DelaySeekBarListener());
    }

    /**
     * Shows the delay value only while the bar is being dragged and writes each change to the
     * default shared preferences.
     */
    public class DelaySeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            // Reads the bar rather than the progress argument. Both hold the same value here.
            timerText.setText(String.valueOf(sb.getProgress()));

            // The key must match the one read in getCaptureDelay. commit writes synchronously, so
            // the value is stored before the next countdown reads it.
            synchronized (CameraViewActivity.this) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraViewActivity.this);

                if (prefs != null) {
                    prefs.edit().putInt("getCaptureTimeDelay", progress).commit();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
            // The label appears as soon as a drag starts, showing the current value before any
            // change.
            timerText.setText(String.valueOf(sb.getProgress()));
            timerText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            // Releasing the bar hides the label. The stored value stays as it was last set in
            // onProgressChanged.
            timerText.setVisibility(View.GONE);
        }


    }

    /**
     * Runs on its own thread, started by the timer button. It briefly shows the delay label and
     * then hides it on the UI thread through handler.
     */
    public class CountdownTicker implements Runnable {

        @Override
        public void run() {
            // countingDown is set to TRUE before the thread starts. It becomes FALSE only when a
            // posted ResetCountdownRunnable runs, so the loop ends after the first one-second wait
            // has been handled on the UI thread.
            while (countingDown) {
                try {
                    Thread.sleep(1000L);
                    // handler was created in onClick on the UI thread, so the reset runs there,
                    // where view changes are allowed.
                    handler.post(new ResetCountdownRunnable());
                } catch (Exception ex) {
                }
            }
        }

        public class ResetCountdownRunnable implements Runnable {
            @Override
            public void run() {
                // Clearing the flag ends the CountdownTicker loop on its next check, and hiding
                // the label removes the "3" shown by the timer button.
                countingDown = Boolean.FALSE;
                timerText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Owns the open Camera. Its synchronized methods keep open, switchCamera and releaseCamera
     * from running over each other on the same controller.
     */
    public class CameraController {
        public Camera camera;

        /**
         * Opens the camera at camIdx and then sets it up in separate try blocks, so one failing
         * step does not stop the later ones: flash mode and its icon, preview size and focus,
         * wiring to GPUImage, and then re-enabling the switch button.
         */
        public synchronized void open(int camIdx) {
            Camera.Parameters cameraParams = null;

            try {
                // openCamera returns null on failure. getParameters then throws, so cameraParams
                // stays null and the later blocks each fail in their own catch.
                camera = openCamera(camIdx);

                cameraParams = camera.getParameters();
            } catch (Exception ex) {
            }

            // Flash modes only apply to the back camera
            try {
                // cameraFacing holds the index that was opened, and here it is compared with
                // CAMERA_FACING_BACK (0). Any other index gets the no-flash icon and no flash
                // mode.
                if (cameraFacing != android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    flashButton.setImageResource(R.drawable.pcpe_high_image_8);
                } else {
                    if (hasFlash) {
                        List<String> mFlashModes = null;
                        // Parameters are read again from the open camera so that the supported
                        // modes come from the device. A null list throws into the catch, and no
                        // mode is set.
                        if (cameraController.camera != null) {
                            cameraParams = cameraController.camera.getParameters();
                            mFlashModes = cameraParams.getSupportedFlashModes();
                        }
                        // Only one of the three flags is true at a time. The mode is set only if
                        // the camera supports it, and otherwise the icon is left as it was.
                        if (flashAuto && mFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            flashButton.setImageResource(R.drawable.pcpe_high_image_7);
                        } else if (flashOn && mFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            flashButton.setImageResource(R.drawable.pcpe_high_image_10);
                        } else if (flashOff && mFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            flashButton.setImageResource(R.drawable.pcpe_high_image_9);
                            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                }
            } catch (Exception ex) {
            }

            try {

                // The flash mode chosen above sits only in cameraParams. It reaches the camera
                // with this preview size and focus mode through the single setParameters call
                // below.
                cameraParams.setPreviewSize(720, 480);


                /*
                 * Prefer continuous picture focus when supported
                 */
                List<String> focusModes = cameraParams.getSupportedFocusModes();
                if (focusModes.contains
                        (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParams.setFocusMode
                            (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                // If the device rejects any value, such as the fixed 720x480 preview,
                // setParameters throws and none of these settings, flash included, are applied.
                camera.setParameters(cameraParams);

            } catch (Exception ex) {
            }

            // Hook the camera up to the image processor
            try {
                // cameraFacing is passed as the camera id for both the orientation and the info
                // lookup, so the rotation and mirroring follow the camera just opened.
                int orientation = cameraHelper.getCameraDisplayOrientation(CameraViewActivity.this, cameraFacing);

                CameraHelper.Info cInfo = new CameraHelper.Info();
                cameraHelper.impl.getCameraInfo(cameraFacing, cInfo);

                // A front camera preview is flipped horizontally so it looks like a mirror. A back
                // camera is not flipped, and neither is flipped vertically.
                boolean mirror = (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

                // This starts the GPUImage preview from the camera, with the rotation and
                // horizontal flip worked out above.
                imageProcessor.setUpCamera(camera, orientation, mirror, false);
            } catch (Exception ex) {
            }

        /*
         * Allow switching cameras again after a short delay
         */
            try {
                // Runs on the caller's thread. onResume and onClick call open on the UI thread,
                // which is held for this 500 ms before the switch button works again.
                Thread.sleep(500);

                // cameraSwitchEnabled gates the switch-camera button. onClick clears it before
                // switchCamera, and it is set again here after the 500 ms wait, so taps during a
                // switch are ignored.
                cameraSwitchEnabled = Boolean.TRUE;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Moves to the next camera index, wrapping around, and reopens it. If any step throws,
         * open is not reached, so cameraSwitchEnabled stays false until a later open, such as the
         * one in onResume.
         */
        public synchronized void switchCamera() {
            try {
                releaseCamera();

                // With two cameras and cameraFacing 1, (1 + 1) % 2 = 0. From 0 it goes to 1. The
                // current camera is released first, because a device camera can be held open only
                // once.
                Camera poke = openCamera((cameraFacing + 1) % cameraHelper.impl.getNumberOfCameras());
                cameraFacing = (cameraFacing + 1) % cameraHelper.impl.getNumberOfCameras();
                // The probe camera is closed right away, so that open can open the same index
                // again.
                poke.release();

                open(cameraFacing);
            } catch (Exception ex) {
            }
        }

        /**
         * Detaches the preview callback before release, then drops the reference. If camera is
         * already null, the exception is swallowed, so a repeat call from onPause does nothing.
         */
        public final synchronized void releaseCamera() {
            try {
                // Stop the preview callback
                camera.setPreviewCallback(null);

                // Stop and release the device camera
                camera.release();
                camera = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns null instead of throwing when the helper cannot open the camera. Callers find this
     * when they next use the result.
     */
    public synchronized Camera openCamera(int camIdx) {
        try {
            return cameraHelper.impl.openCamera(camIdx);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Sorts the list by width, smallest first, and returns the first size wider than minimumWidth
     * whose width/height ratio is within 0.2 of 1.33, that is between 1.13 and 1.53. It returns
     * null when no size qualifies or the list is empty.
     */
    public Camera.Size chooseBestPictureSize(List<Camera.Size> sortedSizes, int minimumWidth) {
        synchronized (this) {
            sizeComparator = new SizeComparator();
            // Sorts the caller's list in place. A fresh comparator replaces the shared field each
            // time.
            Collections.sort(sortedSizes, sizeComparator);
            final float desiredRatio = 1.33f;
            final double epsilon = 0.2;

            int mostSuitableIndex = 0;

            for (int i = 0; i < sortedSizes.size(); i++) {
                Camera.Size size = sortedSizes.get(i);

                /*
                 * Stop at the first size wider than the limit with a roughly 4:3 aspect ratio
                 */

                if (size.width > minimumWidth) {
                    // Example with minimumWidth 800 and the sizes 640x480, 1280x720 and 1600x1200.
                    // 640 is too narrow. 1280/720 = 1.78 is 0.45 away from 1.33 and fails.
                    // 1600/1200 = 1.33 matches, so 1600x1200 is returned.
                    if (Math.abs((float) size.width / size.height - desiredRatio) <= epsilon) {
                        break;
                    }
                }

                // The index grows for each size that is skipped. After a break it points at the
                // match, and otherwise it ends equal to the list size.
                mostSuitableIndex++;
            }

            // No size matched: callers keep the current picture size
            if (mostSuitableIndex >= sortedSizes.size()) {
                // takePhoto and the touch-focus callback then keep whatever picture size the
                // camera already has.
                return null;
            }

            return sortedSizes.get(mostSuitableIndex);
        }
    }

    public SizeComparator sizeComparator;

    /**
     * Orders Camera.Size objects by width only. Sizes of equal width compare as 0, and since
     * Collections.sort is stable they keep their original order, whatever their heights.
     */
    public class SizeComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            Camera.Size aSize = (Camera.Size) a;
            Camera.Size bSize = (Camera.Size) b;

            int result;

            synchronized (this) {
                result = aSize.width == bSize.width ? 0 :
                        aSize.width > bSize.width ? 1 : -1;
            }

            return result;
        }
    }

    /**
     * Created in onCreate only after the permission check passes. Its null state is how onResume
     * and onPause tell that the camera is not yet allowed.
     */
    public CameraController cameraController;
    public CameraHelper cameraHelper;
    /**
     * The index of the camera to open. It starts at 1, and switchCamera moves it through 0 up to
     * the camera count minus one.
     */
    public int cameraFacing = 1;

    public GPUImage imageProcessor;
    public ImageButton albumButton, shutterButton, flashButton;
    public SeekBar delaySeekBar;
    public TextView timerText;
    /**
     * countdownTimer always points at the countdown started last, by the shutter button or the
     * volume key, so either path can cancel it before starting a new one.
     */
    public CountDownTimer countdownTimer, captureTimer, keyCaptureTimer;
    public RelativeLayout timingMenu;
    /**
     * Set by the timer button. While it is true, the shutter button and the volume key start a
     * countdown instead of capturing at once.
     */
    public boolean timerRunning = false;
    /**
     * Flash state as three flags, starting at auto. The flash button moves them so that exactly
     * one is true, and open and onClick map that flag to a camera flash mode.
     */
    public Boolean flashAuto = Boolean.TRUE;
    public Boolean selfieMode = Boolean.FALSE;
    public Boolean flashOff = Boolean.FALSE;
    public Boolean flashOn = Boolean.FALSE;
    public Boolean hasFlash = Boolean.FALSE;
    public Boolean cameraSwitchEnabled = Boolean.TRUE;
    /**
     * Keeps the CountdownTicker thread looping until the posted reset runs.
     */
    public Boolean countingDown = Boolean.TRUE;
    public View maskView, clickCameraButton;
    /**
     * Created fresh on the UI thread each time the timer is turned on, so CountdownTicker posts go
     * to the main looper.
     */
    public Handler handler;
    public FilterTools.FilterList filterList;

    /**
     * Sent with the camera permission request and passed back to onRequestPermissionsResult.
     */
    private static final int CAM_PERMISSION_REQUEST_CODE = 1;

    @SuppressLint("SimpleDateFormat")
    public static File createMediaFile(int iType) {

        synchronized (CameraViewActivity.class) {
            File directory = null;

            // Directory used to store the photo
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The folder name here is fixed, while PictureSaver writes its second copy under
            // Constants.saveFolder.
            File iMediaStorage = new File(dir, "HDCamera");

            // Check 'Pictures' folder and create our subfolder
            if (iMediaStorage.exists()) {
                directory = iMediaStorage;
            } else {
                if (iMediaStorage.mkdirs()) {
                    directory = iMediaStorage;
                } else {
                    Log.d("HDCamera", "failed to create directory");
                    return null; // null means we cant access storage
                }
            }

            // Name the file after the current time
            String iTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File iMediaFile = null;
            // Only types 1 and 2 give a file. Any other value leaves iMediaFile null, which
            // PictureSaver treats as a storage failure.
            if (iType == 1) {
                iMediaFile = new File(directory.getPath() + File.separator + "IMG_" + iTimeStamp + ".jpg");
            } else if (iType == 2) {
                iMediaFile = new File(directory.getPath() + File.separator + "VID_" + iTimeStamp + ".mp4");
            }

            return iMediaFile;
        }
    }

    @Override
    public void onBackPressed() {
        // Called when the user presses the back button
        super.onBackPressed();
    }

    /**
     * Used when a countdown reaches zero. The mask covering the screen is hidden once takePicture
     * has been called, which happens either here or in CaptureAfterFocus after autofocus.
     */
    public synchronized void captureWithFocus() {
        shutterButton.setImageResource(R.drawable.pcpe_clik_camera);

        try {
            String mode = cameraController.camera.getParameters().getFocusMode();

            // With continuous picture focus the camera is already focusing, so no autofocus pass
            // is needed before the shot.
            if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePhoto();

                maskView.setVisibility(View.GONE);
            } else {
                cameraController.camera.autoFocus(new CaptureAfterFocus());
            }

        } catch (Exception ex) {
            // If there is no camera or it fails, the mask is still hidden, so the screen is not
            // left covered after a countdown.
            maskView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (cameraController != null) {
            cameraController.open(cameraFacing);
        }
    }

    /**
     * Reads the countdown length in steps from the shared preferences. The first time, it finds no
     * value, stores 8 and returns 8. The delay bar overwrites the stored value when it moves.
     */
    public synchronized int getCaptureDelay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs == null) {
            return 8;
        }

        int delay = prefs.getInt("getCaptureTimeDelay", -1);

        // -1 marks a missing key, because the bar itself does not produce negative values.
        if (delay == -1) {
            prefs.edit().putInt("getCaptureTimeDelay", 8).commit();
            delay = 8;
        }

        return delay;
    }

    /**
     * Sets the picture size, fixes the JPEG rotation and starts an asynchronous capture.
     * PictureSaver gets the JPEG bytes. Exceptions, including those from having no open camera,
     * are swallowed, and no photo is taken.
     */
    public synchronized void takePhoto() {
        try {
            Camera.Parameters cameraParams = cameraController.camera.getParameters();

            // Asks for the smallest roughly 4:3 size wider than 800 pixels. On a null result the
            // current size is kept.
            Camera.Size pictureSize = chooseBestPictureSize(cameraController.camera.getParameters().getSupportedPictureSizes(), 800);

            if (pictureSize != null) {
                cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
            }

            // Rotation 0 stores the JPEG unrotated; PictureSaver turns the decoded bitmap in
            // rotateCapturedPhoto instead.
            cameraParams.setRotation(0);
            cameraController.camera.setParameters(cameraParams);

            // Log the supported picture sizes
            List<Camera.Size> sizes = cameraController.camera.getParameters().getSupportedPictureSizes();
            for (Camera.Size size : sizes) {
                Log.i("ASDF", "Supported: " + size.width + "x" + size.height);
            }

            // The JPEG callback is the third argument. No shutter or raw callback is given, so
            // only the compressed image reaches PictureSaver.
            cameraController.camera.takePicture(null, null, new PictureSaver());
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger going down, with a camera open, starts a focus pass and reapplies the
        // picture size; moves do not. It never takes a photo.
        if (event.getAction() != MotionEvent.ACTION_DOWN || cameraController == null || cameraController.camera == null) {
            return super.onTouchEvent(event);
        }
        // The callback prepares the same picture size and zero rotation that takePhoto sets, once
        // focusing has finished.
        cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean isFocused, Camera cam) {

                // This uses the controller's camera field rather than the cam argument, so it acts
                // on whatever camera is open when focusing ends.
                Camera.Parameters cameraParams = cameraController.camera.getParameters();

                Camera.Size pictureSize = chooseBestPictureSize(cameraController.camera.getParameters().getSupportedPictureSizes(), 800);

                if (pictureSize != null) {
                    cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
                }

                cameraParams.setRotation(0);
                cameraController.camera.setParameters(cameraParams);

                // Log the supported picture sizes
                List<Camera.Size> sizes = cameraController.camera.getParameters().getSupportedPictureSizes();
                for (Camera.Size size : sizes) {
                    Log.i("ASDF", "Supported: " + size.width + "x" + size.height);
                }
            }
        });


        return super.onTouchEvent(event);

    }

    @Override
    public void onPause() {
        super.onPause();

        if (cameraController != null) {
            cameraController.releaseCamera();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_btn_take_photo: {
                try {
                    // In timer mode, any countdown already running is cancelled, and a new one is
                    // started from the stored delay.
                    if (timerRunning) {
                        // Turn off our timer maybe
                        try {
                            // On the first countdown, countdownTimer is still null, so cancel
                            // throws. The inner catch logs it and the new timer is still built
                            // below.
                            countdownTimer.cancel();
                            maskView.setVisibility(View.GONE);
                            timerText.setVisibility(View.GONE);

                            shutterButton.setImageResource(R.drawable.camera2);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        shutterButton.setImageResource(R.drawable.camera);

                        // The timer runs for (delay + 3) * 800 ms and ticks every 800 ms. Each
                        // tick shows millis / 800 - 2. With delay 3 the total is 4800 ms, and a
                        // first tick at 4790 ms gives 5 - 2 = 3. At 1600 ms left, 2 - 2 = 0
                        // triggers the capture.
                        countdownTimer = captureTimer = new CountDownTimer((getCaptureDelay() + 3) * 800, 800) {
                            @Override
                            public void onTick(long millis) {
                                final int countdownCutoff = 2;

                                long remaining = (millis / 800) - countdownCutoff;

                                // Cancelling here means onFinish does not run for this timer. The
                                // mask shown next stays up until captureWithFocus hides it.
                                if (remaining == 0) {
                                    cancel();

                                    timerText.setVisibility(View.GONE);
                                    maskView.setVisibility(View.VISIBLE);

                                    captureWithFocus();
                                }
                                // Negative values cannot show, because the timer has already been
                                // cancelled at zero.
                                if (remaining > 0) {
                                    timerText.setVisibility(View.VISIBLE);
                                    timerText.setText(String.valueOf(remaining));
                                }
                            }

                            @Override
                            public void onFinish() {
                                timerText.setVisibility(View.GONE);
                            }
                        };
                        countdownTimer.start();
                    } else {
                        // Without the timer, the photo is taken at once when continuous focus is
                        // active. Otherwise it is taken after one autofocus pass.
                        Camera.Parameters cameraParams = cameraController.camera.getParameters();
                        String mode = cameraParams.getFocusMode();

                        if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            takePhoto();
                        } else {
                            // AutoFocusCapture takes the photo whether focusing succeeded or not.
                            cameraController.camera.autoFocus(new AutoFocusCapture());
                        }
                    }

                } catch (Exception ex) {
                }

                break;
            }
            case R.id.imgbtn_flashlight: {
                try {
                    // Flash is changed only when the index is 0. Other cameras ignore the button.
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        Camera.Parameters cameraParams = cameraController.camera.getParameters();

                        if (hasFlash) {
                            // Cycle auto -> off -> on -> auto
                            if (flashAuto) {
                                flashAuto = Boolean.FALSE;
                                flashOn = Boolean.FALSE;
                                flashOff = Boolean.TRUE;
                            } else if (flashOn) {
                                flashOn = false;
                                flashAuto = !flashOn;
                                flashOff = !flashAuto;
                            } else if (flashOff) {
                                flashOff = false;
                                flashOn = !flashOff;
                                flashAuto = !flashOn;
                            }

                            // The view is looked up again here, and it is the same button that
                            // onCreate stored.
                            flashButton = findViewById(R.id.imgbtn_flashlight);

                            List<String> mFlashModes = null;
                            if (cameraController.camera != null) {
                                cameraParams = cameraController.camera.getParameters();
                                mFlashModes = cameraParams.getSupportedFlashModes();
                            }

                            // The same mapping from flag to mode and icon as in
                            // CameraController.open, so the icon matches the mode set on the
                            // camera.
                            if (flashAuto && mFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                                flashButton.setImageResource(R.drawable.pcpe_high_image_7);
                            } else if (flashOn && mFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                flashButton.setImageResource(R.drawable.pcpe_high_image_10);
                            } else if (flashOff && mFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                flashButton.setImageResource(R.drawable.pcpe_high_image_9);
                                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }
                        }

                        // The new flash mode reaches the camera only through this call. If
                        // hasFlash is false, the parameters are written back unchanged.
                        cameraController.camera.setParameters(cameraParams);
                    }
                } catch (Exception ex) {
                    Log.e("TAG", "onClick: " , ex );
                }

                break;
            }
            case R.id.imgbtn_timer: {
                Toast.makeText(CameraViewActivity.this, "Timer is On Click Camera", Toast.LENGTH_SHORT).show();
                try {
                    // This toggles timer mode. Turning it off only hides the menu. A countdown
                    // that is already running goes on until it fires or is cancelled.
                    if (timerRunning) {
                        timerRunning = false;
                        timingMenu.setVisibility(View.GONE);
                    } else {
                        timingMenu.setVisibility(View.VISIBLE);
                        timerRunning = true;
                        // Starting at 3 sends the change through DelaySeekBarListener when the
                        // value differs, so 3 becomes the stored delay.
                        delaySeekBar.setProgress(3);
                        timerText.setText("3");
                        timerText.setVisibility(View.VISIBLE);
                        countingDown = Boolean.TRUE;
                        handler = new Handler();
                        // The ticker hides the "3" label about one second later, on the UI thread.
                        new Thread(new CountdownTicker()).start();
                    }
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.imgbtn_album: {
                try {
                    // This only flips selfieMode and updates the icon and toast.
                    if (selfieMode) {
                        selfieMode = false;
                        albumButton.setImageResource(R.drawable.no_repeat);
                        Toast.makeText(CameraViewActivity.this, "Continues Selfie Mode OFF", Toast.LENGTH_SHORT).show();
                    } else {
                        selfieMode = true;
                        Toast.makeText(CameraViewActivity.this, "Continues Selfie Mode ON", Toast.LENGTH_SHORT).show();
                        albumButton.setImageResource(R.drawable.pcpe_high_image_5);
                    }
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.imgbtn_click_camera: {
                try {
                    // The flag is cleared before switching so repeated taps are ignored.
                    // CameraController.open sets it again.
                    if (cameraSwitchEnabled) {
                        cameraSwitchEnabled = Boolean.FALSE;
                        cameraController.switchCamera();
                    }
                } catch (Exception ex) {
                }

                break;
            }
            // Thumbnail buttons map to filter indices by fixed numbers, not by their own position.
            // This button applies index 21 (ToneCurve), and pcpe_hsv_img_21 applies index 0 (1977).
            case R.id.pcpe_hsv_img_1:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(21)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_2:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(1)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_3:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(2)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_4:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(3)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_5:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(4)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_6:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(5)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_7:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(6)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_8:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(7)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_9:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(8)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_10:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(9)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_11:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(10)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_12:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(11)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_13:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(12)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_14:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(13)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_15:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(14)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_16:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(15)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_17:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(16)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_18:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(17)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_19:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(19)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_20:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(20)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_21:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(0)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_22:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(22)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_23:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(23)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_24:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(24)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_25:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(25)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_26:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(26)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_27:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(27)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_28:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(28)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_29:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(29)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_30:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(30)));
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_31:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(31)));
                    // The adjuster belongs to whichever filter is current after setFilter. If that
                    // call kept an existing filter of the same class, the value 100 is applied to
                    // that existing one.
                    if (filterHolder != null) {
                        FilterTools.FilterAdjuster.Adjuster adjuster = filterHolder.adjuster;

                        if (adjuster != null) {
                            adjuster.adjust(100);
                        }
                    }
                } catch (Exception ex) {
                }

                break;
            }
            case R.id.pcpe_hsv_img_32:
            {
                try {
                    setFilter(FilterTools.createFilter(this, FilterTools.FilterList.filters.get(32)));
                    if (filterHolder != null) {
                        FilterTools.FilterAdjuster.Adjuster adjuster = filterHolder.adjuster;

                        if (adjuster != null) {
                            adjuster.adjust(100);
                        }
                    }
                } catch (Exception ex) {
                }

                break;
            }

        }
    }

    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume key is pressed: same as the shutter button
            try {
                // Timer mode behaves as on the shutter button: the running countdown is cancelled
                // and a new (delay + 3) * 800 ms countdown captures when millis / 800 - 2 reaches
                // 0.
                if (timerRunning) {
                    // Turn off our timer maybe
                    try {
                        countdownTimer.cancel();
                        maskView.setVisibility(View.GONE);
                        timerText.setVisibility(View.GONE);

                        shutterButton.setImageResource(R.drawable.pcpe_clik_camera);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    shutterButton.setImageResource(R.drawable.camera);

                    countdownTimer = keyCaptureTimer = new CountDownTimer((getCaptureDelay() + 3) * 800, 800) {
                        @Override
                        public void onTick(long millis) {
                            final int countdownCutoff = 2;

                            long remaining = (millis / 800) - countdownCutoff;

                            if (remaining == 0) {
                                cancel();

                                timerText.setVisibility(View.GONE);
                                maskView.setVisibility(View.VISIBLE);

                                captureWithFocus();
                            }
                            if (remaining > 0) {
                                timerText.setVisibility(View.VISIBLE);
                                timerText.setText(String.valueOf(remaining));
                            }
                        }

                        @Override
                        public void onFinish() {
                            timerText.setVisibility(View.GONE);
                        }
                    };

                    countdownTimer.start();
                } else {
                    Camera.Parameters cameraParams = cameraController.camera.getParameters();
                    String mode = cameraParams.getFocusMode();

                    if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePhoto();
                    } else {
                        // The photo is taken after focusing, whatever the result.
                        cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean isFocused, Camera cam) {
                                takePhoto();
                            }
                        });
                    }
                }

            } catch (Exception ex) {
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // User presses back buttons only
            finish();
        }
        // Returning true for every key marks all key presses as handled here, so keys other than
        // volume down and back do nothing at all.
        return true;
    }

    /**
     * Installs a filter on the preview and wraps it in a new FilterAdjuster. The first call always
     * installs. Later calls install only a non-null filter of a different class than the current
     * one. A filter of the same class is ignored, and the current instance and its adjuster stay.
     */
    public final synchronized void setFilter(GPUImageFilter filter) {
        if (currentFilter == null) {
            this.currentFilter = filter;

            imageProcessor.setFilter(filter);

            filterHolder = new FilterTools.FilterAdjuster(currentFilter);
            return;
        }

        // Comparing classes rather than instances means a fresh createFilter result of the same
        // type does not reset the preview or the adjuster.
        if (filter != null && !currentFilter.getClass().equals(filter.getClass())) {
            this.currentFilter = filter;

            imageProcessor.setFilter(filter);

            filterHolder = new FilterTools.FilterAdjuster(currentFilter);
        }
    }

    public GPUImageFilter currentFilter;

    public FilterTools.FilterAdjuster filterHolder;

    /**
     * Used by the shutter button when not in continuous focus mode. It only captures, and there is
     * no mask to hide on that path.
     */
    public class AutoFocusCapture implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean isFocused, Camera cam) {
            takePhoto();
        }
    }

    /**
     * Used by captureWithFocus after a countdown. It also hides the mask that the countdown
     * showed.
     */
    public class CaptureAfterFocus implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean isFocused, Camera cam) {
            takePhoto();

            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the JPEG bytes from takePicture. It writes them to Pictures/HDCamera, decodes them,
     * rotates the bitmap, publishes it through AppState, and then saves the rotated copy through
     * GPUImage under Constants.saveFolder.
     */
    public class PictureSaver implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Type 1 asks for an IMG_ .jpg path. A null result means the storage folder could not
            // be made, and nothing is saved.
            File photoFile = createMediaFile(1);

            if (photoFile == null) {
                Log.d("ASDF", "Error creating media file, check storage permissions");
                return;
            }

            // try-with-resources closes the stream even when the write fails. Both failure cases
            // return before any decoding, so AppState is left untouched.
            try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                fos.write(data);
            } catch (FileNotFoundException e) {
                Log.d("ASDF", "File not found: " + e.getMessage());
                return;
            } catch (IOException e) {
                Log.d("ASDF", "Error accessing file: " + e.getMessage());
                return;
            }

            // The bitmap is read back from the file just written rather than from data, so it
            // matches what was stored.
            Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

            GLSurfaceView glSurfaceView = findViewById(R.id.pcpe_surface_view);
            // The preview surface is kept in on-demand rendering, the same mode set up in
            // onCreate.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            // Milliseconds since the epoch give a distinct name to each capture taken at least 1
            // ms apart. This name is used for the GPUImage copy, not for the HDCamera file.
            AppState.imageName = System.currentTimeMillis() + ".jpg";

            // Set up output directory
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // mkdirs returns false if the folder already exists, and its result is not needed
            // here.
            File directory = new File(dir, Constants.saveFolder);
            directory.mkdirs();
            // An empty .nomedia file in a folder tells the Android media scanner to skip that
            // folder. createNewFile leaves an existing file as it is.
            File noMediaFile = new File(directory, ".nomedia");

            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // rotateCapturedPhoto first stores the unrotated bitmap in AppState. The two lines
            // below then replace it with the rotated one.
            Bitmap bm = rotateCapturedPhoto(bitmap);

            AppState.capturedBitmap = bm;
            AppState.imageCaptured = Boolean.TRUE;


            GPUImage.OnPictureSavedListener passback = new GPUImage.OnPictureSavedListener() {
                @Override
                public void onPictureSaved(Uri uri) {
                }
            };

            // GPUImage saves the bitmap under the Pictures folder named by Constants.saveFolder
            // with the name above. It calls passback when done, and passback does nothing here.
            imageProcessor.saveToPictures(bm, Constants.saveFolder, AppState.imageName, passback);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);

        // Only CAMERA is requested, so index 0 holds its result. On denial a full-screen dialog is
        // shown. Its two buttons go to PermissionAcceptListener and PermissionLaterListener, and
        // touching outside does not dismiss it. On a grant the screen is recreated, so that
        // onCreate sets it up with the camera.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            synchronized (this) {
                // A black, full-screen, title-less theme, with a transparent window background so
                // only the layout's own drawing shows.
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pcpe_asdfds_1_19);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);

                final Button okButton = dialog.findViewById(R.id.pcpe_spermission_btn_letdothis);
                final Button cancelButton = dialog.findViewById(R.id.pcpe_spermission_btn_later);
                cancelButton.setOnClickListener(new PermissionLaterListener(this, dialog));

                okButton.setOnClickListener(new PermissionAcceptListener(this, dialog));

                dialog.show();
            }
        } else {
            recreate();
        }
    }

    /**
     * Rotates the photo by a net 90 degrees. The mirror before the rotation and the mirror after
     * it cancel, because mirror, rotate 270, mirror equals a rotation by -270, which is 90. A
     * 1600x1200 bitmap comes back as 1200x1600, and the input bitmap is left as it was.
     */
    public synchronized Bitmap rotateCapturedPhoto(Bitmap photo) {
        /*
         * Mirror and rotate the captured photo.
         */

        Matrix m = new Matrix();
        // setScale replaces any earlier transform, and the post calls apply in order after it: x
        // is negated, the rotation is applied, then x is negated again.
        m.setScale(-1, 1);
        m.postRotate(270);
        m.postScale(-1, 1);

        // The input photo is published here, before it is rotated. PictureSaver overwrites
        // capturedBitmap with the returned bitmap right after this call.
        AppState.imageCaptured = Boolean.TRUE;
        AppState.capturedBitmap = photo;

        // The height comes from AppState.capturedBitmap, which was just set to photo, so it is the
        // input's height. The true flag smooths the pixels while transforming.
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), AppState.capturedBitmap.getHeight(), m, true);

        return photo;
    }
}
