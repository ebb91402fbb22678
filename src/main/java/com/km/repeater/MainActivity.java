/*
 * Home screen with a navigation drawer and four floating buttons. They lead to cutting a photo,
 * browsing saved cuts, repeating a gallery photo, or the repeat camera. Most routes go through
 * dispatchAction, which tests WRITE_EXTERNAL_STORAGE and either acts at once or requests the
 * permission using the route's own number as the request code. That lets
 * onRequestPermissionsResult resume the same route after a grant. Gallery picks come back through
 * onActivityResult, where flags set by the opener decide the target screen and its extras. Two
 * custom intent actions start the app directly in the cut or cut-list flow.
 */
package com.km.repeater;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import com.adlib.ads.AdManager;
import com.adlib.ads.BannerHelper;
import com.km.gallerylibrary.GalleryTabsPagerActivity;
import com.km.repeater.cut.CutPhotoActivity;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.photowindow.PhotoWindowActivity;
import com.km.repeater.utils.AnimationHelper;
import com.km.repeater.utils.AppUtils;
import com.km.repeater.videoeffect.DrosteCameraActivity;

import java.io.File;
import java.io.FileFilter;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        Animation.AnimationListener {

    /**
     * Assigned in setupFabs. onResume uses cutPhotoButton and yourCutPhotosButton, so setupFabs
     * must run in onCreate before the first onResume.
     */
    FloatingActionButton cutPhotoButton;

    FloatingActionButton yourCutPhotosButton;
    FloatingActionButton repeatPhotosButton;
    FloatingActionButton repeatCameraButton;

    /**
     * Mode flags written by openCutPicker, openCutList and openRepeatPicker and read in
     * onActivityResult to choose and fill the next intent.
     */
    private boolean isCollage;
    private boolean isMirrorSelected;

    private boolean isCutSelected;


    private boolean isPasteMode;
    private String pasteTitle;

    /**
     * REQUEST_CUT_PHOTO tags the cut picker's result. LIBRARY_ACTIVITY_RESULT tags the repeat
     * picker's result and is also a route number for dispatchAction.
     */
    private static final int REQUEST_CUT_PHOTO = 200;
    private static final int LIBRARY_ACTIVITY_RESULT = 130;

    /**
     * RC_HANDLE_REPEAT_PERM and LIBRARY_ACTIVITY_RESULT share the value 130. So a request made
     * through dispatchAction(LIBRARY_ACTIVITY_RESULT) resumes in the RC_HANDLE_REPEAT_PERM case of
     * onRequestPermissionsResult. Likewise, dispatchAction(RC_HANDLE_REPEAT_PERM) with the
     * permission held matches the LIBRARY_ACTIVITY_RESULT case.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 123;
    private static final int RC_HANDLE_WRITE_PERM = 128;
    private static final int RC_HANDLE_READ_PERM = 129;
    private static final int RC_HANDLE_REPEAT_PERM = 130;
    private static final int RC_HANDLE_CAMERA_PERM = 131;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A screen made anew while the cut picker is open still hands the pick to the cut screen.
        if (savedInstanceState != null)
            isCutSelected = savedInstanceState.getBoolean("isCutSelected");

        setContentView(R.layout.activity_home_slide_screen);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);



        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);


        // AdManager is initialised with the Application before the banner is loaded into the
        // adViewBottom frame.
        AdManager.init(getApplication());
        BannerHelper.loadBanner(this, findViewById(R.id.adViewBottom));

        // The buttons are wired before the quick-start check. Each of the two action strings then
        // runs the same route as the cut button or the saved-cuts button.
        setupFabs();
        if("com.km.cutpasteeasy.QUICKSTARTCUT".equals(getIntent().getAction())) {
            dispatchAction(RC_HANDLE_WRITE_PERM);
        } else if("com.km.cutpasteeasy.QUICKSTARTMIRRORCUT".equals(getIntent().getAction())) {
            dispatchAction(RC_HANDLE_READ_PERM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isCutSelected", isCutSelected);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // When drawer.isDrawerOpen(Gravity.START) is true, back calls drawer.closeDrawer(Gravity.START)
        // and goes no further. Otherwise a ready exit ad replaces the normal super.onBackPressed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if(AdManager.isExitAdReady(getApplication())) {
                AdManager.showExitAd(this);
            } else {
                super.onBackPressed();
            }

        }
    }



    /**
     * When rc equals PERMISSION_GRANTED, the route runs at once: RC_HANDLE_WRITE_PERM opens the
     * cut picker, RC_HANDLE_READ_PERM opens the cut list, and 130 opens the repeat picker. Any
     * other code does nothing. Otherwise the same requestCode is passed to the permission request
     * so the result handler can resume the route.
     */
    private void dispatchAction(final int requestCode){

        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(rc != PackageManager.PERMISSION_GRANTED) {

            final Activity activity = this;
            // When ActivityCompat.shouldShowRequestPermissionRationale returns true, a rationale
            // snackbar is shown first, and the request is made only when its OK action is tapped.
            // Otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                };

                Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permission_rationale_rw, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.label_ok, listener)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            switch (requestCode) {
                case RC_HANDLE_WRITE_PERM:
                    openCutPicker();
                    break;
                case RC_HANDLE_READ_PERM:
                    openCutList();
                    break;
                case LIBRARY_ACTIVITY_RESULT:
                    openRepeatPicker();
                    break;
            }
        }
    }

    /**
     * Sets the flags that onActivityResult reads for REQUEST_CUT_PHOTO. isCutSelected is true, so the
     * picked image goes to CutPhotoActivity with iscut true and iscollage false.
     */
    private void openCutPicker() {
        Intent pickerIntent = new Intent(MainActivity.this, GalleryTabsPagerActivity.class);
        isCutSelected = true;
        isMirrorSelected = false;
        isCollage = false;
        isPasteMode = true;

        pickerIntent.putExtra("isCutSelected", true);
        pickerIntent.putExtra("title", getString(R.string.title_choose_photo_to_cut));
        startActivityForResult(pickerIntent, REQUEST_CUT_PHOTO);
    }

    /**
     * Looks for at least one .png or .jpg file in BitmapHolder.outputFolderPath. A missing folder,
     * a null listing or zero matching files all send the user to StartScreenActivity instead of
     * CutPhotoListViewerScreen.
     */
    private void openCutList() {

        File imagesFolder = new File(BitmapHolder.outputFolderPath);

        // The || chain short-circuits. listFiles runs only on an existing folder, and the filtered
        // listing runs only after the unfiltered one is non-null.
        boolean isEmpty =  !imagesFolder.exists() || imagesFolder.listFiles() == null || imagesFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getAbsolutePath().endsWith(".png") || pathname.getAbsolutePath().endsWith(".jpg");
            }
        }).length <= 0;

        if(!isEmpty) {


            File[] list = imagesFolder.listFiles();


            isCutSelected = false;
            isCollage = false;
            isPasteMode = false;

            pasteTitle = getString(R.string.paste_title);

            Intent listintent = new Intent(MainActivity.this, CutPhotoListViewerScreen.class);
            listintent.putExtra("title", pasteTitle);
            startActivity(listintent);
        } else {
            Intent listintent = new Intent(MainActivity.this, StartScreenActivity.class);
            startActivity(listintent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // RC_HANDLE_STORAGE_PERM results only show a snackbar and return early, so they never
        // reach the route switch or the superclass call.
        if (requestCode == RC_HANDLE_STORAGE_PERM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permision_available_rw, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permissions_not_granted_rw,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openAppSettings(MainActivity.this);
                            }
                        }).show();
            }
            return;
        }

        // A route reruns only when grantResults is non-empty and its first entry is granted.
        // Denials for the write, read and repeat routes do nothing, while a camera denial shows a
        // snackbar whose action calls AppUtils.openAppSettings.
        switch (requestCode) {
            case RC_HANDLE_WRITE_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCutPicker();
                }
                break;
            case RC_HANDLE_READ_PERM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openCutList();
                }
                break;
            case RC_HANDLE_REPEAT_PERM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openRepeatPicker();

                }
                break;
            case RC_HANDLE_CAMERA_PERM:

                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("KM", "Camera permission granted - initialize the camera source");

                    Intent intent = new Intent(MainActivity.this, DrosteCameraActivity.class);
                    startActivity(intent);

                } else {

                    Snackbar.make(findViewById(R.id.activity_main_parent), R.string.no_camera_permission,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.openAppSettings(MainActivity.this);

                                }
                            }).show();
                }

                break;
        }


        // Every code except RC_HANDLE_STORAGE_PERM reaches the superclass after its case has run.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the two cut buttons get the selectable_fab_colorlist_home tint, which lets setSelected
     * in updateMirrorButton change how they look. All four buttons start anim_zoom_in with this
     * activity as listener, and its animation callbacks are empty.
     */
    private void setupFabs() {
        cutPhotoButton = findViewById(R.id.btn_cut_photo);
        yourCutPhotosButton = findViewById(R.id.btn_your_cut_photos);
        repeatCameraButton = findViewById(R.id.fab_repeat_camera);
        repeatPhotosButton = findViewById(R.id.fab_repeat_photos);
        cutPhotoButton.setOnClickListener(this);
        yourCutPhotosButton.setOnClickListener(this);
        repeatPhotosButton.setOnClickListener(this);
        repeatCameraButton.setOnClickListener(this);

        cutPhotoButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        yourCutPhotosButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        AnimationHelper.startAnimation(this, cutPhotoButton, R.anim.anim_zoom_in, this);
        AnimationHelper.startAnimation(this, yourCutPhotosButton, R.anim.anim_zoom_in, this);
        AnimationHelper.startAnimation(this, repeatPhotosButton, R.anim.anim_zoom_in, this);
        AnimationHelper.startAnimation(this, repeatCameraButton, R.anim.anim_zoom_in, this);
    }

    @Override
    public void onClick(View v) {
        // The camera button skips dispatchAction and checks only the camera permission, through
        // openCamera.
        switch (v.getId()) {
            case R.id.btn_cut_photo:

                    dispatchAction(RC_HANDLE_WRITE_PERM);


                break;
            case R.id.btn_your_cut_photos:


                    dispatchAction(RC_HANDLE_READ_PERM);


                break;
            case R.id.fab_repeat_camera: {
                openCamera();
            }
            break;
            case R.id.fab_repeat_photos:

                dispatchAction(LIBRARY_ACTIVITY_RESULT);

                break;
        }
    }

    /**
     * Above API level 19, the result of ActivityCompat.checkSelfPermission for CAMERA decides
     * between requesting the permission and opening DrosteCameraActivity. At 19 and below, the
     * camera screen opens directly.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT > 19) {

            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (rc != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                Intent repeatintent = new Intent(MainActivity.this, DrosteCameraActivity.class);
                startActivity(repeatintent);
            }
        } else {
            Intent repeatintent = new Intent(MainActivity.this, DrosteCameraActivity.class);

            startActivity(repeatintent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are handled. A cancelled picker leaves the home screen as it was.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CUT_PHOTO:
                    try {
                        if (data != null) {
                            String imgPath = data.getStringExtra("path");
                            String imgLicence = null;


                            // When the picker sent no licence extra, null is stored under licence
                            // for CutPhotoActivity.
                            if (data.getStringExtra("licence") != null) {

                                imgLicence = data.getStringExtra("licence");

                            }

                            Intent intent = new Intent();

                            // Both flag branches target CutPhotoActivity. The flags are also
                            // copied into the intent as iscut and iscollage.
                            if (isCutSelected) {

                                intent.setClass(MainActivity.this, CutPhotoActivity.class);

                            } else if (isMirrorSelected) {

                                intent.setClass(MainActivity.this, CutPhotoActivity.class);
                            }

                            intent.putExtra("url", imgPath);
                            intent.putExtra("iscut", isCutSelected);

                            intent.putExtra("licence", imgLicence);
                            intent.putExtra("iscollage", isCollage);
                            startActivity(intent);

                        } else {
                            setResult(RESULT_CANCELED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case LIBRARY_ACTIVITY_RESULT:
                    try {
                        // The picked path goes to PhotoWindowActivity under imgUrl. A null data
                        // intent is ignored, and exceptions are printed instead of being thrown.
                        if (data != null) {
                            String imgPath = data.getStringExtra("path");

                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, PhotoWindowActivity.class);

                            intent.putExtra("imgUrl", imgPath);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

            }

        }
    }
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Returns true when BitmapHolder.outputFolderPath yields no listing or an empty one. Entries of
     * any type count as content here.
     */
    private boolean isMirrorListEmpty() {
        File imagesFolder = new File(BitmapHolder.outputFolderPath);
        if (imagesFolder.listFiles() != null) {

           return !imagesFolder.exists() || imagesFolder.listFiles() == null
                    || imagesFolder
                    .listFiles().length <= 0;
        }
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshed on every resume, so the button reflects cuts saved or deleted in other
        // screens.
        updateMirrorButton();

    }


    /**
     * cutPhotoButton is always selected. yourCutPhotosButton is selected with ic_mirrors when cut
     * photos exist, and deselected with ic_mirrors_disable otherwise. The button stays clickable
     * either way, and openCutList makes its own check on the folder.
     */
    private void updateMirrorButton() {
        cutPhotoButton.setSelected(true);
        if (isMirrorListEmpty()) {
                yourCutPhotosButton.setSelected(false);
                yourCutPhotosButton.setImageResource(R.drawable.ic_mirrors_disable);
            } else {
                yourCutPhotosButton.setSelected(true);
                yourCutPhotosButton.setImageResource(R.drawable.ic_mirrors);
            }
    }

    /**
     * Uses the same flag values as openCutPicker but requests LIBRARY_ACTIVITY_RESULT, so
     * onActivityResult sends the pick to PhotoWindowActivity instead of CutPhotoActivity.
     */
    private void openRepeatPicker() {

        Intent pickerIntent = new Intent(MainActivity.this, GalleryTabsPagerActivity.class);

        isCutSelected = true;
        isMirrorSelected = false;
        isCollage = false;
        isPasteMode = true;

        pickerIntent.putExtra("isCutSelected", true);
        pickerIntent.putExtra("title", getString(R.string.title_choose_photo));
        startActivityForResult(pickerIntent, LIBRARY_ACTIVITY_RESULT);

    }

    /**
     * When ActivityCompat.shouldShowRequestPermissionRationale returns false, the request is made
     * at once. Otherwise a snackbar's ok action makes it. Both paths use RC_HANDLE_CAMERA_PERM, so a grant opens
     * DrosteCameraActivity from onRequestPermissionsResult.
     */
    private void requestCameraPermission() {

        Log.w("KM", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {


        int id = item.getItemId();

        if (id == R.id.nav_cutphotos) {
            dispatchAction(RC_HANDLE_WRITE_PERM);
        } else if (id == R.id.nav_createmirror) {
            dispatchAction(RC_HANDLE_READ_PERM);
        } else if (id == R.id.nav_repeat_photos) {
            dispatchAction(RC_HANDLE_REPEAT_PERM);
        } else if (id == R.id.nav_repeat_camera) {
            openCamera();

        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_privacy_policy) {
            Intent privacyIntent = new Intent(MainActivity.this, DexatiPrivacyPolicy.class);

            startActivity(privacyIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }



    /**
     * Shares plain text built from two string resources, the package name and a fixed referrer
     * query string, through a chooser titled with lbl_share_app.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String packageName = getPackageName();
        sendIntent.setType("text/plain");
        String share = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare";
        sendIntent.putExtra(Intent.EXTRA_TEXT, " " + share);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.lbl_share_app)));
    }

}
