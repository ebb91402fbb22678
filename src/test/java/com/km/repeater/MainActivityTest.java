/*
 * Robolectric tests for the home screen. Each test builds MainActivity with a chosen set of
 * granted permissions, taps a button or a drawer item, and then reads from the activity's shadow
 * which permission was asked for and which screen was started with which extras. The helpers
 * follow one order. `open` grants permissions and runs the lifecycle to resumed. `click` and
 * `drawer` act and then idle the main looper so posted work has run. `picker`, `requested` and
 * `snackbarAction` then check what that work left behind. The cuts folder is emptied before each
 * test, so only the test itself decides whether any cut exists.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.km.gallerylibrary.GalleryTabsPagerActivity;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.cut.CutPhotoActivity;
import com.km.repeater.photowindow.PhotoWindowActivity;
import com.km.repeater.videoeffect.DrosteCameraActivity;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The write-storage permission that the cut and repeat-photos routes ask for in these tests.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The folder named by BitmapHolder.outputFolderPath. A file saved here is what counts as a cut
     * for the your-cuts button.
     */
    private File cuts;

    @Before
    public void setUp() {
        cuts = new File(BitmapHolder.outputFolderPath);
        // `listFiles` returns null for a folder that does not exist, so the folder is made first
        // and the loop never meets a null.
        cuts.mkdirs();
        // Deleting every file gives each test an empty folder, so a cut left by an earlier test
        // cannot turn the your-cuts button on.
        for (File file : cuts.listFiles()) {
            file.delete();
        }
    }

    private static MainActivity open(Intent intent, String... granted) {
        // Grants go to the application before the screen is built, because a quick-start intent
        // runs its route during `setup()`. With no names given, nothing new is granted, and
        // earlier grants on the application stay in force.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // `setup()` runs create, start, resume and makes the screen visible, so its views are laid
        // out and clickable when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity open(String... granted) {
        // ACTION_MAIN is the plain launcher start, unlike the quick-start actions used in
        // `quickStartActionsRunTheCutAndYourCutsRoutes`.
        return open(new Intent(Intent.ACTION_MAIN), granted);
    }

    private void saveCut(String name) throws Exception {
        // The file is left empty; the tests only need a file of that name to exist in the cuts
        // folder.
        new FileOutputStream(new File(cuts, name)).close();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted, such as a permission request, a
        // snackbar or a started screen, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawer(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the selection callback directly with the menu item, instead of opening the drawer
        // and tapping the row.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedClass(Activity activity) {
        // Each call takes one intent off the shadow's queue of started activities. It throws if
        // none is waiting or the intent has no component.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The picker started for a result, with its extras checked; returns its request code. */
    private static ShadowActivity.IntentForResult picker(Activity activity, int title) {
        // Taking the entry consumes it, so a later call sees the next screen started for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryTabsPagerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The default of false means the check passes only if the extra was set to true.
        assertTrue(started.intent.getBooleanExtra("isCutSelected", false));
        assertEquals(activity.getString(title), started.intent.getStringExtra("title"));
        return started;
    }

    /** The permission request the screen made; no screen of the app was opened with it. */
    private static ShadowActivity.PermissionsRequest requested(Activity activity, String permission) {
        // Only the first requested permission is checked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Drains every intent started so far. Implicit ones with no component pass, while any
        // explicit screen fails the test. Later reads of the queue then see only what follows the
        // request.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
        return request;
    }

    private static View snackbarAction(Activity activity, int text) {
        // Idles first so the snackbar is shown and laid out before its views are looked up by the
        // design library's ids.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(text), message.getText().toString());
        return activity.findViewById(android.support.design.R.id.snackbar_action);
    }

    @Test
    public void yourCutsButtonLooksEnabledOnlyWithCuts() throws Exception {
        // A controller is kept so the same screen can be paused and resumed later; no permission
        // is granted here.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View yourCuts = home.get().findViewById(R.id.btn_your_cut_photos);
        // The cut button is selected even with no cuts, while the your-cuts button is not.
        assertTrue(home.get().findViewById(R.id.btn_cut_photo).isSelected());
        assertFalse(yourCuts.isSelected());

        saveCut("100_crop.png");
        // Saving the file alone does not update the button; it turns selected only after the
        // screen goes through pause and resume.
        home.pause().resume();
        assertTrue(yourCuts.isSelected());
    }

    @Test
    public void cutRouteAsksForStorageThenOpensCutScreenWithThePick() {
        MainActivity activity = open();
        // Nothing is granted, so the tap asks for storage instead of opening the picker.
        click(activity, R.id.btn_cut_photo);
        ShadowActivity.PermissionsRequest request = requested(activity, STORAGE);

        // Both steps are needed: the callback reports the answer, and the grant makes later
        // permission checks see storage as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = picker(activity, R.string.title_choose_photo_to_cut);

        // The result is matched to the picker's request. The path and licence extras come back out
        // on the cut screen as url and licence.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", "/photos/a.jpg").putExtra("licence", "http://licence"));
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(CutPhotoActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals("/photos/a.jpg", cut.getStringExtra("url"));
        assertEquals("http://licence", cut.getStringExtra("licence"));
        assertTrue(cut.getBooleanExtra("iscut", false));
        // The default of true means this passes only if iscollage was set to false explicitly.
        assertFalse(cut.getBooleanExtra("iscollage", true));
    }

    @Test
    public void storageRefusedBeforeShowsRationaleWhoseOkAsksAgain() {
        // A rationale flag of true stands for a permission refused before, so the tap shows a
        // snackbar and makes no request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        MainActivity activity = open();
        click(activity, R.id.fab_repeat_photos);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        snackbarAction(activity, R.string.permission_rationale_rw).performClick();
        // The rationale's action makes the request with request code 130.
        assertEquals(130, requested(activity, STORAGE).requestCode);
    }

    @Test
    public void yourCutsOpensTheListOrTheStartScreen() throws Exception {
        MainActivity activity = open(STORAGE);
        // With the cuts folder empty, the your-cuts button leads to StartScreenActivity instead of
        // the list.
        click(activity, R.id.btn_your_cut_photos);
        assertEquals(StartScreenActivity.class.getName(), startedClass(activity));

        saveCut("100_crop.png");
        // No pause and resume is needed here: the click itself finds the new cut and opens the
        // list titled `paste_title`.
        click(activity, R.id.btn_your_cut_photos);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(CutPhotoListViewerScreen.class.getName(), list.getComponent().getClassName());
        assertEquals(activity.getString(R.string.paste_title), list.getStringExtra("title"));
    }

    @Test
    public void repeatPhotosOpensPhotoWindowWithThePick() {
        MainActivity activity = open(STORAGE);
        drawer(activity, R.id.nav_repeat_photos);
        // The drawer route uses the plain choose-photo title, but the picker still carries
        // isCutSelected true.
        ShadowActivity.IntentForResult pick = picker(activity, R.string.title_choose_photo);

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/photos/b.jpg"));
        Intent window = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoWindowActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("/photos/b.jpg", window.getStringExtra("imgUrl"));
        // Handling the pick also leaves the navigation drawer closed.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void repeatCameraOpensWithPermissionAndOffersSettingsOnRefusal() {
        MainActivity granted = open(Manifest.permission.CAMERA);
        // With camera granted, the tap opens DrosteCameraActivity directly.
        click(granted, R.id.fab_repeat_camera);
        assertEquals(DrosteCameraActivity.class.getName(), startedClass(granted));

        // Grants live on the application and outlast the first screen, so camera is denied
        // explicitly before the second screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity refused = open();
        click(refused, R.id.fab_repeat_camera);
        ShadowActivity.PermissionsRequest request = requested(refused, Manifest.permission.CAMERA);
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied answer starts nothing.
        assertNull(shadowOf(refused).getNextStartedActivity());

        // The snackbar's action opens the system app-details settings for this package, with the
        // data `package:` followed by the package name.
        snackbarAction(refused, R.string.no_camera_permission).performClick();
        Intent settings = shadowOf(refused).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.km.repeater", settings.getDataString());
    }

    @Test
    public void drawerSharesTheAppAndOpensThePolicy() {
        MainActivity activity = open();
        drawer(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text send intent. Its text is a leading space, two string
        // resources joined by spaces, then the package name and a referrer query.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(" " + activity.getString(R.string.shared_by_dexati) + " " + activity.getString(R.string.share_link)
                + "com.km.repeater&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // The same screen is used again; the share chooser was already taken off the queue, so the
        // next started screen is the policy screen.
        drawer(activity, R.id.nav_privacy_policy);
        assertEquals(DexatiPrivacyPolicy.class.getName(), startedClass(activity));
    }

    @Test
    public void quickStartActionsRunTheCutAndYourCutsRoutes() {
        // The quick-start cut action runs the cut route during setup. With storage granted, the
        // picker is already waiting without any click.
        MainActivity cut = open(new Intent("com.km.cutpasteeasy.QUICKSTARTCUT"), STORAGE);
        picker(cut, R.string.title_choose_photo_to_cut);

        // The quick-start mirror-cut action runs the your-cuts route; with no cuts saved, that
        // opens StartScreenActivity.
        MainActivity yourCuts = open(new Intent("com.km.cutpasteeasy.QUICKSTARTMIRRORCUT"), STORAGE);
        assertEquals(StartScreenActivity.class.getName(), startedClass(yourCuts));
    }

    @Test
    public void aCutPickReachingTheHomeScreenRecreatedMeanwhileStillOpensTheCutScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        click(home.get(), R.id.btn_cut_photo);
        // The picker's request is kept in `pick` so its result can be delivered after the screen
        // is rebuilt.
        ShadowActivity.IntentForResult pick = picker(home.get(), R.string.title_choose_photo_to_cut);

        // The system destroys the home screen behind the gallery and makes it anew for the result.
        home.recreate();
        // The rebuilt instance never saw the click, so what the cut route needs to handle the pick
        // must survive recreation.
        shadowOf(home.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/photos/a.jpg"));
        Intent cut = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CutPhotoActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals("/photos/a.jpg", cut.getStringExtra("url"));
    }
}
