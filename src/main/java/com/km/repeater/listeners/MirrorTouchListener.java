package com.km.repeater.listeners;

/**
 * Told each time the mirror canvas is touched.
 */
public interface MirrorTouchListener {
	void onMirrorTouch();
}
