/*
 * Receives what ChatController produces: text to speak, error text or error codes, lists of
 * phrases, translations, raw server results and resets.
 */
package com.milera.twain;

import java.util.List;

import org.json.JSONObject;

public interface ChatCallback {
	void onError(String message);
	void onErrorCode(int code);
	void onRecognizedResults(List<String> recognized);
	void onTranslate(String translation, String languageCode);
	void onInfoResult(JSONObject result);
	void onSearchResult(JSONObject result);
	void onSpeak(String message);
	void onReset();
}
