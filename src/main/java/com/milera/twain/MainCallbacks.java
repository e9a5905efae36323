package com.milera.twain;

/**
 * Calls from the fragments and dialogs to their host activity (MainActivity).
 */
public interface MainCallbacks {
	/** Opens the blacklist editor. */
	public void showBlacklist();

	/** Turns the options menu on. */
	public void enableOptions();
}
