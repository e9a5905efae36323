package com.milera.twain.messaging;

import java.util.Locale;
import java.util.Random;

import android.content.Context;

import com.milera.twain.TimeZoneDatabase;

/**
 * Spoken amounts ("25", "twenty five", "two thousand three hundred"), time units and random picks.
 */
public final class SpokenNumberParser {

	private static final Random RANDOM = new Random();

	private SpokenNumberParser() {
	}

	/**
	 * Reads digits or number words (looked up in number_conversion_table) and combines them as
	 * English numbers: "hundred" multiplies the group so far, "thousand" and up close the group.
	 * Words that are not numbers (e.g. "and") are skipped. Returns 0 when nothing parses.
	 */
	public static Long parseSpokenNumber(Context context, String text) {
		String trimmed = text.trim();
		if (trimmed.matches("\\d+"))
			return Long.parseLong(trimmed);

		long total = 0;
		long group = 0;
		TimeZoneDatabase db = new TimeZoneDatabase(context).open();
		try {
			for (String word : trimmed.split("[\\s-]+")) {
				String valueText = word.matches("\\d+") ? word : db.convertNumberWord(word);
				if (valueText == null)
					continue;
				long value;
				try {
					value = Long.parseLong(valueText);
				} catch (NumberFormatException e) {
					continue;
				}
				if (value == 100) {
					group = ((group == 0) ? 1 : group) * value;
				} else if (value >= 1000) {
					total += ((group == 0) ? 1 : group) * value;
					group = 0;
				} else {
					group += value;
				}
			}
		} finally {
			db.close();
		}
		return total + group;
	}

	/** amount of seconds, minutes or hours (singular or plural, any case) in ms; 0 otherwise. */
	public static long unitToMillis(long amount, String unit) {
		String u = unit.trim().toLowerCase(Locale.US);
		if (u.endsWith("s"))
			u = u.substring(0, u.length() - 1);
		if (u.equals("second"))
			return amount * 1000L;
		if (u.equals("minute"))
			return amount * 60L * 1000L;
		if (u.equals("hour"))
			return amount * 60L * 60L * 1000L;
		return 0;
	}

	/** A uniform random int in [0, n). */
	public static int randomBelow(int n) {
		return RANDOM.nextInt(n);
	}
}
