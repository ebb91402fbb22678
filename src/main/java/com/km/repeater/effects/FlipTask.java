/*
 * Mirrors FlipCache.bitmap in the background (left-right or top-bottom), stores the mirrored copy
 * back in FlipCache so the next chained effect keeps the flip, and shows it in the EraseView.
 */
package com.km.repeater.effects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.km.repeater.advanceedit.EraseView;
import com.km.repeater.utils.LoadingDialog;

public class FlipTask extends AsyncTask<Void, Void, Bitmap> {

	private EraseView eraseView;
	private Activity activity;
	private Direction direction;
	private LoadingDialog loadingDialog;

	public FlipTask(EraseView eraseView, Activity activity, Direction direction) {
		this.eraseView = eraseView;
		this.activity = activity;
		this.direction = direction;
	}

	@Override
	protected void onPreExecute() {
		loadingDialog = new LoadingDialog(activity);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap source = FlipCache.bitmap;
		if (source == null || source.isRecycled())
			return null;
		Matrix matrix = new Matrix();
		if (direction == Direction.LEFT || direction == Direction.RIGHT)
			matrix.preScale(-1, 1);
		else
			matrix.preScale(1, -1);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	@Override
	protected void onPostExecute(Bitmap flipped) {
		loadingDialog.dismissDialog();
		if (flipped != null) {
			FlipCache.bitmap = flipped;
			eraseView.setEffectBitmap(flipped);
		}
	}
}
