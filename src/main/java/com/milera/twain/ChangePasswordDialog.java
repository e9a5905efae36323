/*
 * Lets the user change the stored password in a dialog with fields for the current, new and
 * repeated password. On the change button, the stored encrypted password is read from
 * TimeZoneDatabase and the typed values are checked. Only when every check passes is the new
 * password encrypted, written back, and the dialog dismissed. Otherwise the first failing field is
 * cleared and shows a red hint. Cancel just dismisses.
 */
package com.milera.twain;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.milera.twain.messaging.AesEncryptor;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener {
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText repeatPasswordField;

    private Button cancelButton;
    private Button changeButton;

    public static ChangePasswordDialog newInstance() {
        return new ChangePasswordDialog();
    }

    /**
     * Clearing the text lets the red hint show in place of what was typed.
     */
    private void setFieldHint(EditText field, String text) {

        field.setText("");
        field.setHintTextColor(Color.RED);
        field.setHint(text);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one field is flagged per
     * click. The order is: empty current password, wrong current password, empty new password,
     * empty repeat, then new and repeat differing. The typed current password is encrypted with
     * the same call that stores new passwords, and the result is compared as text with the stored
     * value.
     */
    private boolean validatePasswords(String oldPassword, String newPassword, String repeatPassword,
                                      String givenOldPassword) {
        boolean valid = false;
        if (givenOldPassword.isEmpty())
            setFieldHint(oldPasswordField, getString(R.string.hint_password_current));
        else if (!AesEncryptor.encrypt(givenOldPassword, true).equals(oldPassword))
            setFieldHint(oldPasswordField, getString(R.string.error_incorrect_current_password));
        else if (newPassword.isEmpty())
            setFieldHint(newPasswordField, getString(R.string.hint_password_new));
        else if (repeatPassword.isEmpty())
            setFieldHint(repeatPasswordField, getString(R.string.hint_password_new_repeat));
        else if (!newPassword.equals(repeatPassword))
            setFieldHint(repeatPasswordField, getString(R.string.error_password_not_match));
        else
            valid = true;

        return valid;
    }
    
    @Override
    public void onClick(View view) {
        String oldEncryptedPassword, newRawPassword, repeatRawPassword, givenOldRawPassword;
        switch (view.getId()) {
            case R.id.button_change_password:
                TimeZoneDatabase tDb = new TimeZoneDatabase(getActivity());
                tDb.open();
                oldEncryptedPassword = tDb.getPassword();

                // Trimming means leading and trailing spaces never count, so "  abc " is checked
                // and stored as "abc".
                givenOldRawPassword = oldPasswordField.getText().toString().trim();
                newRawPassword = newPasswordField.getText().toString().trim();
                repeatRawPassword = repeatPasswordField.getText().toString().trim();

                // The database is closed on both outcomes before the click handler returns.
                if (validatePasswords(oldEncryptedPassword, newRawPassword, repeatRawPassword, givenOldRawPassword)) {
                    tDb.updatePassword(AesEncryptor.encrypt(newRawPassword, true));
                    tDb.close();
                    dismiss();
                } else {
                    tDb.close();
                }
                break;
            case R.id.button_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
        View changePasswordDialogLayout = inflater.inflate(R.layout.dialog_change_password, container);
        getDialog().setTitle(getString(R.string.title_dialog_change_password));

        oldPasswordField = changePasswordDialogLayout.findViewById(R.id.edittext_old_password);
        newPasswordField = changePasswordDialogLayout.findViewById(R.id.edittext_new_password);
        repeatPasswordField = changePasswordDialogLayout.findViewById(R.id.edittext_new_password_repeat);

        cancelButton = changePasswordDialogLayout.findViewById(R.id.button_cancel);
        changeButton = changePasswordDialogLayout.findViewById(R.id.button_change_password);

        cancelButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);

        oldPasswordField.requestFocus();
        
        return changePasswordDialogLayout;
    }
}
