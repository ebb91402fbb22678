package com.km.repeater.listeners;

/**
 * Told once, when the view that loads the images has its size.
 */
public interface LoadListener {
	void onLoadFinished();
}
