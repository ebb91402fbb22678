/*
 * Displays an image that the user erases or restores with finger strokes, showing a magnifying
 * loupe while a stroke is drawn, and pans, pinches and rotates the image in zoom mode. Touches go
 * through startStroke, extendStroke and finishStroke. Finishing a stroke bakes the stroke list
 * into new bitmaps for the static sourceBitmap, for BitmapHolder.originalBitmap and, when one
 * exists, for FlipCache.bitmap, then pushes the result onto HistoryManager and clears the list;
 * undo and redo swap those same shared slots. setImages must run after the view has a size, since
 * fitting reads getWidth and getHeight, and the LoadListener is told once that a size exists. The
 * shared bitmaps are recycled on detach, in release and in recycleBitmaps.
 */
package com.km.repeater.advanceedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.repeater.R;
import com.km.repeater.common.BitmapHolder;
import com.km.repeater.effects.FlipCache;
import com.km.repeater.listeners.LoadListener;
import com.km.repeater.model.Stroke;
import com.km.repeater.utils.BitmapLoader;
import com.km.repeater.utils.HistoryManager;
import com.km.repeater.utils.Prefs;
import com.km.repeater.utils.RotationGestureDetector;
import com.km.repeater.utils.ScaleGestureDetector;

import java.util.ArrayList;

/**
 * 
 * Custom View Class, Acts as Canvas of the App
 * 
 * 
 */
public class EraseView extends View implements RotationGestureDetector.RotationListener,
		ScaleGestureDetector.ScaleListener {
	/**
	 * Static, so every EraseView instance shares it. It is replaced by each finished stroke, undo,
	 * redo, setImages and setEffectBitmap.
	 */
	private static Bitmap sourceBitmap;
	/**
	 * When true, strokes paint opaque #e5e5e5 with normal blending; when false, they clear pixels
	 * to transparent.
	 */
	boolean maskMode;
	/**
	 * Uses SRC_IN, so overlay pixels appear only where pixels are already drawn underneath.
	 */
	Paint overlayPaint;
	private Context context;
	private int screenWidth;
	private int brushSize = 50;
	private Paint erasePaint;
	private Paint backgroundPaint;
	private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	private int strokeType = 0;
	private RotationGestureDetector rotationDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * loupeBitmap is the offscreen square the loupe is built in each frame; glassBitmap is drawn
	 * over it as a frame.
	 */
	private Bitmap loupeBitmap, glassBitmap;
	/**
	 * loupeRect is the loupe's place on screen, loupeSourceRect has the same size at the origin as
	 * the loupe bitmap's bounds, and loupeDestRect is the region of the image being magnified.
	 */
	private Rect loupeSourceRect, loupeDestRect, loupeRect;
	private Canvas loupeCanvas;
	private boolean leftSide = true;
	/**
	 * The touch point mapped back into unzoomed, unrotated, unpanned image coordinates by
	 * getExactTouchPoint.
	 */
	private float eraseX, eraseY;
	public boolean zoomMode = false, dirty = false;
	private boolean effectMode = false;
	/**
	 * rotationAngle is the committed angle, and rotationDelta is the part added by a rotation
	 * gesture still in progress; it is folded into rotationAngle when the finger lifts.
	 */
	private float zoomScale = 1.0f, rotationAngle = 0.0f,
			rotationDelta = 0.0f, panX = 0.0f, panY = 0.0f;
	private Path currentPath;
	private Paint fillPaint;
	private boolean drawing = false;
	/**
	 * The current stroke in doubled image coordinates, drawn inside the loupe.
	 */
	private Path cursorPath;
	private boolean edited = false;
	private float touchX, touchY, magnification = 1.0f;
	private Bitmap overlayBitmap;
	private HistoryManager history;
	private float lastX, lastY;
	private LoadListener listener;
	int pointerCount = 0;
	private float xTranslate, yTranslate, scale;
	public boolean autoMode=false;
	/**
	 * One-finger pan state. The start point moves to each new event, so each move adds only the
	 * step since the last event.
	 */
	private float dragStartX=0,dragStartY=0,dragDeltaX=0,dragDeltaY=0;
	private boolean dragging=false;
	
	/**
	 * Constructor
	 */
	public EraseView(Context context) {
		super(context);
		this.context =context;
		initView(context);
		rotationDetector = new RotationGestureDetector(this);
		scaleDetector = new ScaleGestureDetector(this);
	}

	/**
	 * Constructor
	 */
	public EraseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context =context;
		initView(context);
		rotationDetector = new RotationGestureDetector(this);
		scaleDetector = new ScaleGestureDetector(this);
	}

	/**
	 * Constructor
	 */
	public EraseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context =context;
		initView(context);
		rotationDetector = new RotationGestureDetector(this);
		scaleDetector = new ScaleGestureDetector(this);
	}

	/**
	 * Update Listener
	 * 
	 * @param val
	 */
	public void setLoadListener(LoadListener val) {
		listener = val;
	}

	/**
	 * Init method Loupe Initialization, paints initialization
	 */
	@SuppressLint("NewApi")
	private void initView(Context context) {
		// The screen width sets the loupe size. For example, a 1080 px wide screen gives a 520 by
		// 520 loupe.
		screenWidth = context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		history=new HistoryManager(getContext());
		this.context=context;
		currentPath = new Path();
		cursorPath = new Path();
		erasePaint = new Paint();
		erasePaint.setAntiAlias(true);
		erasePaint.setDither(true);
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeJoin(Paint.Join.ROUND);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		erasePaint.setStrokeWidth(brushSize);
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		erasePaint.setColor(Color.TRANSPARENT);
		setMaskMode(false);
		// A software layer lets the CLEAR and SRC_IN modes act on this view's own pixels while
		// strokes and the overlay are drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLACK);
		glassBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.glass);
		loupeDestRect = new Rect();
		loupeRect = new Rect(0, 0, screenWidth / 2 - 20, screenWidth / 2 - 20);
		loupeSourceRect = new Rect(0, 0, loupeRect.width(), loupeRect.height());
		loupeBitmap = Bitmap.createBitmap(loupeRect.width(), loupeRect.height(),
				Bitmap.Config.ARGB_8888);
		loupeCanvas = new Canvas(loupeBitmap);

		Bitmap tr_tile = BitmapFactory.decodeResource(getResources(),
				R.drawable.tr_tile);
		backgroundPaint = new Paint();
		// A preference value of 0 selects the repeating tr_tile pattern behind the loupe; any
		// other value is used as a solid colour.
		if (Prefs.getEditBackgroundColor(context) == 0)
			backgroundPaint.setShader(new BitmapShader(tr_tile,
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		else
			backgroundPaint
					.setColor(Prefs.getEditBackgroundColor(getContext()));

		overlayPaint = new Paint();
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	/**
	 * Mask Mode
	 * 
	 * @param value
	 */
	public void setMaskMode(boolean value) {
		maskMode = value;
		// Restore mode paints with a normal source-over grey, so the SRC_IN overlay shows again
		// wherever the grey is drawn. Erase mode clears pixels and drops any mask filter.
		if (maskMode) {
			erasePaint.setXfermode(null);
			erasePaint.setColor(Color.parseColor("#e5e5e5"));
		} else {

			erasePaint
					.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			erasePaint.setColor(Color.TRANSPARENT);
			erasePaint.setMaskFilter(null);
		}
	}

	/**
	 * Add (restore) mode: strokes paint the mask back in mask mode, so the overlay, drawn SRC_IN,
	 * shows its original pixels there again.
	 */
	public void setAddMode(boolean value) {
		setMaskMode(value);
	}

	/**
	 * Turns the restore brush back into the eraser.
	 */
	public void resetAdder() {
		setAddMode(false);
	}

	/**
	 * Notifies the load listener once, as soon as the view has a size
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The listener is set to null after it fires, so it is called at most once, on the first
		// non-zero size after it was set.
		if (w > 0 && h > 0) {
			if (listener != null) {
				listener.onLoadFinished();
				listener = null;
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Set Brush Size
	 * 
	 * @param value
	 */
	public void setBrushSize(int value) {
		brushSize = value;
	}

	/**
	 * Perform Drawing operation for drawing View
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Outside zoom mode, only the image and overlay use the pan, zoom and rotation transform,
		// while strokes stay in raw screen coordinates, matching the touch coordinates they were
		// recorded in.
		if(!zoomMode && sourceBitmap!=null && !sourceBitmap.isRecycled())
		{
			canvas.save();
	        canvas.translate(panX, panY);
	        canvas.scale(zoomScale, zoomScale, canvas.getWidth() / 2, canvas.getHeight() / 2);
	        canvas.rotate(rotationAngle + rotationDelta, canvas.getWidth()
	                / 2, canvas.getHeight() / 2);
	        canvas.drawBitmap(sourceBitmap, 0, 0, null);
	        canvas.restore();
	        
	        canvas.save();
	        canvas.translate(0, 0);
	        canvas.scale(1f, 1f, canvas.getWidth() / 2, canvas.getHeight() / 2);
	        canvas.rotate(0, canvas.getWidth()
	                / 2, canvas.getHeight() / 2);

	        // Draw strokes on canvas
	        for (Stroke s : strokes) {
	            s.draw(canvas);
	        }

	        // Picks up the latest setBrushSize value, since the live path is drawn with the shared
	        // erasePaint.
	        erasePaint.setStrokeWidth(brushSize);
	        canvas.drawPath(currentPath, erasePaint);
	        if(overlayBitmap!=null)
	        {
	        	canvas.save();
	        	canvas.translate(panX, panY);
	 	        canvas.scale(zoomScale, zoomScale, canvas.getWidth() / 2, canvas.getHeight() / 2);
	 	        canvas.rotate(rotationAngle + rotationDelta, canvas.getWidth()
	 	                / 2, canvas.getHeight() / 2);
	 	        canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
	 	        canvas.restore();
	        }
	        
	        canvas.restore();
		}
		else if (sourceBitmap!=null && !sourceBitmap.isRecycled() && zoomMode) {
			canvas.save();
			canvas.translate(panX, panY);
			canvas.scale(zoomScale, zoomScale, canvas.getWidth() / 2,
					canvas.getHeight() / 2);
			canvas.rotate(rotationAngle + rotationDelta, canvas.getWidth() / 2,
					canvas.getHeight() / 2);
			canvas.drawBitmap(sourceBitmap, 0, 0, null);
		
			
			for (Stroke s : strokes) {
				s.draw(canvas);
			}

			erasePaint.setStrokeWidth(brushSize);
			canvas.drawPath(currentPath, erasePaint);

			drawOverlay(canvas);
			canvas.restore();
		} 
		
		// The loupe draws only while a stroke is in progress with the magnify preference on, and
		// never in zoom mode.
		if (drawing && !zoomMode) {
			getExactTouchPoint();
			drawBrushCursor(canvas);
		}

		super.onDraw(canvas);
	}

	/**
	 * Draw Overlay on Canvas
	 * 
	 * @param canvas
	 */
	private void drawOverlay(Canvas canvas) {
		if (overlayBitmap != null)
			canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
	}

	/**
	 * Draw Loupe
	 * 
	 * @param canvas
	 */
	public void drawBrushCursor(Canvas canvas) {
		// A left edge of 0 means the loupe has not been placed yet. It starts 20 px from the left
		// edge, centred vertically.
		if (loupeRect.left == 0)
			loupeRect.offsetTo(20, canvas.getHeight() / 2 - loupeRect.height()
					/ 2);

		// leftSide is true when the loupe sits on the right half. For example, with a 1080 px view
		// and a 520 px loupe at the left, it spans 20 to 540, so 540 < 540 is false and leftSide
		// is false. A finger entering the loupe then moves it to 540 to 1060, the opposite side.
		if (getWidth() / 2 < loupeRect.right)
			leftSide = true;
		else {
			if (getWidth() / 2 > loupeRect.left)
				leftSide = false;
		}
		if (loupeRect.contains((int) touchX, (int) touchY) && leftSide)
			loupeRect.offsetTo(20, canvas.getHeight() / 2 - loupeRect.height()
					/ 2);

		if (loupeRect.contains((int) touchX, (int) touchY) && !leftSide)
			loupeRect.offsetTo(canvas.getWidth() - (loupeRect.width() + 20),
					canvas.getHeight() / 2 - loupeRect.height() / 2);

		// With a 520 px loupe and magnification 1, halfWidth is 130. That copies a 260 px square
		// around the erase point into the 520 px loupe, a 2x enlargement.
		int halfWidth = (int) (loupeRect.width() / 4 * magnification);
		loupeDestRect = new Rect((int) eraseX - halfWidth,
				(int) eraseY - halfWidth, (int) eraseX + halfWidth,
				(int) eraseY + halfWidth);

		Paint clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		Path loupePath = new Path();
		loupePath.addCircle(loupeSourceRect.centerX(),
				loupeSourceRect.centerY(), loupeSourceRect.width() / 2,
				Path.Direction.CW);
		loupeCanvas.clipPath(loupePath);
		// The opaque circle followed by the SRC_IN image leaves the image only inside the circle.
		loupeCanvas.drawCircle(loupeSourceRect.centerX(),
				loupeSourceRect.centerY(), loupeSourceRect.width() / 2,
				clearPaint);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		loupeCanvas.drawBitmap(sourceBitmap, loupeDestRect, loupeSourceRect,
				clearPaint);

		Paint eraseCursorPaint = new Paint(erasePaint);

		// Doubling matches the 2x enlargement from loupeDestRect to loupeSourceRect when
		// magnification is 1.
		float mappedX = eraseX * 2;
		float mappedY = eraseY * 2;

		eraseCursorPaint.setStrokeWidth((brushSize * (1f / magnification) * 2)
				/ zoomScale);
		if (cursorPath.isEmpty()) {
			cursorPath.moveTo(mappedX, mappedY);
		} else {
			cursorPath.lineTo(mappedX, mappedY);
		}

		// The offsets move the current point to the loupe centre for drawing, then move it back,
		// so the next frame extends the path from doubled image coordinates.
		cursorPath.offset(-mappedX, -mappedY);
		cursorPath.offset(loupeRect.width() / 2, loupeRect.width() / 2);
		loupeCanvas.drawPath(cursorPath, eraseCursorPaint);
		cursorPath.offset(-(loupeRect.width() / 2), -(loupeRect.width() / 2));
		cursorPath.offset(mappedX, mappedY);

		if (overlayBitmap != null)
			loupeCanvas.drawBitmap(overlayBitmap, loupeDestRect, loupeSourceRect,
					overlayPaint);

		// The glass frame is scaled onto the loupe bounds. The loupe is then drawn over a
		// backgroundPaint circle and rotated to match the image on screen.
		loupeCanvas.drawBitmap(glassBitmap, null, loupeSourceRect, null);
		canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(),
				loupeRect.width() / 2, backgroundPaint);
		canvas.save();
		canvas.rotate(rotationAngle + rotationDelta, loupeRect.centerX(),
				loupeRect.centerY());
		canvas.drawBitmap(loupeBitmap, null, loupeRect, null);
		canvas.restore();
	}

	/**
	 * Get Transformed Tocuh Points
	 */
	private void getExactTouchPoint() {
		// Undoes the onDraw transform: subtract the pan, rotate by 360 minus the angle, and scale
		// by 1/zoomScale, each about the view centre. For example, with zoomScale 2, no pan or
		// rotation and a 400 px wide view, touch x 300 maps to 200 + (300 - 200) / 2 = 250.
		eraseX = touchX - panX;
		eraseY = touchY - panY;

		Matrix m = new Matrix();
		m.postRotate(360 - (rotationAngle + rotationDelta), getWidth() / 2,
				getHeight() / 2);
		m.postScale(1 / zoomScale, 1 / zoomScale, getWidth() / 2,
				getHeight() / 2);

		float point[] = { eraseX, eraseY };
		m.mapPoints(point);

		eraseX = point[0];
		eraseY = point[1];
	}

	/**
	 * Start a new Stroke at touch point
	 * 
	 * @param x
	 * @param y
	 */
	private void startStroke(float x, float y) {
		currentPath.reset();
		currentPath.moveTo(x, y);
		lastX = x;
		lastY = y;
		// Clearing the cursor path makes each stroke start a fresh trail in the loupe.
		cursorPath.reset();
	}

	/**
	 * Extend Current Path at touch points
	 * 
	 * @param x
	 * @param y
	 */
	private void extendStroke(float x, float y) {
		currentPath.lineTo(x, y);
		lastX = x;
		lastY = y;
	}

	/**
	 * Finishes Stroke, Saves Current Stroke and update History Manager
	 */
	private void finishStroke() {

		// The closing segment gives a tap with no movement something to draw.
		currentPath.lineTo(lastX, lastY);
		strokes.add(new Stroke(currentPath, brushSize, strokeType, erasePaint));
		// The stroke now lives only in the list, so the live path adds nothing to the bakes below.
		currentPath = new Path();
		
		// All three bakes read the stroke list, so they must run before strokes.clear(); each
		// finished stroke becomes one history entry.
		sourceBitmap=getErasedBitmap();
		// getOriginalErasedBitmap reads BitmapHolder.originalBitmap, so setImages must have run before
		// the first stroke finishes.
		BitmapHolder.originalBitmap=getOriginalErasedBitmap();
		
		// The flip cache is baked only when one already exists. Its bake draws the strokes without
		// the overlay.
		if(FlipCache.bitmap!=null)
		{
			FlipCache.bitmap=getFlippedErasedBitmap();
		}
		
		System.gc();
		
		
		
		history.add(sourceBitmap);
				
		strokes.clear();
 
		invalidate();
		cursorPath.reset();
	}

	/**
	 * Perform Touch Events on Cancvas for drawing and panning
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		pointerCount = event.getPointerCount();
		// Effect mode ignores touches but still consumes them by returning true.
		if (!isZoomMode() && !isEffectMode()) {
			edited = true;
			touchX = event.getX();
			touchY = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(touchX, touchY);
				if (Prefs.isMagnifyOnAdvanceEdit(getContext()))
					drawing = true;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				extendStroke(touchX, touchY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				drawing = false;
				finishStroke();
				break;
			}
		} else if (isZoomMode() && !isEffectMode()) {
			// Both detectors see every event before the one-finger pan handling below.
			rotationDetector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);
						
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				rotationDelta = 0;
				if (pointerCount > 1) {
					
				}
				else
				{
					moveCanvas(event);
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				pointerCount = event.getPointerCount();
				if (pointerCount > 1) {
					
				}
				else
				{
					moveCanvas(event);
				}
								
				break;
			case MotionEvent.ACTION_UP:
				dragStartX=0;
				dragStartY=0;
				// Lifting the finger commits the gesture's rotation into the stored angle.
				rotationAngle += rotationDelta;
				rotationDelta = 0;
				break;
			}
		}

		return true;
	}

	/**
	 * Perform Undo Operation
	 */
	public void undo() {
		// The restored bitmap fills all three shared slots, so the next stroke bakes onto it.
		if (history.canUndo()) {
			Bitmap bmp = history.undo();
			if (bmp != null) {
				sourceBitmap = bmp;
				BitmapHolder.originalBitmap=sourceBitmap;
				FlipCache.bitmap=sourceBitmap;
				System.gc();
			}

			invalidate();
		}

	}

	/**
	 * Perform Redo Operation
	 */
	public void redo() {
		// Redo fills the same three shared slots as undo.
		if (history.canRedo()) {
			Bitmap bmp = history.redo();
			if (bmp != null) 
			{
				sourceBitmap = bmp;
				BitmapHolder.originalBitmap=sourceBitmap;
				FlipCache.bitmap=sourceBitmap;
				System.gc();
			}

			invalidate();

		}

	}

	/**
	 * Set Images for Processing
	 * 
	 * @param source
	 * @param overlay
	 */
	public void setImages(Bitmap source, Bitmap overlay) {
		// Both bitmaps are fitted to the view's current size, so this needs a laid-out view. The
		// fitted source also becomes the first history entry.
		overlayBitmap = overlay;
		sourceBitmap = source;
		sourceBitmap=BitmapLoader.fit(sourceBitmap, getWidth(), getHeight());
		if (overlayBitmap != null)
			overlayBitmap=BitmapLoader.fit(overlayBitmap, getWidth(), getHeight());
		fitToView();
		
		BitmapHolder.currentBitmap=sourceBitmap;
		BitmapHolder.originalBitmap=sourceBitmap;
		
		history.add(sourceBitmap);
		invalidate();
	}

	/**
	 * Perform Cleanup On View Exit
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Recycling the static source leaves other instances with a recycled bitmap; onDraw skips
		// drawing while it is recycled.
		if(sourceBitmap!=null)
		{
			sourceBitmap.recycle();
		}
		
		if(BitmapHolder.originalBitmap!=null)
		{
			BitmapHolder.originalBitmap.recycle();
			BitmapHolder.originalBitmap=null;
			
		}
		
		if(BitmapHolder.currentBitmap!=null)
		{
			BitmapHolder.currentBitmap.recycle();
			BitmapHolder.currentBitmap=null;
			
		}
		
		System.gc();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public float getYTranslate() {
		return yTranslate;
	}

	public float getXTranslate() {
		return xTranslate;
	}

	public float getScale() {
		return scale;
	}
 
	private void moveCanvas(MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragStartX=event.getX();
			dragStartY=event.getY();
			dragging=true;
			break;
		case MotionEvent.ACTION_MOVE:
			if(dragging)
			{
				dragDeltaX=event.getX() - dragStartX;
				dragDeltaY=event.getY() - dragStartY;
				panX+=dragDeltaX;
				panY+=dragDeltaY;
				dragStartX=event.getX();
				dragStartY=event.getY();
				invalidate();
			}
			
			break;
		case MotionEvent.ACTION_UP:
			dragStartX=0;
			dragStartY=0;
			dragDeltaX=0;
			dragDeltaY=0;
			dragging=false;
			break;
		}
	}
	
	private void setScaleFactor(float scaleFactor) {
		// Ending any drag keeps a pinch from also panning the image.
		dragging=false;
		this.zoomScale = scaleFactor;
	}

	@Override
	public void onScale(ScaleGestureDetector detector) {
		if (isZoomMode()) {
			setScaleFactor(detector.getScaleFactor());
			invalidate();
		}
	}

	@Override
	public void onRotation(RotationGestureDetector detector) {
		if (isZoomMode()) {
			dragging=false;
			rotationDelta = detector.getRotation();
			invalidate();
		}
	}

	/**
	 * Releases the history and all shared bitmaps
	 */
	public void release() {
		// Unlike onDetachedFromWindow, this also releases the history and recycles the flip cache.
		history.release(context);
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		
		if(BitmapHolder.originalBitmap!=null)
		{
			BitmapHolder.originalBitmap.recycle();
			BitmapHolder.originalBitmap=null;
			
		}
		
		if(BitmapHolder.currentBitmap!=null)
		{
			BitmapHolder.currentBitmap.recycle();
			BitmapHolder.currentBitmap=null;
			
		}
		
		if(FlipCache.bitmap!=null)
		{
			FlipCache.bitmap.recycle();
			FlipCache.bitmap=null;
		}
		
		
		System.gc();
	}

	/**
	 * Generate Eraser Bitmap Generates a bitmap with eraser applied
	 * 
	 * @return
	 */
	public Bitmap getErasedBitmap() {
		// Bakes the strokes at view size in ARGB_4444. Each path is mapped into image space with
		// the committed angle, the pan and 1/zoomScale, and the stroke width is divided by
		// zoomScale, so a 50 px brush at zoom 2 clears 25 image pixels. The width is restored at
		// the end.
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_4444);
		Canvas cnvs = new Canvas(bmp);

		if (!sourceBitmap.isRecycled())
			cnvs.drawBitmap(sourceBitmap, 0, 0, null);

		for (Stroke s : strokes) {
			Path mPath = s.getPath();
			erasePaint.setStrokeWidth(s.getStrokeWidth() * (1 / zoomScale));
			mPath = transformPath(mPath, 360 - rotationAngle, -panX, -panY,
					1 / zoomScale, cnvs.getWidth() / 2, cnvs.getHeight() / 2);
			cnvs.drawPath(mPath, erasePaint);
		}
		erasePaint.setStrokeWidth(brushSize * (1 / zoomScale));
		Path p = transformPath(currentPath, 360 - rotationAngle, -panX, -panY,
				1 / zoomScale, cnvs.getWidth() / 2, cnvs.getHeight() / 2);
		cnvs.drawPath(p, erasePaint);
		erasePaint.setStrokeWidth(brushSize);
		drawOverlay(cnvs);
		return bmp;
	}

	private Path transformPath(Path mPath, float rotate, float tx, float ty,
			float scale, float cx, float cy) {
		// Changes the given path in place and returns that same object.
		mPath.offset(tx, ty, mPath);
		Matrix m = new Matrix();
		m.postRotate(rotate, cx, cy);
		m.postScale(scale, scale, cx, cy);
		mPath.transform(m);
		return mPath;

	}

	public float getRotationAngle() {
		return rotationAngle;
	}

	public boolean isZoomMode() {
		return zoomMode;
	}

	public void setZoom(boolean isZoom) {
		zoomMode = isZoom;
		invalidate();
	}

	public void setAutoMode(boolean isAuto) {
		autoMode = isAuto;
		
	}
	
	public void recycleBitmaps() {
		if (glassBitmap != null)
			glassBitmap.recycle();
		if (loupeBitmap != null)
			loupeBitmap.recycle();

		if (sourceBitmap != null) {
			sourceBitmap.recycle();
		}
		
		if(BitmapHolder.originalBitmap!=null)
		{
			BitmapHolder.originalBitmap.recycle();
			BitmapHolder.originalBitmap=null;
			
		}
		
		if(BitmapHolder.currentBitmap!=null)
		{
			BitmapHolder.currentBitmap.recycle();
			BitmapHolder.currentBitmap=null;
			
		}
		
		System.gc();
	}

	
	/**
	 * Scales up only a bitmap smaller than the view in both dimensions. Larger bitmaps keep the
	 * current zoom.
	 */
	private void fitToView() {

		if ((sourceBitmap.getWidth() < getWidth()) && (sourceBitmap
						.getHeight() < getHeight())) {
			float dx = getWidth() * 1.0f;
			float dy = getHeight() * 1.0f;
			float wi = sourceBitmap.getWidth();
			float hi = sourceBitmap.getHeight();

			// For a 100x50 bitmap in a 400x400 view, the width fit is 4 and 4x50=200 fits, so
			// zoomScale is 4.
			float heightFit = dy / hi;
			float widthFit = dx / wi;

			if (widthFit * hi <= dy) {
				zoomScale = widthFit;
			} else {
				zoomScale = heightFit;
			}
			// onScale uses the detector's factor as the absolute zoom, so the detector must start
			// from this fitted scale.
			scaleDetector.setScaleFactor(zoomScale);
		}
	}

	public void setEffectBitmap(Bitmap bmp) {
		// Unlike setImages, this leaves BitmapHolder untouched.
		sourceBitmap = bmp;
		history.add(sourceBitmap);
		invalidate();
	}

	public boolean isEffectMode() {
		return effectMode;
	}

	public void setEffectMode(boolean isEffectMode) {
		effectMode = isEffectMode;
	}
	
	public Bitmap getOriginalErasedBitmap() {
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_4444);
		Canvas cnvs = new Canvas(bmp);

		// Needs BitmapHolder.originalBitmap to be non-null. Strokes are drawn here without the
		// screen-to-image mapping.
		if (!BitmapHolder.originalBitmap.isRecycled())
			cnvs.drawBitmap(BitmapHolder.originalBitmap, 0, 0, null);

		for (Stroke s : strokes) {
			erasePaint.setStrokeWidth(s.getStrokeWidth() * (1 / zoomScale));
			cnvs.drawPath(s.getPath(), erasePaint);
		}
		erasePaint.setStrokeWidth(brushSize * (1 / zoomScale));
		cnvs.drawPath(currentPath, erasePaint);
		erasePaint.setStrokeWidth(brushSize);
		drawOverlay(cnvs);
		return bmp;
	}
	
	public Bitmap getFlippedErasedBitmap() {
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_4444);
		Canvas cnvs = new Canvas(bmp);

		if (!FlipCache.bitmap.isRecycled())
			cnvs.drawBitmap(FlipCache.bitmap, 0, 0, null);

		for (Stroke s : strokes) {
			Path mPath = s.getPath();
			erasePaint.setStrokeWidth(s.getStrokeWidth() * (1 / zoomScale));
			cnvs.drawPath(mPath, erasePaint);
		}
		erasePaint.setStrokeWidth(brushSize * (1 / zoomScale));
		cnvs.drawPath(currentPath, erasePaint);
		erasePaint.setStrokeWidth(brushSize);
		return bmp;
	}

	/**
	 * Drops strokes that have not been baked yet; the bitmaps and history stay as they are.
	 */
	public void clearStrokes() {
		currentPath.reset();
		strokes.clear();
		
	}

	public void clearOverlay() {
		// The overlay is recycled, so a bitmap passed to setImages cannot be reused after this
		// call.
		if(overlayBitmap!=null && !overlayBitmap.isRecycled())
		{
			overlayBitmap.recycle();
			System.gc();
		}
		overlayBitmap=null;
		
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean isEdited) {
		edited=isEdited;
		
	}




}
