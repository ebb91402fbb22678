/*
 * Runs the Flickr, Pixabay and Unsplash search screens against a StandInServer whose base URL
 * pointAt writes into four system properties; one server serves the whole class and stopServer
 * stops it. The main tests open a screen from ImageSelectionOptionActivity with open, enter a
 * query with type, wait for the grid and tap a cell with pick, then check the saved file with
 * assertPicked and the chooser's relay with assertRelayed. Further tests cover no matches, no
 * network, an empty query, recreation, and a failed download or save. waitFor polls with a 10
 * second limit, idling the main looper so results from other threads arrive.
 */
package com.km.gallerylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.km.gallerylibrary.flickr.FlickerSearchActivity;
import com.km.gallerylibrary.model.Licence;
import com.km.gallerylibrary.pixabay.PixabayImageSearchActivity;
import com.km.gallerylibrary.unsplash.UnsplashImageSearchActivity;
import com.km.repeater.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The three online searches, each opened from ImageSelectionOptionActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

    /**
     * Static because BeforeClass and AfterClass methods are static; every test shares this one
     * server.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
        // The properties are set before any screen is created, so every search in the class uses
        // this server unless a test re-points them.
        pointAt(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clears exactly the four properties pointAt sets, so later test classes do not read URLs
        // of a stopped server.
        for (String name : new String[]{"flickr.api.url", "flickr.photo.url", "pixabay.api.url", "unsplash.api.url"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void flickrTypedQueryReturnsDownloadedPhotoAndLicence() throws Exception {
        ImageSelectionOptionActivity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        Activity search = open(chooser, R.id.button_flickr, FlickerSearchActivity.class);
        // type returns the search icon, and clicking it starts the search for the typed text.
        type(search, "Pine forest").performClick();
        pick(search, 1, 0);

        Intent result = assertPicked(search, "fbsource.png", 48);
        Licence licence = (Licence) result.getSerializableExtra("licence");
        assertEquals("https://www.flickr.com/photos/standin/forest2/", field(licence, "author"));
        // field returns an Object, so 111 is boxed to an Integer and compared with equals; this
        // holds only while photoCount is an int field.
        assertEquals(111, field(licence, "photoCount"));
        assertRelayed(chooser, search, result);
    }

    @Test
    public void pixabayTopicButtonReturnsDownloadedPhotoAndLicence() throws Exception {
        ImageSelectionOptionActivity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        Activity search = open(chooser, R.id.button_pixabay, PixabayImageSearchActivity.class);
        // The topic button starts a search without any typed text.
        search.findViewById(R.id.btn_bg6).performClick();
        pick(search, 1, 0);

        Intent result = assertPicked(search, "pixabaysource.png", 64);
        Licence licence = (Licence) result.getSerializableExtra("licence");
        assertEquals(server.baseUrl() + "/images/beach1.png", field(licence, "author"));
        assertEquals(333, field(licence, "photoCount"));
        assertRelayed(chooser, search, result);
    }

    @Test
    public void unsplashEnterKeyReturnsDownloadedPhotoAndLicence() throws Exception {
        ImageSelectionOptionActivity chooser = Robolectric.setupActivity(ImageSelectionOptionActivity.class);
        Activity search = open(chooser, R.id.button_unsplash, UnsplashImageSearchActivity.class);
        type(search, "nature");
        // Here the search starts from an ENTER key-down on the field, not from the icon.
        search.findViewById(R.id.edittext_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits for three results and taps the third cell, at position 2.
        pick(search, 3, 2);

        Intent result = assertPicked(search, "unsplashsource.png", 48);
        Licence licence = (Licence) result.getSerializableExtra("licence");
        assertEquals("Stand-in", field(licence, "author"));
        assertEquals(server.baseUrl() + "/images/waterfall1.png", field(licence, "licenseUrl"));
        assertEquals(222, field(licence, "photoCount"));
        assertRelayed(chooser, search, result);
    }

    @Test
    public void searchWithoutMatchesShowsNoResultsText() throws Exception {
        // Opened directly rather than through the chooser, so its intent carries no extras.
        Activity search = Robolectric.setupActivity(FlickerSearchActivity.class);
        type(search, "volcano").performClick();
        GridView grid = search.findViewById(R.id.gridView);
        // Results arrive from another thread, so the test waits for the grid to turn visible; with
        // no matches its adapter is empty, textWarn2 is shown and textWarn is hidden.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.textWarn2).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.textWarn).getVisibility());
    }

    @Test
    public void searchWithoutNetworkSaysSoAndSearchesNothing() throws Exception {
        Activity search = Robolectric.setupActivity(PixabayImageSearchActivity.class);
        ConnectivityManager manager = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after setup, so the check that fails is the one made when
        // the search starts.
        shadowOf(manager).setActiveNetworkInfo(null);
        type(search, "forest").performClick();
        // Idling lets the toast be shown; the adapter stays null, which shows no search ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.msg_check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.gridView).getVisibility());
        assertNull(((GridView) search.findViewById(R.id.gridView)).getAdapter());
    }

    @Test
    public void searchIconWithNothingFocusedAsksForTextUnderTheScreensTitle() {
        Class<?>[] screens = {FlickerSearchActivity.class, PixabayImageSearchActivity.class, UnsplashImageSearchActivity.class};
        int[] titles = {R.string.label_flickr, R.string.label_pixabay, R.string.label_unsplash};
        for (int i = 0; i < screens.length; i++) {
            AppCompatActivity search = (AppCompatActivity) Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
            assertEquals(search.getString(titles[i]), search.getSupportActionBar().getTitle().toString());
            // Right after setup no view has focus; type would set it, and here the icon is clicked
            // with nothing typed.
            assertNull(search.getCurrentFocus());
            search.findViewById(R.id.imageview_search).performClick();
            assertEquals(search.getString(R.string.msg_enter_text_for_search), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void recreatedScreenKeepsOneOfEachFragmentAndReturnsThePickedPhoto() throws Exception {
        Class<?>[] screens = {FlickerSearchActivity.class, PixabayImageSearchActivity.class, UnsplashImageSearchActivity.class};
        // Flickr keeps its fragments in its own two containers; Pixabay and Unsplash share
        // topWebSearchFragmentContainer beside their own.
        int[][] containers = {{R.id.flickrTopSearchFragmentContainer, R.id.flickrFragmentContainer},
                {R.id.topWebSearchFragmentContainer, R.id.pixabayFragmentContainer}, {R.id.topWebSearchFragmentContainer, R.id.unsplashFragmentContainer}};
        String[] files = {"fbsource.png", "pixabaysource.png", "unsplashsource.png"};
        for (int i = 0; i < screens.length; i++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
            // After recreate each container must hold exactly one child, so restored fragments
            // added a second time show up as a count of two.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            Activity search = controller.get();
            for (int container : containers[i]) {
                assertEquals(1, ((ViewGroup) search.findViewById(container)).getChildCount());
            }
            type(search, "sunset").performClick();
            pick(search, 1, 0);
            assertPicked(search, files[i], 64);
        }
    }

    @Test
    public void failedDownloadSaysSoAndReturnsNothing() throws Exception {
        for (Class<?> screen : new Class<?>[]{FlickerSearchActivity.class, PixabayImageSearchActivity.class, UnsplashImageSearchActivity.class}) {
            // Each screen gets its own extra server, so stopping it leaves the shared one running
            // for the other screens and tests.
            StandInServer lost = StandInServer.start(0);
            pointAt(lost);
            Activity search = Robolectric.setupActivity(screen.asSubclass(Activity.class));
            GridView grid = searchSunset(search);
            // lost answers the search and is then stopped; the properties are pointed back at the
            // shared server before the tap, which must still fail.
            lost.stop();
            pointAt(server);
            assertTapFails(search, grid);
        }
    }

    @Test
    public void failedSaveSaysSoAndReturnsNothing() throws Exception {
        Class<?>[] screens = {FlickerSearchActivity.class, PixabayImageSearchActivity.class, UnsplashImageSearchActivity.class};
        String[] files = {"fbsource.png", "pixabaysource.png", "unsplashsource.png"};
        for (int i = 0; i < screens.length; i++) {
            // A directory at the path of the file the screen saves to makes the save fail; mkdirs
            // returns false when the path already exists, so the assertion needs that path absent
            // beforehand.
            assertTrue(new File(Environment.getExternalStorageDirectory(), files[i]).mkdirs());
            Activity search = Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
            assertTapFails(search, searchSunset(search));
        }
    }

    /** Searches "sunset" and waits for its one photo. */
    private static GridView searchSunset(Activity search) throws Exception {
        type(search, "sunset").performClick();
        GridView grid = search.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        return grid;
    }

    /** Taps the photo: the screen stays open and says to check the connection. */
    private static void assertTapFails(Activity search, GridView grid) throws Exception {
        // The toast count taken before the tap lets a new toast be seen even when an earlier toast
        // had the same text.
        int toasts = ShadowToast.shownToastCount();
        grid.performItemClick(null, 0, 0);
        // Waits for either outcome, so finishing by mistake fails on the next assertion rather
        // than by timing out.
        waitFor(() -> search.isFinishing() || ShadowToast.shownToastCount() > toasts);
        assertFalse(search.isFinishing());
        assertEquals(search.getString(R.string.msg_check_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    private static void pointAt(StandInServer standIn) {
        // Four endpoints on one base URL; the Flickr photo URL is a separate property from its API
        // URL.
        System.setProperty("flickr.api.url", standIn.baseUrl() + "/flickr/services/rest/");
        System.setProperty("flickr.photo.url", standIn.baseUrl() + "/flickr/");
        System.setProperty("pixabay.api.url", standIn.baseUrl() + "/pixabay/api/");
        System.setProperty("unsplash.api.url", standIn.baseUrl() + "/unsplash/search/photos");
    }

    /** Clicks the chooser's button and starts the search screen with the intent it sent. */
    private static Activity open(Activity chooser, int buttonId, Class<? extends Activity> screen) {
        chooser.findViewById(buttonId).performClick();
        // peek leaves the intent queued, so assertRelayed can later take it with
        // getNextStartedActivityForResult.
        Intent sent = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), sent.getComponent().getClassName());
        // The screen is built from the intent the chooser actually sent, so its extras reach the
        // screen.
        return Robolectric.buildActivity(screen, sent).setup().get();
    }

    /** Types the query into the search field, which then has the focus, and returns the search icon. */
    private static View type(Activity search, String query) {
        EditText edit = search.findViewById(R.id.edittext_search);
        // Focus is set on the field because with nothing focused the search icon asks for text
        // instead, as the empty-query test shows.
        shadowOf(search).setCurrentFocus(edit);
        edit.setText(query);
        return search.findViewById(R.id.imageview_search);
    }

    /** Waits for a grid of the given size and taps the given cell. */
    private static void pick(Activity search, int count, int position) throws Exception {
        GridView grid = search.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        // A null view is passed and the position is used as the id too; the listener works only
        // from the position.
        grid.performItemClick(null, position, position);
        // The screen finishes only after the photo is downloaded and saved, so this waits for it.
        waitFor(search::isFinishing);
    }

    private static Intent assertPicked(Activity search, String fileName, int width) {
        ShadowActivity shadow = shadowOf(search);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("path");
        // Each screen saves to a fixed file name on external storage, and decoding it checks that
        // a real image of the expected width was written there.
        assertEquals(new File(Environment.getExternalStorageDirectory(), fileName).getPath(), path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(width, saved.getWidth());
        return shadow.getResultIntent();
    }

    /** Hands the search result back to the chooser, which must return the same path and licence. */
    private static void assertRelayed(Activity chooser, Activity search, Intent result) {
        ShadowActivity shadow = shadowOf(chooser);
        // The chooser receives the search's own result intent under the request it started, and
        // must return the same path and a Licence.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(result.getStringExtra("path"), shadow.getResultIntent().getStringExtra("path"));
        assertTrue(shadow.getResultIntent().getSerializableExtra("licence") instanceof Licence);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 second deadline; the condition is tested first, so one that already holds returns
        // at once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a timeout fails with "timed out"
            // instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each round idles the main looper so results posted from other threads are delivered
            // before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Licence has setters only: its fields are read directly. */
    private static Object field(Licence licence, String name) throws Exception {
        // getDeclaredField finds only fields declared on Licence itself, not inherited ones, and
        // setAccessible lets a private field be read.
        java.lang.reflect.Field field = Licence.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(licence);
    }
}
