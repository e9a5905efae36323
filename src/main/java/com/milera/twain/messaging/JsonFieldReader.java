package com.milera.twain.messaging;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe static reads and writes of org.json objects. A missing object, key or JSON null reads
 * as null (strings, objects, arrays) or 0 (ints); any other value read as a string gives its text.
 */
public final class JsonFieldReader {

	private JsonFieldReader() {
	}

	/** The value stored under key, or null for a missing object, a missing key or JSON null. */
	private static Object getValue(JSONObject obj, String key) {
		Object value = (obj == null) ? null : obj.opt(key);
		return (value == JSONObject.NULL) ? null : value;
	}

	public static String getStringOrNull(JSONObject obj, String key) {
		Object value = getValue(obj, key);
		return (value == null) ? null : value.toString();
	}

	public static String getString(JSONObject obj, String key) {
		return getStringOrNull(obj, key);
	}

	/** The text of key in the object at index of array. */
	public static String getStringOrNull(JSONArray array, int index, String key) {
		return getStringOrNull((array == null) ? null : array.optJSONObject(index), key);
	}

	public static String getStringAt(JSONArray array, int index, String key) {
		return getStringOrNull(array, index, key);
	}

	/** The value of key in the object at index of array, as stored (a number stays a number). */
	public static Object getFieldValue(JSONArray array, int index, String key) {
		return getValue((array == null) ? null : array.optJSONObject(index), key);
	}

	public static JSONObject getObject(JSONObject obj, String key) {
		return (obj == null) ? null : obj.optJSONObject(key);
	}

	public static JSONArray getArray(JSONObject obj, String key) {
		return (obj == null) ? null : obj.optJSONArray(key);
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		return getArray(obj, key);
	}

	public static int getInt(JSONObject obj, String key) {
		return (obj == null) ? 0 : obj.optInt(key);
	}

	/** obj[outerKey][innerKey] as an int. */
	public static int getNestedInt(JSONObject obj, String outerKey, String innerKey) {
		return getInt(getObject(obj, outerKey), innerKey);
	}

	/** obj[outerKey][innerKey] as text. */
	public static String getNestedString(JSONObject obj, String outerKey, String innerKey) {
		return getString(getObject(obj, outerKey), innerKey);
	}

	/**
	 * Follows the keys from obj; a numeric key indexes an array. Null when a step is missing.
	 */
	public static Object getValueAtPath(JSONObject obj, List<String> path) {
		Object current = obj;
		for (String key : path) {
			if (current instanceof JSONObject) {
				current = getValue((JSONObject) current, key);
			} else if (current instanceof JSONArray) {
				try {
					current = ((JSONArray) current).opt(Integer.parseInt(key));
				} catch (NumberFormatException e) {
					current = null;
				}
				if (current == JSONObject.NULL)
					current = null;
			} else {
				return null;
			}
		}
		return current;
	}

	/** The text of key in the object found at path from obj. */
	public static String getStringAtPath(JSONObject obj, List<String> path, String key) {
		Object target = getValueAtPath(obj, path);
		return (target instanceof JSONObject) ? getString((JSONObject) target, key) : null;
	}

	/** The object the text holds, or null when the text is not a JSON object. */
	public static JSONObject parseJson(String text) {
		if (text == null)
			return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject parseObject(String text) {
		return parseJson(text);
	}

	/** Stores value under key; does nothing for a null object. */
	private static void put(JSONObject obj, String key, Object value) {
		if (obj == null)
			return;
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void putString(JSONObject obj, String key, String value) {
		put(obj, key, value);
	}

	public static void putObject(JSONObject obj, String key, JSONObject value) {
		put(obj, key, value);
	}

	public static void setInt(JSONObject obj, String key, int value) {
		put(obj, key, value);
	}

	/** Removes the element at index; does nothing for a null array. */
	public static void removeAt(JSONArray array, int index) {
		if (array != null)
			array.remove(index);
	}

	/** The object's JSON text, indented by 2 when pretty; null for a null object. */
	public static String toJsonString(JSONObject obj, boolean pretty) {
		if (obj == null)
			return null;
		if (!pretty)
			return obj.toString();
		try {
			return obj.toString(2);
		} catch (JSONException e) {
			return obj.toString();
		}
	}
}
