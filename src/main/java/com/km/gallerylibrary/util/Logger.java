package com.km.gallerylibrary.util;

import android.util.Log;

/**
 * Logs an error using the class's simple name as tag, when both tag and message are present
 */
public class Logger
{
	public static void logError(Class<?> mClass, String message)
	{
		// The tag is the simple name, so an anonymous class yields an empty tag.
		String tag = mClass.getSimpleName();
		if (tag != null && message != null)
		{
			// Nothing is logged when the message is null.
			Log.e(tag, message);
		}
	}
}
