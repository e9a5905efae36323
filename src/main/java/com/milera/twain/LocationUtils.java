/*
 * Location text helpers. One builds a hint offering an alternative location, shown at most twice
 * as counted in the default shared preferences. The others check for or remove blacklisted words
 * through TimeZoneDatabase, which each call opens and closes itself.
 */
package com.milera.twain;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.List;

public class LocationUtils {

    /**
     * Needs at least two entries. The hint resource gets the first location in place of "<>", and
     * the second location is appended after it.
     */
    public static String buildLocationHint(Context context, List<String> locations) {
        String hint = "";

        if(locations != null && locations.size() > 1) {
            // only display a location hint twice
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int count = prefs.getInt("location hint", 0);
    
            if(count < 2) {
                // The counter is saved with commit before the hint text is built, so it rises even
                // if the caller never shows the hint.
                prefs.edit().putInt("location hint", count + 1).commit();
                hint = context.getString(R.string.hint_location).replace("<>", locations.get(0).replace("%20", " ")) +
                    locations.get(1).replace("%20", " ");
            }
        }
        return hint;
    }

	/**
	 * True when isBlacklisted reports a match among the words split on single spaces. False
	 * for null.
	 */
	public static boolean containsBlacklisted(Context context, String string) {
		boolean blacklisted = false;
		
		if(string != null) {
			String[] words = string.split(" ");
			TimeZoneDatabase db = new TimeZoneDatabase(context);
			db.open();
			
			blacklisted = db.isBlacklisted(words);
			db.close();
		}
		return blacklisted;
	}

	/**
	 * Returns null for null input.
	 */
	public static String stripBlacklistedWords(Context context, String string) {
		if(string != null) {
                String[] words = string.split(" ");
                TimeZoneDatabase db = new TimeZoneDatabase(context);
                db.open();

                Cursor c = db.queryBlacklistNames(words);
                if(c.moveToFirst()) {
                    // Works on a lowercased, trimmed copy and removes every occurrence of each
                    // name the query returns. If the query returns no rows, the input comes back
                    // unchanged and not lowercased.
                    String target = string.toLowerCase().trim();
                    do {
                        target = target.replace(c.getString(0), "");
                    } while(c.moveToNext());
                    string = target;
                }
                c.close();
                db.close();
        } else {
            string = null;
        }
        return string;
    }
}
