/*
 * Reads editor settings from one private SharedPreferences file named after the app_name string.
 * Every method opens that file again, so the keys and the file name must match wherever the values
 * are stored. Only the first-time-cut flag is also written here.
 */
package com.km.repeater.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.km.repeater.R;

public class Prefs {

	public static boolean isCutMagnifyEnabled(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Flags default to enabled when they have never been stored.
		return  prefs.getBoolean("cut magnify enable", true);
	}

	public static int getLineBackgroundColor(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Defaults to white for lines; the edit background below defaults to dark gray.
		return prefs.getInt("setBGColorLine", Color.WHITE);
	}

	public static boolean isAdvanceSelectorHintEnabled(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return prefs.getBoolean(
				"advance selector_btn_screen_hints enable", true);
	}

	public static boolean isFirstTimeCut(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return prefs.getBoolean("is_user_first_time_cut", true);
	}

	public static void setFirstTimeCut(Context context, boolean value) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread, and its boolean result is not
		// checked.
		prefs.edit()
				.putBoolean("is_user_first_time_cut", value).commit();
	}

	public static int getEditBackgroundColor(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return prefs.getInt("setBGColorEdit", Color.DKGRAY);
	}
	
	public static boolean isMagnifyOnAdvanceEdit(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return prefs.getBoolean("ENABLE_MAGNIFY_ON_ADVANCE_EDIT", true);
	}
	
	public static int getCutStyleIndex(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Defaults to the first style, index 0.
		return prefs.getInt("cutStyleIndex", 0);
	}
}
