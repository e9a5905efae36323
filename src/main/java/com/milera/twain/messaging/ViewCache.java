package com.milera.twain.messaging;

import android.util.SparseArray;
import android.view.View;

/**
 * View holder for the adapters: the children found under a row are kept in a SparseArray stored
 * as the row's tag, so each id is looked up once per row view.
 */
public final class ViewCache {

	private ViewCache() {
	}

	@SuppressWarnings("unchecked")
	public static View findCachedView(View root, int id) {
		SparseArray<View> cache = (SparseArray<View>) root.getTag();
		if (cache == null) {
			cache = new SparseArray<View>();
			root.setTag(cache);
		}
		View child = cache.get(id);
		if (child == null) {
			child = root.findViewById(id);
			cache.put(id, child);
		}
		return child;
	}

	/** As findCachedView, and sets the child's own tag to tag (the root's tag keeps the cache). */
	public static View findCachedViewWithTag(View root, int id, Object tag) {
		View child = findCachedView(root, id);
		child.setTag(tag);
		return child;
	}
}
