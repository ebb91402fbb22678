/*
 * Builds a landscape editor that lays several scaled copies of a chosen photo, as stickers, over a
 * background picture and hands a capture of the view to SaveMirrorTask. onCreate waits for the
 * mirror view's first landscape layout, records its size and calls startRendering. startRendering
 * decodes the background (a drawable or a photo path from the intent), scales it and runs
 * MirrorRenderTask. That task loads the photo at half the background size, and one of three
 * compose methods lays out rectangles, posts each sticker to the view through addMirrorSticker and
 * returns a bitmap of the background. Picking another background, or a picked photo's orientation,
 * ends this activity and starts a fresh one through launchEditor with the state passed as intent
 * extras, while picking another effect re-renders in place.
 */
package com.km.repeater;

import android.app.Activity;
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
import com.km.repeater.graphics.TransformableBitmap;
import com.km.repeater.listeners.MirrorTouchListener;
import com.km.repeater.utils.BitmapCopier;
import com.km.repeater.utils.BitmapLoader;
import com.km.repeater.utils.BitmapScaler;
import com.km.repeater.utils.LoadingDialog;
import com.km.repeater.utils.SaveMirrorTask;
import com.km.repeater.view.DuplicateMirrorView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the editor and also receives touch notices from the mirror view through
 * MirrorTouchListener. Its fields carry the chosen background, effect and bitmaps between the
 * layout listener, the background tasks and launchEditor.
 */
public class DuplicateMirrorActivity extends AppCompatActivity implements MirrorTouchListener {

    /**
     * Background drawable used when the intent supplies none; onClick replaces it before
     * relaunching, and launchEditor passes it on as "bdId".
     */
    int backgroundResId = R.drawable.background_1_landscape;
    /**
     * View id of the chosen effect. renderMirror switches on it, so only effect1, effect2 and
     * effect3 produce a result, and any other value leaves the view without a new bitmap.
     */
    int mirrorEffectId = R.id.effect2;
    private FloatingActionButton backgroundButton, mirrorButton, yourBackgroundButton;
    private View effectLayout, backgroundLayout;
    private DuplicateMirrorView mirrorView;
    /**
     * Size of the mirror view, written once by the layout listener. The scaling in startRendering
     * and the centring offsets in the compose methods read it, so they must run after that
     * listener fires.
     */
    private int viewWidth, viewHeight;
    /**
     * Set to the same "path" extra as originalPath; renderMirror loads the first photo copy from
     * this field and the second from originalPath.
     */
    private String filePath;
    String originalPath;
    /**
     * Filled from the display metrics by computeDisplaySize before layout, then overwritten with
     * the measured view size on each layout pass.
     */
    private int displayWidth, displayHeight;
    /**
     * Kept so onDestroy can cancel a background decode or render that is still running.
     */
    private AsyncTask<String, Integer, Bitmap> loadTask, renderTask;
    /**
     * True when the background is a drawable. It is passed on as "isFromResource" and read back by
     * startRendering to choose between decodeResource and decodeSampledBitmap.
     */
    private boolean fromResource;
    /**
     * Background bitmap that every render draws from. This activity owns it and recycles it in
     * onDestroy only when no render can still be using it.
     */
    private Bitmap sourceBitmap;
    /**
     * Photo path last handed to loadBackground; launchEditor sends it as "image_path" for the next
     * instance to decode.
     */
    private String imagePath;
    /**
     * Bitmap the view currently shows; showResult recycles it before installing a newer render.
     */
    private Bitmap mirroredBitmap;
    /**
     * Rotation read from EXIF by the latest decodeSampledBitmap call: 0, 90, 180 or 270.
     */
    private int rotationDegrees;

    /**
     * Sets up the toolbar and the three buttons, then leaves all image work to the layout
     * listener, because the view size that rendering needs is only known after measurement.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_mirror);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Gives displayWidth and displayHeight a value before layout; the listener replaces them
        // with the view's measured size.
        computeDisplaySize(getResources());
        backgroundButton = findViewById(R.id.fabBGBackground);
        backgroundButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        backgroundButton.setImageResource(R.drawable.texture_background);
        mirrorButton = findViewById(R.id.fabMirror);
        mirrorButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        mirrorButton.setImageResource(R.drawable.mirrors);
        yourBackgroundButton = findViewById(R.id.fab_your_background);
        yourBackgroundButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        yourBackgroundButton.setImageResource(R.drawable.ic_your_photo);
        effectLayout = findViewById(R.id.layout_mirror_effect);
        backgroundLayout = findViewById(R.id.layout_mirror_backgrounds);
        mirrorView = findViewById(R.id.duplicate_mirror_view);
        mirrorView.setMirrorViewTouchListener(this);
        mirrorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                displayWidth = mirrorView.getMeasuredWidth();
                displayHeight = mirrorView.getMeasuredHeight();
                // Only a landscape measurement, wider than tall, is accepted. A portrait or
                // zero-sized pass leaves the listener attached, so it runs again on the next
                // layout and rendering waits until then.
                if (displayWidth > displayHeight) {
                    viewWidth = displayWidth;
                    viewHeight = displayHeight;

                    // Removed before rendering so that later layout passes, such as those caused
                    // by adding stickers, do not start another render.
                    mirrorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    startRendering();
                }
            }
        });

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    /**
     * Reads the "path" extra into both path fields and finishes the activity when it is null or
     * names no existing file. startRendering checks isFinishing right after this call, since
     * finish does not stop the method that called it.
     */
    private void checkInputPaths() {
        originalPath = getIntent().getStringExtra("path");
        filePath = originalPath;


        if (originalPath == null || filePath == null || !new File(originalPath).exists() || !new File(filePath).exists()) {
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
     * Save draws the view's current content into a bitmap and hands it to SaveMirrorTask; an
     * exception is printed, not shown to the user. Home shows an ad when one is ready and closes
     * the activity. Every item still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            try {
                Bitmap bitmap = captureMirrorView();
                new SaveMirrorTask(this, bitmap, false, false).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == android.R.id.home) {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the background button as selected and the other two as unselected, closes the effect
     * panel and toggles the background panel, so a second tap on the same button hides it again.
     */
    public void onClickBackgrounds(View view) {
        backgroundButton.setImageResource(R.drawable.texture_background_selected);
        backgroundButton.setSelected(true);
        yourBackgroundButton.setSelected(false);
        yourBackgroundButton.setImageResource(R.drawable.ic_your_photo);
        mirrorButton.setImageResource(R.drawable.mirrors);
        mirrorButton.setSelected(false);
        effectLayout.setVisibility(View.GONE);
        if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        } else {
            backgroundLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern for the effect panel: the mirror button is shown as selected and its panel
     * toggles, while the background panel always closes.
     */
    public void onClickMirrors(View view) {
        backgroundButton.setImageResource(R.drawable.texture_background);
        backgroundButton.setSelected(false);
        yourBackgroundButton.setSelected(false);
        yourBackgroundButton.setImageResource(R.drawable.ic_your_photo);
        mirrorButton.setImageResource(R.drawable.mirrors_selected);
        mirrorButton.setSelected(true);
        if (effectLayout.getVisibility() == View.VISIBLE) {
            effectLayout.setVisibility(View.GONE);
        } else {
            effectLayout.setVisibility(View.VISIBLE);
        }
        backgroundLayout.setVisibility(View.GONE);
    }

    /**
     * A back press first closes whichever panel is open; only when both are hidden does it show a
     * ready ad and leave.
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
     * A background tile changes backgroundResId and relaunches the editor through launchEditor,
     * which finishes this instance. An effect tile keeps the activity and starts a new
     * MirrorRenderTask with the new mirrorEffectId. Any click, including an id outside the switch,
     * then resets all three buttons to their unselected look.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bg1:
                backgroundResId = R.drawable.background_1_landscape;
                fromResource = true;
                launchEditor(fromResource, false);
                break;
            case R.id.bg2:
                backgroundResId = R.drawable.background_2_landscape;
                fromResource = true;
                launchEditor(fromResource, false);
                break;
            case R.id.bg3:
                backgroundResId = R.drawable.background_3_landscape;
                fromResource = true;
                launchEditor(fromResource, false);
                break;
            case R.id.bg4:
                backgroundResId = R.drawable.background_4_landscape;
                fromResource = true;
                launchEditor(fromResource, false);
                break;
            case R.id.effect1:
                mirrorEffectId = R.id.effect1;
                // Only the newest task is kept in renderTask, so it is the one onDestroy cancels.
                renderTask = new MirrorRenderTask().execute();
                break;
            case R.id.effect2:
                mirrorEffectId = R.id.effect2;
                renderTask = new MirrorRenderTask().execute();
                break;
            case R.id.effect3:
                mirrorEffectId = R.id.effect3;

                renderTask = new MirrorRenderTask().execute();
                break;
        }
        backgroundButton.setImageResource(R.drawable.texture_background);
        mirrorButton.setImageResource(R.drawable.mirrors);
        yourBackgroundButton.setImageResource(R.drawable.ic_your_photo);
        backgroundButton.setSelected(false);
        mirrorButton.setSelected(false);
        yourBackgroundButton.setSelected(false);
    }

    /**
     * Any touch on the mirror view closes the open panels.
     */
    @Override
    public void onMirrorTouch() {
        hidePanels();
    }

    /**
     * Cancels a running load with interruption, asks a running render to stop without
     * interruption, then frees the background bitmap when that is possible.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        // cancel(false) lets doInBackground run to its end; AsyncTask then calls onCancelled
        // instead of onPostExecute, so a cancelled render's bitmap never reaches showResult.
        if (renderTask != null) {
            renderTask.cancel(false);
        }
        // A render that has started keeps drawing sourceBitmap, which is then left to the garbage
        // collector.
        if (sourceBitmap != null && (renderTask == null || renderTask.getStatus() == AsyncTask.Status.FINISHED)) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Runs one render. onPreExecute clears the view's stickers on the UI thread, the worker
     * composes the background and posts new stickers, and onPostExecute installs the returned
     * bitmap. Because the clear runs before doInBackground starts, it never removes stickers
     * posted by the same render.
     */
    private class MirrorRenderTask extends AsyncTask<String, Integer, Bitmap> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Created here and dismissed in showResult once the render returns.
            progressDialog = new LoadingDialog(DuplicateMirrorActivity.this);
            mirrorView.clearImages();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return renderMirror(strings);

        }

        /**
         * Both photo copies are requested at half the background's width and height, for example
         * 500 × 300 for a 1000 × 600 background, and the effect id picks the layout. The compose
         * methods recycle both copies before returning.
         */
        protected Bitmap renderMirror(String... params) {
            Bitmap backgroundBitmap = sourceBitmap;
            int requestWidth = backgroundBitmap.getWidth() / 2;
            int requestHeight = backgroundBitmap.getHeight() / 2;
            Bitmap mirrorBitmap = BitmapLoader.loadBitmap(DuplicateMirrorActivity.this, requestWidth, requestHeight, false, Uri.fromFile(new File(filePath)), null);
            Bitmap secondaryMirrorBitmap = BitmapLoader.loadBitmap(DuplicateMirrorActivity.this, requestWidth, requestHeight, false, Uri.fromFile(new File(originalPath)), null);

            Bitmap bitmap = null;
            // An id outside the three cases leaves bitmap null, which showResult treats as no
            // change.
            switch (mirrorEffectId) {
                case R.id.effect1:
                    bitmap = composeWideMirrors(backgroundBitmap, mirrorBitmap, secondaryMirrorBitmap);
                    break;
                case R.id.effect2:
                    bitmap = composeBottomMirrors(backgroundBitmap, mirrorBitmap, secondaryMirrorBitmap);
                    break;
                case R.id.effect3:
                    bitmap = composeStripMirrors(backgroundBitmap, mirrorBitmap, secondaryMirrorBitmap);
                    break;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showResult(bitmap);
        }

        /**
         * Dismisses the dialog, then, for a non-null result, recycles the previous bitmap before
         * handing the new one to the view; a null result leaves the old bitmap in place.
         */
        protected void showResult(Bitmap result) {
            progressDialog.dismissDialog();
            if (result != null) {
                if (mirroredBitmap != null && !mirroredBitmap.isRecycled()) {
                    mirroredBitmap.recycle();
                    mirroredBitmap = null;
                }
                System.gc();
                mirroredBitmap = result;
                mirrorView.setBitmap(mirroredBitmap);
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Stores the path for launchEditor, decodes the file off the UI thread, then restarts the
     * editor in the class that matches the photo's shape. A decoding exception is caught in the
     * worker and reported as null, which shows a message and closes the activity.
     */
    private void loadBackground(String imagePath) {
        this.imagePath = imagePath;
        loadTask = new AsyncTask<String, Integer, Bitmap>() {
            LoadingDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new LoadingDialog(DuplicateMirrorActivity.this);
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                return loadImage(strings);
            }

            protected Bitmap loadImage(String... params) {
                try {
                    return decodeSampledBitmap(params[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                applyLoadedImage(bitmap);
            }

            protected void applyLoadedImage(Bitmap result) {
                if (progressDialog != null) {
                    progressDialog.dismissDialog();
                }
                if (result != null) {
                    sourceBitmap = result;
                    fromResource = false;
                    // Only a photo strictly wider than tall stays in this landscape class. A
                    // square or portrait photo, for example 3000 × 4000 after the EXIF rotation in
                    // decodeSampledBitmap, opens DuplicateMirrorActivityPort.
                    if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
                        launchEditor(fromResource, false);
                    } else {
                        launchEditor(fromResource, true);
                    }
                } else {
                    Toast.makeText(DuplicateMirrorActivity.this, getString(R.string.msg_unable_to_load_photo), Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        };
        loadTask.execute(imagePath);
    }

    /**
     * Decodes a photo file at a power-of-two reduction chosen from the shorter display side, then
     * turns it upright according to its EXIF orientation. It also sets rotationDegrees as a side
     * effect.
     */
    private Bitmap decodeSampledBitmap(String choosedPath) {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final int width = defaultDisplay.getWidth();
        final int height = defaultDisplay.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(choosedPath, options);
        rotationDegrees = 0;
        try {
            ExifInterface ei = new ExifInterface(choosedPath);
            // A file without the tag counts as NORMAL, and the mirrored orientations match no
            // case, so both keep a rotation of 0.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
            }

        } catch (IOException e) {
            // unreadable EXIF data: the image is used without rotation
        }
        // The shorter screen side is the target for both sides of the photo.
        int requiredWidth = width > height ? height : width;
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        int scaleFactor = 1;
        // Halves the width and then the height on each pass, and doubles the factor only when both
        // halves are still at least the target. Example: with a target of 1080 and a 4000 × 3000
        // photo, 2000 and 1500 pass and the factor becomes 2; next, 1000 is below 1080, so the
        // photo decodes at about 2000 × 1500. If either side is under 2160, the factor stays 1.
        while (true) {
            photoWidth /= 2;
            if (photoWidth < requiredWidth) {
                break;
            }
            photoHeight /= 2;
            if (photoHeight < requiredWidth) {
                break;
            }
            scaleFactor *= 2;
        }
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inSampleSize = scaleFactor;
        // A fresh Options object is used, so this decode returns pixels rather than bounds only.
        Bitmap scaledBitmap = BitmapFactory.decodeFile(choosedPath, options1);


        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            // The rotated copy is a new bitmap, so the unrotated one is recycled. Rotations of 90
            // and 270 swap width and height.
            Bitmap resultBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            scaledBitmap.recycle();
            return resultBitmap;
        }
        return scaledBitmap;
    }

    /**
     * Request code that onActivityResult matches against.
     */
    private final int REQUEST_PICK = 201;

    /**
     * Opens the gallery library's picker; its result arrives in onActivityResult under
     * REQUEST_PICK.
     */
    public void pickYourPhoto() {
        Intent intent = new Intent(this, ImageSelectionOptionActivity.class);
        intent.putExtra("isCutSelected", false);
        intent.putExtra("title", getString(R.string.title_for_paste));
        startActivityForResult(intent, REQUEST_PICK);
    }

    /**
     * Holds the last picked photo path, or, inside startRendering, the "image_path" extra being
     * decoded.
     */
    private String pickedPath;

    /**
     * Continues only on a successful result for REQUEST_PICK that carries data; a cancelled pick
     * leaves the editor unchanged. The "path" extra goes to loadBackground, which ends either in a
     * relaunch or, on failure, in finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK && data != null) {
                try {
                    pickedPath = data.getStringExtra("path");
                    loadBackground(pickedPath);
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }
    }

    /**
     * Shows the photo button as selected, closes both panels and opens the picker.
     */
    public void onClickYourBackgrounds(View view) {
        yourBackgroundButton.setSelected(true);
        yourBackgroundButton.setImageResource(R.drawable.ic_your_photo_selected);
        backgroundButton.setImageResource(R.drawable.texture_background);
        mirrorButton.setImageResource(R.drawable.mirrors);
        mirrorButton.setSelected(false);
        backgroundButton.setSelected(false);
        effectLayout.setVisibility(View.GONE);
        backgroundLayout.setVisibility(View.GONE);

        pickYourPhoto();
    }

    /**
     * Orders the two sides from the metrics by the current orientation rather than taking them as
     * reported: in landscape, 1080 and 1920 become width 1920 and height 1080, otherwise width
     * 1080 and height 1920.
     */
    private void computeDisplaySize(Resources r) {
        DisplayMetrics m = r.getDisplayMetrics();
        displayWidth = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(m.widthPixels, m.heightPixels) : Math.min(m.widthPixels, m.heightPixels);
        displayHeight = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(m.widthPixels, m.heightPixels) : Math.max(m.widthPixels, m.heightPixels);
    }

    /**
     * Lays nine copies along the bottom in two rows that meet in the middle. The largest, at 0.8
     * of the background height, sit at 10% and 90% of the width, and each step inward loses 0.1 of
     * the height, down to the single copy at 50%. Every rectangle keeps the photo's aspect ratio
     * and shares the outer copies' vertical centre. The returned bitmap holds the background
     * alone; the copies reach the view as stickers.
     */
    public Bitmap composeWideMirrors(Bitmap sourceBitmap, Bitmap mirrorBitmap, Bitmap mirrorBitmap2) {
        Rect sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Rect mirrorRect = new Rect(0, 0, mirrorBitmap2.getWidth(), mirrorBitmap2.getHeight());
        float widthAspect = (float) mirrorRect.width() / mirrorRect.height();
        float height8 = sourceRect.height() * 0.8f;
        float height7 = sourceRect.height() * 0.7f;
        float height6 = sourceRect.height() * 0.6f;
        float height5 = sourceRect.height() * 0.5f;
        float height4 = sourceRect.height() * 0.4f;
        float width8 = height8 * widthAspect;
        float width7 = height7 * widthAspect;
        float width6 = height6 * widthAspect;
        float width5 = height5 * widthAspect;
        float width4 = height4 * widthAspect;


        Rect leftMirror8Rect = new Rect(0, 0, (int) width8, (int) height8);
        Rect leftMirror7Rect = new Rect(0, 0, (int) width7, (int) height7);
        Rect leftMirror6Rect = new Rect(0, 0, (int) width6, (int) height6);
        Rect leftMirror5Rect = new Rect(0, 0, (int) width5, (int) height5);
        Rect leftMirror4Rect = new Rect(0, 0, (int) width4, (int) height4);

        Rect rightMirror8Rect = new Rect(0, 0, (int) width8, (int) height8);
        Rect rightMirror7Rect = new Rect(0, 0, (int) width7, (int) height7);
        Rect rightMirror6Rect = new Rect(0, 0, (int) width6, (int) height6);
        Rect rightMirror5Rect = new Rect(0, 0, (int) width5, (int) height5);
        Rect rightMirror4Rect = new Rect(0, 0, (int) width4, (int) height4);

        // Rect.offsetTo places the top-left corner, so subtracting centerX (half the width while
        // the rect sits at the origin) centres each copy on its anchor. Example: a source width of
        // 1000 and width8 of 360 put leftMirror8 from x = 100 − 180 = −80 to 280, partly past the
        // left edge.
        leftMirror8Rect.offsetTo((int) (sourceRect.width() * 0.10f) - leftMirror8Rect.centerX(), sourceRect.height() - leftMirror8Rect.height());
        leftMirror7Rect.offsetTo((int) (sourceRect.width() * 0.20f) - leftMirror7Rect.centerX(), leftMirror8Rect.centerY() - leftMirror7Rect.centerY());
        leftMirror6Rect.offsetTo((int) (sourceRect.width() * 0.30f) - leftMirror6Rect.centerX(), leftMirror8Rect.centerY() - leftMirror6Rect.centerY());
        leftMirror5Rect.offsetTo((int) (sourceRect.width() * 0.40f) - leftMirror5Rect.centerX(), leftMirror8Rect.centerY() - leftMirror5Rect.centerY());
        leftMirror4Rect.offsetTo((int) (sourceRect.width() * 0.50f) - leftMirror4Rect.centerX(), leftMirror8Rect.centerY() - leftMirror4Rect.centerY());

        rightMirror8Rect.offsetTo((int) (sourceRect.width() * 0.90f) - rightMirror8Rect.centerX(), sourceRect.height() - rightMirror8Rect.height());
        rightMirror7Rect.offsetTo((int) (sourceRect.width() * 0.80f) - rightMirror7Rect.centerX(), rightMirror8Rect.centerY() - rightMirror7Rect.centerY());
        rightMirror6Rect.offsetTo((int) (sourceRect.width() * 0.70f) - rightMirror6Rect.centerX(), rightMirror8Rect.centerY() - rightMirror6Rect.centerY());
        rightMirror5Rect.offsetTo((int) (sourceRect.width() * 0.60f) - rightMirror5Rect.centerX(), rightMirror8Rect.centerY() - rightMirror5Rect.centerY());
        rightMirror4Rect.offsetTo((int) (sourceRect.width() * 0.50f) - rightMirror4Rect.centerX(), rightMirror8Rect.centerY() - rightMirror4Rect.centerY());

        // the centre position is taken by the right-hand mirror only
        List<Rect> rectList = new ArrayList<Rect>();
        rectList.add(leftMirror8Rect);
        rectList.add(rightMirror8Rect);
        rectList.add(leftMirror7Rect);
        rectList.add(rightMirror7Rect);
        rectList.add(leftMirror6Rect);
        rectList.add(rightMirror6Rect);
        rectList.add(leftMirror5Rect);
        rectList.add(rightMirror5Rect);
        rectList.add(rightMirror4Rect);

        // Each pass scales every rectangle by 0.98 about its bottom-centre, so anchors and bottom
        // edges stay fixed while all copies shrink together, until the summed width fits the
        // background width. Example: a 1000 × 600 background and a 3:4 photo give widths 360, 315,
        // 270, 225 and 180, a sum of 2520, so about 45 passes run before the sum drops under 1000.
        // Truncating to ints on each pass makes the shrinking slightly faster.
        float totalWidth = width8 + width7 + width6 + width5 + width4 + width8 + width7 + width6 + width5;
        if (totalWidth > sourceRect.width()) {
            while (totalWidth > sourceRect.width()) {
                totalWidth = 0;
                for (Rect rect : rectList) {
                    RectF scaledRect = new RectF(rect);
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.98f, 0.98f, rect.centerX(), rect.bottom);
                    matrix.mapRect(scaledRect);
                    rect.set((int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.right, (int) scaledRect.bottom);
                    totalWidth += rect.width();
                }
            }
        }

        // Shifts every rectangle by the gap that centres a bitmap of the source's size inside a
        // view of viewWidth × viewHeight. Example: a 1000 × 600 source in a 1200 × 700 view moves
        // each rectangle by (100, 50).
        int leftOffset = viewWidth / 2 - sourceRect.width() / 2;
        int topOffset = viewHeight / 2 - sourceRect.height() / 2;
        for (Rect rect : rectList) {
            rect.offset(leftOffset, topOffset);
        }

        // Right-hand stickers are scaled from this copy of the second photo and left-hand ones
        // from the photo itself.
        Bitmap mirrorBitmapCopy = BitmapCopier.copy(mirrorBitmap);
        Bitmap mirrorBitmap2Copy = BitmapCopier.copy(mirrorBitmap2);

        // The result holds only the background; the stickers are kept by the view.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        // Stickers are added from the centre copy outward, alternating right and left within each
        // size, and the view receives them in that order.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror4Rect.width(), (int) rightMirror4Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror4Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror5Rect.width(), (int) leftMirror5Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror5Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror5Rect.width(), (int) rightMirror5Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror5Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror6Rect.width(), (int) leftMirror6Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror6Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror6Rect.width(), (int) rightMirror6Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror6Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror7Rect.width(), (int) leftMirror7Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror7Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror7Rect.width(), (int) rightMirror7Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror7Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror8Rect.width(), (int) leftMirror8Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror8Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror8Rect.width(), (int) rightMirror8Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror8Rect);

        // Every scaled copy has already been made at this point, so the four sources are no longer
        // read.
        mirrorBitmap2.recycle();
        mirrorBitmap2Copy.recycle();
        mirrorBitmap.recycle();
        mirrorBitmapCopy.recycle();
        return resultBitmap;
    }

    /**
     * Five copies in a symmetric arc. The two largest, at 0.7 of the height, stand on the bottom
     * edge at 15% and 85% of the width; two at 0.5 sit at 30% and 70%; the smallest, at 0.3, is
     * centred, and all share the outer copies' vertical centre. The fitting loop, the centring
     * offset and the background-only result work as in composeWideMirrors.
     */
    public Bitmap composeBottomMirrors(Bitmap sourceBitmap, Bitmap mirrorBitmap, Bitmap mirrorBitmap2) {

        Rect sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Rect mirrorRect = new Rect(0, 0, mirrorBitmap2.getWidth(), mirrorBitmap2.getHeight());
        float widthAspect = (float) mirrorRect.width() / mirrorRect.height();
        float height8 = sourceRect.height() * 0.3f;
        float height7 = sourceRect.height() * 0.5f;
        float height6 = sourceRect.height() * 0.7f;

        float width8 = height8 * widthAspect;
        float width7 = height7 * widthAspect;
        float width6 = height6 * widthAspect;

        Rect middleMirror8Rect = new Rect(0, 0, (int) width8, (int) height8);
        Rect middleMirror7Rect = new Rect(0, 0, (int) width7, (int) height7);
        Rect middleMirror6Rect = new Rect(0, 0, (int) width6, (int) height6);

        Rect rightMirror7Rect = new Rect(0, 0, (int) width7, (int) height7);
        Rect rightMirror6Rect = new Rect(0, 0, (int) width6, (int) height6);

        middleMirror6Rect.offsetTo((int) (sourceRect.width() * 0.15f) - middleMirror6Rect.centerX(), sourceRect.height() - middleMirror6Rect.height());
        rightMirror6Rect.offsetTo((int) (sourceRect.width() * 0.85f) - rightMirror6Rect.centerX(), sourceRect.height() - rightMirror6Rect.height());

        middleMirror8Rect.offsetTo(sourceRect.centerX() - middleMirror8Rect.centerX(), middleMirror6Rect.centerY() - middleMirror8Rect.centerY());
        middleMirror7Rect.offsetTo((int) (sourceRect.width() * 0.3f) - middleMirror7Rect.centerX(), middleMirror6Rect.centerY() - middleMirror7Rect.centerY());
        rightMirror7Rect.offsetTo((int) (sourceRect.width() * 0.7f) - rightMirror7Rect.centerX(), middleMirror6Rect.centerY() - rightMirror7Rect.centerY());

        List<Rect> rectList = new ArrayList<Rect>();
        rectList.add(middleMirror6Rect);
        rectList.add(rightMirror6Rect);
        rectList.add(middleMirror8Rect);
        rectList.add(rightMirror7Rect);
        rectList.add(middleMirror7Rect);

        // With a 1000 × 600 background and a 3:4 photo the widths are 315, 225 and 135, whose sum
        // here exceeds 1000, so the copies shrink by 0.98 per pass about their bottom-centres.
        float totalWidth = width6 + width8 + width7 + width6 + width7 + width8;
        if (totalWidth > sourceRect.width()) {
            while (totalWidth > sourceRect.width()) {
                totalWidth = 0;
                for (Rect rect : rectList) {
                    RectF scaledRect = new RectF(rect);
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.98f, 0.98f, rect.centerX(), rect.bottom);
                    matrix.mapRect(scaledRect);
                    rect.set((int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.right, (int) scaledRect.bottom);
                    totalWidth += rect.width();
                }
            }
        }

        int leftOffset = viewWidth / 2 - sourceRect.width() / 2;
        int topOffset = viewHeight / 2 - sourceRect.height() / 2;
        for (Rect rect : rectList) {
            rect.offset(leftOffset, topOffset);
        }

        Bitmap mirrorBitmapCopy = BitmapCopier.copy(mirrorBitmap);
        Bitmap mirrorBitmap2Copy = BitmapCopier.copy(mirrorBitmap2);

        Bitmap resultBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        // The smallest, central copy is added first and the two large outer ones last.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) middleMirror8Rect.width(), (int) middleMirror8Rect.height(), true);
        addMirrorSticker(scaledBitmap, middleMirror8Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) middleMirror7Rect.width(), (int) middleMirror7Rect.height(), true);
        addMirrorSticker(scaledBitmap, middleMirror7Rect);

        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror7Rect.width(), (int) rightMirror7Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror7Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) middleMirror6Rect.width(), (int) middleMirror6Rect.height(), true);
        addMirrorSticker(scaledBitmap, middleMirror6Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2Copy, (int) rightMirror6Rect.width(), (int) rightMirror6Rect.height(), true);
        addMirrorSticker(scaledBitmap, rightMirror6Rect);

        mirrorBitmap2.recycle();
        mirrorBitmap2Copy.recycle();
        mirrorBitmap.recycle();
        mirrorBitmapCopy.recycle();
        return resultBitmap;
    }

    /**
     * Six copies in one row from the left: 0.8 of the height at 10% of the width, losing 0.1 per
     * step down to 0.3 at 65%. The anchors crowd closer together as the copies get smaller. Only
     * mirrorBitmap2 is drawn, and no copy of either source is made.
     */
    public Bitmap composeStripMirrors(Bitmap sourceBitmap, Bitmap mirrorBitmap, Bitmap mirrorBitmap2) {
        Rect sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Rect mirrorRect = new Rect(0, 0, mirrorBitmap2.getWidth(), mirrorBitmap2.getHeight());
        float widthAspect = (float) mirrorRect.width() / mirrorRect.height();
        float height8 = sourceRect.height() * 0.8f;
        float height7 = sourceRect.height() * 0.7f;
        float height6 = sourceRect.height() * 0.6f;
        float height5 = sourceRect.height() * 0.5f;
        float height4 = sourceRect.height() * 0.4f;
        float height3 = sourceRect.height() * 0.3f;
        float width8 = height8 * widthAspect;
        float width7 = height7 * widthAspect;
        float width6 = height6 * widthAspect;
        float width5 = height5 * widthAspect;
        float width4 = height4 * widthAspect;
        float width3 = height3 * widthAspect;


        Rect leftMirror8Rect = new Rect(0, 0, (int) width8, (int) height8);
        Rect leftMirror7Rect = new Rect(0, 0, (int) width7, (int) height7);
        Rect leftMirror6Rect = new Rect(0, 0, (int) width6, (int) height6);
        Rect leftMirror5Rect = new Rect(0, 0, (int) width5, (int) height5);
        Rect leftMirror4Rect = new Rect(0, 0, (int) width4, (int) height4);
        Rect leftMirror3Rect = new Rect(0, 0, (int) width3, (int) height3);

        leftMirror8Rect.offsetTo((int) (sourceRect.width() * 0.10f) - leftMirror8Rect.centerX(), sourceRect.height() - leftMirror8Rect.height());
        leftMirror7Rect.offsetTo((int) (sourceRect.width() * 0.27f) - leftMirror7Rect.centerX(), leftMirror8Rect.centerY() - leftMirror7Rect.centerY());
        leftMirror6Rect.offsetTo((int) (sourceRect.width() * 0.42f) - leftMirror6Rect.centerX(), leftMirror8Rect.centerY() - leftMirror6Rect.centerY());
        leftMirror5Rect.offsetTo((int) (sourceRect.width() * 0.53f) - leftMirror5Rect.centerX(), leftMirror8Rect.centerY() - leftMirror5Rect.centerY());
        leftMirror4Rect.offsetTo((int) (sourceRect.width() * 0.60f) - leftMirror4Rect.centerX(), leftMirror8Rect.centerY() - leftMirror4Rect.centerY());
        leftMirror3Rect.offsetTo((int) (sourceRect.width() * 0.65f) - leftMirror3Rect.centerX(), leftMirror8Rect.centerY() - leftMirror3Rect.centerY());

        List<Rect> rectList = new ArrayList<Rect>();
        rectList.add(leftMirror8Rect);
        rectList.add(leftMirror7Rect);
        rectList.add(leftMirror6Rect);
        rectList.add(leftMirror5Rect);
        rectList.add(leftMirror4Rect);
        rectList.add(leftMirror3Rect);


        // Example: a 1000 × 600 background and a 3:4 photo give widths 360, 315, 270, 225, 180 and
        // 135, a sum of 1485, so the row shrinks until the sum fits 1000.
        float totalWidth = width8 + width7 + width6 + width5 + width4 + width3;
        if (totalWidth > sourceRect.width()) {
            while (totalWidth > sourceRect.width()) {
                totalWidth = 0;
                for (Rect rect : rectList) {
                    RectF scaledRect = new RectF(rect);
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.98f, 0.98f, rect.centerX(), rect.bottom);
                    matrix.mapRect(scaledRect);
                    rect.set((int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.right, (int) scaledRect.bottom);
                    totalWidth += rect.width();
                }
            }
        }

        int leftOffset = viewWidth / 2 - sourceRect.width() / 2;
        int topOffset = viewHeight / 2 - sourceRect.height() / 2;
        for (Rect rect : rectList) {
            rect.offset(leftOffset, topOffset);
        }


        Bitmap resultBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        // Added from the smallest copy to the largest.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror3Rect.width(), (int) leftMirror3Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror3Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror4Rect.width(), (int) leftMirror4Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror4Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror5Rect.width(), (int) leftMirror5Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror5Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror6Rect.width(), (int) leftMirror6Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror6Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror7Rect.width(), (int) leftMirror7Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror7Rect);
        scaledBitmap = Bitmap.createScaledBitmap(mirrorBitmap2, (int) leftMirror8Rect.width(), (int) leftMirror8Rect.height(), true);
        addMirrorSticker(scaledBitmap, leftMirror8Rect);

        mirrorBitmap2.recycle();
        mirrorBitmap.recycle();
        return resultBitmap;
    }

    /**
     * Wraps the scaled copy in a TransformableBitmap with an accent-coloured frame and a
     * close-button handle, then posts it to the view along with its target rectangle. The posted
     * Runnable reads rect later, so callers must not move it after this call; the compose methods
     * finish all offsets before adding stickers.
     */
    private void addMirrorSticker(Bitmap bitmap, final Rect rect) {
        final TransformableBitmap sticker = new TransformableBitmap(bitmap, getResources());
        sticker.setFrameColor(ContextCompat.getColor(this, R.color.colorAccent));
        sticker.setRightHandleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_close_normal));
        // The compose methods call this on the render's worker thread; the view's stickers change
        // only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mirrorView.addImage(sticker);
                // Must follow addImage, since this call positions the sticker that has just been
                // added.
                mirrorView.setLastImageBounds(DuplicateMirrorActivity.this, rect);
            }
        });
    }

    /**
     * Draws the view's current content at its on-screen size into a new ARGB_8888 bitmap. A view
     * with zero width or height makes createBitmap throw, which onOptionsItemSelected catches.
     */
    private Bitmap captureMirrorView() {
        Bitmap bitmap = Bitmap.createBitmap(mirrorView.getWidth(), mirrorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mirrorView.draw(canvas);
        return bitmap;
    }

    /**
     * Closes whichever panels are open.
     */
    private void hidePanels() {
        if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        }
        if (effectLayout.getVisibility() == View.VISIBLE) {
            effectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once, from the layout listener, after viewWidth and viewHeight are known. It reads back
     * the state launchEditor packed into the intent, decodes the background from a drawable or
     * from "image_path", passes it to BitmapScaler in FIT mode against the view size, and starts
     * the first render.
     */
    private void startRendering() {
        checkInputPaths();
        if (isFinishing()) {
            return;
        }
        // Without these extras the editor uses a drawable background and effect2.
        fromResource = getIntent().getBooleanExtra("isFromResource", true);
        mirrorEffectId = getIntent().getIntExtra("mirrorId", R.id.effect2);
        if (fromResource) {
            backgroundResId = getIntent().getIntExtra("bdId", R.drawable.background_1_landscape);
            sourceBitmap = BitmapFactory.decodeResource(getResources(), backgroundResId);
        } else {
            pickedPath = getIntent().getStringExtra("image_path");
            try {
                sourceBitmap = decodeSampledBitmap(pickedPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A photo that cannot be read ends the editor, as in loadBackground.
            if (sourceBitmap == null) {
                Toast.makeText(this, getString(R.string.msg_unable_to_load_photo), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

        }
        // The sides of this bitmap become the size of the result the compose methods build.
        sourceBitmap = BitmapScaler.scaleBitmap(sourceBitmap, viewWidth, viewHeight, BitmapScaler.ScaleType.FIT);

        renderTask = new MirrorRenderTask().execute();
    }

    /**
     * Restarts the editor as a new activity, choosing the portrait class when asked, and finishes
     * this one. Everything the next instance needs travels as extras that startRendering reads
     * back. For a drawable background "image_path" still carries imagePath, but startRendering
     * reads it only when "isFromResource" is false.
     */
    private void launchEditor(boolean isFromResource, boolean isPortrait) {
        Intent editorIntent = isPortrait ? new Intent(this, DuplicateMirrorActivityPort.class) : new Intent(this, DuplicateMirrorActivity.class);
        editorIntent.putExtra("isFromResource", isFromResource);
        editorIntent.putExtra("image_path", imagePath);
        editorIntent.putExtra("path", originalPath);
        editorIntent.putExtra("mirrorId", mirrorEffectId);
        editorIntent.putExtra("bdId", backgroundResId);
        startActivity(editorIntent);
        finish();
    }
}
