/*
 * Each test builds its own Phone, giving whether a recognizer exists and then a location or null.
 * It registers through register and checks what the bear says, the screen, the server's queries or
 * the recognition handler, and tearDown closes the phone. Some tests feed replies straight to the
 * service's speaker to reach replies the server does not give. Reading time is driven with
 * advance, speakStep and settle.
 */
package com.milera.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** Weather, language, books, the service, listening. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	/**
	 * Set by register, so tearDown closes whichever phone a test built, even when a later
	 * assertion fails.
	 */
	Phone phone;

	@After
	public void tearDown() {
		// Null when a test failed before it built a phone.
		if (phone != null)
			phone.close();
	}

	/** A new user registers; the bear introduces itself, greets and listens. */
	void register(Phone p) throws Exception {
		phone = p;
		phone.register();
		phone.takeSaid();
	}

	String text(int id) {
		return phone.app.getString(id);
	}

	/** What the bear says to text, in one piece. */
	String answer(String text) throws Exception {
		phone.say(text);
		return String.join(" ", phone.takeSaid());
	}

	boolean listening() {
		// The handler's flag and the status text on screen must both show listening, so a stale
		// screen or a stale flag alone fails.
		return phone.service().recognitionHandler.listening && phone.screen().contains(text(R.string.status_listening));
	}

	String lastQuery() {
		List<String> q = phone.server.queries();
		return q.get(q.size() - 1);
	}

	String recognizerLanguage() {
		RecognitionHandler r = phone.service().recognitionHandler;
		// The language extra of the last intent the recognizer was started with.
		return shadowOf(r.recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
	}

	@Test
	public void weatherAtANamedPlaceAndAtThePhonesLocation() throws Exception {
		// The point 51.5,-0.12 lies nearest London among the weather service's places, so the
		// weather for the fix is London's.
		register(new Phone(true, "51.5,-0.12"));
		String london = answer("what is the weather in london");
		assertTrue(london, london.startsWith("The weather in London United Kingdom today is"));
		// no place named: the weather service is asked for the phone's fix, which is in London
		assertEquals(london.replace(" in London United Kingdom", ""), answer("what is the weather"));
		assertTrue(listening());

		// the search knows the place only as a country: the weather service is asked by the spoken name
		JSONObject result = new JSONObject().put("result_code", 201).put("day of the week", "today").put("object", "Kenya");
		JSONArray places = new JSONArray().put(new JSONObject().put("/location/country", "Kenya"));
		// A weather reply whose search result names only a country with no city, fed straight to
		// the speaker.
		phone.service().speaker.handleReply(new JSONObject().put("status", 200)
				.put("info_result", new JSONObject().put("code", 1).put("result", result))
				.put("search_result", new JSONObject().put("value", places)).toString());
		phone.settle();
		// Asked for Kenya, the weather service matches no city name and answers 404, so the bear
		// reports that it has no weather.
		assertEquals(List.of(text(R.string.no_weather_info)), phone.takeSaid());
	}

	@Test
	public void withLocationOffTheAppOffersTheLocationSettings() throws Exception {
		register(new Phone(true, null));
		phone.say("what is the weather");
		// With no location fix, asking for the weather puts the location dialog on top.
		assertTrue(phone.top() instanceof ShowDialog);
		assertTrue(phone.screen().contains(text(R.string.info_goto_location_setting)));
		phone.tap(text(R.string.button_cancel));
		assertTrue(phone.top() instanceof MainActivity);
		// After cancel, the bear says it continues without a location and listens again.
		assertEquals(List.of(text(R.string.now_weather_without_location)), phone.takeSaid());
		assertTrue(listening());
		phone.menu("action_help");
		// Opening a menu pauses listening, and back on home must restart it.
		phone.back();
		assertTrue("listening after a menu too", listening());

		phone.say("what is the weather");
		// Going to the settings is only recorded as an event, so MainActivity is on top again.
		phone.tap(text(R.string.goto_setting));
		assertTrue(phone.events.toString(),
				phone.events.contains("(the phone opens android.settings.LOCATION_SOURCE_SETTINGS )"));
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void speakFrenchSwitchesTheAnswerTheRecognizerAndTheVoice() throws Exception {
		register(new Phone(true, null));
		// The reply text comes from the server's language table. Its fr-FR tag then sets both the
		// recognizer's language and the voice's locale.
		assertEquals("Bonjour ! Maintenant je parle français.", answer("speak french"));
		assertTrue(listening());
		assertEquals("fr-FR", recognizerLanguage());
		assertEquals(Locale.FRANCE, phone.voice().getCurrentLanguage());
	}

	@Test
	public void booksAreOfferedOneByOneThenReadWithTheControls() throws Exception {
		register(new Phone(true, null));
		String[] book = { "A poor shoemaker had leather for only one more pair of shoes.",
				"In the morning he found the shoes already made, stitched more finely than he could ever do.",
				"At night he hid and saw two little elves at work, so he and his wife made them tiny clothes." };
		// grimm matches no full name, so both Grimms come back and the bear offers them in turn,
		// the first ending with Jacob Grimm. No moves on to Wilhelm, and yes fetches a book by his
		// id 3, which is book 31, and starts its first section.
		assertTrue(answer("read me a book by grimm").endsWith("Jacob Grimm"));
		assertEquals("Wilhelm Grimm", answer("no"));
		assertEquals(book[0], answer("yes"));
		assertEquals("GETMEABOOK AUTHORID 3", lastQuery());
		assertTrue(phone.screen().contains("The Elves and the Shoemaker"));

		// Lets the voice finish the section being spoken, after which the next one follows.
		phone.speakStep(true);
		phone.settle();
		assertEquals(List.of(book[1]), phone.takeSaid());
		phone.tap("button_pause");
		// While paused nothing is said, even over ten seconds.
		phone.advance(10000);
		assertEquals(List.of(), phone.takeSaid());
		phone.tap("button_resume");
		// Resume repeats the current section from its start.
		assertEquals(List.of(book[1]), phone.takeSaid());
		phone.tap("button_back");
		// Back goes to the section before.
		assertEquals(List.of(book[0]), phone.takeSaid());
		phone.speakStep(true);
		phone.settle();
		// Finishing section 0 starts section 1 again, and its words are dropped here. Skip then
		// leaves section 1 for section 2.
		phone.takeSaid();
		phone.tap("button_skip");
		assertEquals(List.of(book[2]), phone.takeSaid());

		phone.tap("button_stop");
		// Stop saves the place at the section being read, index 2, and ends the reading.
		assertEquals("SAVEREADINGINFO BOOKID 31 READINGINDEX 2 READINGPOSITION 0", lastQuery());
		assertNull("the reading bar is hidden", phone.view("layout_reading"));
		assertTrue(listening());
	}

	@Test
	public void aLongSectionWithoutALineBreakIsReadWhole() throws Exception {
		register(new Phone(true, null));
		// Fifty sentences on one line give one section 2,199 characters long, which must come out
		// as a single utterance.
		String section = "The bear walked on and on through the wood. ".repeat(50).trim();
		JSONObject book = new JSONObject().put("id", 7).put("title", "The Long Walk").put("book", new JSONArray().put(section));
		// A code-5 reply carrying one whole book, fed to the speaker directly.
		phone.service().speaker.handleReply(new JSONObject().put("status", 200).put("info_result", new JSONObject().put("code", 5))
				.put("book_info", new JSONArray().put(book)).toString());
		phone.settle();
		assertEquals(List.of(section), phone.takeSaid());
	}

	@Test
	public void aTimeLimitEndsTheReadingAndTheEndOfABookIsReported() throws Exception {
		register(new Phone(true, null));
		// peter rabbit matches book 41, and ten seconds becomes the limit.
		phone.say("read me a book called peter rabbit for ten seconds");
		assertNotNull(phone.view("layout_reading"));
		phone.advance(10000);
		// two sections take about 9 s at the phone's pace: the third is cut at 10 s
		assertEquals("SAVEREADINGINFO BOOKID 41 READINGINDEX 2 READINGPOSITION 0", lastQuery());
		assertNull(phone.view("layout_reading"));
		assertTrue(listening());

		// jemima matches only book 42, which has three sections.
		phone.say("read me a book called jemima");
		// Each pass checks that the reading bar is still up and lets one section finish. After the
		// third section, the end is reported with DONEREADING.
		for (int section = 0; section < 3; section++) {
			assertNotNull(phone.view("layout_reading"));
			phone.speakStep(true);
			phone.settle();
		}
		assertTrue(phone.server.queries().contains("DONEREADING ID 42"));
		assertNull(phone.view("layout_reading"));
		assertTrue(listening());
	}

	@Test
	public void theServicePausesWhileHomeIsHiddenAndResumesAfter() throws Exception {
		register(new Phone(true, null));
		// Help covers home, so the service stops listening until home shows again.
		phone.menu("action_help");
		assertTrue(phone.top() instanceof HelpActivity);
		assertFalse(phone.service().recognitionHandler.listening);
		phone.back();
		assertTrue(phone.top() instanceof MainActivity);
		assertTrue(listening());
	}

	@Test
	public void backOnHomeAndTheNotificationsShutdownEndTheServiceAndTheApp() throws Exception {
		register(new Phone(true, null));
		// Back on home stops the service and closes the app, leaving no service controller.
		phone.back();
		assertTrue(phone.events.toString(), phone.events.contains("(service stopped)"));
		assertTrue(phone.events.toString(), phone.events.contains("(the app is closed)"));
		assertNull(phone.serviceController);

		phone.events.clear();
		// A new launch starts the service again and listens.
		phone.launch();
		assertTrue(listening());
		// Sending the notification's intent ends both the service and the app, as back on home
		// does.
		shadowOf(phone.service()).getLastForegroundNotification().contentIntent.send();
		phone.settle();
		assertTrue(phone.events.toString(), phone.events.contains("(service stopped)"));
		assertTrue(phone.events.toString(), phone.events.contains("(the app is closed)"));
		assertNull(phone.serviceController);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void onAWideScreenAMenuOpensBesideHome() throws Exception {
		register(new Phone(true, null));
		phone.menu("action_history");
		// On a wide screen the menu opens in a container while the talk button of home stays
		// shown.
		assertNotNull(phone.view("fragment_menu_container"));
		assertNotNull("Home is still shown", phone.view("button_talk"));
		// Listening pauses while the menu is open, even though home is still visible.
		assertFalse(phone.service().recognitionHandler.listening);
		phone.back();
		assertNull(phone.view("fragment_menu_container"));
		assertTrue(listening());
	}

	@Test
	public void theRecognizerStartsAfterEachAnswerAndLongSilenceIsShown() throws Exception {
		register(new Phone(true, null));
		assertTrue(listening());
		assertEquals("I am very well, thank you! How are you?", answer("how are you"));
		assertTrue(listening());
		// speech it cannot match: the recognizer returns at once and listens again a second later
		RecognitionHandler recognizer = phone.service().recognitionHandler;
		// Speech begins but cannot be matched, and the error ends listening at once.
		recognizer.onBeginningOfSpeech();
		recognizer.onError(SpeechRecognizer.ERROR_NO_MATCH);
		assertFalse(recognizer.listening);
		// One second later the recognizer listens again.
		phone.advance(1000);
		assertTrue(listening());
		// eleven silence timers of 4.5 s run out, each but the last followed by 1 s before listening again
		phone.advance(11 * 4500 + 10 * 1000 - 500);
		assertFalse(phone.screen().contains(text(R.string.status_silent)));
		phone.advance(1000);
		// The extra second passes 59.5 s, and the silent status appears.
		assertTrue(phone.screen().contains(text(R.string.status_silent)));
	}

	@Test
	public void aMissingRecognizerIsReported() throws Exception {
		// A phone with no recognizer at all.
		register(new Phone(false, null));
		assertTrue(phone.screen().toString(), phone.screen().contains(text(R.string.error_recognizer_unavailable)));
	}

	@Test
	public void aMissingSpeechEngineIsReported() throws Exception {
		phone = new Phone(true, null);
		// Set before register, which launches the app, so the voice starts without an engine.
		phone.ttsEngine = false;
		register(phone);
		assertTrue(phone.screen().toString(), phone.screen().contains(text(R.string.error_unspecify)));
	}
}
