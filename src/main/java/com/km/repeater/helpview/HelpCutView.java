/*
 * Plays a looping tutorial that traces a cut outline over a sample image. onDraw fits the image
 * into the view. On the first draw after initResources or reattachment, it scales the guide
 * coordinates to the drawn image and posts a runnable that fires every 100 ms. While showAnimation
 * is true, each tick advances step: step 0 starts the path at the first guide point, later steps
 * extend it, and the step equal to the guide count closes it, hands it to the listener and resets,
 * so the next tick starts over. initResources must run before the animation is shown, because the
 * stroke methods need the path it creates.
 */
package com.km.repeater.helpview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.km.repeater.R;
import com.km.repeater.common.BitmapHolder;

import java.util.ArrayList;
import java.util.List;

public class HelpCutView extends View {

    private Paint bgPaint = new Paint();
    private Bitmap bitmap;
    /**
     * Offset of the drawn image inside the view: onDraw sets left and top to the centering
     * offsets, and sets right and bottom to those same values.
     */
    public RectF imageBounds = new RectF();
    private OnCutListener actionListener;
    /**
     * Points of the current stroke in guide coordinates, passed to the listener with the path;
     * cleared when a new stroke starts.
     */
    private List<Point> points = new ArrayList<Point>();
    private Paint strokePaint = new Paint();
    PointF firstPoint = new PointF();
    /**
     * Holds the stroke's first point in view pixels; finishStroke draws the closing line back to
     * it.
     */
    PointF currentPoint = new PointF();
    private RectF pathBounds = new RectF();
    /**
     * Where the image was last drawn, in view pixels; guide points are mapped into it, and later
     * drawing is clipped to it.
     */
    public Rect drawRect;
    private boolean showAnimation;

    /**
     * Only this constructor sets a black background.
     */
    public HelpCutView(Context context) {
        this(context, null);
        setBackgroundColor(Color.BLACK);
    }

    public HelpCutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HelpCutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Created on the thread that builds the view and runs animationRunnable there.
     */
    private Handler handler = new Handler();
    /**
     * 30dp converted to pixels and truncated; a display density of 3.0 gives 90.
     */
    public float strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

    /**
     * Yellow at alpha 0x99, used by applyStrokeWidth for the solid highlight stroke.
     */
    public final int highlightColor = Color.argb(0x99, 0xff, 0xff, 0);
    private Path path;
    private float lastX;
    private float lastY;
    private int paintColor = 0;
    /**
     * True until onDraw has posted the animation runnable; initResources and onDetachedFromWindow
     * set it again, so the next draw posts it anew.
     */
    private boolean firstDraw = true;

    /**
     * 初始化资源
     */
    public void initResources() {
        // Runs only when the image or path is missing, so repeated calls keep the current path and
        // animation state.
        if (bitmap == null || path == null) {
            firstDraw = true;
            GuidePoints.defaultSize = (int) strokeWidth;
            paintColor = highlightColor;
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.help_cut_orignal);
            // 禁用硬件加速。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            path = new Path();
            // Starts with the dashed white 8px outline style, the same values applyDashedStyle
            // sets.
            strokePaint.setStrokeWidth(8);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 25}, 0));
            strokePaint.setColor(Color.WHITE);
            invalidate();
        }

    }

    public void setOnActionListener(OnCutListener listener) {
        this.actionListener = listener;
    }

    // >>>>>>>>>>>>>>>>>>>>>>显示图片属性>>>>>>>>>>>>>>>>>>>>>>>>>>

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            // The image is first fitted to the view's width; if that makes it taller than the
            // view, it is fitted to the height instead and centered on the other axis. A 480x640
            // image draws at 0,240 to 1080,1680 in a 1080x1920 view, and at 90,0 to 990,1200 in a
            // 1080x1200 view.
            float aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight() * 1f;
            float drawHeight = getWidth() * 1f / aspectRatio;
            float drawWidth = getWidth();
            imageBounds.top = (getHeight() - drawHeight) / 2;
            imageBounds.bottom = (getHeight() - drawHeight) / 2;
            imageBounds.left = 0;
            imageBounds.right = 0;
            if (drawHeight > getHeight() * 1f) {
                drawHeight = getHeight();
                drawWidth = getHeight() * 1f * aspectRatio;
                imageBounds.left = (getWidth() - drawWidth) / 2;
                imageBounds.right = (getWidth() - drawWidth) / 2;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
            }
            drawRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + drawWidth),
                    (int) (imageBounds.top + drawHeight));
            // 绘制图片的大小
            canvas.drawBitmap(bitmap, null, drawRect, null);
            bgPaint.setColor(0xff0000ff);

        }
        if (drawRect != null && drawRect.width() > 10) {// 防止抠出多余的触边框线条
            canvas.clipRect(drawRect);
        }
        if (path != null && strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
        if (firstDraw && drawRect != null) {//插入移动的笔画
            // Guide points lie in a space 480 units wide, so a 1080px-wide image gives scale 2.25.
            // The scale is computed only here, on the draw that posts the runnable.
            scale = drawRect.width() / 480f;
            // Posted once per attachment. The runnable then reposts itself every 100 ms until the
            // view leaves its window, advancing only while showAnimation is true.
            handler.post(animationRunnable);
            firstDraw = false;
        }
    }

    private int step = -1;
    private float scale = 0;

    public void finishStroke() {
        // The path is reset after the listener has had the drawn outline. Areas of 10px or less on
        // either side show a message instead of calling the listener, which must already be set.
        if (path != null && !path.isEmpty()) {
            // Closes the outline back to the first point: a path from (100,100) through (300,100)
            // to (300,300) gets a final side to (100,100).
            path.lineTo(currentPoint.x, currentPoint.y);
            path.close();
            path.computeBounds(pathBounds, false);
            // With step at -1, the next tick's increment restarts the animation at step 0.
            step = -1;
            if (pathBounds.width() > 10 && pathBounds.height() > 10) {
                actionListener.onCut(pathBounds, path, points);
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.msg_select_some_Area), Toast.LENGTH_SHORT).show();
            }
            path.reset();
        } else {
            // 出错的画
            Toast.makeText(getContext(), getContext().getString(R.string.msg_select_some_Area), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Begins a stroke at a guide point, mapped into view pixels as x * scale + drawRect.left, and
     * likewise for y. With scale 2.25 and drawRect at 0,240, guide point (100,100) lands at (225,
     * 465). If the path is not empty, the point only extends it.
     */
    private void startStroke(final float x, final float y) {
        if (!path.isEmpty()) {
            extendStroke(x, y);
        } else {
            points.clear();
            points.add(new Point((int) (x), (int) (y)));
            path.reset();

            path.moveTo(x * scale + drawRect.left, y * scale + drawRect.top);
            lastX = x * scale + drawRect.left;
            lastY = y * scale + drawRect.top;
            // 第一个点
            currentPoint.x = lastX;
            currentPoint.y = lastY;
        }
    }

    private void extendStroke(final float x, final float y) {
        // Moves under 4 view pixels on both axes are skipped. Points are kept in guide
        // coordinates, while the path uses view coordinates.
        float dx = Math.abs(x * scale + drawRect.left - lastX);
        float dy = Math.abs(y * scale + drawRect.top - lastY);
        if (dx >= 4 || dy >= 4) {
            path.lineTo(x * scale + drawRect.left, y * scale + drawRect.top);
            lastX = x * scale + drawRect.left;
            lastY = y * scale + drawRect.top;
            points.add(new Point((int) (x), (int) (y)));
        }
    }

    private Runnable animationRunnable = new Runnable() {

        @Override
        public void run() {
            // The repost below happens even while paused, so setShowAnimation(true) resumes on the
            // next 100 ms tick without a new post.
            if (showAnimation) {
                HelpCutView.this.step++;
                advanceAnimation();
            }

            handler.postDelayed(animationRunnable, 100);

        }
    };

    // Off its window the view stops its animation; the next draw once back starts it again.
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(animationRunnable);
        firstDraw = true;
        super.onDetachedFromWindow();
    }

    // Touch input is ignored; the stroke is drawn by the animation.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Replaces the image; the next draw fits drawRect to it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Expects step to be from 0 to the guide count. invalidate then redraws, so each new segment
     * shows at once.
     */
    public void advanceAnimation() {
        if (step == 0) {
            startStroke(GuidePoints.guidePoints[step][0], GuidePoints.guidePoints[step][1]);
        } else if (step == GuidePoints.guidePoints.length) {
            finishStroke();
        } else {
            extendStroke(GuidePoints.guidePoints[step][0], GuidePoints.guidePoints[step][1]);

        }
        invalidate();
    }

    /**
     * Drops the current outline and resets step, so the next running tick starts over from the
     * first guide point.
     */
    public void clearPath() {
        if (path != null) {
            path.reset();
        }
        step = -1;
    }

    /**
     * Switches the stroke to a solid highlight 30dp wide in pixels and publishes that width as an
     * int to BitmapHolder.strokeWidth; applyDashedStyle switches back.
     */
    public void applyStrokeWidth() {
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        BitmapHolder.strokeWidth = (int) strokeWidth;
        paintColor = highlightColor;
        strokePaint.setColor(paintColor);
        strokePaint.setPathEffect(null);
        strokePaint.setStrokeWidth(strokeWidth);

    }

    /**
     * Restores the dashed white 8px outline that initResources sets up.
     */
    public void applyDashedStyle() {
        strokePaint.setStrokeWidth(8);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 25}, 0));
        strokePaint.setColor(Color.WHITE);
    }

    /**
     * Receives the closed outline: its bounds and path in view pixels, and its points in guide
     * coordinates. The path is reset right after onCut returns, so a listener that needs it later
     * must copy it.
     */
    public interface OnCutListener {
        void onCut(RectF clipRect, Path path, List<Point> points);
    }

    /**
     * Pauses or resumes stepping; while the view is attached, the runnable keeps being posted
     * either way.
     */
    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }

}
