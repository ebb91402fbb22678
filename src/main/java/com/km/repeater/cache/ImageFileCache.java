/*
 * File cache for downloaded images: a folder under the app's cache directory, created on
 * construction.
 */
package com.km.repeater.cache;

import android.content.Context;

import java.io.File;

public class ImageFileCache {

	private final File cacheDir;

	public ImageFileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}
}
