package com.km.repeater.listeners;

/**
 * Told when the user closes the cut help.
 */
public interface CutCallback {
	void onHelpDismissed();
}
