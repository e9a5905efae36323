/*
 * Routes events from the book reader and the chat connection into EnTwainService: text is spoken
 * through service.synthesizer, status codes and text are sent through service.messenger or
 * service.replyMessenger, and service flags are updated. Book selection spans two calls:
 * onSearchResult sets awaitingBookChoice when several books are offered, and sendCommand clears
 * it.
 */
package com.milera.twain;

import java.util.List;

import com.milera.twain.messaging.JsonFieldReader;
import com.milera.twain.messaging.MessageSender;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCallbacks implements ReaderListener, ChatCallback {

	final EnTwainService service;
	
	public ServiceCallbacks(EnTwainService s) {
		service = s;
	}
	
	@Override
	public void onBookNotFound() {
		service.synthesizer.speak(service.getString(R.string.no_book), "listen");
	}

	@Override
	public void onErrorCode(int errorCode) {
		service.reportError(errorCode);
	}

	@Override
	public void onBookFinished(long id, int status) {
		// An id of 42 produces the query "DONEREADING ID 42".
		service.speaker.sendQuery("DONEREADING ID " + id);
		MessageSender.sendMessage(1, service.messenger);
	}

	@Override
	public void onMessage(String msg) {
		service.synthesizer.speak(msg, "listen");
	}
	
	@Override
	public void onRecognizedResults(List<String> results) {
		int lastIndex = results.size()-1;
		
		// Returns when there are fewer than two results. With three results, results 0 and 1 are
		// sent as one text separated by a blank line. Result 0 is spoken at once, result 1 after a
		// 250 delay tagged "a", and result 2 after a delay tagged "listen". Only the last
		// utterance carries "listen".
		if (lastIndex < 1)
			return;
		
		MessageSender.sendWithText(3, results.get(0) + "\n\n" + results.get(1), service.replyMessenger);
		service.synthesizer.speak(results.get(0), "a");

		for (int i = 1; i < lastIndex; i++)
			service.synthesizer.speakWithDelay(results.get(i), "a", 250L);
		
		service.synthesizer.speakWithDelay(results.get(lastIndex), "listen", 250L);
	}
	
	@Override
	public void onTranslate(String translation, String languageCode) {
		// Both languages are switched before onSpeak, so the translation is spoken with the new
		// locale.
		service.synthesizer.setLanguage(LanguageUtils.toLocale(languageCode));
		service.recognitionHandler.setLanguage(languageCode);
		
		onSpeak(translation);
	}

	@Override
	public void onSearchResult(JSONObject searchResult) {
		// optJSONArray returns null when book_info is absent or is not an array; both cases take
		// the no_book branch.
		JSONArray books = searchResult.optJSONArray("book_info");
		
		if (books != null) {
			// Each search result replaces any earlier book reader.
			service.bookReader = new BookReader(service, service.synthesizer, service.replyMessenger, this);
			
			// A single book starts at once; several are offered, and awaitingBookChoice is set only when
			// offerBooks returns true.
			if (books.length() == 1)
				service.bookReader.startBook(books.optJSONObject(0),
						JsonFieldReader.getStringOrNull(searchResult.optJSONObject("info_result"), "duration"),
						JsonFieldReader.getStringOrNull(searchResult.optJSONObject("info_result"), "time unit"));
			else {
				if (service.bookReader.offerBooks(books, JsonFieldReader.getStringOrNull(searchResult.optJSONObject("info_result"), "author"), JsonFieldReader.getStringOrNull(searchResult.optJSONObject("info_result"), "title")))
					service.awaitingBookChoice = true;
			}
		}
		else {
			service.synthesizer.speak(service.getString(R.string.no_book), "listen");
		}
	}

	@Override
	public void onInfoResult(JSONObject infoResult) {
		// do nothing
	}

	@Override
	public void onSpeak(String utterance) {
		service.isStarted = true;
		service.isFinished = false;
		
		if (service.recognitionHandler.listening)
			service.recognitionHandler.stop(0);
		
		MessageSender.sendWithText(3, utterance, service.replyMessenger);
		service.synthesizer.speak(utterance, "listen");
	}

	@Override
	public void onReset() {
		// onReset and onError both lock this object, so their updates to the service never
		// interleave.
		synchronized (this) {
			service.isSynced = true;
			service.reportStatus();
		}
	}

	@Override
	public void onError(String errorMessage) {
		synchronized (this) {
			if (service.replyMessenger != null)
				MessageSender.sendWithText(100, errorMessage, service.replyMessenger);
			else
				service.pendingErrorCode = 8;
		}
	}

	@Override
	public void onTimeout() {
		MessageSender.sendMessage(23, service.messenger);
	}

	@Override
	public void sendCommand(String command) {
		service.speaker.sendQuery(command);
		// Any command clears awaitingBookChoice, so a pending book offer ends once one command has
		// been sent.
		service.awaitingBookChoice = false;
	}

}
