/*
 * Wraps an in-memory bitmap cache keyed by URI strings; the shown methods store, fetch, remove and
 * clear entries only there and leave the file cache untouched.
 */
package com.km.repeater.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.km.repeater.R;
import com.km.repeater.cache.ImageFileCache;
import com.km.repeater.cache.ImageMemoryCache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	ImageMemoryCache memoryCache = new ImageMemoryCache();
	ImageFileCache diskCache;

	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	ExecutorService executor;

	public ImageLoader(Context context) {
		diskCache = new ImageFileCache(context);
		// The pool runs at most five tasks at the same time.
		executor = Executors.newFixedThreadPool(5);
	}

	final int placeholderResId = R.drawable.ic_launcher;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * loader, so that thread must have a looper.
	 */
	Handler handler = new Handler();

	public void clearCache() {
		memoryCache.clear();
	}

	public void cacheBitmap(String theUri, Bitmap bitmap) {
		memoryCache.put(theUri, bitmap);	
	}

	public void removeCachedBitmap(String theUri){
		memoryCache.remove(theUri);
	}

	public Bitmap getCachedBitmap(String theUri) {
		return memoryCache.get(theUri);
	}

}
