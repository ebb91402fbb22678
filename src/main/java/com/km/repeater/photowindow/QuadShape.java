/*
 * A four-cornered window of WindowView's quad mode. The corners are public and moved in place by the
 * view; updateBounds then rebuilds the closed outline and its bounding box. draw fills the bounds
 * with the picture, which the caller has clipped to the outline.
 */
package com.km.repeater.photowindow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public class QuadShape {
    public PointF topLeft;
    public PointF topRight;
    public PointF bottomRight;
    public PointF bottomLeft;
    // touch radius of a corner, in pixels
    public int radius;

    private final Path path = new Path();
    private final RectF bounds = new RectF();

    public void setCorners(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
        updateBounds();
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public RectF getBounds() {
        return bounds;
    }

    public Path getPath() {
        return path;
    }

    public void updateBounds() {
        path.reset();
        path.moveTo(topLeft.x, topLeft.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(bottomRight.x, bottomRight.y);
        path.lineTo(bottomLeft.x, bottomLeft.y);
        path.close();
        path.computeBounds(bounds, true);
    }

    // the corner itself (not a copy) within radius of the touch, or null
    public PointF hitTestPoint(MotionEvent event) {
        for (PointF corner : new PointF[]{topLeft, topRight, bottomRight, bottomLeft}) {
            if (Math.hypot(event.getX() - corner.x, event.getY() - corner.y) <= radius) {
                return corner;
            }
        }
        return null;
    }

    public void draw(Canvas canvas, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, null, bounds, null);
    }
}
