/*
 * Shows an alert dialog that asks the user to confirm an action and reports the choice to the
 * hosting activity. newInstance stores the action, the optional data URI and two string resource
 * ids in the arguments bundle, and onCreateDialog reads them back to build the dialog. onAttach
 * keeps the activity as the callback that both button listeners call, and onStart puts the
 * negative button first.
 */
package com.milera.twain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

public class ActionDialogFragment extends DialogFragment {
    DialogActionCallback listener;

    /**
     * message and buttonTitle are string resource ids; intentData may be null, which
     * ActionClickListener checks for.
     */
    public static ActionDialogFragment newInstance(String action, String intentData, int message, int buttonTitle) {
        ActionDialogFragment fragment = new ActionDialogFragment();

        Bundle args = new Bundle();
        args.putString("action", action);
        args.putString("intent data", intentData);
        args.putInt("button title id", buttonTitle);
        args.putInt("message_id", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs from onStart, once both buttons exist under one parent. If the positive button comes
     * first, both buttons are removed and put back at each other's indices. For example, positive
     * at 0, a spacer at 1 and negative at 2 end up as negative at 0, the spacer at 1 and positive
     * at 2.
     */
    void reorderButtons() {
        Button positiveButton = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
        ViewGroup parent = (ViewGroup)positiveButton.getParent();
        int positiveButtonIndex = parent.indexOfChild(positiveButton);
        int negativeButtonIndex = parent.indexOfChild(negativeButton);
        if(positiveButtonIndex < negativeButtonIndex) {
            parent.removeView(positiveButton);
            parent.removeView(negativeButton);
            parent.addView(negativeButton, positiveButtonIndex);
            parent.addView(positiveButton, negativeButtonIndex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DialogActionCallback)activity;
        } catch(ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back or a touch outside the dialog counts as a decline, the same as the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDecline();
    }
 
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.title_dialog_alert)
            .setMessage(getArguments().getInt("message_id"));

        builder.setPositiveButton(getArguments().getInt("button title id"), new ActionClickListener(this)); 
        builder.setNegativeButton(R.string.button_cancel, new CancelClickListener(this));
        return builder.create();
    } 

    @Override 
    public void onStart() {
        super.onStart();
        reorderButtons();
    }
}
