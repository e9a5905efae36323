/*
 * Links SettingsFragment to its bound service by wrapping the connected binder in a Messenger
 * stored in the fragment's serviceMessenger field, and setting that field to null when the
 * connection drops.
 */
package com.milera.twain;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class SettingsServiceConnection implements ServiceConnection {
    final SettingsFragment owner;

    SettingsServiceConnection(final SettingsFragment fragment) {
        this.owner = fragment;
    }

    public void onServiceConnected(final ComponentName className,
                                   final IBinder service) {
        owner.serviceMessenger = new Messenger(service);
    }

    public void onServiceDisconnected(final ComponentName className) {
        owner.serviceMessenger = null;
    }
}
