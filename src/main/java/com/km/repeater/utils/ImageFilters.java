/*
 * Produces filtered copies of a bitmap and never changes the input. Sepia and the tone filter read
 * every pixel into an int array, remap the RGB channels of each pixel while keeping its alpha, and
 * write the result into a new ARGB_8888 bitmap of the same size. Grayscale instead draws the
 * original through a zero-saturation color matrix. The vintage and faded variants are fixed
 * presets of the shared tone filter.
 */
package com.km.repeater.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageFilters {

	public static Bitmap toSepia(Bitmap original) {
		int width, height, op, ov, i;
		int A, R, G, B;
		width = original.getWidth();
		height = original.getHeight();
		int[] pixels = new int[width * height];
		// The stride equals the width, so pixel (x, y) sits at index y * width + x.
		original.getPixels(pixels, 0, width, 0, 0, width, height);
		Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		for (i = 0; i < pixels.length; i++) {
			op = pixels[i];
			A = Color.alpha(op);
			R = Color.red(op);
			G = Color.green(op);
			B = Color.blue(op);

			// Each output channel mixes all three inputs; R = G = B = 200 gives 270, 240 and 187,
			// and the red result is then clamped to 255 below.
			int r1 = (int) (0.393 * R + 0.769 * G + 0.189 * B);
			int g1 = (int) (0.349 * R + 0.686 * G + 0.168 * B);
			int b1 = (int) (0.272 * R + 0.534 * G + 0.131 * B);

			if (r1 > 255) {
				r1 = 255;
			}
			if (g1 > 255) {
				g1 = 255;
			}
			if (b1 > 255) {
				b1 = 255;
			}
			ov = Color.argb(A, r1, g1, b1);
			pixels[i] = ov;
		}
		bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmOut;
	}

	public static Bitmap toGrayscale(Bitmap original) {
		Bitmap grayScaledImg = Bitmap.createBitmap(original.getWidth(),
				original.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(grayScaledImg);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 collapses each pixel to its luminance.
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
				colorMatrix);
		paint.setColorFilter(colorMatrixFilter);
		canvas.drawBitmap(original, 0, 0, paint);
		
		return grayScaledImg;
	}

	public static Bitmap toVintage(Bitmap original) {
		// increase/decrease
		// color balance for RGB channels
		return applyToneFilter(original, 40, .88, 2.45, 1.43);
	}
	
	public static Bitmap toFaded(Bitmap original) {
		// increase/decrease
		// color balance for RGB channels
		return applyToneFilter(original, 40, 1.5, 0.6f, 0.12f);
	}
	
	public static Bitmap applyToneFilter(Bitmap original, int brightness,
			double valueR, double valueG, double valueB) {
		int width, height, op, ov, i;
		int A, R, G, B;
		width = original.getWidth();
		height = original.getHeight();
		int[] pixels = new int[width * height];
		original.getPixels(pixels, 0, width, 0, 0, width, height);
		Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		for (i = 0; i < pixels.length; i++) {
			op = pixels[i];
			A = Color.alpha(op);
			R = Color.red(op);
			G = Color.green(op);
			B = Color.blue(op);

			//gray
			double gray = (int) (R * .3 + G * .59 + B * .11);
			
			// Each channel becomes gray plus brightness times its weight; with the vintage preset
			// and a gray of 140 the result is 175, 238 and 197. Only the upper bound is clamped.
			R = (int) (gray + (brightness * valueR));
			if (R > 255) {
				R = 255;
			}
			G = (int) (gray + (brightness * valueG));
			if (G > 255) {
				G = 255;
			}
			B = (int) (gray + (brightness * valueB));
			if (B > 255) {
				B = 255;
			}

			ov = Color.argb(A, R, G, B);
			pixels[i] = ov;
		}
		bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmOut;
	}

}
