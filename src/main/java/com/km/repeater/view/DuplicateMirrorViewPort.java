/*
 * Shows a background bitmap centred in the view with a stack of TransformableBitmap overlays that
 * can be dragged, scaled and rotated by touch. A TouchHandler receives the touch events and calls
 * back into this view to hit-test images, read each image's centre, scale and rotation, and write
 * the updated transform, after which the view redraws. Each onDraw pass recomputes the
 * background's rectangle, which getSavedBitmap later uses to crop a rendered snapshot. The
 * background bitmap belongs to the view and is recycled when replaced or when the view leaves its
 * window.
 */
package com.km.repeater.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.repeater.listeners.MirrorTouchListener;
import com.km.repeater.graphics.TouchHandler;
import com.km.repeater.graphics.TouchHandler.TouchCallbacks;
import com.km.repeater.graphics.TouchHandler.TouchPoint;
import com.km.repeater.graphics.TransformableBitmap;
import com.km.repeater.graphics.TransformableBitmap.Transform;

import java.util.ArrayList;

public class DuplicateMirrorViewPort extends View implements TouchCallbacks {
	private Bitmap bitmap;
	/**
	 * Holds only TransformableBitmap objects when filled through addImage; index order is draw
	 * order, so the last entry is on top.
	 */
	private ArrayList<Object> images = new ArrayList<Object>();
	private TouchHandler touchHandler = new TouchHandler(this);
	private TouchPoint touchPoint = new TouchPoint();
	/**
	 * Bit flags for getPositionAndScale: bit 2 picks which of the first two flags given to
	 * Transform.set is true, bit 1 sets the third; the value 1 gives true, false, true.
	 */
	private int mode = 1;
	private Paint paint = new Paint();
	/**
	 * Rectangle of the background in view coordinates as of the last draw; null until a background
	 * has been drawn once.
	 */
	private Rect clipRect = null;
	private boolean bgGallery;
	private int offsetX;
	private int offsetY;
	private MirrorTouchListener touchListener;

	/**
	 * Recycles the bitmap held so far, so a caller must stop using the old bitmap once it supplies
	 * a new one.
	 */
	public void setBitmap(Bitmap mBitmap) {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		this.bitmap = mBitmap;
		invalidate();
	}

	/**
	 * Delegates to the two-argument constructor and then gives the view a black background, which
	 * the other constructors do not do.
	 */
	public DuplicateMirrorViewPort(Context context) {
		this(context, null);
		setBackgroundColor(Color.BLACK);
	}

	public DuplicateMirrorViewPort(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initLayer();
	}

	public DuplicateMirrorViewPort(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayer();
	}

	public void addImage(Object image) {
		if (image instanceof TransformableBitmap) {
			images.add(image);
		}
	}

	/**
	 * Requires a non-empty list, because get(-1) throws IndexOutOfBoundsException; only the newest
	 * image receives the bounds.
	 */
	public void setLastImageBounds(Context context, Rect imageBounds) {
		Resources res = context.getResources();
		if (images.get(images.size() - 1) instanceof TransformableBitmap)
			((TransformableBitmap) images.get(images.size() - 1)).setBounds(
				res, imageBounds);
	}

	private OnTapListener tapListener;

	@SuppressLint("NewApi")
	private void initLayer() {
		// setLayerType exists from API 11, so the software layer is set only on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Gallery mode draws overlays even without a usable background; the other mode draws
		// nothing unless a background is set.
		if (bgGallery) {
			if (bitmap != null && !bitmap.isRecycled()) {
				// Centring example: a view 1920 high and a bitmap 1000 high give offsetY 960 - 500
				// = 460, so the bitmap covers rows 460 to 1460.
				offsetX = getWidth() / 2 - bitmap.getWidth() / 2;
				offsetY = getHeight() / 2 - bitmap.getHeight() / 2;
				clipRect = new Rect(offsetX, offsetY, offsetX
					+ bitmap.getWidth(), offsetY + bitmap.getHeight());
				// The clip confines the overlays drawn next to the background's area.
				canvas.clipRect(clipRect);
				canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth()
					/ 2, getHeight() / 2 - bitmap.getHeight() / 2,
					null);
			}
			for (int i = 0, size = images.size(); i < size; i++) {
				if (images.get(i) instanceof TransformableBitmap) {
					TransformableBitmap tBitmap = (TransformableBitmap) images
						.get(i);
					tBitmap.draw(canvas);
				}
			}
		} else if (bitmap != null) {
			offsetX = getWidth() / 2 - bitmap.getWidth() / 2;
			offsetY = getHeight() / 2 - bitmap.getHeight() / 2;
			clipRect = new Rect(offsetX, offsetY, offsetX
				+ bitmap.getWidth(), offsetY + bitmap.getHeight());
			canvas.clipRect(clipRect);
			canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth()
				/ 2, getHeight() / 2 - bitmap.getHeight() / 2,
				null);
			// Casting without a type check depends on addImage filtering out anything other than
			// TransformableBitmap.
			for (int i = 0, size = images.size(); i < size; i++) {
				TransformableBitmap tBitmap = (TransformableBitmap) images
					.get(i);
				tBitmap.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event is reported to the listener first, whatever the handler then returns.
		if (touchListener != null) {
			touchListener.onMirrorTouch();
		}
		return touchHandler.onTouchEvent(event);
	}

	@Override
	public Object getObjectAtPoint(TouchPoint touchPoint) {
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		// Searching from the last entry returns the image drawn on top when several cover the
		// point.
		for (int i = images.size() - 1; i >= 0; i--) {
			Object image = images.get(i);
			if (image instanceof TransformableBitmap
				&& ((TransformableBitmap) image).containsPoint(x, y))
				return image;
		}
		return null;
	}

	@Override
	public void selectObject(Object image, TouchPoint touchPoint) {
		// Keeps a copy of the point in this view's TouchPoint instead of the caller's instance.
		this.touchPoint.set(touchPoint);
		invalidate();
	}

	@Override
	public void getPositionAndScale(Object image, Transform outTransform) {
		if (image instanceof TransformableBitmap) {
			TransformableBitmap bitmapImage = (TransformableBitmap) image;
			// The single scale is the average of the two axes, so scaleX 3 and scaleY 1 give 2.0.
			outTransform.set(bitmapImage.getCenterX(),
				bitmapImage.getCenterY(), (mode & 2) == 0,
				(bitmapImage.getScaleX() + bitmapImage.getScaleY()) / 2.0F,
				(mode & 2) != 0, bitmapImage.getScaleX(),
				bitmapImage.getScaleY(), (mode & 1) != 0,
				bitmapImage.getRotation());
		}
	}

	@Override
	public boolean setPositionAndScale(Object image, Transform transform,
					   TouchPoint touchPoint) {
		this.touchPoint.set(touchPoint);
		boolean applied = false;
		if (image instanceof TransformableBitmap) {
			// The result of applyState is returned to the handler, but the view invalidates
			// whether or not it succeeded.
			applied = ((TransformableBitmap) image).applyState(transform);
		}
		if (applied)
			invalidate();
		invalidate();
		return applied;
	}

	public void setOnTapListener(OnTapListener l) {
		tapListener = l;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Gives out the live list; anything added through it must be a TransformableBitmap, since the
	 * non-gallery draw path casts every entry.
	 */
	public ArrayList<Object> getImages() {
		return images;
	}

	// Renders the view and crops the result to the area of the background bitmap, or returns
	// the whole view while no background has been drawn.
	public Bitmap getSavedBitmap() {
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Drawing calls onDraw, which recomputes clipRect for the current view size before the
		// clamping below.
		draw(canvas);
		if (clipRect == null)
			return result;
		// Keeps the crop inside the snapshot: a 1200-wide bitmap in a 1080-wide view gives left
		// -60, raised to 0, and right 1140, lowered to 1080. These changes stay in clipRect until
		// the next draw.
		if (clipRect.left < 0)
			clipRect.left = 0;
		if (clipRect.top < 0)
			clipRect.top = 0;
		if (clipRect.left + clipRect.width() > result.getWidth()) {
			clipRect.right = result.getWidth();
		}
		if (clipRect.top + clipRect.height() > result.getHeight()) {
			clipRect.bottom = result.getHeight();
		}
		Bitmap cropped = Bitmap.createBitmap(result, clipRect.left,
			clipRect.top, clipRect.width(), clipRect.height());
		return cropped;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Frees the background's pixels; getBitmap then returns null and onDraw skips the
		// background.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
		super.onDetachedFromWindow();
	}

	public interface OnTapListener {
	}

	/**
	 * Chooses the onDraw branch for later draws without requesting a redraw itself.
	 */
	public void setIsBGGallery(boolean isBGGallery) {
		this.bgGallery = isBGGallery;
	}

	/**
	 * Removes every overlay and redraws; the background bitmap is kept.
	 */
	public void clearImages() {
		images.clear();
		invalidate();
	}

	public void setMirrorViewTouchListener(MirrorTouchListener touchListener) {
		this.touchListener = touchListener;
	}
}
