/*
 * Tests the task that saves a bitmap to shared storage. A successful save writes a JPEG into the
 * DCIM Camera folder, records it in the media store, shows a toast and opens the share screen,
 * which can delete the file again. A save into storage that has turned into a plain file opens
 * nothing and records nothing. Without a Camera folder, the task picks the DCIM subfolder with the
 * most content, passing over .thumbnails and Facebook. Each test runs the task through save and
 * then reads what it left behind on the host activity, its content resolver and the toasts.
 */
package com.km.repeater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.km.repeater.R;
import com.km.repeater.ShareActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveMirrorTaskTest {

    /**
     * A bare activity that hosts the task, so the activity starts, toasts and media store inserts
     * it causes can be read back from it.
     */
    private Activity host;

    // The app targets API 28, whose MediaStore takes the DATA column that SaveMirrorTask inserts;
    // Robolectric's fake media provider models the later scoped storage, which refuses it.
    @BeforeClass
    public static void withoutScopedMediaProvider() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaProvider() {
        // Cleared again so that test classes run after this one get Robolectric's default media
        // provider.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    // On a device the public folders lie under the external storage root.
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Created after the storage root is set up, so the host sees the same public folders that
        // the task will use.
        host = Robolectric.setupActivity(Activity.class);
    }

    private void save(SaveMirrorTask task) throws Exception {
        // get() waits for the background work to finish. Idling the main looper then runs what the
        // task posted back to it, which is where the toast and the share screen start are checked.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedJpegIsSharedShownAndDeleted() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // mkdirs returns true only when it creates the folder, so this also shows that the folder
        // did not exist before the test.
        assertTrue(camera.mkdirs());
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        save(new SaveMirrorTask(host, bitmap, false, true));

        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("imageUrl"));
        assertEquals(camera, saved.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, which gives the type and size without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The width matches the 300 px source, so the image was saved at full size.
        assertEquals(300, bounds.outWidth);
        ShadowContentResolver.InsertStatement row = shadowOf(host.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The media store row holds the file's path in its DATA column, and the delete further
        // down matches on that same path.
        assertEquals(saved.getPath(), row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(host.getString(R.string.msg_photo_saved), ShadowToast.getTextOfLatestToast());
        // The task recycles the bitmap it was handed, so the caller must not draw or reuse it
        // after the save.
        assertTrue(bitmap.isRecycled());

        // The share screen is built from the very intent the task started, so it sees the same
        // imageUrl extra.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        ShareActivity activity = controller.get();
        assertNotNull(((ImageView) activity.findViewById(R.id.drawingView)).getDrawable());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the file and the media store are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(saved.exists());
        ShadowContentResolver.DeleteStatement deleted =
                shadowOf(activity.getApplicationContext().getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, deleted.getUri());
        // The first selection argument of the delete is the file path, the same value the insert
        // stored in DATA.
        assertEquals(saved.getPath(), deleted.getSelectionArgs()[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithoutStorageFailsAndOpensNothing() throws Exception {
        SaveMirrorTask task = new SaveMirrorTask(host, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), false, true);
        File pictures = SaveMirrorTask.getSaveDirectory();
        // delete succeeds only on an existing, empty folder. Putting a plain file under the same
        // name makes the save fail after the task was built.
        assertTrue(pictures.delete() && pictures.createNewFile()); // the storage is gone before the save runs
        save(task);

        assertNull(shadowOf(host).getNextStartedActivity());
        // A failed save shows only the failure toast: no share screen opens and no media store row
        // is added.
        assertEquals(host.getString(R.string.msg_saving_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void withoutCameraFolderSavesInLargestDcimFolderButThumbnailsOrFacebook() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // .thumbnails and Facebook each get two files and Phone gets one. Other is a plain file
        // directly under DCIM, not a folder. Phone is expected because the two larger folders are
        // passed over.
        for (String name : new String[]{".thumbnails/a", ".thumbnails/b", "Facebook/a", "Facebook/b", "Phone/a", "Other"}) {
            File file = new File(dcim, name);
            file.getParentFile().mkdirs();
            // Each file holds one byte, so counting files and adding up their sizes rank the
            // folders the same way.
            Files.write(file.toPath(), new byte[1]);
        }
        assertEquals(new File(dcim, "Phone"), SaveMirrorTask.getSaveDirectory());
    }
}
