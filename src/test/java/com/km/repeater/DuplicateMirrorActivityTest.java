/*
 * Exercises the landscape and portrait duplicate-mirror editors end to end under Robolectric. Each
 * test writes a red cut PNG and opens an editor on it, and open always drains the background
 * renders first. It then inspects the view's list of TransformableBitmap copies and the pixels the
 * view draws. AsyncTask work is diverted into the pending list, and drain runs it, alternating
 * with main looper idles, until nothing is left. Other tests pick layouts and backgrounds, drag
 * and pinch copies with synthetic touches, save, and check the failure paths. inBothEditors
 * switches the qualifiers to portrait for its second run.
 */
package com.km.repeater;

import static com.km.repeater.TouchEvents.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.km.gallerylibrary.ImageSelectionOptionActivity;
import com.km.repeater.graphics.TransformableBitmap;
import com.km.repeater.view.DuplicateMirrorView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A phone-sized screen: a copy is kept at least 100 px inside the screen, which is most of a
// default mdpi one.
@Config(qualifiers = "land-xhdpi")
public class DuplicateMirrorActivityTest {

    /**
     * The cut is filled red and a picked photo yellow, so a sampled pixel shows which of them is
     * drawn at that spot.
     */
    private static final int CUT = Color.RED, PHOTO = Color.YELLOW;
    // Background tasks wait here until the test runs them.
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * A fresh cut PNG written in setUp; every editor intent passes its path.
     */
    private File cut;

    // The save inserts the DATA column, which Robolectric's scoped fake media provider refuses.
    @BeforeClass
    public static void withoutScopedMediaProvider() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaProvider() {
        // Cleared afterwards so later test classes get the default media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws Exception {
        // Queues AsyncTask work instead of running it, so each test chooses when, and on which
        // thread, a render happens.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        // Points the public external directories at the external storage root, so files saved
        // there land in a folder the test environment provides.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        cut = png("cut.png", 40, 60, CUT);
    }

    @Test
    public void rendersTheCutsCopiesOverTheBackgroundInEachLayout() {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        // Corner colour of the default landscape background resource, compared later with the
        // drawn canvas.
        int background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.background_1_landscape).getPixel(0, 0);
        assertRendered(activity, 5, background); // layout 2 is the default
        // Expected copy counts for layouts 1, 2 and 3, in the same order as the buttons. Each
        // click queues a new render, and drain runs it.
        int[] copies = {9, 5, 6};
        int[] layouts = {R.id.effect1, R.id.effect2, R.id.effect3};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(layouts[i]).performClick();
            drain();
            assertRendered(activity, copies[i], background);
        }
    }

    @Test
    public void presetBackgroundReopensTheEditorWithIt() {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        activity.findViewById(R.id.effect3).performClick();
        drain();
        activity.findViewById(R.id.bg3).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DuplicateMirrorActivity.class.getName(), next.getComponent().getClassName());
        // The chosen resource travels as the bdId extra. The reopened editor must draw that
        // background and keep layout 3's six copies.
        assertEquals(R.drawable.background_3_landscape, next.getIntExtra("bdId", 0));
        assertTrue(activity.isFinishing());
        DuplicateMirrorActivity reopened = open(DuplicateMirrorActivity.class, next);
        assertRendered(reopened, 6, BitmapFactory.decodeResource(reopened.getResources(), R.drawable.background_3_landscape).getPixel(0, 0));
    }

    @Test
    public void yourPortraitPhotoReopensThePortraitEditorKeepingTheLayout() throws Exception {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        activity.findViewById(R.id.effect1).performClick();
        drain();
        activity.findViewById(R.id.fab_your_background).performClick();

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSelectionOptionActivity.class.getName(), pick.getComponent().getClassName());
        // The gallery is asked for a background photo, not for another cut.
        assertFalse(pick.getBooleanExtra("isCutSelected", true));
        File photo = png("photo.png", 90, 160, PHOTO);
        // Hands back a 90x160 yellow photo, taller than wide, as the picked result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
        drain();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DuplicateMirrorActivityPort.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isFromResource", true));
        assertEquals(photo.getPath(), next.getStringExtra("image_path"));
        assertTrue(activity.isFinishing());
        // Switches the device to portrait before opening the portrait editor. The background
        // sample must then be the photo's yellow, and 9 copies show that layout 1 was carried
        // over.
        RuntimeEnvironment.setQualifiers("+port");
        assertRendered(open(DuplicateMirrorActivityPort.class, next), 9, PHOTO);
    }

    @Test
    public void touchClosesThePanelAndDragsACopy() {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        View panel = activity.findViewById(R.id.layout_mirror_backgrounds);
        activity.findViewById(R.id.fabBGBackground).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The last image in the list is drawn last, so it is the copy on top, the one a touch at
        // its centre should pick.
        TransformableBitmap top = top(activity);
        float x = top.getCenterX(), y = top.getCenterY();

        View view = activity.findViewById(R.id.duplicate_mirror_view);
        // Touching down on the view hides the open background panel before any drag starts.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(View.GONE, panel.getVisibility());
        // The two moves add up to an offset of (-30, -20). The copy's centre must follow the whole
        // offset while its scale stays 1.
        touch(view, MotionEvent.ACTION_MOVE, x - 10, y - 5);
        touch(view, MotionEvent.ACTION_MOVE, x - 30, y - 20);
        touch(view, MotionEvent.ACTION_UP, x - 30, y - 20);

        assertEquals(x - 30, top.getCenterX(), 0.01);
        assertEquals(y - 20, top.getCenterY(), 0.01);
        assertEquals(1, top.getScaleX(), 0.001);
        // Sampling the canvas at the new centre shows the cut is now drawn there.
        assertEquals(CUT, capture(view).getPixel((int) x - 30, (int) y - 20));
    }

    @Test
    public void twoFingersScaleAndRotateACopy() {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        TransformableBitmap top = top(activity);
        float x = top.getCenterX(), y = top.getCenterY();
        View view = activity.findViewById(R.id.duplicate_mirror_view);
        // Pointer index 1, shifted into the action's index bits, marks events about the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        // The fingers start 20 px apart horizontally and move to 30 px apart vertically. 30/20
        // gives a scale of 1.5, and the line between them turns a quarter turn, PI/2.
        touch(view, MotionEvent.ACTION_DOWN, x - 10, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, x - 10, y, x + 10, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y - 15, x, y + 15);
        assertEquals(1.5, top.getScaleX(), 0.001);
        assertEquals(Math.PI / 2, top.getRotation(), 0.001);
        // Lifting the second finger and dragging the first goes on from there without a jump.
        touch(view, MotionEvent.ACTION_POINTER_UP | second, x, y - 15, x, y + 15);
        // The remaining finger goes from (x, y-15) to (x+5, y-15). The centre therefore shifts by
        // +5 in x only and ends at (x+5, y), with scale and rotation unchanged.
        touch(view, MotionEvent.ACTION_MOVE, x + 5, y - 15);
        touch(view, MotionEvent.ACTION_UP, x + 5, y - 15);

        assertEquals(x + 5, top.getCenterX(), 0.01);
        assertEquals(y, top.getCenterY(), 0.01);
        assertEquals(1.5, top.getScaleX(), 0.001);
        assertEquals(Math.PI / 2, top.getRotation(), 0.001);
    }

    @Test
    public void saveSharesTheWholeCanvas() {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        View view = activity.findViewById(R.id.duplicate_mirror_view);
        // Saving happens in a queued task, so the share intent only appears after drain.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        drain();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("imageUrl"));
        // The saved image has the view's size, not the background bitmap's size.
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getHeight(), saved.getHeight());
    }

    @Test
    public void withoutTheCutTheEditorClosesWithoutRendering() {
        // An intent without the path extra. The editor finishes and never sets a background
        // bitmap.
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, new Intent());
        assertTrue(activity.isFinishing());
        assertNull(((DuplicateMirrorView) activity.findViewById(R.id.duplicate_mirror_view)).getBitmap());
    }

    @Test
    public void aCopyWithoutABitmapLeavesTheOthersDrawn() {
        DuplicateMirrorActivity activity = open(DuplicateMirrorActivity.class, editor(DuplicateMirrorActivity.class));
        DuplicateMirrorView view = (DuplicateMirrorView) activity.findViewById(R.id.duplicate_mirror_view);
        TransformableBitmap top = top(activity);
        // The copy at index 0 is drawn first, so this empty copy is drawn before the others. The
        // top copy's centre must still show the cut.
        view.getImages().add(0, new TransformableBitmap(null, activity.getResources())); // drawn first
        assertEquals(CUT, capture(view).getPixel((int) top.getCenterX(), (int) top.getCenterY()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theRenderAddsItsCopiesToTheViewOnTheUiThread() throws Exception {
        // Runs the first queued render on its own thread and joins it, then expects the view's
        // list to be empty. Only after drain idles the main looper do layout 1's 9 copies appear,
        // so the results must reach the view through the UI thread.
        inBothEditors(type -> {
            Activity activity = open(type, editor(type));
            activity.findViewById(R.id.effect1).performClick();
            Thread worker = new Thread(pending.remove(0));
            worker.start();
            worker.join();
            // Called by reflection because the view is only known as a View here, whichever editor
            // type is running.
            List<Object> images = (List<Object>) ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.duplicate_mirror_view), "getImages");
            assertTrue(images.isEmpty()); // the worker left the view alone
            drain();
            assertEquals(9, images.size());
        });
    }

    @Test
    public void leavingTheEditorWhileARenderWaitsDropsIt() throws Exception {
        inBothEditors(type -> {
            // Built without open's drain; the initial render is drained by hand, so the effect3
            // render is the only one left waiting.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, editor(type)).setup();
            drain();
            controller.get().findViewById(R.id.effect3).performClick();
            // Destroys the activity while that render is still queued. The final drain then runs
            // the render, and the test passes only if nothing throws.
            controller.pause().stop().destroy();
            drain(); // the waiting render must not run on the released background
        });
    }

    @Test
    public void aPhotoThatCannotBeReadClosesTheEditorWithAMessage() throws Exception {
        // A path in the cache folder with no file written there, so loading the photo fails.
        File deleted = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.jpg");
        inBothEditors(type -> {
            Activity activity = open(type, editor(type).putExtra("isFromResource", false).putExtra("image_path", deleted.getPath()));
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.msg_unable_to_load_photo), ShadowToast.getTextOfLatestToast());
            // Reset so that the portrait run's check reads its own toast.
            ShadowToast.reset();
        });
    }

    /**
     * Like a Runnable that takes the editor class and may throw, so checks can write files and
     * join threads.
     */
    private interface EditorCheck {
        void run(Class<? extends Activity> type) throws Exception;
    }

    /** Runs the check in the landscape editor, then in the portrait one on a portrait screen. */
    private static void inBothEditors(EditorCheck check) throws Exception {
        check.run(DuplicateMirrorActivity.class);
        RuntimeEnvironment.setQualifiers("+port");
        check.run(DuplicateMirrorActivityPort.class);
    }

    /**
     * Intent for either editor carrying only the cut's path; tests add extras when they need a
     * photo background.
     */
    private Intent editor(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("path", cut.getPath());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        drain();
        return activity;
    }

    /**
     * Idles the main looper, then runs queued tasks oldest first and idles again after each one.
     * Work that a task posts back is therefore handled before the next task runs, and the loop
     * ends only when the queue is empty.
     */
    private void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The copies are the view's images; each shows the cut at its centre, the background around them. */
    @SuppressWarnings("unchecked")
    private void assertRendered(Activity activity, int copies, int background) {
        View view = activity.findViewById(R.id.duplicate_mirror_view);
        // getImages is reached by reflection so the same check works for both editors' views.
        List<Object> images = (List<Object>) ReflectionHelpers.callInstanceMethod(view, "getImages");
        assertEquals(copies, images.size());
        Bitmap canvas = capture(view);
        for (Object image : images) {
            TransformableBitmap copy = (TransformableBitmap) image;
            assertEquals(CUT, canvas.getPixel((int) copy.getCenterX(), (int) copy.getCenterY()));
        }
        Bitmap backgroundBitmap = (Bitmap) ReflectionHelpers.callInstanceMethod(view, "getBitmap");
        // The background is centred, so (left, top) is its corner. For example, a view 800 wide
        // with a bitmap 600 wide gives left = 100. A point 2 px inside that corner must show the
        // background, not a copy.
        int left = (view.getWidth() - backgroundBitmap.getWidth()) / 2, top = (view.getHeight() - backgroundBitmap.getHeight()) / 2;
        assertEquals(background, canvas.getPixel(left + 2, top + 2));
    }

    /**
     * Takes only the landscape editor. The last element is drawn last, so it is the copy on top.
     */
    private TransformableBitmap top(DuplicateMirrorActivity activity) {
        List<Object> images = ((DuplicateMirrorView) activity.findViewById(R.id.duplicate_mirror_view)).getImages();
        return (TransformableBitmap) images.get(images.size() - 1);
    }

    /**
     * Draws the view into a new ARGB bitmap of the view's size so pixels can be read as they would
     * appear.
     */
    private static Bitmap capture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes a solid-colour PNG of the given size into the app cache and returns the file. It is
     * used both for the cut and for picked photos.
     */
    private static File png(String name, int width, int height, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
