/*
 * Shows an image whose file path arrives in the "imageUrl" extra and lets the user share it,
 * delete it or close the screen. onCreate loads a preview bitmap bounded to half the screen and
 * shows the file in a GIF view. onResume shows or hides each share row by probing whether its
 * target package is installed. Each share method builds an ACTION_SEND intent typed image/gif,
 * with the file as the stream and a link text ending in a referrer tag. It then pins the intent to
 * the first resolving activity whose package starts with the target prefix, or leaves it unpinned
 * if none matches.
 */
package com.km.repeater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adlib.ads.AdManager;
import com.km.repeater.utils.BitmapLoader;

import java.io.File;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ShareActivity extends AppCompatActivity  {

    private GifImageView imageView;
    private Toolbar toolbar;

    private Bitmap tempBitmap;
    /**
     * Bounded to half the display in each dimension, for example 540 by 960 on a 1080 by 1920
     * screen, and used as the source bitmap that several share methods insert into the media
     * store.
     */
    Bitmap previewBitmap;
    private Point displaySize;
    private String imagePath;

    private FloatingActionButton facebookButton, instagramButton, twitterButton, whatsappButton, snapchatButton;
    private LinearLayout layoutFacebook, layoutInstagram, layoutTwitter, layoutWhatsapp, layoutSnapchat;
    private Bitmap thumbnailBitmap;
    /**
     * Appended after the package name in every share link, with each share adding its own medium
     * name, for example "genericshare" in shareGeneric. The inner = and & are percent-encoded so
     * they stay inside the single referrer value.
     */
    final String referrerParam = "&referrer=utm_source%3Dsocialshare%26utm_medium%3D";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        imageView = findViewById(R.id.drawingView);
        // displaySize is used only to bound the preview bitmap.
        displaySize = getDisplaySize(wm.getDefaultDisplay());



        toolbar = findViewById(R.id.sticker_action_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is wrapped in a font tag so Html.fromHtml renders it white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.share_label) + "</font>"));

        // imagePath is a plain file path: it is parsed as a Uri for the loader and wrapped with
        // Uri.fromFile for the view and for sharing.
        imagePath = getIntent().getStringExtra("imageUrl");
        previewBitmap = BitmapLoader.loadBitmap(this,displaySize.x/2,displaySize.y/2,false, Uri.parse(imagePath),null);
        imageView.setImageURI(Uri.fromFile(new File(imagePath)));
        facebookButton = findViewById(R.id.imgView_facebook);
        layoutFacebook = findViewById(R.id.layout_facebook);
        instagramButton = findViewById(R.id.imgView_instagram);
        layoutInstagram = findViewById(R.id.layout_instagram);
        twitterButton = findViewById(R.id.imgView_twitter);
        layoutTwitter = findViewById(R.id.layout_twitter);
        whatsappButton = findViewById(R.id.imgView_whatsapp);
        layoutWhatsapp = findViewById(R.id.layout_whatsapp);
        snapchatButton = findViewById(R.id.imgView_snapchat);
        layoutSnapchat = findViewById(R.id.layout_snapchat);
        // An ad is shown on entry only when AdManager reports one ready; closing the screen checks
        // again.
        if(AdManager.isAdReady(getApplication()))
            AdManager.showAd();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Probing on every resume keeps the rows in step with apps installed or removed while this
        // screen was in the background.
        updateShareButtons();
    }

    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }


    @Override
    protected void onDestroy() {

        // Each bitmap is recycled and then set to null, so a reference is never recycled twice.
        if (thumbnailBitmap != null) {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (tempBitmap != null) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
        super.onDestroy();
    }

    private Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_activity, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Close shows a ready ad and finishes; home and back reach the same result through
        // closeActivity.
        if(id == R.id.action_close) {
            if(AdManager.isAdReady(getApplication()))
                AdManager.showAd();
            finish();
        }
        else if (id == android.R.id.home) {
            closeActivity();
        } else if (id == R.id.action_delete){
            confirmDelete();
        }


        return false;
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    public void onShareClick(View view) {

        // Picks the share by the id of the tapped view; any id outside these six cases does
        // nothing.
        switch (view.getId()){
            case R.id.imgView_facebook:
                shareToFacebook();
                break;
            case R.id.imgView_instagram:
                shareToInstagram();
                break;
            case R.id.imgView_share:
                shareGeneric();
                break;
            case R.id.imgView_snapchat:
                shareToSnapchat();
                break;
            case R.id.imgView_twitter:
                shareToTwitter();
                break;
            case R.id.imgView_whatsapp:
                shareToWhatsapp();
                break;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which yields false,
     * and success yields true. The other four probes follow the same pattern, and in each one both
     * paths overwrite the initial value.
     */
    public Boolean isFacebookInstalled(){
        Boolean isInstalled = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            Log.v("KM", "Facebook app installed");
            isInstalled = true;
        }

        catch(PackageManager.NameNotFoundException e){
            isInstalled = false;
        }

        return isInstalled;
    }

    public void shareToFacebook(){

        Bitmap sourceBitmap = getPreviewBitmap();

        // Each call adds the preview bitmap to the device's image store as a new entry, so
        // repeated shares add repeated copies.
        String bitmapUrl = MediaStore.Images.Media.insertImage(getContentResolver(), sourceBitmap, "FireInPhonePrank", null);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Newer versions share the file through the FileProvider
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){

            try {

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.repeater.fileprovider", new File(imagePath)));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Uri bmpUri = Uri.parse(bitmapUrl);
            // On API 23 and below the raw file Uri is passed.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        // The read grant lets the receiving app open the FileProvider content Uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        final String appPackage = getPackageName();
        final String referrer = referrerParam + "facebook";
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        // The body is a leading space, the shared-by string, a space, then the share link, package
        // name and referrer, for example " <shared_by>
        // <share_link>com.km.repeater&referrer=...utm_medium%3D<medium>".
        String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackage + referrer;
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);


        // Matching uses a lowercased prefix of each resolving package; the first match pins the
        // intent with setPackage and ends the loop.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(resInfo.activityInfo.packageName);
                break;
            }
        }



        startActivity(shareIntent);
    }

    public Boolean isTwitterInstalled(){
        Boolean isInstalled = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        }

        catch(PackageManager.NameNotFoundException e){
            isInstalled = false;
        }

        return isInstalled;
    }

    public void shareToTwitter(){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){

            try {

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.repeater.fileprovider", new File(imagePath)));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Uri bmpUri = Uri.parse(imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        final String appPackage = getPackageName();
        final String referrer = referrerParam + "twitter";

        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackage ;
        // The text sent here is only the link, package name and referrer, without the leading
        // space or the shared-by string that the other shares send.
        shareIntent .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link) + appPackage + referrer);


        final List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo resInfo : resInfos) {
            if (resInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                shareIntent.setPackage(resInfo.activityInfo.packageName);
                break;
            }
        }

        startActivity(shareIntent);
    }

    public Boolean isInstagramInstalled(){
        Boolean isInstalled = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        }

        catch(PackageManager.NameNotFoundException e){
            isInstalled = false;
        }

        return isInstalled;
    }

    public void shareToInstagram(){

        Bitmap sourceBitmap = getPreviewBitmap();

        String bitmapUrl = MediaStore.Images.Media.insertImage(getContentResolver(), sourceBitmap, "FireInPhonePrank", null);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){

            try {

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.repeater.fileprovider", new File(imagePath)));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Uri bmpUri = Uri.parse(bitmapUrl);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        final String appPackage = getPackageName();
        final String referrer = referrerParam + "instagram";
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackage + referrer;
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);


        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.instagram.android")) {
                shareIntent.setPackage(resInfo.activityInfo.packageName);
                break;
            }
        }



        startActivity(shareIntent);
    }

    public Boolean isWhatsappInstalled(){
        // Both paths below overwrite this initial true.
        Boolean isInstalled = true;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        }

        catch(PackageManager.NameNotFoundException e){
            isInstalled = false;
        }

        return isInstalled;
    }


    public void shareToWhatsapp(){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){

            try {

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.repeater.fileprovider", new File(imagePath)));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Uri bmpUri = Uri.parse(imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        final String appPackage = getPackageName();
        final String referrer = referrerParam + "whatsapp";
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackage + referrer;
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);


        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.whatsapp")) {
                shareIntent.setPackage(resInfo.activityInfo.packageName);
                break;
            }
        }

        startActivity(shareIntent);
    }

    public Boolean isSnapchatInstalled(){
        Boolean isInstalled = true;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        }

        catch(PackageManager.NameNotFoundException e){
            isInstalled = false;
        }

        return isInstalled;
    }

    public void shareToSnapchat(){

        Bitmap sourceBitmap = getPreviewBitmap();

        String bitmapUrl = MediaStore.Images.Media.insertImage(getContentResolver(), sourceBitmap, "FireInPhonePrank", null);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){

            try {

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.repeater.fileprovider", new File(imagePath)));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Uri bmpUri = Uri.parse(bitmapUrl);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        final String appPackage = getPackageName();
        final String referrer = referrerParam + "snapchat";
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        String shareBody = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackage + referrer;
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + shareBody);


        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.snapchat.android")) {
                shareIntent.setPackage(resInfo.activityInfo.packageName);
                break;
            }
        }



        startActivity(shareIntent);
    }

    /**
     * Each row is shown or hidden with VISIBLE or GONE, so a hidden row takes no space in the
     * layout.
     */
    public void updateShareButtons(){

        if(isFacebookInstalled()){
            layoutFacebook.setVisibility(View.VISIBLE);
        }
        else {
            layoutFacebook.setVisibility(View.GONE);
        }

        if(isInstagramInstalled()){
            layoutInstagram.setVisibility(View.GONE);
        }
        else {
            layoutInstagram.setVisibility(View.GONE);
        }

        if(isTwitterInstalled()){
            layoutTwitter.setVisibility(View.VISIBLE);
        }
        else {
            layoutTwitter.setVisibility(View.GONE);
        }

        // Above API 23 this row is hidden without probing; on 23 and below it follows the
        // installed probe.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
            layoutWhatsapp.setVisibility(View.GONE);
        }
        else {
            if(isWhatsappInstalled()){
                layoutWhatsapp.setVisibility(View.VISIBLE);
            }
            else {

                layoutWhatsapp.setVisibility(View.GONE);
            }
        }



        if(isSnapchatInstalled()){
            layoutSnapchat.setVisibility(View.VISIBLE);
        }
        else {
            layoutSnapchat.setVisibility(View.GONE);
        }
    }

    /**
     * Used by both the home button and back, so both leave through the same ad check.
     */
    private void closeActivity() {
        if(AdManager.isAdReady(getApplication()))
            AdManager.showAd();
        finish();
    }

    /**
     * Unlike the targeted shares, this wraps the intent in a chooser titled with lbl_share_img so
     * the user picks the app, and sets only the image/gif type.
     */
    private void shareGeneric(){
        Bitmap sourceBitmap = getPreviewBitmap();

        String bitmapUrl = MediaStore.Images.Media.insertImage(getContentResolver(), sourceBitmap, "FireInPhonePrank", null);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);


        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){

            try {

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.repeater.fileprovider", new File(imagePath)));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Uri bmpUri = Uri.parse(bitmapUrl);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            final String appPackage = getPackageName();
            final String referrer = referrerParam + "genericshare";

            shareIntent.setType("image/gif");
            String shareBody = getString(R.string.shared_by_dexati);
            shareIntent.putExtra(Intent.EXTRA_TEXT, " "+shareBody + " " + getString(R.string.share_link) + appPackage + referrer);
            startActivity(Intent.createChooser(shareIntent,getString(R.string.lbl_share_img)));



    }


    /**
     * Deletes the file only after the user confirms. notifyChange on the file Uri runs whether or
     * not the delete worked. Only on success is the matching media store row removed, a toast
     * shown and the screen closed; a failed delete closes the dialog and leaves the screen open
     * with no message.
     */
    public void confirmDelete(){

        new AlertDialog.Builder(this, R.style.main_AlertDialogStyle)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getString(R.string.share_activity_delete_dialog_title))
                .setMessage(getString(R.string.share_activity_delete_dialog_delete_msg))
                .setPositiveButton(getString(R.string.share_activity_delete_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        File file = new File(imagePath);
                        boolean isDeleted = file.delete();

                        ShareActivity.this.getContentResolver().notifyChange(Uri.parse("file://" + file.getPath()), null);
                        if(isDeleted){

                            // Matches the row whose DATA column equals imagePath, so a row is
                            // removed only when the store recorded the same path string.
                            getApplicationContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                                    new String[]{imagePath});
                            getApplicationContext().getContentResolver().notifyChange(Uri.parse("file://" + imagePath), null);


                            Toast.makeText(ShareActivity.this, getString(R.string.share_activity_delete_dialog_delete_confirmation), Toast.LENGTH_SHORT).show();

                            finish();

                        }




                    }

                })
                .setNegativeButton(getString(R.string.share_activity_delete_dialog_no), null)
                .show();


    }

}
