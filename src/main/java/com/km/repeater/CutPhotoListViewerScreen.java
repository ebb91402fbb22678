/*
 * Shows the PNG files in BitmapHolder.outputFolderPath as a grid, newest first, and opens
 * FinalizeCutActivity for the one tapped. loadGrid runs on every onResume. It calls loadCutPhotos
 * to rebuild photoList and then binds that list to a ThumbnailAdapter. When nothing is found, the
 * screen hands over to StartScreenActivity and closes. The title and isPaste intent extras set the
 * toolbar title and the flag passed on to the next screen. When an ad is ready, it is shown on
 * creation and on each way out.
 */
package com.km.repeater;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.adlib.ads.AdManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.repeater.adapter.ThumbnailAdapter;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.model.ImageItem;
import com.km.repeater.utils.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CutPhotoListViewerScreen extends AppCompatActivity {
    private ThumbnailAdapter photoAdapter;
    private ArrayList<ImageItem> photoList = new ArrayList<ImageItem>();
    private GridView gridView;
    private Toolbar toolbar;
    /**
     * Position of the last tapped cell, used as an index into photoList.
     */
    private int selectedIndex;

    /**
     * Read from the isPaste extra, false when absent, and forwarded as isFromPaste.
     */
    private boolean isPasteMode;


    /**
     * Matched in onRequestPermissionsResult. Results with any other code go to the superclass
     * unchanged.
     */
    private final int requestCode = 123;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_photo_list_viewer_screen);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        // When the title extra is missing, the toolbar falls back to the msg_choosephoto string
        // resource.
        final String title = getIntent().getStringExtra("title");
        isPasteMode = getIntent().getBooleanExtra("isPaste", false);

        if(title != null) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(R.string.msg_choosephoto);
        }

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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() ==  android.R.id.home) {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rescans the folder on each call, so a photo deleted in FinalizeCutActivity is gone when this
     * screen resumes. The adapter and click listener are set only when at least one photo was
     * found.
     */
    public void loadGrid(){
        loadCutPhotos();


        gridView = findViewById(R.id.gridView);

        // The isTablet boolean resource picks the column count: 3 on tablets, 2 otherwise.
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(2);
        }

        TextView warningText = findViewById(R.id.textWarn);

        if(photoList.size() > 0){
            warningText.setVisibility(View.GONE);
            photoAdapter = new ThumbnailAdapter(this, R.layout.row_grid, photoList);

            gridView.setAdapter(photoAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                    selectedIndex = pos;
                    Intent intent = new Intent();
                    intent.setClass(CutPhotoListViewerScreen.this, FinalizeCutActivity.class);
                    // The listener reads the photoList field at tap time. Each loadGrid assigns a
                    // new list and builds a new adapter over that same list, so the position and
                    // the list stay in step.
                    intent.putExtra("cutPhotoPath", photoList.get(selectedIndex).getPath());
                    intent.putExtra("isFromPaste", isPasteMode);
                    startActivity(intent);

                    // The same two calls on ImageLoader.getInstance() are made in onDestroy.
                    ImageLoader.getInstance().clearDiskCache();
                    ImageLoader.getInstance().clearMemoryCache();
                }
            });
        } else {
            // With no photos, the user is sent to StartScreenActivity and finish() removes this
            // screen from the back stack.
            startActivity(new Intent(this, StartScreenActivity.class));
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;

        } else {
            // An empty grantResults array counts as a denial here, the same as an explicit
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                loadGrid();

            } else {
                // On denial, the snackbar's action calls AppUtils.openAppSettings, and
                // finish() is called once the snackbar is gone, so the action can be tapped.
                Snackbar.make(findViewById(R.id.cut_list_parent), R.string.permissions_not_granted_read,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openAppSettings(CutPhotoListViewerScreen.this);
                            }
                        }).addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Always replaces photoList with a new list. When the folder does not exist, the list stays
     * empty and loadGrid takes the StartScreenActivity path.
     */
    private void loadCutPhotos() {

        photoList = new ArrayList<ImageItem>();
        File imagesFolder = new File(BitmapHolder.outputFolderPath);


        if(imagesFolder.exists()){
            //Retrieve the PNG files, newest first
            File[] files = imagesFolder.listFiles(
                    new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".png");
                        }
                    });

            // Sorts descending by lastModified. For f1 at 100 and f2 at 200, the comparator
            // returns Long(200).compareTo(100), which is greater than 0, so f2 comes first.
            Arrays.sort(files, new Comparator<File>(){
                public int compare(File f1, File f2) {
                    return compareFiles(f1, f2);
                }

                public int compareFiles(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            for (int i = 0; i < files.length; i++) {
                final String pathOfImage = files[i].getAbsolutePath();
                // Names containing BitmapHolder.adderSuffix (the uncut view-size images) are skipped
                // even when they end in .png, so neither photoList nor the grid holds them.
                if(!files[i].getName().contains(BitmapHolder.adderSuffix))
                photoList.add(new ImageItem(pathOfImage));
            }




        }
    }

    @Override
    public void onResume() {
        // loadGrid runs before super.onResume, so the grid is rebuilt on first display and on
        // every return to this screen.
        loadGrid();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        super.onDestroy();
    }

}
