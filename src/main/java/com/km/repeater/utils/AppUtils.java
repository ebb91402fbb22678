/*
 * Small app-wide helpers: opens the app's system settings page, closes a stream quietly, turns dp
 * into pixels.
 */
package com.km.repeater.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.Closeable;
import java.io.IOException;

public final class AppUtils {

	public static void openAppSettings(Activity activity) {
		// The "package:" Uri opens this app's own system details page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel; for example, 8 dp at density 2.75 gives 22 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void closeQuietly(Closeable closeable) {
		// A null argument is allowed, so callers can pass a stream that was never opened.
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
