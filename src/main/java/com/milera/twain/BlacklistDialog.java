package com.milera.twain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Explains the blacklist and offers to open its editor. The options menu was turned off when
 * this opened, so every way out except OK turns it back on.
 */
public class BlacklistDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static BlacklistDialog newInstance() {
		return new BlacklistDialog();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			((MainCallbacks) getActivity()).showBlacklist();
		else
			((MainCallbacks) getActivity()).enableOptions();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back press or an outside touch counts as cancel.
		((MainCallbacks) getActivity()).enableOptions();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_dialog_blacklist).setMessage(R.string.info_blacklist);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(R.string.button_cancel, this);
		return builder.create();
	}
}
