/*
 * Builds a time-of-day answer for a place named in a request signature. answerLocation gives the
 * current local time when no place is named; otherwise buildAnswer takes the first location result
 * and narrows its time zone list with pickTimeZone. It then resolves a zone id through a chain of
 * TimeZoneDatabase lookups: first city, state or country matches, then the zone's listed
 * locations, then the zone's own fields. The resolved zone gives a formatted time, which goes into
 * the signature's "has location" template, followed by the place name and, when there are several
 * results, a hint naming an alternative.
 */
package com.milera.twain;

import android.content.Context;
import android.text.format.DateUtils;

import com.milera.twain.messaging.DateTimeUtil;
import com.milera.twain.messaging.JsonFieldReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationAnswerBuilder {
    /**
     * Lists the first result's place and then each later result that has a city. Each entry is
     * "city province", or "city country" when the province is empty. LocationUtils builds its hint
     * from the first two entries only.
     */
    private String formatLocations(Context context, String cityName, String province, String country, JSONArray resultsArray) {
        List<String> locations = new ArrayList<String>();
        locations.add(province.equals("")?
            cityName + " " + country : cityName + " " + province);

        // Starts at 1 because index 0 is the result already added from the parameters.
        for(int i=1; i<resultsArray.length(); i++) {
            JSONObject result = resultsArray.optJSONObject(i);
            String cityName2 = result.optString("/location/citytown").replace("%20", " ").trim();
            String province2 = result.optString("_province").replace("%20", " ").trim();
            String country2 = result.optString("/location/country").replace("%20", " ").trim();

            if(!cityName2.equals("")) {		
	            locations.add(province2.equals("")?
		            cityName2 + " " + country2 : cityName2 + " " + province2);
            }
        }
        return LocationUtils.buildLocationHint(context, locations);
    }

    /**
     * Maps a continent name to a short region key by case-insensitive substring, tested in this
     * order. For example, "South America" gives "america". A name matching none of them, such as
     * "Antarctica" or an empty string, gives null, and buildAnswer then skips every lookup.
     */
    private String continentOf(String continent) {
        return (continent.toLowerCase().contains("america"))?
            "america" : (continent.toLowerCase().contains("asia"))?
            "asia" : (continent.toLowerCase().contains("africa"))?
            "africa" : (continent.toLowerCase().contains("europe"))?
            "europe" : (continent.toLowerCase().contains("australia"))?
            "australia" : null;
    }

    /**
     * Tries each name in the zone's "locations_in_this_time_zone" array in order and returns the
     * first one the database resolves within the continent. Returns null when the array is missing
     * or empty, or when no name matches.
     */
    private String findZoneLocation(String continent, JSONObject timeZone, TimeZoneDatabase database) {
        JSONArray locations = timeZone.optJSONArray("locations_in_this_time_zone");
        int length = (locations == null)? 0 : locations.length();
        String location;
		int i=0;
			
		while(i<length) {
            if( (location=database.findTimeZoneByCityAndRegion(locations.optString(i), continent)) != null) {
				return location;
			}
			i++;
		}
		return null;
    }

    /**
     * Reduces the zone list to one object and records in its "length" field how to treat it: 1 is
     * a single usable zone, 0 is two conflicting zones and 3 is more than two. It returns null for
     * a missing or empty list, and when neither of two entries has any offset, DST or abbreviation
     * field. A returned element is the input's own object, so "length" is written into the input
     * JSON.
     */
    private static JSONObject pickTimeZone(JSONArray timeZones) {
        JSONObject timeZone = null;
        int length = (timeZones == null)? 0 : timeZones.length();
            
        if(length == 1) {
            timeZone = timeZones.optJSONObject(0);
            JsonFieldReader.setInt(timeZone, "length", 1);
        }
        else if(length == 2){
            JSONObject firstZone = timeZones.optJSONObject(0);	
            String tz0DstBegins = JsonFieldReader.getString(firstZone, "day_dst_begins");
            String tz0DstEnds = JsonFieldReader.getString(firstZone, "day_dst_ends");
            String tz0DstOff = JsonFieldReader.getString(firstZone, "dst_offset_from_utc");
            String tz0Off = JsonFieldReader.getString(firstZone, "offset_from_uct");
		
            timeZone = timeZones.optJSONObject(1);
            String tz1DstBegins = JsonFieldReader.getString(timeZone, "day_dst_begins");
            String tz1DstEnds = JsonFieldReader.getString(timeZone, "day_dst_ends");
            String tz1DstOff = JsonFieldReader.getString(timeZone, "dst_offset_from_utc");
            String tz1Off = JsonFieldReader.getString(timeZone, "offset_from_uct");

            // With two entries, an entry counts as informative when any of its DST days, offsets
            // or abbreviations is present.
            if(tz0DstBegins != null || tz0DstEnds != null || tz0DstOff != null || tz0Off != null ||
                JsonFieldReader.getString(firstZone, "time_zone_abbreviation_dst") != null ||
                JsonFieldReader.getString(firstZone, "time_zone_abbreviation_standard") != null) {
                if(tz1DstBegins != null || tz1DstEnds != null || tz1DstOff != null || tz1Off != null ||
                    JsonFieldReader.getString(timeZone, "time_zone_abbreviation_dst") != null ||
                    JsonFieldReader.getString(timeZone, "time_zone_abbreviation_standard") != null){
                    // When both entries are informative, they count as one zone only if DST begin
                    // day, DST end day, DST offset and standard offset are all present and equal;
                    // abbreviations are not compared. For example, equal offsets with different
                    // DST end days give an empty object with length 0.
                    if(!(tz0DstBegins != null && tz0DstBegins.equals(tz1DstBegins) && tz0DstEnds != null &&
                            tz0DstEnds.equals(tz1DstEnds) && tz0DstOff != null && tz0Off != null &&
                            tz0DstOff.equals(tz1DstOff) && tz0Off.equals(tz1Off))){
                                timeZone = new JSONObject();
                                JsonFieldReader.setInt(timeZone, "length", 0);	
                            }
                            else {
                                // both entries describe the same zone
                                timeZone = firstZone;
                                JsonFieldReader.setInt(timeZone, "length", 1);
                            }
                }
                else {
                    // Only the first entry is informative, so it is used.
                    timeZone = firstZone;	
                    JsonFieldReader.setInt(timeZone, "length", 1);	
                }
            }
            else {
                if(tz1DstBegins != null || tz1DstEnds != null || tz1DstOff != null || tz1Off != null ||
                    JsonFieldReader.getString(timeZone, "time_zone_abbreviation_dst") != null ||
                    JsonFieldReader.getString(timeZone, "time_zone_abbreviation_standard") != null) {
                    // Only the second entry is informative, and timeZone already points at it.
                    JsonFieldReader.setInt(timeZone, "length", 1);	
                }
                else {
                    timeZone = null;
                }
            }
        }
        else if(length > 2) {
            // A fresh object marks the place as spanning several zones, which leads to the
            // "specify a city" reply.
            timeZone = new JSONObject();
            JsonFieldReader.setInt(timeZone, "length", 3);
        }
        return timeZone;
    }

    String buildAnswer(Context context, String place, JSONObject signature, JSONArray resultsArray){
        String answer = null;
        String location = null;

        if(resultsArray != null) {
            JSONObject result = resultsArray.optJSONObject(0);
            String cityName = result.optString("/location/citytown").replace("%20", " ").trim();
            String cityState = result.optString("_province").replace("%20", " ").trim();
            String country = result.optString("/location/country").replace("%20", " ").trim();
            String continent = result.optString("/location/continent").replace("%20", " ").trim();
            JSONArray timeZones = result.optJSONArray("/location/location/time_zones");
            JSONObject timeZone = LocationAnswerBuilder.pickTimeZone(timeZones);
            int timeZonesLength = JsonFieldReader.getInt(timeZone, "length");

            if(timeZonesLength == 1) {
                TimeZoneDatabase database = new TimeZoneDatabase(context);
                database.open();
                String continentShort = continentOf(continent);

                if(continentShort != null) {
                    location = null;
				
                    // A city match needs the place to equal the city ignoring case, or to contain
                    // it with matching case. For example, the place "Chicago Illinois" contains
                    // "Chicago".
                    if(cityName.equalsIgnoreCase(place) || (!cityName.equals("") && place.contains(cityName))) {
                        // For these states, and for Argentina and Brazil below, the lookup is
                        // narrowed by state or by country instead of by city and region alone.
                        if(cityState.equalsIgnoreCase("Indiana") || cityState.equalsIgnoreCase("Kentucky")
                            || cityState.equalsIgnoreCase("North Dakota")) {
                            location = database.findTimeZoneByCityStateRegion(cityName, cityState, continentShort);
                        }
                        else if(country.equalsIgnoreCase("Argentina") || country.equalsIgnoreCase("Brazil")) {
                            // A city named Acre maps straight to a fixed zone id without a
                            // database lookup.
                            if(cityName.equalsIgnoreCase("acre")) {
                                location = "Brazil/Acre";
                                }
                                else {
                                location = database.findTimeZoneByCityCountryRegion(cityName, country, continentShort);
                                }
                        }
                        else {
                            location = database.findTimeZoneByCityRegion(cityName, continentShort);
                        }
                    }
                    else if(country.equalsIgnoreCase(place) && !country.equalsIgnoreCase("Argentina")
					 		&& !country.equalsIgnoreCase("Brazil")) {
                        location = database.findTimeZoneByCountry(country);
                    }
                    // The fallbacks run only while nothing has been found: first the cities listed
                    // in the first raw zone entry, then a match on the chosen zone's fields.
                    if(location == null) {
                        location = findZoneLocation(continentShort, timeZones.optJSONObject(0), database);
                    }
                    if(location == null) {
                        location = database.findTimeZoneMatching(timeZone, continentShort);
                    }
                }
                database.close();
                if(location != null) {
                    // If no time can be formatted for the zone id, the answer stays null.
                    String formattedTime = DateTimeUtil.formatTimeRelativeTo(location);
                    if(formattedTime != null) {
                        // Colons become spaces and am/pm gain a leading space, so "3:05pm" becomes
                        // "3 05 pm".
                        formattedTime = formattedTime.replace(":", " ").replace("am", " am").replace("pm", " pm");
                        String hasLocationFormat = JsonFieldReader.getString(JsonFieldReader.getObject(signature,
                                "answer format"), "has location");
                        if(hasLocationFormat != null) {
                            // The time replaces "<>" and the place is appended. It is "city state"
                            // or "city country" when there is a city, otherwise "state country" or
                            // just the country.
                            answer = hasLocationFormat.replace("<>", formattedTime);
                            answer = (!cityName.equals(""))?
                                answer + (cityState.equals("")? cityName + " " + country : cityName + " " + cityState) : 
                                answer + (cityState.equals("")? country : cityState + " " + country);
                            // With more than one result, a hint about alternatives follows;
                            // LocationUtils returns an empty hint after it has been shown twice.
                            if(resultsArray.length() > 1) {
                                answer = answer + formatLocations(context, cityName, cityState, country, resultsArray);	
                            }
                        }
                    }
                }
            }
			else if(timeZonesLength == 3) {
				answer = "There are several time zones in " + place + ". Please specify a city";
			}
        }
        return answer;
    }

    /**
     * Reads the place from the signature's "object". With no place, it fills the "no location"
     * template with the current time, using the application context held by ChatController. With a
     * place but no results, it returns null.
     */
    public String answerLocation(Context context, JSONObject signature, JSONArray resultsArray) {
        String answer = null;
        String place = JsonFieldReader.getString(signature, "object");

        if(place == null) {
            String formatNow = JsonFieldReader.getString(JsonFieldReader.getObject(signature, "answer format"),
				"no location");
            answer = formatNow + DateTimeUtil.formatNow(ChatController.appContext,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
            answer = answer.replace(":", " ").replace("am", " am").replace("pm", " pm");
        }
        else if(resultsArray != null) {
            answer = buildAnswer(context, place, signature, resultsArray);
        }
        return answer;
    }
}
