/*
 * Implemented by the hosting activity to hear confirm or decline.
 */
package com.milera.twain;

public interface DialogActionCallback {
    void onConfirm();
    void onDecline();
}
