/*
 * Negative-button handler that only reports the decline to the fragment's callback and starts
 * nothing.
 */
package com.milera.twain;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ActionDialogFragment fragment;

    CancelClickListener(ActionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        fragment.listener.onDecline();
    } 
}
