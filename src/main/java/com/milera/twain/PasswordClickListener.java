/*
 * Opens the owning SettingsFragment's change-password dialog when its preference is clicked, and
 * returns true to mark the click as handled.
 */
package com.milera.twain;

import android.preference.Preference;

class PasswordClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment owner;

    PasswordClickListener(final SettingsFragment fragment) {
        owner = fragment;
    }

    public boolean onPreferenceClick(final Preference preference) {
        owner.showChangePasswordDialog();
        return true;
    }
}
