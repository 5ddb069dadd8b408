package com.wellavan.deepfreezecloudconnector.util;

import android.util.Log;

import com.wellavan.deepfreezecloudconnector.BuildConfig;

/**
 * Error logging through android.util.Log, written only when the build enables logging.
 * Messages may be null (callers pass exception messages as they are).
 */
public class DeepFreezeLogger {

	public static void LogE(String tag, String message) {
		if (BuildConfig.ENABLE_LOGGING) {
			Log.e(tag, String.valueOf(message));
		}
	}

	public static void LogE(String tag, String message, Throwable throwable) {
		if (BuildConfig.ENABLE_LOGGING) {
			Log.e(tag, String.valueOf(message), throwable);
		}
	}
}
