package com.milera.twain.messaging;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Clock times, weekdays and greetings, all in English (Locale.US).
 */
public final class DateTimeUtil {

	private DateTimeUtil() {
	}

	/** The clock time now, e.g. "10:42:07". */
	public static String formatCurrentTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	/** "morning" before 12, "afternoon" before 18, else "evening". */
	public static String getTimeOfDay() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour < 12)
			return "morning";
		if (hour < 18)
			return "afternoon";
		return "evening";
	}

	/**
	 * The date of the next such weekday (today for null, today's weekday or an unknown name), as
	 * "Friday, December 18".
	 */
	public static String formatDayOfWeekDate(String day) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, daysAhead(day));
		return new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(calendar.getTime());
	}

	/** Days from today to the next such weekday: 0 for null or today, else 1 to 6. */
	public static int daysUntil(Context context, String day) {
		return daysAhead(day);
	}

	private static int daysAhead(String day) {
		if (day == null)
			return 0;
		String[] weekdays = new DateFormatSymbols(Locale.US).getWeekdays();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			if (weekdays[i].equalsIgnoreCase(day.trim()))
				return (i - today + 7) % 7;
		}
		return 0;
	}

	/**
	 * Now in the given zone, e.g. "3:15pm"; null for an unknown zone id (TimeZone gives GMT for
	 * those).
	 */
	public static String formatTimeRelativeTo(String androidTimeZoneId) {
		TimeZone zone = TimeZone.getTimeZone(androidTimeZoneId);
		if (zone.getID().equals("GMT") && !androidTimeZoneId.equals("GMT"))
			return null;
		SimpleDateFormat format = new SimpleDateFormat("h:mma", Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date()).toLowerCase(Locale.US);
	}

	/** Now, formatted by DateUtils with the given flags. */
	public static String formatNow(Context context, int flags) {
		return DateUtils.formatDateTime(context, System.currentTimeMillis(), flags);
	}
}
