/*
 * Gives a ShowDialog a Messenger for its bound service: on connection the binder is wrapped and
 * stored in the owner's serviceMessenger field, and on disconnection that field is set back to
 * null.
 */
package com.milera.twain;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class DialogServiceConnection implements ServiceConnection {
    final ShowDialog owner;

    DialogServiceConnection(final ShowDialog dialog) {
        owner = dialog;
    }

    public void onServiceConnected(final ComponentName className,
            final IBinder service) {
        owner.serviceMessenger = new Messenger(service);
    }

    public void onServiceDisconnected(final ComponentName className) {
        owner.serviceMessenger = null;
    }
}
