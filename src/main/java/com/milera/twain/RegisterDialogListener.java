/*
 * Callbacks through which the host activity receives the registration dialog's outcome.
 */
package com.milera.twain;

public interface RegisterDialogListener {
    void onRegister(String email, String username, String bearName,
                    String password);

    void onRegisterCancelled();
}
