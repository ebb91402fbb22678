/*
 * Tests the photo-cutting screen under Robolectric. Each test opens it on a generated 200x200
 * photo of a red disc on blue, drives the drawing view with synthetic touches and button clicks,
 * then decodes the saved cut and checks which pixels stayed opaque. setUp captures AsyncTask work
 * into a pending list, and only drain or a test's own loop runs it, so the tests decide when
 * loading, saving and finishing happen relative to layout. open records the disc's centre and
 * radius in view coordinates, and the gesture helpers loop, square and drag draw in those
 * coordinates. finalizedCut and returnedCut read the output in the two ways the screen hands it
 * on: as a started activity or as a result.
 */
package com.km.repeater.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.km.repeater.FinalizeCutActivity;
import com.km.repeater.HelpScreenDialog;
import com.km.repeater.PhotoLicenseActivity;
import com.km.repeater.R;
import com.km.repeater.advanceedit.AdvanceEditScreen;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.cutphoto.CutPhotoFragment.CutMode;
import com.km.repeater.utils.AppUtils;
import com.km.repeater.utils.Prefs;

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
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CutPhotoActivityTest {

    /**
     * Pixel checks compare exact colour values. This holds because the photo is saved as PNG,
     * which is lossless, and the checked points stay a few pixels clear of the disc's anti-aliased
     * rim.
     */
    private static final int RED = Color.RED, BLUE = Color.BLUE;
    private final Application app = RuntimeEnvironment.getApplication();
    // Background tasks wait here until the test runs them, so the photo loads after layout.
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Kept so that close() can drive the screen to destroyed. The test that destroys the screen
     * itself sets it to null so close() skips it.
     */
    private ActivityController<CutPhotoActivity> controller;
    private CutPhotoActivity activity;
    private CutPhotoView view;
    // The photo's object, a red disc on blue, as shown in the view: its centre and radius.
    private float cx, cy, radius;
    // Whether the screen is opened by a caller that asks for the cut back as a result.
    private boolean resultReturn;

    @Before
    public void setUp() {
        // Every task the shadowed AsyncTask executor receives is appended here instead of running.
        // It stays queued until drain or a test's own loop runs it.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        // Granted so the photo loads on the normal path;
        // aRefusedStoragePermissionOffersTheSettingsAndCloses denies it again before opening.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Turns off the first-time help dialog so it doesn't cover the view. The help test sets
        // the flag back to true.
        Prefs.setFirstTimeCut(app, false);
    }

    @After
    public void close() {
        // Guarded because aPhotoThatCannotBeReadClosesTheScreen finishes early, and the destroy
        // test hands back a null controller.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void smartCutSnapsTheBorderToTheObjectsEdge() throws Exception {
        open(photo(), null);
        // A broad stroke around the disc, its band over the disc's edge, closing near its start.
        loop(radius + 10, 10);
        drain();

        Bitmap cut = finalizedCut();
        // Points on the disc survive, including one 4 px inside its rim. The stroke passes 10 px
        // outside the rim, so its band covers the edge the cut snaps to.
        assertEquals(RED, cut.getPixel((int) cx, (int) cy));
        assertEquals(RED, cut.getPixel((int) (cx + radius - 4), (int) cy));
        // Inside the stroke's loop but off the object: cut away, from the object's edge on.
        assertEquals(0, Color.alpha(cut.getPixel((int) (cx + radius + 1), (int) cy)));
        assertEquals(0, Color.alpha(cut.getPixel((int) (cx + radius + 8), (int) cy)));
        assertEquals(0, Color.alpha(cut.getPixel((int) cx, (int) (cy - radius - 2))));
        // This point is 30 px past the rim, beyond the stroke's circle at radius + 10, so it lies
        // outside the loop entirely.
        assertEquals(0, Color.alpha(cut.getPixel((int) (cx + radius + 30), (int) cy)));
    }

    @Test
    public void exactCutConfirmsClosesAndOpensTheEditor() throws Exception {
        open(photo(), null);
        activity.findViewById(R.id.imageButtonIcExactCut).performClick();
        square(40);
        // square(40) outlines a square of half side 40 and presses cut, which brings up the
        // confirm dialog. Closing that dialog must clear the outline and start nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_close).performClick();
        assertTrue(view.getEdgePath().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        square(40);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit).performClick();
        drain();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvanceEditScreen.class.getName(), edit.getComponent().getClassName());
        Bitmap cut = BitmapFactory.decodeFile(edit.getStringExtra("editimagepath"));
        // The point (cx+30, cy+30) lies inside the square and on the disc. The point cx+50 lies 10
        // px past the square's right side, so it is transparent.
        assertEquals(RED, cut.getPixel((int) cx + 30, (int) cy + 30));
        assertEquals(0, Color.alpha(cut.getPixel((int) cx + 50, (int) cy)));
        assertTrue(activity.isFinishing());
        // The editor resumes from what the cut screen keeps: the cut and the uncut image.
        String name = new File(edit.getStringExtra("editimagepath")).getName();
        assertTrue(new File(BitmapHolder.editDir, name).exists());
        // The name of the saved cut, with the crop suffix swapped for the adder suffix, gives the
        // uncut image's file in the same edit folder.
        assertTrue(new File(BitmapHolder.editDir, name.replace(BitmapHolder.cropSuffix, BitmapHolder.adderSuffix)).exists());
    }

    @Test
    public void circleCutMovesResizesAndIsDone() throws Exception {
        open(photo(), null);
        activity.findViewById(R.id.imageButtonIcCircleCut).performClick();
        // The test takes 80 dp as the circle's starting radius.
        float r = AppUtils.dpToPx(activity, 80);
        // Grabbing at the centre moves the circle by (20, 10) without resizing it.
        drag(cx, cy, cx + 20, cy + 10);
        // Grabbing on the circle's right rim, now at cx+20+r, and pulling 10 px outward grows the
        // radius by 10.
        drag(cx + 20 + r, cy + 10, cx + 30 + r, cy + 10);
        r += 10;
        activity.findViewById(R.id.fab_button_cut).performClick();
        drain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut_done).performClick();
        drain();

        Bitmap cut = finalizedCut();
        assertEquals(RED, cut.getPixel((int) cx + 20, (int) cy + 10));
        // Just inside the new rim lies the blue background, past the disc, so it is kept. Just
        // outside the rim on either side is transparent.
        assertEquals(BLUE, cut.getPixel((int) (cx + 20 + r - 4), (int) cy + 10));
        assertEquals(0, Color.alpha(cut.getPixel((int) (cx + 20 + r + 4), (int) cy + 10)));
        assertEquals(0, Color.alpha(cut.getPixel((int) (cx + 20 - r - 4), (int) cy + 10)));
    }

    @Test
    public void aSquareMovedOffThePhotoAndBackIsCutWhereItNowStands() throws Exception {
        open(photo(), null);
        activity.findViewById(R.id.imageButtonIcSquareCut).performClick();
        // clippingRect.top is the photo's top edge in view coordinates. The drags below are
        // measured from it.
        float half = AppUtils.dpToPx(activity, 80), top = view.clippingRect.top;
        // Up until its bottom edge is 25 px into the photo, then, grabbed 30 px above that edge,
        // up 40 px more, off the photo.
        drag(cx, cy, cx, top + 25 - half);
        // After this drag the square's bottom sits at top - 15, so it no longer overlaps the photo
        // and the cut is refused.
        drag(cx, top - 5, cx, top - 45);
        activity.findViewById(R.id.fab_button_cut).performClick();
        drain();
        assertEquals(activity.getString(R.string.msg_small_area_to_cut), ShadowToast.getTextOfLatestToast());
        // Grabbed at its centre and back to the photo's centre.
        drag(cx, top - 15 - half, cx, cy);
        activity.findViewById(R.id.fab_button_cut).performClick();
        drain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut_done).performClick();
        drain();

        Bitmap cut = finalizedCut();
        Rect square = new Rect((int) (cx - half), (int) (cy - half), (int) (cx + half), (int) (cy + half));
        // An opaque pixel near the bottom-left corner shows the cut was taken where the square
        // stands now, not at any earlier position.
        assertEquals(255, Color.alpha(cut.getPixel(square.left + 2, square.bottom - 2)));
        // One pixel of slack allows for rounding at the square's edges.
        square.inset(-1, -1);
        assertTrue(square.contains(opaqueBounds(cut)));
    }

    @Test
    public void aRejectedExactOutlineIsClearedAndTheNextIsCutAsDrawn() throws Exception {
        open(photo(), null);
        activity.findViewById(R.id.imageButtonIcExactCut).performClick();
        // A nearly straight outline encloses almost no area. The cut is refused with a toast, and
        // the outline is cleared.
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy - 60);
        touch(MotionEvent.ACTION_MOVE, cx + 50, cy - 57);
        touch(MotionEvent.ACTION_UP, cx + 50, cy - 57);
        activity.findViewById(R.id.fab_button_cut).performClick();
        assertEquals(activity.getString(R.string.msg_select_some_Area), ShadowToast.getTextOfLatestToast());
        assertTrue(view.getEdgePath().isEmpty());

        // A triangle that ends by its start closes by itself.
        touch(MotionEvent.ACTION_DOWN, cx - 40, cy + 30);
        touch(MotionEvent.ACTION_MOVE, cx, cy - 40);
        touch(MotionEvent.ACTION_MOVE, cx + 40, cy + 30);
        // The last point is 3 px from the start at (cx-40, cy+30). No cut button is pressed, so
        // drain alone must bring up the done dialog.
        touch(MotionEvent.ACTION_MOVE, cx - 37, cy + 30);
        touch(MotionEvent.ACTION_UP, cx - 37, cy + 30);
        drain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut_done).performClick();
        drain();

        Bitmap cut = finalizedCut();
        // The opaque bounds must match the triangle's box exactly: x from cx-40 to cx+40, y from
        // the apex at cy-40 to the base at cy+30.
        assertEquals(new Rect((int) cx - 40, (int) cy - 40, (int) cx + 40, (int) cy + 30), opaqueBounds(cut));
        assertEquals(RED, cut.getPixel((int) cx, (int) cy + 20));
        // At y = cy-20 the left side of the triangle is at x ≈ cx-11.4, found as cx-40 +
        // 40*(50/70). The point cx-30 therefore lies outside the triangle.
        assertEquals(0, Color.alpha(cut.getPixel((int) cx - 30, (int) cy - 20)));
    }

    @Test
    public void theKeptStyleIsShownAndTheHintFollowsTheChoice() throws Exception {
        // Writes the kept style index, 3, into the preferences file named after the app, before
        // the screen reads it on create.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putInt("cutStyleIndex", 3).commit();
        open(photo(), null);
        String[] hints = activity.getResources().getStringArray(R.array.cut_style_hints);
        TextView hint = activity.findViewById(R.id.text_cut_style_hint);
        assertEquals(CutMode.SQUARE, view.getCutMode());
        assertTrue(activity.findViewById(R.id.linear_layout_rectangle_cut).isSelected());
        // The hint shown is indexed by the style. Index 3 is the square mode here, and index 0 is
        // smart cut below.
        assertEquals(hints[3], hint.getText().toString());

        activity.findViewById(R.id.imageButtonIcSmartCut).performClick();
        assertEquals(CutMode.SMART_CUT, view.getCutMode());
        assertTrue(activity.findViewById(R.id.linear_layout_smart_cut).isSelected());
        assertFalse(activity.findViewById(R.id.linear_layout_rectangle_cut).isSelected());
        assertEquals(hints[0], hint.getText().toString());

        activity.findViewById(R.id.ib_close_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click on the close button takes effect only after the main looper runs, so the test
        // idles before checking that the hint view is gone.
        assertNull(activity.findViewById(R.id.text_cut_style_hint));
    }

    @Test
    public void helpShowsTheFirstTimeAndOnRequestAndTheLicenceOpensItsPage() throws Exception {
        Prefs.setFirstTimeCut(app, true);
        open(photo(), "http://127.0.0.1/licence.html");
        // With the first-time flag set, the help dialog is the first dialog shown on open.
        // Dismissing it with OK clears the flag.
        Dialog help = ShadowDialog.getShownDialogs().get(0);
        assertTrue(help instanceof HelpScreenDialog && help.isShowing());
        help.findViewById(R.id.btnOk).performClick();
        assertFalse(help.isShowing());
        assertFalse(Prefs.isFirstTimeCut(app));

        activity.findViewById(R.id.image_button_help).performClick();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertTrue(demo != help && demo.isShowing());
        // After a second the demo shows its photo; from its first frame on it strokes round the
        // object, then shows the object cut out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View demoView = demo.findViewById(R.id.sticker);
        // Drawing the demo view once lets its animation start from its first frame, as a device
        // would on the next frame.
        demoView.draw(new Canvas(Bitmap.createBitmap(demoView.getWidth(), demoView.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(View.GONE, demo.findViewById(R.id.linearFinalImage).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The cut-out result appears only once the demo's timed stroke has run: it is still hidden
        // at 1 s and shown by 6 s.
        assertEquals(View.VISIBLE, demo.findViewById(R.id.linearFinalImage).getVisibility());

        activity.findViewById(R.id.imgShowLicence).performClick();
        Intent licence = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoLicenseActivity.class.getName(), licence.getComponent().getClassName());
        // Building the licence page from the started intent checks that the licence extra passed
        // to open reaches its WebView.
        PhotoLicenseActivity page = Robolectric.buildActivity(PhotoLicenseActivity.class, licence).setup().get();
        WebView webView = page.findViewById(R.id.webview_license);
        assertEquals("http://127.0.0.1/licence.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aRefusedStoragePermissionOffersTheSettingsAndCloses() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(photo(), null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Replies to the screen's own request with its request code, as the system would when the
        // user refuses.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // Lets the snackbar be laid out so that its action button can be found.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anAreaTooSmallIsNotCut() throws Exception {
        open(photo(), null);
        // A 6 px diagonal stroke encloses too small an area. The cut is refused with a toast and
        // the screen stays open.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 6, cy + 6);
        touch(MotionEvent.ACTION_UP, cx + 6, cy + 6);
        drain();
        assertEquals(activity.getString(R.string.msg_select_some_Area), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhotoThatCannotBeReadClosesTheScreen() {
        // The file is never written, so loading fails: the screen shows a toast and finishes.
        open(new File(app.getCacheDir(), "missing.png"), null);
        assertEquals(activity.getString(R.string.msg_unable_to_load_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smartCutAskedForAResultReturnsTheSavedCut() throws Exception {
        // With result_return set, the screen finishes with RESULT_OK and a path extra instead of
        // starting the next screen.
        resultReturn = true;
        open(photo(), null);
        loop(radius + 10, 10);
        drain();
        Bitmap cut = returnedCut();
        assertEquals(RED, cut.getPixel((int) cx, (int) cy));
        assertEquals(0, Color.alpha(cut.getPixel((int) (cx + radius + 8), (int) cy)));
    }

    @Test
    public void exactCutAskedForAResultReturnsTheSavedCut() throws Exception {
        resultReturn = true;
        open(photo(), null);
        activity.findViewById(R.id.imageButtonIcExactCut).performClick();
        square(40);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut_done).performClick();
        drain();
        Bitmap cut = returnedCut();
        assertEquals(RED, cut.getPixel((int) cx + 30, (int) cy + 30));
        assertEquals(0, Color.alpha(cut.getPixel((int) cx + 50, (int) cy)));
    }

    @Test
    public void smartCutDestroyedBeforeItsSavesEndStillKeepsTheCutForTheEditor() throws Exception {
        open(photo(), null);
        loop(radius + 10, 10);
        // The output is saved and the screen finishes; the system destroys it before the rest is saved.
        while (!activity.isFinishing()) {
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String name = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("cutPhotoPath")).getName();
        controller.pause().stop().destroy();
        // Set to null so close() doesn't destroy the screen a second time.
        controller = null;
        // Runs the saves still queued after destroy. The editor's copy must appear in the edit
        // folder under the output's file name.
        drain();
        Bitmap cut = BitmapFactory.decodeFile(new File(BitmapHolder.editDir, name).getPath());
        assertEquals(RED, cut.getPixel((int) cx, (int) cy));
    }

    @Test
    public void aScreenResizedWiderThanTallAndBackDrawsThePhotoFromItsLeftEdge() throws Exception {
        open(photo(), null);
        int width = view.getWidth(), height = view.getHeight();
        // In split screen the window turns wider than tall, so the photo fits its height; then back.
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + width / 2);
        view.draw(new Canvas(Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888)));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // After the restore the photo must fill the width again, so x = 2 shows photo blue and the
        // centre shows the disc.
        assertEquals(BLUE, screen.getPixel(2, (int) cy));
        assertEquals(RED, screen.getPixel((int) cx, (int) cy));
    }

    @Test
    public void theHelpDemoStopsOnceDismissed() throws Exception {
        open(photo(), null);
        activity.findViewById(R.id.image_button_help).performClick();
        Dialog demo = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View demoView = demo.findViewById(R.id.sticker);
        demoView.draw(new Canvas(Bitmap.createBitmap(demoView.getWidth(), demoView.getHeight(), Bitmap.Config.ARGB_8888)));
        demo.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A next scheduled time of zero means no task is left on the main looper, so the demo's
        // timed steps ended with the dialog.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The photo: 200x200, blue, with a red disc of radius 50 in its middle. */
    private File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(RED);
        canvas.drawCircle(100, 100, 50, paint);
        // Each call overwrites the same cache file, so every test sees a freshly written photo.
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void open(File file, String licence) {
        Intent intent = new Intent(app, CutPhotoActivity.class).putExtra("url", file.getPath())
                .putExtra("iscut", true).putExtra("licence", licence).putExtra("iscollage", false)
                .putExtra("result_return", resultReturn);
        // setup() runs create, start, resume and makes the view visible, so the view is laid out
        // before drain lets the photo load.
        controller = Robolectric.buildActivity(CutPhotoActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.sticker);
        drain();
        float side = Math.min(view.getWidth(), view.getHeight());
        cx = view.getWidth() / 2f;
        cy = view.getHeight() / 2f;
        // The photo is scaled to the view's smaller side. For example, a smaller side of 400 px
        // gives a scale of 2 and a disc radius of 100. cx and cy assume the photo is centred in
        // the view.
        radius = 50 * side / 200;
    }

    private void drain() {
        // Idles first so that tasks queued from posted messages reach the pending list.
        shadowOf(Looper.getMainLooper()).idle();
        while (!pending.isEmpty()) {
            // Tasks run in the order they were queued. Idling after each one lets its main-thread
            // completion run, and that may queue further tasks, so the loop continues until none
            // are left.
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Bitmap finalizedCut() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalizeCutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String path = next.getStringExtra("cutPhotoPath");
        assertTrue(path.startsWith(BitmapHolder.outputFolderPath));
        Bitmap cut = BitmapFactory.decodeFile(path);
        // The cut is saved at the view's width, so the view coordinates cx, cy and radius address
        // its pixels directly.
        assertEquals(view.getWidth(), cut.getWidth());
        return cut;
    }

    private Bitmap returnedCut() {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap cut = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertEquals(view.getWidth(), cut.getWidth());
        return cut;
    }

    /** A stroke round the photo's centre at the given distance, ending a step short of its start. */
    private void loop(float distance, int degrees) {
        touch(MotionEvent.ACTION_DOWN, cx + distance, cy);
        // With a step of 10 this sends MOVEs at 10° through 350°, 35 points in all after the DOWN
        // at 0°.
        for (int a = degrees; a < 360; a += degrees)
            touch(MotionEvent.ACTION_MOVE, cx + distance * (float) Math.cos(Math.toRadians(a)), cy + distance * (float) Math.sin(Math.toRadians(a)));
        // The UP at -degrees lands on the same point as the last MOVE, 350° for a step of 10. The
        // stroke therefore ends one step short of its start.
        touch(MotionEvent.ACTION_UP, cx + distance * (float) Math.cos(Math.toRadians(-degrees)), cy + distance * (float) Math.sin(Math.toRadians(-degrees)));
    }

    /** An outline of a square of the given half side round the centre, left open, then the cut button. */
    private void square(float half) {
        touch(MotionEvent.ACTION_DOWN, cx - half, cy - half);
        touch(MotionEvent.ACTION_MOVE, cx + half, cy - half);
        touch(MotionEvent.ACTION_MOVE, cx + half, cy + half);
        touch(MotionEvent.ACTION_MOVE, cx - half, cy + half);
        // Ends half a side below the start corner, which is 40 px away for half = 40, so the
        // outline doesn't close by itself and the cut button is needed.
        touch(MotionEvent.ACTION_UP, cx - half, cy);
        activity.findViewById(R.id.fab_button_cut).performClick();
        drain();
    }

    private static Rect opaqueBounds(Bitmap bitmap) {
        Rect bounds = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) bounds.union(x, y, x + 1, y + 1);
        return bounds;
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // A single MOVE jumps the whole distance, with no points in between.
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        // A device draws the view each frame, which lays the shape out anew; here the test draws it.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same, and the meta state is 0. The event goes
        // straight to the view, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
