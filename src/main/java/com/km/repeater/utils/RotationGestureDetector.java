/*
 * Turns two-finger touch streams into a rotation angle. onTouchEvent records the pointer ids, and
 * records both start positions when the second finger lands. On every later move it compares the
 * line between the fingers now against that start line, stores the result and notifies the
 * listener. The angle is therefore measured from the start of the two-finger gesture, not from the
 * previous move.
 */
package com.km.repeater.utils;

import android.view.MotionEvent;

public class RotationGestureDetector {

	private static final int INVALID_POINTER_ID = -1;
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;
	private RotationListener listener;
	private int firstPointerId;
	private int secondPointerId;

	// current pointer count
	private int pointerCount = 0;

	public float getRotation() {
		return rotation;
	}

	private float rotation;

	public interface RotationListener {
		public void onRotation(RotationGestureDetector detector);
	}
	
	public RotationGestureDetector(RotationListener newListener) {
		listener = newListener;
		firstPointerId = INVALID_POINTER_ID;
		secondPointerId = INVALID_POINTER_ID;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		pointerCount = ev.getPointerCount();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			firstPointerId = ev.getPointerId(ev.getActionIndex());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			secondPointerId = ev.getPointerId(ev.getActionIndex());
			// Start positions are taken only here; moves never update them.
			firstX = ev.getX(ev.findPointerIndex(firstPointerId));
			firstY = ev.getY(ev.findPointerIndex(firstPointerId));
			secondX = ev.getX(ev.findPointerIndex(secondPointerId));
			secondY = ev.getY(ev.findPointerIndex(secondPointerId));
			break;
		case MotionEvent.ACTION_MOVE:
			// Needs both ids and at least two pointers. After any non-final finger lifts, the
			// second id is cleared and moves are ignored until another finger goes down.
			if (firstPointerId != INVALID_POINTER_ID && secondPointerId != INVALID_POINTER_ID && pointerCount > 1) {

				float nfx = ev.getX(ev.findPointerIndex(firstPointerId));
				float nfy = ev.getY(ev.findPointerIndex(firstPointerId));
				float nsx = ev.getX(ev.findPointerIndex(secondPointerId));
				float nsy = ev.getY(ev.findPointerIndex(secondPointerId));

				rotation = calculateAngle(nsx, nsy, nfx, nfy, secondX, secondY,
						firstX, firstY);
				if (listener != null)
					listener.onRotation(this);
			}
			break;
		case MotionEvent.ACTION_UP:
			firstPointerId = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			secondPointerId = INVALID_POINTER_ID;
			break;
		}

		return true;
	}

	/**
	 * Calculates the rotation of 2 points(line)
	 * 
	 * @param x1
	 *            Second finger x
	 * @param y1
	 *            Second finger y
	 * @param x2
	 *            First finger x
	 * @param y2
	 *            First finger y
	 * @param px1
	 *            Second finger previous x
	 * @param py1
	 *            Second finger previous y
	 * @param px2
	 *            First finger previous x
	 * @param py2
	 *            First finger previous y
	 * @return rotation angle in degrees, between -180 and 180
	 */
	private float calculateAngle(float x1, float y1, float x2, float y2,
			float px1, float py1, float px2, float py2) {
		// Both angles are of the vector from the first finger to the second; a start of
		// (0,0)-(100,0) gives 0, and a second finger moved to (0,100) gives 90 degrees.
		float currentAngle = (float) Math.atan2((y1 - y2), (x1 - x2));
		float startAngle = (float) Math.atan2((py1 - py2), (px1 - px2));
		// The raw difference lies within -360 to 360; the folds below map it into -180 to 180, so
		// 350 becomes -10.
		float angle = (float) Math.toDegrees(currentAngle - startAngle) % 360;

		if (angle < -180.f)
			angle += 360.0f;
		if (angle > 180.f)
			angle -= 360.0f;

		return angle;
	}
}
