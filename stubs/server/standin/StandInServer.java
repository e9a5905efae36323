// A stand-in for the app's chat server and for the weather service, used by the tests and by
// ./run. Every reply is computed from the query with simple keyword rules and a small table
// (a few places with their time zones and weather, animals, facts, books). It is not the real
// services.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	// ---- the table ----

	/** One row per Android time zone; the dst fields are null where the zone keeps no summer time. */
	record Zone(String androidId, String name, String dstBegins, String dstEnds, String dstOffset,
			String offset, String dstAbbr, String abbr, String city, String region) {
	}

	/** A place; a country with several zones has no city and no weather. Temperatures in Celsius. */
	record Place(String city, String province, String country, String continent, String[] zones,
			double lat, double lon, int baseC) {
	}

	record Author(int id, String given, String last) {
	}

	record Book(int id, int author, String title, String... sections) {
	}

	private static final String US_DST_BEGINS = "Second Sunday in March", US_DST_ENDS = "First Sunday in November";
	private static final String EU_DST_BEGINS = "Last Sunday in March", EU_DST_ENDS = "Last Sunday in October";

	private static final Zone[] ZONES = {
		new Zone("Europe/Paris", "Central European Time Zone", EU_DST_BEGINS, EU_DST_ENDS, "2.0", "1.0", "CEST", "CET", "Paris", "europe"),
		new Zone("Europe/London", "Greenwich Mean Time Zone", EU_DST_BEGINS, EU_DST_ENDS, "1.0", "0.0", "BST", "GMT", "London", "europe"),
		new Zone("America/New_York", "Eastern Time Zone", US_DST_BEGINS, US_DST_ENDS, "-4.0", "-5.0", "EDT", "EST", "New York", "america"),
		new Zone("America/Chicago", "Central Time Zone", US_DST_BEGINS, US_DST_ENDS, "-5.0", "-6.0", "CDT", "CST", "Chicago", "america"),
		new Zone("America/Denver", "Mountain Time Zone", US_DST_BEGINS, US_DST_ENDS, "-6.0", "-7.0", "MDT", "MST", "Denver", "america"),
		new Zone("America/Los_Angeles", "Pacific Time Zone", US_DST_BEGINS, US_DST_ENDS, "-7.0", "-8.0", "PDT", "PST", "Los Angeles", "america"),
		new Zone("Asia/Tokyo", "Japan Standard Time Zone", null, null, null, "9.0", null, "JST", "Tokyo", "asia"),
		new Zone("Australia/Sydney", "Australian Eastern Time Zone", "First Sunday in October", "First Sunday in April", "11.0", "10.0", "AEDT", "AEST", "Sydney", "australia"),
		new Zone("Africa/Nairobi", "East Africa Time Zone", null, null, null, "3.0", null, "EAT", "Nairobi", "africa"),
	};

	private static final Place[] PLACES = {
		new Place("Paris", null, "France", "Europe", new String[] { "Europe/Paris" }, 48.86, 2.35, 15),
		new Place("Paris", "Texas", "United States", "North America", new String[] { "America/Chicago" }, 33.66, -95.56, 24),
		new Place("London", null, "United Kingdom", "Europe", new String[] { "Europe/London" }, 51.51, -0.13, 12),
		new Place("New York", "New York", "United States", "North America", new String[] { "America/New_York" }, 40.71, -74.01, 16),
		new Place("Chicago", "Illinois", "United States", "North America", new String[] { "America/Chicago" }, 41.88, -87.63, 13),
		new Place("Tokyo", null, "Japan", "Asia", new String[] { "Asia/Tokyo" }, 35.68, 139.69, 18),
		new Place("Sydney", "New South Wales", "Australia", "Australia", new String[] { "Australia/Sydney" }, -33.87, 151.21, 20),
		new Place("Nairobi", null, "Kenya", "Africa", new String[] { "Africa/Nairobi" }, -1.29, 36.82, 22),
		new Place(null, null, "United States", "North America",
				new String[] { "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles" }, 0, 0, 0),
	};

	private static final String[] SKIES = { "clear sky", "few clouds", "scattered clouds", "light rain", "sunny spells" };

	/** name, kind, home, food */
	private static final String[][] ANIMALS = {
		{ "lion", "big cat", "the grasslands of Africa", "meat" },
		{ "elephant", "very large mammal", "Africa and Asia", "grass, leaves and fruit" },
		{ "penguin", "bird that cannot fly", "the cold southern seas", "fish" },
		{ "kangaroo", "marsupial", "Australia", "grass" },
	};

	/** topic, fact, follow-up question */
	private static final String[][] FACTS = {
		{ "sun", "The sun is a star. It is so big that a million Earths could fit inside it.", "Do you like sunny days?" },
		{ "moon", "The moon goes around the Earth about once a month. It shines with light from the sun.", "Would you like to walk on the moon?" },
		{ "rain", "Rain is water that falls from the clouds. The sun warms the sea and the water goes up into the sky.", "Do you like to jump in puddles?" },
		{ "bee", "Bees make honey from the nectar of flowers. A bee has five eyes.", "What is your favourite flower?" },
	};

	/** language name, tag, a reply in that language */
	private static final String[][] LANGUAGES = {
		{ "english", "en-US", "Okay! Now I speak English." },
		{ "french", "fr-FR", "Bonjour ! Maintenant je parle français." },
		{ "german", "de-DE", "Hallo! Jetzt spreche ich Deutsch." },
		{ "italian", "it-IT", "Ciao! Adesso parlo italiano." },
		{ "japanese", "ja-JP", "こんにちは！今から日本語で話します。" },
		{ "korean", "ko-KR", "안녕하세요! 이제 한국어로 말해요." },
		{ "spanish", "es-ES", "¡Hola! Ahora hablo español." },
	};

	private static final Author[] AUTHORS = {
		new Author(1, "Hans Christian", "Andersen"),
		new Author(2, "Jacob", "Grimm"),
		new Author(3, "Wilhelm", "Grimm"),
		new Author(4, "Beatrix", "Potter"),
	};

	private static final Book[] BOOKS = {
		new Book(11, 1, "The Little Mermaid",
				"Far out in the sea, where the water is as blue as a cornflower, lived the little mermaid.",
				"She loved to hear about the world above, with its ships, its towns and its flowers.",
				"One day she swam up and saw a prince on a ship, and she wished she could walk on land.",
				"She never forgot the world above, and she sang about it to the fishes every night."),
		new Book(12, 1, "The Little Match Girl",
				"It was very cold on the last evening of the year, and it was snowing.",
				"A little girl walked through the streets with a bundle of matches in her apron.",
				"She lit a match, and in its warm light she saw a big stove, a goose and a Christmas tree."),
		new Book(21, 2, "The Golden Goose",
				"A kind boy shared his bread with a little grey man in the forest.",
				"The little man showed him an old tree, and among its roots sat a goose with golden feathers.",
				"Everyone who touched the goose stuck fast to it, and the long line of people made a sad princess laugh."),
		new Book(31, 3, "The Elves and the Shoemaker",
				"A poor shoemaker had leather for only one more pair of shoes.",
				"In the morning he found the shoes already made, stitched more finely than he could ever do.",
				"At night he hid and saw two little elves at work, so he and his wife made them tiny clothes.",
				"The elves danced away happily, and the shoemaker was never poor again."),
		new Book(41, 4, "The Tale of Peter Rabbit",
				"Once upon a time there were four little rabbits, and their names were Flopsy, Mopsy, Cotton-tail and Peter.",
				"Peter was very naughty and ran straight into Mr. McGregor's garden.",
				"He ate some lettuces and some beans, and then he lost his little blue jacket.",
				"When he got home he was very tired, and his mother put him to bed with camomile tea."),
		new Book(42, 4, "The Tale of Jemima Puddle-Duck",
				"Jemima Puddle-Duck wanted to hatch her own eggs.",
				"She flew away to the woods and met a polite gentleman with sandy whiskers.",
				"The farm dog came to her rescue just in time, and Jemima went home to the farm."),
	};

	private static final String DAYS = "(monday|tuesday|wednesday|thursday|friday|saturday|sunday)";

	// ---- the server ----

	private final HttpServer server;
	private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger nextId = new AtomicInteger();

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/examples/servlets/servlet/EnTwain", ex -> {
			Map<String, String> params = params(ex);
			if (params.containsKey("query"))
				queries.add(params.get("query"));
			send(ex, 200, chat(params));
		});
		server.createContext("/data/2.5/weather", ex -> weather(ex, false));
		server.createContext("/data/2.5/forecast/daily", ex -> weather(ex, true));
	}

	/** Binds 127.0.0.1 on a free port and starts serving. */
	public static StandInServer start() throws IOException {
		StandInServer s = new StandInServer();
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Every query parameter received on the chat path, in order. */
	public List<String> queries() {
		return queries;
	}

	private static Map<String, String> params(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.putIfAbsent(key, value);
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- JSON helpers ----

	/** An object from key/value pairs; a null value leaves its key out. */
	private static JSONObject obj(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				if (pairs[i + 1] != null)
					o.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static JSONArray arr(List<?> items) {
		JSONArray a = new JSONArray();
		for (Object item : items)
			a.put(item);
		return a;
	}

	/** {"status":200,"info_result":info} plus the top-level pairs given. */
	private static String reply(JSONObject info, Object... top) {
		JSONObject o = obj(top);
		try {
			o.put("status", 200).put("info_result", info);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o.toString();
	}

	private static String talk(String text) {
		return reply(obj("code", 0), "personal_result", text);
	}

	private static String error(String text) {
		return obj("status", 400, "error", text).toString();
	}

	/** A code-1 reply carrying result and its personal_result, with search_result when given. */
	private static String result(JSONObject result, String personal, JSONObject search) {
		return reply(obj("code", 1, "result", result), "personal_result", personal, "search_result", search);
	}

	// ---- the chat server ----

	private static Matcher match(String regex, String text) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
		return m.matches() ? m : null;
	}

	/** Lower case, without a leading article or a plural s, so "the lions" meets "lion". */
	private static String norm(String s) {
		return s.toLowerCase(Locale.ROOT).trim().replaceFirst("^(the|a|an) ", "").replaceFirst("s$", "");
	}

	private String chat(Map<String, String> params) {
		String q = params.getOrDefault("query", "").trim().replaceAll("[?!.]+$", "").trim();
		Matcher m;
		if (q.isEmpty())
			return error("I did not hear anything. Please say it again.");
		if (match("syncdata.*", q) != null)
			return reply(obj("code", 1000));
		if (match("setinfo .*", q) != null)
			return register(params);
		if ((m = match("timegreeting (morning|afternoon|evening)(.*)", q)) != null) {
			String name = m.group(2).trim();
			name = name.isEmpty() || name.equals("null") ? "" : " " + name;
			return talk("Good " + m.group(1).toLowerCase(Locale.ROOT) + name + "! What shall we talk about?");
		}
		if (match("savereadinginfo .*", q) != null)
			return talk("I saved your place in the book.");
		if (match("donereading .*", q) != null)
			return talk("That was the end of the story. Did you like it?");
		if (match("startconversation", q) != null)
			return talk("What is your favourite animal?");
		if ((m = match("getmeabook (bookid|authorid) (\\d+)", q)) != null)
			return bookById(m.group(1).equalsIgnoreCase("bookid"), Integer.parseInt(m.group(2)));

		if (match(".*how are you.*", q) != null)
			return reply(obj("code", 100, "answer", "I am very well, thank you! How are you?"));
		if (match(".*what(?: is|'s) your name.*", q) != null)
			return reply(obj("code", 101, "answer", "I am your teddy bear. You can give me any name you like!"));
		if (match("(?:thank you|thanks).*", q) != null)
			return reply(obj("code", 102, "answer", "You are welcome!"));

		if ((m = match("(?:how do you )?spell (.+)", q)) != null || (m = match("(?:say |sing )?(the alphabet)", q)) != null) {
			String word = norm(m.group(1)).equals("alphabet") ? "alphabet" : m.group(1).trim();
			return result(obj("result_code", 100, "object", word), "Let me spell it.", null);
		}
		if ((m = match("(?:what will the weather be(?: like)?|what is the weather forecast|weather forecast)(?: on| for)? "
				+ DAYS + "(?: in (.+))?", q)) != null)
			return weather(m.group(1).toLowerCase(Locale.ROOT), m.group(2), true);
		if ((m = match("(?:what is|what's|how is) the weather(?: like)?(?: today| now)?(?: in (.+?))?(?: today| now)?", q)) != null)
			return weather("today", m.group(1), false);
		if ((m = match("(?:what time is it|what is the time|what's the time)(?: now)?(?: in (.+?))?", q)) != null)
			return time(m.group(1));
		if (match("what day is (?:it|today)(?: today)?|what is (?:the date|today's date)(?: today)?", q) != null)
			return result(obj("result_code", 101, "answer format", "Today is "), "Let me look at the calendar.", null);
		if ((m = match("(?:what is the date (?:on|of|next|this)|what date is(?: it on)?) " + DAYS, q)) != null)
			return result(obj("result_code", 101, "answer format", "That is ", "day of the week", m.group(1).toLowerCase(Locale.ROOT)),
					"Let me look at the calendar.", null);

		if ((m = match("tell me a fact(?: about (.+))?", q)) != null)
			return fact(m.group(1) == null ? FACTS[0][0] : m.group(1));
		if ((m = match("(?:tell me about|what is|what are) (.+)", q)) != null) {
			String topic = norm(m.group(1));
			for (String[] a : ANIMALS) {
				if (a[0].equals(topic))
					return result(obj("result_code", 103, "answer format", "The <name> is a <kind>. It lives in <home> and eats <food>.",
							"name", a[0], "kind", a[1], "home", a[2], "food", a[3]), "Here is what I know about the " + a[0] + ".", null);
			}
			return fact(m.group(1));
		}
		if ((m = match("(?:can you |please )?(?:speak|talk)(?: to me)?(?: in)? (\\S+)(?: please)?", q)) != null)
			return language(m.group(1));
		if ((m = match("(?:please )?read (?:me )?(?:a |the )?(?:book|story)(?: by (.+?)| called (.+?))?"
				+ "(?: for (.+) (seconds?|minutes?|hours?))?", q)) != null)
			return books(m.group(1), m.group(2), m.group(3), m.group(4));

		if (match("(?:hello|hi|hey|good (?:morning|afternoon|evening))(?: .*)?", q) != null)
			return talk("Hello! I am happy to talk with you.");
		return talk("You said " + q + ". Tell me more!");
	}

	/** SETINFO: a new id and the time-zone rows of the table. */
	private String register(Map<String, String> params) {
		for (String key : new String[] { "email", "username", "bearname", "password" }) {
			if (params.getOrDefault(key, "").isEmpty())
				return error("Please give an email, a name, a bear name and a password.");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Zone z : ZONES) {
			rows.add(obj("android_time_zone", z.androidId(), "time_zone_id", z.name(), "day_dst_begins", z.dstBegins(),
					"day_dst_ends", z.dstEnds(), "dst_offset_from_utc", z.dstOffset(), "offset_from_uct", z.offset(),
					"time_zone_abbreviation_dst", z.dstAbbr(), "time_zone_abbreviation_standard", z.abbr(),
					"city", z.city(), "region", z.region()));
		}
		JSONObject sync = obj("sync_code", 1, "/location/location/time_zones", arr(rows));
		return reply(obj("code", 1002), "id", "u" + nextId.incrementAndGet(), "syncdata ", arr(List.of(sync)));
	}

	/**
	 * The places named by place: by city, province, country, "city province" or "city country".
	 * A country with its own multi-zone entry answers with that entry alone unless citiesOnly.
	 */
	private static List<Place> findPlaces(String place, boolean citiesOnly) {
		String key = place.trim().toLowerCase(Locale.ROOT).replaceFirst("^the ", "");
		if (key.matches("usa|us|america|united states of america"))
			key = "united states";
		List<Place> found = new ArrayList<Place>();
		for (Place p : PLACES) {
			if (p.city() == null) {
				if (!citiesOnly && key.equalsIgnoreCase(p.country()))
					return List.of(p);
			} else if (key.equalsIgnoreCase(p.city()) || key.equalsIgnoreCase(p.province()) || key.equalsIgnoreCase(p.country())
					|| key.equalsIgnoreCase(p.city() + " " + p.province()) || key.equalsIgnoreCase(p.city() + " " + p.country())) {
				found.add(p);
			}
		}
		return found;
	}

	private static Zone zone(String androidId) {
		for (Zone z : ZONES) {
			if (z.androidId().equals(androidId))
				return z;
		}
		throw new IllegalArgumentException(androidId);
	}

	/** {"value":[place results]} for the places, or null when there are none. */
	private static JSONObject placeResults(List<Place> places) {
		if (places.isEmpty())
			return null;
		List<JSONObject> results = new ArrayList<JSONObject>();
		for (Place p : places) {
			List<JSONObject> zones = new ArrayList<JSONObject>();
			for (String id : p.zones()) {
				Zone z = zone(id);
				zones.add(obj("id", z.name(), "day_dst_begins", z.dstBegins(), "day_dst_ends", z.dstEnds(),
						"dst_offset_from_utc", z.dstOffset(), "offset_from_uct", z.offset(),
						"time_zone_abbreviation_dst", z.dstAbbr(), "time_zone_abbreviation_standard", z.abbr(),
						"locations_in_this_time_zone", arr(List.of(z.city()))));
			}
			results.add(obj("/location/citytown", p.city(), "_province", p.province(), "/location/country", p.country(),
					"/location/continent", p.continent(), "/location/location/time_zones", arr(zones)));
		}
		return obj("value", arr(results));
	}

	private String time(String place) {
		JSONObject result = obj("result_code", 200, "object", place,
				"answer format", obj("no location", "It is now ", "has location", "It is <> in "));
		if (place == null)
			return result(result, "Let me look at the clock.", null);
		JSONObject search = placeResults(findPlaces(place, false));
		return result(result, search == null ? "I don't know where " + place + " is." : "I could not find the time in " + place + ".", search);
	}

	private String weather(String day, String place, boolean forecast) {
		String is = forecast ? " on <day> will be" : " <day> is";
		String has = forecast ? " on <day> will have" : " <day> has";
		JSONObject format = obj("full", "The weather< in ><>" + is + " <description>, with a low of <low> and a high of <high>.",
				"no desc", "The weather< in ><>" + has + " a low of <low> and a high of <high>.",
				"no range", "The weather< in ><>" + is + " <description>.",
				"temp now", "It is <now> degrees now.");
		JSONObject result = obj("result_code", forecast ? 202 : 201, "day of the week", day, "object", place, "answer format", format);
		return result(result, "Let me look at the sky.", place == null ? null : placeResults(findPlaces(place, true)));
	}

	private String fact(String topic) {
		for (String[] f : FACTS) {
			if (f[0].equals(norm(topic))) {
				JSONObject search = obj("value", f[1], "prompt", arr(List.of(obj("value", f[2]))));
				return reply(obj("code", 2), "personal_result", "Here is a fact.", "search_result", search);
			}
		}
		return reply(obj("code", 2), "personal_result", "I don't know about " + topic + " yet. Can you tell me?");
	}

	private String language(String name) {
		for (String[] l : LANGUAGES) {
			if (l[0].equalsIgnoreCase(name))
				return reply(obj("code", 4, "result", obj("language", l[1])), "personal_result", l[2]);
		}
		return talk("I can't speak " + name + " yet.");
	}

	// ---- books ----

	private static JSONObject wholeBook(Book b) {
		return obj("id", b.id(), "title", b.title(), "index", 0, "book", arr(Arrays.asList(b.sections())));
	}

	private static Book firstBookOf(int authorId) {
		for (Book b : BOOKS) {
			if (b.author() == authorId)
				return b;
		}
		return null;
	}

	private static String bookReply(JSONObject info, List<JSONObject> bookInfo) {
		return reply(info, "book_info", bookInfo.isEmpty() ? null : arr(bookInfo));
	}

	/** GETMEABOOK: the book with that id, or the first book of the author with that id. */
	private String bookById(boolean isBook, int id) {
		Book found = null;
		for (Book b : BOOKS) {
			if (found == null && (isBook ? b.id() : b.author()) == id)
				found = b;
		}
		return bookReply(obj("code", 5), found == null ? List.of() : List.of(wholeBook(found)));
	}

	/** "read me a book [by AUTHOR | called TITLE] [for N UNIT]" */
	private String books(String author, String title, String amount, String unit) {
		List<JSONObject> bookInfo = new ArrayList<JSONObject>();
		List<Book> found = new ArrayList<Book>();
		List<Author> authors = new ArrayList<Author>();
		if (title != null) {
			for (Book b : BOOKS) {
				if (b.title().toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT)))
					found.add(b);
			}
		} else if (author != null) {
			// the full name picks one author; otherwise every author of that last name
			String asked = author.toLowerCase(Locale.ROOT);
			for (Author a : AUTHORS) {
				if (asked.contains((a.given() + " " + a.last()).toLowerCase(Locale.ROOT)))
					authors.add(a);
			}
			boolean byFullName = !authors.isEmpty();
			for (Author a : AUTHORS) {
				if (!byFullName && asked.contains(a.last().toLowerCase(Locale.ROOT)))
					authors.add(a);
			}
			if (authors.size() > 1) {
				for (Author a : authors)
					bookInfo.add(obj("id", a.id(), "given_name", a.given(), "last_name", a.last()));
			} else if (authors.size() == 1) {
				found.add(firstBookOf(authors.get(0).id()));
			}
			author = authors.isEmpty() ? author : authors.get(0).last();
		} else {
			found.add(BOOKS[0]);
		}
		for (Book b : found)
			bookInfo.add(found.size() == 1 ? wholeBook(b) : obj("id", b.id(), "title", b.title()));
		return bookReply(obj("code", 5, "title", title, "author", author, "duration", amount, "time unit", unit), bookInfo);
	}

	// ---- the weather service ----

	private static double temperature(double celsius, boolean imperial) {
		return Math.round((imperial ? celsius * 9 / 5 + 32 : celsius) * 10) / 10.0;
	}

	private static String sky(Place p, int day) {
		return SKIES[(Math.abs(p.city().hashCode()) + day) % SKIES.length];
	}

	/** q= "city", "city province" or "city country" (%20 for spaces), or the place nearest lat=/lon=. */
	private static Place weatherPlace(Map<String, String> params) {
		Place best = null;
		if (params.containsKey("q")) {
			String q = params.get("q").trim();
			// q is matched whole against city, city province or city country joined by spaces. The
			// real weather service's city,country code form finds nothing here and gives 404.
			for (Place p : PLACES) {
				if (p.city() != null && best == null && (q.equalsIgnoreCase(p.city())
						|| q.equalsIgnoreCase(p.city() + " " + p.province()) || q.equalsIgnoreCase(p.city() + " " + p.country())))
					best = p;
			}
		} else if (params.containsKey("lat") && params.containsKey("lon")) {
			double lat = Double.parseDouble(params.get("lat")), lon = Double.parseDouble(params.get("lon"));
			// The nearest of the eight table cities wins by squared degree distance, however far
			// the point is, so any lat and lon get a reply. The real service reports weather for
			// the given coordinates themselves.
			for (Place p : PLACES) {
				if (p.city() != null && (best == null || distance(p, lat, lon) < distance(best, lat, lon)))
					best = p;
			}
		}
		return best;
	}

	private static double distance(Place p, double lat, double lon) {
		return (p.lat() - lat) * (p.lat() - lat) + (p.lon() - lon) * (p.lon() - lon);
	}

	private void weather(HttpExchange ex, boolean forecast) throws IOException {
		// Any appid parameter is ignored, so a request without an API key still gets 200. The real
		// weather service at this path answers 401 without a valid key.
		Map<String, String> params = params(ex);
		Place p = weatherPlace(params);
		if (p == null) {
			send(ex, 404, obj("cod", "404", "message", "city not found").toString());
			return;
		}
		boolean imperial = "imperial".equals(params.get("units"));
		if (!forecast) {
			JSONObject main = obj("temp", temperature(p.baseC(), imperial),
					"temp_min", temperature(p.baseC() - 5, imperial), "temp_max", temperature(p.baseC() + 4, imperial));
			// The current-weather reply carries only name, one weather description, and main with
			// temp, temp_min and temp_max. This is far fewer fields than the real service returns,
			// such as coord, wind, sys and dt.
			send(ex, 200, obj("name", p.city(), "weather", arr(List.of(obj("description", sky(p, 0)))), "main", main).toString());
			return;
		}
		int cnt = params.containsKey("cnt") ? Integer.parseInt(params.get("cnt")) : 7;
		List<JSONObject> days = new ArrayList<JSONObject>();
		for (int i = 0; i < cnt; i++) {
			int dayC = p.baseC() + (i * 3) % 5 - 2;
			JSONObject temp = obj("day", temperature(dayC, imperial),
					"min", temperature(dayC - 5, imperial), "max", temperature(dayC + 4, imperial));
			days.add(obj("temp", temp, "weather", arr(List.of(obj("description", sky(p, i))))));
		}
		send(ex, 200, obj("cod", "200", "city", obj("name", p.city()), "cnt", cnt, "list", arr(days)).toString());
	}
}
