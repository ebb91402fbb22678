/*
 * Builds a portrait editor that lays repeated copies of a cut-out photo over a background image.
 * Rendering waits for the first layout in which the mirror view is taller than wide.
 * prepareAndRender then reads the intent extras, decodes the background from a drawable or a
 * picked file, fits it to the measured view, and starts MirrorRenderTask. That task loads two
 * copies of the cut image, and the chosen effect method places scaled copies as stickers on the
 * view while returning the background as its base image. Choosing a new background or photo hands
 * the current selections to a fresh activity through startNextScreen.
 */
package com.km.repeater;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.adlib.ads.AdManager;
import com.km.gallerylibrary.ImageSelectionOptionActivity;
import com.km.repeater.listeners.MirrorTouchListener;
import com.km.repeater.graphics.TransformableBitmap;
import com.km.repeater.utils.BitmapCopier;
import com.km.repeater.utils.BitmapLoader;
import com.km.repeater.utils.BitmapScaler;
import com.km.repeater.utils.LoadingDialog;
import com.km.repeater.utils.SaveMirrorTask;
import com.km.repeater.view.DuplicateMirrorViewPort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MirrorTouchListener so that a touch on the mirror view closes whichever option panel
 * is open.
 */
public class DuplicateMirrorActivityPort extends AppCompatActivity implements MirrorTouchListener {

    private FloatingActionButton backgroundFab;
    private FloatingActionButton mirrorFab;
    private FloatingActionButton yourBackgroundFab;
    private View effectLayout;
    private View backgroundLayout;
    private DuplicateMirrorViewPort mirrorView;
    /**
     * Set only in the layout callback, and only once the view is taller than wide; the effect
     * methods use these values to centre their rectangles, so they are still zero before that
     * callback runs.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * True when the background comes from a bundled drawable and false when it comes from a
     * decoded photo; startNextScreen forwards it as "isFromResource".
     */
    private boolean fromResource;
    /**
     * Path of the cut image from the "path" extra; it is loaded as mainBitmapCopy and forwarded
     * unchanged to the next screen.
     */
    String originalPath;
    /**
     * Set to the same value as originalPath in validateInputPaths; the render task loads it as
     * mainBitmap.
     */
    private String selectedPath;
    /**
     * Written by decodeScaledBitmap from the EXIF orientation; it is 0, 90, 180 or 270.
     */
    private int rotationDegrees;
    /**
     * Background fitted to the canvas; every render reads it on the worker thread, and onDestroy
     * is the only place that recycles it.
     */
    private Bitmap sourceBitmap;
    /**
     * Held so onDestroy can cancel a photo decode that is still running.
     */
    private AsyncTask<String, Integer, Bitmap> loadTask;
    /**
     * The most recent render; onDestroy cancels it and checks its status before recycling
     * sourceBitmap.
     */
    private AsyncTask<String, Long, Bitmap> renderTask;
    /**
     * Path most recently passed to loadImage; startNextScreen forwards it as "image_path", which
     * prepareAndRender reads in photo mode.
     */
    private String imagePath;
    /**
     * Drawable used as the background in resource mode; overwritten by the background buttons and
     * by the "bdId" extra.
     */
    int backgroundId = R.drawable.background_1_landscape;
    /**
     * One of the three effect button ids, which the render task switches on; any other value
     * produces no rendered bitmap.
     */
    int mirrorId = R.id.effect2; // default
    private final int REQUEST_PICK = 201;
    /**
     * Path returned by the picker; prepareAndRender also stores the "image_path" extra here before
     * decoding it.
     */
    private String pickedPath;
    /**
     * Base image currently shown by the view; showResult recycles it only after a newer bitmap has
     * replaced it.
     */
    private Bitmap renderedBitmap;
    /**
     * Start from the display metrics in computeDisplaySize and are then replaced by the measured
     * view size in the layout callback.
     */
    private int viewWidth;
    private int viewHeight;     // Display related metadata

    /**
     * Sets up the toolbar and the three option buttons, then defers all bitmap work until the
     * mirror view has a measured size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_mirror_port);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Gives the view size an estimate from the display before any measurement exists.
        computeDisplaySize(getResources());

        backgroundFab = findViewById(R.id.fabBGBackground);
        backgroundFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        backgroundFab.setImageResource(R.drawable.texture_background);

        mirrorFab = findViewById(R.id.fabMirror);
        mirrorFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        mirrorFab.setImageResource(R.drawable.mirrors);

        yourBackgroundFab = findViewById(R.id.fab_your_background);
        yourBackgroundFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        yourBackgroundFab.setImageResource(R.drawable.ic_your_photo);

        effectLayout = findViewById(R.id.layout_mirror_effect);
        backgroundLayout = findViewById(R.id.layout_mirror_backgrounds);
        mirrorView = findViewById(R.id.duplicate_mirror_view);
        mirrorView.setMirrorViewTouchListener(this);

        // The listener stays registered through layouts that are wider than tall and is removed
        // only on the first portrait-shaped pass. This makes prepareAndRender run once, with
        // canvasWidth and canvasHeight already set.
        mirrorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewWidth = mirrorView.getMeasuredWidth();
                viewHeight = mirrorView.getMeasuredHeight();
                if (viewHeight > viewWidth) {

                    canvasWidth = viewWidth;
                    canvasHeight = viewHeight;

                    // No longer need any layout notifications
                    mirrorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    prepareAndRender();
                }
            }
        });
        // An ad may be shown on entry, on the home button and on a final back press, whenever the
        // ad library reports one as ready.
        if (AdManager.isAdReady(getApplication())) {

            AdManager.showAd();
        }
    }

    /**
     * Copies the "path" extra into both path fields. A null path or a missing file ends the
     * activity, and the caller checks isFinishing before going on.
     */
    private void validateInputPaths() {
        originalPath = getIntent().getStringExtra("path");
        selectedPath = originalPath;

        if (originalPath == null || selectedPath == null || !new File(originalPath).exists() || !new File(selectedPath).exists()) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_duplicate_mirror, menu);
        return true;
    }

    /**
     * Save draws the view as it stands now, stickers included, into a bitmap and hands it to
     * SaveMirrorTask; any exception is printed and the editor stays open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            try {
                new SaveMirrorTask(this, captureMirrorView(), false, false).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == android.R.id.home) {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            finish();
        }

        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Highlights only the background button, hides the effect panel, and toggles the background
     * panel, so a second tap closes it.
     */
    public void onClickBackgrounds(View view) {
        backgroundFab.setImageResource(R.drawable.texture_background_selected);
        backgroundFab.setSelected(true);
        yourBackgroundFab.setSelected(false);
        yourBackgroundFab.setImageResource(R.drawable.ic_your_photo);
        mirrorFab.setImageResource(R.drawable.mirrors);
        mirrorFab.setSelected(false);
        effectLayout.setVisibility(View.GONE);
        if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        } else {
            backgroundLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of onClickBackgrounds: highlights only the mirror button, toggles the effect panel
     * and always hides the background panel.
     */
    public void onClickMirrors(View view) {
        backgroundFab.setImageResource(R.drawable.texture_background);
        backgroundFab.setSelected(false);
        yourBackgroundFab.setSelected(false);
        yourBackgroundFab.setImageResource(R.drawable.ic_your_photo);
        mirrorFab.setImageResource(R.drawable.mirrors_selected);
        mirrorFab.setSelected(true);
        if (effectLayout.getVisibility() == View.VISIBLE) {
            effectLayout.setVisibility(View.GONE);
        } else {
            effectLayout.setVisibility(View.VISIBLE);
        }
        backgroundLayout.setVisibility(View.GONE);
    }

    /**
     * The first back press only closes open panels; the activity is left only when neither panel
     * is visible.
     */
    @Override
    public void onBackPressed() {
        if (backgroundLayout.getVisibility() == View.VISIBLE || effectLayout.getVisibility() == View.VISIBLE) {
            effectLayout.setVisibility(View.GONE);
            backgroundLayout.setVisibility(View.GONE);
        } else {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            super.onBackPressed();
        }
    }

    /**
     * A background button stores its drawable and reopens the editor through startNextScreen with
     * portraitActivity false, so DuplicateMirrorActivity opens and this instance finishes. An
     * effect button stores its id and renders again in place, and the render clears the current
     * stickers first. In every case all three buttons end up unselected.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bg1:
                backgroundId = R.drawable.background_1_landscape;
                fromResource = true;
                startNextScreen(fromResource, false);
                break;
            case R.id.bg2:
                backgroundId = R.drawable.background_2_landscape;
                fromResource = true;
                startNextScreen(fromResource, false);
                break;
            case R.id.bg3:
                backgroundId = R.drawable.background_3_landscape;
                fromResource = true;
                startNextScreen(fromResource, false);
                break;
            case R.id.bg4:
                backgroundId = R.drawable.background_4_landscape;
                fromResource = true;
                startNextScreen(fromResource, false);
                break;
            case R.id.effect1:
                mirrorId = R.id.effect1;
                // Each new task replaces the reference, so onDestroy sees only the latest render.
                renderTask = new MirrorRenderTask().execute();
                break;
            case R.id.effect2:
                mirrorId = R.id.effect2;
                renderTask = new MirrorRenderTask().execute();
                break;
            case R.id.effect3:
                mirrorId = R.id.effect3;
                renderTask = new MirrorRenderTask().execute();
                break;
        }
        backgroundFab.setImageResource(R.drawable.texture_background);
        mirrorFab.setImageResource(R.drawable.mirrors);
        yourBackgroundFab.setImageResource(R.drawable.ic_your_photo);
        backgroundFab.setSelected(false);
        mirrorFab.setSelected(false);
        yourBackgroundFab.setSelected(false);
    }

    /**
     * Called by the view when it is touched.
     */
    @Override
    public void onMirrorTouch() {
        hideOpenPanels();
    }

    /**
     * The decode task is cancelled with interruption. The render is cancelled without
     * interruption, so a render already drawing finishes its work.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (renderTask != null) {
            renderTask.cancel(false);
        }
        // The source is recycled here because the render task reads sourceBitmap and no other
        // owner releases it. A render that has started keeps drawing it, so then it is left to the
        // garbage collector.
        if (sourceBitmap != null && (renderTask == null || renderTask.getStatus() == AsyncTask.Status.FINISHED)) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        // Requests a collection after the large bitmaps are released.
        System.gc();
        super.onDestroy();
    }


    /**
     * Decodes a picked photo off the UI thread while a loading dialog is shown, then reopens the
     * editor with that photo as the background. A failed decode shows a message and closes the
     * editor.
     */
    private void loadImage(String path) {
        imagePath = path;
        loadTask = new AsyncTask<String, Integer, Bitmap>() {
            LoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                loadingDialog = new LoadingDialog(DuplicateMirrorActivityPort.this);
            }

            @Override
            protected Bitmap doInBackground(String... args) {
                return loadBitmap(args);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            protected Bitmap loadBitmap(String... args) {
                Bitmap bitmap = null;
                try {
                    // Any decode exception is caught so that a null bitmap reaches showBitmap
                    // instead of crashing the worker.
                    bitmap = decodeScaledBitmap(args[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void showBitmap(Bitmap bitmap) {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
                if (bitmap != null) {
                    sourceBitmap = bitmap;
                    fromResource = false;
                    // The editor class is chosen from the decoded, rotated size. A 4000x3000 photo
                    // is wider than tall and opens DuplicateMirrorActivity, while a 3000x4000 or
                    // square photo reopens this class.
                    if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
                        startNextScreen(fromResource, false);
                    } else {
                        startNextScreen(fromResource, true);
                    }
                } else {
                    Toast.makeText(DuplicateMirrorActivityPort.this, getString(R.string.msg_unable_to_load_photo), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        loadTask.execute(path);
    }

    /**
     * Decodes a file in two passes: the first reads only its bounds to pick a power-of-two sample
     * size, and the second decodes the pixels at that size. The result is then rotated by the EXIF
     * orientation, so it may hold a swapped width and height.
     */
    private Bitmap decodeScaledBitmap(String imagePath) {

        int displayWidth = 0;
        int displayHeight = 0;

        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        // Decode with inJustDecodeBounds = true, to get the original size of the Bitmap
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only outWidth and outHeight and returns no
        // pixels.
        BitmapFactory.decodeFile(imagePath, decodeOptions);

        rotationDegrees = 0;   // clearing the rotation
        // find the rotation degree from the EXIF metadata
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // A missing tag reads as 1, the normal orientation, and flips or other values leave
            // rotationDegrees at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationDegrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationDegrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationDegrees = 270;
            }
        } catch (IOException ex) {
            // without EXIF data the image is left unrotated
        }

        // Calculate and set inSampleSize
        int inSampleSize = 1;
        // Halving stops once either half would fall below the display's shorter side. For a
        // 1080x1920 display and a 4000x3000 file, one pass gives 2000x1500 and inSampleSize 2; the
        // next pass would give 1000, which is below 1080, so the loop stops there.
        int cropSize = Math.min(displayWidth, displayHeight);
        while ((decodeOptions.outWidth / 2 >= cropSize) && (decodeOptions.outHeight / 2 >= cropSize)) {
            decodeOptions.outWidth /= 2;
            decodeOptions.outHeight /= 2;
            inSampleSize *= 2;
        }
        // Fresh options clear inJustDecodeBounds, so the second decode returns pixels.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;

        // Decode Bitmap with inSampleSize set
        Bitmap sampledBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);

        // Rotate the Bitmap to match the source
        if (rotationDegrees != 0) {
            // Rotating after sampling works on the smaller bitmap; a 90 or 270 degree turn swaps
            // its width and height.
            Matrix sourceToDisplay = new Matrix();
            sourceToDisplay.postRotate(rotationDegrees);
            Bitmap rotatedBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, sampledBitmap.getWidth(), sampledBitmap.getHeight(), sourceToDisplay, true);
            // The sampled bitmap is released once the rotated copy exists, so only one full-size
            // image is kept.
            sampledBitmap.recycle();
            sampledBitmap = rotatedBitmap;
        }
        return sampledBitmap;
    }

    /**
     * The picker answers through onActivityResult under REQUEST_PICK with a "path" extra.
     */
    private void launchImagePicker() {
        Intent i = new Intent(this, ImageSelectionOptionActivity.class);
        i.putExtra("isCutSelected", false);
        i.putExtra("title", getString(R.string.title_for_paste));
        startActivityForResult(i, REQUEST_PICK);
    }

    /**
     * Only a successful result for REQUEST_PICK that carries an intent starts a load; a cancel
     * leaves the editor unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK) {
                if (intent != null) {
                    try {
                        pickedPath = intent.getStringExtra("path");
                        loadImage(pickedPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Highlights the photo button, closes both panels and opens the picker.
     */
    public void onClickYourBackgrounds(View view) {
        yourBackgroundFab.setSelected(true);
        yourBackgroundFab.setImageResource(R.drawable.ic_your_photo_selected);
        backgroundFab.setImageResource(R.drawable.texture_background);
        mirrorFab.setImageResource(R.drawable.mirrors);
        mirrorFab.setSelected(false);
        backgroundFab.setSelected(false);
        effectLayout.setVisibility(View.GONE);
        backgroundLayout.setVisibility(View.GONE);
        launchImagePicker();
    }

    /**
     * The longer display side becomes the width in landscape and the shorter side in any other
     * orientation. For metrics of 1080x1920 in portrait, viewWidth is 1080 and viewHeight is 1920.
     */
    private void computeDisplaySize(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();

        viewWidth =
                (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                        Math.max(metrics.widthPixels, metrics.heightPixels) :
                        Math.min(metrics.widthPixels, metrics.heightPixels);
        viewHeight =
                (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                        Math.min(metrics.widthPixels, metrics.heightPixels) :
                        Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Lays out nine slots in two facing rows. Original slots walk right from 10% of the width and
     * mirror slots walk left from 90%, with heights falling from 80% to 40% of the background. The
     * whole set shrinks until its total width fits. Each slot is then filled with a scaled copy of
     * the cut and added to the view as a sticker. Only the background is drawn into the returned
     * bitmap, and all the input cut bitmaps are recycled.
     */
    public Bitmap renderEffect1(Bitmap backgroundBitmap, Bitmap mainBitmap, Bitmap mainBitmapCopy) {

        Rect backgroundRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        Rect mainBitmapRect = new Rect(0, 0, mainBitmapCopy.getWidth(), mainBitmapCopy.getHeight());
        // Each slot keeps the cut's aspect ratio. A 400x600 cut gives about 0.667, so on a
        // 1600-pixel-high background the first slot is 1280 high and about 853 wide.
        float mainRatio = (float) mainBitmapRect.width() / mainBitmapRect.height();

        float mirror1Height = backgroundRect.height() * 0.8f;
        float mirror2Height = backgroundRect.height() * 0.70f;
        float mirror3Height = backgroundRect.height() * 0.60f;
        float mirror4Height = backgroundRect.height() * 0.50f;
        float mirror5Height = backgroundRect.height() * 0.40f;

        float mirror1Width = mainRatio * mirror1Height;
        float mirror2Width = mainRatio * mirror2Height;
        float mirror3Width = mainRatio * mirror3Height;
        float mirror4Width = mainRatio * mirror4Height;
        float mirror5Width = mainRatio * mirror5Height;

        Rect original1 = new Rect(0, 0, (int) mirror1Width, (int) mirror1Height);
        Rect original2 = new Rect(0, 0, (int) mirror2Width, (int) mirror2Height);
        Rect original3 = new Rect(0, 0, (int) mirror3Width, (int) mirror3Height);
        Rect original4 = new Rect(0, 0, (int) mirror4Width, (int) mirror4Height);
        Rect original5 = new Rect(0, 0, (int) mirror5Width, (int) mirror5Height);

        Rect mirror1 = new Rect(0, 0, (int) mirror1Width, (int) mirror1Height);
        Rect mirror2 = new Rect(0, 0, (int)mirror2Width, (int)mirror2Height);
        Rect mirror3 = new Rect(0, 0, (int)mirror3Width, (int)mirror3Height);
        Rect mirror4 = new Rect(0, 0, (int)mirror4Width, (int)mirror4Height);
        Rect mirror5 = new Rect(0, 0, (int)mirror5Width, (int)mirror5Height);

        // offsetTo takes the rect at its origin, so subtracting centerX puts the slot's centre on
        // the target x. The first slot rests on the bottom edge, and each later slot is centred
        // vertically on it. With a 1080 width, a slot 853 wide centred at 108 starts at -318 and
        // runs past the left edge.
        original1.offsetTo((int) (backgroundRect.width() * 0.1f) - original1.centerX(), backgroundRect.height() - original1.height());
        original2.offsetTo((int) (backgroundRect.width() * 0.2f) - original2.centerX(), original1.centerY() - original2.centerY());
        original3.offsetTo((int) (backgroundRect.width() * 0.3f) - original3.centerX(), original1.centerY() - original3.centerY());
        original4.offsetTo((int) (backgroundRect.width() * 0.4f) - original4.centerX(), original1.centerY() - original4.centerY());
        original5.offsetTo((int) (backgroundRect.width() * 0.5f) - original5.centerX(), original1.centerY() - original5.centerY());

        // Right-hand row placed at the mirrored fractions; mirror5 shares the 50% centre line.
        mirror1.offsetTo((int) (backgroundRect.width() * 0.9f) - mirror1.centerX(), backgroundRect.height() - mirror1.height());
        mirror2.offsetTo((int) (backgroundRect.width() * 0.8f) - mirror2.centerX(), mirror1.centerY() - mirror2.centerY());
        mirror3.offsetTo((int) (backgroundRect.width() * 0.7f) - mirror3.centerX(), mirror1.centerY() - mirror3.centerY());
        mirror4.offsetTo((int) (backgroundRect.width() * 0.6f) - mirror4.centerX(), mirror1.centerY() - mirror4.centerY());
        mirror5.offsetTo((int) (backgroundRect.width() * 0.5f) - mirror5.centerX(), mirror1.centerY() - mirror5.centerY());

        List<Rect> rectList = new ArrayList<>();
        rectList.add(original1);
        rectList.add(mirror1);
        rectList.add(original2);
        rectList.add(mirror2);
        rectList.add(original3);
        rectList.add(mirror3);
        rectList.add(original4);
        rectList.add(mirror4);
        rectList.add(mirror5);

        // Each pair of slots has the same height and therefore the same width, so this sum counts
        // each of the first four widths twice and the fifth width once.
        float widthToBeOccupied = mirror1Width + mirror2Width + mirror3Width + mirror4Width + mirror5Width + mirror1Width + mirror2Width + mirror3Width + mirror4Width;
        if (widthToBeOccupied > backgroundRect.width()) {
            // Each pass scales every slot by 0.98 about its bottom centre, keeping bottoms and
            // centres in place, and then re-sums the truncated widths. A total of 4000 against a
            // 1080 width needs about 65 passes, because 0.98 raised to the 65th power is roughly
            // 0.27.
            while (widthToBeOccupied > backgroundRect.width()) {
                widthToBeOccupied = 0f;
                for (Rect rect : rectList) {
                    RectF rectF = new RectF(rect);
                    Matrix m = new Matrix();
                    m.postScale(0.98f, 0.98f, rect.centerX(), rect.bottom);
                    m.mapRect(rectF);
                    rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                    widthToBeOccupied = widthToBeOccupied + rect.width();
                }
            }
        }

        // Moves the layout from background coordinates to canvas coordinates by centring the
        // background on the canvas; the offset is zero on any axis where the two sizes match.
        int canvasXOffset = (canvasWidth / 2) - (backgroundRect.width() / 2);
        int canvasYOffset = (canvasHeight / 2) - (backgroundRect.height() / 2);

        for (Rect rect : rectList) {
            rect.offset(canvasXOffset, canvasYOffset);
        }

        // finalBitmap supplies the mirror-side copies, and mainBitmapCopy supplies the
        // original-side copies.
        Bitmap finalBitmap = BitmapCopier.copy(mainBitmapCopy);
        Bitmap finalMainBitmap = BitmapCopier.copy(mainBitmap);
        // Receives only the background; this is the base image the view shows under the stickers.
        Bitmap newBitmap = Bitmap.createBitmap(backgroundRect.width(), backgroundRect.height(), Bitmap.Config.ARGB_8888);

        // draw the background first
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
        Bitmap scaledMirrorBitmap;
        Bitmap scaledBitmap;

        // Slots are added from the smallest to the largest, so the largest pair is added last.
        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror5.width(), mirror5.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror5);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original4.width(), original4.height(), true);
        addMirrorSticker(scaledBitmap, original4);

        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror4.width(), mirror4.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror4);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original3.width(), original3.height(), true);
        addMirrorSticker(scaledBitmap, original3);

        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror3.width(), mirror3.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror3);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original2.width(), original2.height(), true);
        addMirrorSticker(scaledBitmap, original2);

        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror2.width(), mirror2.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror2);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original1.width(), original1.height(), true);
        addMirrorSticker(scaledBitmap, original1);

        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror1.width(), mirror1.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror1);

        // All cut bitmaps are released once scaling is done, so callers must pass bitmaps they no
        // longer need. The background is kept because it is sourceBitmap and later renders reuse
        // it.
        mainBitmapCopy.recycle();
        finalBitmap.recycle();
        mainBitmap.recycle();
        finalMainBitmap.recycle();

        return newBitmap;
    }

    /**
     * Lays out five slots: a large original at 15% of the width and a large mirror at 85%, both
     * resting on the bottom edge, plus a small centred original and two medium slots at 30% and
     * 70%. The middle slots are centred vertically on the left large slot. The shrink, offset,
     * sticker and recycle steps match renderEffect1.
     */
    public Bitmap renderEffect2(Bitmap backgroundBitmap, Bitmap mainBitmap, Bitmap mainBitmapCopy) {

        Rect backgroundRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        Rect mainBitmapRect = new Rect(0, 0, mainBitmapCopy.getWidth(), mainBitmapCopy.getHeight());
        float mainRatio = (float) mainBitmapRect.width() / mainBitmapRect.height();

        float original1Height = backgroundRect.height() * 0.3f;
        float original2Height = backgroundRect.height() * 0.5f;
        float original3Height = backgroundRect.height() * 0.7f;
        float mirror1Height = backgroundRect.height() * 0.50f;
        float mirror2Height = backgroundRect.height() * 0.70f;

        float original1Width = mainRatio * original1Height;
        float original2Width = mainRatio * original2Height;
        float original3Width = mainRatio * original3Height;
        float mirror1Width = mainRatio * mirror1Height;
        float mirror2Width = mainRatio * mirror2Height;

        Rect original1 = new Rect(0, 0, (int) original1Width, (int) original1Height);
        Rect original2 = new Rect(0, 0, (int) original2Width, (int) original2Height);
        Rect original3 = new Rect(0, 0, (int) original3Width, (int) original3Height);
        Rect mirror1 = new Rect(0, 0, (int) mirror1Width, (int) mirror1Height);
        Rect mirror2 = new Rect(0, 0, (int) mirror2Width, (int) mirror2Height);

        // The two large slots are placed first because the others align with original3's vertical
        // centre.
        original3.offsetTo((int) (backgroundRect.width() * 0.15f) - original3.centerX(), backgroundRect.height() - original3.height());
        mirror2.offsetTo((int) (backgroundRect.width() * 0.85f) - mirror2.centerX(), backgroundRect.height() - mirror2.height());
        original1.offsetTo(backgroundRect.centerX() - original1.centerX(), original3.centerY() - original1.centerY());
        original2.offsetTo((int) (backgroundRect.width() * 0.3f) - original2.centerX(), original3.centerY() - original2.centerY());
        mirror1.offsetTo((int) (backgroundRect.width() * 0.7f) - mirror1.centerX(), original3.centerY() - mirror1.centerY());

        List<Rect> rectList = new ArrayList<>();
        rectList.add(original3);
        rectList.add(mirror2);
        rectList.add(original1);
        rectList.add(mirror1);
        rectList.add(original2);

        // The starting total is built from the original widths only. After the first pass, the
        // loop sums the five actual rectangles.
        float widthToBeOccupied = original3Width + original1Width + original2Width + original3Width + original2Width + original1Width;
        if (widthToBeOccupied > backgroundRect.width()) {
            while (widthToBeOccupied > backgroundRect.width()) {
                widthToBeOccupied = 0f;
                for (Rect rect : rectList) {
                    RectF rectF = new RectF(rect);
                    Matrix m = new Matrix();
                    m.postScale(0.98f, 0.98f, rect.centerX(), rect.bottom);
                    m.mapRect(rectF);
                    rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                    widthToBeOccupied = widthToBeOccupied + rect.width();
                }
            }
        }

        int canvasXOffset = (canvasWidth / 2) - (backgroundRect.width() / 2);
        int canvasYOffset = (canvasHeight / 2) - (backgroundRect.height() / 2);

        for (Rect rect : rectList) {
            rect.offset(canvasXOffset, canvasYOffset);
        }

        Bitmap finalBitmap = BitmapCopier.copy(mainBitmapCopy);
        Bitmap finalMainBitmap = BitmapCopier.copy(mainBitmap);
        Bitmap newBitmap = Bitmap.createBitmap(backgroundRect.width(), backgroundRect.height(), Bitmap.Config.ARGB_8888);

        // draw the background first
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
        Bitmap scaledMirrorBitmap;
        Bitmap scaledBitmap;

        // Added from the smallest centre slot out to the two large slots, so the large ones come
        // last.
        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original1.width(), original1.height(), true);
        addMirrorSticker(scaledBitmap, original1);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original2.width(), original2.height(), true);
        addMirrorSticker(scaledBitmap, original2);

        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror1.width(), mirror1.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror1);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original3.width(), original3.height(), true);
        addMirrorSticker(scaledBitmap, original3);

        scaledMirrorBitmap = Bitmap.createScaledBitmap(finalBitmap, mirror2.width(), mirror2.height(), true);
        addMirrorSticker(scaledMirrorBitmap, mirror2);


        mainBitmapCopy.recycle();
        finalBitmap.recycle();
        mainBitmap.recycle();
        finalMainBitmap.recycle();

        return newBitmap;

    }

    /**
     * Uses only the unmirrored cut: six copies whose heights fall from 80% to 30% of the
     * background. Their centres run from 10% to 65% of the width, so neighbouring copies overlap.
     * The shrink and offset steps match the other effects, and both input cut bitmaps are recycled
     * at the end.
     */
    public Bitmap renderEffect3(Bitmap backgroundBitmap, Bitmap mainBitmap, Bitmap mainBitmapCopy) {

        Rect backgroundRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        Rect mainBitmapRect = new Rect(0, 0, mainBitmapCopy.getWidth(), mainBitmapCopy.getHeight());
        float mainRatio = (float) mainBitmapRect.width() / mainBitmapRect.height();

        float original1Height = backgroundRect.height() * 0.8f;
        float original2Height = backgroundRect.height() * 0.70f;
        float original3Height = backgroundRect.height() * 0.60f;
        float original4Height = backgroundRect.height() * 0.50f;
        float original5Height = backgroundRect.height() * 0.40f;
        float original6Height = backgroundRect.height() * 0.30f;

        float original1Width = mainRatio * original1Height;
        float original2Width = mainRatio * original2Height;
        float original3Width = mainRatio * original3Height;
        float original4Width = mainRatio * original4Height;
        float original5Width = mainRatio * original5Height;
        float original6Width = mainRatio * original6Height;

        Rect original1 = new Rect(0, 0, (int) original1Width, (int) original1Height);
        Rect original2 = new Rect(0, 0, (int) original2Width, (int) original2Height);
        Rect original3 = new Rect(0, 0, (int) original3Width, (int) original3Height);
        Rect original4 = new Rect(0, 0, (int) original4Width, (int) original4Height);
        Rect original5 = new Rect(0, 0, (int) original5Width, (int) original5Height);
        Rect original6 = new Rect(0, 0, (int) original6Width, (int) original6Height);

        // The largest copy rests on the bottom edge, and the rest are centred vertically on it
        // with narrowing gaps: 27%, 42%, 53%, 60% and 65% of the width.
        original1.offsetTo((int) (backgroundRect.width() * 0.1f) - original1.centerX(), backgroundRect.height() - original1.height());
        original2.offsetTo((int) (backgroundRect.width() * 0.27f) - original2.centerX(), original1.centerY() - original2.centerY());
        original3.offsetTo((int) (backgroundRect.width() * 0.42f) - original3.centerX(), original1.centerY() - original3.centerY());
        original4.offsetTo((int) (backgroundRect.width() * 0.53f) - original4.centerX(), original1.centerY() - original4.centerY());
        original5.offsetTo((int) (backgroundRect.width() * 0.6f) - original5.centerX(), original1.centerY() - original5.centerY());
        original6.offsetTo((int) (backgroundRect.width() * 0.65f) - original6.centerX(), original1.centerY() - original6.centerY());

        List<Rect> rectList = new ArrayList<>();
        rectList.add(original1);
        rectList.add(original2);
        rectList.add(original3);
        rectList.add(original4);
        rectList.add(original5);
        rectList.add(original6);

        float widthToBeOccupied = original1Width + original2Width + original3Width + original4Width + original5Width + original6Width;
        if (widthToBeOccupied > backgroundRect.width()) {
            while (widthToBeOccupied > backgroundRect.width()) {
                widthToBeOccupied = 0f;
                for (Rect rect : rectList) {
                    RectF rectF = new RectF(rect);
                    Matrix m = new Matrix();
                    m.postScale(0.98f, 0.98f, rect.centerX(), rect.bottom);
                    m.mapRect(rectF);
                    rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                    widthToBeOccupied = widthToBeOccupied + rect.width();
                }
            }
        }

        int canvasXOffset = (canvasWidth / 2) - (backgroundRect.width() / 2);
        int canvasYOffset = (canvasHeight / 2) - (backgroundRect.height() / 2);

        for (Rect rect : rectList) {
            rect.offset(canvasXOffset, canvasYOffset);
        }

        Bitmap newBitmap = Bitmap.createBitmap(backgroundRect.width(), backgroundRect.height(), Bitmap.Config.ARGB_8888);
        // draw the background first
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
        Bitmap scaledBitmap;


        // Added from the smallest to the largest copy.
        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original6.width(), original6.height(), true);
        addMirrorSticker(scaledBitmap, original6);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original5.width(), original5.height(), true);
        addMirrorSticker(scaledBitmap, original5);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original4.width(), original4.height(), true);
        addMirrorSticker(scaledBitmap, original4);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original3.width(), original3.height(), true);
        addMirrorSticker(scaledBitmap, original3);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original2.width(), original2.height(), true);
        addMirrorSticker(scaledBitmap, original2);

        scaledBitmap = Bitmap.createScaledBitmap(mainBitmapCopy, original1.width(), original1.height(), true);
        addMirrorSticker(scaledBitmap, original1);

        mainBitmapCopy.recycle();
        mainBitmap.recycle();

        return newBitmap;

    }

    /**
     * Wraps a scaled copy in a TransformableBitmap with an accent-coloured frame and a close
     * handle, then adds it to the view at the given rectangle.
     */
    private void addMirrorSticker(Bitmap bitmap, final Rect original) {
        final TransformableBitmap stickerBitmap = new TransformableBitmap(bitmap, getResources());
        stickerBitmap.setFrameColor(ContextCompat.getColor(this, R.color.colorAccent));
        stickerBitmap.setRightHandleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_close_normal));
        // The effect methods call this on the render's worker thread; the view's stickers change
        // only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mirrorView.addImage(stickerBitmap);
                // setLastImageBounds positions the image added just before it, so these two calls
                // must stay together and in this order.
                mirrorView.setLastImageBounds(DuplicateMirrorActivityPort.this, original);
            }
        });
    }

    /**
     * Draws the view at its current on-screen size into a new ARGB_8888 bitmap; a view that is not
     * yet laid out has zero size here.
     */
    private Bitmap captureMirrorView() {
        Bitmap bitmap = Bitmap.createBitmap(mirrorView.getWidth(), mirrorView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mirrorView.draw(canvas);
        return bitmap;
    }

    /**
     * Closes both option panels; used when the mirror view is touched.
     */
    private void hideOpenPanels() {
        if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        }
        if (effectLayout.getVisibility() == View.VISIBLE) {
            effectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs one render. Before the work starts it shows a dialog and clears the view's stickers.
     * The worker loads both cut copies and dispatches on mirrorId, and the result replaces the
     * view's base image.
     */
    private class MirrorRenderTask extends AsyncTask<String, Long, Bitmap> {
        LoadingDialog progress;

        @Override
        protected Bitmap doInBackground(String... args) {
            return renderInBackground(args);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(DuplicateMirrorActivityPort.this);
            mirrorView.clearImages();
            super.onPreExecute();
        }

        protected Bitmap renderInBackground(String... args) {
            Bitmap bitmap = null;
            // sourceBitmap is shared with later renders and is not recycled here.
            Bitmap backgroundBitmap = sourceBitmap;
            // Both copies of the cut are requested at half the background size.
            int width = backgroundBitmap.getWidth() / 2;
            int height = backgroundBitmap.getHeight() / 2;
            Bitmap mainBitmap = BitmapLoader.loadBitmap(DuplicateMirrorActivityPort.this, width, height, false, Uri.fromFile(new File(selectedPath)), null);
            Bitmap mainBitmapCopy = BitmapLoader.loadBitmap(DuplicateMirrorActivityPort.this, width, height, false, Uri.fromFile(new File(originalPath)), null);
            // An unknown mirrorId leaves bitmap null, so showResult keeps the previous base image.
            switch (mirrorId) {
                case R.id.effect1:
                    bitmap = renderEffect1(backgroundBitmap, mainBitmap, mainBitmapCopy);
                    break;
                case R.id.effect2:
                    bitmap = renderEffect2(backgroundBitmap, mainBitmap, mainBitmapCopy);
                    break;
                case R.id.effect3:
                    bitmap = renderEffect3(backgroundBitmap, mainBitmap, mainBitmapCopy);
                    break;
            }
            return bitmap;
        }

        protected void showResult(Bitmap bitmap) {
            progress.dismissDialog();
            if (bitmap != null) {
                // The previous base image is recycled only after a new one has arrived, so a
                // failed render never leaves the view without one.
                if (renderedBitmap != null && !renderedBitmap.isRecycled()) {
                    renderedBitmap.recycle();
                    renderedBitmap = null;
                }
                System.gc();
                renderedBitmap = bitmap;
                mirrorView.setBitmap(renderedBitmap);
            }
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Runs once from the layout callback, after the canvas size is known. It reads the extras
     * written by startNextScreen, builds sourceBitmap, and starts the first render.
     */
    private void prepareAndRender() {
        validateInputPaths();
        // validateInputPaths may already have called finish; returning here avoids decoding for an
        // activity that is closing.
        if (isFinishing()) {
            return;
        }
        fromResource = getIntent().getBooleanExtra("isFromResource", true);
        // Without the extra, effect2 is used, matching the field's default.
        mirrorId = getIntent().getIntExtra("mirrorId", R.id.effect2);
        if (fromResource) {
            backgroundId = getIntent().getIntExtra("bdId", R.drawable.background_1_landscape);
            // Resource mode uses the chosen background drawable as the source. Otherwise the
            // picked file is decoded, and a failure ends the editor.
            sourceBitmap = BitmapFactory.decodeResource(getResources(), backgroundId);
        } else {
            pickedPath = getIntent().getStringExtra("image_path");
            try {
                sourceBitmap = decodeScaledBitmap(pickedPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sourceBitmap == null) {
                Toast.makeText(this, getString(R.string.msg_unable_to_load_photo), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // The source is fitted to the measured canvas, so every effect lays out against the view's
        // real size.
        sourceBitmap = BitmapScaler.scaleBitmap(sourceBitmap, canvasWidth, canvasHeight, BitmapScaler.ScaleType.FIT);
        renderTask = new MirrorRenderTask().execute();
    }

    /**
     * Reopens the editor with the current selections under the same extra keys that
     * prepareAndRender reads. Passing true selects this portrait class and false selects
     * DuplicateMirrorActivity. This instance then finishes, so only one editor stays on the back
     * stack.
     */
    private void startNextScreen(boolean fromResource, boolean portraitActivity) {
        Intent intent;
        if (portraitActivity) {
            intent = new Intent(this, DuplicateMirrorActivityPort.class);
        } else {
            intent = new Intent(this, DuplicateMirrorActivity.class);
        }
        intent.putExtra("isFromResource", fromResource);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("path", originalPath);
        intent.putExtra("mirrorId", mirrorId);
        intent.putExtra("bdId", backgroundId);
        startActivity(intent);
        finish();
    }
}
