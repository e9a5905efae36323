/*
 * Drives the app through the Phone harness from OnPhone. Each test signs Ann up on the sign-up
 * screen, then feeds recognizer results with say. It checks three things: what the bear began
 * speaking (takeSaid), what reached phone.server (queries) and what the top window shows (screen).
 * ask pairs a say with takeSaid, so each call returns only the utterances started by that one
 * input. Stored results are read back by opening TimeZoneDatabase afterwards, and each test closes
 * it again.
 */
package com.milera.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Signing up with the chat server and talking with the bear. */
public class ConversationTest extends OnPhone {
	/**
	 * Signs up through Phone.register, then throws away what the bear said during sign-up so the
	 * first ask sees only its own answer.
	 */
	void register() throws Exception {
		phone.register();
		phone.takeSaid();
	}

	/** The child says text; what the bear then began to say. */
	List<String> ask(String text) throws Exception {
		phone.say(text);
		return phone.takeSaid();
	}

	String string(int id) {
		return phone.app.getString(id);
	}

	/** The weekday n days from today, as the child names it. */
	static String weekdayIn(int n) {
		// Locale.US and lower case give the weekday as the child's words carry it. LocalDate.now()
		// ties the expected dates to the day the tests run.
		return LocalDate.now().plusDays(n).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toLowerCase(Locale.US);
	}

	@Test
	public void signUpSendsTheUserThenStoresTheServerIdAndTheTimeZones() throws Exception {
		register();
		// queries() lists the requests phone.server received, in order: the SETINFO line comes
		// first, then a request starting with syncdata.
		List<String> queries = phone.server.queries();
		// the stand-in gives an id only when the email, names and password came with SETINFO
		assertEquals("SETINFO NAME Ann BEARNAME Ted", queries.get(0));
		assertTrue(queries.get(1), queries.get(1).startsWith("syncdata "));
		// A new TimeZoneDatabase on the same app reads what the app stored: the id from the server
		// and the synced time-zone rows.
		TimeZoneDatabase db = new TimeZoneDatabase(phone.app).open();
		assertEquals("u1", db.getServerId());
		assertEquals("Asia/Tokyo", db.findTimeZoneByCityRegion("Tokyo", "asia"));
		db.close();
	}

	@Test
	public void signUpTriesTenTimesThenShowsTheServerError() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// Port 0 lets the system choose a free port. The handler counts each request and answers
		// 503 with no body (length -1), so every sign-up try fails.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", ex -> {
			tries.incrementAndGet();
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		failing.start();
		// This replaces the twain.server value Phone set, so the app sends sign-up to this failing
		// server.
		System.setProperty("twain.server", "http://127.0.0.1:" + failing.getAddress().getPort());
		try {
			register();
		} finally {
			// Stopping in finally shuts the server even when register throws.
			failing.stop(0);
		}
		// Ten counted requests show the app retried before giving up. With no success, no server
		// id was stored.
		assertEquals(10, tries.get());
		assertTrue(phone.screen().contains(string(R.string.error_server)));
		TimeZoneDatabase db = new TimeZoneDatabase(phone.app).open();
		assertNull(db.getServerId());
		db.close();
	}

	@Test
	public void whatTheChildSaysIsSentAndTheAnswerSpokenAndShown() throws Exception {
		register();
		assertEquals(List.of("Hello! I am happy to talk with you."), ask("hello there"));
		List<String> queries = phone.server.queries();
		assertEquals("hello there", queries.get(queries.size() - 1));
		assertTrue(phone.screen().containsAll(List.of("hello there", "Hello! I am happy to talk with you.")));
	}

	@Test
	public void shortAnswersAreSpoken() throws Exception {
		register();
		assertEquals(List.of("I am very well, thank you! How are you?"), ask("how are you")); // 100
		assertEquals(List.of("I am your teddy bear. You can give me any name you like!"), ask("what is your name")); // 101
		assertEquals(List.of("You are welcome!"), ask("thank you")); // 102
	}

	@Test
	public void aServerErrorTextAndAFailedConnectionAreShown() throws Exception {
		register();
		phone.service().speaker.sendQuery(""); // the stand-in answers status 400 with an error text
		// sendQuery does not settle by itself, so settle runs the main looper and waits out the
		// request before the screen is read.
		phone.settle();
		assertTrue(phone.screen().contains("I did not hear anything. Please say it again."));
		// With the server stopped, the next request cannot connect, and the same error string as a
		// failed sign-up is shown.
		phone.server.stop();
		phone.say("hello");
		assertTrue(phone.screen().contains(string(R.string.error_server)));
	}

	@Test
	public void aWordAndTheAlphabetAreSpelledLetterByLetter() throws Exception {
		register();
		// A spelled word is said whole, then one utterance per letter. The alphabet's letters are
		// joined here, so how they are split into utterances does not matter.
		assertEquals(List.of("cat", "c", "a", "t"), ask("spell cat"));
		List<String> said = ask("the alphabet");
		assertEquals("the alphabet are", said.get(0));
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", String.join("", said.subList(1, said.size())));
	}

	@Test
	public void todaysDateAndTheDateOfANamedWeekday() throws Exception {
		register();
		// The pattern gives the full weekday name, full month name and unpadded day of month, with
		// no year.
		DateTimeFormatter spoken = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US);
		assertEquals(List.of(LocalDate.now().format(spoken)), ask("what day is it"));
		assertEquals(List.of(LocalDate.now().plusDays(3).format(spoken)), ask("what date is " + weekdayIn(3)));
	}

	@Test
	public void theTimeAtAPlaceHintsAtOtherPlacesTwiceAndSeveralZonesAskForACity() throws Exception {
		register();
		String paris = "It is <time> in Paris France";
		String hint = " I used Paris France. You can also ask about Paris Texas";
		// The hint about the other Paris comes on the first two asks but not the third.
		assertEquals(paris + hint, timeMasked(ask("what time is it in paris")));
		assertEquals(paris + hint, timeMasked(ask("what time is it in paris")));
		assertEquals(paris, timeMasked(ask("what time is it in paris")));
		assertEquals(List.of("There are several time zones in the united states. Please specify a city"),
				ask("what time is it in the united states"));
		assertEquals("It is now <time>", timeMasked(ask("what time is it")));
	}

	/** The one thing said, its clock time ("3 15 pm", "3 15\u202fPM") as <time>; RulesTest checks the times. */
	static String timeMasked(List<String> said) {
		assertEquals(said.toString(), 1, said.size());
		// Masks a one- or two-digit hour, a space, two minute digits, then spaces or narrow
		// no-break spaces before am/pm in either case.
		return said.get(0).replaceAll("\\d{1,2} \\d\\d[ \u202f]+(am|pm|AM|PM)", "<time>");
	}

	@Test
	public void theForecastForANamedDayAtANamedPlace() throws Exception {
		// The forecast's 9 and 18 C become 48 and 64 in Fahrenheit: 9 × 9/5 + 32 = 48.2 and 18 ×
		// 9/5 + 32 = 64.4.
		register();
		// the stand-in's London, 3 days ahead: few clouds, 9 to 18 C; the app asks in Fahrenheit
		assertEquals(List.of("The weather in London United Kingdom on " + weekdayIn(3)
				+ " will be few clouds, with a low of 48 and a high of 64."),
				ask("what will the weather be on " + weekdayIn(3) + " in london"));
	}

	@Test
	public void anInfoCardFillsItsTemplate() throws Exception {
		register();
		String card = "The lion is a big cat. It lives in the grasslands of Africa and eats meat.";
		assertEquals(List.of(card), ask("tell me about lions"));
		assertTrue(phone.screen().contains(card));
	}

	@Test
	public void aFactIsFollowedByItsPromptThenTheBearListens() throws Exception {
		register();
		String fact = "The moon goes around the Earth about once a month. It shines with light from the sun.";
		String prompt = "Would you like to walk on the moon?";
		// Fact and prompt are two utterances but one screen entry, joined by a blank line. After
		// the prompt the recognizer listens again.
		assertEquals(List.of(fact, prompt), ask("tell me a fact about the moon"));
		assertTrue(phone.screen().contains(fact + "\n\n" + prompt));
		assertTrue(phone.screen().contains(string(R.string.status_listening)));
	}

	@Test
	public void aBlacklistedWordIsAnsweredLocallyAndRemovedFromAnswers() throws Exception {
		register();
		// Any of the blacklist_reply strings is accepted, so the test checks membership rather
		// than one text.
		List<String> said = ask("you are stupid");
		assertEquals(1, said.size());
		assertTrue(said.get(0), Arrays.asList(phone.app.getResources().getStringArray(R.array.blacklist_reply)).contains(said.get(0)));
		// The sentence with the blacklisted word never reaches the server.
		assertFalse(phone.server.queries().contains("you are stupid"));

		TimeZoneDatabase db = new TimeZoneDatabase(phone.app).open();
		// Once honey is blacklisted, the expected fact lacks that word and starts mid-sentence,
		// while the prompt is unchanged.
		db.insertBlacklistEntry("honey");
		db.close();
		assertEquals(List.of("bees make from the nectar of flowers. a bee has five eyes.", "What is your favourite flower?"),
				ask("tell me a fact about bees"));
	}
}
