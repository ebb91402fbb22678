/*
 * Wraps a full-screen translucent, non-cancellable dialog that plays a frame animation while work
 * runs. The constructor shows it immediately, so creating an instance is the start signal, and
 * dismiss stops the animation and closes the dialog if it is still showing.
 */
package com.km.gallerylibrary.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.km.repeater.R;

public class ProgressDialogHelper {
    AnimationDrawable loadingAnimation;
    private Dialog dialog;
    private Activity activity;

    public ProgressDialogHelper(Activity activity) {
        this.activity = activity;
        show();
    }

    private void show() {
        dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.process_dialog, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        ImageView loadingImage = dialog.findViewById(R.id.imageViewProcess);
        // The layout's imageViewProcess must hold an AnimationDrawable, otherwise this cast fails.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.setCallback(loadingImage);
        // Passing restart as true resets the animation to its first frame before start runs it.
        loadingAnimation.setVisible(true, true);
        loadingAnimation.start();
        dialog.show();
    }

    public void dismiss() {
        if (loadingAnimation != null)
            loadingAnimation.stop();
        // dismiss can be called again after the dialog has closed; this check skips the second
        // close.
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
