/*
 * Converts between Locale objects, fixed language tags such as "en-US" and short language codes,
 * and reads or writes the language and unit choices kept in the default shared preferences. Tags
 * are what gets stored: setForeignLanguage and setNativeLanguage save a tag, and getNativeLocale
 * and getUnitSystem read a stored tag and pass it through toLocale. The three conversion methods
 * each compare against a fixed set of values and return null for any value outside that set.
 */
package com.milera.twain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageUtils {

    /**
     * The result is always "en-GR" or "en-US". A Japanese default locale is treated as UK, a UK
     * default stays UK, and every other default becomes US before the lookup, so a French device
     * gives "en-US".
     */
    public static String getDefaultLanguageTag() {
        Locale locale = Locale.getDefault();

        if (Locale.JAPAN.equals(locale)) {
            locale = Locale.UK;
        } else if (!Locale.UK.equals(locale)) {
            locale = Locale.US;
        }

        return toLanguageTag(locale);
    }

    /**
     * Returns a short code, not a tag, because the stored current-language tag goes through
     * toLanguageCode. So "fr-FR" gives "fr", while an unset preference or a tag without a code,
     * such as "de-DE", gives null.
     */
    public static String getCurrentLanguageTag(Context context) {
        return toLanguageCode(getCurrentLanguagePref(context));
    }

    public static String toLanguageCode(String languageTag) {
        String code = null;

        // Both English tags collapse to "en". Only the English, French and Japanese tags have a
        // code.
        if ("en-GR".equals(languageTag) || "en-US".equals(languageTag)) {
            code = "en";
        } else if ("fr-FR".equals(languageTag)) {
            code = "fr";
        } else if ("ja-JP".equals(languageTag)) {
            code = "ja";
        }
        return code;
    }

    /**
     * Matching uses Locale.equals, so language and country must both match. Locale.GERMAN has no
     * country, so only a plain German locale maps to "de-DE"; a German locale that carries a
     * country does not.
     */
    public static String toLanguageTag(Locale locale) {
        String langTag = null;
        
        if (Locale.UK.equals(locale)) {
            langTag = "en-GR";
        } else if (Locale.US.equals(locale)) {
            langTag = "en-US";
        } else if (Locale.FRANCE.equals(locale)) {
            langTag = "fr-FR";
        } else if (Locale.GERMAN.equals(locale)) {
            langTag = "de-DE";
        } else if (Locale.ITALY.equals(locale)) {
            langTag = "it-IT";
        } else if (locale.equals(Locale.JAPAN)) {
            langTag = "ja-JP";
        } else if (Locale.KOREA.equals(locale)) {
            langTag = "ko-KR";
        } else if (new Locale("es", "ES").equals(locale)) {
            langTag = "es-ES";
        }
        
        return langTag;
    }

    public static void setForeignLanguage(Context context, String tag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String key = context.getString(R.string.pref_key_foreign_language);
        editor.putString(key, tag);
        // commit() writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }
    
    public static String getCurrentLanguagePref(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_current_language);
        return pref.getString(key, null);
    }

    /**
     * Reverses toLanguageTag for the same eight tags. "de-DE" yields the country-less
     * Locale.GERMAN, so converting Locale.GERMAN there and back gives the same locale.
     */
    public static Locale toLocale(String languageTag) {
        final Locale lang;
        if ("en-GR".equals(languageTag)) {
            lang = Locale.UK;
        } else if ("en-US".equals(languageTag)) {
            lang = Locale.US;
        } else if ("fr-FR".equals(languageTag)) {
            lang = Locale.FRANCE;
        } else if ("de-DE".equals(languageTag)) {
            lang = Locale.GERMAN;
        } else if ("it-IT".equals(languageTag)) {
            lang = Locale.ITALY;
        } else if ("ja-JP".equals(languageTag)) {
            lang = Locale.JAPAN;
        } else if ("ko-KR".equals(languageTag)) {
            lang = Locale.KOREA;
        } else if ("es-ES".equals(languageTag)) {
            lang = new Locale("es", "ES");
        } else {
            lang = null;
        }
        return lang;
    }

    public static void setNativeLanguage(Context context, String tag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String key = context.getString(R.string.pref_key_native_language);
        editor.putString(key, tag);
        editor.commit();
    }

    public static String getUnitSystem(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String unitValue;
        String key = context.getString(R.string.pref_key_unit);
        unitValue = pref.getString(key, null);
        // When no unit preference is stored, the native language decides. US or UK English gives
        // "imperial"; any other native language gives "metric", and so does an unset one, which
        // toLocale turns into null.
        if (unitValue == null) {
            Locale locale = getNativeLocale(context);
            if (Locale.US.equals(locale) || Locale.UK.equals(locale)) {
                unitValue = "imperial";
            } else {
                unitValue = "metric";
            }
        }
        return unitValue;
    }

    public static String getNativeLanguage(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_native_language);
        return pref.getString(key, null);
    }
    
    public static Locale getNativeLocale(Context context) {
        return toLocale(getNativeLanguage(context));
    }
}
