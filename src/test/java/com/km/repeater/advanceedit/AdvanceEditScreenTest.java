/*
 * Robolectric tests for AdvanceEditScreen and its EraseView. Each test writes 100x100 two-colour
 * PNGs, opens the screen on one, drives it with touch strokes, menu items and effect buttons, and
 * reads pixels back from the view's erased bitmap, which is in view coordinates. Background tasks
 * are held in `pending`, and `drain` runs the main looper and that list in turn until both are
 * empty, so every check sees finished work. Positions are given as fractions of the image, which
 * `at` and `pixel` turn into view points by fitting the square image into the view and centring
 * it.
 */
package com.km.repeater.advanceedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.km.repeater.R;
import com.km.repeater.TouchEvents;
import com.km.repeater.common.BitmapHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvanceEditScreenTest {

    private static final int RED = Color.RED, BLUE = Color.BLUE;
    // Background tasks wait here until the test runs them, so the images load after layout.
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Kept so `close` can take the last opened screen through pause, stop and destroy.
     */
    private ActivityController<AdvanceEditScreen> controller;
    private AdvanceEditScreen activity;
    /**
     * The EraseView with id sticker, which every stroke and pixel read goes through.
     */
    private EraseView view;

    @Before
    public void holdTasks() {
        // Every AsyncTask's work is added to `pending` instead of running, until `drain` runs it
        // on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
    }

    @After
    public void close() {
        // Null when no screen was opened or the test already closed it itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void erasesWithTheChosenBrushAndUndoesAndRedoesFromCacheFiles() throws Exception {
        open(png("cut.png", RED, BLUE));
        EraseFragment fragment = (EraseFragment) activity.getSupportFragmentManager().findFragmentByTag("EraseFragment");
        SeekBar seekBar = fragment.getView().findViewById(R.id.seekbar_brushsize);
        seekBar.setProgress(10);
        // The size is set, then the stop-tracking callback is called directly, as the end of a
        // drag would.
        fragment.onStopTrackingTouch(seekBar);

        // A stroke from 10% to 40% across the middle row of the image.
        stroke(at(.1f, .5f), at(.4f, .5f));
        Bitmap erased = view.getErasedBitmap();
        assertEquals(0, Color.alpha(pixel(erased, .25f, .5f)));
        // A point 10 view pixels below the stroke line stays red, so the brush at progress 10
        // reaches less than 10 pixels from the line.
        assertEquals(RED, pixel(erased, .25f, .5f + 10f / side()));
        assertEquals(BLUE, pixel(erased, .75f, .5f));
        // One stroke leaves two history files in the cache folder; undo and redo are then checked
        // against them.
        assertEquals(2, historyFiles().length);

        fragment.getView().findViewById(R.id.imageViewUndo).performClick();
        assertEquals(RED, pixel(view.getErasedBitmap(), .25f, .5f));
        fragment.getView().findViewById(R.id.imageViewRedo).performClick();
        assertEquals(0, Color.alpha(pixel(view.getErasedBitmap(), .25f, .5f)));

        close();
        // Cleared so the `@After` method does not destroy the screen a second time.
        controller = null;
        // Destroying the screen leaves no history file behind.
        assertEquals(0, historyFiles().length);
    }

    @Test
    public void restoresErasedPixelsFromTheOriginal() throws Exception {
        // A cut kept for resuming: its right half erased, beside the uncut view-size original.
        new File(BitmapHolder.editDir).mkdirs();
        // Files named after the opened kept.png in the edit folder, with the right half of the
        // crop already erased.
        png(BitmapHolder.editDir + "/kept_crop.png", RED, Color.TRANSPARENT);
        png(BitmapHolder.editDir + "/kept_view.png", RED, BLUE);
        open(png("kept.png", RED, BLUE));
        View adderLayout = activity.findViewById(R.id.layout_adder);
        // With these files present, the restore controls are shown.
        assertEquals(View.VISIBLE, adderLayout.getVisibility());
        // The right half is transparent, so the screen edits the kept crop, not the opened file.
        assertEquals(0, Color.alpha(pixel(view.getErasedBitmap(), .75f, .5f)));

        // Switches the brush to restore, which brings back blue from the view-size original along
        // the stroke.
        activity.findViewById(R.id.img_adder).performClick();
        stroke(at(.6f, .5f), at(.9f, .5f));
        Bitmap restored = view.getErasedBitmap();
        assertEquals(BLUE, pixel(restored, .75f, .5f));
        // Near the top, away from the stroke, the pixels stay erased.
        assertEquals(0, Color.alpha(pixel(restored, .75f, .1f)));

        activity.findViewById(R.id.img_erase).performClick();
        stroke(at(.1f, .5f), at(.3f, .5f));
        assertEquals(0, Color.alpha(pixel(view.getErasedBitmap(), .2f, .5f)));

        // The first effect asks, as it ends restoring; on yes it applies to the restored image.
        effect(R.drawable.blackwhitebutton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the effect's background work, held until now, after the dialog's yes.
        drain();
        // Once the effect is applied, the restore controls are hidden, the restored pixels are
        // gray, and the hole made after restoring stays.
        assertEquals(View.GONE, adderLayout.getVisibility());
        assertGray(pixel(view.getErasedBitmap(), .75f, .5f));
        assertEquals(0, Color.alpha(pixel(view.getErasedBitmap(), .2f, .5f)));
    }

    @Test
    public void zoomPansPinchesAndRotates() throws Exception {
        open(png("cut.png", RED, BLUE));
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        activity.findViewById(R.id.img_zoom).performClick();
        // A drag of 80 pixels right and 60 down moves the image by (80, 60).
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 180, 160);
        touch(MotionEvent.ACTION_UP, 180, 160);
        activity.findViewById(R.id.img_erase).performClick();
        // A tap at the view centre erases the image point now under it, which in the erased
        // bitmap's own coordinates lies 80 left and 60 above the centre, while the centre itself
        // stays.
        stroke(new float[]{cx, cy}, new float[]{cx, cy});
        Bitmap panned = view.getErasedBitmap();
        assertEquals(0, Color.alpha(panned.getPixel((int) cx - 80, (int) cy - 60)));
        assertTrue(Color.alpha(panned.getPixel((int) cx, (int) cy)) > 0);

        // Two fingers 100px apart spread to 200px: twice the size; then turn a quarter clockwise.
        activity.findViewById(R.id.img_zoom).performClick();
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The second finger goes down; pointer index 1 is shifted into the action.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        // Fingers 100 pixels apart spread to 200, which gives a zoom of 2.
        touch(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy);
        // The line between the fingers turns from horizontal to vertical, which is a quarter turn.
        touch(MotionEvent.ACTION_MOVE, cx, cy - 100, cx, cy + 100);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 100, cx, cy + 100);
        touch(MotionEvent.ACTION_UP, cx, cy - 100);
        assertEquals(90f, view.getRotationAngle(), 0.5f);

        // A touch 160px right of the pan's centre lands 80px above the image centre.
        activity.findViewById(R.id.img_erase).performClick();
        // Worked through: 160 pixels right of the pan centre at (cx+80, cy+60), divided by the
        // zoom of 2, is 80 image pixels. Undoing the clockwise quarter turn maps right to up, so
        // the hole is at (cx, cy-80) while (cx+80, cy) stays.
        stroke(new float[]{cx + 80 + 160, cy + 60}, new float[]{cx + 80 + 160, cy + 60});
        Bitmap zoomed = view.getErasedBitmap();
        assertEquals(0, Color.alpha(zoomed.getPixel((int) cx, (int) cy - 80)));
        assertTrue(Color.alpha(zoomed.getPixel((int) cx + 80, (int) cy)) > 0);
    }

    @Test
    public void anEffectAfterErasingAtZoomTwoKeepsTheHoleItsWidth() throws Exception {
        open(png("cut.png", RED, BLUE));
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        activity.findViewById(R.id.img_zoom).performClick();
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy);
        // After this pinch the zoom is 2 about the centre, with no pan and no turn.
        touch(MotionEvent.ACTION_UP, cx - 100, cy);
        activity.findViewById(R.id.img_erase).performClick();
        // An 80-pixel stroke through the centre row.
        stroke(new float[]{cx - 40, cy}, new float[]{cx + 40, cy});
        // The 50px brush at zoom 2 leaves a hole 25px high in the image.
        assertEquals(25, holeHeight((int) cx, (int) cy), 2);
        effect(R.drawable.originalbutton);
        // The original effect rebuilds the image and must keep the hole within 2 pixels of the
        // same height.
        assertEquals(25, holeHeight((int) cx, (int) cy), 2);
    }

    @Test
    public void effectsTurnGrayFlipKeepTheFlipAndGoBackToTheOriginal() throws Exception {
        open(png("cut.png", RED, BLUE));
        effect(R.drawable.blackwhitebutton);
        int left = pixel(view.getErasedBitmap(), .25f, .5f), right = pixel(view.getErasedBitmap(), .75f, .5f);
        assertGray(left);
        assertGray(right);
        // Gray from red keeps more red than gray from blue, which tells the two halves apart.
        assertTrue(Color.red(left) > Color.red(right));

        effect(R.drawable.horizontalbutton);
        // The flip swaps the gray halves.
        assertEquals(right, pixel(view.getErasedBitmap(), .25f, .5f));
        assertEquals(left, pixel(view.getErasedBitmap(), .75f, .5f));

        effect(R.drawable.sepiabutton);
        // Sepia is applied to the flipped image: the darker half now on the left stays
        // redder-poor, so the flip is kept.
        assertTrue(Color.red(pixel(view.getErasedBitmap(), .25f, .5f)) < Color.red(pixel(view.getErasedBitmap(), .75f, .5f)));

        effect(R.drawable.originalbutton);
        // The original brings back the unflipped red and blue.
        assertEquals(RED, pixel(view.getErasedBitmap(), .25f, .5f));
        assertEquals(BLUE, pixel(view.getErasedBitmap(), .75f, .5f));

        // After the original, a flip starts again from it: one flip, not the earlier one too.
        effect(R.drawable.blackwhitebutton);
        effect(R.drawable.horizontalbutton);
        assertEquals(right, pixel(view.getErasedBitmap(), .25f, .5f));
    }

    @Test
    public void saveWithNothingEditedSaysSoAndStays() throws Exception {
        File file = png("cut.png", RED, BLUE);
        open(file);
        assertEquals(activity.getString(R.string.txt_advanceedit), ((Toolbar) activity.findViewById(R.id.toolbar_advanceEdit)).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        drain();
        // With no edit, saving shows the nothing-to-save toast, keeps the screen open and leaves
        // the file at its 100-pixel width.
        assertEquals(activity.getString(R.string.toast_msg_nothing_to_save_edit_screen), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(100, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void leavingAfterAnEditAsksAndSavesTheCropOverTheOpenedFile() throws Exception {
        // Write storage is granted so the save is not held up by a permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(BitmapHolder.editDir).mkdirs();
        File file = png("cut.png", RED, BLUE);
        open(file);
        stroke(at(.1f, .5f), at(.3f, .5f));
        // Back after an edit shows a dialog instead of leaving.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The neutral button saves and then finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        drain();
        assertTrue(activity.isFinishing());

        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved file is trimmed to the image's side in view pixels. The stroke from 10% to 30%
        // clears the pixel at one fifth of the width, while three quarters across stays blue.
        int side = Math.round(side());
        assertEquals(side, saved.getWidth());
        assertEquals(side, saved.getHeight());
        assertEquals(0, Color.alpha(saved.getPixel(side / 5, side / 2)));
        assertEquals(BLUE, saved.getPixel(side * 3 / 4, side / 2));
        // A full view-size crop is also written to the edit folder as cut_crop.png, named after
        // the opened file.
        Bitmap full = BitmapFactory.decodeFile(BitmapHolder.editDir + "/cut_crop.png");
        assertEquals(view.getWidth(), full.getWidth());
        assertEquals(view.getHeight(), full.getHeight());
    }

    @Test
    public void saveWithoutStoragePermissionAsksAndLeavesTheScreenUsable() throws Exception {
        open(png("cut.png", RED, BLUE));
        stroke(at(.1f, .5f), at(.3f, .5f));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        drain();
        // Without the storage grant, saving asks for write storage, closes its dialog and leaves
        // the screen open.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    private void open(File file) {
        // The opened file's path goes in the editimagepath extra.
        open(new Intent(RuntimeEnvironment.getApplication(), AdvanceEditScreen.class)
                .putExtra("editimagepath", file.getPath()));
    }

    /** Opens a fresh cut, kept as name_crop.png in the edit folder, that saves its trim to trimmed. */
    private void openFreshCut(String name, File trimmed, String original) {
        open(new Intent(RuntimeEnvironment.getApplication(), AdvanceEditScreen.class)
                .putExtra(AdvanceEditScreen.EXTRA_CROPPED_IMAGE_PATH, "/cuts/" + name + "_crop.png")
                .putExtra(AdvanceEditScreen.EXTRA_TRIMMED_IMAGE_PATH, trimmed.getPath())
                .putExtra(AdvanceEditScreen.EXTRA_ORIGINAL_PATH, original));
    }

    private void open(Intent intent) {
        // `setup()` runs the lifecycle to resumed; the held tasks have not run yet.
        controller = Robolectric.buildActivity(AdvanceEditScreen.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.sticker);
        // A width above zero shows layout has happened, so `drain` then loads the images into a
        // sized view.
        assertTrue(view.getWidth() > 0);
        drain();
    }

    @Test
    public void aFreshCutWithItsOriginalIsShownWithTheRestoreBrush() throws Exception {
        new File(BitmapHolder.editDir).mkdirs();
        png(BitmapHolder.editDir + "/fresh_crop.png", RED, Color.TRANSPARENT);
        png(BitmapHolder.editDir + "/fresh_view.png", RED, BLUE);
        // The trim path points into the cache folder, and an original photo path is given.
        openFreshCut("fresh", new File(RuntimeEnvironment.getApplication().getCacheDir(), "trimmed.png"), "/photos/fresh.jpg");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_adder).getVisibility());
        // The left half of the fresh crop is shown in red.
        assertEquals(RED, pixel(view.getErasedBitmap(), .25f, .5f));
    }

    @Test
    public void savingAFreshCutWritesTheTrimAndTheEditToResumeFrom() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(BitmapHolder.editDir).mkdirs();
        png(BitmapHolder.editDir + "/new_crop.png", RED, BLUE);
        File trimmed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trimmed.png");
        // A null original path is passed for this cut.
        openFreshCut("new", trimmed, null);
        stroke(at(.1f, .5f), at(.3f, .5f));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        drain();
        assertTrue(activity.isFinishing());
        // The trim is written at the image's side in view pixels, while the edit's crop is
        // rewritten at the full view width.
        assertEquals(Math.round(side()), BitmapFactory.decodeFile(trimmed.getPath()).getWidth());
        assertEquals(view.getWidth(), BitmapFactory.decodeFile(BitmapHolder.editDir + "/new_crop.png").getWidth());
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndStays() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(BitmapHolder.editDir).mkdirs();
        png(BitmapHolder.editDir + "/lost_crop.png", RED, BLUE);
        // The trim path is in a subfolder no test creates, so writing it fails.
        openFreshCut("lost", new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone/trimmed.png"), null);
        stroke(at(.1f, .5f), at(.3f, .5f));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        drain();
        // The failure shows the saving-failed toast, closes the dialog and leaves the screen open.
        assertEquals(activity.getString(R.string.msg_saving_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    private void drain() {
        // Idles first so main-thread work that queues tasks has run.
        shadowOf(Looper.getMainLooper()).idle();
        while (!pending.isEmpty()) {
            // Tasks run one at a time, oldest first, each followed by an idle so its results and
            // any tasks it adds are handled. The loop ends only when both the looper and the list
            // are empty.
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void effect(int buttonId) {
        activity.findViewById(R.id.img_effect).performClick();
        // Opens the effects panel, then taps the button inside it, and drains so the effect has
        // been applied.
        activity.findViewById(R.id.effectsLayout).findViewById(buttonId).performClick();
        drain();
    }

    /** A 100x100 PNG, its left half one colour and its right half another. */
    private File png(String name, int left, int right) throws Exception {
        // A name starting with a slash is taken as an absolute path; any other name goes in the
        // cache folder.
        File file = name.startsWith("/") ? new File(name) : new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                bitmap.setPixel(x, y, x < 50 ? left : right);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The image's side in the view: it is fitted into the view and centred. */
    private float side() {
        // For example, a 480x800 view gives a side of 480.
        return Math.min(view.getWidth(), view.getHeight());
    }

    private float[] at(float fx, float fy) {
        // With a 480x800 view, the side is 480, so (.25, .5) becomes (0 + 120, 160 + 240) = (120,
        // 400).
        return new float[]{(view.getWidth() - side()) / 2 + fx * side(), (view.getHeight() - side()) / 2 + fy * side()};
    }

    private int pixel(Bitmap bitmap, float fx, float fy) {
        float[] p = at(fx, fy);
        // The view point is cut down to whole pixels before reading.
        return bitmap.getPixel((int) p[0], (int) p[1]);
    }

    private void stroke(float[] from, float[] to) {
        // Four events are sent: down, a move to the midpoint, a move to the end, and up at the
        // end.
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private void touch(int action, float... xy) {
        TouchEvents.touch(view, action, xy);
    }

    private static File[] historyFiles() {
        // Lists cache files whose names start with history.
        return RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("history"));
    }

    private int holeHeight(int x, int y) {
        Bitmap bitmap = view.getErasedBitmap();
        int height = 0;
        for (int i = 0; i < bitmap.getHeight(); i++)
            if (Color.alpha(bitmap.getPixel(x, i)) == 0 && Math.abs(i - y) < 60) height++;
        return height;
    }

    private static void assertGray(int color) {
        // A colour counts as gray when its green and blue are each within 17 of its red.
        assertEquals(Color.red(color), Color.green(color), 17);
        assertEquals(Color.red(color), Color.blue(color), 17);
    }
}
