package com.rentanix.adlib.util;

import android.util.Log;

/**
 * Stands in for the Adlib SDK's logger, writing to android.util.Log. debug lines are written only
 * while debugEnabled is set; DravibexLog also reads debugEnabled and traceEnabled.
 */
public final class LogUtil {

	private static LogUtil instance;

	public boolean debugEnabled = false;
	public boolean traceEnabled = false;

	public static synchronized LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
		}
		return instance;
	}

	public void debug(Class<?> source, String message) {
		if (debugEnabled) {
			Log.d(source.getName(), message);
		}
	}

	public void info(Class<?> source, String message) {
		Log.i(source.getName(), message);
	}

	public void e(Class<?> source, String message) {
		Log.e(source.getName(), message);
	}

	public void logException(Class<?> source, Exception e) {
		Log.e(source.getName(), e.toString(), e);
	}
}
