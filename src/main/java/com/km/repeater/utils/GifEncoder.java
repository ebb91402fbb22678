/*
 * Writes bitmaps as the frames of an animated GIF89a file. Call the setters, then start with the
 * stream, addFrame for each frame and finish. The first frame sets the picture's size. The encoding
 * itself (colour tables, LZW, the NETSCAPE2.0 loop block) is done by the gifencoder library.
 */
package com.km.repeater.utils;

import android.graphics.Bitmap;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class GifEncoder {

    // times the animation plays after the first; 0 plays it forever
    private int repeat = 0;
    private int delay = 0;
    private int quality = 10;
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;

    public void setRepeat(int iter) {
        repeat = iter;
    }

    // delay between frames in milliseconds
    public void setDelay(int ms) {
        delay = ms;
    }

    // 1 is the best and slowest; above 10 the colours are no longer dithered
    public void setQuality(int quality) {
        this.quality = quality < 1 ? 1 : quality;
    }

    public boolean start(OutputStream os) {
        out = os;
        encoder = null;
        return os != null;
    }

    public boolean addFrame(Bitmap im) {
        if (out == null || im == null) {
            return false;
        }
        int width = im.getWidth();
        int height = im.getHeight();
        int[] pixels = new int[width * height];
        im.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, repeat);
            }
            ImageOptions options = new ImageOptions()
                    .setDelay(delay, TimeUnit.MILLISECONDS)
                    .setDitherer(quality > 10 ? NearestColorDitherer.INSTANCE : FloydSteinbergDitherer.INSTANCE);
            encoder.addImage(pixels, width, options);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // writes the trailer and closes the stream
    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            if (encoder != null) {
                encoder.finishEncoding();
            }
            out.flush();
            out.close();
            return encoder != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            out = null;
            encoder = null;
        }
    }
}
