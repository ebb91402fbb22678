/*
 * Scales a bitmap to a wanted size in two modes. CROP trims the source to the wanted aspect ratio
 * and fills the whole wanted size. FIT keeps the whole source and shrinks one side of the
 * destination to keep the source's ratio. scaleBitmap combines the two rectangles and draws with
 * bitmap filtering into a new bitmap sized to the destination rectangle.
 */
package com.km.repeater.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {

	
	public static enum ScaleType {
		CROP,
		FIT;
	}
	
	
	// given bitmap and dimensions are in pixels
	public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight, ScaleType type) {
		Rect srcRect = getSourceRect(bitmap.getWidth(), bitmap.getHeight(), wantedWidth, wantedHeight, type);
		Rect dstRect = getDestRect(bitmap.getWidth(), bitmap.getHeight(), wantedWidth, wantedHeight, type);
		Bitmap output = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		return output;
	}

	public static Rect getSourceRect(int srcWidth, int srcHeight, int wantedWidth, int wantedHeight, ScaleType type) {
		Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
		if (type == ScaleType.CROP) {
			float wantedRatio = (float) wantedWidth / (float) wantedHeight;
			float bitmapRatio = (float) srcWidth / (float) srcHeight;
			if (bitmapRatio > wantedRatio) {
				// For a 400x200 source and a 100x100 target, the margin is 200 and the rect spans
				// x 100 to 300; when the margin is odd, the extra pixel comes off the right or
				// bottom.
				int margin = srcWidth - (int) (wantedRatio * (float) srcHeight);
				srcRect = new Rect(margin / 2, 0, srcWidth - (margin - margin / 2), srcHeight);
			} else {
				int margin = srcHeight - (int) ((float) srcWidth / wantedRatio);
				srcRect = new Rect(0, margin / 2, srcWidth, srcHeight - (margin - margin / 2));
			}
		}
		return srcRect;
	}

	public static Rect getDestRect(int srcWidth, int srcHeight, int wantedWidth, int wantedHeight, ScaleType type) {
		Rect dstRect = new Rect(0, 0, wantedWidth, wantedHeight);
		if (type == ScaleType.FIT) {
			float wantedRatio = (float) wantedWidth / (float) wantedHeight;
			float bitmapRatio = (float) srcWidth / (float) srcHeight;
			if (bitmapRatio > wantedRatio) {
				// The same 400x200 source fitted into 100x100 yields a 100x50 rectangle anchored
				// at the top left.
				int height = (int) ((float) wantedWidth / bitmapRatio);
				dstRect = new Rect(0, 0, wantedWidth, height);
			} else {
				int margin = wantedWidth - (int) ((float) wantedHeight * bitmapRatio);
				dstRect = new Rect(0, 0, wantedWidth - margin, wantedHeight);
			}
		}
		return dstRect;
	}
}
