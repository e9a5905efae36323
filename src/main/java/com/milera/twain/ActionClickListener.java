/*
 * Handles the positive button of an action dialog: it launches an Intent built from the fragment's
 * stored arguments, then reports the confirmation through the fragment's callback.
 */
package com.milera.twain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class ActionClickListener implements DialogInterface.OnClickListener {
    final ActionDialogFragment fragment;

    ActionClickListener(ActionDialogFragment fragment) {
        this.fragment = fragment; 
    }

    @Override
    public void onClick(DialogInterface dialog, int id) { 
        Bundle args = fragment.getArguments();
        Intent actionIntent = new Intent(args.getString("action"));

        // Without intent data, the Intent carries only its action string.
        if(args.getString("intent data") != null) {
            actionIntent.setData(Uri.parse(args.getString("intent data")));
        }
        fragment.startActivity(actionIntent);
        fragment.listener.onConfirm();
    }
}
