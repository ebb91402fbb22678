package com.km.repeater.graphics;

import android.view.MotionEvent;

/**
 * Turns touches into moves of the object under the first finger: one finger drags it, two fingers
 * also scale it by the change of their distance and turn it by the change of the angle of the line
 * between them. Each stage of a gesture (a finger going down or up) starts again from the object's
 * state at that moment, so adding or lifting a finger makes no jump.
 */
public class TouchHandler {

	/**
	 * The view that holds the objects: finds them, reads their state and applies a new one.
	 */
	public interface TouchCallbacks {
		Object getObjectAtPoint(TouchPoint point);

		void selectObject(Object object, TouchPoint point);

		void getPositionAndScale(Object object, TransformableBitmap.Transform transform);

		boolean setPositionAndScale(Object object, TransformableBitmap.Transform transform, TouchPoint point);
	}

	/**
	 * The touch in view coordinates: the finger, or the midpoint of two fingers.
	 */
	public static class TouchPoint {
		private float x, y;
		private float span, angle;
		private boolean twoFingers;

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public void set(TouchPoint other) {
			x = other.x;
			y = other.y;
			span = other.span;
			angle = other.angle;
			twoFingers = other.twoFingers;
		}

		// Reads the first two pointers of the event, leaving out the one at skipIndex (-1: none).
		void read(MotionEvent event, int skipIndex) {
			float[] xs = new float[2];
			float[] ys = new float[2];
			int n = 0;
			for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
				if (i != skipIndex) {
					xs[n] = event.getX(i);
					ys[n] = event.getY(i);
					n++;
				}
			}
			twoFingers = n == 2;
			if (twoFingers) {
				x = (xs[0] + xs[1]) / 2;
				y = (ys[0] + ys[1]) / 2;
				span = (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
				angle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
			} else {
				x = xs[0];
				y = ys[0];
			}
		}
	}

	private final TouchCallbacks callbacks;
	private final TransformableBitmap.Transform transform = new TransformableBitmap.Transform();
	private final TouchPoint point = new TouchPoint();
	private final TouchPoint start = new TouchPoint();
	private Object selected;
	private float startX, startY, startScale, startScaleX, startScaleY, startRotation;

	public TouchHandler(TouchCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				point.read(event, -1);
				selected = callbacks.getObjectAtPoint(point);
				if (selected != null) {
					callbacks.selectObject(selected, point);
					begin();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				point.read(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
				if (selected != null) {
					begin();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				point.read(event, -1);
				if (selected != null) {
					move();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				point.read(event, -1);
				if (selected != null) {
					callbacks.selectObject(null, point);
					selected = null;
				}
				break;
		}
		return true;
	}

	private void begin() {
		callbacks.getPositionAndScale(selected, transform);
		startX = transform.x;
		startY = transform.y;
		startScale = transform.scale;
		startScaleX = transform.scaleX;
		startScaleY = transform.scaleY;
		startRotation = transform.rotation;
		start.set(point);
	}

	private void move() {
		float factor = 1;
		float rotation = startRotation;
		// The pinch counts only while the same two fingers are down as at the start of this stage.
		if (point.twoFingers && start.twoFingers && start.span > 0) {
			factor = point.span / start.span;
			rotation += point.angle - start.angle;
		}
		transform.setPosition(startX + point.x - start.x, startY + point.y - start.y, startScale * factor,
				startScaleX * factor, startScaleY * factor, rotation);
		callbacks.setPositionAndScale(selected, transform, point);
	}
}
