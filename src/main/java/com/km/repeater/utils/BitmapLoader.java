package com.km.repeater.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Loads image files as bitmaps scaled to a requested size.
 */
public class BitmapLoader {

    /**
     * Returns a width x height bitmap with the given one scaled to fit inside it, its aspect ratio kept,
     * centred on a transparent background. Without a size (a view not laid out yet) the bitmap itself
     * is returned.
     */
    public static Bitmap fit(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float left = (width - bitmap.getWidth() * scale) / 2;
        float top = (height - bitmap.getHeight() * scale) / 2;
        Bitmap fitted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(fitted).drawBitmap(bitmap, null, new RectF(left, top, width - left, height - top),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return fitted;
    }
}
