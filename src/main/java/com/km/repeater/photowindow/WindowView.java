/*
 * Shows a bitmap fitted inside the view and lets the user place a window on it, either a
 * four-corner quad (the default) or a path built by ShapeFactory, with a chain of smaller copies
 * nested inside it. Touches move or reshape only the selected, outermost shape; updateQuadShapes
 * or updatePathShapes then puts each smaller copy inside its parent at the same relative place,
 * and every edit is kept within contentBounds. With animation on, onDraw zooms the window to the
 * view's width, draws the picture into it once per scale in scaleFrames, steps those scales and
 * posts another redraw, giving an endless zoom. exportGif renders one full cycle of that zoom
 * offscreen, writes it as a GIF to a media folder and announces the file by broadcast. A bitmap
 * must be set before any shapes are built, since the fitted bounds come from its aspect ratio and
 * the view's size.
 */
package com.km.repeater.photowindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.repeater.R;
import com.km.repeater.utils.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * At most one of pathShapes and quadShapes is non-null at a time: each method that builds one list
 * first clears the other, or builds only when the other is null.
 */
public class WindowView extends View {
    private Bitmap sourceBitmap;

    /**
     * Area the bitmap is drawn into, fitted by fitRectToBitmap and centred; shape fractions are
     * measured against it, and moves or resizes that would leave it are undone.
     */
    private RectF contentBounds;
    /**
     * Scales for the zoom animation, largest first; stepScales grows all of them and recycles the
     * largest.
     */
    private ArrayList<ScaleFrame> scaleFrames;

    private float animStep = 0f;
    private Context context;
    private List<Float> floatSteps=new ArrayList<>();
    /**
     * Touch position of the previous event; reset after every move, so each move applies only the
     * change since the last event.
     */
    float downX;
    float downY;


    /**
     * First and largest path shape, the only one the user moves or resizes directly.
     */
    private PathShape selectedPath;
    private List<PathShape> pathShapes;

    /**
     * First and largest quad, the only one whose corners the user edits directly.
     */
    private QuadShape selectedQuad;
    private List<QuadShape> quadShapes;
    /**
     * Set on ACTION_DOWN when the touch lands on the resize handle; only the next ACTION_DOWN
     * clears it.
     */
    private boolean resizing;
    private boolean animating=false;
    int frameIndex=0;
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * True when ACTION_DOWN lands in the middle half of the selected shape's bounds, which moves
     * the whole shape.
     */
    private boolean dragging;
    /**
     * Corner hit on ACTION_DOWN in quad mode, moved in place on each move; null when no corner was
     * hit.
     */
    PointF dragPoint;
    /**
     * Smallest scale built by initScales; stepScales gives it to each frame it appends.
     */
    private float lastScale;


    public WindowView(Context context) {
        super(context);
        this.context=context;
    }

    public WindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public WindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
    }

    public WindowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
    }
    /**
     * Does not redraw, so the change shows at the next draw; toggleAnimating also invalidates,
     * which starts the animation loop in onDraw at once.
     */
    public void setAnimating(boolean animating) {
        this.animating=animating;

    }
    public void toggleAnimating() {
        animating =!animating;
        invalidate();
    }

    /**
     * Switches to quad mode: both modes are cleared, quads are rebuilt for the new bitmap and the
     * zoom cycle restarts. Before layout getWidth and getHeight are 0, so the shapes come out
     * empty until onSizeChanged rebuilds them.
     */
    public void setSourceBitmap(Bitmap source) {
        quadShapes=null;
        selectedQuad = null;
        pathShapes=null;
        selectedPath = null;


        sourceBitmap = source;
        strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        strokePaint.setAlpha(127);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        buildQuadShapes();
        // While animating, the posted redraws already refresh the view, so an explicit invalidate
        // is needed only when still.
        if(!animating) {
            invalidate();
        }
        initScales();
    }
    /**
     * Switches to path mode with the given shape type and drops all quad state; sourceBitmap must
     * be set, since fitRectToBitmap reads its size.
     */
    public void setShapeType(int shapeType) {
        quadShapes=null;
        selectedQuad = null;
        pathShapes=null;
        selectedPath = null;
        strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        strokePaint.setAlpha(127);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        buildPathShapes(shapeType);
        if(!animating) {
            invalidate();
        }
        initScales();

    }
    /**
     * Builds six nested quads, each half the size of the last and all sharing the centre of
     * contentBounds: f takes 50, 25, 12.5, 6.25, 3.125 and 1.5625 before dropping under 1. The
     * first, half the content's width and height, becomes the selected quad.
     */
    private void buildQuadShapes() {
        selectedQuad = null;
        quadShapes = new ArrayList<QuadShape>();

        RectF parent = new RectF(0,0, getWidth(),getHeight());

        RectF cBounds = fitRectToBitmap(parent, sourceBitmap);
        Log.e("view w h",getWidth()+" "+getHeight());
        contentBounds=cBounds;
        // Touch radius of 10 dp converted to pixels.
        int touchRadius = (int) (getResources().getDisplayMetrics().density * 10);
        for (float f = 50; f >= 1; f /= 2) {
            // Halves the previous rect about its centre; the zero offsets keep it centred.
            cBounds = scaleAndOffsetRect(cBounds,0,0, 0.5f);
            QuadShape quad = new QuadShape();
            quad.setCorners(new PointF(cBounds.left,cBounds.top), new PointF(cBounds.right, cBounds.top), new PointF(cBounds.right,cBounds.bottom),new PointF(cBounds.left,cBounds.bottom));
            quad.setRadius(touchRadius);
            quadShapes.add(quad);
            if (selectedQuad == null) {
                selectedQuad = quad;
            }
        }
    }
    /**
     * Same halving as buildQuadShapes, but rects under one pixel in either dimension are skipped,
     * so fewer than six shapes can result. selectedPath is set only when null, so callers clear it
     * first, as setShapeType does.
     */
    private void buildPathShapes(int shapeType) {
        pathShapes = new ArrayList<PathShape>();
        RectF parent = new RectF(0,0, getWidth(),getHeight());
        RectF cBounds = fitRectToBitmap(parent, sourceBitmap);
        contentBounds=cBounds;
        int touchRadius = (int) (getResources().getDisplayMetrics().density * 10);
        for (float f = 50; f >= 1; f /= 2) {
            cBounds = scaleAndOffsetRect(cBounds, 0,0,0.5f);
            if(cBounds.width()<1 || cBounds.height()<1) {
                continue;
            }
            PathShape shape = new PathShape();
            // The path is built from the rect truncated to whole pixels.
            shape.setPath(ShapeFactory.createShape(shapeType, new Rect((int) cBounds.left,(int) cBounds.top,(int) cBounds.right,(int) cBounds.bottom)));
            shape.setRadius(touchRadius);
            pathShapes.add(shape);
            if (selectedPath == null) {
                selectedPath = shape;
            }
        }
    }

    /**
     * Places each smaller quad inside its parent the way the selected quad sits inside
     * contentBounds. Each selected corner becomes a fraction of the content size, and the same
     * corner of quad i is set at that fraction of quad i-1's bounds. For content (0,0,1000,800)
     * and a top-left at (250,200) the fraction is (0.25,0.25), so a parent with bounds
     * (250,200,750,600) puts the child's top-left at (375,300).
     */
    private void updateQuadShapes() {
        float scaleTopLeftX=(selectedQuad.topLeft.x- contentBounds.left)/ contentBounds.width();
        float scaleTopLeftY=(selectedQuad.topLeft.y- contentBounds.top)/ contentBounds.height();

        float scaleTopRightX=(selectedQuad.topRight.x- contentBounds.left)/ contentBounds.width();
        float scaleTopRightY=(selectedQuad.topRight.y- contentBounds.top)/ contentBounds.height();

        float scaleBottomRightX=(selectedQuad.bottomRight.x- contentBounds.left)/ contentBounds.width();
        float scaleBottomRightY=(selectedQuad.bottomRight.y- contentBounds.top)/ contentBounds.height();

        float scaleBottomLeftX=(selectedQuad.bottomLeft.x- contentBounds.left)/ contentBounds.width();
        float scaleBottomLeftY=(selectedQuad.bottomLeft.y- contentBounds.top)/ contentBounds.height();


        Log.e("scale",scaleTopLeftX+" "+scaleTopLeftY+" "+scaleTopRightX+" "+scaleTopRightY+" "+scaleBottomRightX+" "+scaleBottomRightY+" "+scaleBottomLeftX+" "+scaleBottomLeftY+" ");

        // Runs upward from 1, so each parent is set earlier in the same pass before its child
        // reads its bounds.
        for (int i=1;i<quadShapes.size();i++){

            QuadShape parentQuad=quadShapes.get(i-1);
            QuadShape shape = quadShapes.get(i);

            PointF selectedQuadTopLeft=new PointF(parentQuad.getBounds().left+parentQuad.getBounds().width()*scaleTopLeftX,parentQuad.getBounds().top+parentQuad.getBounds().height()*scaleTopLeftY);
            PointF selectedQuadTopRight=new PointF(parentQuad.getBounds().left+parentQuad.getBounds().width()*scaleTopRightX,parentQuad.getBounds().top+parentQuad.getBounds().height()*scaleTopRightY);
            PointF selectedQuadBottomRight=new PointF(parentQuad.getBounds().left+parentQuad.getBounds().width()*scaleBottomRightX,parentQuad.getBounds().top+parentQuad.getBounds().height()*scaleBottomRightY);
            PointF selectedQuadBottomLeft=new PointF(parentQuad.getBounds().left+parentQuad.getBounds().width()*scaleBottomLeftX,parentQuad.getBounds().top+parentQuad.getBounds().height()*scaleBottomLeftY);

            shape.setCorners(selectedQuadTopLeft, selectedQuadTopRight, selectedQuadBottomRight, selectedQuadBottomLeft);

        }

    }
    /**
     * Moves each smaller path, without resizing it, so its top-left sits at the fraction of its
     * parent's bounds that the selected path's top-left has within contentBounds; only the left
     * and top fractions move the shapes.
     */
    private void updatePathShapes() {

        float scaleSelectedX=(selectedPath.getBounds().left- contentBounds.left)/ contentBounds.width();
        float scaleSelectedY=(selectedPath.getBounds().top- contentBounds.top)/ contentBounds.height();
        float scaleSelectedRightX=(selectedPath.getBounds().right- contentBounds.left)/ contentBounds.width();
        float scaleSelectedRightY=(selectedPath.getBounds().top- contentBounds.top)/ contentBounds.height();
        float scaleSelectedBottomRightX=(selectedPath.getBounds().right- contentBounds.left)/ contentBounds.width();
        float scaleSelectedBottomRightY=(selectedPath.getBounds().bottom- contentBounds.top)/ contentBounds.height();
        float scaleSelectedBottomLeftX=(selectedPath.getBounds().left- contentBounds.left)/ contentBounds.width();
        float scaleSelectedBottomLeftY=(selectedPath.getBounds().bottom- contentBounds.top)/ contentBounds.height();


        Log.e("scale",scaleSelectedX+" "+scaleSelectedY+" "+scaleSelectedRightX+" "+scaleSelectedRightY+" "+scaleSelectedBottomRightX+" "+scaleSelectedBottomRightY+" "+scaleSelectedBottomLeftX+" "+scaleSelectedBottomLeftY+" ");

        for (int i=1;i<pathShapes.size();i++){

            PathShape parentPath=pathShapes.get(i-1);

            PathShape shape = pathShapes.get(i);

            // The offset is the target top-left minus the current one, so the child lands on the
            // target exactly.
            shape.getPath().offset(parentPath.getBounds().left+parentPath.getBounds().width()*scaleSelectedX-shape.getBounds().left,parentPath.getBounds().top+parentPath.getBounds().height()*scaleSelectedY-shape.getBounds().top);


            // Refreshed so the next child, which reads this shape's bounds as its parent, sees the
            // new position.
            shape.updateBounds();

        }
    }
    /**
     * Fits the bitmap's aspect ratio inside dst, centred: full width first, full height if that is
     * too tall. For a 1080 by 1920 view and a 2000 by 1000 bitmap, ar is 0.5, giving 1080 by 540,
     * placed from top 690 to 1230.
     */
    private RectF fitRectToBitmap(RectF dst, Bitmap src) {
        float ar = (float) src.getHeight() / (float) src.getWidth();
        float h = dst.width() * ar;
        float w = dst.width();
        if (h > dst.height()) {
            h = dst.height();
            w = h / ar;
        }
        RectF ret = new RectF(0,0, w,h);
        ret.offsetTo(dst.centerX() - ret.centerX(), dst.centerY() - ret.centerY());
        return ret;
    }
    /**
     * Scales bounds about its own centre, then shifts the result by fractions of the original
     * width and height.
     */
    private RectF scaleAndOffsetRect(RectF bounds, float normOffx, float normOffy, float scale) {
        RectF ret = new RectF(bounds);
        Matrix m = new Matrix();
        m.postScale(scale, scale, bounds.centerX(), bounds.centerY());
        m.mapRect(ret);
        ret.offset(normOffx * bounds.width(), normOffy * bounds.height());
        return ret;
    }
    /**
     * Draws nothing until both a bitmap and fitted bounds exist.
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (sourceBitmap == null || contentBounds == null) {
            return;
        }

        // The animation uses path shapes when they exist, otherwise quads.
        if(animating) {
            if(pathShapes!=null) {
                drawPathAnimation(c);
            } else if (quadShapes!=null){
                drawQuadAnimation(c);
            }
        } else {
            c.drawBitmap(sourceBitmap, null, contentBounds, null);
            // Each shape adds its clip without restoring, so clips intersect: shape i draws only
            // inside its own path and those of every shape before it. The second loop then
            // restores once per save.
            if (pathShapes != null) {
                for (PathShape shape : pathShapes) {
                    c.save();
                    c.clipPath(shape.getPath());
                    shape.draw(c, sourceBitmap);
                }
                for (PathShape shape : pathShapes) {
                    c.restore();
                }
            }
            if (quadShapes != null) {
                for (QuadShape shape : quadShapes) {
                    c.save();
                    c.clipPath(shape.getPath());
                    shape.draw(c, sourceBitmap);
                }
                for (QuadShape shape : quadShapes) {
                    c.restore();
                }
            }
            // Path mode shows only a handle at the bounds' bottom-right corner, where
            // handlePathTouch looks for a resize.
            if(selectedPath!=null) {
                c.drawCircle(selectedPath.getBounds().right,selectedPath.getBounds().bottom,selectedPath.radius,fillPaint);
            }
            // Quad mode outlines the selected quad and marks its four draggable corners.
            if (selectedQuad != null) {
                c.drawPath(selectedQuad.getPath(), strokePaint);
                c.drawCircle(selectedQuad.topLeft.x, selectedQuad.topLeft.y, selectedQuad.radius, fillPaint);
                c.drawCircle(selectedQuad.topRight.x, selectedQuad.topRight.y, selectedQuad.radius, fillPaint);
                c.drawCircle(selectedQuad.bottomRight.x, selectedQuad.bottomRight.y, selectedQuad.radius, fillPaint);
                c.drawCircle(selectedQuad.bottomLeft.x, selectedQuad.bottomLeft.y, selectedQuad.radius, fillPaint);
            }
        }
    }

    /**
     * Sends the event to whichever mode is active and always returns true, so the view keeps
     * receiving the rest of the gesture after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(pathShapes!=null) {
            handlePathTouch(event);
        } else if (quadShapes!=null){
            handleQuadTouch(event);

        }
        if(!animating) {
            invalidate();
        }
        return true;
    }

    /**
     * On ACTION_DOWN a touch near a corner picks that corner, and one in the middle half of the
     * bounds picks a whole-quad drag; on moves, a corner drag wins. Each move is applied, undone
     * if it breaks a limit, and the nested quads are then repositioned.
     */
    private void handleQuadTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragPoint = null;
                dragPoint = selectedQuad.hitTestPoint(event);
                // Middle half of the bounds: scaling by 0.5 about the centre trims a quarter of
                // the width and height from each side, so bounds (100,100,500,300) become
                // (200,150,400,250).
                RectF rect=new RectF(selectedQuad.getBounds());
                Matrix m = new Matrix();
                m.postScale(0.5f, 0.5f, rect.centerX(), rect.centerY());
                m.mapRect(rect);

                downX = event.getX();
                downY = event.getY();
                dragging=rect.contains(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPoint!=null) {
                    // The corner moves first and is checked afterwards. If the corner lands
                    // outside the content, or the size test keeps tooSmall true, the same delta
                    // is applied in reverse.
                    dragPoint.offset(event.getX()-downX, event.getY()-downY);
                    selectedQuad.updateBounds();
                    // Sides are measured along one axis only: top and bottom by x, left and right
                    // by y.
                    float topWidth=Math.abs(selectedQuad.topLeft.x- selectedQuad.topRight.x);
                    float bottomWidth=Math.abs(selectedQuad.bottomLeft.x- selectedQuad.bottomRight.x);

                    float leftHeight=Math.abs(selectedQuad.topLeft.y- selectedQuad.bottomLeft.y);
                    float rightHeight=Math.abs(selectedQuad.topRight.y- selectedQuad.bottomRight.y);
                    // stays true (and the move is undone) unless every side keeps more than half the bounds
                    boolean tooSmall=true;
                    // For bounds 400 wide and 300 tall, top and bottom must both exceed 200 and
                    // left and right both exceed 150.
                    if((bottomWidth>selectedQuad.getBounds().width()/2 && topWidth>selectedQuad.getBounds().width()/2)
                    && (leftHeight>selectedQuad.getBounds().height()/2 && rightHeight>selectedQuad.getBounds().height()/2))  {
                        tooSmall=false;
                    }
                    if(!contentBounds.contains(dragPoint.x,dragPoint.y) || tooSmall) {
                        dragPoint.offset(-(event.getX()-downX), -(event.getY()-downY));
                        selectedQuad.updateBounds();
                    }
                    updateQuadShapes();
                } else if (dragging) {
                    selectedQuad.bottomLeft.offset(event.getX()-downX, event.getY()-downY);
                    selectedQuad.bottomRight.offset(event.getX()-downX, event.getY()-downY);
                    selectedQuad.topRight.offset(event.getX()-downX, event.getY()-downY);
                    selectedQuad.topLeft.offset(event.getX()-downX, event.getY()-downY);
                    selectedQuad.updateBounds();
                    if(!contentBounds.contains(selectedQuad.getBounds())) {
                        selectedQuad.bottomLeft.offset(-(event.getX()-downX), -(event.getY()-downY));
                        selectedQuad.bottomRight.offset(-(event.getX()-downX), -(event.getY()-downY));
                        selectedQuad.topRight.offset(-(event.getX()-downX), -(event.getY()-downY));
                        selectedQuad.topLeft.offset(-(event.getX()-downX), -(event.getY()-downY));
                        selectedQuad.updateBounds();

                    }
                    updateQuadShapes();
                }

                // Reset after every move, handled or not, so the next delta starts from this
                // event.
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                dragPoint = null;
                dragging = false;
                break;
        }
    }

    /**
     * Path mode has no corner editing: a touch on the bottom-right handle resizes, one in the
     * middle half of the bounds drags, and dragging wins when both apply.
     */
    private void handlePathTouch(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The handle's hit area is a square of side radius centred on the bounds'
                // bottom-right corner; with radius 30 and a corner at (400,300), touches from
                // (385,285) to (415,315) count.
                RectF clickRect=new RectF(selectedPath.getBounds().right-selectedPath.radius/2,selectedPath.getBounds().bottom-selectedPath.radius/2,selectedPath.getBounds().right+selectedPath.radius/2,selectedPath.getBounds().bottom+selectedPath.radius/2);
                resizing=clickRect.contains(event.getX(), event.getY());
                RectF rect=new RectF(selectedPath.getBounds());
                Matrix m = new Matrix();
                m.postScale(0.5f, 0.5f, rect.centerX(), rect.centerY());
                m.mapRect(rect);
                downX = event.getX();
                downY = event.getY();
                dragging=rect.contains(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    selectedPath.getPath().offset(event.getX()-downX, event.getY()-downY);
                    selectedPath.updateBounds();
                    if(!contentBounds.contains(selectedPath.getBounds())) {
                        selectedPath.getPath().offset(-(event.getX()-downX), -(event.getY()-downY));
                        selectedPath.updateBounds();

                    }
                    updatePathShapes();
                } else if (resizing) {
                    Matrix mat=new Matrix();
                    // Scale factor is new size over old for each axis, keeping the larger so the
                    // shape stays in proportion. For bounds 200 by 100 and a move of (20,5), x
                    // gives 1.1 and y 1.05, so 1.1 is used.
                    float screenFX=(selectedPath.getBounds().width()+(event.getX()-downX))/selectedPath.getBounds().width();
                    float screenFY=(selectedPath.getBounds().height()+(event.getY()-downY))/selectedPath.getBounds().height();

                    float screenF;


                    if(screenFX>screenFY) {
                        screenF=screenFX;
                    } else {
                        screenF=screenFY;
                    }
                    RectF bounds= new RectF(selectedPath.getBounds());
                    // The pivot sits at the same fraction of the shape as the shape's centre has
                    // of contentBounds: a shape centred in the content scales about its own
                    // centre, one near an edge about a point near that edge.
                    float shapeScaleX=(bounds.centerX()-contentBounds.left)/ contentBounds.width();
                    float shapeScaleY=(bounds.centerY()-contentBounds.top)/ contentBounds.height();
                    mat.postScale(screenF,screenF,(bounds.left+bounds.width()*shapeScaleX),(bounds.top+bounds.height()*shapeScaleY));

                    selectedPath.getPath().transform(mat);
                    selectedPath.updateBounds();

                    if(!contentBounds.contains(selectedPath.getBounds())) {
                        // Out of bounds: scaling by 1/screenF about the same pivot undoes the
                        // resize.
                        mat.reset();
                        mat.postScale(1/screenF,1/screenF,(bounds.left+bounds.width()*shapeScaleX),(bounds.top+bounds.height()*shapeScaleY));
                        selectedPath.getPath().transform(mat);
                        selectedPath.updateBounds();

                    }
                    updatePathShapes();
                }
                downX = event.getX();
                downY = event.getY();
                break;
            // resizing stays set until the next ACTION_DOWN recomputes it.
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }
    }

    /**
     * Writes the frames as a GIF under getCameraDirectory, named by the current time in
     * milliseconds, creating the folder if needed. Every frame is recycled and the list emptied
     * whether or not the write succeeds, so the caller must not use them afterwards. Returns the
     * file path, or null when finish reports failure.
     */
    public String encodeGif(List<Bitmap> frames){
        GifEncoder gifEncoder = new GifEncoder();
        gifEncoder.setRepeat(0);
        gifEncoder.setQuality(100);


        String path = getCameraDirectory().getPath();
        Log.e("Camera Path",path);

        File f = new File(path);
        if (!f.exists()) {
           f.mkdirs();
        }

        File imgPath = new File(f, System.currentTimeMillis()+".gif");
        FileOutputStream fos =null;
        try {
            imgPath.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos = new FileOutputStream(imgPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        gifEncoder.start(fos);

        for (Bitmap bitmap:frames) {
            gifEncoder.addFrame(bitmap);
        }
        // finish is false when no stream could be opened or writing failed; no path is returned.
        boolean saved = gifEncoder.finish();

        for (Bitmap bitmap:frames) {
            bitmap.recycle();
        }
        frames.clear();
        if (!saved) {
            return null;
        }
        // Announces the new file so gallery apps can pick it up.
        broadcastNewPicture(getContext(), imgPath);
        broadcastNewPicture(getContext(),imgPath);
        return imgPath.getPath();
    }
    /**
     * Picks DCIM/Camera when it exists as a folder. Otherwise it takes the DCIM subfolder with the
     * most entries, skipping two excluded names; only a strictly larger count replaces the pick,
     * so ties keep the first folder listed and empty folders are never chosen. With no pick it
     * falls back to the public Pictures folder.
     */
    public File getCameraDirectory() {
        File defaultDCIMDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = new File(defaultDCIMDir, "Camera");
        if (file.exists() && file.isDirectory()) {
            return file;
        } else {
            File result = null;
            File[] files = defaultDCIMDir.listFiles();
            if (files != null && files.length > 0) {
                int maxFiles = 0;
                for (File f : files) {
                    if (f.isDirectory()) {
                        // Counts files and subfolders alike.
                        int totalFiles = f.listFiles().length;
                        if (totalFiles > maxFiles && !f.getName().equalsIgnoreCase(".thumbnails") && !f.getName().equalsIgnoreCase("Facebook")) {
                            result = f;
                            maxFiles = totalFiles;
                        }
                    }
                }
            }

            if (result == null) {
                result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
            return result;
        }
    }

    /**
     * Above Android M, from API 24 on, the URI is a content URI from the app's FileProvider
     * authority, since file URIs can't be handed to other apps there; the read grant lets
     * receivers open it.
     */
    private void broadcastNewPicture(final Context context, File path){
        Uri uri = Uri.fromFile(path);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(
                    context,
                    "com.km.repeater.fileprovider",
                    path);
        }
        // Sends both the platform new-picture action and the older camera action with the same
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent = new Intent("android.hardware.action.NEW_PICTURE", uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.sendBroadcast(intent);
        }
        Intent oldIntent = new Intent("com.android.camera.NEW_PICTURE", uri);
        oldIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.sendBroadcast(oldIntent);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The media scanner reads a file path; it cannot scan a content URI.
        mediaScanIntent.setData(Uri.fromFile(path));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Captures one full zoom cycle in the active mode and encodes it; quad mode is used whenever
     * there are no path shapes, so selectedQuad must exist then.
     */
    public String exportGif(boolean forward) {

        List<Bitmap> bitmaps = null;
        if(pathShapes!=null) {
            bitmaps = capturePathFrames();
        } else {
            bitmaps = captureQuadFrames(forward);
        }

        return encodeGif(bitmaps);


    }
    /**
     * Mutable holder so stepScales can grow each scale in place.
     */
    private class ScaleFrame {
        public float scale;
    }

    /**
     * Builds the starting scales: 2, then every 14th division of 2 by 1.05 while the value is
     * still at least 1/1024. The 157th division first drops below that, so frames are added at
     * divisions 14, 28 up to 154, giving 12 frames. Neighbours differ by 1.05^14, about 1.98, and
     * the last, about 0.0011, is kept in lastScale.
     */
    private void initScales() {
        scaleFrames = new ArrayList<ScaleFrame>();
        ScaleFrame f = new ScaleFrame();
        f.scale = 2f;
        lastScale=2f;
        scaleFrames.add(f);
        int count=0;
        float s = 2;
        while (s >= 1f / (1024f)) {
            s /= 1.05f;
            count++;
            if(count ==14) {
                f = new ScaleFrame();

                f.scale = s;
                scaleFrames.add(f);
                lastScale=s;
                count=0;
            }

        }

        Log.e("size",""+scaleFrames.size());
    }
    /**
     * Grows every scale by 1.05 per call. After 14 calls the first has gone from 2 to about
     * 3.9599, past the 3.9598 limit; it is dropped and a frame at lastScale appended. Each other
     * frame has by then grown to its neighbour's old value, so the list is back to its starting
     * values, up to rounding, and the cycle repeats. Returns true only on the call that recycles a
     * frame.
     */
    private boolean stepScales() {
        for (ScaleFrame f : scaleFrames) {
            f.scale *= 1.05f;
        }
        if (scaleFrames.get(0).scale > 3.9598f) {
            Log.e("scale last",scaleFrames.get(0).scale+"");
            scaleFrames.remove(0);
            ScaleFrame f = new ScaleFrame();
            f.scale = lastScale;
            scaleFrames.add(f);
            return true;
        }

        return false;
    }
    /**
     * Zooms the canvas so the selected bounds fill the view's width, centred, and clips to them.
     * The picture is drawn once behind, then once per scale frame, scaled about the centre of the
     * innermost shape, clipped to the selected path and squeezed into the selected bounds; larger
     * scales come first, so smaller copies land on top. It then steps the scales and posts the
     * next redraw after 60 ms; onDraw stops the loop once animating is false.
     */
    private void drawPathAnimation(Canvas c){
        RectF bounds=selectedPath.getBounds();
        float screenF=c.getWidth()/bounds.width();
        float leftOffset=c.getWidth()/2-bounds.centerX();
        float topOffset=c.getHeight()/2-bounds.centerY();
        int px = (int)pathShapes.get(pathShapes.size()-1).getBounds().centerX();// pixel location of the point of interest
        int py = (int)pathShapes.get(pathShapes.size()-1).getBounds().centerY();
        Log.e("center",px+" "+py);
        Path path=selectedPath.getPath();
        Log.e("screenF",""+screenF);
        c.save();
        c.translate(leftOffset,topOffset);
        // Points are scaled about the bounds' centre first and then translated, which puts that
        // centre in the middle of the view.
        c.scale(screenF, screenF,bounds.centerX(),bounds.centerY());
        c.clipRect(bounds);
        c.drawBitmap(sourceBitmap, null, contentBounds, null);

        for (int i=0;i<scaleFrames.size();i++){
            float sc=scaleFrames.get(i).scale;
            c.save();
            c.scale(sc, sc, px , py );
            c.clipPath(path);
            c.drawBitmap(sourceBitmap, null, bounds, null);
            c.restore();


        }
        c.restore();


        stepScales();

        postInvalidateDelayed(60);
    }
    /**
     * Same drawing as drawPathAnimation with the selected quad's outline as the window, redrawn
     * every 40 ms.
     */
    private void drawQuadAnimation(Canvas c) {
        RectF bounds=selectedQuad.getBounds();
        float screenF=c.getWidth()/bounds.width();
        float leftOffset=c.getWidth()/2-bounds.centerX();
        float topOffset=c.getHeight()/2-bounds.centerY();
        int px = (int)quadShapes.get(quadShapes.size()-1).getBounds().centerX();// pixel location of the point of interest
        int py = (int)quadShapes.get(quadShapes.size()-1).getBounds().centerY();
        Path path=selectedQuad.getPath();
        c.save();
        c.translate(leftOffset,topOffset);
        c.scale(screenF, screenF,bounds.centerX(),bounds.centerY());
        c.clipRect(bounds);
        c.drawBitmap(sourceBitmap, null, contentBounds, null);

        for (int i=0;i<scaleFrames.size();i++){
            float sc=scaleFrames.get(i).scale;
            c.save();
            c.scale(sc, sc, px , py );
            c.clipPath(path);
            c.drawBitmap(sourceBitmap, null, bounds, null);
            c.restore();


        }

        c.restore();
        stepScales();
        postInvalidateDelayed(40);
    }
    /**
     * Renders the quad animation into a view-sized offscreen bitmap, one frame per stepScales
     * call, after initScales restarts the cycle. stepScales returns true on its 14th call, so 14
     * frames make one loop whose end leads back to its start. initScales also resets the live
     * animation's phase.
     */
    private List<Bitmap> captureQuadFrames(boolean forward) {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);



        List<Bitmap> bitmapList=new ArrayList<>();

        RectF bounds=selectedQuad.getBounds();
        float screenF=c.getWidth()/bounds.width();
        float leftOffset=c.getWidth()/2-bounds.centerX();
        float topOffset=c.getHeight()/2-bounds.centerY();
        int px = (int)quadShapes.get(quadShapes.size()-1).getBounds().centerX();// pixel location of the point of interest
        int py = (int)quadShapes.get(quadShapes.size()-1).getBounds().centerY();
        Path path=selectedQuad.getPath();
        // The zoom below draws the selected bounds across the view's width, centred; each frame is
        // cut there, within the view.
        float frameTop = Math.max(0, c.getHeight() / 2 - bounds.height() * screenF / 2);
        // For a 1080 by 1920 view and bounds 540 by 270, screenF is 2, so the band is 540 high and
        // starts at 690.
        float frameHeight = Math.min(c.getHeight(), bounds.height() * screenF);

        initScales();

        do {
            // Clears the reused bitmap so the previous frame cannot show through transparent
            // areas.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.save();
            c.translate(leftOffset, topOffset);
            c.scale(screenF, screenF, bounds.centerX(), bounds.centerY());
            c.clipRect(bounds);
            c.drawBitmap(sourceBitmap, null, contentBounds, null);
            for (int i = 0; i < scaleFrames.size(); i++) {
                float sc = scaleFrames.get(i).scale;
                c.save();
                c.scale(sc, sc, px, py);
                c.clipPath(path);
                c.drawBitmap(sourceBitmap, null, bounds, null);
                c.restore();
            }
            c.restore();
            // A region of the mutable b is copied into a new bitmap, so later frames drawn into b
            // leave this one unchanged.
            bitmapList.add(Bitmap.createBitmap(b, 0, (int) frameTop, c.getWidth(), (int) frameHeight));
        } while (!stepScales());

        return bitmapList;


    }

    /**
     * Path-mode twin of captureQuadFrames, with the same 14-frame cycle and crop.
     */
    private List<Bitmap> capturePathFrames() {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);



        List<Bitmap> bitmapList=new ArrayList<>();

        RectF bounds=selectedPath.getBounds();
        float screenF=c.getWidth()/bounds.width();
        float leftOffset=c.getWidth()/2-bounds.centerX();
        float topOffset=c.getHeight()/2-bounds.centerY();
        int px = (int)pathShapes.get(pathShapes.size()-1).getBounds().centerX();// pixel location of the point of interest
        int py = (int)pathShapes.get(pathShapes.size()-1).getBounds().centerY();
        Path path=selectedPath.getPath();
        // The zoom below draws the selected bounds across the view's width, centred; each frame is
        // cut there, within the view.
        float frameTop = Math.max(0, c.getHeight() / 2 - bounds.height() * screenF / 2);
        float frameHeight = Math.min(c.getHeight(), bounds.height() * screenF);

        initScales();

        do {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.save();
            c.translate(leftOffset, topOffset);
            c.scale(screenF, screenF, bounds.centerX(), bounds.centerY());
            c.clipRect(bounds);
            c.drawBitmap(sourceBitmap, null, contentBounds, null);
            for (int i = 0; i < scaleFrames.size(); i++) {
                float sc = scaleFrames.get(i).scale;
                c.save();
                c.scale(sc, sc, px, py);
                c.clipPath(path);
                c.drawBitmap(sourceBitmap, null, bounds, null);
                c.restore();
            }
            c.restore();
            bitmapList.add(Bitmap.createBitmap(b, 0, (int) frameTop, c.getWidth(), (int) frameHeight));

        } while (!stepScales());

        return bitmapList;

    }

    /**
     * Returns to quad mode with fresh default quads when none exist, dropping any path shapes;
     * existing quads keep the user's edits. sourceBitmap must be set, as buildQuadShapes reads its
     * size.
     */
    public void rebuildShapes() {


        if(quadShapes==null) {
            pathShapes = null;
            selectedPath = null;
            selectedQuad=null;
            quadShapes=null;
            buildQuadShapes();
        }
        if(!animating) {
            invalidate();
        }
    }

    /**
     * contentBounds and the shapes depend on the view's size, so quads are rebuilt at their
     * defaults on each size change, discarding edits; path shapes are not rebuilt and keep their
     * old geometry.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(sourceBitmap!=null&& pathShapes==null) {

            buildQuadShapes();

        }
    }
}
