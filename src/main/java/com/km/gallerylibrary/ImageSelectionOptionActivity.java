/*
 * Lets the user pick one image and returns its file path to the caller. The sources are the
 * gallery tab screen, the camera, the Pixabay, Unsplash and Flickr search screens, and three
 * recent-image slots. Each screen is started with startActivityForResult under its own request
 * code, and onActivityResult passes the returned "path" extra and any "licence" extra to
 * onImageResult, which sets RESULT_OK and finishes. During onCreate, MediaStore is queried for the
 * newest images in camera-named buckets, and loadRecentImages fills the three slots from those or
 * from paths kept in RecentImagePrefs. The camera case depends on cameraImageFile being set in
 * onClickCamera, or restored from the saved instance state, before the capture result arrives.
 */
package com.km.gallerylibrary;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.km.gallerylibrary.flickr.FlickerSearchActivity;
import com.km.gallerylibrary.gallery.galleryutils.GalleryImage;
import com.km.gallerylibrary.listener.ImageListener;
import com.km.gallerylibrary.model.Licence;
import com.km.gallerylibrary.pixabay.PixabayImageSearchActivity;
import com.km.gallerylibrary.unsplash.UnsplashImageSearchActivity;
import com.km.gallerylibrary.util.RecentImagePrefs;
import com.km.repeater.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageSelectionOptionActivity extends AppCompatActivity implements ImageListener {

    /**
     * Request codes for the library screens, which onActivityResult switches on. The camera uses
     * the bare code 140, which has no field.
     */
    private final int pixabayRequestCode = 121, galleryRequestCode = 122, flickrRequestCode = 141, unsplashRequestCode = 151;
    /**
     * Target file for the camera capture. It is set in onClickCamera before launching, kept in the
     * saved instance state and read back for code 140, so the photo path comes from this field
     * rather than from the returned intent.
     */
    private File cameraImageFile;
    /**
     * List built by queryGalleryImages: up to six newest non-empty images from each camera-named
     * bucket, with buckets in name order.
     */
    private List<String> recentPaths;
    /**
     * Paths behind the three recent slots, filled by loadRecentImages; while a path is null or
     * empty, its slot's click does nothing.
     */
    private String firstRecentPath, secondRecentPath, thirdRecentPath;
    /**
     * One GalleryImage per distinct bucket display name, holding that bucket's newest image;
     * rebuilt on every queryGalleryImages call.
     */
    private ArrayList<GalleryImage> mGalleryItems;
    private ImageLoader imageLoader;
    private Toolbar toolbar;

    private ImageView recentImageView1, recentImageView2, recentImageView3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraImageFile = (File) savedInstanceState.getSerializable("cameraImageFile");
        }
        setContentView(R.layout.activity_image_selection_online);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html
                .fromHtml("<font color=\"#FFFFFF\">Select Background</font>"));
        getSupportActionBar().setTitle(R.string.msg_choosephoto);
        // imageLoader is prepared and the three ImageViews are bound before loadRecentImages,
        // which hands paths and views to it. Its MediaStore queries run here, during onCreate.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        bindRecentViews();
        loadRecentImages();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraImageFile", cameraImageFile);
    }

    private void bindRecentViews() {
        recentImageView1 = findViewById(R.id.image_view_gallery_recent1);
        recentImageView2 = findViewById(R.id.image_view_gallery_recent2);
        recentImageView3 = findViewById(R.id.image_view_gallery_recent3);
    }

    /**
     * Opens the gallery tabs with isCutSelected set; the chosen path comes back under code 122
     * without a licence.
     */
    public void onClickGallery(View view) {
        Intent i = new Intent(this, GalleryTabsPagerActivity.class);
        i.putExtra("isCutSelected", true);
        startActivityForResult(i, galleryRequestCode);
    }

    /**
     * The photo goes to a timestamped JPEG in the external storage root, for example app name
     * Picker at 12345 ms gives Picker12345.jpg. A MediaStore row whose DATA points at that path is
     * inserted first. Its content Uri is given to the camera as EXTRA_OUTPUT, with read and write
     * grants so the camera app can write through it.
     */
    public void onClickCamera(View view) {
        // Create an image file name
        // Create the File where the photo should go

        try {
            String imageFileName = getString(R.string.app_name) + System.currentTimeMillis();
            cameraImageFile = new File(Environment
                    .getExternalStorageDirectory(), imageFileName + ".jpg");
            Intent takePictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.DATA,
                        cameraImageFile.getAbsolutePath());
                values.put(MediaStore.Images.Media.MIME_TYPE,
                        "image/jpg");
                Uri capturedimageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
                getContentResolver().notifyChange(capturedimageUri, null);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        capturedimageUri);

                takePictureIntent
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // 140 is matched by the camera case in onActivityResult.
                startActivityForResult(takePictureIntent,
                        140);

                 }
        }catch(Exception ex){
            Toast.makeText(this, R.string.msg_unable_to_open_camera, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The search screens return under 121 (Pixabay), 151 (Unsplash) and 141 (Flickr), each with a
     * path and an optional Licence.
     */
    public void onClickPixabay(View view) {
        startActivityForResult(new Intent(this, PixabayImageSearchActivity.class), pixabayRequestCode);
    }

    public void onClickUnpslash(View view) {
        startActivityForResult(new Intent(this, UnsplashImageSearchActivity.class), unsplashRequestCode);
    }

    public void onClickFlickr(View view) {

        startActivityForResult(new Intent(this, FlickerSearchActivity.class), flickrRequestCode);
    }


    /**
     * Only RESULT_OK is handled, so a cancelled source leaves this screen open with nothing set.
     * For the library sources a null intent sets RESULT_CANCELED but does not finish.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent retIntent) {
        if (resultCode == RESULT_OK) {

            String path;
            switch (requestCode) {
                // Pixabay: the licence extra is cast to Licence only when it is non-null;
                // otherwise null is passed on.
                case pixabayRequestCode:

                    if (retIntent != null) {
                        path = retIntent.getStringExtra("path");
                        if (retIntent.getSerializableExtra("licence") != null) {
                            onImageResult(path, (Licence) retIntent.getSerializableExtra("licence"));
                        } else {
                            onImageResult(path, null);
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                    }

                    break;
                // Gallery screen: returns a path only, never a licence.
                case galleryRequestCode:

                    if (retIntent != null) {
                        path = retIntent.getStringExtra("path");
                        onImageResult(path, null);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    break;
                case flickrRequestCode:

                    if (retIntent != null) {
                        path = retIntent.getStringExtra("path");
                        if (retIntent.getSerializableExtra("licence") != null) {
                            onImageResult(path, (Licence) retIntent.getSerializableExtra("licence"));
                        } else {
                            onImageResult(path, null);
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                    }

                    break;
                case unsplashRequestCode:

                    if (retIntent != null) {
                        path = retIntent.getStringExtra("path");
                        if (retIntent.getSerializableExtra("licence") != null) {
                            onImageResult(path, (Licence) retIntent.getSerializableExtra("licence"));
                        } else {
                            onImageResult(path, null);
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    break;


                // Camera: the path is taken from cameraImageFile, not from retIntent, which is
                // never read in this case.
                case 140:
                    if (resultCode == RESULT_OK) {
                        path = cameraImageFile.getAbsolutePath();
                        onImageResult(path, null);
                    }
                    break;
            }
        }
    }

    /**
     * Single exit for every source and for the recent slots. It puts the path, and the licence
     * when there is one, into the result intent with RESULT_OK and closes this activity.
     */
    @Override
    public void onImageResult(String path, Licence licence) {
        Intent in = new Intent();
        in.putExtra("path", path);
        if (licence != null) in.putExtra("licence", licence);
        setResult(RESULT_OK, in);
        finish();
    }

    /**
     * Reads every external image newest first (DATE_TAKEN DESC) and keeps only the first row seen
     * for each bucket display name, so each bucket is represented by its newest image. The kept
     * items are sorted by bucket name ignoring case, then collectCameraFolderPaths turns them into
     * the recent list. Example: rows Camera(t3), Download(t2), Camera(t1) keep Camera(t3) and
     * Download(t2).
     */
    private List<String> queryGalleryImages() {
        mGalleryItems = new ArrayList<>();
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_TAKEN
        };
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC ");

        // Bucket names already seen; add returns false for a repeat, which drops that row.
        Set<String> bucketFilter = new HashSet<>();

        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                GalleryImage model = new GalleryImage();
                cursor.moveToPosition(i);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int thumbdataColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int datecode = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                String bucket = cursor.getString(bucketColumn);
                model.setTitle(bucket);
                model.setSelected(false);
                model.setImagePath(cursor.getString(dataColumn));
                // model.bucketId receives the BUCKET_ID; collectCameraFolderPaths
                // passes it to queryBucketPaths to select that bucket's images.
                model.bucketId = cursor.getString(bucketIdColumn);
                // keep only the first image of each bucket
                if (bucketFilter.add(bucket)) {
                    mGalleryItems.add(model);
                }
            }
            cursor.close();
        }

        if (mGalleryItems.size() > 0) {
            Collections.sort(mGalleryItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByBucketName((GalleryImage) lhs, (GalleryImage) rhs);
                }

                public int compareByBucketName(GalleryImage lhs, GalleryImage rhs) {
                    return (lhs.getTitle() == null ? "" : lhs.getTitle()).compareToIgnoreCase(rhs.getTitle() == null ? "" : rhs.getTitle());
                }
            });
        }
        return collectCameraFolderPaths();
    }

    /**
     * Gathers paths from buckets named camera, 100andro or 100media in any case, in the order left
     * by the name sort. Each matching bucket adds up to six paths, so two matching buckets give at
     * most twelve, and none give an empty list.
     */
    private List<String> collectCameraFolderPaths() {
        List<String> camerFolderPaths = new ArrayList<>();
        if (mGalleryItems != null) {
            for (int i = 0; i < mGalleryItems.size(); i++) {
                if ("camera".equalsIgnoreCase(mGalleryItems.get(i).getTitle()) || "100andro".equalsIgnoreCase(mGalleryItems.get(i).getTitle()) || "100media".equalsIgnoreCase(mGalleryItems.get(i).getTitle())) {
                    camerFolderPaths.addAll(queryBucketPaths(mGalleryItems.get(i).bucketId));
                }
            }
        }

        return camerFolderPaths;
    }

    /**
     * Returns up to six paths from one bucket, newest first, skipping files with zero length.
     * Example: sizes 10, 0, 5 bytes for the three newest rows yield the first and third paths. The
     * loop breaks at the first non-empty file found after six have been collected.
     */
    private Collection<? extends String> queryBucketPaths(String bucketId) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long date = cal.getTimeInMillis();
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN
        };
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{bucketId}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        List<String> bucketFileList = new ArrayList<>();

        if (cursor != null) {

            for (int i = 0; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int datecode = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                String dateString = cursor.getString(datecode);
                long dateTakenLong = cursor.getLong(datecode);
                if (!isEmptyFile(cursor, dataColumn)) {
                    Log.e("date", String.valueOf(dateString));
                    if (bucketFileList.size() < 6) {
                        bucketFileList.add(cursor.getString(dataColumn));

                    } else {
                        break;
                    }
                }
            }
            cursor.close();
        }
        return bucketFileList;
    }

    /**
     * File.length gives 0 both for an empty file and for a path that does not exist, so both count
     * as empty here.
     */
    private boolean isEmptyFile(final Cursor cursor, final int filePathIndex) {
        File file = new File(cursor.getString(filePathIndex));
        return file.length() == 0;
    }

    /**
     * Each slot prefers the path stored in RecentImagePrefs. Only when that is null or empty does
     * it take the matching entry of recentPaths, save it and show it, so a stored slot keeps its
     * path on later launches. Example: with no stored paths and two recent paths, slots one and
     * two are filled and thirdRecentPath stays null.
     */
    private void loadRecentImages() {
        recentPaths = queryGalleryImages();
        if (TextUtils.isEmpty(RecentImagePrefs.getFirstRecentImagePath(this))) {

            if (recentPaths.size() > 0) {
                firstRecentPath = recentPaths.get(0);
                RecentImagePrefs.saveFirstRecentImagePath(this, firstRecentPath);
                imageLoader.displayImage("file://" + recentPaths.get(0), recentImageView1);
            }
        } else {
            firstRecentPath = RecentImagePrefs.getFirstRecentImagePath(this);
            imageLoader.displayImage("file://" + RecentImagePrefs.getFirstRecentImagePath(this), recentImageView1);
        }
        if (TextUtils.isEmpty(RecentImagePrefs.getSecondRecentImagePath(this))) {

            if (recentPaths.size() > 1) {
                secondRecentPath = recentPaths.get(1);
                RecentImagePrefs.saveSecondRecentImagePath(this, secondRecentPath);
                imageLoader.displayImage("file://" + recentPaths.get(1), recentImageView2);
            }
        } else {
            secondRecentPath = RecentImagePrefs.getSecondRecentImagePath(this);
            imageLoader.displayImage("file://" + RecentImagePrefs.getSecondRecentImagePath(this), recentImageView2);

        }
        if (TextUtils.isEmpty(RecentImagePrefs.getThirdRecentImagePath(this))) {

            if (recentPaths.size() > 2) {
                thirdRecentPath = recentPaths.get(2);
                RecentImagePrefs.saveThirdRecentImagePath(this, thirdRecentPath);
                imageLoader.displayImage("file://" + recentPaths.get(2), recentImageView3);
            }
        } else {
            thirdRecentPath = RecentImagePrefs.getThirdRecentImagePath(this);
            imageLoader.displayImage("file://" + RecentImagePrefs.getThirdRecentImagePath(this), recentImageView3);
        }
    }

    /**
     * Has no effect until loadRecentImages has set firstRecentPath; the licence is always null for
     * recent images.
     */
    public void onClickFirstRecent(View view) {
        if (!TextUtils.isEmpty(firstRecentPath)) {
            onImageResult(firstRecentPath, null);
        }
    }

    public void onClickSecondRecent(View view) {
        if (!TextUtils.isEmpty(secondRecentPath)) {
            onImageResult(secondRecentPath, null);
        }
    }

    public void onClickThirdRecent(View view) {
        if (!TextUtils.isEmpty(thirdRecentPath)) {
            onImageResult(thirdRecentPath, null);
        }
    }

    /**
     * Home calls onBackPressed, and the super call still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
