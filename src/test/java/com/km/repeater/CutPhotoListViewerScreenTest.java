/*
 * Drives the cut list screen against real PNG files written into the BitmapHolder output folder.
 * Each test empties that folder and writes cuts with chosen modification times. It then builds the
 * activity through its full lifecycle and checks the grid's order and thumbnails, the tap that
 * opens a cut, the redirect when the folder holds no cut, and the refused-permission path that
 * offers a settings shortcut before closing.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.repeater.common.BitmapHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CutPhotoListViewerScreenTest {

    /**
     * Shared output folder, emptied before each test so cuts left by an earlier test do not change
     * the grid's count.
     */
    private File cuts;

    @Before
    public void setUp() {
        cuts = new File(BitmapHolder.outputFolderPath);
        // The folder is created first because listFiles returns null, not an empty array, when the
        // directory does not exist.
        cuts.mkdirs();
        for (File file : cuts.listFiles()) {
            file.delete();
        }
    }

    /**
     * Writes a solid 40x40 PNG of one colour and sets its modification time. Tests can then tell
     * cuts apart by the pixel shown and order them by time.
     */
    private File saveCut(String name, int color, long modified) throws Exception {
        File file = new File(cuts, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsCutsNewestFirstAsThumbnailsAndOpensTheTappedOne() throws Exception {
        // The times make the blue cut the newest. A newest-first list therefore puts blue at
        // position 0 and red at position 1.
        File older = saveCut("1000_crop.png", Color.RED, 1_000_000L);
        File newer = saveCut("2000_crop.png", Color.BLUE, 2_000_000L);
        CutPhotoListViewerScreen activity = Robolectric.buildActivity(CutPhotoListViewerScreen.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());

        // The first cell shows the loading placeholder until the image loader has decoded the newest cut.
        ImageView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.image);
        // Decoding happens off the main thread, so this polls up to 100 times at 50 ms, about five
        // seconds. Each pass idles the main looper so the loader's posted result reaches the
        // ImageView, then samples the centre pixel.
        int centre = 0;
        for (int i = 0; i < 100 && centre != Color.BLUE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
            centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        }
        assertEquals(Color.BLUE, centre);

        // Position 1 is the older, red cut, so the started intent must carry that file's absolute
        // path.
        grid.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalizeCutActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), open.getStringExtra("cutPhotoPath"));
    }

    @Test
    public void withNoCutsGoesToTheStartScreen() throws Exception {
        // Only a non-image file is present, and the screen must treat that as having no cuts.
        new FileOutputStream(new File(cuts, "notes.txt")).close();
        CutPhotoListViewerScreen activity = Robolectric.buildActivity(CutPhotoListViewerScreen.class).setup().get();
        assertEquals(StartScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedReadPermissionLeavesTheSettingsShortcutToTapThenCloses() throws Exception {
        saveCut("1000_crop.png", Color.RED, 1_000_000L);
        CutPhotoListViewerScreen activity = Robolectric.buildActivity(CutPhotoListViewerScreen.class).setup().get();
        // Feeds a denial straight into the permission callback after setup has finished.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the denial the screen stays open while its snackbar is showing.
        assertFalse(activity.isFinishing());

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Advancing the main looper by one second lets the delayed close run, which the next
        // assertion checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
