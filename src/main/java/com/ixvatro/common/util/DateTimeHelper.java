package com.ixvatro.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the app shows and stores them. A stamp is milliseconds since the epoch, and a stamp of
 * 0 or less means "no time", which is shown as "" so that a missing time leaves its place empty
 * instead of reading 1970.
 * <p>
 * Stored times use the pair yyyyMMdd / HHmm (getDateString / getTimeString with those patterns),
 * read back with {@link #getStamp(int, int)} in the same time zone.
 */
public class DateTimeHelper {

	private static final String DEFAULT_DATE_PATTERN = "dd.MM.yyyy";
	private static final String DEFAULT_TIME_PATTERN = "HH:mm";

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * The date of the stamp in local time; a null pattern gives dd.MM.yyyy.
	 */
	public static String getDateString(long stamp, String pattern) {
		return format(stamp, pattern == null ? DEFAULT_DATE_PATTERN : pattern, TimeZone.getDefault());
	}

	/**
	 * The time of day of the stamp in local time; a null pattern gives HH:mm.
	 */
	public static String getTimeString(long stamp, String pattern) {
		return getTimeString(stamp, true, pattern);
	}

	/**
	 * As {@link #getTimeString(long, String)}, but in UTC unless localTime is set.
	 */
	public static String getTimeString(long stamp, boolean localTime, String pattern) {
		TimeZone zone = localTime ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC");
		return format(stamp, pattern == null ? DEFAULT_TIME_PATTERN : pattern, zone);
	}

	/**
	 * The stamp of a local date and time given as numbers, e.g. 20240216 and 930 for 16 Feb 2024,
	 * 09:30. A date of 0 or less (nothing stored) gives 0, "no time".
	 */
	public static long getStamp(int yyyyMMdd, int HHmm) {
		if (yyyyMMdd <= 0) {
			return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(yyyyMMdd / 10000, yyyyMMdd / 100 % 100 - 1, yyyyMMdd % 100, HHmm / 100, HHmm % 100, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * A span of time rounded to whole minutes: "45 min" in both forms, "1 h 5 min" in the long form
	 * and "1:05 h" in the short one.
	 */
	public static String getDurationString(long durationMs, boolean longFormat) {
		long minutes = Math.round(durationMs / 60000.0);
		long hours = minutes / 60;
		minutes = minutes % 60;
		if (hours == 0) {
			return minutes + " min";
		}
		if (!longFormat) {
			return hours + ":" + (minutes < 10 ? "0" : "") + minutes + " h";
		}
		return minutes == 0 ? hours + " h" : hours + " h " + minutes + " min";
	}

	public static String getDurationString(long startStamp, long endStamp, boolean longFormat) {
		return getDurationString(endStamp - startStamp, longFormat);
	}

	private static String format(long stamp, String pattern, TimeZone zone) {
		if (stamp <= 0) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(zone);
		return format.format(new Date(stamp));
	}
}
