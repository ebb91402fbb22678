/*
 * Tracks a two-finger pinch and keeps a running scale factor. The finger span at the second
 * finger's down event becomes the reference. Each move turns the change in span into an increment
 * or decrement of scaleFactor, and the listener is called after every move. The factor persists
 * across gestures and can be seeded with setScaleFactor; only its lower bound is enforced.
 */
package com.km.repeater.utils;

import android.view.MotionEvent;

public class ScaleGestureDetector {

	private static final int INVALID_POINTER_ID = -1;
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;
	private ScaleListener listener;
	private int firstPointerId;
	private int secondPointerId;
	private float scaleFactor = 1f;
	private float currentDistance = 0; 
	private float previousDistance = 0;
	private float scaleStep; 
	private float minScale= 0.3f;

	// current pointer count
	private int pointerCount = 0;

	

	public interface ScaleListener {
		public void onScale(ScaleGestureDetector detector);
	}

	public float getScaleFactor() {
		return scaleFactor;
	}


	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public ScaleGestureDetector(ScaleListener newListener) {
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
			firstX = ev.getX(ev.findPointerIndex(firstPointerId));
			firstY = ev.getY(ev.findPointerIndex(firstPointerId));
			secondX = ev.getX(ev.findPointerIndex(secondPointerId));
			secondY = ev.getY(ev.findPointerIndex(secondPointerId));
			
			
			/**
			 * take the current distance between finger
			 */
			currentDistance = (float) Math.sqrt(Math.pow(Math.abs(firstX-secondX), 2) + Math.pow(Math.abs(firstY-secondY), 2));
			// Both distances start equal, so the first move is measured against the initial span.
			previousDistance =  (float) Math.sqrt(Math.pow(Math.abs(firstX-secondX), 2) + Math.pow(Math.abs(firstY-secondY), 2));
			break;
		case MotionEvent.ACTION_MOVE:
			if (firstPointerId != INVALID_POINTER_ID && secondPointerId != INVALID_POINTER_ID && pointerCount > 1) {

				float nfx = ev.getX(ev.findPointerIndex(firstPointerId));
				float nfy = ev.getY(ev.findPointerIndex(firstPointerId));
				float nsx = ev.getX(ev.findPointerIndex(secondPointerId));
				float nsy = ev.getY(ev.findPointerIndex(secondPointerId));
				currentDistance = (float) Math.sqrt(Math.pow(Math.abs(nfx-nsx), 2) + Math.pow(Math.abs(nfy-nsy), 2));
				// A span growing from 100 to 120 gives a step of 1.2 and adds 0.2; the reference
				// then moves to 120, so changes compound move by move.
				if (previousDistance < currentDistance) {
					scaleStep = currentDistance / previousDistance;
					scaleFactor += (scaleStep - 1);
					previousDistance = currentDistance;
				} else if (previousDistance > currentDistance) {
					// Shrinking uses the inverse ratio, so going from 120 back to 100 subtracts
					// 0.2, and halving the span subtracts a full 1.0.
					scaleStep = previousDistance / currentDistance;
					scaleFactor -= (scaleStep - 1);
					previousDistance = currentDistance;
				} 
				// Floors the factor at minScale 0.3, with no upper limit. Equal spans leave it
				// unchanged.
				scaleFactor = scaleFactor>=minScale?scaleFactor:minScale;
				if (listener != null)
					listener.onScale(this);
			}
			break;
		case MotionEvent.ACTION_UP:
			firstPointerId = INVALID_POINTER_ID;
			previousDistance = 0 ;
			currentDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			secondPointerId = INVALID_POINTER_ID;
			previousDistance = 0 ;
			currentDistance = 0;
			break;
		}

		return true;
	}
	
	
}
