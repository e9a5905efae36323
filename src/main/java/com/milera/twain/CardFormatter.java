package com.milera.twain;

import android.content.Context;

import com.milera.twain.messaging.JsonFieldReader;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds the text of an info card (reply result_code 103) from its result.
 */
class CardFormatter {

	/**
	 * Fills the result's "answer format" template: each "<key>" becomes the result's field of that
	 * name. Null when there is no result or no template.
	 */
	String format(Context context, JSONObject result) {
		String card = JsonFieldReader.getString(result, "answer format");
		if (card == null)
			return null;
		Iterator<String> keys = result.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = JsonFieldReader.getString(result, key);
			if (value != null)
				card = card.replace("<" + key + ">", value);
		}
		return card;
	}
}
