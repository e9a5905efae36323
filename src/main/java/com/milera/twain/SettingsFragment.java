/*
 * Shows the user's settings screen and keeps its own copy of the native language, username, bear
 * name, email and password. onCreate fills that copy from the first user row in the database,
 * falling back to shared preferences, and sets the preference summaries. Between onStart and
 * onStop the fragment listens for preference changes and is bound to EnTwainService. A change
 * updates the summary, sends status text to the service through serviceMessenger and, for user
 * fields, writes the user row back to the database. An empty name or email is refused by writing
 * the old value back, and accountChanged records whether sendAccountUpdate should notify the
 * service.
 */
package com.milera.twain;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.milera.twain.messaging.MessageSender;

/*
 * Keeps a copy of the user info, loaded from the SQLite database or else
 * from the default shared preferences, and writes changes of the user
 * preferences back to the database.
 */

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set by SettingsServiceConnection once the bind started in onStart completes, and cleared in
     * onStop. It is null before the service connects and after the fragment stops.
     */
    Messenger serviceMessenger;
    /**
     * Set when a username, bear name or email change is written to the database; a native language
     * change does not set it.
     */
    boolean accountChanged;
    private String nativeLanguage;
    private String email;
    private String username;
    private String bearName;
    private String password;

    final ServiceConnection serviceConnection = new SettingsServiceConnection(
            this);

    /**
     * languageTags and languageNames are parallel arrays, so the index of the matching tag picks
     * the display name. A tag that matches nothing leaves the summary empty.
     */
    private void updateLanguageSummary(String lang) {
        final String[] languageTags = getResources().getStringArray(
                R.array.pref_english_language_values);
        final String[] languageNames = getResources().getStringArray(
                R.array.pref_english_language);
        String langName = "";

        for (int i = 0; i < languageTags.length; i++) {
            if (lang.equals(languageTags[i])) {
                langName = languageNames[i];
                break;
            }
        }

        Preference langPref =
                findPreference(getString(R.string.pref_key_native_language));
        langPref.setSummary(langName);
    }

    /**
     * Unlike the other handlers, this one only updates the summary and the cached tag and messages
     * the service with code 20. It does not write to the database or set accountChanged.
     */
    private void handleNativeLanguageChange(String newValue,
            SharedPreferences sharedPreferences) {
        // Show English native language
        updateLanguageSummary(newValue);
        nativeLanguage = newValue;

        // Notify the service about the native language change.
        MessageSender.sendWithText(20, newValue,
                serviceMessenger);

        // Refresh the string instantly.
        String greetingTemplate = getString(R.string.greeting);
        // The "<>" marker in the greeting template is replaced by the username, and the bear name
        // is appended. For example, a template "Hi <>, " with "Ann" and "Ted" sends "Hi Ann, Ted"
        // with code 12.
        String newGreeting = greetingTemplate.replace("<>", username);
        MessageSender.sendWithText(12, newGreeting + bearName,
                serviceMessenger);
    }

    private void handleUsernameChange(String newValue,
            SharedPreferences sharedPreferences, String key) {
        // A value equal to the cached username is ignored, which also stops the write-back below
        // from being handled a second time.
        if (!newValue.equals(username)) {
            if (!newValue.isEmpty()) {
                setPreferenceSummary(newValue, key);

                // Reflect in string
                String greetingTemplate = getString(R.string.greeting);
                String newGreeting = greetingTemplate.replace("<>", newValue);
                MessageSender.sendWithText(12, newGreeting + bearName,
                        serviceMessenger);
                // Must be assigned before updateUser, because updateUser is passed the cached
                // fields rather than newValue.
                username = newValue;

                // Update the SQLite database
                final TimeZoneDatabase dbHelper =
                    new TimeZoneDatabase(getActivity());
                dbHelper.open();
                dbHelper.updateUser(username, bearName, email, password);
                dbHelper.close();
                accountChanged = true;
            } else {
                MessageSender.sendWithText(12,
                        getString(R.string.error_username_empty),
                        serviceMessenger);
                // An empty value is refused and the old username is written back to the
                // preference. The listener is unregistered around that commit so the write-back
                // does not re-enter onSharedPreferenceChanged.
                getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, username);
                editor.commit();
                getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
            }

        }
    }

    /**
     * Follows the same flow as handleUsernameChange. Here the new bear name is appended to the
     * greeting and cached before the database write.
     */
    private void handleBearNameChange(String newValue,
            SharedPreferences sharedPreferences, String key) {
        if (!newValue.equals(bearName)) {
            if (!newValue.isEmpty()) {
                setPreferenceSummary(newValue, key);


                // Reflect in string
                String greetingTemplate = getString(R.string.greeting);
                String newGreeting = greetingTemplate.replace("<>", username);
                MessageSender.sendWithText(12,
                        newGreeting + newValue, serviceMessenger);
                bearName = newValue;

                // Update the SQLite database
                final TimeZoneDatabase dbHelper =
                    new TimeZoneDatabase(getActivity());
                dbHelper.open();
                dbHelper.updateUser(username, bearName, email, password);
                dbHelper.close();
                accountChanged = true;
            } else {
                MessageSender.sendWithText(12,
                        getString(R.string.error_bearname_empty),
                        serviceMessenger);
                getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, bearName);
                editor.commit();
                getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Follows the same flow for the email, except that no greeting is sent when the email changes.
     */
    private void handleEmailChange(String newValue,
            SharedPreferences sharedPreferences, String key) {
        if (!newValue.equals(email)) {
            if (!newValue.isEmpty()) {
                setPreferenceSummary(newValue, key);
                email = newValue;

                // Update the SQLite database
                final TimeZoneDatabase dbHelper =
                    new TimeZoneDatabase(getActivity());
                dbHelper.open();
                dbHelper.updateUser(username, bearName, email, password);
                dbHelper.close();
                accountChanged = true;
            } else {
                MessageSender.sendWithText(12,
                        getString(R.string.error_email_empty),
                        serviceMessenger);
                getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, email);
                editor.commit();
                getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    private void setPreferenceSummary(String summary, String key) {
        Preference preference =
                findPreference(key);
        preference.setSummary(summary);
    }

    /**
     * Reads the native language from shared preferences. The user fields come from the first
     * database row when one exists, and from shared preferences only when the table is empty.
     */
    private void loadSettings() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        nativeLanguage =
                pref.getString(getString(R.string.pref_key_native_language), null);
        final TimeZoneDatabase dbHelper =
            new TimeZoneDatabase(getActivity());
        dbHelper.open();
        Cursor user = dbHelper.queryUsers();

        // Restore from the existing user from SQLite database
        if (user.moveToFirst()) {
            username =
                    user.getString(user.getColumnIndex("username"));
            bearName =
                    user.getString(user
                            .getColumnIndex("bearname"));
            email =
                    user.getString(user.getColumnIndex("email"));
            password =
                    user.getString(user.getColumnIndex("password"));
        } else {
            bearName =
                    pref.getString(getString(R.string.pref_key_bearname), null);
            username =
                    pref.getString(getString(R.string.pref_key_username), null);
            email =
                    pref.getString(getString(R.string.pref_key_email), null);
            password =
                    pref.getString(getString(R.string.pref_key_password), null);
        }
        // The cursor is closed before the helper that produced it.
        user.close();
        dbHelper.close();
    }

    private void refreshSummaries() {
        // Idempotent property, can be called multiple times
        updateLanguageSummary(nativeLanguage);

        // A field is null when neither the database nor the preferences hold it, and its summary
        // is then left as it is.
        if (bearName != null)
            setPreferenceSummary(bearName, getString(R.string.pref_key_bearname));

        if (username != null)
            setPreferenceSummary(username, getString(R.string.pref_key_username));

        if (email != null)
            setPreferenceSummary(email, getString(R.string.pref_key_email));

    }

    /**
     * Called by PasswordClickListener when the password preference is clicked.
     */
    void showChangePasswordDialog() {
        ChangePasswordDialog changePasswordDialog =
                ChangePasswordDialog.newInstance();
        changePasswordDialog.show(getFragmentManager(), "change password");
    }

    /**
     * Sends code 28 only if a user field was saved; accountChanged is not reset here, so repeated
     * calls send again.
     */
    public void sendAccountUpdate() {
        if (accountChanged) {
            MessageSender.sendMessage(28,
                    serviceMessenger);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference can find them, and
        // refreshSummaries needs the fields that loadSettings fills.
        addPreferencesFromResource(R.xml.setting_preferences);
        findPreference(getString(R.string.pref_key_password))
                .setOnPreferenceClickListener(new PasswordClickListener(this));
        loadSettings();
        refreshSummaries();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String
            key) {
        // Reads the changed value as a string and dispatches by key. The native language is
        // compared with its cached value here, while the other handlers make their own comparison.
        String newValue = sharedPreferences.getString(key, null);

        if (key.equals(getString(R.string.pref_key_native_language))) {
            if (!nativeLanguage.equals(newValue))
                handleNativeLanguageChange(newValue, sharedPreferences);

        }

        if (key.equals(getString(R.string.pref_key_username))) {
            handleUsernameChange(newValue, sharedPreferences, key);
        }

        if (key.equals(getString(R.string.pref_key_bearname))) {
            handleBearNameChange(newValue, sharedPreferences, key);
        }

        if (key.equals(getString(R.string.pref_key_email))) {
            handleEmailChange(newValue, sharedPreferences, key);
        }
    }

    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running. serviceMessenger is filled
        // only when SettingsServiceConnection is called back.
        getActivity().bindService(
                new Intent(getActivity(), EnTwainService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    public void onStop() {
        super.onStop();

        getActivity().unbindService(serviceConnection);
        // Cleared here because unbindService does not call onServiceDisconnected.
        serviceMessenger = null;

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
