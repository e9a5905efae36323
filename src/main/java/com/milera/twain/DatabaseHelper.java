/*
 * Creates the app's SQLite schema the first time the database is opened and seeds two lookup
 * tables. SQLiteOpenHelper calls onCreate when the database file is new; it creates five tables,
 * then fills number_conversion_table from a fixed list of number words and blacklist_table from a
 * text asset. Reading the asset goes through the static TimeZoneDatabase.context, so a
 * TimeZoneDatabase must exist before a new database is opened; its constructor sets that field and
 * then builds this helper. onUpgrade changes no tables and only stores the new version number.
 */
package com.milera.twain;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Encapsulates the handling of the app's SQLite database's creation and updates
 */
class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The name and version are used by SQLiteOpenHelper on the first getWritableDatabase call to
	 * choose between onCreate, onUpgrade or neither. TimeZoneDatabase passes "entwain_db", a null
	 * factory and its static dbVersion.
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Adds the number words (ie one, two, three, four) and their corresponding values (ie one -> 1, two -> 2, three -> 3, four -> 4)
	 * 
	 * @param db		A SQLiteDatabase that is open and writable
	 */
	private static void insertNumberConversions(SQLiteDatabase db) {
		// The whole list is inserted in one transaction, so the rows are written together instead
		// of as one commit per insert. When this runs from onCreate, the transaction nests inside
		// the one SQLiteOpenHelper already holds.
		db.beginTransaction();
		// One ContentValues is reused for every row. Each pair of puts overwrites both keys, so
		// each insert carries only the current word and value.
		ContentValues cv = new ContentValues();
		
		cv.put("number", "zero");
		cv.put("value", "0");
		// The number column is UNIQUE COLLATE NOCASE, so running this again on a filled table
		// skips every existing word. The insert returns -1 and throws no error.
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "one");
		cv.put("value", "1");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "two");
		cv.put("value", "2");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "three");
		cv.put("value", "3");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "four");
		cv.put("value", "4");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "five");
		cv.put("value", "5");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "six");
		cv.put("value", "6");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "seven");
		cv.put("value", "7");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "eight");
		cv.put("value", "8");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "nine");
		cv.put("value", "9");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "ten");
		cv.put("value", "10");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "eleven");
		cv.put("value", "11");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "twelve");
		cv.put("value", "12");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "thirteen");
		cv.put("value", "13");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "fourteen");
		cv.put("value", "14");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "fifteen");
		cv.put("value", "15");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "sixteen");
		cv.put("value", "16");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "seventeen");
		cv.put("value", "17");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "eighteen");
		cv.put("value", "18");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "nineteen");
		cv.put("value", "19");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "twenty");
		cv.put("value", "20");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "thirty");
		cv.put("value", "30");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "forty");
		cv.put("value", "40");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "fifty");
		cv.put("value", "50");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "sixty");
		cv.put("value", "60");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "seventy");
		cv.put("value", "70");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "eighty");
		cv.put("value", "80");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "ninety");
		cv.put("value", "90");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "hundred");
		cv.put("value", "100");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "thousand");
		cv.put("value", "1000");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "million");
		cv.put("value", "1000000");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "billion");
		cv.put("value", "1000000000");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "trillion");
		// Values are stored as TEXT, so large ones such as this 10^12 cannot overflow a column
		// type; callers get back the digit string.
		cv.put("value", "1000000000000");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		cv.put("number", "zillion");
		cv.put("value", "1000000000000000");
		db.insertWithOnConflict("number_conversion_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		
		// endTransaction commits only because setTransactionSuccessful was called first; without
		// it all the inserts above would be rolled back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Reads "ShortBlacklist2.txt" from the app's assets and inserts each entry in the document into the blacklist_table
	 * 
	 * @param db		a SQLiteDatabase that is open and writable
	 */
	private void insertShortBlacklist(SQLiteDatabase db) {
		// Depends on TimeZoneDatabase having set its static context before the database is opened.
		AssetManager am = TimeZoneDatabase.context.getAssets();
		BufferedReader reader = null;
		InputStream is = null;
		
		try {
			is = am.open("ShortBlacklist2.txt");
			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			
			// The transaction begins only after the asset has opened, so a missing file throws
			// before any transaction starts.
			db.beginTransaction();
			
			while ((line = reader.readLine()) != null) {
				ContentValues cv = new ContentValues();
				// Each line is trimmed before insertion. Because name is UNIQUE COLLATE NOCASE,
				// lines that differ only in case or surrounding spaces produce one row, and later
				// copies are ignored.
				cv.put("name", line.trim());
				db.insertWithOnConflict("blacklist_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (IOException e) {
			// A read failure is only printed, so onCreate still completes with the tables created.
			e.printStackTrace();
		}
		finally {
			// The reader is closed first, which also closes the stream it wraps. Errors raised
			// while closing are discarded.
			try {
				if (reader != null)
					reader.close();
				
				if (is != null)
					is.close();
			}
			catch (IOException e) {
			}
		}
	}
	
	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should happen.
	 * 
	 * @param db		a SQLiteDatabase
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so running onCreate on a database that already has
		// these tables leaves them unchanged. android_time_zone is UNIQUE NOCASE, so
		// importTimeZones skips a zone that is already stored.
		String cmd = 	"CREATE TABLE IF NOT EXISTS android_time_zone_city_table("
						+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "android_time_zone TEXT NOT NULL UNIQUE COLLATE NOCASE, "
						+ "time_zone_id TEXT COLLATE NOCASE, "
						+ "day_dst_begins TEXT COLLATE NOCASE, "
						+ "day_dst_ends TEXT COLLATE NOCASE, "
						+ "dst_offset_from_utc TEXT, "
						+ "offset_from_uct TEXT, "
						+ "city TEXT COLLATE NOCASE, "
						+ "state TEXT COLLATE NOCASE, "
						+ "country TEXT COLLATE NOCASE, "
						+ "region TEXT COLLATE NOCASE, "
						+ "time_zone_abbreviation_dst TEXT COLLATE NOCASE, "
						+ "time_zone_abbreviation_standard TEXT COLLATE NOCASE);" ;
		db.execSQL(cmd);
		
		cmd =		"CREATE TABLE IF NOT EXISTS blacklist_table("
					+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL UNIQUE COLLATE NOCASE);";
		db.execSQL(cmd);
		
		// The date default comes from datetime('now','localtime'), which gives text in the form
		// YYYY-MM-DD HH:MM:SS. In this form, string order matches time order, so the date >= ?
		// comparison and the date DESC ordering in queryDebugInfoSince work on plain text.
		cmd = 		"CREATE TABLE IF NOT EXISTS debug_info_table("
					+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "date TEXT DEFAULT (datetime('now','localtime')),"
					+ "recognizer_result TEXT, "
					+ "bot_answer TEXT, "
					+ "first_match TEXT, "
					+ "info_bot_answer TEXT, "
					+ "search_result TEXT, "
					+ "app_speak TEXT,"
					+ "error TEXT);";
		db.execSQL(cmd);
		
		cmd =		"CREATE TABLE IF NOT EXISTS number_conversion_table("
					+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "number TEXT NOT NULL UNIQUE COLLATE NOCASE, "
					+ "value TEXT NOT NULL);";
		db.execSQL(cmd);
		
		// username has no UNIQUE constraint, so repeated insertUser calls add more rows. The
		// update methods in TimeZoneDatabase change every row.
		cmd = 		"CREATE TABLE IF NOT EXISTS user_table("
					+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "username TEXT NOT NULL COLLATE NOCASE, "
					+ "bearname TEXT NOT NULL, "
					+ "email TEXT NOT NULL, "
					+ "server_id TEXT, "
					+ "password TEXT NOT NULL);";
		db.execSQL(cmd);
		
		// Seeding must come after the CREATE statements because both inserts target tables created
		// above.
		insertNumberConversions(db);
		insertShortBlacklist(db);
	}

	/**
	 * Called when the database needs to be upgraded.
	 * 
	 * Only records the new version; the existing tables are kept as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// dbVersion is read when TimeZoneDatabase builds its helper, so this value only affects
		// helpers created afterwards.
		TimeZoneDatabase.dbVersion = newVersion;
	}

}
