/*
 * The latest flipped or chained effect image of the advance editor, which the next chained effect
 * starts from. EraseView applies each stroke to it and releases it.
 */
package com.km.repeater.effects;

import android.graphics.Bitmap;

public class FlipCache {

	public static Bitmap bitmap;
}
