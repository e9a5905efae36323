package com.milera.twain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milera.twain.messaging.JsonFieldReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provide utility methods to use this app's database.
 * open() establishes the connection to the database and close() closes it.
 */
public class TimeZoneDatabase {

	/**
	 * Set by every constructor call and read by DatabaseHelper when it fills blacklist_table
	 * during onCreate, so an instance must exist before the database is first opened. The Context
	 * of the most recently constructed instance is the one used.
	 */
	static Context context;
	/**
	 * Read only when the helper is built in the constructor, so changing it later has no effect on
	 * an existing helper. Raising it makes SQLiteOpenHelper call onUpgrade instead of onCreate on
	 * an existing database.
	 */
	static int dbVersion = 1;
	
	/**
	 * Null until open() and again after close(). Every method except insertDebugInfo uses it
	 * without a check, so open() must be called first.
	 */
	private SQLiteDatabase database;
	private final DatabaseHelper dbHelper;

	/**
	 * Constructor
	 * 
	 * @param c		a valid Context
	 */
	public TimeZoneDatabase(Context c) {
		context = c;
		// No disk work happens here; the database file is created or upgraded on the first
		// getWritableDatabase call in open().
		dbHelper = new DatabaseHelper(c, "entwain_db", null, dbVersion);
	}
	
	/**
	 * Builds a database formatted placeholder list for values and copies the trimmed values into selectionArgs.
	 * 
	 * @param values		a non-empty array of Strings
	 * @param selectionArgs	an array at least as long as values; it receives the trimmed contents of values,
	 * 						to be used as selection arguments
	 * @return				a String of placeholders in the format "(?,?)" where the number of
	 * 						question marks is equal to the length of values and the format works with
	 * 						SQLiteDatabase.
	 */
	private String buildPlaceholders(String[] values, String[] selectionArgs) {
		// values must have at least one element, because values[0] is read unconditionally and an
		// empty array throws ArrayIndexOutOfBoundsException. Example: three values give "(?,?,?)"
		// and three trimmed arguments.
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		sb.append('?');
		int len = values.length;
		// Trimming matches how insertShortBlacklist stores names, so surrounding spaces in a query
		// do not block a match.
		selectionArgs[0] = values[0].trim();
		for (int i = 1; i < len; i++) {
			sb.append(',');
			sb.append('?');
			selectionArgs[i] = values[i].trim();
		}
		sb.append(')');
		
		return sb.toString();
	}
	
	/**
	 * Insert a new user into the database, in the user_table
	 * 
	 * @param username			the user's name
	 * @param bearname			the alias the user wants to be called
	 * @param email				the user's email address
	 * @param password			the user's password
	 * @return					the row ID of the newly inserted row, or -1 if nothing was inserted
	 */
	public long insertUser(String username, String bearname, String email, String password) {
		ContentValues cv = new ContentValues();
		cv.put("username", username);
		cv.put("bearname", bearname);
		cv.put("email", email);
		cv.put("password", password);
		
		// user_table has no unique column besides _id, so IGNORE only skips rows that break NOT
		// NULL. A null username, bearname, email or password returns -1 instead of throwing.
		return database.insertWithOnConflict("user_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Queries debug_info_table for any rows which were added on a date >= the date passed in to this method
	 * 
	 * @param date		a string representing a date, comparable to the date column
	 * @return			a Cursor containing all the rows in debug_info_table that are dated on or after <i>date</i>,
	 * 					newest first
	 */
	public Cursor queryDebugInfoSince(String date) {
		// date is TEXT filled by datetime('now','localtime') as "YYYY-MM-DD HH:MM:SS". The
		// comparison is textual, so the argument must use the same layout, or a leading part of
		// it, to order correctly.
		return database.query("debug_info_table", null, "date >= ?", new String[] { date }, null, null, "date DESC");
	}
	
	/**
	 * Query blacklist_table in the database for entries where the names column matches one of the strings in the parameter array
	 * 
	 * @param names		An array of Strings names, each of which is searched for in the blacklist
	 * @return			a Cursor containing all matching rows found in blacklist_table, or null if names is null
	 */
	public Cursor queryBlacklistNames(String[] names) {
		if (names == null)
			return null;
		else {
			String[] selectionArgs = new String[names.length];
			// selectionArgs receives the trimmed names and becomes the selection arguments, so its
			// length must equal the number of question marks.
			String placeholders = buildPlaceholders(names, selectionArgs);
			
			// name is declared COLLATE NOCASE, so IN matches names regardless of case.
			return database.query(true, "blacklist_table", new String[] { "name" },
					"name IN " + placeholders, selectionArgs, null, null, null, null);
		}
	}
	
	/**
	 * Looks in android_time_zone_city_table for a row where the city and region columns match the corresponding parameters
	 * and the state and country columns are null.  If there is such a row, the contents of the android_time_zone column of
	 * the first match is returned.  If the query does not result in any return rows, this method returns null
	 * 
	 * @param city				the name of a city
	 * @param region			the name of a region
	 * @return					the android_time_zone that corresponds to the city and region, or null if there is no such row in the database
	 */
	public String findTimeZoneByCityRegion(String city, String region) {
		// Unlike findTimeZoneByCityAndRegion, this excludes rows that carry a state or a country.
		// city and region compare case-insensitively through their NOCASE collation.
		Cursor c = database.query("android_time_zone_city_table", new String[] { "android_time_zone" }, "city=? AND region=? AND state IS NULL AND country IS NULL", new String[] { city, region }, null, null, null);
		String tz = null;
		
		if (c.moveToFirst()) {
			tz = c.getString(c.getColumnIndex("android_time_zone"));
		}
		
		c.close();
		return tz;
	}
	
	/**
	 * Looks in android_time_zone_city_table for a row where the city, state, and region columns match the corresponding parameters
	 * and the country column is null.  If there is such a row, the contents of the android_time_zone column is returned; otherwise,
	 * null is returned.
	 * 
	 * @param city			the name of a city
	 * @param state			the name of a state
	 * @param region		the name of a region
	 * @return				the android_time_zone that corresponds to the city, state, and region, or null if there is no such row in the database
	 */
	public String findTimeZoneByCityStateRegion(String city, String state, String region) {
		Cursor c = database.query("android_time_zone_city_table", new String[] { "android_time_zone" }, "city=? AND state=? AND region=? AND country IS NULL", new String[] { city, state, region }, null, null, null);
		String tz = null;
		
		if (c.moveToFirst()) {
			tz = c.getString(c.getColumnIndex("android_time_zone"));
		}
		
		c.close();
		return tz;
	}
	
	/**
	 * Looks in android_time_zone_city_table for a row where the various columns match a subset of the values in timeZoneInfo and the region.  In order
	 * to match, the region and the time_zone_id must be identical.  The day_dst_begins, day_dst_ends, time_zone_abbreviation_dst,
	 * time_zone_abbreviation_standard, dst_offset_from_utc, and offset_from_uct columns must match the info in timeZoneInfo; where
	 * timeZoneInfo lacks a value, the column may also be null.
	 * 
	 * @param timeZoneInfo		a JSONObject containing Timezone info
	 * @param region			The name of a region to match
	 * @return					the android_time_zone that matches the parameters, or null if there is no such match
	 */
	public String findTimeZoneMatching(JSONObject timeZoneInfo, String region) {
		String ret = null;
		
		if (timeZoneInfo == null) {
			// there is nothing to match
		}
		else {
			String tzId = timeZoneInfo.optString("id", "");
			String ddb = JsonFieldReader.getStringOrNull(timeZoneInfo, "day_dst_begins");
			// Each field appends exactly one "?" and its value sits at the same position in the
			// argument array below. The array order must therefore follow the order in which the
			// clauses are appended.
			String query;
			
			if (ddb == null) {
				// A missing value matches rows where the column is SQL NULL or holds the text
				// "null"; the placeholder is bound to that text.
				query = "time_zone_id=? AND (day_dst_begins IS NULL OR day_dst_begins=?) AND ";
				ddb = "null";
			}
			else
				query = "time_zone_id=? AND day_dst_begins=? AND ";
			
			String dde = JsonFieldReader.getStringOrNull(timeZoneInfo, "day_dst_ends");
			if (dde == null) {
				query += "(day_dst_ends IS NULL OR day_dst_ends=?) AND ";
				dde = "null";
			}
			else
				query += "day_dst_ends=? AND ";
			
			String tzda = JsonFieldReader.getStringOrNull(timeZoneInfo, "time_zone_abbreviation_dst");
			if (tzda == null) {
				query += "(time_zone_abbreviation_dst IS NULL OR time_zone_abbreviation_dst=?) AND ";
				tzda = "null";
			}
			else
				query += "time_zone_abbreviation_dst=? AND ";
			
			String tzsa = JsonFieldReader.getStringOrNull(timeZoneInfo, "time_zone_abbreviation_standard");
			if (tzsa == null) {
				query += "(time_zone_abbreviation_standard IS NULL OR time_zone_abbreviation_standard=?) AND ";
				tzsa = "null";
			}
			else
				query += "time_zone_abbreviation_standard=? AND ";
			
			String dsto = JsonFieldReader.getStringOrNull(timeZoneInfo, "dst_offset_from_utc");
			if (dsto == null) {
				query += "(dst_offset_from_utc IS NULL OR dst_offset_from_utc=?) AND ";
				dsto = "null";
			}
			else {
				query += "dst_offset_from_utc=? AND ";
				// The offsets are TEXT columns without NOCASE and are compared exactly, so a whole
				// number gets a decimal part. For example, "-5" becomes "-5.0" so that it equals a
				// stored "-5.0". The text "null" is left unchanged.
				if (!dsto.equals("null") && dsto.indexOf('.') == -1)	// make sure we have a float
					dsto += ".0";
			}
			
			String offsetUct = JsonFieldReader.getStringOrNull(timeZoneInfo, "offset_from_uct");
			if (offsetUct == null) {
				query += "(offset_from_uct IS NULL OR offset_from_uct=?)";
				offsetUct = "null";
			}
			else {
				query += "offset_from_uct=?";
				if (!offsetUct.equals("null") && offsetUct.indexOf('.') == -1)	// make sure we have a float
					offsetUct += ".0";
			}
			
			query += " AND region=?";
			
			Cursor c = database.query("android_time_zone_city_table", new String[] { "android_time_zone" }, query, new String[] { tzId, ddb, dde, tzda, tzsa, dsto, offsetUct, region }, null, null, null);

			if (c.moveToFirst()) {
				// Only the first matching row is used; when several rows match, SQLite's row order
				// decides which one.
				ret = c.getString(0);
			}
			
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Looks in android_time_zone_city_table for a row where the city, country, and region columns match the corresponding parameters
	 * and the state column is null.  If there is such a row, the contents of the android_time_zone column is returned; otherwise,
	 * null is returned.
	 * 
	 * @param city			the name of a city
	 * @param country		the name of a country
	 * @param region		the name of a region
	 * @return				the android_time_zone that corresponds to the city, country, and region, or null if there is no such row in the database
	 */
	public String findTimeZoneByCityCountryRegion(String city, String country, String region) {
		Cursor c = database.query("android_time_zone_city_table", new String[] { "android_time_zone" }, "city=? AND country=? AND region=? AND state IS NULL", new String[] { city, country, region }, null, null, null);
		String tz = null;
		
		if (c.moveToFirst()) {
			tz = c.getString(c.getColumnIndex("android_time_zone"));
		}
		
		c.close();
		return tz;
	}
	
	/**
	 * Close any open connection to the database
	 */
	public void close() {
		// dbHelper.close() closes the connection from getWritableDatabase. Clearing the field lets
		// a later open() reconnect and makes a second close() do nothing.
		if (database != null) {
			dbHelper.close();
			database = null;
		}
	}
	
	/**
	 * Remove a single entry from the blacklist
	 * 
	 * @param id		The _id of an entry in blacklist_table
	 */
	public void deleteBlacklistEntry(long id) {
		database.delete("blacklist_table", "_id=" + id, null);
	}
	
	/**
	 * Inserts a row into debug_info_table.  Each element in the ContentValues parameter is inserted as a column/item pair.  For example,
	 * "recognizer_result": "goodbars" puts the string "goodbars" into the "recognizer_result" column of the newly added row.
	 * Nothing happens if cv is null or the database is not open.
	 * 
	 * @param cv		A set of column_name/value pairs
	 */
	public void insertDebugInfo(ContentValues cv) {
		if (cv == null)
			return;
		
		// Unlike the other writers, this does nothing when the database is closed.
		if (database != null)
			database.insert("debug_info_table", null, cv);
	}
	
	/**
	 * Import a list of TimeZones into the android_time_zone_city_table
	 * 
	 * @param tzList		A JSONArray containing TimeZone information objects, each with the fields android_time_zone,
	 * 						time_zone_id, day_dst_begins, day_dst_ends, dst_offset_from_utc, offset_from_uct,
	 * 						time_zone_abbreviation_dst, time_zone_abbreviation_standard, city, country, state and region
	 */
	public void importTimeZones(JSONArray tzList) {
		// A null list still opens and commits an empty transaction.
		int len = tzList == null ? 0 : tzList.length();
		// A single transaction wraps all inserts, so the import commits once rather than once per
		// row.
		database.beginTransaction();
		
		for (int i = 0; i < len; i++) {
			ContentValues cv = new ContentValues();
			JSONObject tz = tzList.optJSONObject(i);
			// android_time_zone is NOT NULL UNIQUE COLLATE NOCASE. An entry whose zone already
			// exists, ignoring case, is skipped by CONFLICT_IGNORE, so a re-import keeps the first
			// stored row.
			cv.put("android_time_zone", tz.optString("android_time_zone"));
			// optString returns the null fallback only when the key is absent. A JSON null is
			// stored as the text "null", which findTimeZoneMatching also accepts.
			cv.put("time_zone_id", tz.optString("time_zone_id", null));
			cv.put("day_dst_begins", tz.optString("day_dst_begins", null));
			cv.put("day_dst_ends", tz.optString("day_dst_ends", null));
			cv.put("dst_offset_from_utc", tz.optString("dst_offset_from_utc", null));
			cv.put("offset_from_uct", tz.optString("offset_from_uct", null));
			cv.put("time_zone_abbreviation_dst", tz.optString("time_zone_abbreviation_dst", null));
			cv.put("time_zone_abbreviation_standard", tz.optString("time_zone_abbreviation_standard", null));
			cv.put("city", tz.optString("city", null));
			cv.put("country", tz.optString("country", null));
			cv.put("state", tz.optString("state", null));
			cv.put("region", tz.optString("region", null));
			
			database.insertWithOnConflict("android_time_zone_city_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/**
	 * Modifies the non-id columns for all rows in the user_table.
	 * 
	 * @param username		the user's name
	 * @param bearname		the alias the user gives to its bear
	 * @param email			the user's email address
	 * @param password		the user's password
	 * @return				the number of rows updated
	 */
	public long updateUser(String username, String bearname, String email, String password) {
		ContentValues cv = new ContentValues();
		cv.put("username", username);
		cv.put("bearname", bearname);
		cv.put("email", email);
		cv.put("password", password);
		// With no where clause every row is rewritten, which keeps all rows equal to the first row
		// that the getters read.
		return database.update("user_table", cv, null, null);
	}
	
	/**
	 * Queries the entire blacklist_table and returns the Cursor for that query
	 * 
	 * @return		A Cursor containing all the blacklist_table rows
	 */
	public Cursor queryBlacklist() {
		// Sorting by name uses the column's NOCASE collation.
		return database.query("blacklist_table", new String[] { "_id", "name" }, null, null, null, null, "name");
	}
	
	/**
	 * Looks in the number_conversion_table for a row with number=numberWord
	 * 
	 * @param numberWord		a word that represents a cardinal number 
	 * @return					the corresponding value for the number word, or null if there is no such match
	 */
	public String convertNumberWord(String numberWord) {
		// number is COLLATE NOCASE, so "Seven" finds "seven". Values are text: "trillion" gives
		// 1000000000000, above the int maximum of 2147483647, so callers must parse with long.
		Cursor c = database.query("number_conversion_table", new String[] { "value" }, "number=?", new String[] { numberWord }, null, null, null);
		String value = null;
		
		if (c.moveToFirst())
			value = c.getString(0);
		
		c.close();
		return value;
	}
	
	/**
	 * Looks in android_time_zone_city_table for a row where the city and region columns match the corresponding parameters.  If
	 * there is any such row, the contents of the first android_time_zone column is returned; otherwise null is returned.
	 * 
	 * @param city		the name of a city
	 * @param region	the name of a region
	 * @return			the first android_time_zone value with matching city and region fields, if any; null otherwise
	 */
	public String findTimeZoneByCityAndRegion(String city, String region) {
		// State and country are ignored, so this can return a row that also carries either one.
		Cursor c = database.query("android_time_zone_city_table", new String[] { "android_time_zone" }, "city=? AND region=?", new String[] { city, region }, null, null, null);
		String tz = null;
		
		if (c.moveToFirst()) {
			tz = c.getString(c.getColumnIndex("android_time_zone"));
		}
		
		c.close();
		return tz;
	}
	
	/**
	 * Determines if the contents of names have any matches in blacklist_table
	 * 
	 * @param names		an array of names to try to match against blacklist_table
	 * @return			true if any match was found, false if no match or names was null
	 */
	public boolean isBlacklisted(String[] names) {
		// The same precondition as buildPlaceholders applies: names must not be empty.
		if (names != null) {
			String[] selectionArgs = new String[names.length];
			String placeholders = buildPlaceholders(names, selectionArgs);
			Cursor c = database.query(true, "blacklist_table", new String[] { "name" },
					"name IN " + placeholders, selectionArgs, null, null, null, null);
			
			if (c.moveToFirst()) {
				c.close();
				return true;
			}
			else
				c.close();
		}
		
		return false;
	}
	
	/**
	 * Reads the server_id of the first row in the user_table
	 * 
	 * @return		the stored server_id, or null if there is no user
	 */
	public String getServerId() {
		// There is no ORDER BY, so the "first row" is whatever SQLite returns first. The update
		// methods keep all user rows identical in the columns they set.
		Cursor c = database.query("user_table", new String[] { "server_id" }, null, null, null, null, null);
		String sid;
		
		if (c.moveToFirst())
			sid = c.getString(c.getColumnIndex("server_id"));
		else
			sid = null;
		
		c.close();
		return sid;
	}
	
	/**
	 * Queries android_time_zone_city_table for a row where the country column equals the parameter country
	 * 
	 * @param country		the name of a country
	 * @return				the TimeZone associated with the country, if any; or null otherwise
	 */
	public String findTimeZoneByCountry(String country) {
		String tz;
		// Any row with this country matches, including rows that also have a city or a state.
		Cursor c = database.query("android_time_zone_city_table", new String[] { "android_time_zone" }, "country=?", new String[] { country }, null, null, null);
		
		if (c.moveToFirst())
			tz = c.getString(c.getColumnIndex("android_time_zone"));
		else
			tz = null;
		
		c.close();
		return tz;
	}

	/**
	 * Insert a row into blacklist_table
	 * 
	 * @param name		the name to add
	 * @return			the _id of the newly added row, or -1 if nothing was inserted
	 */
	public long insertBlacklistEntry(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		
		// A duplicate name, compared case-insensitively, is ignored and returns -1.
		return database.insertWithOnConflict("blacklist_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Reads the username of the first row in the user_table
	 * 
	 * @return		the stored username, or null if there is no user
	 */
	public String getUsername() {
		Cursor c = database.query("user_table", new String[] { "username" }, null, null, null, null, null);
		String username;
		
		if (c.moveToFirst())
			username = c.getString(c.getColumnIndex("username"));
		else
			username = null;
		
		c.close();
		return username;
	}
	
	/**
	 * Modifies the password field for all rows in user_table to be the same as the parameter
	 * 
	 * @param password			the user's new password
	 * @return					the number of rows updated
	 */
	public long updatePassword(String password) {
		ContentValues cv = new ContentValues();
		cv.put("password", password);
		// Every row in user_table is updated, not only the first.
		return database.update("user_table", cv, null, null);
	}
	
	/**
	 * Queries the user's table for all columns
	 * 
	 * @return		a Cursor from which info about the user can be obtained
	 */
	public Cursor queryUsers() {
		return database.query("user_table", null, null, null, null, null, null);
	}
	
	/**
	 * Update the server_id for all rows in the user_table
	 * 
	 * @param serverId	the new serverId
	 * @return			the number of rows updated
	 */
	public long updateServerId(String serverId) {
		ContentValues cv = new ContentValues();
		cv.put("server_id", serverId);
		return database.update("user_table", cv, null, null);
	}
	
	/**
	 * Reads the password of the first row in the user_table
	 * 
	 * @return		the stored password, or null if there is no user
	 */
	public String getPassword() {
		Cursor c = database.query("user_table", new String[] { "password" }, null, null, null, null, null);
		String pw;
		
		if (c.moveToFirst())
			pw = c.getString(c.getColumnIndex("password"));
		else
			pw = null;
		
		c.close();
		return pw;
	}
	
	/**
	 * Open a connection to this application's Sqlite database
	 * 
	 * @return		this database object
	 */
	public TimeZoneDatabase open() {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
			// SQLite leaves foreign key enforcement off by default on each connection, so it is
			// switched on every time a connection is opened.
			database.execSQL("PRAGMA foreign_keys=ON;");
		}

		return this;
	}
}
