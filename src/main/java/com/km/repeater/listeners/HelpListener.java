package com.km.repeater.listeners;

/**
 * Asked to show the cut help.
 */
public interface HelpListener {
	void showHelp();
}
