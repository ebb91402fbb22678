/*
 * Previews one cut photo, whose file path arrives in the cutPhotoPath extra, and offers three next
 * steps: paste it in DuplicateMirrorActivity, edit it in AdvanceEditScreen, or delete it after
 * confirmation. The bitmap is decoded from the path on every onResume, so changes made in the
 * editor show on return. Deleting removes both the cut file and an _original.jpg file whose name
 * is derived from that path, and then closes the screen.
 */
package com.km.repeater;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.adlib.ads.AdManager;
import com.km.repeater.advanceedit.AdvanceEditScreen;

import java.io.File;
import java.util.StringTokenizer;

public class FinalizeCutActivity extends AppCompatActivity {

    private ImageView imageView;

    /**
     * Set once in onCreate from the intent. When it is null, onResume decodes nothing.
     */
    private String cutPhotoPath;
    private Button pasteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalize_cut);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageView = findViewById(R.id.iv);
        cutPhotoPath = getIntent().getStringExtra("cutPhotoPath");
        pasteButton = findViewById(R.id.button_paste_on_bg);
        pasteButton.setText(R.string.text_paste_on_mirror);

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Decoding happens here rather than in onCreate so the image reloads when the editor
        // returns. Exceptions are printed, and the view keeps whatever it showed before.
        if(cutPhotoPath != null) {
            try {
                imageView.setImageBitmap(BitmapFactory.decodeFile(cutPhotoPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the same path under both the path and cutPhotoPath keys, then finishes, so back from
     * DuplicateMirrorActivity does not return to this preview.
     */
    public void onClickPasteOnBG(View v) {
        Intent intent = new Intent();
        intent.setClass(this, DuplicateMirrorActivity.class);
        intent.putExtra("path", cutPhotoPath);
        intent.putExtra("cutPhotoPath", cutPhotoPath);
        startActivity(intent);

        finish();

    }

    @Override
    public void onBackPressed() {
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finalize_cut_screen, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // The delete and edit ids come from menu_finalize_cut_screen. Every branch still falls
        // through to the superclass call.
        if(id == R.id.action_delete) {
            showDeleteDialog();
        } else if (item.getItemId() ==  android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_edit) {
            openEditor();
        }


        return super.onOptionsItemSelected(item);
    }

    public void showDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        builder
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_msg))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // the original image shares the cut photo's name up to the first "_"
                        File cutFile = new File(cutPhotoPath);
                        StringTokenizer tokenizer = new StringTokenizer(cutFile.getName(), "_");
                        // For example, for "/x/cut_17.png" the first token is "cut", so the
                        // original is looked up as "/x/cut_original.jpg".
                        String prefix = tokenizer.nextToken();

                        File original = new File(cutFile.getParent(), prefix +"_original.jpg");
                        boolean originalDeleted = original.delete();

                        boolean cutDeleted = cutFile.delete();
                        // The non-short-circuit & tests two flags that were already computed. The
                        // confirmation toast appears only when both deletes returned true, but the
                        // screen closes either way.
                        if(cutDeleted & originalDeleted) {
                            Toast.makeText(FinalizeCutActivity.this, getString(R.string.delete_confirmation), Toast.LENGTH_SHORT).show();
                        }
                        FinalizeCutActivity.this.finish();
                    }

                })
                .setNegativeButton(getString(R.string.no),null)
                .show();
    }

    /**
     * Opens the editor on the same file under the editimagepath extra without finishing, so this
     * screen's onResume reloads the image on return.
     */
    public void openEditor() {
        Intent intent = new Intent(FinalizeCutActivity.this, AdvanceEditScreen.class);
        intent.putExtra("editimagepath",cutPhotoPath);
        startActivity(intent);

    }
}
