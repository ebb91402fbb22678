/*
 * Draws a bitmap scaled to fit the view and lets the user outline an area on it, either by tracing
 * a stroke (free-form and smart-cut modes) or by moving and resizing a preset circle, heart, star
 * or square held in cropRect. onTouchEvent sends stroke modes through beginStroke, extendStroke
 * and endStroke, which build edgePath and points, and sends shape modes through hitTestHandle and
 * dragHandle, which change cropRect; while active, onDraw rebuilds the shape outline from cropRect
 * on every frame. clippingRect, computed by setBitmap, onDraw and the image exporters, gates
 * stroke input and maps touches into bitmap pixels for the loupe. commitSelection closes the
 * outline and hands its bounds, path and points to OnAreaSelectedListener. The static
 * BitmapHolder.touchSlop is rewritten from the brush size on each mode change.
 */
package com.km.repeater.cut;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.km.repeater.R;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.cutphoto.CutPhotoFragment;
import com.km.repeater.cutphoto.CutPhotoFragment.CutMode;
import com.km.repeater.utils.AppUtils;
import com.km.repeater.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates in edgePath, cropRect and points are view pixels; only the loupe works in bitmap
 * pixels.
 */
public class CutPhotoView extends View {

    /**
     * Filled circle painted on the view behind the loupe at the loupe's own radius.
     */
    private static final int BORDER_COLOR = Color.parseColor("#37343b");
    private Paint debugPaint = new Paint();
    /**
     * Within this class only left and top are read, as the draw offset that clippingRect is built
     * from.
     */
    public RectF imageRect = new RectF();
    /**
     * Null until the first shape-mode ACTION_DOWN; ACTION_UP sets it back to None.
     */
    private DragState dragState;
    /**
     * Edge flags from hitTestHandle, captured on ACTION_DOWN and reused for every move of that
     * drag.
     */
    private int activeHandle;
    /**
     * Updated after each handled move, so dragHandle receives the delta since the previous event,
     * not since the down.
     */
    private float touchDownX, touchDownY;
    /**
     * Accepted stroke samples in view pixels; shape modes never add to it.
     */
    private List<Point> points = new ArrayList<>();
    private Drawable widthHandle;
    private Drawable heightHandle;
    /**
     * aspectRatio stays 1, so with this flag set a resize grows width and height by the same
     * amount.
     */
    private boolean keepAspectRatio;
    private float aspectRatio;
    private Paint strokePaint = new Paint();
    private Drawable moveIcon;
    /**
     * View-space rectangle the bitmap is drawn into; stroke touches outside it are ignored.
     */
    public Rect clippingRect;
    private Bitmap bitmap;
    /**
     * 30 dp converted to pixels and truncated, e.g. 90 at density 3; it is both the stroke width
     * and the closing tolerance.
     */
    public float brushSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics());
    /**
     * Last point accepted into the stroke, used for the 4 px movement threshold.
     */
    private float lastX, lastY;
    /**
     * Copy of the last accepted point at stroke end, compared against anchorPoint to decide
     * whether the outline closes.
     */
    PointF previousPoint = new PointF();
    /**
     * Start of the current stroke, or the shape's centre; commitSelection draws its closing line
     * to this point.
     */
    PointF anchorPoint = new PointF();
    private boolean active;
    /**
     * Bounds of the preset shape while dragging; after commitSelection it holds edgePath's bounds.
     */
    private RectF cropRect = new RectF();
    private CutPhotoFragment.CutMode cutMode;
    private Path edgePath, magnifiedPath;
    private OnAreaSelectedListener actionListener;
    private Paint fillPaint;
    /**
     * All start at 0 and are only subtracted when sizing the star.
     */
    private int insetLeft = 0, insetRight = 0, insetTop = 0, insetBottom = 0;
    private Bitmap glassBitmap;
    private boolean loupeVisible;
    private Context context;
    /**
     * Last event position in view pixels, truncated to int.
     */
    private int touchX, touchY;
    private Rect sourceRect;
    /**
     * Where the loupe sits on the view; loupeRect is the same size at the origin and frames
     * loupeBitmap.
     */
    private Rect loupeBounds;
    private Rect loupeRect;
    private Bitmap loupeBitmap;
    private Canvas loupeCanvas;
    /**
     * True when the loupe sits in the lower half of the view, so drawLoupe knows which way to move
     * it off the finger.
     */
    private boolean loupeAtBottom = true;
    private int screenWidth;
    private int screenHeight;
    /**
     * Alpha 153 of 255 is 60% opacity; the two colours below use 178, about 70%.
     */
    public final int highlightColor = Color.argb(153, 255, 255, 0);
    public final int validColor = Color.argb(178, 0, 200, 0);
    public final int errorColor = Color.argb(178, 200, 0, 0);
    private int drawColor = 0;
    /**
     * Touch position in bitmap pixels and bitmap pixels per view pixel, filled by
     * getExactTouchPoint for the loupe.
     */
    private float bitmapTouchX;
    private float bitmapTouchY;
    private float bitmapScale;
    private Paint maskPaint;
    private CutTouchListener mCutTouchListener;
    /**
     * When false, commitSelection still closes the path but neither notifies the listener nor
     * shows the toast.
     */
    private boolean cutEnabled = true;

    public CutPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Chains to the two-argument constructor, which chains to the three-argument one, and each of
     * them calls init, so this path runs init three times; each run replaces the paints, paths and
     * bitmaps.
     */
    public CutPhotoView(Context context) {
        this(context, null);
        // Only views created from code get the black background.
        setBackgroundColor(Color.BLACK);
        this.context = context;
        init();
    }

    public CutPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    private void init() {
        // Shared static tolerance that endStroke uses to decide whether the finger returned to the
        // stroke's start.
        BitmapHolder.touchSlop = (int) brushSize;
        drawColor = highlightColor;
        // Screen width fixes the loupe size: a side of screenWidth / 1.5, e.g. 720 px on a 1080 px
        // screen.
        screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLACK);

        glassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        sourceRect = new Rect();
        // Placed at the origin; drawLoupe treats left == 0 as not yet positioned.
        loupeBounds = new Rect(0, 0, (int) ((screenWidth / 1.5f)), (int) ((screenWidth / 1.5f)));
        loupeRect = new Rect(0, 0, loupeBounds.width(), loupeBounds.height());
        // ARGB_8888 keeps an alpha channel so the circular mask drawn in drawLoupe cuts out a
        // round lens.
        loupeBitmap = Bitmap.createBitmap(loupeBounds.width(), loupeBounds.height(), Bitmap.Config.ARGB_8888);
        loupeCanvas = new Canvas(loupeBitmap);

        Resources res = context.getResources();
        widthHandle = res.getDrawable(R.drawable.camera_crop_width);
        heightHandle = res.getDrawable(R.drawable.camera_crop_height);
        moveIcon = res.getDrawable(R.drawable.move_icon);

        aspectRatio = 1;
        keepAspectRatio = false;
        // Starts in smart-cut mode, though brush and colour are only set per mode by setCutMode.
        cutMode = CutPhotoFragment.CutMode.SMART_CUT;
        edgePath = new Path();
        magnifiedPath = new Path();
        strokePaint.setStrokeWidth(brushSize);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        // Round joins and caps make the thick smart-cut stroke read as a brush trail.
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(drawColor);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

    }

    public void setOnActionListener(OnAreaSelectedListener listener) {
        actionListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The image is fitted to the view width. If the scaled height is larger than the view
        // height, it is fitted to the height and centred horizontally instead. For example, a
        // 2000x1000 bitmap in a 1080x1920 view has ratio 2 and is drawn 1080x540 with top
        // (1920-540)/2 = 690.
        if (bitmap != null) {

            // Local width/height ratio of the bitmap; it shadows the field used for resizing.
            float aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight() * 1f;
            float drawHeight = getWidth() * 1f / aspectRatio;
            float drawWidth = getWidth();
            imageRect.top = (getHeight() - drawHeight) / 2f;
            imageRect.bottom = (getHeight() - drawHeight) / 2f;
            imageRect.left = 0;
            imageRect.right = 0;
            if (drawHeight > 1f * getHeight()) {
                drawHeight = getHeight();
                drawWidth = getHeight() * 1f * aspectRatio;
                imageRect.left = (getWidth() - drawWidth) / 2f;
                imageRect.right = (getWidth() - drawWidth) / 2f;
                imageRect.top = 0;
                imageRect.bottom = 0;
            }

            // Rebuilt every frame, so other methods reading clippingRect see the most recent
            // layout.
            clippingRect = new Rect((int) (imageRect.left), (int) (imageRect.top), (int) (drawWidth + imageRect.left), (int) (imageRect.top + drawHeight));
            canvas.drawBitmap(bitmap, null, clippingRect, null);
            debugPaint.setColor(Color.BLUE);
        }

        if (isActive()) {

            // Shape modes rebuild edgePath from cropRect on every frame, so drags show at once;
            // stroke modes keep the accumulated path.
            buildShapePath();
            if (edgePath != null) {
                canvas.drawPath(edgePath, strokePaint);
            }

            if (loupeVisible) {
                // Must run before drawLoupe, which reads bitmapTouchX, bitmapTouchY and
                // bitmapScale computed here.
                getExactTouchPoint();
                drawLoupe(canvas);
            }


            // Resize handles appear only during a shape drag; the move icon is added only for a
            // whole-shape move and is sized with widthHandle's half extents.
            if (dragState == DragState.Grow || dragState == DragState.Move) {
                int x1 = (int) (cropRect.left + 1);
                int x2 = (int) (cropRect.right + 1);
                int y1 = (int) (cropRect.top + 4);
                int y2 = (int) (cropRect.bottom + 3);
                int hw = widthHandle.getIntrinsicWidth() / 2;
                int hh = widthHandle.getIntrinsicHeight() / 2;
                int hh2 = heightHandle.getIntrinsicHeight() / 2;
                int hw2 = heightHandle.getIntrinsicWidth() / 2;
                int xMid = (int) (cropRect.left + (cropRect.right - cropRect.left) / 2);
                int yMid = (int) (cropRect.top + (cropRect.bottom - cropRect.top) / 2);
                if (dragState == DragState.Move) {
                    moveIcon.setBounds(xMid - hw, yMid - hh, xMid + hw, yMid + hh);
                    moveIcon.draw(canvas);
                }
                widthHandle.setBounds(x1 - hw, yMid - hh, x1 + hw, yMid + hh);
                widthHandle.draw(canvas);
                widthHandle.setBounds(x2 - hw, yMid - hh, x2 + hw, yMid + hh);
                widthHandle.draw(canvas);
                heightHandle.setBounds(xMid - hw2, y1 - hh2, xMid + hw2, y1 + hh2);
                heightHandle.draw(canvas);
                heightHandle.setBounds(xMid - hw2, y2 - hh2, xMid + hw2, y2 + hh2);
                heightHandle.draw(canvas);
            }
        }
        canvas.save();
        if (clippingRect != null && clippingRect.width() > 10) {
            canvas.clipRect(clippingRect);
        }

        canvas.restore();
    }

    /**
     * Renders a circular magnifier of the bitmap around the touch, with the outline drawn on top,
     * into loupeBitmap and then onto the view.
     */
    public void drawLoupe(Canvas canvas) {

        int offset = 20;
        // First placement is the top right with a 20 px margin, e.g. left 1080 - 740 = 340 and top
        // 20 for a 720 px loupe on a 1080 px wide canvas.
        if (loupeBounds.left == 0) {
            loupeBounds.offsetTo(canvas.getWidth() - (loupeBounds.width() + offset), offset);
        }

        // On a 1920 px view, a loupe at top 20 has bottom 740 < 960, so the flag turns false;
        // moved to top 1180 it has bottom 1900 > 960, so the flag turns true.
        if (getHeight() / 2 < loupeBounds.bottom) {
            loupeAtBottom = true;

        } else if (getHeight() / 2 > loupeBounds.top) {
            loupeAtBottom = false;
        }

        // If the finger is under the loupe, it jumps to the opposite vertical corner; the flag is
        // not updated until the next call, so the second check cannot move it back in the same
        // frame.
        if (loupeBounds.contains(touchX, touchY) && !loupeAtBottom) {
            loupeBounds.offsetTo(canvas.getWidth() - (loupeBounds.width() + offset), canvas.getHeight() - (loupeBounds.height() + offset));
        }

        if (loupeBounds.contains(touchX, touchY) && loupeAtBottom) {
            loupeBounds.offsetTo(canvas.getWidth() - (loupeBounds.width() + offset), offset);
        }
        // Half the source square's side in bitmap pixels: a quarter of the loupe width, scaled
        // into bitmap pixels. With a 720 px loupe and bitmapScale 2, mag is 360, a 720 px source
        // covering 360 view pixels, so the loupe magnifies the on-screen image 2×.
        int mag = (int) (((loupeBounds.width()) / 4) * bitmapScale);
        sourceRect = new Rect((int) bitmapTouchX - mag,
                (int) bitmapTouchY - mag,
                (int) bitmapTouchX + mag, (int) bitmapTouchY + mag);

        // Loupe pixels per bitmap pixel; with the numbers above, 720 / 720 = 1.
        float scale = loupeBounds.width() / (float) sourceRect.width();
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Clears the lens, paints an opaque disc, then switches to SRC_IN so the bitmap below
        // lands only inside that disc.
        loupeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        loupeCanvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), loupeRect.width() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Draw the selected section of the bitmap on the canvas
        loupeCanvas.drawBitmap(bitmap, sourceRect, loupeRect, paint);

        // Copy the stroke paint, scaled to the magnified view
        Paint magnifiedPaint = new Paint(strokePaint);
        // Converts the on-screen brush width to bitmap pixels and then to loupe pixels, so the
        // stroke keeps the same width relative to the image.
        magnifiedPaint.setStrokeWidth(brushSize * bitmapScale * scale);
        magnifiedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Touch position in scaled bitmap space, the space magnifiedPath is stored in.
        float magX = bitmapTouchX * scale;
        float magY = bitmapTouchY * scale;

        // Append point to magnified path
        if (magnifiedPath.isEmpty())
            magnifiedPath.moveTo(magX, magY);
        else
            magnifiedPath.lineTo(magX, magY);

        // Shifts the path so the current touch sits at the lens centre, draws it, then undoes both
        // shifts so the stored path stays in scaled bitmap space for the next append.
        magnifiedPath.offset(-magX, -magY);
        magnifiedPath.offset(loupeBounds.width() / 2, loupeBounds.width() / 2);

        loupeCanvas.drawPath(magnifiedPath, magnifiedPaint);
        magnifiedPath.offset(-(loupeBounds.width() / 2), -(loupeBounds.width() / 2));
        magnifiedPath.offset(magX, magY);

        // The glass overlay is drawn with no transfer mode, over the whole lens square.
        loupeCanvas.drawBitmap(glassBitmap, null, loupeRect, null);

        paint.setXfermode(null);
        paint.setColor(BORDER_COLOR);

        canvas.drawCircle(loupeBounds.centerX(), loupeBounds.centerY(), loupeBounds.width() / 2, paint);
        canvas.drawBitmap(loupeBitmap, null, loupeBounds, null);
    }

    /**
     * Maps the touch into bitmap pixels using the width ratio for both axes, which holds because
     * fitting keeps the aspect ratio. A 2000 px wide bitmap drawn 1080 wide at top 690 gives scale
     * 1.852, so a touch at (540, 960) maps to (1000, 500).
     */
    private void getExactTouchPoint() {
        bitmapScale = (float) bitmap.getWidth() / clippingRect.width();
        bitmapTouchX = touchX - clippingRect.left;
        bitmapTouchY = touchY - clippingRect.top;
        bitmapTouchX *= bitmapScale;
        bitmapTouchY *= bitmapScale;
    }

    private void buildShapePath() {
        // Stroke modes are never reset here, since their path is built up across touch events.
        if (cutMode != CutMode.FREE_FORM && cutMode != CutMode.SMART_CUT) {
            edgePath.reset();
        }
        // Truncates cropRect to whole pixels before the shape is laid out.
        Rect rect = new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);

        if (cutMode == CutMode.HEART) {
            int rectWidth = rect.width();
            int rectHeight = rect.height();

            // The heart is designed in a 130 × 120 box and stretched to the rect. For a 320 × 320
            // rect the ratios are 2.46 and 2.67, so the start point (65, 20) lands at left + 160,
            // top + 53.3.
            float widthRatio = (rectWidth * 1f / 130f) * 1f;
            float heightRatio = (rectHeight * 1f / 120f) * 1f;

            edgePath.moveTo(rect.left + widthRatio * 65, rect.top + heightRatio * 20);
            edgePath.cubicTo(rect.left + widthRatio * 65, rect.top + heightRatio * 17, rect.left + widthRatio * 60, rect.top + heightRatio * 5, rect.left + widthRatio * 45, rect.top + heightRatio * 5);
            edgePath.cubicTo(rect.left + 0 * widthRatio, rect.top + heightRatio * 5, rect.left + 0 * widthRatio, rect.top + heightRatio * 42.5f, rect.left + 0 * widthRatio, rect.top + heightRatio * 42.5f);
            edgePath.cubicTo(rect.left + 0 * widthRatio, rect.top + heightRatio * 80, rect.left + widthRatio * 20, rect.top + heightRatio * 102, rect.left + widthRatio * 65, rect.top + heightRatio * 120);
            edgePath.cubicTo(rect.left + widthRatio * 110, rect.top + heightRatio * 102, rect.left + widthRatio * 130, rect.top + heightRatio * 80, rect.left + widthRatio * 130, rect.top + heightRatio * 42.5f);
            edgePath.cubicTo(rect.left + widthRatio * 130, rect.top + heightRatio * 42.5f, rect.left + widthRatio * 130, rect.top + heightRatio * 5, rect.left + widthRatio * 90, rect.top + heightRatio * 5);
            edgePath.cubicTo(rect.left + widthRatio * 75, rect.top + heightRatio * 5, rect.left + widthRatio * 65, rect.top + heightRatio * 17, rect.left + widthRatio * 65, rect.top + heightRatio * 20);
            edgePath.close();

        } else if (cutMode == CutMode.STAR) {
            int rectWidth = rect.width();
            int rectHeight = rect.height();
            // The star fits the smaller side. For a 320 px square: starFactor = 2 + 2·cos 72° ≈
            // 2.618, pentagon side ≈ 320 / 0.951 / 2.618 ≈ 128.5, x ≈ 39.7, y ≈ 122.2 and radius ≈
            // 104.
            double diameter = Math.min(rectWidth - insetLeft - insetRight, rectHeight - insetTop - insetBottom);
            double starFactor = Math.cos(Math.toRadians(72)) + 2d + Math.cos(Math.toRadians(72));
            double pentagonLength = diameter / Math.cos(Math.toRadians(18)) / starFactor;
            double x = Math.cos(Math.toRadians(72)) * pentagonLength;
            double y = Math.sin(Math.toRadians(72)) * pentagonLength;
            double radius = Math.tan(Math.toRadians(18)) * diameter;

            // The apex sits on the rect's top edge, horizontally centred.
            int cx = rectWidth / 2 + rect.left;
            int cy = rect.top;

            // calculate points for star
            edgePath.moveTo(cx, cy);
            // Visiting apex, lower right, left arm, right arm, lower left and back traces a
            // five-pointed star in one continuous line.
            edgePath.lineTo(((int) (cx + radius)), ((int) (cy + diameter)));
            edgePath.lineTo(((int) (cx - x - y)), ((int) (cy + y)));
            edgePath.lineTo(((int) (cx + x + y)), ((int) (cy + y)));
            edgePath.lineTo(((int) (cx - radius)), ((int) (cy + diameter)));
            edgePath.lineTo(cx, cy);
            edgePath.close();

        } else if (cutMode == CutMode.CIRCLE) {
            float rectWidth = rect.width();
            float rectHeight = rect.height();
            // The radius comes from the width alone; keep-ratio resizing keeps width and height
            // equal as long as cropRect starts square, which setCutMode's box does.
            edgePath.addCircle(rect.left + (rectWidth / 2f), rect.top + (rectHeight / 2f), rectWidth / 2f, Path.Direction.CW);
        } else if (cutMode == CutMode.SQUARE) {
            // Square mode leaves keepAspectRatio off, so this can be any rectangle.
            edgePath.addRect(new RectF(rect), Path.Direction.CW);
        } else if (cutMode == CutMode.FREE_FORM) {

        } else if (cutMode == CutMode.SMART_CUT) {

        }

    }

    /**
     * Drops the shape bounds, the outline and the stroke samples, then redraws.
     */
    public void clearSelection() {
        cropRect.setEmpty();
        edgePath.reset();
        points.clear();
        invalidate();
    }

    public void setCutEnable(boolean state) {
        cutEnabled = state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Observers hear down and up before any gate, so they fire even when inactive or outside
        // the image.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mCutTouchListener != null) {
                    mCutTouchListener.onCutTouchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCutTouchListener != null) {
                    mCutTouchListener.onCutTouchUp();
                }
                break;
        }

        touchX = (int) ev.getX();
        touchY = (int) ev.getY();

        // Stroke input is taken only inside the drawn image.
        if (isActive() && clippingRect != null && clippingRect.contains(touchX, touchY)) {
            if ((isActive() && (cutMode == CutMode.FREE_FORM || cutMode == CutMode.SMART_CUT))) {

                // The loupe is shown only when the magnify preference is on.
                if (Prefs.isCutMagnifyEnabled(getContext())) {
                    loupeVisible = true;
                }
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beginStroke(touchX, touchY);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        extendStroke(touchX, touchY);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        endStroke(touchX, touchY);
                        invalidate();
                        break;
                }
            }
        } else if (isActive() && clippingRect != null && !clippingRect.contains(touchX, touchY)) {

            loupeVisible = false;
            invalidate();
        }

        // Shape handling runs regardless of isActive and clippingRect.
        if ((cutMode == CutMode.CIRCLE || cutMode == CutMode.HEART || cutMode == CutMode.SQUARE || cutMode == CutMode.STAR)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    edgePath.reset();
                    edgePath.moveTo(touchX, touchY);
                    // Value 1 means no edge and outside the shape, so dragState keeps its value;
                    // after an up that is None and later moves are ignored.
                    int hitHandle = hitTestHandle(ev.getX(), ev.getY());
                    if (hitHandle == 1) {
                        break;
                    }

                    activeHandle = hitHandle;
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();
                    // 32 (inside) moves the shape; any edge combination resizes it.
                    dragState = (hitHandle == 32) ? DragState.Move : DragState.Grow;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragState != DragState.None) {
                        // Passes the delta since the previous event, not since the down.
                        dragHandle(activeHandle, ev.getX() - touchDownX, ev.getY() - touchDownY);
                        // The anchor stays at the shape's centre, so commitSelection's closing
                        // line stays inside the shape.
                        anchorPoint.set(cropRect.centerX(), cropRect.centerY());
                        touchDownX = ev.getX();
                        touchDownY = ev.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    dragState = DragState.None;
                    break;
            }
        }
        // Always consumes the event so the view keeps receiving the move and up stream.
        invalidate();
        return true;
    }

    /**
     * Closes the outline, recomputes its bounds and reports it if both sides exceed 10 px.
     */
    public void commitSelection() {

        if (edgePath != null && !edgePath.isEmpty()) {
            // The closing line runs back to the stroke start, or to the shape centre in shape
            // modes.
            edgePath.lineTo(anchorPoint.x, anchorPoint.y);
            edgePath.close();
            // exact is false, so the bounds may include Bézier control points and can exceed the
            // drawn curve.
            edgePath.computeBounds(cropRect, false);
            magnifiedPath.reset();

            if (cutEnabled) {
                if (cropRect.width() > 10 && cropRect.height() > 10) {
                    // The listener gets the live cropRect, edgePath and points objects.
                    // setOnActionListener must be called before a large enough selection is
                    // committed, since actionListener is used here without a null check.
                    actionListener.onAreaSelected(cropRect, edgePath, points);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.msg_select_some_Area), Toast.LENGTH_SHORT).show();
                    // A rejected free-form outline is dropped, so the next one starts anew.
                    if (cutMode == CutMode.FREE_FORM)
                        clearSelection();
                }
            }
        } else {
            // An empty outline is rejected with the same message.
            Toast.makeText(getContext(), getContext().getString(R.string.msg_select_some_Area), Toast.LENGTH_SHORT).show();
        }
    }

    private void beginStroke(float x, float y) {
        if (Prefs.isCutMagnifyEnabled(getContext())) {
            loupeVisible = true;
        }

        // A non-empty path means an earlier stroke was not closed, so a new down extends that
        // outline instead of starting over.
        if (!edgePath.isEmpty()) {
            extendStroke(x, y);
        } else {
            // A fresh outline: points restart from this one and the anchor is set here for the
            // closing test.
            points.clear();
            points.add(new Point((int) x, (int) y));
            edgePath.reset();
            edgePath.moveTo(x, y);
            lastX = x;
            lastY = y;
            anchorPoint.x = lastX;
            anchorPoint.y = lastY;

            magnifiedPath.reset();
        }
    }

    public void setDrawColor(int color) {
        drawColor = color;
    }

    public int getDrawColor() {
        return drawColor;
    }

    /**
     * Adds a point to the stroke if the finger moved far enough, or starts a stroke if none
     * exists.
     */
    private void extendStroke(float x, float y) {
        if (edgePath.isEmpty()) {
            beginStroke(x, y);
        } else {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);

            // A point is kept when either axis moved at least 4 px: from (100, 100), a move to
            // (102, 103) is skipped, and one to (104, 101) is kept.
            if (dx >= 4 || dy >= 4) {
                edgePath.lineTo(x, y);
                lastX = x;
                lastY = y;
                points.add(new Point((int) x, (int) y));
            }
        }

    }

    private void endStroke(float x, float y) {
        loupeVisible = false;
        // Uses the last accepted move point, not the up position, for the closing test.
        previousPoint.x = lastX;
        previousPoint.y = lastY;
        // The up position is drawn into the path but not added to points.
        edgePath.lineTo(x, y);
        // Closes only when that point lies strictly within touchSlop of the anchor on both axes.
        // With 90 px slop and anchor (500, 500), a last point of (560, 450) commits. A bare tap
        // also commits, because lastX and lastY still equal the anchor, and is then rejected as
        // too small.
        if (previousPoint.x < anchorPoint.x + BitmapHolder.touchSlop
                && previousPoint.x > anchorPoint.x - BitmapHolder.touchSlop
                && previousPoint.y < anchorPoint.y + BitmapHolder.touchSlop
                && previousPoint.y > anchorPoint.y - BitmapHolder.touchSlop) {
            commitSelection();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Computes clippingRect at once, using the same fit as onDraw, so touches work before the
     * first draw. It needs the view to be laid out: with zero width and height the rect is (0, 0,
     * 0, 0).
     */
    public int setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (bitmap != null) {
            float aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight() * 1f;
            float drawHeight = getWidth() * 1f / aspectRatio;
            float drawWidth = getWidth();
            RectF bitmapRect = new RectF();
            bitmapRect.top = (getHeight() - drawHeight) / 2f;
            bitmapRect.bottom = (getHeight() - drawHeight) / 2f;
            if (drawHeight > 1f * getHeight()) {
                drawHeight = getHeight();
                drawWidth = getHeight() * 1f * aspectRatio;
                bitmapRect.left = (getWidth() - drawWidth) / 2f;
                bitmapRect.right = (getWidth() - drawWidth) / 2f;
                bitmapRect.top = 0;
                bitmapRect.bottom = 0;
            }

            clippingRect = new Rect((int) (bitmapRect.left), (int) (bitmapRect.top), (int) (drawWidth + bitmapRect.left), (int) (bitmapRect.top + drawHeight));

        }
        // Returns 0 for a landscape bitmap and 1 for portrait or square.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setCutMode(CutMode cutMode) {
        this.cutMode = cutMode;
        // Any previous outline is discarded on every mode change.
        edgePath.reset();
        if (cutMode == CutMode.FREE_FORM || cutMode == CutMode.SMART_CUT) {
            cropRect.setEmpty();
        }
        // Circle, heart and star keep proportions while resizing; square does not.
        if (cutMode == CutMode.CIRCLE || cutMode == CutMode.HEART || cutMode == CutMode.STAR) {
            keepAspectRatio = true;
        } else {
            keepAspectRatio = false;
        }

        // Every mode except free-form gets a 160 dp square centred on the image, e.g. 480 px at
        // density 3; in smart-cut mode this replaces the rect emptied above.
        if (cutMode != CutMode.FREE_FORM && clippingRect != null) {
            int rad = AppUtils.dpToPx(getContext(), 80f);
            cropRect = new RectF(
                    clippingRect.centerX() - rad,
                    clippingRect.centerY() - rad,
                    clippingRect.centerX() + rad,
                    clippingRect.centerY() + rad
            );
        }

        // Smart cut uses a 30 dp solid highlight brush. The other modes use a 5 dp dashed line (20
        // px on, 35 px off) in the preferred colour. The closing tolerance always follows the
        // brush width.
        if (cutMode == CutMode.SMART_CUT) {
            brushSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics());
            BitmapHolder.touchSlop = (int) brushSize;
            drawColor = highlightColor;
            strokePaint.setColor(drawColor);
            strokePaint.setPathEffect(null);
            strokePaint.setStrokeWidth(brushSize);
        } else if (cutMode == CutMode.FREE_FORM) {
            brushSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
            BitmapHolder.touchSlop = (int) brushSize;
            drawColor = Prefs.getLineBackgroundColor(getContext());
            strokePaint.setColor(drawColor);
            strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 35}, 0));
            strokePaint.setStrokeWidth(brushSize);
        } else if (cutMode == CutMode.CIRCLE || cutMode == CutMode.HEART || cutMode == CutMode.STAR) {
            brushSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
            BitmapHolder.touchSlop = (int) brushSize;
            drawColor = Prefs.getLineBackgroundColor(getContext());
            strokePaint.setColor(drawColor);
            strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 35}, 0));
            strokePaint.setStrokeWidth(brushSize);
            // Shape modes seed the outline at cropRect's centre and anchor there, so
            // commitSelection closes to the middle of the shape.
            int x = (int) cropRect.left + (int) cropRect.width() / 2;
            int y = (int) cropRect.top + (int) cropRect.height() / 2;
            edgePath.reset();
            edgePath.moveTo(x, y);
            anchorPoint.x = x;
            anchorPoint.y = y;
        } else if (cutMode == CutMode.SQUARE) {
            brushSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
            BitmapHolder.touchSlop = (int) brushSize;
            drawColor = Prefs.getLineBackgroundColor(getContext());
            strokePaint.setColor(drawColor);
            strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 35}, 0));
            strokePaint.setStrokeWidth(brushSize);
            int x = (int) cropRect.left + (int) cropRect.width() / 2;
            int y = (int) cropRect.top + (int) cropRect.height() / 2;
            edgePath.reset();
            edgePath.moveTo(x, y);
            anchorPoint.x = x;
            anchorPoint.y = y;
        }

        invalidate();
    }

    public CutMode getCutMode() {
        return cutMode;
    }

    // Returns edge flags: 1 none, 2 left, 4 right, 8 top, 16 bottom, 32 inside the crop rect
    public int hitTestHandle(float x, float y) {

        // Bit 1 is set in every case: together with 2 when the left edge is hit, alone otherwise.
        // For cropRect (100, 100, 300, 300), (105, 200) gives 3, (300, 110) gives 1|4|8 = 13,
        // (200, 200) gives 32 and (500, 500) gives 1.
        int edge = 0;
        // Tolerance is 20 view pixels, not scaled by density.
        int hitRadius = 20;
        float tolerence = hitRadius;
        int handle = 1;

        boolean yInHandleBounds = y >= cropRect.top - hitRadius && y < cropRect.bottom + hitRadius;
        boolean xInHandleBounds = x >= cropRect.left - hitRadius && x < cropRect.right + hitRadius;

        if (Math.abs(cropRect.left - x) < tolerence && yInHandleBounds) edge |= 2 | 1;
        else edge |= handle;
        if (Math.abs(cropRect.right - x) < tolerence && yInHandleBounds) edge |= 4;
        if (Math.abs(cropRect.top - y) < tolerence && xInHandleBounds) edge |= 8;
        if (Math.abs(cropRect.bottom - y) < tolerence && xInHandleBounds) edge |= 16;

        // Only a point with no edge hit and inside the rect counts as a move grab.
        if ((edge == handle) && (cropRect.contains((int) x, (int) y)))
            edge = 32;
        return edge;
    }

    /**
     * Turns a drag delta into a move for flag 32, or a symmetric resize for edge flags.
     */
    public void dragHandle(int handle, float dx, float dy) {
        if (handle == 1)
            return;
        if (handle == 32) {
            moveCropRect(dx, dy);
        } else {
            // Left and top handles flip the sign so dragging outward (negative delta) still grows
            // the rect.
            float xSign = (handle & 2) != 0 ? -1 : 1;
            float ySign = (handle & 8) != 0 ? -1 : 1;
            // Masks 6 (left|right) and 24 (top|bottom) zero the axis no grabbed edge controls. The
            // right handle (5) dragged 10 px gives resizeCropRect(10, 0).
            dx = (handle & 6) == 0 ? 0 : dx;
            dy = (handle & 24) == 0 ? 0 : dy;
            resizeCropRect(xSign * dx, ySign * dy);
        }
    }

    void moveCropRect(float x, float y) {
        cropRect.offset(x, y);
        invalidate();
    }

    /**
     * Grows each side by the given amount, so the rect stays centred. With keepAspectRatio, x wins
     * and y is derived, so resize(10, 0) widens and heightens by 20 each.
     */
    void resizeCropRect(float x, float y) {
        if (keepAspectRatio) {
            if (x != 0)
                y = x / aspectRatio;
            else if (y != 0)
                x = y * aspectRatio;
        }
        cropRect.inset(-x, -y);
        // Enforces a 25 px minimum by widening evenly: width 20 gains 2.5 per side; even a width
        // shrunk to -30 gains 27.5 per side and ends at 25.
        float minSize = 25;
        if (cropRect.width() < minSize)
            cropRect.inset(-(minSize - cropRect.width()) / 2, 0);
        // With aspectRatio 1 the minimum height is also 25.
        if (keepAspectRatio)
            minSize /= aspectRatio;
        if (cropRect.height() < minSize)
            cropRect.inset(0, -(minSize - cropRect.height()) / 2);
        invalidate();
    }


    /**
     * Renders the fitted image into a new view-sized bitmap with transparent margins; it also
     * refreshes imageRect and clippingRect.
     */
    public Bitmap getViewSizeImage() {
        destroyDrawingCache();
        // ARGB_4444 stores each channel in 4 bits, so colours are coarser than in the source.
        Bitmap finalBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(finalBitmap);
        if (bitmap != null) {

            float aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight() * 1f;
            float drawHeight = getWidth() * 1f / aspectRatio;
            float drawWidth = getWidth();
            imageRect.top = (getHeight() - drawHeight) / 2f;
            imageRect.bottom = (getHeight() - drawHeight) / 2f;
            imageRect.left = 0;
            imageRect.right = 0;
            if (drawHeight > 1f * getHeight()) {
                drawHeight = getHeight();
                drawWidth = getHeight() * 1f * aspectRatio;
                imageRect.left = (getWidth() - drawWidth) / 2f;
                imageRect.right = (getWidth() - drawWidth) / 2f;
                imageRect.top = 0;
                imageRect.bottom = 0;
            }

            clippingRect = new Rect((int) (imageRect.left), (int) (imageRect.top), (int) (drawWidth + imageRect.left), (int) (imageRect.top + drawHeight));
            canvas.clipRect(clippingRect);
            canvas.drawBitmap(bitmap, null, clippingRect, null);
        }
        return finalBitmap;
    }

    public Rect getClippingRect() {
        return clippingRect;
    }

    public Path getEdgePath() {
        return edgePath;
    }

    /**
     * Same render as getViewSizeImage, but clipped to edgePath as well, so only the selected area
     * is kept; the path is in view pixels and matches this view-sized canvas.
     */
    public Bitmap getViewSizeCroppedImage() {
        Bitmap finalBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(finalBitmap);
        if (bitmap != null) {

            float aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight() * 1f;
            float drawHeight = getWidth() * 1f / aspectRatio;
            float drawWidth = getWidth();
            imageRect.top = (getHeight() - drawHeight) / 2f;
            imageRect.bottom = (getHeight() - drawHeight) / 2f;
            imageRect.left = 0;
            imageRect.right = 0;
            if (drawHeight > 1f * getHeight()) {
                drawHeight = getHeight();
                drawWidth = getHeight() * 1f * aspectRatio;
                imageRect.left = (getWidth() - drawWidth) / 2f;
                imageRect.right = (getWidth() - drawWidth) / 2f;
                imageRect.top = 0;
                imageRect.bottom = 0;
            }
            clippingRect = new Rect((int) (imageRect.left), (int) (imageRect.top), (int) (drawWidth + imageRect.left), (int) (imageRect.top + drawHeight));
            canvas.clipRect(clippingRect);
            canvas.clipPath(edgePath);
            canvas.drawBitmap(bitmap, null, clippingRect, null);
        }
        return finalBitmap;
    }

    public void setOnCutTouchListener(CutTouchListener c) {
        mCutTouchListener = c;
    }

    /**
     * None when idle, Move for a whole-shape drag, Grow for an edge drag.
     */
    public enum DragState {None, Move, Grow}

    public static interface OnAreaSelectedListener {
        /**
         * rect and edgePath are in view pixels; points holds the accepted stroke samples.
         */
        void onAreaSelected(RectF rect, Path edgePath, List<Point> points);
    }

    /**
     * Recycles the source, glass and loupe bitmaps and drops the references. The bitmap given to
     * setBitmap is stored as is, so that bitmap is the one recycled here.
     */
    public void releaseBitmaps() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (glassBitmap != null) {
            glassBitmap.recycle();
            glassBitmap = null;
        }

        if (loupeBitmap != null) {
            loupeBitmap.recycle();
            loupeBitmap = null;
        }

    }

}
