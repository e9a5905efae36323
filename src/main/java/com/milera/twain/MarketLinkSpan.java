package com.milera.twain;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The Androidify link of the help text. A tap opens its market page.
 */
class MarketLinkSpan extends ClickableSpan {
	final HelpActivity activity;

	MarketLinkSpan(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		activity.openUrl("market://details?id=com.google.android.apps.androidify");
	}
}
