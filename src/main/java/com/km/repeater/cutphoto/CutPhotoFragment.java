/*
 * Loads a photo from a file path into a cut view, lets the user mark an area in one of several cut
 * modes, and writes the cut-out to PNG files before moving to the next screen. Loading runs in a
 * background task that decodes a screen-sized bitmap and turns it upright from its EXIF data. When
 * the view reports a selection through onAreaSelected, smart cut hands the view-sized image to an
 * edge detector. The other modes re-decode the marked region of the file at full resolution, clip
 * it to the selection path and show a confirmation dialog. Both routes end in save tasks that
 * write crop, output and view-size files, then finish the activity. Fields such as loadingDialog,
 * outputPath, openAdvanceEdit and resultBitmap are shared by these tasks and callbacks, so each is
 * set before a task starts and read when the task posts back.
 */
package com.km.repeater.cutphoto;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.km.edgedetection.EdgeDetector;
import com.km.gallerylibrary.util.ProgressDialogHelper;
import com.km.repeater.FinalizeCutActivity;
import com.km.repeater.PhotoLicenseActivity;
import com.km.repeater.R;
import com.km.repeater.advanceedit.AdvanceEditScreen;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.cut.CutPhotoActivity;
import com.km.repeater.cut.CutPhotoView;
import com.km.repeater.cut.CutTouchListener;
import com.km.repeater.listeners.HelpListener;
import com.km.repeater.utils.AppUtils;
import com.km.repeater.utils.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/*
This class handles the CutPhotoActivity and all functionalities of this screen
 */
public class CutPhotoFragment extends Fragment implements CutPhotoView.OnAreaSelectedListener {
    /**
     * Static, so the view bound by the latest initViews call is the one that every instance and
     * task of this class draws to and reads from.
     */
    private static CutPhotoView cutView;
    /**
     * Cleared when a save in the non-result flow starts, and set again by ViewSaveTask once the
     * view-size file is written; being public and static, it can be read from outside without an
     * instance.
     */
    public static boolean canSave = true;
    boolean initialized = true;
    /**
     * Read only by createCutPath, which picks its shape from this field rather than from the
     * view's mode; its starting value SMART_CUT gets no shape there, so createCutPath returns an
     * empty path for it.
     */
    public CutMode cutMode = CutMode.SMART_CUT;
    /**
     * onRequestPermissionsResult compares against this value to recognise the answer to the
     * storage request made by requestStoragePermission.
     */
    private final int permissionRequestCode = 121;
    /**
     * photoUrl and licence come from the fragment arguments. cropPath, viewSizePath and outputPath
     * are rebuilt with one shared timestamp before each save, and finishWithResult passes
     * outputPath on to the next screen or back to the caller.
     */
    private String photoUrl, licence, cropPath, outputPath, viewSizePath, noMediaPath;
    /**
     * Incremented by each finished CropSaveTask; the result-returning flow starts three of them,
     * and the activity is finished when the count reaches 3.
     */
    int saveCount = 0;
    boolean cutDone = false;
    /**
     * Preview of the last clipped region, set by saveCroppedImage and shown in the confirmation
     * dialog; the dialog buttons drop the reference, and onDestroy recycles whatever is still
     * held.
     */
    private Bitmap croppedBitmap;
    /**
     * Set to 1 when saveCroppedImage produced an image and to 0 when the clamped region was empty;
     * the confirmation dialog opens only while it is 1.
     */
    private int cropState;
    private LinearLayout smartCutOption, straightCutOption, circleCutOption, rectangleCutOption;
    private TextView stickerInfoText, finalizeText;
    private ImageView licenceIcon;
    /**
     * openAdvanceEdit picks the destination in finishWithResult, dialogShown keeps a second dialog
     * from opening for the same selection, and hasCutListener lets initViews attach a listener
     * that was supplied before the view existed.
     */
    private boolean openAdvanceEdit, layoutAdjusted, dialogShown, hasCutListener;
    private ProgressDialogHelper loadingDialog;
    /**
     * Display size in pixels; scalePoints uses it as the area the image is laid out in when it
     * converts touch points to bitmap pixels.
     */
    private Point screenSize;
    private CutTouchListener cutTouchListener;
    /**
     * Degrees (0, 90, 180 or 270) from the photo's EXIF orientation. decodeBitmap sets it, and
     * saveCroppedImage reuses it to map the selection back onto the unrotated file.
     */
    private int rotation;
    /**
     * Final cut image waiting to be saved. EdgeDetectTask writes it, and so does saveCroppedImage
     * in advance mode. saveResultImages hands it to the save tasks and then clears it.
     */
    private Bitmap resultBitmap;
    private Context context;
    private View rootView;
    private StyleListFragment cutStyleList;
    private LinearLayout cutStyleOptions;
    private HelpListener helpListener;
    private Toolbar toolbar;

    private FrameLayout cutInfoLayout;
    private FloatingActionButton cutButton;
    private ImageView cutButtonImage;
    private LinearLayout cutButtonLayout;

    /**
     * Inflates the layout, binds views and arguments, optionally slides in the style list, and
     * then starts the asynchronous photo load. initViews must run first, because loadPhoto needs
     * photoUrl and its callback uses cutView and the option views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_cut_photo, container, false);
        initViews();

        cutStyleList = StyleListFragment.newInstance();
        // The style list is attached only while the hint preference is on; showCutStyleList checks
        // the same preference before it touches the list.
        if (Prefs.isAdvanceSelectorHintEnabled(getContext())) {
            addFragment(R.id.ll_cut_info, cutStyleList, null, R.anim.paste_cut_list_slide_in_from_left, R.anim.paste_cut_list_slide_out_to_right);
        }

        loadPhoto(photoUrl);
        return rootView;
    }

    /*
    Ask for the storage permission if it is not granted yet
     */
    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so after a denial the request is made again each time the
        // screen comes back.
        requestStoragePermission();
    }

    /**
     * Adds the fragment to the given container with enter and exit animations, and skips it if it
     * is already added, so repeated calls do not attach it twice.
     */
    private void addFragment(int containerId, Fragment fragment, String fragmentTag,
                                 int enterAnimation, int exitAnimation) {
        if (!fragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();

            fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);

            fragmentTransaction.add(containerId, fragment,
                    fragmentTag);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // A null activity leaves context as it was.
        if (activity != null)
            context = activity;
        super.onAttach(activity);
    }

    public CutPhotoFragment() {
    }

    /**
     * Packs the photo path and the licence into arguments under the keys "url" and "licence",
     * which initViews reads back; a null licence hides the licence icon.
     */
    public static CutPhotoFragment newInstance(String photoUrl, String licence) {
        CutPhotoFragment fragment;
        Bundle extra = new Bundle();

        extra.putString("url", photoUrl);
        extra.putString("licence", licence);

        fragment = new CutPhotoFragment();
        fragment.setArguments(extra);
        return fragment;
    }

    private void loadPhoto(String photoUrl) {
        // show loading image and remove when finished loading
        new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                // Created on the UI thread before decoding starts, and dismissed in showBitmap
                // whether or not decoding succeeded.
                loadingDialog = new ProgressDialogHelper(getActivity());
            }

            @Override
            protected Bitmap doInBackground(String... photoUrl) {
                try {
                    // Only a missing file is caught here; it yields null, and showBitmap then
                    // shows a toast and closes the activity.
                    return decodeBitmap(photoUrl[0]);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap photo) {
                showBitmap(photo);
            }

            // setBitmap must come before applyCutMode, so that the saved style index is applied to
            // a view that already holds the image; the style list is then synced to the same
            // index.
            protected void showBitmap(Bitmap photo) {
                // remove loading image
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // load image to View
                if (photo != null) {
                    cutView.setBitmap(photo);
                    applyCutMode();
                    showCutStyleList(Prefs.getCutStyleIndex(getContext()));
                    cutView.invalidate();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_unable_to_load_photo),
                            Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            }

        }.execute(photoUrl);
    }

    /**
     * Decodes the file at a power-of-two sample size, keeping each side at or above the shorter
     * screen side, and then rotates the result upright from its EXIF data. The file is opened
     * twice: once to read the bounds only, and once to read the pixels.
     */
    private Bitmap decodeBitmap(String imagePath) throws FileNotFoundException {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // The shorter screen side is the target for both sides; on a 1080x1920 display, maxSize is
        // 1080.
        int maxSize = screenHeight > screenWidth ? screenWidth : screenHeight;

        File file = new File(imagePath);
        // Decode bitmap with inSampleSize set
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = new FileInputStream(file);
        BitmapFactory.decodeStream(inputStream, null, options);
        AppUtils.closeQuietly(inputStream);

        // Reset before reading, so a photo without orientation data is not rotated by a value left
        // over from an earlier decode; an unreadable EXIF block also leaves the value at 0.
        rotation = 0;
        // Read EXIF Data
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e1) {
        }

        int inSampleSize = 1;

        int reqWidth = maxSize;
        int reqHeight = maxSize;
        int width2 = options.outWidth;
        int height2 = options.outHeight;
        // Doubles the sample size while halving both sides still leaves each at or above maxSize.
        // For example, a 4000x3000 file with maxSize 1080 gives 2000x1500 on the first pass, so
        // the size becomes 2. On the second pass the width is 1000, which is below 1080, so the
        // loop stops and the image decodes at 2000x1500.
        while (true) {
            if ((width2 /= 2) < reqWidth || (height2 /= 2) < reqHeight) {
                break;
            }
            inSampleSize *= 2;
        }

        // A fresh Options object, so the bounds-only flag from the first pass is off and the
        // pixels are really decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        inputStream = new FileInputStream(file);
        Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
        AppUtils.closeQuietly(inputStream);

        Bitmap rotated;
        // Rotating builds a new, filtered bitmap and frees the unrotated one; with a rotation of
        // 0, the decoded bitmap is returned unchanged.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();
            return rotated;
        } else {
            return bmp;
        }
    }

    /*
    Initialize all views and setup it if necessary
     */
    private void initViews() {
        // Binds the views and reads the arguments, then schedules the cut button to fade in after
        // layout. It must run before loadPhoto, because this is where photoUrl is read.
        cutView = rootView.findViewById(R.id.sticker);
        // Attaches a listener that was supplied through setCutListener before this view existed.
        if (hasCutListener)
            cutView.setOnCutTouchListener(cutTouchListener);

        smartCutOption = rootView.findViewById(R.id.linear_layout_smart_cut);
        straightCutOption = rootView.findViewById(R.id.linear_layout_straight_cut);
        circleCutOption = rootView.findViewById(R.id.linear_layout_circle_cut);
        rectangleCutOption = rootView.findViewById(R.id.linear_layout_rectangle_cut);
        cutStyleOptions = rootView.findViewById(R.id.ll_cut_style_option);

        rootView.findViewById(R.id.image_button_help).setVisibility(View.VISIBLE);

        cutView.setCutEnable(true);
        cutView.setActive(true);
        Bundle args = getArguments();
        // Without arguments, photoUrl and licence stay null, and the icon below is hidden.
        if (args != null) {
            photoUrl = args.getString("url");
            licence = args.getString("licence");
        }
        screenSize = getScreenSize();

        // Makes this fragment the receiver of onAreaSelected when the user completes a selection.
        cutView.setOnActionListener(this);
        stickerInfoText = rootView.findViewById(R.id.textViewActivityStickerInfoSticker);
        licenceIcon = rootView.findViewById(R.id.imgShowLicence);

        if (licence != null) {
            licenceIcon.setVisibility(View.VISIBLE);
        } else {
            licenceIcon.setVisibility(View.GONE);
        }


        cutButton = rootView.findViewById(R.id.fab_button_cut);
        cutButtonLayout = rootView.findViewById(R.id.linearLayout_button_cut);
        cutInfoLayout = rootView.findViewById(R.id.ll_cut_info);

        setupToolbar();

        cutButtonImage = rootView.findViewById(R.id.fab_button_cut);
        finalizeText = rootView.findViewById(R.id.text_view_finialize);

        // The button row starts fully transparent, and the layout listener below fades it in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            cutButtonLayout.setAlpha(0);

        // Waits for the first layout pass so that the heights used in the translation have been
        // measured; the listener removes itself, so it runs only once.
        cutButtonLayout.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        cutButtonLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                            cutButtonLayout.animate().alpha(1).setDuration(100);
                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                            // Pushes the row down by half the button height plus the label height,
                            // so with a 56px button and a 40px label it moves 68px; showControls
                            // restores the same offset.
                            cutButtonLayout.animate().translationY(cutButtonImage.getHeight() / 2 + finalizeText.getHeight()).setInterpolator(
                                    new DecelerateInterpolator(2)).setDuration(100);
                        }
                    }
                });
    }

    /**
     * Builds a dialog that cannot be cancelled, starts a background crop of the selection at full
     * resolution, and shows the dialog with that preview once the crop succeeds. Done and Edit
     * both save the view's own cropped image and differ only in openAdvanceEdit. Close drops the
     * preview and resets the selection.
     */
    private void showCutConfirmation(final RectF cropBounds, final Path cropPath) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancelling off, the dialog can only be closed by its buttons, and each of them
        // resets or moves the flow on.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_dialog_cut_confirmation);

        final Button cutDone = dialog.findViewById(R.id.btn_cut_done);
        final Button cutClose = dialog.findViewById(R.id.btn_dialog_close);
        final ImageView croppedView = dialog.findViewById(R.id.imageView_cropped);
        final Button editButton = dialog.findViewById(R.id.btn_edit);

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... path) {
                try {
                    // With advance set to false, this only fills croppedBitmap and cropState and
                    // writes no file; an IOException is logged, and the task still posts back.
                    saveCroppedImage(cropBounds, cropPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                loadingDialog = new ProgressDialogHelper(getActivity());
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(final String path) {
                onSaveFinished(path);
            }

            // Runs on the UI thread after the crop. The dialog opens only when cropState is 1 and
            // no dialog has been shown yet for this selection, and the preview image is set even
            // when the dialog stays hidden.
            protected void onSaveFinished(String path) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // show the confirmation only once and only when something was cut
                if (cropState != 0 && !dialogShown) {
                    if (dialog != null)
                        dialog.show();
                    dialogShown = true;
                }
                croppedView.setImageBitmap(croppedBitmap);
                super.onPostExecute(path);
            }

        }.execute();
        // Done closes the dialog and shows a loading dialog, which the save tasks later dismiss.
        // It saves the view-sized crop from cutView rather than the full-resolution preview.
        cutDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cutDone.setBackgroundResource(R.drawable.tab_btn_selected);
                dialog.dismiss();
                loadingDialog = new ProgressDialogHelper(getActivity());

                if (croppedBitmap != null)
                    croppedBitmap = null;
                openAdvanceEdit = false;
                saveBitmapsAsync(cutView.getViewSizeCroppedImage());
            }
        });

        cutClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cutClose.setBackgroundResource(R.drawable.tab_btn_selected);
                if (croppedBitmap != null)
                    croppedBitmap = null;
                // A free-form selection is cleared outright; the other modes are reset by setting
                // the same mode again on the view.
                if (cutView.getCutMode() == CutMode.FREE_FORM)
                    cutView.clearSelection();
                else
                    cutView.setCutMode(cutView.getCutMode());

                dialog.dismiss();
                // Cleared so that the next selection can open the dialog again.
                dialogShown = false;

            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editButton.setBackgroundResource(R.drawable.tab_btn_selected);
                dialog.dismiss();
                loadingDialog = new ProgressDialogHelper(getActivity());

                if (croppedBitmap != null)
                    croppedBitmap = null;
                // With openAdvanceEdit set, finishWithResult opens the advance editor, or reports
                // open_advance_edit as true to the caller.
                openAdvanceEdit = true;
                saveBitmapsAsync(cutView.getViewSizeCroppedImage());
            }
        });

    }

    /*
    scale paths for scaled images when saving to local storage
     */
    private void scalePoints(List<Point> path) {
        // Converts each touch point in place from view coordinates to bitmap pixels. It subtracts
        // the image offset inside the view, then scales by the bitmap size over the shown area,
        // taken as the screen size minus that offset on both sides. For example, a screen 1080
        // wide with a left offset of 40 gives a shown width of 1000; with a bitmap 2000 wide, x
        // 540 becomes (540-40)*2 = 1000.
        for (Point p : path) {
            final Bitmap bitmap = cutView.getBitmap();
            float drawScale = 1;
            float bmpScale = 1;

            final float screenWidth = screenSize.x;
            final float screenHeight = screenSize.y;
            final int bitmapHeight = bitmap.getHeight();
            final int bitmapWidth = bitmap.getWidth();
            int height = (int) (screenHeight - (cutView.imageRect.top * 2));
            int width = (int) (screenWidth - (cutView.imageRect.left * 2));

            float x = p.x - cutView.imageRect.left;
            float y = p.y - (cutView.imageRect.top);

            p.x = (int) (x * (bitmapWidth * 1f / width * bmpScale));
            p.y = (int) (y * (bitmapHeight * 1f / height * drawScale));
        }
    }

    /**
     * Maps the on-screen selection back onto the original file, decodes only that region, turns it
     * upright and clips it to the selection path. The result goes to croppedBitmap; with advance
     * set, it also becomes resultBitmap and is saved at once.
     */
    private void saveCroppedImage(final RectF cropBounds, final Path cropPath, boolean advance) throws IOException {
        // save cropped image to file

        File file = new File(photoUrl);

        // Starting bitmap decoders
        BitmapFactory.Options optionsFull = new BitmapFactory.Options();
        optionsFull.inJustDecodeBounds = true;
        // Reads only the file's dimensions, which are needed for the scale and for clamping; the
        // region decoder then reads just the pixels it is asked for.
        BitmapFactory.decodeFile(photoUrl, optionsFull);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getPath(), false);

        RectF selectedRectF = new RectF(cropBounds);

        // Remove offset
        selectedRectF.offset(-cutView.clippingRect.left, -cutView.clippingRect.top);
        //remove path offset
        Path selectedPath = new Path(cropPath);
        // Moves the path so that it starts at the cut region's own origin, which is where the
        // decoded region will be drawn.
        selectedPath.offset(-cropBounds.left, -cropBounds.top);

        float scale = 1;
        /*
        Calculating scale with respect to rotation
         */
        if (rotation == 90 || rotation == 270) { // rotated
            scale = (float) optionsFull.outWidth / cutView.clippingRect.height();
        } else {
            scale = (float) optionsFull.outWidth / cutView.clippingRect.width();
        }

        // Turns the rectangle from the upright display orientation into the file's stored
        // orientation before scaling it.
        selectedRectF = rotateRect(selectedRectF, rotation, cutView.clippingRect.width(), cutView.clippingRect.height());

        Matrix matrix = new Matrix();

        matrix.postScale(scale, scale);
        RectF scaledRect = new RectF();
        RectF croppedBoundsRect = new RectF(selectedRectF);

        matrix.mapRect(scaledRect, croppedBoundsRect);

        Rect crop = new Rect();
        // Rounds outward to whole pixels, so the integer region fully contains the scaled
        // selection.
        scaledRect.roundOut(crop);

        // Clamps the region to the file's bounds, because a selection touching the edge can scale
        // slightly past them.
        crop.left = crop.left > 0 ? crop.left : 0;
        crop.top = crop.top > 0 ? crop.top : 0;
        crop.right = crop.right <= optionsFull.outWidth ? crop.right : optionsFull.outWidth;
        crop.bottom = crop.bottom <= optionsFull.outHeight ? crop.bottom : optionsFull.outHeight;

        // An empty region after clamping means nothing can be cut; the else branch reports it and
        // clears the preview.
        if (crop.width() > 0 && crop.height() > 0) {
            float finalScaleFactor = 1;
            optionsFull.inJustDecodeBounds = false;

            // Files 2000px or more on either side are decoded at half size. finalScaleFactor then
            // halves the path scale to match, so an 800x600 region of a 4000x3000 file decodes as
            // 400x300.
            if (optionsFull.outWidth >= 2000 || optionsFull.outHeight >= 2000) {
                optionsFull.inSampleSize = 2;
                finalScaleFactor = 2;
            }

            final Bitmap sourceBitmap = decoder.decodeRegion(crop, optionsFull);

            // Setting rotation of matrix as it affects only bitmap now, not path
            matrix.reset();
            matrix.postRotate(rotation);

            if (sourceBitmap != null && sourceBitmap.getWidth() > 0 && sourceBitmap.getHeight() > 0) {
                // Correct bitmap rotation
                final Bitmap rotatedImage = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

                // A new ARGB_8888 canvas starts fully transparent, so everything outside the clip
                // path stays transparent in the PNG.
                final Bitmap resultImage = Bitmap.createBitmap(rotatedImage.getWidth(), rotatedImage.getHeight(), Bitmap.Config.ARGB_8888);

                final Matrix pathMatrix = new Matrix();

                pathMatrix.setScale(scale / finalScaleFactor, scale / finalScaleFactor);
                selectedPath.transform(pathMatrix);
                Canvas canvas = new Canvas(resultImage);


                Paint paint = new Paint();
                canvas.save();
                // Clipping before drawing limits the copied pixels to the selection shape; save
                // and restore keep that clip from affecting later drawing.
                canvas.clipPath(selectedPath);
                canvas.drawBitmap(rotatedImage, 0, 0, paint);
                canvas.restore();
                cropState = 1;
                rotatedImage.recycle();
                croppedBitmap = resultImage;

                if (advance) {
                    resultBitmap = resultImage;
                    saveResultImages();
                }
            }
        } else {
            croppedBitmap = null;
            cropState = 0;
            // This method runs on a background thread, so the toast has to be posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.msg_small_area_to_cut), Toast.LENGTH_LONG).show();
                }
            });

        }
        decoder.recycle();
    }

    /*
    Creates paths according to the cut styles
     */
    private Path createCutPath(RectF cropBounds) {
        // Builds a closed outline fitted to the given bounds for HEART, STAR, CIRCLE or SQUARE, as
        // chosen by the cutMode field; any other mode returns an empty path.
        Path cropPath = new Path();
        final Rect rect = new Rect((int) cropBounds.left, (int) cropBounds.top, (int) cropBounds.right, (int) cropBounds.bottom);
        if (cutMode == CutMode.HEART) {
            final int width = rect.width();
            final int height = rect.height();
            // The heart is designed in a 130x120 box and stretched to the bounds; for 260x240
            // bounds, both scales are 2, so the design point (65,20) lands at left+130, top+40.
            float scaleX = width * 1.0f / 130 * 1f;
            float scaleY = height * 1.0f / 120 * 1f;

            // Starts at the top notch in the middle of the width (65 of 130), draws the left lobe,
            // the lower tip at (65,120) and the right lobe, and returns to the notch.
            cropPath.moveTo(rect.left + 65 * scaleX, rect.top + 20 * scaleY);
            cropPath.cubicTo(
                    rect.left + 65 * scaleX, rect.top + 17 * scaleY,
                    rect.left + 60 * scaleX, rect.top + 5 * scaleY,
                    rect.left + 45 * scaleX, rect.top + 5 * scaleY
            );

            cropPath.cubicTo(
                    rect.left + 0 * scaleX, rect.top + 5 * scaleY,
                    rect.left + 0 * scaleX, rect.top + 42.5f * scaleY,
                    rect.left + 0 * scaleX, rect.top + 42.5f * scaleY
            );

            cropPath.cubicTo(
                    rect.left + 0 * scaleX, rect.top + 80 * scaleY,
                    rect.left + 20 * scaleX, rect.top + 102 * scaleY,
                    rect.left + 65 * scaleX, rect.top + 120 * scaleY
            );

            cropPath.cubicTo(
                    rect.left + 110 * scaleX, rect.top + 102 * scaleY,
                    rect.left + 130 * scaleX, rect.top + 80 * scaleY,
                    rect.left + 130 * scaleX, rect.top + 42.5f * scaleY
            );

            cropPath.cubicTo(
                    rect.left + 130 * scaleX, rect.top + 42.5f * scaleY,
                    rect.left + 130 * scaleX, rect.top + 5 * scaleY,
                    rect.left + 90 * scaleX, rect.top + 5 * scaleY
            );

            cropPath.cubicTo(
                    rect.left + 75 * scaleX, rect.top + 5 * scaleY,
                    rect.left + 65 * scaleX, rect.top + 17 * scaleY,
                    rect.left + 65 * scaleX, rect.top + 20 * scaleY
            );

            cropPath.close();

        } else if (cutMode == CutMode.STAR) {
            final int w = rect.width();
            // The star's height is capped at the width so that it fits, and its apex sits at the
            // top centre of the bounds.
            final int h = Math.min(w, rect.height());
            // For height h, c is the horizontal offset of the two bottom points from the centre, d
            // is how far the side points sit below the apex, and b+d is their horizontal offset.
            // For h 100, this gives roughly c 32, d 38 and b+d 51.
            double a = h / Math.cos(Math.toRadians(18))
                    / (Math.cos(Math.toRadians(72)) + 2 + Math.cos(
                    Math.toRadians(72)));
            double c = Math.tan(Math.toRadians(18)) * h;
            double b = Math.cos(Math.toRadians(72)) * a;
            double d = Math.sin(Math.toRadians(72)) * a;
            int x = rect.left + w / 2;
            int y = rect.top;

            // Joins the points in pentagram order, from the apex to the bottom right, the far
            // left, the far right and the bottom left, so the lines cross to form the star.
            cropPath.moveTo(x, y);
            cropPath.lineTo((int) (x + c), (int) (y + h));
            cropPath.lineTo((int) (x - b - d), (int) (y + d));
            cropPath.lineTo((int) (b + x + d), (int) (y + d));
            cropPath.lineTo((int) (x - c), (int) (y + h));
            cropPath.lineTo(x, y);
            cropPath.close();
        } else if (cutMode == CutMode.CIRCLE) {
            float w = rect.width();
            float h = rect.height();
            // The radius is half the width, so the result is a circle even when the bounds are not
            // square.
            cropPath.addCircle(rect.left + w / 2, rect.top + h / 2, w / 2, Path.Direction.CW);
        } else if (cutMode == CutMode.SQUARE) {
            cropPath.addRect(new RectF(rect), Path.Direction.CW);
        }
        return cropPath;
    }

    /**
     * Maps a rectangle from the displayed, rotated image back to the file's unrotated coordinates,
     * given the displayed width and height. For 180 with 1000x750 bounds, (100,50,300,250) becomes
     * (700,500,900,700); any other angle returns the input unchanged.
     */
    private RectF rotateRect(RectF origin, int rotation, int bounds_width, int bounds_height) {
        switch (rotation) {
            case 0:
                return origin;
            case 90:
                return new RectF(origin.top, bounds_width - origin.right, origin.top + origin.height(), bounds_width - origin.right + origin.width());
            case 270:
                return new RectF(bounds_height - origin.bottom, origin.left, bounds_height - origin.top, origin.right);
            case 180:
                return new RectF(bounds_width - origin.right, bounds_height - origin.bottom, bounds_width - origin.left, bounds_height - origin.top);
        }
        return origin;
    }

    /**
     * Builds three paths that share one timestamp: crop and view-size copies in the edit folder,
     * and the output file in the output folder. It then starts save tasks for resultBitmap. In the
     * result-returning flow, three CropSaveTasks run in parallel and the third to finish ends the
     * activity; otherwise, ImageSaveTask ends it after writing the output file.
     */
    private void saveResultImages() {
        String path = BitmapHolder.editDir;
        new File(path).mkdirs();

        long timestamp = System.currentTimeMillis();
        cropPath = path + File.separator + timestamp + BitmapHolder.cropSuffix + ".png";
        viewSizePath = path + File.separator + timestamp + BitmapHolder.adderSuffix + ".png";

        path = BitmapHolder.outputFolderPath;
        new File(path).mkdirs();

        outputPath = path + File.separator + timestamp + BitmapHolder.cropSuffix + ".png";
        // handle no media files
        createNoMediaFile();
        if (!resultBitmap.isRecycled() && resultBitmap != null) {
            if (getActivity().getIntent().getBooleanExtra("result_return", false)) {

                // A copy, as the crop task recycles resultBitmap while this one may still compress it.
                CropSaveTask cropOutput = new CropSaveTask(resultBitmap.copy(resultBitmap.getConfig(), false), outputPath);
                CropSaveTask crop = new CropSaveTask(resultBitmap, cropPath);
                CropSaveTask view = new CropSaveTask(cutView.getViewSizeImage(), viewSizePath);
                runSaveTask(crop);
                runSaveTask(cropOutput);
                runSaveTask(view);
            } else {
                // Stays false until ViewSaveTask has written the view-size image.
                canSave = false;
                new ImageSaveTask(resultBitmap, outputPath).execute();
                new CropSaveTask(resultBitmap, cropPath).execute();
                new ViewSaveTask(cutView.getViewSizeImage(), viewSizePath).execute();
            }
            // The save tasks own the bitmap now, so onDestroy must not recycle it under them.
            resultBitmap = null;
        }
    }

    /*
    image save task executes after every cut for generating paths
    of image for previews and for advance edit section
     */
    private void saveBitmapsAsync(Bitmap bitmap) {
        String path = BitmapHolder.editDir;
        new File(path).mkdirs();

        long timestamp = System.currentTimeMillis();
        cropPath = path + File.separator + timestamp + BitmapHolder.cropSuffix + ".png";
        viewSizePath = path + File.separator + timestamp + BitmapHolder.adderSuffix + ".png";

        path = BitmapHolder.outputFolderPath;
        new File(path).mkdirs();

        outputPath = path + File.separator + timestamp + BitmapHolder.cropSuffix + ".png";

        new AsyncTask<Void, Void, Bitmap>() {

            protected Bitmap doInBackground(Void... params) {
                // handle no media files
                createNoMediaFile();

                return bitmap;
            }

            protected void onPostExecute(final Bitmap resultToSave) {
                if (!resultToSave.isRecycled() && resultToSave != null) {
                    if (getActivity().getIntent().getBooleanExtra("result_return", false)) {
                        CropSaveTask cropOutput = new CropSaveTask(resultToSave.copy(resultToSave.getConfig(), false), outputPath);
                        CropSaveTask crop = new CropSaveTask(resultToSave, cropPath);
                        CropSaveTask view = new CropSaveTask(cutView.getViewSizeImage(), viewSizePath);
                        runSaveTask(crop);
                        runSaveTask(cropOutput);
                        runSaveTask(view);
                    } else {
                        canSave = false;
                        new ImageSaveTask(resultToSave, outputPath).execute();
                        new CropSaveTask(resultToSave, cropPath).execute();
                        new ViewSaveTask(cutView.getViewSizeImage(), viewSizePath).execute();
                    }

                }
                super.onPostExecute(resultToSave);
            }

        }.execute();
    }

    /**
     * Writes the bitmap as a PNG, where the quality argument has no effect because the format is
     * lossless. Open or write errors are logged, and the stream is closed either way.
     */
    private void writeBitmap(Bitmap bitmap, String path) {
        if (Uri.fromFile(new File(path)) != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(out);
            }

        }
    }

    /**
     * Makes sure the edit folder exists and holds an empty .nomedia file, which tells the Android
     * media scanner to skip that folder; an existing file is left as it is.
     */
    private void createNoMediaFile() {
        noMediaPath = "";
        noMediaPath = BitmapHolder.editDir;
        new File(noMediaPath).mkdirs();
        noMediaPath = noMediaPath + File.separator + ".nomedia";
        File no_media = new File(noMediaPath);
        if (!(no_media.exists())) {
            try {
                no_media.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //CropSaveTask saves and recycles a bitmap; after the third save it finishes when a result is expected
    class CropSaveTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        String path;

        public CropSaveTask(Bitmap bmp, String path) {
            bitmap = bmp;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            writeBitmap(bitmap, path);
            // Once the task starts, it owns the bitmap, which is recycled right after the write.
            bitmap.recycle();
            bitmap = null;
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCropSaved(result);
        }

        protected void onCropSaved(Void result) {
            // Runs on the UI thread, so the increments from tasks running in parallel happen one
            // after another.
            saveCount++;

            if (saveCount == 3 && getActivity().getIntent().getBooleanExtra("result_return", false))
                finishWithResult();
        }

    }

    //ViewSaveTask saves the view-sized image and hides the loading dialog
    class ViewSaveTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        String path;

        public ViewSaveTask(Bitmap bmp, String path) {
            bitmap = bmp;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            writeBitmap(bitmap, path);
            bitmap.recycle();
            bitmap = null;
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onViewSaved(result);
        }

        protected void onViewSaved(Void result) {
            // Allows saving again and closes the loading dialog once the view-size file is on
            // disk.
            canSave = true;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    //ImageSaveTask saves the output image and then leaves the screen
    class ImageSaveTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        String path;

        public ImageSaveTask(Bitmap bmp, String path) {
            bitmap = bmp;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike the other two tasks, this one leaves its bitmap unrecycled after writing.
            writeBitmap(bitmap, path);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onImageSaved(result);
        }

        protected void onImageSaved(Void result) {

            finishWithResult();
        }


    }

    /**
     * From Honeycomb on, execute runs tasks one at a time, so the thread pool executor lets the
     * three crop saves run in parallel; older versions take the plain execute path.
     */
    private void runSaveTask(CropSaveTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Void[0]);
        else
            task.execute(new Void[0]);
    }

    /**
     * Dismisses the loading dialog, then hands outputPath on: either back to the caller together
     * with open_advance_edit, or to the advance editor or finalize screen. The activity is
     * finished in every case.
     */
    private void finishWithResult() {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (getActivity().getIntent().getBooleanExtra("result_return", false)) {
            if (openAdvanceEdit) {
                Intent result = new Intent();
                result.putExtra("path", outputPath);
                result.putExtra("open_advance_edit", true);
                getActivity().setResult(Activity.RESULT_OK, result);
            } else {
                Intent result = new Intent();
                result.putExtra("path", outputPath);
                result.putExtra("open_advance_edit", false);

                getActivity().setResult(Activity.RESULT_OK, result);
            }

        } else {
            if (openAdvanceEdit) {
                Intent intent = new Intent(getActivity(), AdvanceEditScreen.class);
                intent.putExtra("editimagepath", outputPath);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FinalizeCutActivity.class);
                intent.putExtra("cutPhotoPath", outputPath);
                startActivity(intent);
            }
        }

        getActivity().finish();
    }

    // add click listeners to cut style selector icons
    public void onCutStyleClick(View v) {
        // Highlights the tapped option, clears the other three, sets the view's mode and passes
        // list index 0 to 3, in the same order that applyCutMode reads from preferences.
        switch (v.getId()) {
            case R.id.imageButtonIcSmartCut:
                smartCutOption.setSelected(true);
                straightCutOption.setSelected(false);
                circleCutOption.setSelected(false);
                rectangleCutOption.setSelected(false);
                cutView.setCutMode(CutMode.SMART_CUT);
                showCutStyleList(0);
                break;
            case R.id.imageButtonIcExactCut:
                straightCutOption.setSelected(true);
                smartCutOption.setSelected(false);
                circleCutOption.setSelected(false);
                rectangleCutOption.setSelected(false);
                cutView.setCutMode(CutMode.FREE_FORM);
                showCutStyleList(1);
                break;
            case R.id.imageButtonIcCircleCut:
                circleCutOption.setSelected(true);
                smartCutOption.setSelected(false);
                straightCutOption.setSelected(false);
                rectangleCutOption.setSelected(false);
                cutView.setCutMode(CutMode.CIRCLE);
                showCutStyleList(2);
                break;
            case R.id.imageButtonIcSquareCut:
                rectangleCutOption.setSelected(true);
                smartCutOption.setSelected(false);
                straightCutOption.setSelected(false);
                circleCutOption.setSelected(false);
                cutView.setCutMode(CutMode.SQUARE);
                showCutStyleList(3);
                break;
            default:
        }
    }

    /**
     * Full display size in pixels, including any area under the bars, as reported by the
     * activity's resources.
     */
    private Point getScreenSize() {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Smart-cut route: takes the view's edge path, view-size image and clipping rectangle on the
     * UI thread, runs edge detection in the background into resultBitmap, and saves the result.
     */
    private class EdgeDetectTask extends AsyncTask<Void, Void, Void> {
        private Rect clipRect;
        private Bitmap sourceBitmap;
        private Path edgePath;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception is logged and leaves resultBitmap unchanged.
                resultBitmap = EdgeDetector.cutAlongEdges(sourceBitmap, edgePath, clipRect);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute() {
            // Read here, on the UI thread before the background work starts, so that detection
            // works on a fixed snapshot of the view's state.
            edgePath = cutView.getEdgePath();
            sourceBitmap = cutView.getViewSizeImage();
            clipRect = cutView.getClippingRect();
            loadingDialog = new ProgressDialogHelper(getActivity());
            super.onPreExecute();
        }

        /**
         * A null result, when the detection failed, closes the loading dialog and asks for another
         * selection. The source bitmap is recycled only after a successful cut.
         */
        protected void onPostExecute(Void result) {

            if (resultBitmap != null) {
                sourceBitmap.recycle();
                openAdvanceEdit = false;
                // A smart cut always goes on to the finalize screen, or returns open_advance_edit
                // as false.
                saveResultImages();

            } else {
                loadingDialog.dismiss();
                loadingDialog = null;
                Toast.makeText(getActivity(), getString(R.string.msg_select_some_Area), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Removes the fragment with the given animations.
     */
    private void removeFragment(Fragment frag, int enterAnimation, int exitAnimation) {
        FragmentTransaction fragmentTransaction = getActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);

        fragmentTransaction.remove(frag);
        fragmentTransaction.commit();
    }

    public void onClick(View v) {
        // Handles taps by button id: it closes the style list, asks the view to commit its
        // selection, opens the licence screen, or shows help.
        switch (v.getId()) {
            case R.id.ib_close_info:
                if (cutStyleList != null && cutStyleList.isVisible())
                    removeFragment(cutStyleList, R.anim.paste_cut_list_slide_in_from_left, R.anim.paste_cut_list_slide_out_to_right);
                break;
            case R.id.fab_button_cut:
                if (cutView.getCutMode() == CutMode.SMART_CUT) {
                    cutView.commitSelection();
                } else {
                    cutView.commitSelection();
                }
                break;
            case R.id.imgShowLicence:
                if (licence != null) {
                    Intent licenseIntent = new Intent(getActivity(), PhotoLicenseActivity.class);
                    licenseIntent.putExtra("license", licence);
                    startActivity(licenseIntent);
                }
                break;
            case R.id.image_button_help:
                if (helpListener != null)
                    helpListener.showHelp();
                break;
        }
    }


    /**
     * Cut modes of the view; the style buttons choose SMART_CUT, FREE_FORM, CIRCLE or SQUARE, and
     * createCutPath draws shapes for HEART, STAR, CIRCLE and SQUARE.
     */
    public enum CutMode {
        FREE_FORM, SQUARE, CIRCLE, HEART, STAR, SMART_CUT
    }


    /**
     * Receives a completed selection from the view. Smart cut starts edge detection, and every
     * other mode opens the confirmation dialog, which crops using cropBounds and cropPath in view
     * coordinates.
     */
    @Override
    public void onAreaSelected(final RectF cropBounds, final Path cropPath, final List<Point> path) {
        Path pathSelected = new Path();
        if (cutView.getCutMode() != CutMode.FREE_FORM) {
            // For shape modes, the two corners are appended so that scalePoints maps them too;
            // createCutPath later reads the first two entries as the top-left and bottom-right
            // corners.
            path.add(new Point((int) cropBounds.left, (int) cropBounds.top));
            path.add(new Point((int) cropBounds.right, (int) cropBounds.bottom));
        }

        // The points are converted in place to bitmap pixels before any path is built from them.
        scalePoints(path);

        if (cutView.getCutMode() == CutMode.SMART_CUT) {
            // Smooths the stroke by using each previous point as a quadratic control point that
            // ends halfway to the current one. For points A, B and C, this gives moveTo A, a curve
            // via A to the midpoint of A and B, and then a line to B.
            for (int i = 0; i < path.size(); i++) {
                if (i == 0) {
                    pathSelected.moveTo(path.get(i).x, path.get(i).y);
                } else if (i == path.size() - 1) {
                    pathSelected.lineTo(path.get(i - 1).x, path.get(i - 1).y);
                } else {
                    pathSelected.quadTo(path.get(i - 1).x, path.get(i - 1).y, (path.get(i).x + path.get(i - 1).x) / 2,
                            (path.get(i).y + path.get(i - 1).y) / 2);
                }
            }
            // Edge detection reads its inputs from the view itself in onPreExecute.
            new EdgeDetectTask().execute();
        } else if (cutView.getCutMode() == CutMode.FREE_FORM) {
            for (int i = 0; i < path.size(); i++) {
                if (i == 0) {
                    pathSelected.moveTo(path.get(i).x, path.get(i).y);
                } else if (i == path.size() - 1) {
                    pathSelected.lineTo(path.get(i - 1).x, path.get(i - 1).y);
                } else {
                    pathSelected.quadTo(path.get(i - 1).x, path.get(i - 1).y, (path.get(i).x + path.get(i - 1).x) / 2,
                            (path.get(i).y + path.get(i - 1).y) / 2);
                }

            }
        } else {
            pathSelected = createCutPath(new RectF(path.get(0).x, path.get(0).y, path.get(1).x, path.get(1).y));
        }
        // Smart cut has no confirmation step; its save starts from EdgeDetectTask.
        if (cutView.getCutMode() != CutMode.SMART_CUT) {
            showCutConfirmation(cropBounds, cropPath);
        }
    }


    /**
     * Asks for write access to external storage when it is not granted. If the system says a
     * rationale is due, a snackbar explains it and makes the request when tapped; otherwise the
     * request is made straight away.
     */
    private void requestStoragePermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Snackbar.make(rootView, R.string.permission_rationale_rw,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.label_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request the permission
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        }).show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);

        // A denial, or an empty result from a cancelled request, shows a snackbar that leads to
        // the app settings and closes the activity at once.
        if (requestCode == permissionRequestCode) {
            if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {

                // Permission has been granted

            } else {
                // Show the snackbar with an action to start the settings next screen
                Snackbar snackbar = Snackbar.make(rootView, R.string.permissions_not_granted_read,
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show Permission Settings
                        AppUtils.openAppSettings(getActivity());

                    }
                });
                snackbar.show();
                getActivity().finish();

            }
        }
    }

    /**
     * Stores the activity as the touch listener and sets the flag that initViews checks; a call
     * made after initViews does not reach the view through this method.
     */
    public void setCutListener(CutPhotoActivity cutPhotoActivity) {

        cutTouchListener = cutPhotoActivity;
        hasCutListener = true;
    }

    public void resetLayoutMargins() {
        layoutAdjusted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            RelativeLayout.LayoutParams optionsParams = (RelativeLayout.LayoutParams) cutStyleOptions
                    .getLayoutParams();

            int margin = optionsParams.topMargin;
        }

    }

    /**
     * Makes the layout's toolbar the activity's action bar, with the up arrow shown; the cast
     * requires the host activity to be an AppCompatActivity.
     */
    private void setupToolbar() {

        toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /*
    show all control on cut screen
     */
    public void showControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            toolbar.animate().translationY(0).setInterpolator(
                    new DecelerateInterpolator(2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            cutStyleOptions.animate().translationY(0).setInterpolator(
                    new DecelerateInterpolator(2));
        // Returns the cut button to the resting offset set in initViews rather than to zero; older
        // versions instead show the views and the action bar again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            cutButtonLayout.animate().translationY(cutButtonImage.getHeight() / 2 + finalizeText.getHeight()).setInterpolator(
                    new DecelerateInterpolator(2));
        else {
            cutButtonLayout.setVisibility(View.VISIBLE);
            cutStyleOptions.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    /*
    hides controls on cut screen
     */
    public void hideControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Slides the toolbar up by its own height, the cut button row down by its height plus
            // its bottom margin plus the style bar height, and the style bar down by its own
            // height; older versions hide the button row and the action bar.
            toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(
                    new AccelerateInterpolator(2));

            RelativeLayout.LayoutParams cutLabelParams;
            cutLabelParams = (RelativeLayout.LayoutParams) cutButtonLayout
                    .getLayoutParams();

            int margin = cutLabelParams.bottomMargin;
            cutButtonLayout.animate().translationY(cutButtonLayout.getHeight() + margin + cutStyleOptions.getHeight()).setInterpolator(
                    new AccelerateInterpolator(2));

            cutStyleOptions.animate().translationY(cutStyleOptions.getHeight()).setInterpolator(
                    new AccelerateInterpolator(2));
        } else {
            cutButtonLayout.setVisibility(View.GONE);
            cutStyleOptions.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    /*
    release cut view to free up
    memory
     */
    @Override
    public void onDestroy() {
        cutView.releaseBitmaps();
        // Recycles the preview and any result not yet handed to a save task; saveResultImages
        // clears resultBitmap once the tasks own it.
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        super.onDestroy();
    }

    /**
     * Clears all four option highlights, then selects the one that matches the saved style index
     * from 0 to 3; any other index leaves the view's mode unchanged and nothing highlighted.
     */
    private void applyCutMode() {


        smartCutOption.setSelected(false);
        straightCutOption.setSelected(false);
        circleCutOption.setSelected(false);
        rectangleCutOption.setSelected(false);

        switch (Prefs.getCutStyleIndex(getContext())) {
            case 0:
                cutView.setCutMode(CutMode.SMART_CUT);
                smartCutOption.setSelected(true);
                break;
            case 1:
                cutView.setCutMode(CutMode.FREE_FORM);
                straightCutOption.setSelected(true);
                break;
            case 2:
                cutView.setCutMode(CutMode.CIRCLE);
                circleCutOption.setSelected(true);
                break;
            case 3:
                cutView.setCutMode(CutMode.SQUARE);
                rectangleCutOption.setSelected(true);
                break;
        }
    }

    // updates the cut style list for the selected mode
    private void showCutStyleList(int listMode) {
        // The list is updated only when the hint preference is on and the list fragment is added
        // and visible; with the preference off, onCreateView never attached it.
        if (Prefs.isAdvanceSelectorHintEnabled(getContext())) {
            if (cutStyleList.isAdded() && cutStyleList.isVisible())
                cutStyleList.setListMode(listMode);
        }
    }

    public void setHelpListener(HelpListener helpListener) {
        this.helpListener = helpListener;
    }

}
