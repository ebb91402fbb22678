/*
 * Runs an editor screen where a cut-out image can be erased, restored from an overlay, zoomed and
 * given colour or flip effects. initViews decodes a base bitmap and an optional overlay bitmap
 * from disk on a background task and hands them to EraseView. Four floating buttons switch
 * EraseView between erase, add, zoom and effect modes, while EraseFragment reports undo, redo and
 * brush size back through EditListener. Effects pass through the shared static bitmaps in
 * BitmapHolder and FlipCache, and at most one colour filter and one flip are chained. Saving crops
 * the erased bitmap to its opaque bounds in the background, writes the full and the cropped bitmap
 * as PNG files in parallel, and finishes the activity once both writes succeed.
 */
package com.km.repeater.advanceedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adlib.ads.AdManager;
import com.km.repeater.R;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.effects.Direction;
import com.km.repeater.effects.FlipCache;
import com.km.repeater.effects.FlipTask;
import com.km.repeater.listeners.LoadListener;
import com.km.repeater.listeners.ScreenListener;
import com.km.repeater.utils.AppUtils;
import com.km.repeater.utils.ImageFilters;
import com.km.repeater.utils.LoadingDialog;
import com.km.repeater.utils.Prefs;
import com.km.repeater.utils.TextureButtons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdvanceEditScreen extends AppCompatActivity implements
                 EraseFragment.EditListener, ScreenListener, LoadListener {

    /**
     * Intent extra keys read in initViews. When the cropped-image key is present, the first
     * loading branch runs and the original and trimmed paths are read alongside it.
     */
    public static String EXTRA_ORIGINAL_PATH = "Extra_Original_Path";
    public static String EXTRA_CROPPED_IMAGE_PATH = "Extra_Cropped_Image_Path";
    public static String EXTRA_TRIMMED_IMAGE_PATH = "Extra_Trimmed_Image_Path";

    /**
     * Destination for the cropped PNG written by saveEdits. It comes from the trimmed-path extra
     * or from the "editimagepath" extra, depending on which loading branch initViews took.
     */
    protected String outputPath;
    /**
     * editedPath receives the full erased bitmap on save. editFilePath and adderFilePath name
     * the intermediate files that cleanupAndFinish deletes once an effect has been applied.
     */
    private String editedPath, originalPath, editFilePath, adderFilePath;
    /**
     * Becomes true on the first applyEffect call. After that, onEffectSelected skips the
     * confirmation dialog and cleanupAndFinish deletes the intermediate files.
     */
    private boolean effectEdited;
    private FragmentManager fragmentManager;
    private EraseView eraseView;
    private EraseFragment eraseFragment;
    private FloatingActionButton adderButton, eraseButton, zoomButton, effectButton;
    /**
     * The first slot records the colour filter (black-white, old photo, sepia) and the second slot
     * records the flip (horizontal, vertical). applyEffect reads the flags to decide whether a new
     * effect must be chained after the other slot's effect; the original button resets both ids to
     * -1.
     */
    private int firstEffectId, secondEffectId;
    private boolean firstEffectApplied, secondEffectApplied;
    private View effectMenuLayout;
    /**
     * Shared by FilterTask, EffectTask, saveEdits and SaveTask. Each of them overwrites this
     * field, and onDestroy and cleanupAndFinish dismiss whichever dialog it holds at that moment.
     */
    private LoadingDialog loadingDialog;
    /**
     * Decoded on a loading task's background thread, passed to eraseView.setImages, and recycled
     * in onDestroy after eraseView.release.
     */
    Bitmap baseBitmap, overlayBitmap;
    LinearLayout  adderLayout;
    private RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.km.repeater.R.layout.activity_advance_edit_screen);
        Toolbar myToolbar = findViewById(R.id.toolbar_advanceEdit);
        setSupportActionBar(myToolbar);
        myToolbar.setTitle(R.string.txt_advanceedit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // initViews adds the fragment, wires the buttons and starts the image-loading task. The ad
        // check runs only after that setup.
        initViews();

        if(AdManager.isAdReady(getApplication())){
           AdManager.showAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.km.repeater.R.menu.menu_advance_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar save action and the home arrow go through the same saveEdits and confirmExit
        // paths as the on-screen save and back buttons.
        if(id == com.km.repeater.R.id.action_save){
            saveEdits();
        }else if(id == android.R.id.home){
            confirmExit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        mainLayout = findViewById(R.id.advanceEditMainLayout);
        fragmentManager = getSupportFragmentManager();
        eraseFragment = new EraseFragment();
        // The fragment is added once here. Afterwards the mode buttons only hide or show it
        // through showFragment and hideFragment, and never add it again.
        addFragment(R.id.layout_fragment, eraseFragment, "EraseFragment");
        eraseView = findViewById(R.id.sticker);
        // Registers this activity as the view's load listener. onLoadFinished is empty here, so a
        // load completion reported by the view triggers nothing in this class.
        eraseView.setLoadListener(this);

        eraseButton = findViewById(R.id.img_erase);
        eraseButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        adderButton = findViewById(R.id.img_adder);
        adderButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        adderLayout = findViewById(R.id.layout_adder);
        zoomButton = findViewById(R.id.img_zoom);
        zoomButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));
        effectButton = findViewById(R.id.img_effect);
        effectButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist));

        // Erase is the initial mode. This matches the state that onDeleteClick sets: no zoom,
        // effect or add mode is active in EraseView.
        eraseButton.setSelected(true);
        adderButton.setSelected(false);
        zoomButton.setSelected(false);
        effectButton.setSelected(false);

        effectMenuLayout = findViewById(R.id.effectMenuLayout);
        // Hiding the menu at startup also resets the effect button's selection and icon, because
        // showEffectMenu(false) always does both.
        showEffectMenu(false);

        /**
         * Loads the images from the paths passed in the intent. If no path is passed, shows an error message and finishes the activity.
         */
        Intent intent = getIntent();
        // Two ways to open the screen. A cropped-image extra loads a fresh crop, and an
        // "editimagepath" extra reopens an earlier edit. If neither extra is present, a toast is
        // shown and the activity finishes without loading anything.
        if (intent != null && intent.getStringExtra(EXTRA_CROPPED_IMAGE_PATH) != null) {
            // The separator is appended here so that the file names built below can be
            // concatenated directly onto the directory.
            final String dirPath = BitmapHolder.editDir + File.separatorChar;
            //get the passed values
            final String sourcePath = intent.getStringExtra(EXTRA_CROPPED_IMAGE_PATH);
            originalPath = intent.getStringExtra(EXTRA_ORIGINAL_PATH);
            final String trimmedPath = intent.getStringExtra(EXTRA_TRIMMED_IMAGE_PATH);
            
            if (sourcePath != null) {
                // Stored in loadTask so that onDestroy can cancel the load while it is still
                // running.
                loadTask = new AsyncTask<Void, Void, Void>() {
                    // This task keeps its own LoadingDialog, separate from the activity field, and
                    // dismisses it itself in onImagesLoaded.
                    LoadingDialog loadingDialog;

                    @Override
                    protected void onPreExecute() {
                        //init loader dialog
                        loadingDialog = new LoadingDialog(AdvanceEditScreen.this);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        File cropFile = new File(sourcePath);
                        // The base name is the file name up to its last dot, so "a.b.png" gives
                        // "a.b". The name must contain a dot: with none, lastIndexOf returns -1
                        // and substring(0, -1) throws StringIndexOutOfBoundsException on the
                        // background thread.
                        String baseName = cropFile.getName().substring(0, cropFile.getName().lastIndexOf("."));
                        baseName = baseName.replace(BitmapHolder.cropSuffix, "");
                        //initialize absolute path for edited image
                        editFilePath = editedPath = dirPath + baseName + BitmapHolder.editedSuffix + ".png";
                        // decode base bitmap from file
                        baseBitmap = decodeBitmap(editFilePath);
                        
                        // An overlay is decoded only when the original-path extra was passed. Its
                        // path uses the adder suffix on the same base name.
                        if (originalPath != null) {
                            //initialize absolute path and decode the adder bitmap from the file
                            adderFilePath = dirPath + baseName + BitmapHolder.adderSuffix + ".png";
                            // BitmapFactory.decodeFile returns null when the file is missing or
                            // cannot be decoded, so overlayBitmap can still be null after this
                            // line.
                            overlayBitmap = decodeBitmap(adderFilePath);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        onImagesLoaded(aVoid);
                    }

                    // Runs on the UI thread after doInBackground finishes. The dialog is dismissed
                    // first, whether or not any bitmap was decoded.
                    protected void onImagesLoaded(Void aVoid) {
                        if (loadingDialog != null) {
                            loadingDialog.dismissDialog();
                            loadingDialog = null;
                        }

                        // The adder controls are hidden when no overlay was requested or the
                        // overlay's decode returned null; both bitmaps are passed to eraseView.
                        if (originalPath == null || overlayBitmap == null) {
                            adderLayout.setVisibility(View.GONE);
                        } else {
                            adderLayout.setVisibility(View.VISIBLE);
                        }
                        eraseView.setImages(baseBitmap, overlayBitmap);
                    }

                }.execute();
            } else {
                adderLayout.setVisibility(View.GONE);
            }
            // Assigned right away on the UI thread while the load task is still running. A save
            // therefore writes the cropped result to the trimmed path.
            outputPath = trimmedPath;

        } else if (intent != null && intent.getStringExtra("editimagepath") != null) {
            final String dirPath = BitmapHolder.editDir + File.separatorChar;
            // Reopens an earlier edit. The saved edited and adder files are looked up next to the
            // source by using the same base-name rule as the first branch.
            final String sourcePath = intent.getStringExtra("editimagepath");

            loadTask = new AsyncTask<Void, Void, Void>() {
                LoadingDialog loadingDialog;

                @Override
                protected void onPreExecute() {
                    loadingDialog = new LoadingDialog(AdvanceEditScreen.this);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    if (sourcePath != null) {
                        
                        File cropFile = new File(sourcePath);
                        String baseName = cropFile.getName().substring(0, cropFile.getName().lastIndexOf("."));
                        baseName = baseName.replace(BitmapHolder.cropSuffix, "");
                        editedPath = dirPath + baseName + BitmapHolder.editedSuffix + ".png";
                        originalPath = dirPath + baseName + BitmapHolder.adderSuffix + ".png";
                        File editFile = new File(editedPath);
                        File originalFile = new File(originalPath);

                        
                        // Both saved files must exist to resume an earlier session. If only one of
                        // them exists, the code falls back to the plain source image with no
                        // overlay. editFilePath and adderFilePath are set only in this resume
                        // case, which lets cleanupAndFinish delete these files after an effect.
                        if (editFile.exists() && originalFile.exists()) {
                            baseBitmap = decodeBitmap(editedPath);
                            overlayBitmap = decodeBitmap(originalPath);
                            adderFilePath = originalPath;
                            editFilePath = editedPath;
                        } else {
                            
                            // Fallback: only the base bitmap is decoded, so overlayBitmap stays
                            // null and the adder controls are hidden below.
                            baseBitmap = decodeBitmap(sourcePath);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    onImagesLoaded(aVoid);
                }

                protected void onImagesLoaded(Void aVoid) {
                    if (loadingDialog != null) {
                        loadingDialog.dismissDialog();
                        loadingDialog = null;
                    }
                    // The adder controls become visible only when an overlay was actually decoded.
                    if (overlayBitmap != null) {
                        adderLayout.setVisibility(View.VISIBLE);
                    } else {
                        adderLayout.setVisibility(View.GONE);
                    }
                    eraseView.setImages(baseBitmap, overlayBitmap);

                }

            }.execute();
            // In this branch the cropped output overwrites the file the screen was opened with.
            outputPath = sourcePath;
        } else {
            Toast.makeText(this, getString(R.string.No_CutImage_msg), Toast.LENGTH_LONG).show();
            finish();
        }
        // Builds one button per entry in BitmapHolder.effectButtons inside the effects row, with
        // this activity passed as the listener.
        LinearLayout ll=findViewById(R.id.effectsLayout);
        TextureButtons.addTextureButtons(this, ll, this, BitmapHolder.effectButtons);
        // A stored value of 0 selects the transparent background drawable. Any other value is
        // applied directly as the decor view's colour.
        if (Prefs.getEditBackgroundColor(getApplicationContext()) == 0) {
            getWindow().getDecorView().setBackgroundResource(R.drawable.bg_transparent);
        } else {
            getWindow().getDecorView().setBackgroundColor(Prefs.getEditBackgroundColor(getApplicationContext()));
        }
    }

    /**
     * Set only by the two loading branches in initViews. It stays null when the screen finishes
     * because no image path was passed.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    /**
     * Decodes synchronously, so it is called only from background threads here. It returns null
     * when decoding fails.
     */
    public Bitmap decodeBitmap(String path) {
           return BitmapFactory.decodeFile(path);
    }

    /**
     * Called when delete/erase button is pressed
     *
     * @param v
     */
    public void onDeleteClick(View v) {
        // Closes the effect menu, and then the chosen button gets the icon without the _selected
        // suffix while the other three get their _selected variants. The same pattern is repeated
        // by the adder, zoom and effect handlers.
        if (effectMenuLayout.isShown()) {
            showEffectMenu(false);
        }
        // showFragment runs only when the fragment is not visible. The zoom and effect handlers
        // call hideFragment only when it is visible, so erase and add mode show the undo, redo
        // and brush controls while zoom and effect mode hide them.
        if (!eraseFragment.isVisible()) {
            showFragment(eraseFragment);
        }

        eraseButton.setSelected(true);
        adderButton.setSelected(false);
        zoomButton.setSelected(false);
        effectButton.setSelected(false);
        eraseButton.setImageResource(R.drawable.ic_eraser);
        adderButton.setImageResource(R.drawable.ic_adder_brush_selected);
        zoomButton.setImageResource(R.drawable.ic_zoom_icon_selected);
        effectButton.setImageResource(R.drawable.ic_fx_selected);
        // All three flags are set on every mode switch, so at most one EraseView mode is active.
        // With all three false the view is in erase mode.
        eraseView.setZoom(false);
        eraseView.setEffectMode(false);
        eraseView.setAddMode(false);
    }

    /**
     * Called when adder button is pressed
     * @param v
     */
    public void onAdderClick(View v) {
        if (effectMenuLayout.isShown()) {
            showEffectMenu(false);
        }
        if (!eraseFragment.isVisible()) {
            showFragment(eraseFragment);
        }

        eraseButton.setSelected(false);
        adderButton.setSelected(true);
        zoomButton.setSelected(false);
        effectButton.setSelected(false);
        eraseButton.setImageResource(R.drawable.ic_eraser_selected);
        adderButton.setImageResource(R.drawable.ic_adder_brush);
        zoomButton.setImageResource(R.drawable.ic_zoom_icon_selected);
        effectButton.setImageResource(R.drawable.ic_fx_selected);


        eraseView.setZoom(false);
        eraseView.setEffectMode(false);
        // Add mode is the only flag turned on, so touches on the view go to the adder instead of
        // the eraser.
        eraseView.setAddMode(true);
    }

    /**
     * called when zoom button clicked
     *
     * @param v
     */
    public void onZoomClick(View v) {
        if (effectMenuLayout.isShown()) {
            showEffectMenu(false);
        }
        // Hides the fragment, with its undo, redo and brush controls, when entering zoom mode.
        if (eraseFragment.isVisible()) {
            hideFragment(eraseFragment);
        }
        eraseButton.setSelected(false);
        adderButton.setSelected(false);
        zoomButton.setSelected(true);
        effectButton.setSelected(false);
        eraseButton.setImageResource(R.drawable.ic_eraser_selected);
        adderButton.setImageResource(R.drawable.ic_adder_brush_selected);
        zoomButton.setImageResource(R.drawable.ic_zoom_icon);
        effectButton.setImageResource(R.drawable.ic_fx_selected);

        // Zoom is the only active mode. onUndo and onRedo turn zoom off again before acting.
        eraseView.setZoom(true);
        eraseView.setEffectMode(false);
        eraseView.setAddMode(false);
    }

    /**
     * Called when effect button is clicked; toggles the effect menu.
     * @param v
     */
    public void onEffectClicked(View v){
        // Unlike the other mode handlers, this one toggles the menu instead of always closing it.
        if (eraseFragment.isVisible()) {
            hideFragment(eraseFragment);
        }
        eraseButton.setSelected(false);
        adderButton.setSelected(false);
        zoomButton.setSelected(false);
        effectButton.setSelected(true);
        eraseButton.setImageResource(R.drawable.ic_eraser_selected);
        adderButton.setImageResource(R.drawable.ic_adder_brush_selected);
        zoomButton.setImageResource(R.drawable.ic_zoom_icon_selected);
        effectButton.setImageResource(R.drawable.ic_fx);

        // When this call closes the menu, showEffectMenu(false) deselects the effect button and
        // restores its _selected icon, overriding the state set just above, although effect mode
        // stays on.
        if (!effectMenuLayout.isShown()) {
            showEffectMenu(true);
        } else {
            showEffectMenu(false);
        }
        eraseView.setEffectMode(true);
        eraseView.setZoom(false);
        eraseView.setAddMode(false);
    }

    /**
     * Crops the bitmap to the bounding box of its non-transparent pixels.
     * @param bmp
     * @return the cropped bitmap, or null if the box is empty
     */
    private static Bitmap cropToContent(Bitmap bmp){
        // Finds the bounding box of content by checking every pixel with getPixel, column by
        // column, which costs width times height calls. A pixel counts as content whenever its
        // colour int is not exactly Color.TRANSPARENT, which is 0.
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();
        // The minimums start at the full width and height and the maximums start at 0, so the
        // first content pixel found sets all four bounds.
        int smallX=0, largeX=0, smallY=0, largeY=0;
        smallX = imgWidth;
        smallY = imgHeight;

        for(int i=0; i<imgWidth; i++) {
            for(int j=0; j<imgHeight; j++) {
                int pixelColor = bmp.getPixel(i,j);
                if(pixelColor!=Color.TRANSPARENT){
                    if(smallX > i){
                        smallX = i;
                    }
                    if(smallY > j){
                        smallY = j;
                    }
                    if(largeX < i){
                        largeX = i;
                    }
                    if(largeY < j){
                        largeY = j;
                    }
                }
            }
        }
        // For a fully transparent 100x80 bitmap, smallX stays 100 and largeX stays 0, so the width
        // becomes -99 and the method returns null.
        imgWidth  = largeX - smallX + 1;
        imgHeight = largeY - smallY + 1;

        // A null result from here is what makes onCropFinished show the empty-image warning
        // instead of saving.
        if (imgWidth > 0 && imgHeight > 0) {
            return  Bitmap.createBitmap(bmp, smallX, smallY, imgWidth, imgHeight);
        }
        return null;
    }

    @Override
    protected void onDestroy() {

        // Cancels the task only while it is RUNNING; a pending or finished task is left as it is.
        // cancel(true) also interrupts the worker thread.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }

        // The view is released before the bitmaps it was given are recycled.
        eraseView.release();
        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        // Only a hint to the runtime after recycling the large bitmaps; Java does not guarantee a
        // collection.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onUndo() {
        // Undo and redo leave zoom mode first, so the next touch edits the image again.
        eraseView.setZoom(false);
        eraseView.undo();
    }

    @Override
    public void onRedo() {
        eraseView.setZoom(false);
        eraseView.redo();
    }

    @Override
    public void onBrushSizeChanged(int brushSize) {
        eraseView.setBrushSize(brushSize);
    }

    /**
     * Counts finished SaveTasks. saveEdits starts two of them, and the second completion triggers
     * cleanupAndFinish, or, when either write failed, a failure toast that leaves the screen open.
     */
    int savedCount = 0;
    private boolean saveFailed;

    /**
     * Save the edits to file.
     * The output image is cropped and save to the given path.
     * The edited image is also saved, so that if user returns to the screen to do more edits, he can continue from where he left.
     */
    private void saveEdits() {

        // applyEffect calls eraseView.setEdited(true), so applying an effect alone is enough to
        // pass this check.
        if (eraseView.isEdited()) { //first check if the image is edited or not
            // Stored in the field so that onCropFinished, SaveTask and cleanupAndFinish can
            // dismiss the same dialog later.
            loadingDialog = new LoadingDialog(this); //init the dialog

            // Fetched on the UI thread before the task starts. This one bitmap is both cropped for
            // the output and saved whole to editedPath.
            final Bitmap erasedBitmap = eraseView.getErasedBitmap(); //get the edited bitmap
            //start the saving process in a separate thread
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Bitmap doInBackground(Void... params) {
                    //first, crop the bitmap drawing using bounding box algorithm. This is done in background
                    //so that it doesn't block the UI thread
                    return cropToContent(erasedBitmap);//crop the bitmap drawing
                }

                @Override
                protected void onPostExecute(Bitmap outputBitmap) {
                    onCropFinished(outputBitmap);
                }

                protected void onCropFinished(Bitmap outputBitmap) {
                    // Runs on the UI thread with the result of cropToContent.
                    if (outputBitmap != null) {
                        // The storage check happens only after cropping. Without the permission,
                        // nothing is written and a request starts; onRequestPermissionsResult only
                        // shows a Snackbar, so the user has to press save again after granting.
                        if (ActivityCompat.checkSelfPermission(AdvanceEditScreen.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            loadingDialog.dismissDialog();
                            requestStoragePermission();
                        } else {
                            // The full erased bitmap goes to editedPath so that a later
                            // "editimagepath" launch can resume from it, and the cropped bitmap
                            // goes to outputPath. Both tasks run on the thread pool, and each one
                            // adds to savedCount when it completes.
                            SaveTask editSaveTask = new SaveTask(erasedBitmap, editedPath);
                            SaveTask outputSaveTask = new SaveTask(outputBitmap, outputPath);
                            executeSaveTask(editSaveTask);
                            executeSaveTask(outputSaveTask);

                        }
                    } else {
                        // A null crop means the erased bitmap has no non-transparent pixel, so
                        // nothing is saved and a warning is shown.
                        loadingDialog.dismissDialog();
                        Toast.makeText(AdvanceEditScreen.this, getString(R.string.empty_img_warning), Toast.LENGTH_SHORT).show();
                    }
                    super.onPostExecute(outputBitmap);

                }
            }.execute();

        } else {
            Toast.makeText(this, com.km.repeater.R.string.toast_msg_nothing_to_save_edit_screen, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On back pressed, closes the effect menu if shown, otherwise checks for edits and, if available, prompts the user to save before returning.
     */
    @Override
    public void onBackPressed() {
        
        // Back closes an open effect menu first. Only when the menu is closed does it go on to the
        // exit confirmation.
        if (effectMenuLayout.isShown()) {
            showEffectMenu(false);
        } else {
            confirmExit();
        }
    }

    /**
     * Same behaviour as onBackPressed, for an on-screen back button.
     */
    public void onBackClick(View v) {
        if (effectMenuLayout.isShown()) {
            showEffectMenu(false);
        } else {
            confirmExit();
        }
    }

    public void onSaveClick(View v) {
        saveEdits();
    }

    /**
     * Checks if there is any edit, if so, prompts if the user want to save before exiting.
     */
    private void confirmExit() {
        // With unsaved edits, shows a dialog with three choices. "Save and exit" runs saveEdits,
        // which finishes the screen through cleanupAndFinish once both files are written. "Exit"
        // leaves without saving, and "Cancel" just closes the dialog.
        if (eraseView.isEdited()) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(getString(R.string.exit_confirmation_dialog_title))
                    .setMessage(getString(R.string.exit_confirmation_dialog_msg)).setCancelable(false)
                    .setNeutralButton(getString(R.string.exit_dialog_save_and_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveEdits();
                        }
                    }).setPositiveButton(getString(R.string.exit_dialog_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(AdManager.isAdReady(getApplication())){
                                AdManager.showAd();
                            }
                            // Calls the superclass onBackPressed directly, because this class's
                            // override would route back into confirmExit and show the dialog
                            // again.
                            AdvanceEditScreen.super.onBackPressed();
                        }
                    }).setNegativeButton(getString(R.string.exit_dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create().show();
        } else {
            if(AdManager.isAdReady(getApplication())){
                AdManager.showAd();
            }
            super.onBackPressed();
        }
    }

    /**
     * Called when an effect is selected from the effect menu
     *
     * @param effectId
     */
    @Override
    public void onEffectSelected(int effectId) {
        // Effects apply only while the menu is showing. The first effect on an image that has an
        // overlay file asks for confirmation, because confirming resets the adder. Once any effect
        // has been applied, later selections apply immediately.
        if (effectMenuLayout.isShown()) {
            if (effectEdited) {
                applyEffect(effectId);
            } else {
                if (adderFilePath != null) {
                    confirmEffect(effectId);
                } else {
                    applyEffect(effectId);
                }
            }
        } else {
            // Makes sure the menu is hidden when a selection arrives while it is not showing.
            effectMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies given effect to the base image of erase viwe
     *
     * @param effectId
     */
    private void applyEffect(int effectId) {
        // Marks the image as edited, closes the menu and hides the adder controls for every effect
        // id, including unknown ids that only show a toast.
        effectEdited = true;
        showEffectMenu(false);
        adderLayout.setVisibility(View.GONE);
        eraseView.setEdited(true);
        switch (effectId) {

            // Colour filters. If a flip is in the second slot, EffectTask(flip, filter) first
            // copies the flipped FlipCache bitmap into BitmapHolder.effectBitmap and then filters
            // it. Otherwise effectBitmap is reset to the original and filtered directly. For
            // example, vertical then sepia runs EffectTask(verticalbutton, sepiabutton) and then
            // FilterTask with sepiabutton.
            case R.drawable.blackwhitebutton:
                if (secondEffectApplied)
                    startEffectTask(secondEffectId, R.drawable.blackwhitebutton);
                else {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                    startEffectTask(R.drawable.blackwhitebutton);
                }
                firstEffectApplied = true;
                firstEffectId = R.drawable.blackwhitebutton;
                break;
            case R.drawable.horizontalbutton:
                // Flips. If a filter is in the first slot, EffectTask(filter, flip) reapplies the
                // filter and then flips the result. If another flip is in the second slot, the
                // image is reset to the original and flipped. Either way, the filter flag is
                // cleared afterwards and this flip becomes the second slot.
                if (firstEffectApplied)
                    startEffectTask(firstEffectId, R.drawable.horizontalbutton);
                else if (secondEffectApplied) {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                    startEffectTask(R.drawable.horizontalbutton, R.drawable.horizontalbutton);
                } else {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                    startEffectTask(R.drawable.horizontalbutton);
                }
                firstEffectApplied = false;
                secondEffectApplied = true;
                secondEffectId = R.drawable.horizontalbutton;
                break;
            case R.drawable.oldphotobutton:
                if (secondEffectApplied)
                    startEffectTask(secondEffectId, R.drawable.oldphotobutton);
                else {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                    startEffectTask(R.drawable.oldphotobutton);
                }
                firstEffectApplied = true;
                firstEffectId = R.drawable.oldphotobutton;
                break;

            // Restores the untouched original to the view, with no task involved, and clears both
            // slots so the next effect starts from the original.
            case R.drawable.originalbutton:
                if (BitmapHolder.originalBitmap != null) {
                    eraseView.setEffectBitmap(BitmapHolder.originalBitmap);
                }
                firstEffectApplied = secondEffectApplied = false;
                firstEffectId = secondEffectId = -1;
                FlipCache.bitmap = null;
                break;
            case R.drawable.sepiabutton:
                if (secondEffectApplied)
                    startEffectTask(secondEffectId, R.drawable.sepiabutton);
                else {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap; //initialize the bitmap before applying effect
                    startEffectTask(R.drawable.sepiabutton);
                }
                firstEffectApplied = true;
                firstEffectId = R.drawable.sepiabutton;
                break;
            case R.drawable.verticalbutton:
                if (firstEffectApplied)
                    startEffectTask(firstEffectId, R.drawable.verticalbutton);
                else if (secondEffectApplied) {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                    startEffectTask(R.drawable.verticalbutton, R.drawable.verticalbutton);
                } else {
                    BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                    startEffectTask(R.drawable.verticalbutton);
                }
                firstEffectApplied = false;
                secondEffectApplied = true;
                secondEffectId = R.drawable.verticalbutton;
                break;
            // Unknown ids only show a toast, but effectEdited, the menu state and the adder
            // visibility were already changed above.
            default:
                Toast.makeText(getBaseContext(), R.string.txt_effect_notavaible, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * "Yes" resets the adder and clears the view's overlay bitmap before applying the effect.
     * "No" only closes the dialog, and effectEdited stays false, so the next selection asks again.
     */
    private void confirmEffect(final int effectId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceEditScreen.this, R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.effect_confirmation_dialog_title));
        builder.setMessage(getString(R.string.effect_confirmation_dialog_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                eraseView.resetAdder();
                eraseView.clearOverlay();
                applyEffect(effectId);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Here the effect is applied to the flip cached image
     * @param effectId
     */
    private void startEffectTask(int effectId) {
        // Applies one effect. Filters run FilterTask on BitmapHolder.effectBitmap. Flips hand
        // FlipCache.bitmap to FlipTask, taken from effectBitmap if it exists and is not recycled,
        // or from the original otherwise.
        switch (effectId) {

            case R.drawable.blackwhitebutton:

                new FilterTask().execute(R.drawable.blackwhitebutton);


                break;
            // Horizontal uses Direction.LEFT and vertical uses Direction.TOP. FlipTask receives
            // eraseView and this activity.
            case R.drawable.horizontalbutton:

                if (BitmapHolder.effectBitmap != null && !BitmapHolder.effectBitmap.isRecycled()) {
                    FlipCache.bitmap = BitmapHolder.effectBitmap;
                    new FlipTask(eraseView, this, Direction.LEFT).execute();
                } else {
                    FlipCache.bitmap = BitmapHolder.originalBitmap;
                    new FlipTask(eraseView, this, Direction.LEFT).execute();
                }
                break;
            case R.drawable.oldphotobutton:

                new FilterTask().execute(R.drawable.oldphotobutton);


                break;

            case R.drawable.originalbutton:
                if (BitmapHolder.originalBitmap != null) {
                    eraseView.setEffectBitmap(BitmapHolder.originalBitmap);
                }
                break;
            case R.drawable.sepiabutton:

                new FilterTask().execute(R.drawable.sepiabutton);

                break;
            case R.drawable.verticalbutton:
                if (BitmapHolder.effectBitmap != null && !BitmapHolder.effectBitmap.isRecycled()) {
                    FlipCache.bitmap = BitmapHolder.effectBitmap;
                    new FlipTask(eraseView, this, Direction.TOP).execute();
                } else {
                    FlipCache.bitmap = BitmapHolder.originalBitmap;
                    new FlipTask(eraseView, this, Direction.TOP).execute();
                }
                break;
            default:
                Toast.makeText(getBaseContext(), getString(R.string.txt_effect_notavaible), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Every known first id builds the same EffectTask; the switch only filters out unknown ids,
     * which start nothing.
     */
    private void startEffectTask(int effectId1, int effectId2) {
        switch (effectId1) {

            case R.drawable.blackwhitebutton:

                new EffectTask(effectId1, effectId2).execute();

                break;
            case R.drawable.horizontalbutton:

                new EffectTask(effectId1, effectId2).execute();


                break;
            case R.drawable.oldphotobutton:

                new EffectTask(effectId1, effectId2).execute();

                break;
            case R.drawable.sepiabutton:

                new EffectTask(effectId1, effectId2).execute();

                break;
            case R.drawable.verticalbutton:
                new EffectTask(effectId1, effectId2).execute();

                break;
            default:

                break;

        }
    }

    /**
     * Replaces BitmapHolder.effectBitmap with a filtered copy of itself off the UI thread. On
     * success, the result is shown in eraseView.
     */
    private class FilterTask extends AsyncTask<Integer, Void, Bitmap> {


        @Override
        protected void onPreExecute() {
            
            // Overwrites the shared dialog field, and onEffectApplied dismisses it again.
            loadingDialog = new LoadingDialog(AdvanceEditScreen.this);

        }

        @Override
        protected Bitmap doInBackground(Integer... effectIds) {
            // Only the first argument is used. An id of 0 returns null, and the view is then left
            // unchanged.
            int effectId = effectIds[0];
            if (effectId == 0)
                return null;

            // When effectBitmap is null the switch is skipped and null is returned, so the view is
            // not updated.
            if (BitmapHolder.effectBitmap != null) {
                switch (effectId) {

                    // Mapping of buttons to filters: blackwhitebutton uses toGrayscale,
                    // oldphotobutton uses toSepia, and sepiabutton uses toFaded. An
                    // OutOfMemoryError returns null and leaves effectBitmap as it was.
                    case R.drawable.blackwhitebutton:
                        try {
                            BitmapHolder.effectBitmap = ImageFilters.toGrayscale(BitmapHolder.effectBitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }

                        break;
                    case R.drawable.oldphotobutton:
                        try {
                            BitmapHolder.effectBitmap = ImageFilters.toSepia(BitmapHolder.effectBitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }

                        break;

                    case R.drawable.sepiabutton:
                        try {
                            BitmapHolder.effectBitmap = ImageFilters.toFaded(BitmapHolder.effectBitmap);

                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }
                        break;
                    case 4:
                        try {
                            BitmapHolder.effectBitmap = ImageFilters.toVintage(BitmapHolder.effectBitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }
                        break;
                    case 5:
                        try {
                            BitmapHolder.effectBitmap = ImageFilters.toFaded(BitmapHolder.effectBitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }
                        break;
                    default:
                        break;
                }
            } 
            // Returns the shared field rather than a local copy, and onEffectApplied also reads
            // the shared field.
            return BitmapHolder.effectBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            onEffectApplied(bitmap);
        }

        protected void onEffectApplied(Bitmap bitmap) {
            
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }

            // A null result, caused by an error, a 0 id or a missing effectBitmap, leaves the view
            // showing its previous bitmap.
            if (bitmap != null) {
                eraseView.setEffectBitmap(BitmapHolder.effectBitmap);
            }
        }

    }

    /**
     * First step of a two-effect chain. It rebuilds BitmapHolder.effectBitmap from
     * FlipCache.bitmap, or from the original when the cache is unusable. Then, on the UI thread,
     * it updates FlipCache and starts effectId2 through the single-argument startEffectTask.
     */
    private class EffectTask extends AsyncTask<Integer, Void, Bitmap> {

        int effectId;
        int effectId2;

        public EffectTask(int effectId, int effectId2) {
            this.effectId = effectId;
            this.effectId2 = effectId2;
        }

        @Override
        protected void onPreExecute() {
            // Overwrites the shared dialog field, and onEffectApplied checks that field before it
            // dismisses it and starts the second effect.
            loadingDialog = new LoadingDialog(AdvanceEditScreen.this);

        }

        @Override
        protected Bitmap doInBackground(Integer... effectIds) {

            // When originalBitmap is null, nothing is recomputed and the current effectBitmap is
            // passed on unchanged.
            if (BitmapHolder.originalBitmap != null) {
                switch (effectId) {

                    case R.drawable.blackwhitebutton:
                        try {
                            // FlipCache.bitmap holds the result of the last flip or chained step,
                            // so filtering it keeps the earlier flip in the image.
                            if (FlipCache.bitmap != null && !FlipCache.bitmap.isRecycled())
                                BitmapHolder.effectBitmap = ImageFilters.toGrayscale(FlipCache.bitmap);
                            else
                                BitmapHolder.effectBitmap = ImageFilters.toGrayscale(BitmapHolder.originalBitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }

                        break;
                    case R.drawable.oldphotobutton:
                        try {
                            if (FlipCache.bitmap != null) {
                                BitmapHolder.effectBitmap = ImageFilters.toSepia(FlipCache.bitmap);
                            } else {
                                BitmapHolder.effectBitmap = ImageFilters.toSepia(BitmapHolder.originalBitmap);
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }

                        break;

                    case R.drawable.sepiabutton:
                        try {
                            if (FlipCache.bitmap != null) {
                                BitmapHolder.effectBitmap = ImageFilters.toFaded(FlipCache.bitmap);

                            } else {
                                BitmapHolder.effectBitmap = ImageFilters.toFaded(BitmapHolder.originalBitmap);

                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            return null;
                        }
                        break;
                    // Flip ids need no processing at this step; the cached flipped bitmap is taken
                    // as it is.
                    case R.drawable.horizontalbutton:
                        if (FlipCache.bitmap != null && !FlipCache.bitmap.isRecycled()) {
                            BitmapHolder.effectBitmap = FlipCache.bitmap;
                        } else {
                            BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                        }
                        break;
                    case R.drawable.verticalbutton:
                        if (FlipCache.bitmap != null && !FlipCache.bitmap.isRecycled()) {
                            BitmapHolder.effectBitmap = FlipCache.bitmap;
                        } else {
                            BitmapHolder.effectBitmap = BitmapHolder.originalBitmap;
                        }
                        break;
                    default:
                        break;
                }
            } 
            return BitmapHolder.effectBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            onEffectApplied(bitmap);
        }

        protected void onEffectApplied(Bitmap bitmap) {
            // FlipCache is updated before the second effect starts, so a following FlipTask flips
            // this step's result.
            if (BitmapHolder.effectBitmap != null && !BitmapHolder.effectBitmap.isRecycled()) {
                FlipCache.bitmap = BitmapHolder.effectBitmap;
            } else {
                FlipCache.bitmap = BitmapHolder.originalBitmap;
            }
            // The second effect starts only inside this check. onPreExecute assigned the field,
            // and only cleanupAndFinish sets it back to null.
            if (loadingDialog != null) {

                loadingDialog.dismissDialog();
                startEffectTask(effectId2);
            }
        }

    }

    /**
     * Runs a SaveTask on the thread pool or serially, based on the system version.
     *
     * @param saveTask
     */
    private void executeSaveTask(SaveTask saveTask) {
        // Before Honeycomb, execute() already ran tasks in parallel. From Honeycomb on, execute()
        // runs them one at a time, so the thread-pool executor is named explicitly to write both
        // files concurrently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            saveTask.execute();
        } else {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Saves a bitmap to the given path in the background.
     * Once both the edited and the output image are saved, the screen is finished.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        /**
         * The bitmap and target path handed over by onCropFinished: either the full erased bitmap
         * with editedPath, or the cropped one with outputPath.
         */
        Bitmap bitmap;
        String path;
        boolean saved;

        public SaveTask(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // saveBitmap prints I/O errors and reports whether the PNG was written.
            saved = saveBitmap(bitmap, path);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onSaveFinished(aVoid);
        }

        protected void onSaveFinished(Void aVoid) {
            // Runs on the UI thread, so the two increments cannot interleave. Only the second
            // completion dismisses the dialog and finishes the activity, or, after a failed
            // write, says so and keeps the edits for another save.
            savedCount++;
            saveFailed |= !saved;
            if (savedCount == 2) {

                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
                if (saveFailed) {
                    savedCount = 0;
                    saveFailed = false;
                    Toast.makeText(AdvanceEditScreen.this, R.string.msg_saving_failed, Toast.LENGTH_SHORT).show();
                } else {
                    cleanupAndFinish();
                }
            }
        }

    }

    /**
     * Uses request code 0, which is the only code that onRequestPermissionsResult handles itself.
     */
    private void requestStoragePermission() {

        // Once the user has denied the permission before, an indefinite Snackbar explains why it
        // is needed, and its OK action starts the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mainLayout, R.string.permission_rationale_write,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.label_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(AdvanceEditScreen.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }
            }).show();

        } else {


            // Write permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any other request code goes to the superclass.
        if (requestCode == 0) {

            //Checking whether user granted the write permission or not.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only confirms the grant; the interrupted save is not resumed.
                Snackbar.make(mainLayout, R.string.permision_available_write,
                        Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                // The denial Snackbar offers a shortcut to the app's system settings through
                // AppUtils.openAppSettings.
                Snackbar.make(mainLayout, R.string.write_permissions_not_granted,
                        Snackbar.LENGTH_SHORT).setAction(R.string.goToPermissionSetting,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openAppSettings(AdvanceEditScreen.this);
                            }
                        })
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Here actual saving process is done.
     * The given path is cleared and the bitmap is saved.
     *
     * @param bitmap
     * @param path
     * @return whether the PNG was written
     */
    private boolean saveBitmap(Bitmap bitmap, String path) {
        //write to file
        FileOutputStream outStream = null;
        // Any existing file at the path is deleted first, so the written PNG replaces it.
        File file = new File(path); //create a new file handle
        if (file.exists()) { //if file already exists delete it
            file.delete();
        }
        //get the URI of file
        Uri uri = Uri.fromFile(file);
        // Uri.fromFile builds the Uri from the file's path without touching the disk.
        if (uri != null) {
            try {
                // Opening the stream creates the file. PNG is lossless, so compress ignores the
                // quality value of 100.
                outStream = new FileOutputStream(path);
                //save the bitmap
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs in every case. outStream is still null here if the FileOutputStream
                // constructor threw.
                AppUtils.closeQuietly(outStream);
            }
        }
        return false;
    }

    /**
     * Releases the loading dialog and the erase view, deletes the temporary edit files if an effect was applied,
     * and finishes the activity.
     */
    public void cleanupAndFinish() {
        // Reached only from SaveTask after both files are written, so everything the screen holds
        // can be released before finishing.
        if (loadingDialog != null) {

            loadingDialog.dismissDialog();
            loadingDialog = null;
        }
        // The view's bitmaps are recycled and its drawing cache dropped before the activity
        // finishes; onDestroy later calls release on the same view.
        eraseView.recycleBitmaps();
        eraseView.destroyDrawingCache();

        // After an effect, the intermediate edited and adder files are deleted. Both paths must be
        // set, which happens with the cropped-image extra plus an original path, or in the resume
        // case.
        if (effectEdited) {
            if (adderFilePath != null && editFilePath != null) {
                File adderFile = new File(adderFilePath);
                if (adderFile.exists()) {
                    adderFile.delete();
                }
                File editFile = new File(editFilePath);
                if (editFile.exists()) {
                    editFile.delete();
                }
            }
        }

        // Closes the screen after cleanup. The dialog, the view's bitmaps and any intermediate
        // files were already handled above.
        finish();
    }

    /**
     * Shows the fragment.
     * @param fragment
     */
    private void showFragment(Fragment fragment) {
        // Used by the erase and adder handlers, with the same fade animations that addFragment
        // uses.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .show(fragment).commit();
    }

    /**
     * Hides the fragment.
     * @param fragment
     */
    private void hideFragment(Fragment fragment) {
        // Used by the zoom and effect handlers, with the same fade animations as the other
        // fragment transactions.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .hide(fragment).commit();
    }

    /**
     * add a fragment.
     * @param layoutId
     * @param fragment
     * @param tag
     */
    private void addFragment(int layoutId, Fragment fragment, String tag) {
        // Called once from initViews; the fragment is then shown and hidden through
        // fragmentManager.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.add(layoutId, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Shows or hides the effect menu with a slide animation.
     * @param effectMenu
     */
    public void showEffectMenu(boolean effectMenu) {
        // Showing makes the menu visible before the slide-up starts, so the animation can be seen.
        // Both branches also set the effect button's selection and icon for every caller.
        if (effectMenu) {
            effectButton.setSelected(true);
            effectButton.setImageResource(R.drawable.ic_fx);
            effectMenuLayout.setVisibility(View.VISIBLE);
            Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            effectMenuLayout.startAnimation(slideUpAnimation);
        } else {
            // Every path that closes the menu, including back and the other mode buttons,
            // deselects the effect button here.
            effectButton.setSelected(false);
            effectButton.setImageResource(R.drawable.ic_fx_selected);
            Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            effectMenuLayout.startAnimation(slideDownAnimation);
            effectMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empty. eraseView reports load completion to this activity, but nothing further happens on
     * that signal.
     */
    @Override
    public void onLoadFinished() {
    }
}
