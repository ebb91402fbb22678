/*
 * The smart cut. The user paints a broad stroke around an object; the stroke's band holds the
 * object's border. Pixels inside the loop and off the band are the object, pixels outside it are
 * the background, and the band between them is flooded from both sides in order of edge strength
 * (a seeded watershed), so the two meet on the strongest edges: the border snaps to the image.
 */
package com.km.edgedetection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.km.repeater.common.BitmapHolder;

import java.util.Arrays;

public class EdgeDetector {

	private static final byte UNKNOWN = 0, OBJECT = 1, BACKGROUND = 2;

	/**
	 * Returns a new bitmap the size of source: the pixels of the cut region, transparent elsewhere.
	 * edgePath is the closed stroke in source coordinates, its width the cut view's brush
	 * (BitmapHolder.touchSlop while smart cutting); clipRect is the image's area in source.
	 */
	public static Bitmap cutAlongEdges(Bitmap source, Path edgePath, Rect clipRect) {
		int w = source.getWidth(), h = source.getHeight();
		boolean[] inside = mask(w, h, edgePath, Paint.Style.FILL, 0);
		boolean[] band = mask(w, h, edgePath, Paint.Style.STROKE, Math.max(BitmapHolder.touchSlop, 1));
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);

		byte[] label = new byte[w * h];
		boolean objectSeen = false;
		for (int i = 0; i < label.length; i++) {
			if (!clipRect.contains(i % w, i / w))
				label[i] = BACKGROUND;
			else if (!band[i]) {
				label[i] = inside[i] ? OBJECT : BACKGROUND;
				objectSeen |= inside[i];
			}
		}
		if (objectSeen) {
			flood(label, edges(pixels, band, w, h), w, h);
		} else {
			// The band covers the whole loop: there is nothing to snap from, so cut as drawn.
			for (int i = 0; i < label.length; i++)
				if (label[i] == UNKNOWN)
					label[i] = inside[i] ? OBJECT : BACKGROUND;
		}

		for (int i = 0; i < pixels.length; i++)
			if (label[i] != OBJECT)
				pixels[i] = Color.TRANSPARENT;
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	private static boolean[] mask(int w, int h, Path path, Paint.Style style, float width) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setStyle(style);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		new Canvas(bitmap).drawPath(path, paint);
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		boolean[] mask = new boolean[w * h];
		for (int i = 0; i < mask.length; i++)
			mask[i] = Color.alpha(pixels[i]) >= 128;
		return mask;
	}

	/** Edge strength 0-255 on the band: the largest Sobel gradient over the four channels. */
	private static int[] edges(int[] pixels, boolean[] band, int w, int h) {
		int[] strength = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (!band[y * w + x])
					continue;
				int max = 0;
				for (int shift = 0; shift < 32; shift += 8) {
					int gx = channel(pixels, w, h, x + 1, y - 1, shift) + 2 * channel(pixels, w, h, x + 1, y, shift)
							+ channel(pixels, w, h, x + 1, y + 1, shift) - channel(pixels, w, h, x - 1, y - 1, shift)
							- 2 * channel(pixels, w, h, x - 1, y, shift) - channel(pixels, w, h, x - 1, y + 1, shift);
					int gy = channel(pixels, w, h, x - 1, y + 1, shift) + 2 * channel(pixels, w, h, x, y + 1, shift)
							+ channel(pixels, w, h, x + 1, y + 1, shift) - channel(pixels, w, h, x - 1, y - 1, shift)
							- 2 * channel(pixels, w, h, x, y - 1, shift) - channel(pixels, w, h, x + 1, y - 1, shift);
					max = Math.max(max, Math.abs(gx) + Math.abs(gy));
				}
				strength[y * w + x] = Math.min(255, max / 8);
			}
		}
		return strength;
	}

	private static int channel(int[] pixels, int w, int h, int x, int y, int shift) {
		x = Math.min(Math.max(x, 0), w - 1);
		y = Math.min(Math.max(y, 0), h - 1);
		return (pixels[y * w + x] >>> shift) & 0xff;
	}

	/**
	 * Grows the labelled pixels into the unknown ones, the weakest edges first: each pixel takes
	 * the label of the neighbour that reached it, so both floods stop at the strong edges between.
	 */
	private static void flood(byte[] label, int[] strength, int w, int h) {
		int[][] queue = new int[256][];
		int[] size = new int[256];
		for (int i = 0; i < label.length; i++)
			if (label[i] != UNKNOWN)
				for (int n : neighbours(i, w, h))
					if (n >= 0 && label[n] == UNKNOWN) {
						push(queue, size, 0, i);
						break;
					}
		for (int level = 0; level < 256; level++) {
			for (int k = 0; k < size[level]; k++) {
				int i = queue[level][k];
				for (int n : neighbours(i, w, h)) {
					if (n >= 0 && label[n] == UNKNOWN) {
						label[n] = label[i];
						push(queue, size, Math.max(level, strength[n]), n);
					}
				}
			}
		}
	}

	private static int[] neighbours(int i, int w, int h) {
		int x = i % w, y = i / w;
		return new int[]{x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
	}

	private static void push(int[][] queue, int[] size, int level, int i) {
		if (queue[level] == null)
			queue[level] = new int[64];
		else if (size[level] == queue[level].length)
			queue[level] = Arrays.copyOf(queue[level], size[level] * 2);
		queue[level][size[level]++] = i;
	}
}
