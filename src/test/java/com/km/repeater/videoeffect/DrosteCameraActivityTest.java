/*
 * Drives the Droste camera screen on a simulated device with a single camera. The tests cover the
 * preview, stepping through the effects, moving the effect centre by touch, switching the view to
 * a square, saving a still effect as a JPEG and a moving one as a ten-frame GIF, and how the
 * camera permission is asked for, granted late or refused. Every test starts the screen through
 * start, which registers the camera and grants only the permissions passed to it. The screen's
 * private camera and center fields are read by reflection.
 */
package com.km.repeater.videoeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.km.repeater.R;
import com.km.repeater.ShareScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The old android.hardware.Camera API is deprecated; the screen's camera field and the camera info
 * built below use it.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DrosteCameraActivityTest {

    /**
     * Opens the screen on a device whose camera faces the back, granting only the permissions
     * listed.
     */
    private static DrosteCameraActivity open(String... granted) {
        return start(Camera.CameraInfo.CAMERA_FACING_BACK, granted).get();
    }

    /** Starts the screen on a device whose one camera, id 0, faces the given way. */
    private static ActivityController<DrosteCameraActivity> start(int facing, String... granted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // A sensor turned 90 degrees, as on most phones; the touch test further down depends on
        // it.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // With no arguments nothing is granted, so the screen has to ask for the camera itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ActivityController<DrosteCameraActivity> controller = Robolectric.buildActivity(DrosteCameraActivity.class).setup();
        // Runs what the screen posted during setup, such as opening the camera and starting the
        // preview.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String effectName(DrosteCameraActivity activity, int button) {
        // Button 0 reads the current effect's name without clicking anything.
        if (button != 0) {
            activity.findViewById(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The timer text view shows the name of the selected effect.
        return ((TextView) activity.findViewById(R.id.layout_textview_timer)).getText().toString();
    }

    /** Captures and waits for the share screen, returning the saved file. */
    private static File captureAndShare(DrosteCameraActivity activity) throws InterruptedException {
        activity.findViewById(R.id.buttonCapture).performClick();
        return ShareScreen.awaitShared(activity);
    }

    @Test
    public void previewCyclesEffectsMovesCentreAndSwitchesRatio() {
        DrosteCameraActivity activity = open(Manifest.permission.CAMERA);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // No toast means that opening the camera raised no error.
        assertNull(ShadowToast.getTextOfLatestToast());

        assertEquals("Square Animation", effectName(activity, 0));
        assertEquals("Spiral Animation", effectName(activity, R.id.imageview_next));
        // The first prev only goes back to Square Animation. The second prev shows that Spiral
        // comes just before it in the list.
        effectName(activity, R.id.imageview_prev);
        assertEquals("Spiral", effectName(activity, R.id.imageview_prev));

        View view = activity.findViewById(R.id.gpuImageView_CameraActivity);
        long now = SystemClock.uptimeMillis();
        // A move 40 px to the right of the view's centre. Because the sensor is turned 90 degrees,
        // the test expects a sideways move to change the centre's y and leave its x at 0.5.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                view.getWidth() / 2f + 40, view.getHeight() / 2f, 0));
        PointF center = ReflectionHelpers.getField(activity, "center");
        assertEquals(0.5f, center.x, 0.001f);
        assertNotEquals(0.5f, center.y, 0.001f);

        // The preview starts with a non-square shape; the ratio button has to make it square.
        assertNotEquals(view.getWidth(), view.getHeight());
        activity.findViewById(R.id.buttonRatio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(view.getWidth(), view.getHeight());
    }

    @Test
    public void opensTheOnlyCameraWhenItFacesTheFront() {
        // With only a front camera present, the screen must open that camera and not finish.
        DrosteCameraActivity activity = start(Camera.CameraInfo.CAMERA_FACING_FRONT, Manifest.permission.CAMERA).get();
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(activity, "camera")).isPreviewing());
    }

    @Test
    public void aCameraGrantedOnFirstLaunchIsOpenedOnceAndReleasedOnPause() {
        // No permission is granted at start, so the screen asks for the camera.
        ActivityController<DrosteCameraActivity> controller = start(Camera.CameraInfo.CAMERA_FACING_BACK);
        DrosteCameraActivity activity = controller.get();
        // The permission dialog pauses the screen; the grant arrives just before it resumes.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 2 is the one the screen uses for the camera request, as the last test
        // checks.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The camera is read before the resume. If the resume opened a second camera, this first
        // one would never be released and the check below would fail.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        controller.resume().pause();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stillEffectSavesJpegAndSharesIt() throws Exception {
        DrosteCameraActivity activity = open(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Spiral is a still effect, so a capture gives a single JPEG.
        assertEquals("Spiral", effectName(activity, R.id.imageview_prev));

        File file = captureAndShare(activity);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The saved width equals the preview view's width, so the capture is kept at the view's
        // size.
        assertEquals(activity.findViewById(R.id.gpuImageView_CameraActivity).getWidth(), options.outWidth);
    }

    @Test
    public void movingEffectSavesTenFrameGif() throws Exception {
        DrosteCameraActivity activity = open(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Square Animation is a moving effect, so a capture gives a GIF.
        assertEquals("Square Animation", effectName(activity, 0));

        File file = captureAndShare(activity);
        assertTrue(file.getName().endsWith(".gif"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            assertEquals(10, reader.getNumImages(true));
            // The longer side of the first frame is 480 px, whatever the view's size.
            assertEquals(480, Math.max(reader.getWidth(0), reader.getHeight(0)));
        }
    }

    @Test
    public void refusedCameraOffersAppSettings() {
        DrosteCameraActivity activity = open();
        // With no permission granted, the screen asks for it with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The negative button of the refusal dialog sends the user to the app's settings page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package through a package: URI.
        assertEquals("package:com.km.repeater", settings.getDataString());
        // The screen finishes after handing off to the settings page.
        assertTrue(activity.isFinishing());
    }
}
