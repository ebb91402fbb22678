/*
 * Keeps one bitmap as a sticker that can be moved, scaled and rotated on screen, and draws it.
 * setBounds and applyState pass a new center, scale and rotation to a check that rejects any box
 * leaving less than 100px on screen. On success they store the axis-aligned box left, top, right,
 * bottom around that center. draw reads only that box and the rotation: it rotates the canvas
 * about the box center and draws the bitmap into the box. While selected, it also draws a dashed
 * frame with corner handle bitmaps, whose bounds are mapped through the same rotation.
 * containsPoint tests the stored box as is, without the rotation.
 */
package com.km.repeater.graphics;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class TransformableBitmap {

    private Bitmap bitmap;

    /**
     * Screen position of the bitmap's top-left corner, read as origin[0] and origin[1]. Only the
     * first applyState that runs while needsInit is still true reads it, and it must hold at least
     * two entries by then.
     */
    int[] origin;

    private Bitmap leftHandleBitmap;
    private Bitmap rightHandleBitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    private float centerX;
    private float centerY;
    private float scaleX;
    private float scaleY;
    private float rotation;
    private float left;
    private float right;
    private float top;
    private float bottom;
    private boolean selected;
    /**
     * Bit flags; only bit 2 is read here, by applyState, to choose per-axis scaling. The default 1
     * leaves it clear.
     */
    private int mode = 1;
    /**
     * Pixels by which the selection frame extends beyond the box on every side.
     */
    private int padding = 12;
    private int alpha = 255;
    private int frameColor = Color.WHITE;
    private int frameStrokeWidth = 5;
    /**
     * Screen-space bounds of the handles, rebuilt on each selected draw and mapped through the
     * rotation so they match where the handles appear. They stay null until a selected draw runs
     * with the handle bitmaps set.
     */
    private RectF leftHandleBounds;
    private RectF rightHandleBounds;
    private Rect boundsRect;
    /**
     * True until the first setBounds or the first accepted applyState. While true, applyTransform
     * takes its box from origin and the bitmap size instead of the given center and scale.
     */
    private boolean needsInit;
    /**
     * Rebuilt on every draw to hold the rotation about the box center; it is used only to map the
     * handle bounds.
     */
    private Matrix matrix;
    private Paint paint = new Paint();
    private int screenWidth;
    private int screenHeight;
    private boolean enabled = true;
    /**
     * -1 means no color filter. As an int, -1 is also opaque white, so white cannot be used as a
     * filter color.
     */
    private int filterColor = -1;

    /**
     * 0 draws the rectangular frame with handles; any other value draws only the stroke path.
     */
    private int shape = 0;

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setRightHandleBitmap(Bitmap rightHandleBitmap) {
        this.rightHandleBitmap = rightHandleBitmap;
    }

    public TransformableBitmap(Bitmap bitmap, Resources resources) {
        this.bitmap = bitmap;
        matrix = new Matrix();
        needsInit = true;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        updateScreenSize(resources);


    }

    /**
     * Reads the display size in pixels from resources, so the 100px on-screen checks follow the
     * current orientation. setBounds calls it again, so a rotation since construction is picked up
     * there.
     */
    private void updateScreenSize(Resources resources) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        // In landscape screenWidth is the larger display side, otherwise the smaller: the current
        // horizontal extent, and screenHeight the vertical one.
        this.screenWidth = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(dm.widthPixels, dm.heightPixels)
                : Math.min(dm.widthPixels, dm.heightPixels));
        this.screenHeight = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(dm.widthPixels, dm.heightPixels)
                : Math.max(dm.widthPixels, dm.heightPixels));

    }

    /**
     * Places the bitmap at the center of the given bounds at scale 1 with no rotation, sized by
     * the bitmap itself rather than by the bounds. On later calls, a previous box lying mostly off
     * screen moves the center to 100px from that edge instead: a stored right of 50 gives centerX
     * 100. If applyTransformBounds still rejects the box, the old state stays.
     */
    public void setBounds(Resources resources, Rect bounds) {
        this.boundsRect = bounds;
        updateScreenSize(resources);
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        bitmapWidth = bounds.width();
        bitmapHeight = bounds.height();
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        if (needsInit) {
            // Clearing the flag here means applyState never takes the origin path once setBounds
            // has run.
            needsInit = false;

        } else {
            // keep the bitmap at least 100px inside the screen
            if (right < 100.0F) {
                centerX = 100.0F;
            } else if (left > screenWidth - 100.0F) {
                centerX = screenWidth - 100.0F;
            }
            if (bottom < 100.0F) {
                centerY = 100.0F;
            } else if (top > screenHeight - 100.0F) {
                centerY = screenHeight - 100.0F;
            }
        }
        applyTransformBounds(centerX, centerY, 1, 1, 0, bounds.left, bounds.right, bounds.top, bounds.bottom);
    }

    /**
     * Rejects the transform and leaves all state unchanged if less than 100px of the box would
     * stay on screen. For example, with screenWidth 1080 and a 400px bitmap at scale 1, center 1300
     * gives l = 1100 > 980, so it returns false.
     */
    private boolean applyTransformBounds(float centerX, float centerY, float scaleX, float scaleY, float rotation,
                                         float left, float right, float top, float bottom) {
        // bitmapWidth / 2 is integer division done before the scale, so a 401px width at scale 2
        // gives a half-width of 400.
        float w = bitmapWidth / 2 * scaleX;
        float h = bitmapHeight / 2 * scaleY;
        float l = centerX - w;
        float t = centerY - h;
        float r = centerX + w;
        float b = centerY + h;
        if (l > screenWidth - 100.0F || r < 100.0F || t > screenHeight - 100.0F
                || b < 100.0F) {
            return false;
        }
        this.centerX = centerX;
        this.centerY = centerY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        return true;
    }

    /**
     * Applies a gesture Transform, whose getters already give 1 or 0 for unset parts, so an empty
     * Transform gives scale 1 and no rotation at its point. Returns false and changes nothing if
     * the box would leave under 100px on screen.
     */
    public boolean applyState(Transform t) {
        // With mode bit 2 set, the Transform's scaleX and scaleY drive the two axes. Otherwise
        // its one scale is used for both, giving uniform scaling. The default mode 1 is uniform.
        float scaleX = ((mode & 2) != 0) ? t.getScaleX() : t.getScale();
        float scaleY = ((mode & 2) != 0) ? t.getScaleY() : t.getScale();
        return applyTransform(t.getX(), t.getY(), scaleX, scaleY, t.getRotationValue());
    }

    /**
     * Uses the same acceptance test as applyTransformBounds. On the first accepted call with
     * needsInit set, the stored center and scale are replaced by the bitmap's own size placed at
     * origin, while the given rotation is kept. For example, origin (50, 80) and a 200x100 bitmap
     * give the box 50,80 to 250,180 and center (150, 130).
     */
    private boolean applyTransform(float centerX, float centerY, float scaleX, float scaleY, float rotation) {
        float w = bitmapWidth / 2 * scaleX;
        float h = bitmapHeight / 2 * scaleY;
        float l = centerX - w;
        float t = centerY - h;
        float r = centerX + w;
        float b = centerY + h;
        if (l > screenWidth - 100.0F || r < 100.0F || t > screenHeight - 100.0F
                || b < 100.0F) {
            return false;
        }
        this.centerX = centerX;
        this.centerY = centerY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;

        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        if (needsInit) {
            this.right = bitmap.getWidth();
            this.bottom = bitmap.getHeight();

            this.left = origin[0];
            this.top = origin[1];
            this.right = this.left + this.right;
            this.bottom = this.top + this.bottom;

            this.centerX = left + (right - left) / 2;
            this.centerY = top + (bottom - top) / 2;
            this.scaleX = 1;
            this.scaleY = 1;

        }
        needsInit = false;
        return true;
    }

    /**
     * Hit test on the stored axis-aligned box, edges included; the rotation used by draw is not
     * applied.
     */
    public boolean containsPoint(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Draws with the box and rotation stored by the last accepted transform. The canvas is saved
     * and restored, so the caller's canvas transform is unchanged. The bitmap is stretched to the
     * box truncated to integers.
     */
    public void draw(Canvas canvas) {
        paint.setAlpha(alpha);
        // A PorterDuff SRC_ATOP filter tints the bitmap's visible pixels with filterColor while
        // keeping the bitmap's alpha.
        if (filterColor != -1) {
            paint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));

        }

        canvas.save();

        // Recomputed from the box; this equals centerX and centerY after every accepted transform.
        float centerX = (right + left) / 2;
        float centerY = (bottom + top) / 2;
        // A null bitmap draws nothing, not even the frame; the earlier save is still balanced by
        // restore.
        if (bitmap == null) {
            canvas.restore();
            return;
        }

        Rect rect = new Rect((int) (left), (int) (top), (int) (right), (int) (bottom));
        canvas.translate(centerX, centerY);
        // rotation is stored in radians, while canvas and Matrix take degrees, so π/2 becomes 90.
        canvas.rotate(rotation * 180 / (float) Math.PI);
        canvas.translate(-centerX, -centerY);

        // The matrix repeats the canvas rotation about the center, so mapRect below turns handle
        // rectangles laid out in unrotated coordinates into where they land on screen.
        matrix.reset();
        matrix.preTranslate(centerX, centerY);
        matrix.preRotate(rotation * 180 / (float) Math.PI);
        matrix.preTranslate(-centerX, -centerY);

        if (isSelected()) {
            Paint p = new Paint();
            p.setColor(frameColor);
            p.setAlpha(alpha);
            // 浮雕
            EmbossMaskFilter embossMaskFilter = new EmbossMaskFilter(new float[]{0f, 1f, 0.5f}, 0.8f, 3f,
                    3f);
            p.setMaskFilter(embossMaskFilter);
            // 虚线
            DashPathEffect pathEffect = new DashPathEffect(new float[]{10, 40}, 0);
            p.setPathEffect(pathEffect);
            p.setStrokeWidth(frameStrokeWidth);
            p.setStyle(Paint.Style.STROKE);

            Path stroke = new Path();
            if (shape == 0) { // 矩形
                // The frame is the box grown by padding on each side, drawn in the rotated canvas.
                Rect rectFrame = new Rect((int) (left) - padding, (int) (top) - padding, (int) (right) + padding,
                        (int) (bottom) + padding);
                canvas.drawRect(rectFrame, p);
                if (leftHandleBitmap != null) {
                    leftHandleBounds = null;
                    // Square handle as wide as the handle bitmap, centered on the frame's top-left
                    // corner; the bitmap's height is not used. A 40px-wide handle with frame left
                    // 100 and top 200 gives the bounds 80,180 to 120,220.
                    leftHandleBounds = new RectF(rectFrame.left - leftHandleBitmap.getWidth() / 2, rectFrame.top
                            - leftHandleBitmap.getWidth() / 2, rectFrame.left + leftHandleBitmap.getWidth() / 2,
                            rectFrame.top + leftHandleBitmap.getWidth() / 2);
                    canvas.drawBitmap(leftHandleBitmap, null, leftHandleBounds, null);
                    // After drawing, the bounds are mapped in place to screen coordinates, so the
                    // stored value is the bounding box of the rotated handle.
                    matrix.mapRect(leftHandleBounds);
                }
                if (rightHandleBitmap != null) {
                    rightHandleBounds = null;
                    // Built the same way as the left handle, but centered on the frame's top-right
                    // corner.
                    rightHandleBounds = new RectF(rectFrame.right - rightHandleBitmap.getWidth() / 2,
                            rectFrame.top - rightHandleBitmap.getWidth() / 2, rectFrame.right
                            + rightHandleBitmap.getWidth() / 2, rectFrame.top + rightHandleBitmap.getWidth()
                            / 2);
                    canvas.drawBitmap(rightHandleBitmap, null, rightHandleBounds, null);
                    matrix.mapRect(rightHandleBounds);
                }
            }

            if (shape != 0) {
                canvas.drawPath(stroke, p);
            }
        }

        // The bitmap is drawn last, over any part of the handles that reaches into the box.
        canvas.drawBitmap(bitmap, null, rect, paint);

        canvas.restore();
    }

    public float getCenterX() {
        return this.centerX;
    }

    public float getCenterY() {
        return this.centerY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getRotation() {
        return this.rotation;
    }

    /**
     * Transform treats a zero scale as unset and stores 1. The getters return identity values when
     * their flag is false. scaleX and scaleY share the one flag hasScaleXY.
     */
    public static class Transform {

        /**
         * Center position in screen pixels, taken by applyState as the new box center.
         */
        float x, y;
        float scale, scaleX, scaleY, rotation;
        boolean hasScale, hasScaleXY, hasRotation;

        /**
         * Sets all values and flags. A zero scale, scaleX or scaleY is stored as 1, so 0 can be
         * passed for unused scales.
         */
        public void set(float x, float y, boolean hasScale, float scale, boolean hasScaleXY, float scaleX,
                        float scaleY, boolean hasRotation, float rotation) {
            this.x = x;
            this.y = y;
            this.hasScale = hasScale;
            this.scale = (scale == 0) ? 1 : scale;
            this.hasScaleXY = hasScaleXY;
            this.scaleX = (scaleX == 0) ? 1 : scaleX;
            this.scaleY = (scaleY == 0) ? 1 : scaleY;
            this.hasRotation = hasRotation;
            this.rotation = rotation;
        }

        /**
         * Updates only the values. The has flags from the last set call stay, so a value whose
         * flag is false is still ignored by the getters.
         */
        protected void setPosition(float x, float y, float scale, float scaleX, float scaleY,
                                   float rotation) {
            this.x = x;
            this.y = y;
            this.scale = (scale == 0) ? 1 : scale;
            this.scaleX = (scaleX == 0) ? 1 : scaleX;
            this.scaleY = (scaleY == 0) ? 1 : scaleY;
            this.rotation = rotation;
        }

        public float getX() {
            return this.x;
        }

        public float getY() {
            return this.y;
        }

        public float getScale() {
            return (hasScale) ? scale : 1;
        }

        public float getScaleX() {
            return (hasScaleXY) ? scaleX : 1;
        }

        public float getScaleY() {
            return (hasScaleXY) ? scaleY : 1;
        }

        public float getRotationValue() {
            return (hasRotation) ? rotation : 0;
        }

    }

}
