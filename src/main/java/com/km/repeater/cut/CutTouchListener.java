package com.km.repeater.cut;

/**
 * Told when a finger goes down on the cut view and when it lifts.
 */
public interface CutTouchListener {
	void onCutTouchDown();

	void onCutTouchUp();
}
