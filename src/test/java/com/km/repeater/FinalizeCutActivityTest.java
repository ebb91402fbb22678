/*
 * Checks the screen that shows one finished cut and offers paste, edit and delete. Each test calls
 * open, which writes a red 40x60 cut and an empty original sharing its time prefix into a cache
 * folder. open then starts the screen on the cut's path. The tests follow each action to the
 * intent it starts or, for delete, through the confirmation dialog to the files left behind.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.km.repeater.advanceedit.AdvanceEditScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FinalizeCutActivityTest {

    // A cut as the cut screen saves it, <time>_crop.png, beside the photo it was cut from.
    private File cut;
    /**
     * Empty file for the photo the cut came from. Only the cut's path is passed to the screen, yet
     * the delete test expects this file to go too.
     */
    private File original;

    private FinalizeCutActivity open() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cuts");
        dir.mkdirs();
        cut = new File(dir, "1700000000000_crop.png");
        original = new File(dir, "1700000000000_original.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cut)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fails the test early if a file of that name already exists, since createNewFile then
        // returns false.
        assertTrue(original.createNewFile());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalizeCutActivity.class)
                .putExtra("cutPhotoPath", cut.getPath());
        return Robolectric.buildActivity(FinalizeCutActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCutAndPastesItOnABackground() throws Exception {
        FinalizeCutActivity activity = open();
        // A drawable on the image view shows the cut was decoded and displayed.
        assertNotNull(((ImageView) activity.findViewById(R.id.iv)).getDrawable());
        activity.findViewById(R.id.button_paste_on_bg).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DuplicateMirrorActivity.class.getName(), next.getComponent().getClassName());
        // The cut path is passed under two extra names, path and cutPhotoPath, and the screen then
        // finishes.
        assertEquals(cut.getPath(), next.getStringExtra("path"));
        assertEquals(cut.getPath(), next.getStringExtra("cutPhotoPath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editOpensTheEditorOnTheCut() throws Exception {
        FinalizeCutActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_edit);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvanceEditScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(cut.getPath(), next.getStringExtra("editimagepath"));
        // Editing leaves this screen open, unlike paste.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteConfirmedRemovesTheCutAndItsOriginal() throws Exception {
        FinalizeCutActivity activity = open();
        answerDelete(activity, DialogInterface.BUTTON_POSITIVE);

        assertFalse(cut.exists());
        assertFalse(original.exists());
        // Confirming removes both files, shows the confirmation toast and closes the screen.
        assertEquals(activity.getString(R.string.delete_confirmation), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteCancelledKeepsTheCut() throws Exception {
        FinalizeCutActivity activity = open();
        answerDelete(activity, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(cut.exists());
        assertTrue(original.exists());
        // Cancelling leaves both files in place and keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    /**
     * Opens the delete confirmation from the menu and presses the given dialog button. It then
     * idles the main looper so work posted by the button runs before the caller's checks.
     */
    private void answerDelete(FinalizeCutActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
