/*
 * Checks how ImageSelectionOptionActivity returns a picked image path from each device source: the
 * gallery screen, the camera and the recent-photo slots filled from the MediaStore. The MediaStore
 * is GalleryTabsPagerActivityTest.MediaProvider, registered anew in setUp. Gallery and camera
 * tests read the intent the chooser started, hand a result back through assertReturned, and expect
 * the chooser to finish with RESULT_OK and the same path; recent-slot tests seed rows with
 * addImage and tap a slot.
 */
package com.km.gallerylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.km.repeater.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The device sources of ImageSelectionOptionActivity (the online ones are in OnlineSearchTest). */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectionOptionActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        // A fresh in-memory provider for each test, so rows from an earlier test never fill the
        // recent slots.
        Robolectric.setupContentProvider(GalleryTabsPagerActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void galleryRelaysThePickedPath() throws Exception {
        Activity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        chooser.findViewById(R.id.button_gallery).performClick();
        // peek leaves the intent queued on the shadow, so assertReturned can still take it with
        // getNextStartedActivityForResult.
        Intent sent = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        assertEquals(GalleryTabsPagerActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("isCutSelected", false));
        // The gallery is built from the intent the chooser actually sent, so its label_gallery
        // title comes from those extras.
        AppCompatActivity gallery = Robolectric.buildActivity(GalleryTabsPagerActivity.class, sent).setup().get();
        assertEquals(gallery.getString(R.string.label_gallery), gallery.getSupportActionBar().getTitle().toString());

        // The path is handed back as is and need not exist on disk; the chooser must relay it
        // unchanged.
        assertReturned(chooser, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/Trips/t1.png"), "/sdcard/Trips/t1.png");
    }

    @Test
    public void cameraReturnsTheFileTheCameraWasToldToWrite() throws Exception {
        Activity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        // The camera's result intent is empty, so the chooser can only return the path it chose
        // before starting the camera.
        assertReturned(chooser, Activity.RESULT_OK, new Intent(), startCamera(chooser));
    }

    @Test
    public void cameraResultReachesAChooserRecreatedMeanwhile() throws Exception {
        ActivityController<ImageSelectionOptionActivity> controller =
                Robolectric.buildActivity(ImageSelectionOptionActivity.class).setup();
        String photo = startCamera(controller.get());
        // recreate destroys and rebuilds the chooser between starting the capture and receiving
        // its result, so the photo path has to survive in saved state for the check to match.
        controller.recreate();
        assertReturned(controller.get(), Activity.RESULT_OK, new Intent(), photo);
    }

    @Test
    public void recentSlotsHoldTheNewestCameraPhotos() throws Exception {
        // Two Camera photos dated 1 and 2 plus a newer Trips photo dated 3.
        String older = addImage("Camera", "1", 1, "c1.png");
        addImage("Camera", "1", 2, "c2.png");
        addImage("Trips", "2", 3, "t1.png");
        Activity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);

        // The third slot does nothing even though three photos exist, because the Trips photo is
        // not offered; only the two Camera photos fill slots.
        chooser.findViewById(R.id.image_view_gallery_recent3).performClick();
        assertFalse(chooser.isFinishing());
        chooser.findViewById(R.id.image_view_gallery_recent2).performClick();
        assertTrue(chooser.isFinishing());
        // The second slot returns c1, dated 1, so slots run newest first: recent1 holds c2 and
        // recent2 holds c1.
        assertEquals(older, shadowOf(chooser).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void recentSlotsTakeACameraPhotoWithoutDateTaken() throws Exception {
        // A null dateTaken stores SQL NULL in datetaken, and the photo must still fill the first
        // slot.
        String copied = addImage("Camera", "1", null, "copy.png");
        Activity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        chooser.findViewById(R.id.image_view_gallery_recent1).performClick();
        assertEquals(copied, shadowOf(chooser).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void recentSlotsPassOverAnImageWithoutBucketName() throws Exception {
        String photo = addImage("Camera", "1", 1, "c1.png");
        // root.png is newer (date 2) but has no bucket name, so the first slot must still hold c1.
        addImage(null, "0", 2, "root.png");
        Activity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        chooser.findViewById(R.id.image_view_gallery_recent1).performClick();
        assertEquals(photo, shadowOf(chooser).getResultIntent().getStringExtra("path"));
    }

    /** Hands the source's result to the chooser, which must return RESULT_OK with the same path. */
    private static void assertReturned(Activity chooser, int resultCode, Intent result, String path) {
        ShadowActivity shadow = shadowOf(chooser);
        // getNext removes the queued intent, and receiveResult passes the result to the chooser's
        // onActivityResult under that intent's request code.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, result);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(path, shadow.getResultIntent().getStringExtra("path"));
    }

    /**
     * Taps Camera with a camera app installed, checks the capture intent and writes the photo where
     * its MediaStore row points, as the camera would; returns that path.
     */
    private String startCamera(Activity chooser) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // The shadow package manager now resolves ACTION_IMAGE_CAPTURE to this ResolveInfo; the
        // package and class names are only labels for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chooser.findViewById(R.id.button_camera).performClick();

        Intent sent = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.getAction());
        String photo;
        // The EXTRA_OUTPUT uri must name a row in the MediaProvider: moveToFirst fails the test
        // when the chooser inserted none, and its _data column gives the file path.
        try (Cursor row = resolver.query((Uri) sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            photo = row.getString(0);
        }
        // The PNG is written where the row points, so the returned path names a real image.
        writePng(new File(photo));
        return photo;
    }

    /** Writes a real PNG on external storage and adds its MediaStore row; returns its path. */
    private String addImage(String bucket, String bucketId, Integer dateTaken, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), bucket + "/" + name);
        writePng(file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        // A null Integer puts SQL NULL into datetaken rather than a zero.
        row.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap whose pixels are all zero; only its validity as a PNG matters.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
