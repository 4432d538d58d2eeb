/*
 * Drives the camera screen through taking photos inside Robolectric. Each test launches the
 * activity with a 40 by 30 JPEG as the picture the camera returns. It then uses the shutter,
 * volume-down or timer controls, reports a successful autofocus by hand and checks the saved file,
 * the captured bitmap and the queued filter save. GPUImage's background saves are collected in a
 * list instead of run, so tests can count them. Timer countdowns are moved along on Robolectric's
 * clock, while the menu's ticker thread needs a real sleep.
 */
package com.sollevio.hdcamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sollevio.hdcamera.R;

import common.AppState;
import config.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import phone.PhoneCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Tasks handed to the AsyncTask executor during a test; they are kept and never run, so their
     * count shows how many filtered saves were started.
     */
    private final List<Runnable> gpuImageSaves = new ArrayList<Runnable>();
    private CameraViewActivity activity;
    private Camera camera;
    /**
     * The exact JPEG bytes given to the camera; a saved photo must match them byte for byte.
     */
    private byte[] jpeg;

    @Before
    public void launchWithA40x30PictureInFrontOfTheLens() {
        Bitmap scene = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Storing the same array in both places lets focusAndCheckThePhoto compare the file on
        // disk with what the camera handed over.
        PhoneCamera.inFrontOfLens = jpeg = out.toByteArray();
        // GPUImage's filtered save waits for a GL frame that Robolectric never draws: hold it
        ShadowPausedAsyncTask.overrideExecutor(gpuImageSaves::add);

        activity = CameraScreenTest.launch(Camera.CameraInfo.CAMERA_FACING_BACK,
                Camera.CameraInfo.CAMERA_FACING_FRONT).get();
        camera = activity.cameraController.camera;
    }

    private void focusAndCheckThePhoto() throws Exception {
        // The photo is taken only after autofocus, so the test plays the camera's part by
        // reporting a successful focus.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] saved = new File(pictures, "HDCamera").listFiles();
        // Exactly one file is expected, so a second write shows up here. The name must be IMG_,
        // eight digits, an underscore, six digits and .jpg.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));

        // Width and height swap: the 40 by 30 scene arrives as a 30 by 40 bitmap, a quarter turn.
        assertEquals(30, AppState.capturedBitmap.getWidth());
        assertEquals(40, AppState.capturedBitmap.getHeight());
        assertTrue(new File(new File(pictures, Constants.saveFolder), ".nomedia").exists());
        // One filtered save was handed to the executor and is still held there, not run.
        assertEquals(1, gpuImageSaves.size());
    }

    /** The timer button's ticker thread hides the digits about a second after the menu opens. */
    private void waitForTheTickerToHideTheDigits() throws InterruptedException {
        // A real sleep, because the ticker is a thread on the real clock; idling afterwards runs
        // the hide that it posts to the main looper.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, then runs what is due: the first tick comes just after the start. */
    private void after(long millis) {
        // Moves only Robolectric's clock, so delayed main-thread messages become due without
        // waiting in real time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutterTakesAPhoto() throws Exception {
        activity.shutterButton.performClick();
        focusAndCheckThePhoto();
    }

    @Test
    public void volumeDownTakesAPhoto() throws Exception {
        // Dispatched through the window's decor view, so the activity's own key handling receives
        // it.
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        focusAndCheckThePhoto();
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsNotProcessed() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file where the photo folder should be: the photo's stream cannot be opened
        assertTrue(new File(pictures, "HDCamera").createNewFile());

        // Focus succeeds but the write fails: the surface keeps rendering continuously and no
        // filtered save is started.
        activity.shutterButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        GLSurfaceView surface = activity.findViewById(R.id.pcpe_surface_view);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, surface.getRenderMode());
        assertTrue(gpuImageSaves.isEmpty());
    }

    @Test
    public void timerMenuShowsAndStoresTheDelay() throws Exception {
        View timer = activity.findViewById(R.id.imgbtn_timer);
        timer.performClick();
        // Opening the menu sets the seek bar to 3, shows the digits and stores 3 as the delay,
        // replacing the default 8 that captureDelayIs8UntilOneIsStored reads.
        assertEquals(View.VISIBLE, activity.timingMenu.getVisibility());
        assertEquals(3, activity.delaySeekBar.getProgress());
        assertEquals("3", activity.timerText.getText().toString());
        assertEquals(View.VISIBLE, activity.timerText.getVisibility());
        assertEquals(3, activity.getCaptureDelay());

        waitForTheTickerToHideTheDigits();
        assertEquals(View.GONE, activity.timerText.getVisibility());

        // Moving the seek bar updates the digits and the stored delay together.
        activity.delaySeekBar.setProgress(5);
        assertEquals("5", activity.timerText.getText().toString());
        assertEquals(5, activity.getCaptureDelay());

        timer.performClick();
        assertEquals(View.GONE, activity.timingMenu.getVisibility());
    }

    @Test
    public void timedPhotoCountsDownMasksAndCaptures() throws Exception {
        activity.findViewById(R.id.imgbtn_timer).performClick();
        activity.delaySeekBar.setProgress(2);
        waitForTheTickerToHideTheDigits();

        activity.shutterButton.performClick();
        // With a 2 second delay, the tick 1 ms after the press shows 2, and by 801 ms the digits
        // show 1.
        after(1);
        assertEquals("2", activity.timerText.getText().toString());
        after(800);
        assertEquals("1", activity.timerText.getText().toString());

        // A second press starts the countdown again from the full delay
        activity.shutterButton.performClick();
        after(1);
        assertEquals("2", activity.timerText.getText().toString());
        assertEquals(View.VISIBLE, activity.timerText.getVisibility());
        after(800);
        assertEquals("1", activity.timerText.getText().toString());
        // The mask stays hidden for the whole countdown.
        assertEquals(View.GONE, activity.maskView.getVisibility());

        // A further 800 ms, 1601 in all since the second press, ends the countdown: the mask
        // covers the screen, the digits go and capture waits for focus.
        after(800);
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        assertEquals(View.GONE, activity.timerText.getVisibility());
        focusAndCheckThePhoto();
        // The mask is removed once the photo has been taken.
        assertEquals(View.GONE, activity.maskView.getVisibility());
    }

    @Test
    public void chooseBestPictureSizeTakesTheNarrowestNear4x3WiderThanTheMinimum() {
        // Three sizes are 4:3 and 1280x720 is not. With a minimum of 800, 800x600 is not wider, so
        // 1024x768 wins over 1600x1200 as the narrower one.
        List<Camera.Size> sizes = new ArrayList<Camera.Size>(Arrays.asList(camera.new Size(1600, 1200),
                camera.new Size(800, 600), camera.new Size(1280, 720), camera.new Size(1024, 768)));
        Camera.Size best = activity.chooseBestPictureSize(sizes, 800);
        assertEquals(1024, best.width);
        assertEquals(768, best.height);

        // No size is wider than 1600 and an empty list has no candidate, so both calls give null.
        assertNull(activity.chooseBestPictureSize(sizes, 1600));
        assertNull(activity.chooseBestPictureSize(new ArrayList<Camera.Size>(), 800));
    }

    @Test
    public void captureDelayIs8UntilOneIsStored() {
        // Called twice, because reading the delay must not store the default.
        assertEquals(8, activity.getCaptureDelay());
        assertEquals(8, activity.getCaptureDelay());
    }
}
