/*
 * Shows a full-screen, translucent, non-cancelable progress dialog with a frame animation as soon
 * as it is constructed; dismissDialog stops the animation and closes the dialog.
 */
package com.km.repeater.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.km.repeater.R;

public class LoadingDialog {

	private Dialog dialog;
	private Activity activity;
	AnimationDrawable animation;

	public LoadingDialog(Activity activity) {
		this.activity = activity;
		showDialog();
	}

	private void showDialog() {

		dialog = new Dialog(activity, android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = activity.getLayoutInflater().inflate(
				R.layout.process_dialog, null);
		dialog.setContentView(view);
		dialog.setCancelable(false);

		ImageView imageView = dialog
				.findViewById(R.id.imageViewProcess);
		// The image in process_dialog must be an AnimationDrawable, otherwise this cast throws.
		animation = (AnimationDrawable) imageView.getDrawable();
		animation.setCallback(imageView);
		// The restart flag resets the frames, so playback begins from the first one.
		animation.setVisible(true, true);
		animation.start();
		dialog.show();
	}

	public void dismissDialog() {
		if (animation != null)
			animation.stop();
		if (dialog.isShowing())
			dialog.dismiss();
	}
}
