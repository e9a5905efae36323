/*
 * Shows an action dialog when started with the location-settings action, and keeps a binding to
 * EnTwainService while in the foreground. It binds in onResume and unbinds in onPause.
 * serviceMessenger is filled in by DialogServiceConnection and cleared on pause. Declining sends
 * messages 14 and 12 to the service, and confirming only finishes.
 */
package com.milera.twain;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;

import com.milera.twain.messaging.MessageSender;

public class ShowDialog extends Activity implements DialogActionCallback {

    Messenger serviceMessenger;

    final ServiceConnection serviceConnection = new DialogServiceConnection(this);

    @Override
    public void onConfirm() {
        finish();
    }

    @Override
    public void onDecline() {
        Intent passedIntent = getIntent();
        if(passedIntent != null) {
            String action = passedIntent.getAction();
            // Messages go to the service only for the location-settings action: 14 first, then 12
            // carrying a string resource id as its argument.
            if (action != null && action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                MessageSender.sendMessage(14, serviceMessenger);
                MessageSender.sendWithArg(12, R.string.now_weather_without_location, serviceMessenger);
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent passedIntent = getIntent();
        if(passedIntent != null) {
            String action = passedIntent.getAction();
            // Only the location-settings action shows the dialog.
            if (action != null && action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                ActionDialogFragment.newInstance(action, null, R.string.info_goto_location_setting, R.string.goto_setting).show(getFragmentManager(), "dialog");
            }
        } else
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The binding is undone even before the service connects. Clearing serviceMessenger lets
        // onResume bind again.
        unbindService(serviceConnection);
        serviceMessenger = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(serviceMessenger == null) {
            Intent serviceIntent = new Intent(this, EnTwainService.class);
            // BIND_ABOVE_CLIENT asks the system to treat the service as more important than this
            // activity.
            bindService(serviceIntent, serviceConnection, BIND_ABOVE_CLIENT);
        }
    }
}
