package com.km.repeater.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Loads image files as bitmaps scaled to a requested size, and writes frames as an animated GIF.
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

    /**
     * Writes the frames as an animated GIF, delay ms apart, played repeat more times after the
     * first (0 loops forever), to a new file in the save folder. Returns its path, or null when it
     * can't be written.
     */
    public static String createGif(Context context, int delay, int repeat, List<Bitmap> frames) {
        File folder = SaveMirrorTask.getSaveDirectory();
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".gif");
        GifEncoder encoder = new GifEncoder();
        encoder.setDelay(delay);
        encoder.setRepeat(repeat);
        try {
            encoder.start(new FileOutputStream(file));
        } catch (IOException e) {
            return null;
        }
        for (Bitmap frame : frames) {
            encoder.addFrame(frame);
        }
        return encoder.finish() ? file.getPath() : null;
    }
}
