/*
 * Runs a conversation with a remote chat servlet. sendQuery starts a log row in pendingValues and
 * answers blacklisted text locally; any other text goes as a GET on a shared Volley queue, and the
 * reply string comes back to handleReply. handleReply parses the JSON and dispatches on
 * info_result.code, and for code 1 also on the nested result_code. Each handler that speaks writes
 * the log row to the local database through recordSpeech before it calls the ChatCallback. The
 * context, queue, callback, client id, sessionData and pendingValues are static, so every instance
 * shares them. At construction initSync either starts a syncdata exchange with a stored server id
 * or registers the user, and a code 1002 reply to that stores the id and restarts sync.
 */
package com.milera.twain;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.Html;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.milera.twain.messaging.DateTimeUtil;
import com.milera.twain.messaging.JsonFieldReader;
import com.milera.twain.messaging.SpokenNumberParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatController implements Response.ErrorListener, Response.Listener<String> {
	/**
	 * Shared by all instances; each constructor overwrites them, so the context and callback of
	 * the most recently built controller are the ones used.
	 */
	static Context appContext;
	static RequestQueue requestQueue;
	static ChatCallback callback;
	static String clientId;
	/**
	 * Holds the last sent query and what came back for it; sendQuery replaces it, and
	 * replayPrompt, onErrorResponse and retryWithLocation read from it.
	 */
	static JSONObject sessionData = new JSONObject();
	/**
	 * Debug columns for one exchange, written to the database by recordSpeech; sendQuery starts a
	 * fresh one for each query.
	 */
	static ContentValues pendingValues = new ContentValues();
	/**
	 * A single background thread runs WeatherTask, so waiting for a location fix does not block
	 * the caller; cancelAll shuts it down.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds a reply body that handleReply could not parse; setActive passes it back through
	 * handleReply when the controller becomes visible again.
	 */
	private String pendingQuery;
	/**
	 * Number appended to "syncdata "; it starts at SpokenNumberParser.randomBelow(1000) and goes
	 * up by one for each resend after a failed sync.
	 */
	int syncToken;
	/**
	 * Holds one of the three location constants below.
	 */
	int locationState;
	/**
	 * Shared by sync resends in onErrorResponse and by registration attempts in registerUser; both
	 * stop at 10.
	 */
	int retryCount = 0;
	/**
	 * While false, handleReply drops every reply.
	 */
	boolean active = true;

	/**
	 * fetchLocationThen sets locationSending while a fix is awaited, WeatherTask sets
	 * locationWaiting after it has sent a weather request with a fix, and locationNone means no
	 * location flow is open.
	 */
	static final int locationNone = 0;
	static final int locationWaiting = 1;
	static final int locationSending = 2;

	/**
	 * Creates a new Volley queue and starts sync or registration at once; registerUser can call
	 * the callback before this constructor returns, so the callback must be ready.
	 */
	public ChatController(Context context, ChatCallback cb) {
		appContext = context;
		callback = cb;
		requestQueue = Volley.newRequestQueue(appContext);
		initSync();
	}

	/**
	 * Builds a GET to the servlet with the URL-encoded query and the client id. The base URL comes
	 * from the system property twain.server, or from the default. For example "hello world" is
	 * sent as query=hello+world. Returns null if utf-8 encoding fails.
	 */
	private StringRequest buildRequest(String queryString) {
		StringRequest req = null;
		try {
			String query = System.getProperty("twain.server", "http://203.0.113.10:8080") + "/examples/servlets/servlet/EnTwain?query="
							+ URLEncoder.encode(queryString, "utf-8")
							+ "&id=" + clientId;
			req = new StringRequest(Request.Method.GET, query, this, this);
			// 30 s timeout and no Volley retries; onErrorResponse does its own resends instead.
			req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
			// tag used to cancel this controller's pending requests
			req.setTag(new ComponentName(appContext, ChatController.class).getShortClassName());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return req;
	}

	/**
	 * Answers locally with a random entry of the blacklist_reply array and contacts no server.
	 * sessionData is not replaced here, so the reply is stored in the previous query's data.
	 */
	private void replyWithBlacklist() {
		String[] blackReplies = appContext.getResources().getStringArray(R.array.blacklist_reply);
		int index = SpokenNumberParser.randomBelow(blackReplies.length);
		String reply = blackReplies[index];
		JsonFieldReader.putString(sessionData, "personal_result", reply);
		recordSpeech(reply);
		callback.onSpeak(reply);
	}

	/**
	 * Picks a random entry of the prompt array, reads its value, and passes its index to
	 * JsonFieldReader.removeAt; returns null when the array is missing or empty.
	 */
	private String pickPrompt(JSONObject searchResult) {
		JSONArray array = JsonFieldReader.getArray(searchResult, "prompt");
		// A missing array is treated as empty.
		int length = array == null ? 0 : array.length();
		String prompt = null;
		if (length != 0) {
			int index = SpokenNumberParser.randomBelow(length);
			JSONObject obj = array.optJSONObject(index);
			prompt = JsonFieldReader.getString(obj, "value");
			JsonFieldReader.removeAt(array, index);
		}
		return prompt;
	}

	/**
	 * Runs handleSyncCode on each entry of the reply's sync array, then clears retryCount because
	 * a sync reply has arrived.
	 */
	private void processSyncData(JSONObject reply) {
		JSONArray top = reply.optJSONArray("syncdata ");
		int size = top == null ? 0 : top.length();
		for (int i = 0; i < size; ++i) {
			JSONObject sync = top.optJSONObject(i);
			handleSyncCode(sync);
		}
		retryCount = 0;
	}

	/**
	 * result_code 200: LocationAnswerBuilder builds an answer from the info result and the search
	 * values; if it returns null, the server's personal_result is spoken instead.
	 */
	private void handleSearchResult(JSONObject data) {
		JSONObject infoResult = data.optJSONObject("info_result");
		infoResult = JsonFieldReader.getObject(infoResult, "result");
		JSONObject searchResult = data.optJSONObject("search_result");
		JSONArray answers = JsonFieldReader.getArray(searchResult, "value");
		LocationAnswerBuilder builder = new LocationAnswerBuilder();
		String result = builder.answerLocation(appContext, infoResult, answers);
		if (result == null) {
			result = data.optString("personal_result");
		}
		recordSpeech(result);
		callback.onSpeak(result);
	}

	/**
	 * result_code 101 formats the server's day of the week and logs it as search_result. It speaks
	 * only when the result has an answer format. The log line gets the format put in front of the
	 * answer, but the callback gets the answer alone.
	 */
	private void handleDayOfWeek(JSONObject data) {
		JSONObject infoResult = data.optJSONObject("info_result");
		infoResult = JsonFieldReader.getObject(infoResult, "result");
		if (infoResult != null) {
			String dayOfWeek = infoResult.optString("day of the week");
			// optString returns "" for a missing key, so a missing day and an empty day both pass
			// null on.
			if (dayOfWeek.equals("")) {
				dayOfWeek = null;
			}
			String answer = DateTimeUtil.formatDayOfWeekDate(dayOfWeek);
			String format = infoResult.optString("answer format", null);
			pendingValues.put("search_result", answer);
			if (format != null) {
				recordSpeech(format + answer);
				callback.onSpeak(answer);
			}
		}
	}

	/**
	 * result_code 103: CardFormatter renders the info result. The card is logged as it is, even
	 * when null, while the spoken text falls back to personal_result when the card is null.
	 */
	private void handleSearchCard(JSONObject data) {
		JSONObject result = data.optJSONObject("info_result");
		result = JsonFieldReader.getObject(result, "result");
		String card = new CardFormatter().format(appContext, result);
		pendingValues.put("search_result", card);
		if (card == null) {
			card = data.optString("personal_result");
		}
		recordSpeech(card);
		callback.onSpeak(card);
	}

	/**
	 * result_code 100 spells out info_result.result.object one character per list entry. The word
	 * "alphabet" in any case is replaced by A–Z and a leading phrase. For example "cat" gives
	 * [cat, c, a, t], and "Alphabet" gives [the alphabet are, A, …, Z]. The row is written
	 * straight to the database and not through recordSpeech, and the list goes out through
	 * onRecognizedResults, not onSpeak.
	 */
	private void handleAlphabet(JSONObject data) {
		data = data.optJSONObject("info_result");
		String object = JsonFieldReader.getNestedString(data, "result", "object");
		List<String> list = new ArrayList<String>();
		if (ChatController.ALPHABET.equalsIgnoreCase(object)) {
			list.add("the alphabet are");
			object = ChatController.ALPHABET_BASE;
		} else {
			list.add(object);
		}
		// spell the word out one character at a time
		for (int i = 0; i < object.length(); ++i) {
			list.add("" + object.charAt(i));
		}
		// List.toString gives the bracketed form, e.g. "[cat, c, a, t]".
		pendingValues.put("search_result", list.toString());
		pendingValues.put("app_speak", list.toString());
		TimeZoneDatabase db = new TimeZoneDatabase(appContext);
		db.open();
		db.insertDebugInfo(pendingValues);
		db.close();
		callback.onRecognizedResults(list);
	}

	/**
	 * Speaks a prompt left in the last stored search result; if there is no search result or no
	 * prompt left, it asks the server to start a new conversation.
	 */
	public void replayPrompt() {
		JSONObject searchResult = sessionData.optJSONObject("search_result");
		if (searchResult != null) {
			String prompt = pickPrompt(searchResult);
			if (prompt != null) {
				callback.onSpeak(prompt);
				return;
			}
		}

		sendQuery("STARTCONVERSATION");
	}

	/**
	 * Volley failure of any request that uses this listener. It resends only when the last query
	 * stored in sessionData is a syncdata query, using the next token. retryCount is raised only
	 * on that path, so counts 1 to 9 resend and the 10th failure reports code 7. Any other failure
	 * reports code 7 at once.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		String query = JsonFieldReader.getString(sessionData, "query");
		if (query == null ||
				!query.startsWith("syncdata ") ||
				++retryCount >= 10) {
			callback.onErrorCode(7);
		} else {
			sendQuery("syncdata " + ++syncToken);
		}
	}

	/**
	 * Successful replies to both ordinary queries and registration requests arrive here.
	 */
	@Override
	public void onResponse(String response) {
		handleReply(response);
	}

	/**
	 * Each call starts a new log row stamped with the time and the request. For non-blacklisted
	 * text, sessionData is reset to hold only the query; onErrorResponse later reads it to decide
	 * whether to resend.
	 */
	public void sendQuery(String request) {
		pendingValues = new ContentValues();
		pendingValues.put("first_match", DateTimeUtil.formatCurrentTime() + " " + request);
		if (LocationUtils.containsBlacklisted(appContext, request)) {
			replyWithBlacklist();
		} else {
			sessionData = new JSONObject();
			JsonFieldReader.putString(sessionData, "query", request);
			StringRequest req = buildRequest(request);
			requestQueue.add(req);
		}
	}

	/**
	 * Sends only the first hypothesis, trimmed, so the list must not be empty. The full list is
	 * added after sendQuery has replaced pendingValues, so it lands in the new row.
	 */
	public void sendRecognized(List<String> recognized) {
		sendQuery(recognized.get(0).trim());
		pendingValues.put("recognizer_result", recognized.toString());
	}

	/**
	 * code 2: if the search result has a value, blacklisted words are stripped, the HTML becomes
	 * plain text, and the search result is kept in sessionData for replayPrompt. The text is then
	 * spoken, or, when a prompt is available, sent together with the prompt through
	 * onRecognizedResults. Without a value it falls back to personal_result.
	 */
	void handleSearchAnswer(JSONObject reply) {
		JSONObject search_result = reply.optJSONObject("search_result");
		String valueString = JsonFieldReader.getString(search_result, "value");
		if (valueString != null) {
			String value = LocationUtils.stripBlacklistedWords(appContext, valueString);
			// Turns markup and entities into plain text, e.g. "&amp;" becomes "&".
			value = Html.fromHtml(value).toString();
			pendingValues.put("search_result", value);
			JsonFieldReader.putObject(sessionData, "search_result", search_result);
			recordSpeech(value);
			String prompt = pickPrompt(search_result);
			if (prompt == null) {
				callback.onSpeak(value);
			} else {
				List<String> list = Arrays.asList(value, prompt);
				callback.onRecognizedResults(list);
			}
		} else {
			handlePersonalResult(reply);
		}
	}

	/**
	 * Passes the fixed location to WeatherFetcher on the shared queue, under the same tag as other
	 * requests, so cancelAll cancels these requests as well.
	 */
	void sendWithLocation(JSONObject result, Location loc, boolean forecast) {
		String className = new ComponentName(appContext, ChatController.class).getShortClassName();
		if (forecast) {
			new WeatherFetcher(appContext, callback).fetchForecastAt(result, loc, className, requestQueue);
		} else {
			new WeatherFetcher(appContext, callback).fetchCurrentWeather(result, loc, className, requestQueue);
		}
	}

	/**
	 * Uses the last known fix if there is one. If not, it marks locationSending, turns on updates
	 * and runs a WeatherTask on the executor; the fetcher notifies that task when a fix arrives.
	 */
	void fetchLocationThen(JSONObject json, boolean forecast) {
		LocationFetcher fetcher = new LocationFetcher(this, appContext);
		Location loc = fetcher.getLastLocation();
		if (loc == null) {
			locationState = locationSending;
			fetcher.setUpdatesEnabled(true);
			WeatherTask task = new WeatherTask(this, json, fetcher, forecast);
			fetcher.setWaiter(task);
			executor.execute(task);
		} else {
			sendWithLocation(json, loc, forecast);
		}
	}

	/**
	 * Takes the view's visibility and returns true when it resumed work. When no location flow is
	 * open, or when hiding, it only records visibility and, on becoming visible, replays a stored
	 * reply. When it becomes visible during a location flow, locationWaiting triggers
	 * retryWithLocation and any other state returns to locationNone.
	 */
	public boolean setActive(boolean visible) {
		boolean retry = false;
		if (locationState == locationNone || !visible) {
			if (!active && visible && pendingQuery != null) {
				// active must be true before handleReply runs, because handleReply drops replies
				// while inactive.
				active = visible;
				retry = true;
				handleReply(pendingQuery);
				pendingQuery = null;
			}
			active = visible;
		} else {
			active = visible;
			retry = true;
			if (locationState == locationWaiting) {
				retryWithLocation();
			} else {
				// a declined or unanswered location request ends with this return
				locationState = locationNone;
			}
		}
		return retry;
	}

	/**
	 * Cancels every queued request tagged with this class's short name and interrupts the
	 * executor, so a waiting WeatherTask returns. Later executor.execute calls are rejected, so
	 * location-based weather needs a new controller.
	 */
	public void cancelAll() {
		synchronized (this) {
			if (requestQueue != null) {
				requestQueue.cancelAll(new ComponentName(appContext, ChatController.class).getShortClassName());
			}
			executor.shutdownNow();
		}
	}

	/**
	 * Does nothing while inactive. A parsed reply with status 200 has its info_result logged and
	 * stored in sessionData before the handler for its code runs; any other status reports the
	 * reply's error text. An unparseable body is kept in pendingQuery.
	 */
	public void handleReply(String response) {
		if (active) {
			JSONObject reply = JsonFieldReader.parseJson(response);
			if (reply != null) {
				// A missing status reads as -1 and counts as a failure.
				if (reply.optInt("status", -1) == 200) {
					JSONObject info_result = reply.optJSONObject("info_result");
					int code = JsonFieldReader.getInt(info_result, "code");
					pendingValues.put("info_bot_answer", JsonFieldReader.toJsonString(info_result, true));
					JsonFieldReader.putObject(sessionData, "info_result", info_result);
					// Codes without a case, such as 3, are ignored; code 1 is split further by
					// result_code in dispatchResult.
					switch (code) {
					default:
						break;

					case 0:
						pendingValues.put("search_result", "");
						handlePersonalResult(reply);
						break;

					case 1:
						pendingValues.put("bot_answer", reply.optString("personal_result"));
						dispatchResult(reply);
						break;

					case 2:
						pendingValues.put("bot_answer", reply.optString("personal_result"));
						handleSearchAnswer(reply);
						break;

					case 4:
						handleLanguage(reply);
						break;

					case 5:
						callback.onSearchResult(reply);
						break;

					case 1000:
						callback.onReset();
						break;

					case 6:
						callback.onInfoResult(info_result);
						break;

					case 1002:
						handleSyncId(reply);
						break;

					case 100:
					case 101:
					case 102:
						info_result = reply.optJSONObject("info_result");
						callback.onSpeak(JsonFieldReader.getString(info_result, "answer"));
						break;
					}
				} else {
					showError(JsonFieldReader.getString(reply, "error"));
				}
			} else {
				pendingQuery = response;
			}
		}
	}

	/**
	 * code 4: sends personal_result and info_result.result.language to onTranslate; nothing
	 * happens if either nested object is missing, and a missing language arrives as "".
	 */
	void handleLanguage(JSONObject reply) {
		JSONObject info_result = JsonFieldReader.getObject(reply, "info_result");
		if (info_result != null) {
			info_result = JsonFieldReader.getObject(info_result, "result");
			if (info_result != null) {
				String language = info_result.optString("language");
				String personalResult = reply.optString("personal_result");
				JsonFieldReader.putString(sessionData, "personal_result", personalResult);
				recordSpeech(personalResult);
				callback.onTranslate(personalResult, language);
			}
		}
	}

	/**
	 * With a stored server id it adopts that id as clientId, clears retries and sends syncdata
	 * with a new random token; with no id it starts registration. handleSyncId also calls it once
	 * the id is saved.
	 */
	void initSync() {
		TimeZoneDatabase db = new TimeZoneDatabase(appContext);
		db.open();
		String id = db.getServerId();
		if (id != null) {
			ChatController.clientId = id;
			retryCount = 0;
			syncToken = SpokenNumberParser.randomBelow(1000);
			sendQuery("syncdata " + syncToken);
		} else {
			registerUser();
		}
		db.close();
	}

	/**
	 * A null error text becomes error code 7, but it is still logged and recorded as spoken.
	 */
	void showError(String errorText) {
		if (errorText == null) {
			callback.onErrorCode(7);
		} else {
			callback.onError(errorText);
		}
		pendingValues.put("error", errorText);
		recordSpeech(errorText);
	}

	/**
	 * The raw HTML text is stored and logged; only the spoken copy is turned into plain text.
	 */
	void handlePersonalResult(JSONObject reply) {
		String text = reply.optString("personal_result");
		JsonFieldReader.putString(sessionData, "personal_result", text);
		recordSpeech(text);
		text = Html.fromHtml(text).toString();
		callback.onSpeak(text);
	}

	/**
	 * Each call counts against retryCount: on a fresh controller, calls 1 to 10 go ahead and the
	 * 11th reports code 7. It reads the first local user row and sends SETINFO with the details
	 * only if all four fields are non-empty; otherwise it reports code 6.
	 */
	public void registerUser() {
		if (retryCount++ < 10) {
			TimeZoneDatabase db = new TimeZoneDatabase(appContext);
			db.open();
			Cursor cursor = db.queryUsers();
			String username = null;
			String bearname = null;
			String email = null;
			String password = null;
			if (cursor.moveToFirst()) {
				username = cursor.getString(cursor.getColumnIndex("username"));
				bearname = cursor.getString(cursor.getColumnIndex("bearname"));
				email = cursor.getString(cursor.getColumnIndex("email"));
				password = cursor.getString(cursor.getColumnIndex("password"));
			}
			cursor.close();
			db.close();
			// The log row shows only asterisks for a non-null password.
			pendingValues.put("first_match", "regiter user: username = "  + username +
					" bearname = " + bearname + " email = " + email + " password = " +
					(password == null ? null : "******"));
			if (username != null && !username.isEmpty() &&
					bearname != null && !bearname.isEmpty() &&
					email != null && !email.isEmpty() &&
					password != null && !password.isEmpty()) {
				try {
					// No id parameter is sent; on the path from initSync, clientId is still
					// unknown.
					String query = System.getProperty("twain.server", "http://203.0.113.10:8080") + "/examples/servlets/servlet/EnTwain?query=" +
							URLEncoder.encode("SETINFO NAME "+username+" BEARNAME "+bearname, "utf-8");
					query += "&email=" + URLEncoder.encode(email, "utf-8") +
							"&username=" + URLEncoder.encode(username, "utf-8") +
							"&bearname=" + URLEncoder.encode(bearname, "utf-8") +
							"&password=" + URLEncoder.encode(password, "utf-8");
					// Success goes to onResponse like any query; a failure calls registerUser
					// again through RegistrationErrorListener.
					StringRequest request = new StringRequest(Request.Method.GET, query, this, new RegistrationErrorListener(this));
					request.setTag(new ComponentName(appContext, ChatController.class).getShortClassName());
					request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
					requestQueue.add(request);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				callback.onErrorCode(6);
			}
		} else {
			callback.onErrorCode(7);
		}
	}

	/**
	 * Puts a timestamped app_speak into pendingValues and inserts the whole row, so everything
	 * added earlier in the exchange is saved with it; each call inserts the row as it is at that
	 * moment.
	 */
	void recordSpeech(String answer) {
		pendingValues.put("app_speak", DateTimeUtil.formatCurrentTime() + " " + answer);
		TimeZoneDatabase db = new TimeZoneDatabase(appContext);
		db.open();
		db.insertDebugInfo(pendingValues);
		db.close();
	}

	/**
	 * sync_code 1 imports the time-zone array into the local database; 0, a missing code and any
	 * other code do nothing.
	 */
	void handleSyncCode(JSONObject sync) {
		int code = sync.optInt("sync_code", 0);
		switch (code) {
		case 0:
			break;

		case 1:
			JSONArray list = sync.optJSONArray("/location/location/time_zones");
			if (list != null) {
				TimeZoneDatabase db = new TimeZoneDatabase(appContext);
				db.open();
				db.importTimeZones(list);
				db.close();
			}
			break;
		}
	}

	/**
	 * Rebuilds the weather lookup from the info_result kept in sessionData: result_code 202 means
	 * a forecast, anything else current weather. Unlike fetchLocationThen it neither changes
	 * locationState nor turns on updates.
	 */
	public void retryWithLocation() {
		LocationFetcher fetcher = new LocationFetcher(this, appContext);
		JSONObject json = sessionData.optJSONObject("info_result");
		json = JsonFieldReader.getObject(json, "result");
		int resultCode = JsonFieldReader.getNestedInt(sessionData.optJSONObject("info_result"), "result", "result_code");
		boolean forecast =  resultCode == 202;
		Location loc = fetcher.getLastLocation();
		if (loc == null) {
			WeatherTask task = new WeatherTask(this, json, fetcher, forecast);
			fetcher.setWaiter(task);
			executor.execute(task);
		} else {
			sendWithLocation(json, loc, forecast);
		}
	}

	/**
	 * code 1002: an id is taken only while clientId is unset. It is stored, initSync then sends
	 * the first syncdata with it, and any sync data in this reply is processed. retryCount is
	 * cleared whether or not the id was used.
	 */
	void handleSyncId(JSONObject result) {
		String id = JsonFieldReader.getString(result, "id");
		if (clientId == null && id != null) {
			TimeZoneDatabase db = new TimeZoneDatabase(appContext);
			db.open();
			db.updateServerId(id);
			initSync();
			processSyncData(result);
			db.close();
			callback.onReset();
		}
		retryCount = 0;
	}

	/**
	 * code 1: picks a handler by info_result.result.result_code, and unknown codes do nothing.
	 * After that it stores the reply's search_result in sessionData for every result code, so
	 * replayPrompt can take prompts from it.
	 */
	void dispatchResult(JSONObject reply) {
		JSONObject info_result = reply.optJSONObject("info_result");
		int resultCode = JsonFieldReader.getNestedInt(info_result, "result", "result_code");
		switch (resultCode) {
		case 100:
			handleAlphabet(reply);
			break;

		case 101:
			handleDayOfWeek(reply);
			break;

		case 201:
			handleWeather(reply);
			break;

		case 202:
			handleForecast(reply);
			break;

		case 200:
			handleSearchResult(reply);
			break;

		case 103:
			handleSearchCard(reply);
			break;
		}

		JsonFieldReader.putObject(sessionData, "search_result", reply.optJSONObject("search_result"));

	}

	/**
	 * With no named place in result.object it uses the device location; with one, WeatherFetcher
	 * looks the place up from the search values.
	 */
	void handleWeather(JSONObject reply) {
		JSONObject result = reply.optJSONObject("info_result");
		result = JsonFieldReader.getObject(result, "result");
		if (JsonFieldReader.getString(result, "object") == null) {
			fetchLocationThen(result, false);
		} else {
			new WeatherFetcher(appContext, callback).fetchWeatherByLocation(
					result,
					JsonFieldReader.getArray(reply.optJSONObject("search_result"), "value"),
					new ComponentName(appContext, ChatController.class).getShortClassName(),
					requestQueue);
		}
	}

	/**
	 * Same as handleWeather, but it asks for a forecast.
	 */
	void handleForecast(JSONObject reply) {
		JSONObject result = reply.optJSONObject("info_result");
		result = JsonFieldReader.getObject(result, "result");
		if (JsonFieldReader.getString(result, "object") == null) {
			fetchLocationThen(result, true);
		} else {
			new WeatherFetcher(appContext, callback).fetchForecastByLocation(
					result,
					JsonFieldReader.getArray(reply.optJSONObject("search_result"), "value"),
					new ComponentName(appContext, ChatController.class).getShortClassName(),
					requestQueue);
		}
	}

	/**
	 * handleAlphabet compares against ALPHABET, ignoring case, and spells ALPHABET_BASE in its
	 * place.
	 */
	static final String ALPHABET = "alphabet";
	static final String ALPHABET_BASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
