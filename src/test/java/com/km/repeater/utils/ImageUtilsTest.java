/*
 * Checks two image helpers on small bitmaps made in the test: the rectangles the scaler picks when
 * fitting or cropping a picture into a target size, and the colour the sepia filter gives a plain
 * grey.
 */
package com.km.repeater.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void fitKeepsWholeSourceAndCropFillsTarget() {
        assertEquals(new Rect(0, 0, 400, 200), BitmapScaler.getSourceRect(400, 200, 100, 100, BitmapScaler.ScaleType.FIT));
        // The FIT sizes follow the smaller of the two ratios: min(100/400, 100/200) = 0.25 turns
        // 400x200 into 100x50, and the portrait case below into 50x100.
        assertEquals(new Rect(0, 0, 100, 50), BitmapScaler.getDestRect(400, 200, 100, 100, BitmapScaler.ScaleType.FIT));
        assertEquals(new Rect(0, 0, 50, 100), BitmapScaler.getDestRect(200, 400, 100, 100, BitmapScaler.ScaleType.FIT));
        // CROP keeps the centred square of the longer side: 400 wide against 200 high leaves 100
        // cut off on each side.
        assertEquals(new Rect(100, 0, 300, 200), BitmapScaler.getSourceRect(400, 200, 100, 100, BitmapScaler.ScaleType.CROP));
        assertEquals(new Rect(0, 100, 200, 300), BitmapScaler.getSourceRect(200, 400, 100, 100, BitmapScaler.ScaleType.CROP));
        Bitmap fitted = BitmapScaler.scaleBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100,
                BitmapScaler.ScaleType.FIT);
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
    }

    @Test
    public void sepiaMixesChannelsAndClamps() {
        Bitmap source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(200, 200, 200));
        // The bitmap is one uniform grey, so any pixel will do. The expected values agree with the
        // common sepia weights, whose rows sum to 1.351, 1.203 and 0.937: times 200 that is 270
        // (clamped to 255), about 240 and about 187.
        int pixel = ImageFilters.toSepia(source).getPixel(1, 1);
        assertEquals(255, Color.alpha(pixel));
        assertEquals(255, Color.red(pixel));
        assertEquals(240, Color.green(pixel));
        assertEquals(187, Color.blue(pixel));
    }
}
