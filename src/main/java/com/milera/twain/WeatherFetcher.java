/*
 * Fetches current weather or a daily forecast over HTTP with Volley and passes the reply, turned
 * into a sentence, to ChatCallback.onSpeak. Each fetch method stores the answer templates, the day
 * name and, for fetches by name, the resolved place in fields. It then builds the URL with unit
 * system and language and queues a GET whose success and error both return to this object.
 * onResponse picks a parser by forecastMode, and both parsers feed formatWeather, which reads
 * those stored fields, so a fetch must finish before the next fetch on this instance replaces
 * them.
 */
package com.milera.twain;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milera.twain.messaging.DateTimeUtil;
import com.milera.twain.messaging.JsonFieldReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherFetcher implements Response.ErrorListener, Response.Listener<String> {
    private ChatCallback callback;
    /**
     * location starts empty, so answers to fetches by coordinates leave out the place.
     */
    private String weatherUrl, location = "", dayOfWeek;
    private JSONObject answerFormat;
    private boolean forecastMode;
    private List<String> locations;
    private Context context;

    public WeatherFetcher(Context context, ChatCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Fills the "no desc", "full" or "no range" template. The low/high range is used only when
     * both are present and differ. With addCurrentTemp the current temperature is appended,
     * rounded, e.g. "21.6" gives 22. Returns null when there is no description and neither a
     * usable range nor a temperature.
     */
    private String formatWeather(String mainWS, String weatherTemp, String minWS, String maxWS, boolean addCurrentTemp) {
        String answer = null;
        String temp = "";

        if(location == null) {
            location = "";
        }
        if(addCurrentTemp && weatherTemp != null) {
            // Math.round rounds halves upward, so "-0.5" gives 0.
            temp = " " + answerFormat.optString("temp now").replace("<now>", String.valueOf(Math.round(Float.valueOf(weatherTemp))));
        }

        try {
            if(mainWS == null) { // no description available
                if(minWS != null && maxWS != null && !minWS.equals(maxWS)) {
                    answer = answerFormat.optString("no desc").replace("<day>", dayOfWeek).replace("<>", location.replace("%20", " ")).replace("<low>", String.valueOf(Math.round(Float.valueOf(minWS)))).replace("<high>", String.valueOf(Math.round(Float.valueOf(maxWS))));
                }
                else if(weatherTemp != null) {
                    answer = temp.trim();
                }
            }
            else {
                if(minWS != null && maxWS != null && !minWS.equals(maxWS)) {
                    answer = answerFormat.optString("full").replace("<day>", dayOfWeek).replace("<>", location.replace("%20", " ")).replace("<description>", mainWS).replace("<low>", String.valueOf(Math.round(Float.valueOf(minWS)))).replace("<high>", String.valueOf(Math.round(Float.valueOf(maxWS))));
                }
                else {
                    answer = answerFormat.optString("no range").replace("<day>", dayOfWeek).replace("<>", location.replace("%20", " ")).replace("<description>", mainWS);
                }
            }
        } catch(NumberFormatException ex) {}

        if(answer != null) {
            // Handles a "<" left after the replacements. With an empty location, the text from the
            // first "<" through the first ">" is cut, so "Rain< in > today" becomes "Rain today".
            // With a location, "< in >" becomes " in ".
            int index = answer.indexOf('<');
            if(index != -1) {
                int lastIndex = answer.indexOf('>');
                if(location.isEmpty()) {
                    answer = answer.substring(0, index) + answer.substring(lastIndex + 1);
                } else {
                    answer = answer.replace("< in >", " in ");
                }
            }
            // The hint uses the list from the last fetch by name and is empty when that list is
            // null or has one entry.
            answer += temp + LocationUtils.buildLocationHint(context, locations);
        }
        return answer;
    }

    /**
     * Turns each result into "city state", "city country" or "state country", skipping results
     * with neither city nor state. Returns null when no result gives a place.
     */
    List<String> parseLocations(JSONArray locationsArray) {
        int length = (locationsArray == null)? 0 : locationsArray.length();
        List<String> locations = new ArrayList<String>();

        for(int i=0; i<length; i++) {
            JSONObject result = locationsArray.optJSONObject(i);
            String cityName = JsonFieldReader.getString(result, "/location/citytown");
            String cityState = JsonFieldReader.getString(result, "_province");
            String country = JsonFieldReader.getString(result, "/location/country");
            
            if(cityName != null) {
                locations.add((cityState == null)? cityName + " " + country : cityName + " " + cityState);
            }
            else if(cityState != null) {
                locations.add(cityState + " " + country);
            }
        }
        // Null instead of an empty list lets the fetch methods keep the signature's own place
        // name.
        return locations.isEmpty()? null : locations;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any network or HTTP failure speaks the fixed "no weather info" string.
        callback.onSpeak(context.getString(R.string.no_weather_info));
    }

    @Override
    public void onResponse(String response) {
		// forecastMode is set only by the forecast fetch methods. A null answer from either parser
		// is passed on unchanged.
		if(forecastMode) {
			callback.onSpeak(parseForecast(response));
		}
		else {
			callback.onSpeak(parseCurrentWeather(response));
		}
    }
	
	public void fetchCurrentWeather(JSONObject signature, Location loc, String tag, RequestQueue requestQueue) {
		answerFormat = JsonFieldReader.getObject(signature, "answer format");
		
		// The host can be overridden with the "twain.weather" system property. "<>" selects the
		// endpoint and "<unit>" the unit system, and the language tag follows "lang=".
		weatherUrl = (System.getProperty("twain.weather", "http://api.openweathermap.org") + "/data/2.5/<>?APPID=YOUR_OPENWEATHERMAP_APP_ID&units=<unit>&lang=").replace("<>", "weather");
        weatherUrl = weatherUrl.replace("<unit>", LanguageUtils.getUnitSystem(context)) + LanguageUtils.getCurrentLanguageTag(context);
        // The place comes from the coordinates, so location keeps its earlier value, which is
        // empty on a new instance.
        weatherUrl += "&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
        dayOfWeek = JsonFieldReader.getString(signature, "day of the week");
        StringRequest request = new StringRequest(Request.Method.GET, weatherUrl, this, this);
        request.setTag(tag);
        requestQueue.add(request);
	}

    public void fetchWeatherByLocation(JSONObject signature, JSONArray locationsArray, String tag, RequestQueue requestQueue) {
		answerFormat = JsonFieldReader.getObject(signature, "answer format");
        weatherUrl = (System.getProperty("twain.weather", "http://api.openweathermap.org") + "/data/2.5/<>?APPID=YOUR_OPENWEATHERMAP_APP_ID&units=<unit>&lang=").replace("<>", "weather");
        weatherUrl = weatherUrl.replace("<unit>", LanguageUtils.getUnitSystem(context)) + LanguageUtils.getCurrentLanguageTag(context);
        // The signature's "object" is the fallback place; the first parsed result replaces it when
        // any result gives a city or state.
        location = JsonFieldReader.getString(signature, "object");
        dayOfWeek = JsonFieldReader.getString(signature, "day of the week");
        locations = parseLocations(locationsArray);
        if(locations != null) {
            location = locations.get(0);
        }
        // Spaces become %20 for the q parameter, so "Paris France" is sent as "Paris%20France".
        weatherUrl += "&q=" + location.replace(" ", "%20");
        StringRequest request = new StringRequest(Request.Method.GET, weatherUrl, this, this);
        request.setTag(tag);
        requestQueue.add(request);
	}
	
	public void fetchForecastAt(JSONObject signature, Location loc, String tag, RequestQueue requestQueue) {
		forecastMode = true;
		answerFormat = JsonFieldReader.getObject(signature, "answer format");
        dayOfWeek = JsonFieldReader.getString(signature, "day of the week");
        // Asks for enough days to reach the requested day. If daysUntil gives 2, cnt is 3, and
        // parseForecast later reads list index 2, the last day returned.
        int daysAway = DateTimeUtil.daysUntil(context, dayOfWeek) + 1;
		
		weatherUrl = (System.getProperty("twain.weather", "http://api.openweathermap.org") + "/data/2.5/<>?APPID=YOUR_OPENWEATHERMAP_APP_ID&units=<unit>&lang=").replace("<>", "forecast/daily");
        weatherUrl = weatherUrl.replace("<unit>", LanguageUtils.getUnitSystem(context)) + LanguageUtils.getCurrentLanguageTag(context);
		weatherUrl += "&cnt=" + daysAway;
        weatherUrl += "&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
        StringRequest request = new StringRequest(Request.Method.GET, weatherUrl, this, this);
        request.setTag(tag);
        requestQueue.add(request);
	}
	
	public void fetchForecastByLocation(JSONObject signature, JSONArray locationsArray, String tag, RequestQueue requestQueue) {
		forecastMode = true;
		answerFormat = JsonFieldReader.getObject(signature, "answer format");
        location = JsonFieldReader.getString(signature, "object");
        dayOfWeek = JsonFieldReader.getString(signature, "day of the week");
        int daysAway = DateTimeUtil.daysUntil(context, dayOfWeek) + 1;
		
		weatherUrl = (System.getProperty("twain.weather", "http://api.openweathermap.org") + "/data/2.5/<>?APPID=YOUR_OPENWEATHERMAP_APP_ID&units=<unit>&lang=").replace("<>", "forecast/daily");
        weatherUrl = weatherUrl.replace("<unit>", LanguageUtils.getUnitSystem(context)) + LanguageUtils.getCurrentLanguageTag(context);
		weatherUrl += "&cnt=" + daysAway;
        locations = parseLocations(locationsArray);
        if(locations != null) {
            location = locations.get(0);
        }
        weatherUrl += "&q=" + location.replace(" ", "%20");
        StringRequest request = new StringRequest(Request.Method.GET, weatherUrl, this, this);
        request.setTag(tag);
        requestQueue.add(request);
	}
	
	String parseCurrentWeather(String response) {
		// Reads the description from weather[0] and the current, minimum and maximum temperatures
		// from "main", and appends the current temperature to the answer.
		JSONObject wsObject = JsonFieldReader.parseObject(response);
        String answer = null;

        if(wsObject != null) {
            JSONObject mainObject = wsObject.optJSONObject("main");
            String mainWS = JsonFieldReader.getStringAt(wsObject.optJSONArray("weather"), 0, "description");
            String temp = JsonFieldReader.getString(mainObject, "temp");
            String minWS = JsonFieldReader.getString(mainObject, "temp_min");
            String maxWS = JsonFieldReader.getString(mainObject, "temp_max");
            answer = formatWeather(mainWS, temp, minWS, maxWS, true);
		}
        return answer;
	}
	
	String parseForecast(String response) {
        JSONObject wsObject = JsonFieldReader.parseObject(response);
        String answer = null;
		
		if(wsObject != null) {
			// The reply's cnt gives the number of days returned, and the last of them is the
			// requested day. A cnt of zero, or a missing one, leaves the answer null.
			int cnt = JsonFieldReader.getInt(wsObject, "cnt");
			if(cnt > 0) {
				JSONObject dayOfWeather = (JSONObject)JsonFieldReader.getValueAtPath(wsObject,
                    Arrays.asList("list", String.valueOf(cnt - 1)));
                String mainWS = JsonFieldReader.getStringAtPath(dayOfWeather,
                    Arrays.asList("weather", "0"), "description");
				JSONObject tempObj = JsonFieldReader.getObject(dayOfWeather, "temp");
				if(tempObj != null) {
					// The day temperature is passed but not shown, because addCurrentTemp is
					// false.
					String weatherTemp = tempObj.optString("day");
					String minWS  = tempObj.optString("min");
	                String maxWS  = tempObj.optString("max");
					answer = formatWeather(mainWS, weatherTemp, minWS, maxWS, false);
				}
				else if(mainWS != null) {
					// Without a temp block, only the description is used, through the "no range"
					// template.
					answer = formatWeather(mainWS, null, null, null, false);
				}
			}
		}
        return answer;
	}
}
