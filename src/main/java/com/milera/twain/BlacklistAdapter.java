package com.milera.twain;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milera.twain.messaging.ViewCache;

/**
 * A listview adapter for a listview in {@link BlacklistFragment}
 */
class BlacklistAdapter extends BaseAdapter implements View.OnClickListener {
    /** Embedding fragment */
    final BlacklistFragment fragment;
    /** A cursor to blacklist entries, cursor column contains the _id of the entries and the 'name' of the entry */
    private Cursor cursor;

    /**
     * Constructor.
     * @param fragment
     * @see BlacklistFragment
     */
    public BlacklistAdapter(BlacklistFragment fragment) {
        // The adapter owns this cursor from construction until closeCursor(); every method below
        // reads rows from it.
        this.fragment = fragment;
        this.cursor = fragment.blacklistManager.queryBlacklist();
    }

    /** Closes the cursor. */
    public void closeCursor() {
        // Only getItemId() checks for the null cursor left here.
        cursor.close();
        cursor = null;
    }

    /**
     * Requeries the blacklist and scrolls to the position of the given name.
     * @param selectedName
     */
    public void requery(String selectedName) {
        // The old cursor is closed before it is replaced, so each requery keeps only one cursor
        // open.
        cursor.close();
        cursor = fragment.blacklistManager.queryBlacklist();
        notifyDataSetChanged();
        
        // The position is looked up after the requery, so it is an index into the new cursor.
        int position = findPosition(selectedName);
        fragment.getListView().setSelectionFromTop(position, 0);
    }

    /**
     * Scrolls to position of first blacklist entry in alphabet containing the prefix.
     * For example, if prefix is 'mo', then scrollToPrefix finds 'mold', 'momo', etc.
     * @param prefix
     * @see #findPrefixPosition(String) 
     */
    public void scrollToPrefix(String prefix) {
        int position = findPrefixPosition(prefix);

        fragment.getListView().setSelectionFromTop(position, 0);
    }
    
    /**
     * Finds the position of the first entry that includes the prefix.
     * 'Includes' means the entry name alphabetically starts with the prefix.
     * This function performs a binary search.
     * @param prefix
     * @return
     */
    public int findPrefixPosition(String prefix) {
        // The search keeps min inclusive and max exclusive over the cursor rows. With 10 rows, the
        // first probe is row 5.
        int min = 0;
        int max = cursor.getCount();
        
        while(true){
            int position = (max+min) / 2;
            
            // An empty list has no row to move to.
            if (!cursor.moveToPosition(position))
                return 0;
            // It assumes the cursor is sorted by name in String.compareTo order. That comparison
            // is case-sensitive.
            int comparison = prefix.compareTo(cursor.getString(cursor.getColumnIndex("name")));
            if (comparison == 0)
                // prefix matches current entry, return this position
                return position;
            
            if (comparison < 0)
                max = position;
            else
                min = position;
            
            if ((cursor.getString(cursor.getColumnIndex("name")).startsWith(prefix)) && (comparison < 0)) {
                // if current entry includes the prefix (so the prefix sorts before it),
                // search earlier entries to see if any of them include the prefix                 
                if (cursor.moveToPosition(position-1) &&
                        (cursor.getString(cursor.getColumnIndex("name")).startsWith(prefix)))
                {
                    // previous entry includes the prefix, search earlier
                    max = position;
                } else {
                    // earlier entry doesn't include the prefix, return this position
                    return position;
                }
            }
            
            // The search stops once the range is one row wide and returns its lower end.
            if (max - min <= 1)
                return min;
        }
    }

	/**
    * Finds the position of an entry exactly matching the name.
    * @param name
    * @return The position, or the position will be just before the name in alphabetical order if not found.
    */
	public int findPosition(String name) {
		int min = 0;
		// The same bounds apply as in findPrefixPosition: min is inclusive and max is exclusive.
		int max = cursor.getCount();
		
		while(true){
			int position = (max+min) / 2;
			cursor.moveToPosition(position);
			int comparison = name.compareTo(cursor.getString(cursor.getColumnIndex("name")));
			if (comparison == 0)
				return position;
			if (comparison < 0)
				max = position;
			else
				min = position;
			
			// For names a, c, e, looking up "d" returns 1 (c), the entry just before it.
			if (max - min <= 1)
				return min;
		}
	}

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        return cursor.moveToPosition(i);
    }

    @Override
    public long getItemId(int i) {
        // It returns 0 after closeCursor() or when i is outside the cursor.
        if (cursor != null && cursor.moveToPosition(i)) {
        	return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {
        if (convertView == null)
            convertView = LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout.blacklist_listview_items, parent, false);

        TextView textView = (TextView) ViewCache.findCachedView(convertView, R.id.textview_item);
        // onClick() reads this view's tag as an Integer row position, so the tag must be the
        // position of the row.
        ImageView deleteImageView = (ImageView) ViewCache.findCachedViewWithTag(convertView, R.id.imageview_delete,
                position);

        // One listener serves every row. The row is identified by the tag and not by the listener,
        // because row views are recycled.
        deleteImageView.setOnClickListener(this);
               
        // The cursor is shared, so it must be moved to this row before it is read.
        cursor.moveToPosition(position);
        textView.setText(cursor.getString(cursor.getColumnIndex("name")));

        return convertView;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        cursor.moveToPosition(position);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        fragment.blacklistManager.deleteBlacklistEntry(id);
        // The old cursor does not reflect the deletion, so it is replaced by a fresh query.
        cursor.close();
        cursor = fragment.blacklistManager.queryBlacklist();

        notifyDataSetChanged();
    }
}
