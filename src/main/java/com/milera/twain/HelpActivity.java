/*
 * Shows help text built from two HTML string resources around a clickable span. The span wraps a
 * plain string and is backed by MarketLinkSpan. openUrl opens a URL in a browser through an
 * ACTION_VIEW intent.
 */
package com.milera.twain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class HelpActivity extends Activity {

	private SpannableStringBuilder buildHelpText() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(Html.fromHtml(getString(R.string.textview_help_avatar_start)));
		String androidifyString = getString(R.string.androidify);
		// The span range comes from the builder's length before the append. A 40-character prefix
		// and a 10-character string give a span from 40 to 50.
		int androidifyStart = sb.length();
		int androidifyEnd = androidifyStart + androidifyString.length();
        sb.append(androidifyString);
		sb.setSpan(new MarketLinkSpan(this), androidifyStart, androidifyEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(Html.fromHtml(getString(R.string.textview_help_avatar_end)));
		return sb;
	}

	void openUrl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		startActivity(browserIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TextView infoTextView = findViewById(R.id.textview_info);
		infoTextView.setText(buildHelpText());
		// Without LinkMovementMethod, taps on the span would not reach it.
		infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
