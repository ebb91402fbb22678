/*
 * In-memory bitmap cache keyed by URI strings. Entries are held through soft references, so the
 * system may reclaim them under memory pressure.
 */
package com.km.repeater.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageMemoryCache {

	private final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap get(String id) {
		SoftReference<Bitmap> ref = cache.get(id);
		return ref == null ? null : ref.get();
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	public void remove(String id) {
		cache.remove(id);
	}

	public void clear() {
		cache.clear();
	}
}
