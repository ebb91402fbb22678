/*
 * Stores up to three recent image paths under fixed keys in a private SharedPreferences file named
 * by the app_name string. Each slot has its own save and get; saves use commit, which writes
 * synchronously, and gets fall back to an empty string for a slot never saved. Nothing moves paths
 * between slots, so callers decide which slot a new path goes into.
 */
package com.km.gallerylibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.km.repeater.R;

public class RecentImagePrefs {

	public static void saveFirstRecentImagePath(Context context, String path)
	{
		// The file name comes from a string resource, so every method here must use that same
		// resource to see the same values.
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		// commit blocks the calling thread until the write finishes; each save replaces only its
		// own key.
		editor.putString("FIRST_RECENT_IMAGE_PATH", path).commit();
	}

	public static String getFirstRecentImagePath(Context context)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return mPrefs.getString("FIRST_RECENT_IMAGE_PATH", "");
	}

	public static void saveSecondRecentImagePath(Context context, String path)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("SECOND_RECENT_IMAGE_PATH", path).commit();
	}

	public static String getSecondRecentImagePath(Context context)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return mPrefs.getString("SECOND_RECENT_IMAGE_PATH", "");
	}

	public static void saveThirdRecentImagePath(Context context, String path)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("THIRD_RECENT_IMAGE_PATH", path).commit();
	}

	public static String getThirdRecentImagePath(Context context)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return mPrefs.getString("THIRD_RECENT_IMAGE_PATH", "");
	}
}
