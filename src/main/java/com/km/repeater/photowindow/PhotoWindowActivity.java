/*
 * Hosts a WindowView that masks a photo with a selectable shape and can export the result as an
 * animated GIF. The photo comes as a file path in the "imgUrl" extra. After the first layout pass,
 * the photo is decoded downsampled to about the smaller screen side, rotated by its EXIF
 * orientation, and handed to the view. Each shape icon calls setShapeType or rebuildShapes and
 * then repaints the icon row so only the chosen icon is highlighted. The action-bar switch drives
 * animation, and the save item runs the GIF export off the UI thread, with the animation held
 * still, before opening ShareActivity with the saved path.
 */
package com.km.repeater.photowindow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.adlib.ads.AdManager;
import com.km.repeater.R;
import com.km.repeater.ShareActivity;
import com.km.repeater.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoWindowActivity extends AppCompatActivity {

    /**
     * File path read from the "imgUrl" extra. It is opened both as a File and by ExifInterface, so
     * it must name a local file.
     */
    private String imageUrl;

    private WindowView windowView;

    /**
     * Degrees set by loadBitmap from the EXIF orientation. It is reset to 0 on each load, so a
     * failed metadata read leaves the image unrotated.
     */
    private int rotation;
    /**
     * Shape buttons bound in initImageViews; resetShapeIcons and the click handlers swap their
     * drawables to show the current selection.
     */
    private ImageView restoreView;
    private ImageView circleView;
    private ImageView heartView;
    private ImageView bricksView;
    private ImageView ovalView;
    private ImageView rectangleView;
    private ImageView triangleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_window);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        imageUrl = getIntent().getStringExtra("imgUrl");

        windowView = findViewById(R.id.windowview);

        // Use a software layer when API greater than 11
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            windowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        initImageViews();

        //load the bitmap into the window view once it is laid out
        windowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the decode run only once; later layout passes
                // would otherwise reload and replace the bitmap.
                windowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Bitmap bitmap = null;
                try {
                    bitmap = loadBitmap(imageUrl);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // If the file was missing, the exception is only logged and bitmap is still null
                // when it is passed on here.
                windowView.setSourceBitmap(bitmap);
                windowView.invalidate();
            }
        });

        // The ad is shown only when AdManager allows it for this application, both here and on
        // back press.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    @Override
    public void onBackPressed() {
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Must run before any click handler or resetShapeIcons, which dereference these fields;
     * onCreate calls it right after setContentView.
     */
    private void initImageViews() {
        restoreView = findViewById(R.id.imageview_restore);
        circleView = findViewById(R.id.imageview_circle);
        heartView = findViewById(R.id.imageview_heart);
        bricksView = findViewById(R.id.imageview_bricks);
        ovalView = findViewById(R.id.imageview_oval);
        rectangleView = findViewById(R.id.imageview_rectangle);
        triangleView = findViewById(R.id.imageview_triangle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_window, menu);

        menu.findItem(R.id.action_animate).setActionView(R.layout.layout_switch);
        SwitchCompat actionSwitch = menu.findItem(R.id.action_animate).getActionView().findViewById(R.id.switchbutton);
        // setChecked runs before the listener is attached, so it does not fire it; animation is
        // started by the direct toggleAnimating call that follows.
        actionSwitch.setChecked(true);
        windowView.toggleAnimating();

        actionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking calls toggleAnimating while unchecking forces setAnimating(false), so
                // the result of the checked branch depends on the view's current animation state.
                if (isChecked) {
                    windowView.toggleAnimating();
                } else {
                    windowView.setAnimating(false);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveWindowGif();
                break;
            // Up navigation closes the activity; the super call below still runs for every item.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveWindowGif() {
        // Save GIF async
        new AsyncTask<String, Void, String>() {

            // Created in onPreExecute and dismissed in onSaveFinished, both on the UI thread. It
            // is not cancelable, so the dialog stays up until the export returns. The animation
            // stops meanwhile, as the export steps the same zoom scales that drawing it does.
            ProgressDialog progressDialog;

            @Override
            protected String doInBackground(String... params) {
                return saveGifInBackground(params);
            }

            @Override
            protected void onPostExecute(String url) {
                onSaveFinished(url);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(PhotoWindowActivity.this);
                progressDialog.setMessage("saving...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                windowView.setAnimating(false);
            }

            // Runs on the background thread and reads windowView directly. exportGif is called
            // with showText false, and the path it returns becomes the task result.
            protected String saveGifInBackground(String... params) {
                //build the animated gif and save
                boolean showText = false;
                return windowView.exportGif(showText);
            }

            // Receives the path from doInBackground through onPostExecute and passes it to
            // ShareActivity under the "imageUrl" key; a null path means the GIF was not written.
            protected void onSaveFinished(String url) {
                super.onPostExecute(url);
                progressDialog.dismiss();
                windowView.setAnimating(((SwitchCompat) findViewById(R.id.switchbutton)).isChecked());
                windowView.invalidate();
                if (url == null) {
                    Toast.makeText(PhotoWindowActivity.this, R.string.msg_saving_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent shareActivityIntent = new Intent(PhotoWindowActivity.this, ShareActivity.class);
                shareActivityIntent.putExtra("imageUrl", url);
                startActivity(shareActivityIntent);
                Toast.makeText(PhotoWindowActivity.this, R.string.gif_saved, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Decodes the file twice. The first pass reads only its bounds, to pick a power-of-two
     * inSampleSize; the second reads the pixels at that size. Throws FileNotFoundException if
     * either stream cannot be opened.
     */
    private Bitmap loadBitmap(String url) throws FileNotFoundException {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int scaleTo = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        File bitmapFile = new File(url);
        Bitmap mBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream boundsStream = new FileInputStream(bitmapFile);
        BitmapFactory.decodeStream(boundsStream, null, options);
        AppUtils.closeQuietly(boundsStream);

        // read image metadata to check its orientation
        rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(url);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // EXIF orientation codes 6, 3 and 8 mean the stored image must be turned 90, 180 or
            // 270 degrees clockwise. Other codes, including mirrored ones and the normal default,
            // leave rotation at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            // can't read metadata, carry on...
        }

        // scale to the smallest screen dimension
        if (scaleTo > screenHeight) {
            scaleTo = screenHeight;
        }

        // Determine how much to scale down the image
        int photoW = options.outWidth;
        int photoH = options.outHeight;

        // Halves both sides while each half stays at least scaleTo. Example: a 4000x3000 photo on
        // a 1080x1920 screen gives scaleTo 1080. 2000x1500 passes, then 1000 is below 1080, so
        // scaleFactor ends at 2 and the decode is about 2000x1500. If either side is already under
        // twice scaleTo, the factor stays 1.
        int scaleFactor = 1;
        while (true) {
            if ((photoW / 2) < scaleTo || (photoH / 2) < scaleTo) {
                break;
            }
            photoW = photoW / 2;
            photoH = photoH / 2;
            scaleFactor *= 2;
        }

        // Decode the image file into a Bitmap with the computed sample size
        options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        FileInputStream pixelStream = new FileInputStream(bitmapFile);
        mBitmap = BitmapFactory.decodeStream(pixelStream, null, options);
        AppUtils.closeQuietly(pixelStream);

        // check if image needs rotation
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Rotation is applied after sampling, so only the smaller bitmap is rotated. The
            // sampled original is recycled because only the rotated copy is returned.
            Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            mBitmap.recycle();
            mBitmap = rotated;
        }
        return mBitmap;
    }

    /**
     * Each shape handler passes its own type code to windowView. It then clears all icons before
     * highlighting the tapped one, so only one shows as selected.
     */
    public void onClickTriangle(View view) {
        windowView.setShapeType(5);
        resetShapeIcons();
        triangleView.setImageResource(R.drawable.ic_triangle_selected);
    }

    public void onClickRectangle(View view) {
        windowView.setShapeType(6);
        resetShapeIcons();
        rectangleView.setImageResource(R.drawable.ic_rectangle_selected);
    }

    public void onClickHeart(View view) {
        windowView.setShapeType(1);
        resetShapeIcons();
        heartView.setImageResource(R.drawable.ic_heart_selected);
    }

    public void onClickCircle(View view) {
        windowView.setShapeType(2);
        resetShapeIcons();
        circleView.setImageResource(R.drawable.ic_circle_selected);
    }

    /**
     * Restore calls rebuildShapes instead of setShapeType and sets the plain reset_shape drawable,
     * so no icon is highlighted afterwards.
     */
    public void onClickRestore(View view) {
        windowView.rebuildShapes();
        resetShapeIcons();
        restoreView.setImageResource(R.drawable.reset_shape);
    }

    public void onClickBricks(View view) {
        windowView.setShapeType(3);
        resetShapeIcons();
        bricksView.setImageResource(R.drawable.ic_bricks_selected);
    }

    /**
     * Puts every button back to its unselected drawable. Callers highlight one icon afterwards, so
     * this reset must come first.
     */
    private void resetShapeIcons() {
        restoreView.setImageResource(R.drawable.reset_shape);
        circleView.setImageResource(R.drawable.ic_circle);
        heartView.setImageResource(R.drawable.ic_heart);
        bricksView.setImageResource(R.drawable.ic_bricks);
        ovalView.setImageResource(R.drawable.ic_oval);
        rectangleView.setImageResource(R.drawable.ic_rectangle);
        triangleView.setImageResource(R.drawable.ic_triangle);
    }

    public void onClickOval(View view) {
        windowView.setShapeType(4);
        resetShapeIcons();
        ovalView.setImageResource(R.drawable.ic_oval_selected);
    }
}
