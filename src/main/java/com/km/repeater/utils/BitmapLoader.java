package com.km.repeater.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Loads image files as bitmaps scaled to a requested size.
 */
public class BitmapLoader {

    /**
     * Decodes the file the Uri names (a bare path or a file:// Uri) scaled to fit within
     * maxWidth x maxHeight with its aspect ratio kept. Returns null when the file can't be decoded.
     * The file is decoded mutable when mutable is set; options, when given, are the decode options
     * to start from.
     */
    public static Bitmap loadBitmap(Context context, int maxWidth, int maxHeight, boolean mutable, Uri uri, BitmapFactory.Options options) {
        String path = uri.getPath();
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        opts.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
