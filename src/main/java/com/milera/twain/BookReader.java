/*
 * Reads a book aloud one section at a time through a TtsQueue, and settles which book to read
 * first. offerBooks stores candidate books or authors and announces the first one. handleAnswer
 * moves to the next candidate on "no", or asks the listener to fetch the current one on "yes".
 * startBook loads the fetched sections, may start a ReadingTimer, and speaks the saved section.
 * advance steps forward until the last section and then ends the session.
 */
package com.milera.twain;

import android.content.Context;
import android.os.Messenger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.milera.twain.services.TtsQueue;
import com.milera.twain.messaging.JsonFieldReader;
import com.milera.twain.messaging.MessageSender;
import com.milera.twain.messaging.SpokenNumberParser;

public class BookReader {
	ReaderListener listener;
	private Context context;
	private JSONArray books;
	private JSONArray bookSections;

	private int bookIndex;
	/**
	 * Index of the section being read in bookSections; advance, rewind and saveReadingInfo all use
	 * it.
	 */
	int readingIndex = 0;
	private long timerMillis;
	Messenger messenger;
	TtsQueue speech;
	
	long bookId;
	
	/**
	 * Once set, advance neither reads further nor ends the session.
	 */
	boolean cancelled;

	public BookReader(Context context, TtsQueue speech, Messenger messenger, ReaderListener listener) {
		this.context = context;
		this.messenger = messenger;
		this.speech = speech;
		speech.setSpeechRate(0.75f);
		this.listener = listener;
	}
	
	/** Converts the spoken timer amount and unit to milliseconds, or 0 if either is missing. */
	private long toTimerMillis(String amount, String unit) {
		if (amount == null || unit == null)
			return 0;
		return SpokenNumberParser.unitToMillis(SpokenNumberParser.parseSpokenNumber(context, amount).longValue(), unit);
	}

	private void speakNextBook() {
		// The pre-increment moves to the next candidate before the check, and past the last one
		// the listener gets the no-more-books text. An author entry has no title, so its given and
		// last names are shown instead.
		if (books.length() > ++bookIndex) {
			String bookTitle = JsonFieldReader.getStringOrNull(books, bookIndex, "title");
			if (bookTitle != null) {
				listener.onMessage(bookTitle);
			} else {
				String authorName = JsonFieldReader.getStringOrNull(books, bookIndex, "given_name") + " "
						+ JsonFieldReader.getStringOrNull(books, bookIndex, "last_name");
				listener.onMessage(authorName);
			}
		} else {
			listener.onMessage(context.getString(R.string.no_more_books));
		}
	}

	private void endSession() {
		MessageSender.sendMessage(24, messenger);
		listener.onBookFinished(bookId, 1);
	}

	public void readCurrentSection() {
		String section = bookSections.optString(readingIndex);
		MessageSender.sendWithText(3, section, messenger);
		// Long sections are queued line by line. For "A\nB\nC", lastNewline is 3, so the pieces
		// are "A" and "\nB" (both tagged "a") and then "\nC" (tagged "read next"). With no
		// newline, lastNewline is 0, the loop is skipped and the whole section is queued.
		if (section.length() > 2000) {
			// Without a line break the section is one piece.
			int lastNewline = Math.max(0, section.lastIndexOf("\n"));
			int start = 0;
			while (start != lastNewline) {
				int end = section.indexOf("\n", start+1);
				String toSpeak = section.substring(start, end);
				speech.speakQueued(toSpeak, "a");
				start = end;
			}
			section = section.substring(lastNewline);
			speech.speakQueued(section, "read next");
		} else {
			speech.speakQueued(section, "read next");
		}
	}

	/**
	 * handles yes or no answers
	 * 
	 * @param answer
	 *            : the argument of the reply command
	 * 
	 **/
	public void handleAnswer(String answer) {
		if (answer.equalsIgnoreCase(context.getString(R.string.no))) {
			speakNextBook();
		} else if (answer.equalsIgnoreCase(context.getString(R.string.yes))) {
			if (JsonFieldReader.getStringOrNull(books, bookIndex, "title") != null) {
				listener.sendCommand("GETMEABOOK BOOKID " + JsonFieldReader.getFieldValue(books, bookIndex, "id"));
			} else {
				listener.sendCommand("GETMEABOOK AUTHORID " + JsonFieldReader.getFieldValue(books, bookIndex, "id"));
			}
			books = null;
		} else {
			listener.onMessage(context.getString(R.string.yes_or_no));
		}
	}

	public void startBook(JSONObject book, String amount, String unit) {
		bookId = book.optLong("id");
		// optLong gives 0 when there is no id, so a missing id and a missing "book" array both
		// count as not found. The assignment inside the test also stores the sections.
		if (bookId == 0 || (bookSections = JsonFieldReader.getJsonArray(book, "book")) == null) {
			listener.onBookNotFound();
		} else {
			readingIndex = book.optInt("index");
			MessageSender.sendWithText(21, book.optString("title"), messenger);
			timerMillis = toTimerMillis(amount, unit);
			// The interval equals the duration, so only the timer's finish has any effect.
			if (timerMillis > 0)
				(new ReadingTimer(this, timerMillis, timerMillis)).start();

			readCurrentSection();
		}
	}

	public boolean offerBooks(JSONArray jsonArray, String lookupAuthor, String bookLookupTitle) {
		books = jsonArray;
		boolean isOKToReadBook = false;
		int numberOfResults = books.length();
		// More than five matches are only announced by speech, and the method returns false. Five
		// or fewer show the first candidate and return true. For example, three title matches fill
		// the text with 3 and the searched title, followed by the first book's title.
		if (numberOfResults > 5) {
			if (bookLookupTitle != null){
				speech.speakQueued(context.getString(R.string.too_many_titles).replace("numberofbooks",
					String.valueOf(numberOfResults)).replace("booktitle", bookLookupTitle), "listen");
			}else{
				speech.speakQueued(context.getString(R.string.too_many_authors_with_name).replace("numberofauthors",
						String.valueOf(numberOfResults)).replace("lastname", lookupAuthor), "listen");
			}
		} else {
			if (bookLookupTitle != null) {
				listener.onMessage(context
						.getString(R.string.choose_book_title)
						.replace("numberofbooks", String.valueOf(numberOfResults))
						.replace("booktitle", bookLookupTitle) + JsonFieldReader.getStringOrNull(books, 0, "title"));
			} else {
				listener.onMessage(context
						.getString(R.string.choose_author).replace("numberofauthors", String.valueOf(numberOfResults))
						.replace("lastname", lookupAuthor)
						+ JsonFieldReader.getStringOrNull(books, 0, "given_name") + " "
						+ JsonFieldReader.getStringOrNull(books, 0, "last_name"));
			}
			isOKToReadBook = true;
		}
		return isOKToReadBook;
	}

	public void advance() {
		if (!cancelled) {
			readingIndex++;
			if (readingIndex < bookSections.length()) {
				readCurrentSection();
			} else {
				endSession();
			}
		}
	}

	public void pause() {
		speech.stop();
	}

	public void rewind() {
		// advance adds one, so subtracting two lands one section back. At section 0, going to -1
		// makes the next advance reread section 0.
		if (readingIndex == 0) {
			readingIndex--;
		} else
			readingIndex -= 2;
		speech.stop();
	}
	
	public void cancel() {
		cancelled = true;
		speech.stop();
	}

	/** Resets the speech rate, cancels reading and returns the command that saves the reading position. */
	public String saveReadingInfo() {
		speech.setSpeechRate(1.0f);
		cancel();
		// For bookId 42 at section 7 this gives "SAVEREADINGINFO BOOKID 42 READINGINDEX 7
		// READINGPOSITION 0".
		return "SAVEREADINGINFO BOOKID " + bookId
				+ " READINGINDEX " + readingIndex
				+ " READINGPOSITION " + 0;
	}
}
