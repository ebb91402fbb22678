/*
 * Drives GalleryTabsPagerActivity under Robolectric through its two tabs: device albums read from
 * a MediaStore images table kept in an in-memory SQLite database, and top backgrounds fetched over
 * HTTP from a StandInServer whose URL goes in the "topbackgrounds.url" system property. Each test
 * seeds rows with addImage or starts a server, opens the activity through launch, then clicks
 * through its views and checks the result code and "path" extra it finishes with. idle runs work
 * queued on the main looper, and waitFor polls for work done on other threads. setUp and tearDown
 * reset the cache, the provider, the server and the property, so no test sees another's state.
 */
package com.km.gallerylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.km.gallerylibrary.topbackground.network.TopBackgroundParser;
import com.km.gallerylibrary.util.TopBackgroundCache;
import com.km.repeater.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTabsPagerActivityTest {

    /** The device's MediaStore images table, as far as the gallery reads it and the camera source writes it. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so every new provider
            // instance starts with an empty images table and nothing is left on disk.
            db = SQLiteDatabase.create(null);
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so each insert gets a fresh id
            // without the caller supplying one; a query naming a column not listed here fails.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
                    + " bucket_id TEXT, datetaken INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: every query reads the one images table, with projection,
            // selection, arguments and sort order passed through unchanged and no grouping.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new rowid, or -1 when the insert fails, so a failed insert
            // yields a uri ending in -1 rather than an exception.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows; the tests only insert and
         * query.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Robolectric's application context, used for the content resolver, the connectivity service
     * and string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that start a server and left null otherwise, which is why tearDown checks
     * it before stopping.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        // The cache is reached through a static getInstance, so its map is reset to null before
        // each test to keep backgrounds from one test out of the next.
        TopBackgroundCache.getInstance().setTopBackgroundMap(null);
        // Registers a fresh MediaProvider under MediaStore.AUTHORITY, so resolver calls on
        // MediaStore URIs in this test reach an empty table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared so a later test in the same JVM does not read a URL of a server that has already
        // stopped.
        System.clearProperty("topbackgrounds.url");
    }

    @Test
    public void picksAnImageFromADeviceAlbum() throws Exception {
        // The two photos get distinct bucket ids, so they form two albums; only the Trips path is
        // kept, because it is the expected result.
        addImage("Camera", "1", 1, "c1.png");
        String tripPhoto = addImage("Trips", "2", 2, "t1.png");
        Activity activity = launch().get();

        RecyclerView albums = albumList(activity);
        assertEquals(2, albums.getAdapter().getItemCount());
        // The second album row must be Trips: its grid holds one image, and the final check
        // expects tripPhoto as the path.
        albums.getChildAt(1).performClick();
        // Runs what the click posted on the main looper, so the image grid is in place before
        // R.id.list is looked up.
        idle();

        RecyclerView images = (RecyclerView) activity.findViewById(R.id.list);
        assertEquals(1, images.getAdapter().getItemCount());
        images.getChildAt(0).performClick();

        // Picking an image must finish the activity with RESULT_OK and the file path in the "path"
        // extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(tripPhoto, shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void anImageWithoutBucketNameMakesAnAlbumOfItsOwn() throws Exception {
        addImage("Camera", "1", 1, "c1.png");
        // A null bucket makes addImage write the file under a folder named "null", since string
        // concatenation turns null into that text; two albums show that the unnamed image is
        // neither merged with Camera nor dropped.
        addImage(null, "0", 2, "root.png");
        assertEquals(2, albumList(launch().get()).getAdapter().getItemCount());
    }

    @Test
    public void backFromAnImageGridReturnsToTheAlbums() throws Exception {
        addImage("Camera", "1", 1, "c1.png");
        Activity activity = launch().get();
        albumList(activity).getChildAt(0).performClick();
        idle();

        // The first back leaves the image grid but keeps the activity open, and the album list
        // must be clickable again afterwards.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        albumList(activity).getChildAt(0).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.list) != null);

        // From the grid it takes two backs to finish: one returns to the albums, the second closes
        // the activity.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void picksATopBackground() throws Exception {
        server = StandInServer.start(0);
        // Set before launch, so the URL is in place from the moment the activity is created.
        System.setProperty("topbackgrounds.url", server.baseUrl() + "/topbackgrounds/top_background.json");
        ActivityController<GalleryTabsPagerActivity> controller = launch();
        Activity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();

        TabLayout categories = (TabLayout) activity.findViewById(R.id.tabs);
        // The categories fill in from background work, so waitFor polls until four tabs exist
        // before any of them is read.
        waitFor(() -> categories.getTabCount() == 4);
        assertEquals("Tajmahal", categories.getTabAt(2).getText().toString());
        GridView grid = (GridView) activity.findViewById(R.id.gridview_top_bg_images);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The pick completes off the main thread, so waitFor polls isFinishing instead of checking
        // it at once.
        waitFor(activity::isFinishing);

        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        // The background is saved as fbsource.jpg on external storage; the pixel at (24, 24) must
        // be clearly green, with green above red by more than 40, so a blank bitmap fails, and a
        // missing file makes decodeFile return null and the test throw.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "fbsource.jpg").getPath(), path);
        int pixel = BitmapFactory.decodeFile(path).getPixel(24, 24);
        assertTrue(Color.green(pixel) > Color.red(pixel) + 40);
    }

    @Test
    public void aFailedFetchReturnsNoBackgroundsOfAnEarlierOne() throws Exception {
        server = StandInServer.start(0);
        String url = server.baseUrl() + "/topbackgrounds/top_background.json";
        assertEquals(4, TopBackgroundParser.fetchTopBackgrounds(url).size());
        server.stop();
        // The same URL fetched after the server stops must give an empty list, so the four entries
        // of the first call are not handed out again.
        assertTrue(TopBackgroundParser.fetchTopBackgrounds(url).isEmpty());
    }

    @Test
    public void topBackgroundPagesOutliveASavedState() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("topbackgrounds.url", server.baseUrl() + "/topbackgrounds/top_background.json");
        ActivityController<GalleryTabsPagerActivity> controller = launch();
        // Waits until the top background grid exists, so the state saved next holds a loaded page.
        waitFor(() -> controller.get().findViewById(R.id.gridview_top_bg_images) != null);
        Bundle state = new Bundle();
        // The saved Bundle is written to a Parcel and read back, as on a real process restart, so
        // anything in the state that cannot be parcelled fails here.
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle rebuild the app's own parcelled classes.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        // A new activity gets the original intent and the restored state; only idle runs
        // afterwards, not waitFor, so the two grid items must be in place without waiting on other
        // threads.
        Activity activity = Robolectric.buildActivity(GalleryTabsPagerActivity.class, controller.getIntent())
                .setup(restored).get();
        idle();
        GridView grid = (GridView) activity.findViewById(R.id.gridview_top_bg_images);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void topBackgroundsOfflineAskToCheckTheInternet() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info means the shadow ConnectivityManager reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = launch().get();

        TextView message = (TextView) activity.findViewById(R.id.textview_msg);
        // The message may be shown from background work, so waitFor polls until it is visible; the
        // pager of top backgrounds must then be GONE.
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.lable_check_internet), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.viewpagerForTopBG).getVisibility());
    }

    private ActivityController<GalleryTabsPagerActivity> launch() {
        // Both extras are set for every test; ImageSelectionOptionActivityTest checks that the
        // chooser sends isCutSelected as true.
        Intent intent = new Intent(context, GalleryTabsPagerActivity.class)
                .putExtra("isCutSelected", true).putExtra("title", "Choose");
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // what those steps posted.
        ActivityController<GalleryTabsPagerActivity> controller =
                Robolectric.buildActivity(GalleryTabsPagerActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static RecyclerView albumList(Activity activity) {
        // The album list is taken as the first child of the layout_child_fragment container, so
        // adding a view before it in that layout breaks these lookups.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.layout_child_fragment)).getChildAt(0);
    }

    /** Writes a real PNG on external storage and adds its MediaStore row; returns its path. */
    private String addImage(String bucket, String bucketId, long dateTaken, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), bucket + "/" + name);
        file.getParentFile().mkdirs();
        // An 8 by 8 ARGB_8888 bitmap starts with every pixel zero; its content does not matter,
        // only that the file decodes as a PNG.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // The mime_type column is left null, since the row carries only the four values above.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    private static void idle() {
        // Runs every task already due on the main looper; it does not wait for work on other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTask, image loading) finish and its results reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds 50 ms apart, about 10 seconds in all; each round idles the main
        // looper so results posted from other threads get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more after the loop, so a timeout fails here rather than
        // passing silently.
        assertTrue(done.getAsBoolean());
    }
}
