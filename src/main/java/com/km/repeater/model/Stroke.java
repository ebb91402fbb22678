/*
 * One finished brush stroke of the advance editor: its path (kept as the same object, so that
 * EraseView can move it into bitmap space in place), its width, its type and the paint it is
 * drawn with.
 */
package com.km.repeater.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class Stroke {

	private Path path;
	private int strokeWidth;
	private int type;
	private Paint paint;

	public Stroke(Path path, int strokeWidth, int type, Paint paint) {
		this.path = path;
		this.strokeWidth = strokeWidth;
		this.type = type;
		this.paint = new Paint(paint);
		this.paint.setStrokeWidth(strokeWidth);
	}

	public void draw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	public Path getPath() {
		return path;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}
}
