/*
 * A window of WindowView's path mode: a shape made by ShapeFactory. The view moves and scales the
 * path in place and then calls updateBounds. draw fills the bounds with the picture, which the
 * caller has clipped to the path.
 */
package com.km.repeater.photowindow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

public class PathShape {
    // side of the resize handle, in pixels
    public int radius;

    private Path path;
    private final RectF bounds = new RectF();

    public void setPath(Path path) {
        this.path = path;
        updateBounds();
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Path getPath() {
        return path;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void updateBounds() {
        path.computeBounds(bounds, true);
    }

    public void draw(Canvas canvas, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, null, bounds, null);
    }
}
