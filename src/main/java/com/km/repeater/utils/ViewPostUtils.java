/*
 * Defers a callback to the view's UI message queue and passes the view back to it; a null callback
 * is ignored.
 */
package com.km.repeater.utils;

import android.view.View;

public final class ViewPostUtils {

	public interface ViewReadyCallback {
		void onViewReady(View view);
	}

	public static void postCallback(final View view,
			final ViewReadyCallback callback) {
		view.post(new Runnable() {

			@Override
			public void run() {
				if (callback != null)
					callback.onViewReady(view);
			}
		});
	}
}
