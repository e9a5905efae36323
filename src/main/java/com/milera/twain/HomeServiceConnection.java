package com.milera.twain;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Gives HomeFragment a Messenger for the bound service, registers the fragment as the service's
 * client, and clears the Messenger on disconnect.
 */
class HomeServiceConnection implements ServiceConnection {
    final HomeFragment owner;

    HomeServiceConnection(final HomeFragment fragment) {
        this.owner = fragment;
    }

    public void onServiceConnected(final ComponentName className,
                                   final IBinder service) {
        owner.serviceMessenger = new Messenger(service);
        owner.registerClient();
    }

    public void onServiceDisconnected(final ComponentName className) {
        owner.serviceMessenger = null;
    }
}
