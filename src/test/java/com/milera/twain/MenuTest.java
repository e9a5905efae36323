/*
 * Exercises the main screen's options menu through Phone. JUnit runs OnPhone's setUp before
 * registerAnn, so every test starts on a new phone with Ann signed up. Items are chosen by
 * resource id, then checked against data the app keeps. The blacklist editor is compared with
 * database rows from words(), and the settings with the default SharedPreferences and the SETINFO
 * sent on leaving. History is checked by timestamped rows, the background by the main container's
 * drawable, and help by the intent its link fires.
 */
package com.milera.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The options menu's blacklist editor, settings, history, background and help. */
public class MenuTest extends OnPhone {
	/**
	 * Hours, minutes and seconds, two digits each, then a space. The expected text is appended
	 * unquoted and read as a regex, so a '.' in it matches any character.
	 */
	static final String TIME = "\\d\\d:\\d\\d:\\d\\d ";
	@Before
	public void registerAnn() throws Exception {
		phone.register();
		// Drops the sign-up greeting, so each test's first takeSaid holds only what that test
		// caused.
		phone.takeSaid();
	}


	/**
	 * Each call opens a new database that the caller must close.
	 */
	TimeZoneDatabase db() {
		return new TimeZoneDatabase(phone.app).open();
	}

	List<String> words() {
		TimeZoneDatabase db = db();
		List<String> words = new ArrayList<>();
		// Column 1 of a blacklist row is the word. words() keeps the cursor's order, which tests
		// compare with list positions.
		Cursor c = db.queryBlacklist();
		while (c.moveToNext())
			words.add(c.getString(1));
		c.close();
		db.close();
		return words;
	}

	void openBlacklist() throws Exception {
		// The menu item shows a confirmation dialog first; OK opens the list.
		assertTrue(phone.menu("action_blacklist"));
		phone.tap("OK");
	}

	ListView list() {
		// The editor's list: its selected position shows where adding or typing moved it.
		return (ListView) phone.top().findViewById(android.R.id.list);
	}

	// ---- blacklist editor ----

	@Test
	public void blacklistDialogOkOpensTheListAndCancelTurnsTheMenuBackOn() throws Exception {
		assertTrue(phone.menu("action_blacklist"));
		assertTrue(phone.screen().contains(phone.app.getString(R.string.title_dialog_blacklist)));
		// menu returns false when onCreateOptionsMenu offers no such item, so this checks the
		// items are withdrawn while the dialog shows.
		assertFalse("the menu is off while the dialog shows", phone.menu("action_history"));
		phone.tap("Cancel");
		assertTrue(phone.menu("action_blacklist"));
		phone.tap("OK");
		// subList(0, 3) needs at least three preset words in the blacklist.
		assertTrue(phone.screen().containsAll(words().subList(0, 3)));
		// Back leaves the list for the main activity, whose menu answers again.
		phone.back();
		assertTrue(phone.menu("action_help"));
	}

	@Test
	public void aTypedWordIsAddedAndEmptyInputIgnored() throws Exception {
		openBlacklist();
		int before = words().size();
		phone.type("edittext_add_word", "mud");
		phone.tap("image_add");
		assertTrue(words().contains("mud"));
		// The new word's row is selected, at its index in database order.
		assertEquals(words().indexOf("mud"), list().getSelectedItemPosition());
		// An empty field then adds nothing: the count stays one above the start, from mud alone.
		phone.type("edittext_add_word", "");
		phone.tap("image_add");
		assertEquals(before + 1, words().size());
	}

	@Test
	public void deleteRemovesThatRowsWord() throws Exception {
		openBlacklist();
		List<String> before = words();
		// A trailing number picks the nth match, so "imageview_delete 2" is the second row's icon,
		// index 1 in words().
		phone.tap("imageview_delete 2");
		before.remove(1);
		assertEquals(before, words());
	}

	@Test
	public void typingScrollsToTheFirstWordWithThatPrefix() throws Exception {
		openBlacklist();
		for (String prefix : new String[] { "mo", "s", "d" }) {
			phone.type("edittext_add_word", prefix);
			List<String> words = words();
			// The expected position is the first word, in database order, whose lower-cased form
			// starts with the prefix. The loop needs such a word to exist.
			int first = 0;
			while (!words.get(first).toLowerCase(Locale.US).startsWith(prefix))
				first++;
			assertEquals(prefix, first, list().getSelectedItemPosition());
		}
	}

	@Test
	public void typingIntoAnEmptyListLeavesItAtTheTop() throws Exception {
		openBlacklist();
		// Each tap hits the first delete icon. assertTrue ends the loop with a failure if words
		// remain but no icon shows.
		while (!words().isEmpty())
			assertTrue(phone.tap("imageview_delete"));
		phone.type("edittext_add_word", "mo");
		assertEquals(0, list().getCount());
	}

	// ---- settings ----

	void setPref(String key, String value) throws Exception {
		// commit writes at once; settle then lets the app react and speak before the test reads
		// anything.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString(key, value).commit();
		phone.settle();
	}

	String greeting(String name, String bear) {
		// The greeting resource has <> for the user's name, and the bear's name is appended after
		// it.
		return phone.app.getString(R.string.greeting).replace("<>", name) + bear;
	}

	@Test
	public void nameAndBearNameChangesAreGreetedStoredAndSentOnLeaving() throws Exception {
		assertTrue(phone.menu("action_settings"));
		setPref("username", "Bob");
		assertEquals(List.of(greeting("Bob", "Ted")), phone.takeSaid());
		setPref("bearname", "Max");
		assertEquals(List.of(greeting("Bob", "Max")), phone.takeSaid());
		TimeZoneDatabase db = db();
		assertEquals("Bob", db.getUsername());
		db.close();
		assertTrue(phone.screen().containsAll(List.of("Bob", "Max")));
		// sent marks the query count before Back, so only requests sent on leaving are searched.
		int sent = phone.server.queries().size();
		phone.back();
		assertTrue(phone.server.queries().subList(sent, phone.server.queries().size())
				.contains("SETINFO NAME Bob BEARNAME Max"));
		// the greetings ended while Home was hidden: back on Home the bear listens
		assertTrue(phone.service().recognitionHandler.listening);
		assertTrue(phone.screen().contains(phone.app.getString(R.string.status_listening)));
	}

	@Test
	public void anEmptyEmailIsRefusedAndTheOldOneReturns() throws Exception {
		assertTrue(phone.menu("action_settings"));
		// The empty email is refused with error_email_empty spoken, and the preference holds Ann's
		// sign-up email again.
		setPref("email", "");
		assertEquals(List.of(phone.app.getString(R.string.error_email_empty)), phone.takeSaid());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		assertEquals("ann@example.com", prefs.getString("email", null));
		int sent = phone.server.queries().size();
		phone.back();
		assertFalse("nothing changed, nothing sent", phone.server.queries().subList(sent, phone.server.queries().size())
				.stream().anyMatch(q -> q.startsWith("SETINFO")));
	}

	@Test
	public void aNewNativeLanguageReachesTheService() throws Exception {
		assertTrue(phone.menu("action_settings"));
		// The code shows as its display name. After Back, the recognizer intent carries fr-FR and
		// the voice uses Locale.FRANCE.
		setPref("native_language", "fr-FR");
		assertTrue(phone.screen().contains("French"));
		phone.back();
		assertEquals("fr-FR", shadowOf(phone.service().recognitionHandler.recognizer).getLastRecognizerIntent()
				.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(Locale.FRANCE, phone.voice().getCurrentLanguage());
	}

	// ---- history ----

	@Test
	public void historyShowsTodaysHeardAndSaidRowsWithTimes() throws Exception {
		phone.say("hello");
		phone.say("spell cat");
		assertTrue(phone.menu("action_history"));
		List<String> rows = phone.screen();
		// Removing the app name leaves only history rows.
		rows.remove(phone.app.getString(R.string.app_name));
		for (String expected : new String[] { "hello", "Hello! I am happy to talk with you.", "spell cat" })
			assertTrue(expected + " in " + rows, rows.stream().anyMatch(r -> r.matches(TIME + expected)));
		// The spelled answer shows as one text in List.toString form, matched exactly, so that
		// text has no time prefix.
		assertTrue(rows.contains("[cat, c, a, t]"));
	}

	// ---- background ----

	Drawable background() {
		return phone.top().findViewById(R.id.fragment_main_container).getBackground();
	}

	@Test
	public void aGifFromTheGridMovesOnlyWhileTheBearSpeaks() throws Exception {
		assertTrue(phone.menu("action_select_from_twain"));
		assertTrue(phone.top() instanceof SelectBackgroundActivity);
		phone.tap("picture 1");
		assertTrue(phone.top() instanceof MainActivity);
		AnimatedGifDrawable gif = (AnimatedGifDrawable) background();
		// A gif moves while a book section is spoken. advance(20000) lets sections finish at
		// MILLIS_PER_CHAR, 50 ms a character, which is 400 characters in 20 seconds.
		phone.say("read me the book called the little match girl");
		assertTrue("a section is being read", gif.isRunning());
		phone.advance(20000);
		assertTrue(phone.takeSaid().contains("That was the end of the story. Did you like it?"));
		assertFalse("still after the story", gif.isRunning());
		// The menu still answers, so the main activity is in front.
		assertTrue(phone.menu("action_history"));
	}

	@Test
	public void aGalleryPictureBecomesTheBackgroundAndRemoveClearsIt() throws Exception {
		// The app's own raw teddy picture is copied to a temporary directory to be the file the
		// gallery hands back.
		File picture = new File(Files.createTempDirectory("gallery").toFile(), "me.png");
		Files.copy(new File("src/main/res/raw/teddyphoto.png").toPath(), picture.toPath());
		assertTrue(phone.menu("action_select_from_own"));
		assertTrue(phone.events.contains("(the gallery is open: pick a picture)"));
		// pick returns the file's URI as the activity result, and the app saves its path under
		// "background path".
		assertTrue(phone.pick(picture.getPath()));
		assertEquals(picture.getPath(),
				PreferenceManager.getDefaultSharedPreferences(phone.app).getString("background path", null));
		assertTrue(background() instanceof BitmapDrawable);
		// The gallery's return restored the menu; action_remove then clears both the drawable and
		// the saved path.
		assertTrue("the menu is back after the gallery", phone.menu("action_remove"));
		assertNull(background());
		assertNull(PreferenceManager.getDefaultSharedPreferences(phone.app).getString("background path", null));
	}

	// ---- help ----

	@Test
	public void helpShowsTheTextWhoseAndroidifyLinkOpensTheMarket() throws Exception {
		assertTrue(phone.menu("action_help"));
		assertTrue(phone.top() instanceof HelpActivity);
		assertTrue(String.join("", phone.screen()).contains("use the app Androidify."));
		// tap finds the ClickableSpan over "Androidify" in the help text and clicks it. The VIEW
		// intent points outside the app, so Phone only records it in events.
		assertTrue(phone.tap("Androidify"));
		assertTrue(phone.events.toString(), phone.events.contains(
				"(the phone opens android.intent.action.VIEW market://details?id=com.google.android.apps.androidify)"));
	}
}
