/*
 * Makes the closed outline of a window shape that fits inside the given rectangle. The codes are
 * the ones PhotoWindowActivity's shape buttons pass: 1 heart, 2 circle, 3 bricks (a wall of four
 * staggered rows of bricks), 4 oval, 5 triangle, 6 rectangle.
 */
package com.km.repeater.photowindow;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShapeFactory {

    public static Path createShape(int shapeType, Rect bounds) {
        RectF r = new RectF(bounds);
        Path path = new Path();
        switch (shapeType) {
            case 1:
                float top = r.top + r.height() * 0.3f;
                path.moveTo(r.centerX(), top);
                path.cubicTo(r.centerX(), r.top, r.left, r.top, r.left, top);
                path.cubicTo(r.left, r.top + r.height() * 0.6f, r.centerX(), r.top + r.height() * 0.8f, r.centerX(), r.bottom);
                path.cubicTo(r.centerX(), r.top + r.height() * 0.8f, r.right, r.top + r.height() * 0.6f, r.right, top);
                path.cubicTo(r.right, r.top, r.centerX(), r.top, r.centerX(), top);
                path.close();
                break;
            case 2:
                path.addCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) / 2, Path.Direction.CW);
                break;
            case 3:
                addBricks(path, r);
                break;
            case 4:
                path.addOval(r, Path.Direction.CW);
                break;
            case 5:
                path.moveTo(r.centerX(), r.top);
                path.lineTo(r.right, r.bottom);
                path.lineTo(r.left, r.bottom);
                path.close();
                break;
            default:
                path.addRect(r, Path.Direction.CW);
                break;
        }
        return path;
    }

    // rows of two bricks, every other row shifted by half a brick
    private static void addBricks(Path path, RectF r) {
        int rows = 4;
        float brickWidth = r.width() / 2;
        float rowHeight = r.height() / rows;
        float gap = Math.min(r.width(), r.height()) * 0.02f;
        for (int row = 0; row < rows; row++) {
            float y = r.top + row * rowHeight;
            float x = r.left - (row % 2) * brickWidth / 2;
            for (; x < r.right; x += brickWidth) {
                RectF brick = new RectF(Math.max(x, r.left), y, Math.min(x + brickWidth, r.right), y + rowHeight);
                brick.inset(gap, gap);
                path.addRect(brick, Path.Direction.CW);
            }
        }
    }
}
