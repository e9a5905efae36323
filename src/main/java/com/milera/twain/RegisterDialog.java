/*
 * Collects registration details in a dialog, checks them and passes the result to the host
 * activity through RegisterDialogListener. onAttach takes the host as the listener, and
 * onCreateView finds the fields and buttons and may prefill the email from a device account.
 * onClick then reports either a cancellation or, after validation, a registration, with the
 * password passed through AesEncryptor. The views and the listener are static fields, so every
 * instance shares them, and they point at whichever dialog last built its view.
 */
package com.milera.twain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.milera.twain.messaging.AesEncryptor;

public class RegisterDialog extends DialogFragment implements View.OnClickListener {
    private static EditText emailField, usernameField, bearNameField,
            passwordField, confirmPasswordField;
    private static Button registerButton, cancelButton;
    private static RegisterDialogListener listener;

    public static RegisterDialog newInstance() {
        return new RegisterDialog();
    }

    /**
     * Runs every check instead of stopping at the first failure, so all problems are flagged at
     * once. Errors are shown as red hint text, which an EditText only displays while its text is
     * empty.
     */
    private boolean validateInput(String email, String username,
                                  String bearName, String password, String confirmPassword) {

        boolean valid = true;

        // Check for a first name.
        if (TextUtils.isEmpty(username)) {
            // Set error message for first name if the user didn't provide one
            usernameField.setHintTextColor(Color.RED);
            usernameField.setHint(R.string.error_first_name);
            valid = false;
        }
        
        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            // Set error message for password 
            passwordField.setHintTextColor(Color.RED);
            passwordField.setHint(R.string.error_password);
            valid = false;
        } else if (!password.equals(confirmPassword)) {
            // Set error message for password confirmation
            // not equal to password
            confirmPasswordField.setText("");
            confirmPasswordField.setHintTextColor(Color.RED);
            confirmPasswordField
                    .setHint(R.string.error_password_not_match);
            valid = false;
        }

        if (TextUtils.isEmpty(email)) {
            // Set error message for email if the user didn't provide one
            emailField.setHintTextColor(Color.RED);
            emailField.setHint(R.string.error_email);
            valid = false;
        }

        if (TextUtils.isEmpty(bearName)) {
            // Set error message for bear name if the user
            // didn't provide one
            bearNameField.setHintTextColor(Color.RED);
            bearNameField.setHint(R.string.error_bear_name);
            valid = false;
        }

        return valid;
    }

    /**
     * Returns the name of the first device account that contains "@", or null if there is none.
     * onCreateView uses it to prefill the email field.
     */
    private String getAccountEmail() {
        AccountManager accountManager = AccountManager.get(getActivity());
        Account[] accounts = accountManager.getAccounts();
        if (accounts != null) {
            // Use the first account whose name looks like an email address
            for (Account account : accounts) {
                if (account.name.contains("@")) {
                    return account.name;
                }
            }
        }
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host does not implement RegisterDialogListener, the cast fails, the stack trace
        // is printed and listener keeps whatever value it already held.
        try {
            listener = (RegisterDialogListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the dialog is cancelled, for example with the back key. dismiss() does not
     * trigger it, so the cancel button's own callback is not reported twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onRegisterCancelled();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                listener.onRegisterCancelled();
                this.dismiss();
                break;
            case R.id.button_register:
                // Each field is trimmed before validation, so leading and trailing spaces never
                // reach the listener.
                String email = emailField.getText().toString().trim();
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                String confirmPassword = confirmPasswordField.getText()
                        .toString().trim();
                String bearname = bearNameField.getText().toString().trim();

                // Only valid input is reported and closes the dialog; on failure the dialog stays
                // open with the error hints set. The listener receives the AesEncryptor form of
                // the password, not the text that was typed.
                if (validateInput(email, username, bearname, password, confirmPassword)) {
                    listener.onRegister(email, username,
                            bearname, AesEncryptor.encrypt(password, true));
                    this.dismiss();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.dialog_register, container);
        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.title_dialog_register));
        emailField = rootView.findViewById(R.id.edittext_email);
        usernameField = rootView.findViewById(R.id.edittext_first_name);
        bearNameField = rootView.findViewById(R.id.edittext_bear_name);
        passwordField = rootView.findViewById(R.id.edittext_password);
        confirmPasswordField = rootView
                .findViewById(R.id.edittext_confirm_passord);
        cancelButton = rootView.findViewById(R.id.button_cancel);
        registerButton = rootView.findViewById(R.id.button_register);
        cancelButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Prefill and initial focus happen only on first creation, so a recreated dialog keeps its
        // restored text. When an account email is found, focus goes straight to the password
        // field.
        if (savedInstanceState == null) {
            String email = getAccountEmail();
            if (email != null) {
                emailField.setText(email);
                passwordField.requestFocus();
            } else {
                emailField.requestFocus();
            }
        }
        // Shows the keyboard at once and resizes the window so the fields stay above it.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return rootView;
    }
}
