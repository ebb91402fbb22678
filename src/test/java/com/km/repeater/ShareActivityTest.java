/*
 * Robolectric tests for ShareActivity, opened with an image path in the imageUrl extra. They cover
 * sharing through the chooser, the row shown for an installed app that can receive a send, a share
 * aimed straight at that app, and deleting a file that is already gone. Each test writes a real
 * JPEG into the public pictures folder. `setUp` points that folder at the external storage root
 * and clears FileProvider's cached roots first, so the content URIs are built against this test's
 * folders.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    // On a device the public folders lie under the external storage root. FileProvider keeps the
    // roots it read in a static cache, which here would outlive each test's storage folder.
    @Before
    public void setUp() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    private File picture() throws Exception {
        // After `setUp`, this folder lies under the external storage root, which is where the
        // provider's roots are read from.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The storage folder is new in each test, so the pictures folder has to be made before
        // writing.
        dir.mkdirs();
        File file = new File(dir, "saved.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40x30 JPEG at quality 90, so the file can be decoded like a saved picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private ShareActivity open(File file) {
        // The absolute path goes in the imageUrl extra, the name ShareActivity reads its file
        // from.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("imageUrl", file.getAbsolutePath());
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void shareSendsTheFileAsContentUri() throws Exception {
        ShareActivity activity = open(picture());
        // Tapping the share image starts a chooser instead of a send aimed at one app.
        activity.findViewById(R.id.imgView_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file must leave as a content URI under the package's fileprovider authority, not as
        // a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.km.repeater.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/saved.jpg"));
        // The read-grant flag lets the app that is chosen open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installedAppGetsItsRowAndTheSharePinnedToIt() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        ResolveInfo sendActivity = new ResolveInfo();
        sendActivity.activityInfo = new ActivityInfo();
        sendActivity.activityInfo.packageName = facebook.packageName;
        sendActivity.activityInfo.name = "ComposerActivity";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The package alone is not the whole setup: a send activity for image/gif is also
        // registered for it, and with both present its row is shown.
        packages.installPackage(facebook);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), sendActivity);

        ShareActivity activity = open(picture());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_facebook).getVisibility());
        // No package for the other row is installed, so that row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_twitter).getVisibility());
        activity.findViewById(R.id.imgView_facebook).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        // The pinned send names the app's package directly, and still carries the file as a
        // content URI.
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void deleteOfFileAlreadyGoneKeepsTheScreen() throws Exception {
        File file = picture();
        ShareActivity activity = open(file);
        // The file is removed before the delete is confirmed, so the screen meets a file that is
        // already gone.
        assertTrue(file.delete());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm button before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // No delete reached the content resolver, and the screen stayed open.
        assertTrue(shadowOf(activity.getApplicationContext().getContentResolver()).getDeleteStatements().isEmpty());
    }
}
