/*
 * Runs a live camera preview through a Droste filter chosen from EffectManager, lets the user drag
 * the effect's center, and saves what the view renders. onCreate wires the buttons and picks the
 * front camera when there is one. onResume and onPause open and release the camera, and
 * switchCamera and the camera permission result also reopen it. Effect changes go through
 * EffectManager's static index, and isMovingEffect, read from the current mode, decides whether
 * saveCapture writes a JPEG or a ten-frame GIF. isCapturing is shared by the capture, countdown
 * and effect buttons, and a finished save opens ShareActivity with the file path.
 */
package com.km.repeater.videoeffect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adlib.ads.AdManager;
import com.km.gpuimage.DrosteFilter;
import com.km.gpuimage.GPUImageView;
import com.km.gpuimage.ImageFilter;
import com.km.repeater.R;
import com.km.repeater.ShareActivity;
import com.km.repeater.utils.AppUtils;
import com.km.repeater.utils.BitmapLoader;
import com.km.repeater.utils.SaveMirrorTask;
import com.km.repeater.utils.ViewSizeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview with Droste effects; captures are saved as a photo or, for moving effects, as a GIF.
 */
@SuppressWarnings("deprecation")
public class DrosteCameraActivity extends Activity {

    private static final String TAG = "DrosteCameraActivity";

    /**
     * Renders camera frames through currentFilter, and is the view both save paths call capture
     * on.
     */
    private GPUImageView gpuImageView;
    /**
     * Open camera handle, or null while released; onResume opens the camera only when this is
     * null, so releaseCamera must reset it.
     */
    private Camera camera;
    /**
     * Starts on camera id 1; onCreate sets it to the front camera's id, or to 0 when no front
     * camera is found.
     */
    private int cameraId = 1;
    /**
     * True maps to gpuImageView ratio 0.0f and false to 1.0f; openCamera reapplies it, so the
     * choice survives each camera reopen.
     */
    private Boolean useFullRatio = true;
    /**
     * Capture delay in seconds; the timer button cycles it through 0, 3, 5, 10 and back to 0, and
     * 0 saves at once.
     */
    private int timerSeconds = 0;
    ImageView switchCameraButton;

    private Animation slideAnimation;
    RelativeLayout mainLayout;
    /**
     * Preview rotation in degrees from getCameraRotation; onTouchEvent uses it to map screen
     * touches onto the filter's coordinates.
     */
    private int cameraRotation = 0;
    /**
     * Measured size of gpuImageView in pixels, filled once layout is done; touch positions are
     * divided by these to get ratios from 0 to 1.
     */
    private float viewHeight, viewWidth;

    /**
     * Last touch position as fractions of the view size, after the rotation flips in onTouchEvent.
     */
    private float ratioX, ratioY;
    /**
     * Effect center in 0..1 coordinates, starting at the middle; this same object is handed to
     * each new filter, so a dragged center carries over when the effect changes.
     */
    private PointF center = new PointF(0.5f, 0.5f);
    /**
     * True from the capture tap until showResult finishes; while it is set, capture taps and the
     * previous and next buttons do nothing.
     */
    private boolean isCapturing = false;

    /**
     * Filter now on gpuImageView; replaced by a fresh instance on each effect change, and the
     * filter setCenter updates.
     */
    private DrosteFilter currentFilter = new DrosteFilter();


    /**
     * Set from the current DrosteMode; true only for the two moving modes, and makes saveCapture
     * build a GIF instead of a JPEG.
     */
    private boolean isMovingEffect = false;

    /**
     * Timer that shows the effect name; kept in a field so a new name or onPause can cancel it.
     */
    private CountDownTimer countDownTimer;

    /**
     * timerText shows both the effect name and the capture countdown; timerNotificationText shows
     * the chosen delay.
     */
    private TextView timerText, timerNotificationText;
    private ImageView timerButton, prevButton, nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_droste_camera);

        gpuImageView = findViewById(R.id.gpuImageView_CameraActivity);

        // The runtime camera check here runs only above KitKat; onResume checks again before it
        // opens the camera.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (rc != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        }

        switchCameraButton = findViewById(R.id.buttonSwitchCamera_CameraActivity);

        // Switch button is shown only when a front camera exists, and the front camera is used;
        // otherwise the back camera (id 0) is used.
        if (findFrontCameraId() > -1) {
            cameraId = findFrontCameraId();
            switchCameraButton.setVisibility(View.VISIBLE);

        } else {
            cameraId = 0;
            switchCameraButton.setVisibility(View.GONE);
        }
        mainLayout = findViewById(R.id.layoutmain);
        // Played by onBackPressed when it hides mainLayout.
        slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.top_to_bottom_layout_anim);

        // setupNavButtons and setupTimerButton must run before applyCurrentEffect, because
        // showEffectName uses prevButton, nextButton and timerText, which these two look up.
        setupNavButtons();

        setupTimerButton();

        applyCurrentEffect();

        // Width and height are known only after layout, so they are read in a callback; until then
        // both stay 0.
        ViewSizeUtils.runWhenMeasured(gpuImageView, new ViewSizeUtils.OnMeasuredListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onMeasured(View v) {
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();
            }
        });


        // Shows an ad when AdManager reports one ready; onBackPressed makes the same check.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }


    }

    /**
     * Resets EffectManager to the first effect: index -1 makes nextFilter step to 0, the square
     * animation, so the screen opens in a moving mode with isMovingEffect true. isMovingMode must
     * run after nextFilter because getCurrentMode reads the index that call sets.
     */
    private void applyCurrentEffect() {
        EffectManager.index = -1;
        ImageFilter filter = EffectManager.nextFilter();
        isMovingEffect = isMovingMode(EffectManager.getCurrentMode());
        currentFilter = (DrosteFilter) filter;
        gpuImageView.setFilter(currentFilter);
        // The new filter instance gets the shared center, so it starts where the user last
        // dragged.
        currentFilter.setCenter(center);
        String name = EffectManager.getCurrentName();
        showEffectName(1, name);
    }

    private void setupNavButtons() {

        prevButton = findViewById(R.id.imageview_prev);
        nextButton = findViewById(R.id.imageview_next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Effect changes are blocked during a capture or countdown, so the effect in use
                // when capture was tapped is the one saved.
                if (!isCapturing) {
                    ImageFilter filter = EffectManager.previousFilter();
                    currentFilter = (DrosteFilter) filter;
                    gpuImageView.setFilter(currentFilter);
                    currentFilter.setCenter(center);
                    String name = EffectManager.getCurrentName();
                    // getCurrentMode reads the index that previousFilter just moved, so this line
                    // must stay after that call.
                    isMovingEffect = isMovingMode(EffectManager.getCurrentMode());
                    showEffectName(1, name);
                }

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCapturing) {
                    ImageFilter filter = EffectManager.nextFilter();
                    isMovingEffect = isMovingMode(EffectManager.getCurrentMode());
                    currentFilter = (DrosteFilter) filter;
                    gpuImageView.setFilter(currentFilter);
                    currentFilter.setCenter(center);
                    String name = EffectManager.getCurrentName();
                    showEffectName(1, name);
                }

            }
        });
    }

    /**
     * Only the two moving modes count; these are the ones saved as GIFs.
     */
    private boolean isMovingMode(DrosteMode mode) {
        return mode == DrosteMode.DROSTE_SPIRAL_MOVING ||
                mode == DrosteMode.DROSTE_SQUARE_MOVING;
    }

    /**
     * Shows effectName on timerText for seconds+1 seconds with the nav buttons highlighted, then
     * hides it and restores the normal icons. Example: seconds 1 gives a 2000 ms timer ticking
     * every 1000 ms.
     */
    private void showEffectName(int seconds, final String effectName) {
        // The earlier timer is cancelled so its onFinish cannot hide the new name early.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        timerText.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer((seconds + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                prevButton.setImageResource(R.drawable.btn_back_selected);
                nextButton.setImageResource(R.drawable.btn_next_selected);

                timerText.setText(effectName);
            }

            @Override
            public void onFinish() {
                timerText.setVisibility(View.INVISIBLE);
                prevButton.setImageResource(R.drawable.btn_back_normal);
                nextButton.setImageResource(R.drawable.btn_next_normal);
                // Leaves timerText at the same idle text that startCountdownCapture restores.
                timerText.setText("0s");
            }
        };
        countDownTimer.start();
    }

    /**
     * Looks up the timer views and makes each tap move timerSeconds one step through 0, 3, 5, 10
     * and back to 0, showing the delay while it is not zero.
     */
    private void setupTimerButton() {
        timerButton = findViewById(R.id.imgTimer);
        timerNotificationText = findViewById(R.id.tvTimerNotification);
        timerText = findViewById(R.id.layout_textview_timer);
        timerNotificationText.setVisibility(View.INVISIBLE);


        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (timerSeconds) {
                    case 0:
                        timerNotificationText.setVisibility(View.VISIBLE);
                        timerSeconds = 3;
                        timerNotificationText.setText(timerSeconds + "s");
                        break;
                    case 3:
                        timerNotificationText.setVisibility(View.VISIBLE);
                        timerSeconds = 5;
                        timerNotificationText.setText(timerSeconds + "s");
                        break;
                    case 5:
                        timerNotificationText.setVisibility(View.VISIBLE);
                        timerSeconds = 10;
                        timerNotificationText.setText(timerSeconds + "s");
                        break;
                    case 10:
                        timerNotificationText.setVisibility(View.INVISIBLE);
                        timerSeconds = 0;
                        timerNotificationText.setText("0s");
                        break;
                    // Any other value also resets to no delay.
                    default:
                        timerNotificationText.setVisibility(View.INVISIBLE);
                        timerSeconds = 0;
                        timerNotificationText.setText("0s");
                        break;

                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here, not in onCreate, because onPause releases it and it must be
        // reopened after each pause. A grant that just arrived has already opened it.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED && camera == null) {
            openCamera();
        }

    }

    /**
     * Asks for CAMERA with request code 2, which onRequestPermissionsResult matches. When Android
     * says a rationale should be shown, the request is made only after the user taps OK on an
     * indefinite Snackbar.
     */
    private void requestCameraPermission() {

        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions,
                    2);
            return;
        }

        // The activity is captured here because inside the listener this refers to the listener.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        2);
            }
        };


        Snackbar.make(gpuImageView, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();


    }

    /**
     * Opens camera cameraId, sets its preview size, focus and format, then hands it to
     * gpuImageView with the rotation and mirroring for that camera. Any failure, including a
     * failed open or a null preview size, is caught: a toast is shown and the activity finishes.
     */
    private void openCamera() {
        try {
            // The ratio is applied through runOnUiThread, so the view is changed on the UI thread
            // whichever thread calls this.
            if (useFullRatio) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gpuImageView.setRatio(0.0f);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gpuImageView.setRatio(1.0f);
                    }
                });
            }
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is matched to the display size in pixels; see choosePreviewSize.
            Camera.Size previewSize = choosePreviewSize(
                    camera.getParameters().getSupportedPreviewSizes(),
                    getWindowManager().getDefaultDisplay().getWidth(),
                    getWindowManager().getDefaultDisplay().getHeight());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Continuous picture focus is set only when the camera lists it, since an unsupported
            // value makes setParameters throw.
            if (parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            cameraRotation = getCameraRotation(info);
            // Frames from a front camera are flipped horizontally, so the preview shows a mirror
            // image.
            boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            gpuImageView.getGPUImage().setUpCamera(camera, cameraRotation, flipHorizontal, false);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.msg_unable_to_open_camera), Toast.LENGTH_LONG)
                    .show();
            this.finish();
        }
    }


    @Override
    protected void onPause() {
        // The camera is released before super.onPause, so the device is free while the activity is
        // not in front; onResume reopens it because camera is then null.
        releaseCamera();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onPause();
    }

    /**
     * Stops the preview, clears the callback and releases the device; setting camera to null is
     * what lets onResume reopen it. Errors are only logged.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound from the layout. Without storage permission it only requests it, so the user must tap
     * again after granting. Otherwise, unless a capture is running, it sets isCapturing and saves
     * now or after the countdown.
     */
    public void onTakePhotoClick(View v) {


        // Requesting the permission
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {

            if (!isCapturing) {

                // Set before the countdown starts, so taps during the delay cannot start a second
                // capture.
                isCapturing = true;

                if (timerSeconds == 0) {
                    saveCapture();
                } else {
                    startCountdownCapture(timerSeconds);
                }
            }
        }
    }

    /**
     * Same flow as requestCameraPermission, but for WRITE_EXTERNAL_STORAGE with request code 9.
     */
    private void requestStoragePermission() {

        Log.w(TAG, "Storage permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions,
                    9);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        9);
            }
        };


        Snackbar.make(gpuImageView, R.string.permission_storage_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();


    }

    /**
     * Releases the camera, then saves one JPEG or, for a moving effect, a ten-frame GIF in an
     * AsyncTask behind a non-cancelable progress dialog. Both paths end in showResult, which opens
     * ShareActivity with the saved path and clears isCapturing. The camera is not reopened here;
     * onResume reopens it when the user comes back.
     */
    private void saveCapture() {

        if (!isMovingEffect) {
            releaseCamera();
            new AsyncTask() {

                ProgressDialog progressDialog;
                Bitmap capturedBitmap;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isCapturing = true;
                    progressDialog = new ProgressDialog(DrosteCameraActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Capturing...");
                    progressDialog.show();

                    try {
                        // The view is captured in onPreExecute, on the UI thread, so
                        // doInBackground works only with the finished bitmap.
                        capturedBitmap = gpuImageView.capture();
                    } catch (InterruptedException e) {
                        Log.v(TAG, "Error while creating watermarked camera image", e);
                    }


                }

                @Override
                protected String doInBackground(Object[] params) {

                    // The capture is drawn into a new ARGB_8888 bitmap of the same size, and this
                    // copy is what gets compressed.
                    Bitmap imageBitmap = Bitmap.createBitmap(capturedBitmap.getWidth(),
                            capturedBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(imageBitmap);

                    canvas.drawBitmap(capturedBitmap, 0, 0, null);


                    // The directory is created on demand; mkdirs also creates any missing parents.
                    File storagePath = SaveMirrorTask.getSaveDirectory();

                    if (!storagePath.exists()) {
                        storagePath.mkdirs();
                    }

                    // The name is the current time in milliseconds plus .jpg, so each save gets a
                    // new file.
                    String timeStamp = System.currentTimeMillis() + ".jpg";

                    File file = new File(storagePath, timeStamp);
                    FileOutputStream fileOutputStream = null;

                    try {

                        fileOutputStream = new FileOutputStream(file);

                        imageBitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                90,
                                fileOutputStream);

                        fileOutputStream.flush();
                        fileOutputStream.close();

                        // The media scan broadcast makes the new file visible to gallery apps.
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(file));
                        sendBroadcast(mediaScanIntent);

                    } catch (Exception e) {


                        e.printStackTrace();
                    } finally {
                        // Runs whether or not the write succeeded.
                        AppUtils.closeQuietly(fileOutputStream);
                    }


                    return file.getPath();
                }

                @Override
                protected void onPostExecute(Object o) {
                    String imageUrl = (String) o;

                    showResult(imageUrl);

                }

                // Does the work of onPostExecute; imageUrl is the path that doInBackground
                // returned.
                protected void showResult(String imageUrl) {
                    super.onPostExecute(imageUrl);

                    // The result is acted on only while the dialog is still showing, and
                    // isCapturing is cleared inside that check.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        if (imageUrl != null) {
                            Intent intent = new Intent(DrosteCameraActivity.this, ShareActivity.class);
                            intent.putExtra("imageUrl", imageUrl);
                            startActivity(intent);
                            Toast.makeText(DrosteCameraActivity.this, R.string.msg_after_save, Toast.LENGTH_SHORT).show();
                        }
                        isCapturing = false;
                    }
                }

            }.execute();
        } else {
            Log.e(TAG, "Need to save .gif");
            releaseCamera();
            new AsyncTask() {


                ProgressDialog progressDialog;
                List<Bitmap> frames = new ArrayList<>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isCapturing = true;
                    progressDialog = new ProgressDialog(DrosteCameraActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Capturing...");
                    progressDialog.show();

                }

                @Override
                protected String doInBackground(Object[] params) {

                    return buildGifInBackground();
                }

                // Captures ten frames 200 ms apart, about two seconds in all, and scales each so
                // its longer side is 480 px. It then passes them, with the same 200 ms delay, to
                // BitmapLoader.createGif, whose return value becomes the path for showResult. An
                // interrupted capture ends the loop, and the GIF is built from the frames taken so
                // far.
                protected String buildGifInBackground(Object... params) {
                    int delayMillis = 200;
                    try {
                        int frameNumber = 10;
                        for (int i = 0; i < frameNumber; i++) {
                            Bitmap capturedBitmap = gpuImageView.capture();
                            float width = capturedBitmap.getWidth();

                            float height = capturedBitmap.getHeight();
                            float ratio;
                            //portrait
                            if (height > width) {
                                ratio = 480.0f / height;
                                width = (int) (width * ratio);
                                height = 480.0f;
                            }
                            //landscape
                            else {
                                ratio = 480.0f / width;
                                height = (int) (height * ratio);
                                width = 480.0f;
                            }

                            // The false flag scales without bilinear filtering.
                            Bitmap scaledCapturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) (width), (int) (height), false);
                            frames.add(scaledCapturedBitmap);
                            // The pause between captures sets how much time the GIF frames span.
                            pauseMillis(delayMillis);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return BitmapLoader.createGif(DrosteCameraActivity.this, delayMillis, 0, frames);
                }

                @Override
                protected void onPostExecute(Object o) {
                    String imageUrl = (String) o;

                    showResult(imageUrl);
                }

                protected void showResult(String imageUrl) {
                    super.onPostExecute(imageUrl);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        // A null path opens nothing, but isCapturing is still cleared below.
                        if (imageUrl != null) {
                            Intent intent = new Intent(DrosteCameraActivity.this, ShareActivity.class);
                            intent.putExtra("imageUrl", imageUrl);
                            startActivity(intent);
                            Toast.makeText(DrosteCameraActivity.this, R.string.gif_saved, Toast.LENGTH_SHORT).show();
                        }
                        isCapturing = false;
                    }

                }
            }.execute();

        }
    }

    /**
     * Sleeps on the calling thread, here the AsyncTask worker; an interruption is logged and the
     * wait ends early.
     */
    private void pauseMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a countdown on timerText and calls saveCapture when it ends. The timer runs seconds+1
     * seconds, so 3 gives 4000 ms, and each tick shows the whole seconds left.
     */
    private void startCountdownCapture(int seconds) {
        timerText.setVisibility(View.VISIBLE);
        new CountDownTimer((seconds + 1) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                timerText.setText(millisUntilFinished / 1000 + "s");
            }

            public void onFinish() {
                timerText.setVisibility(View.INVISIBLE);
                timerText.setText("0s");
                try {
                    // Exceptions from starting the save are logged, so they do not escape the
                    // timer callback on the UI thread.
                    saveCapture();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

        }.start();
    }

    public void onSwitchClick(View view) {
        switchCamera();
    }

    /**
     * Steps to the next camera id and wraps at the count: with two cameras, 1 goes to 0 and 0 goes
     * to 1; with one camera it stays 0. openCamera then works out rotation and mirroring for the
     * new camera.
     */
    public void switchCamera() {
        releaseCamera();
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
    }

    /**
     * Returns the rotation that makes the camera image upright for the current display rotation.
     * Front cameras add the display angle and back cameras subtract it. Examples: a back camera
     * with orientation 90 at ROTATION_0 gives 90, and a front camera with orientation 270 at
     * ROTATION_90 gives (270+90)%360 = 0.
     */
    public int getCameraRotation(Camera.CameraInfo caInfo) {

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (caInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (caInfo.orientation + degrees) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo, e.g. (90-270+360)%360 =
            // 180.
            result = (caInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Hides mainLayout with the slide animation before the activity closes.
        if (mainLayout.isShown()) {
            mainLayout.startAnimation(slideAnimation);
            mainLayout.setVisibility(View.INVISIBLE);
        }
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Returns the id of the first front-facing camera, or -1 if there is none; onCreate uses -1 to
     * hide the switch button.
     */
    int findFrontCameraId() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    // Picks the size closest in height to h with a matching aspect ratio, else the closest in height.
    private Camera.Size choosePreviewSize(List<Camera.Size> previewSizes, int w, int h) {
        // Both ratios are height over width, and the first pass skips sizes whose ratio is more
        // than 0.1 from the target. Example for a 1920x1080 display (w x h): the target is 0.5625,
        // sizes 1280x720 and 1920x1080 both pass, and 1920x1080 wins with a height difference of
        // 0.
        double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;
        // A null list returns null, and an empty list also ends with null because neither loop
        // finds a size.
        if (previewSizes == null)
            return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        for (Camera.Size size : previewSizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // Fallback when no size has a close ratio: closest height only. On a tie the earlier size
        // is kept because the comparison is strict.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : previewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Bound from the layout; passes the current flag, which toggleRatio flips.
     */
    public void onSwitchRatioClick(View view) {
        toggleRatio(useFullRatio);
    }

    /**
     * The parameter holds the current value, and the field is set to the opposite one, so a later
     * openCamera applies the same choice.
     */
    private void toggleRatio(Boolean useFullRatio) {

        if (useFullRatio) {
            gpuImageView.setRatio(1.0f);
            this.useFullRatio = false;
        } else {

            gpuImageView.setRatio(0.0f);
            this.useFullRatio = true;
        }
    }


    /**
     * Request code 2 is the camera and 9 is storage, matching the two request methods. A camera
     * grant opens the camera at once. A camera denial shows a non-cancelable dialog whose OK
     * closes the activity and whose settings button opens the app settings and also closes it. A
     * storage grant only logs, so the user taps capture again; the storage denial dialog just
     * dismisses, with an option to open settings.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 2) {
            // An empty result array, which Android gives when the request is cancelled, counts as
            // a denial.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Camera permission granted - initialize the camera source");
                openCamera();
                return;
            }

            Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DrosteCameraActivity.this.finish();
                }
            };

            DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.openAppSettings(DrosteCameraActivity.this);
                    DrosteCameraActivity.this.finish();
                }
            };

            // ContextThemeWrapper applies the AlertDialogCustom style to the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(R.string.no_permission)
                    .setMessage(R.string.no_camera_permission)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.go_to_setting, settingsListener)
                    .show();
        } else if (requestCode == 9) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Storage permission granted");
                return;
            }

            Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppUtils.openAppSettings(DrosteCameraActivity.this);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(R.string.no_permission)
                    .setMessage(R.string.no_storage_permission)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.go_to_setting, settingsListener)
                    .show();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * A one-finger drag moves the effect center, but only when it starts near the view center or
     * stays near the last accepted point (see isNearCenter). The touch becomes 0..1 ratios of the
     * view, flipped to match the camera rotation. Returns true for every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        float x, y;

        x = event.getX();
        y = event.getY();


        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (isNearCenter(x, y)) {
                        touchX = x;
                        touchY = y;
                        ratioX = event.getX() / viewWidth;
                        ratioY = event.getY() / viewHeight;
                        // Example on a 1080x1920 view: a touch at (270, 480) gives ratios 0.25 and
                        // 0.25. With rotation 90 on camera 0, x becomes 0.75; with rotation 270,
                        // both become 0.75; otherwise they stay 0.25.
                        if (cameraRotation == 90 && cameraId == 0) {
                            ratioX = 1.0f - ratioX;
                        } else if (cameraRotation == 270) {
                            ratioX = 1.0f - ratioX;
                            ratioY = 1.0f - ratioY;
                        }
                        // The filter receives the y ratio as its x and the x ratio as its y.
                        center.set(ratioY, ratioX);
                        setCenter(center);
                    }
                    break;
            }
        }
        return true;
    }


    /**
     * Last accepted touch in view pixels; (0, 0) means no drag has been accepted yet.
     */
    float touchX = 0, touchY = 0;

    /**
     * Before any drag it accepts a point within 120 px of the view center on both axes, and after
     * that within 120 px of the last accepted touch, so a drag has to stay continuous. Example: in
     * a 1080x1920 view the first move must fall in x 420..660 and y 840..1080.
     */
    private boolean isNearCenter(float x, float y) {

        float centerRange = 120;
        if (touchX == 0 && touchY == 0) {
            if (Math.abs(viewWidth / 2 - x) <= centerRange &&
                    Math.abs(viewHeight / 2 - y) <= centerRange) {
                return true;
            }
        } else {
            if (Math.abs(touchX - x) <= centerRange &&
                    Math.abs(touchY - y) <= centerRange) {
                return true;

            }
        }

        return false;
    }

    /**
     * Forwards the point to the current filter; applyCurrentEffect and the nav handlers give a
     * replacement filter the same center.
     */
    private void setCenter(PointF value) {
        Log.e("AD", "setCenter:");
        currentFilter.setCenter(value);
    }


}
