package com.km.repeater.utils;

import android.graphics.Bitmap;

/**
 * Makes a separate, mutable copy of a bitmap, so the caller may recycle either one on its own.
 */
public class BitmapCopier {

	public static Bitmap copy(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
}
