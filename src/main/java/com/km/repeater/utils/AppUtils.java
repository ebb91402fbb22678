/*
 * Small app-wide helpers: where saved pictures go, and the app's system settings page.
 */
package com.km.repeater.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

public final class AppUtils {

	/**
	 * DCIM/Camera when it exists, else the public Pictures folder; the caller creates it if missing.
	 */
	public static File getSaveDirectory() {
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		if (camera.isDirectory()) {
			return camera;
		}
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	public static void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}
}
