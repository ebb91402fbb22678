package com.km.repeater.listeners;

/**
 * Told which effect button was clicked, by the button's drawable id.
 */
public interface ScreenListener {
	void onEffectSelected(int effectId);
}
