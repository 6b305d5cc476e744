/*
 * Gives the current time and date formats from one place, with a null date formatting as empty
 * text. createFormat uses the default locale and time zone.
 */
package com.ralnelia.gkbd.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wall-clock time in milliseconds and date formatting.
 */
public class Clock {
	public static long now() {
		return System.currentTimeMillis();
	}

	public static SimpleDateFormat createFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	/**
	 * A null date gives "".
	 */
	public static String format(SimpleDateFormat format, Date date) {
		return (date == null) ? "" : format.format(date);
	}
}
