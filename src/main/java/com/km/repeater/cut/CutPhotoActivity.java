package com.km.repeater.cut;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.km.repeater.HelpScreenDialog;
import com.km.repeater.R;
import com.km.repeater.cutphoto.CutPhotoFragment;
import com.km.repeater.listeners.CutCallback;
import com.km.repeater.listeners.HelpListener;
import com.km.repeater.utils.Prefs;

/**
 * The cut screen: hosts CutPhotoFragment for the photo in the "url" extra (its licence URL in
 * "licence"), hides the controls while a finger is on the photo, shows the help (by itself the
 * first time), and hands the layout's clicks and the permission result on to the fragment.
 */
public class CutPhotoActivity extends AppCompatActivity implements CutTouchListener, HelpListener, CutCallback {

    private CutPhotoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_photo);
        fragment = (CutPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.layout_cut_photo);
        if (fragment == null) {
            fragment = CutPhotoFragment.newInstance(getIntent().getStringExtra("url"), getIntent().getStringExtra("licence"));
            getSupportFragmentManager().beginTransaction().add(R.id.layout_cut_photo, fragment).commit();
        }
        // Both before the fragment's view is made: it hands the touch listener to the cut view then.
        fragment.setCutListener(this);
        fragment.setHelpListener(this);
        if (savedInstanceState == null && Prefs.isFirstTimeCut(this))
            showHelp();
    }

    public void onClick(View v) {
        fragment.onClick(v);
    }

    public void onCutStyleClick(View v) {
        fragment.onCutStyleClick(v);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCutTouchDown() {
        fragment.hideControls();
    }

    @Override
    public void onCutTouchUp() {
        fragment.showControls();
    }

    @Override
    public void showHelp() {
        new HelpScreenDialog(this, this).show();
    }

    @Override
    public void onHelpDismissed() {
        Prefs.setFirstTimeCut(this, false);
    }
}
