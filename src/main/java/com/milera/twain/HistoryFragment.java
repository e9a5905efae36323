package com.milera.twain;

import android.app.ListFragment;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's records of debug_info_table: what was heard and what the bear said, each already
 * prefixed with its time. The database and cursor are open only between onStart and onStop.
 */
public class HistoryFragment extends ListFragment {
	private TimeZoneDatabase database;
	private Cursor cursor;

	@Override
	public void onStart() {
		super.onStart();
		// The date column holds local "yyyy-MM-dd HH:mm:ss" text, so today's date as a prefix
		// selects today's rows.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		database = new TimeZoneDatabase(getActivity()).open();
		cursor = database.queryDebugInfoSince(today);
		setListAdapter(new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_2, cursor,
				new String[] { "first_match", "app_speak" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cursor is closed before the database it reads from.
		cursor.close();
		database.close();
	}
}
