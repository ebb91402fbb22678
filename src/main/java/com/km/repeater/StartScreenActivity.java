/*
 * Asks for storage read and write permissions, opens the gallery picker for a photo to cut, and
 * passes the picked path on to CutPhotoActivity. Tapping the cut control calls
 * checkPermissionsAndPick with request code 128. That call either opens the gallery at once or
 * asks for permissions, and onRequestPermissionsResult opens the gallery once the read permission
 * is granted. The picker result, request 200, becomes an intent carrying the path, licence and
 * mode flags. onActivityResult ends in finish for every result, so this screen closes once the
 * gallery returns.
 */
package com.km.repeater;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.adlib.ads.AdManager;
import com.km.gallerylibrary.GalleryTabsPagerActivity;
import com.km.repeater.cut.CutPhotoActivity;

public class StartScreenActivity extends AppCompatActivity {
    /**
     * Set only by openGalleryForCut; onActivityResult uses it to choose CutPhotoActivity as the
     * target.
     */
    private boolean cutMode;
    /**
     * Only ever set to false here, and passed on as the "iscollage" extra.
     */
    private boolean collageMode;


    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        // A screen made anew while the gallery is open still hands the pick to the cut screen.
        if(savedInstanceState != null)
            cutMode = savedInstanceState.getBoolean("cutMode");
        if(AdManager.isAdReady(getApplication()))
            AdManager.showAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cutMode", cutMode);
    }

    @Override
    public void onBackPressed() {
        if(AdManager.isAdReady(getApplication()))
            AdManager.showAd();
        super.onBackPressed();
    }

    public void onCut(View view){

        // 128 is the code that both the direct path and the permission result test for before
        // opening the gallery.
        checkPermissionsAndPick(128);
    }



    private void checkPermissionsAndPick(final int requestCode){

        // Above API 19 both storage permissions are checked, and if either is missing, both are
        // requested together; on 19 and below the gallery opens directly.
        if(Build.VERSION.SDK_INT>19){

            if (android.support.v4.content.ContextCompat.checkSelfPermission(StartScreenActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(StartScreenActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // After an earlier denial, an indefinite Snackbar explains the need, and its OK
                // action makes the same request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(StartScreenActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(StartScreenActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //This is called if user has denied the permission before
                    Snackbar.make(findViewById(R.id.activity_main_parent),
                            R.string.permission_rationale_rw,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.label_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(StartScreenActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                        }
                    }).show();

                } else {

                    ActivityCompat.requestPermissions(StartScreenActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {


                if(requestCode == 128){
                    openGalleryForCut();
                }


            }
        }
        else {
            if(requestCode == 128){
                openGalleryForCut();
            }


        }
    }

    private void openGalleryForCut(){
        Intent intent = new Intent(StartScreenActivity.this, GalleryTabsPagerActivity.class);
        cutMode = true;
        collageMode = false;
        launched = true;
        intent.putExtra("isCutSelected", true);
        intent.putExtra("title", getString(R.string.title_choose_photo_to_cut));
        // 200 is the request code that onActivityResult accepts.
        startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, including a cancelled pick, skips straight to finish, so backing out
        // of the gallery also closes this screen.
        if (resultCode == RESULT_OK && requestCode == 200) {

            try {

                if(data != null) {

                    String filePath = data.getStringExtra("path");
                    String licence = null;
                    // licence stays null when the picker sends no licence extra, and is passed on
                    // as null.
                    if(data.getStringExtra("licence") != null){
                        licence = data.getStringExtra("licence");
                    }

                    Intent openIntent = new Intent();


                    // The target class is set only in cut mode, which is why cutMode survives
                    // recreation.
                    if(cutMode){
                        openIntent.setClass(StartScreenActivity.this, CutPhotoActivity.class);
                    }


                    openIntent.putExtra("url", filePath);
                    openIntent.putExtra("iscut", cutMode);
                    openIntent.putExtra("licence", licence);
                    openIntent.putExtra("iscollage", collageMode);
                    startActivity(openIntent);


                }
                else {
                    setResult(RESULT_CANCELED);
                }
            } catch (Exception ex) {
                // A failure while building or starting the intent is printed, and the screen still
                // finishes.
                ex.printStackTrace();
            }
        }
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only grantResults[0] is read; it holds the read permission, the first in the requested
        // array. An empty result array, as from an interrupted request, opens nothing.
        if (requestCode == 128 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryForCut();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
