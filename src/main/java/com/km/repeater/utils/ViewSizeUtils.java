/*
 * Runs a callback once a view has its size: at once when it is already measured, otherwise after
 * the first layout that gives it one.
 */
package com.km.repeater.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewSizeUtils {

	public interface OnMeasuredListener {
		void onMeasured(View v);
	}

	public static void runWhenMeasured(final View view, final OnMeasuredListener listener) {
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			listener.onMeasured(view);
			return;
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (view.getWidth() > 0 && view.getHeight() > 0) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					listener.onMeasured(view);
				}
			}
		});
	}
}
