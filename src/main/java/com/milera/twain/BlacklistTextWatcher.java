package com.milera.twain;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Scrolls the blacklist to the first word that starts with the typed text.
 */
class BlacklistTextWatcher implements TextWatcher {
    final BlacklistFragment fragment;

    BlacklistTextWatcher(BlacklistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String prefix = s.toString();
        // The adapter exists only from onStart on.
        if (!prefix.isEmpty() && fragment.blacklistAdapter != null)
            fragment.blacklistAdapter.scrollToPrefix(prefix);
    }
}
