package com.calvovo.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between values and text.
 */
public class ConvertUtils {
	
	/**
	 * millisToDateString formats: a date, a date and time.
	 */
	public static final int FORMAT_DATE = 0x01FFBA20;
	public static final int FORMAT_DATE_TIME = 0x01FFBA21;
	
	public static String millisToDateString(long millis, int format) {
		String pattern = (format == FORMAT_DATE_TIME) ? "yyyy.MM.dd HH:mm" : "yyyy.MM.dd";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}
	
	/**
	 * The number in the text, 0 when it is not a number.
	 */
	public static int toInteger(String text) {
		if (text == null) return 0;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
