/*
 * Subclasses receive each fix through onLocation, which onLocationChanged forwards to. Callers
 * switch updates with setUpdatesEnabled, while getLastLocation reads cached fixes without them.
 * Updates use the main looper, so onLocation runs on the main thread.
 */
package com.milera.twain.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.milera.twain.ShowDialog;

/**
 * Reads the phone's location from the enabled providers. With every provider off, asking for
 * updates opens ShowDialog, which offers the location settings.
 */
public abstract class LocationTracker implements LocationListener {
	private final Context context;
	private final LocationManager manager;

	public LocationTracker(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last-known fix of the enabled providers, or null. */
	public Location getLastLocation() {
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location loc = manager.getLastKnownLocation(provider);
			// The fix with the larger time wins: fixes at 500 and 800 ms keep the 800 one.
			if (loc != null && (newest == null || loc.getTime() > newest.getTime()))
				newest = loc;
		}
		return newest;
	}

	public boolean isLocationAvailable() {
		// Only GPS and network count, so with both off the dialog opens even if another provider
		// is enabled.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void setUpdatesEnabled(boolean enabled) {
		if (!enabled) {
			manager.removeUpdates(this);
		} else if (isLocationAvailable()) {
			for (String provider : manager.getProviders(true))
				manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		} else {
			Intent intent = new Intent(context, ShowDialog.class);
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// A context that is not an activity, such as a service, needs NEW_TASK to start one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public abstract void onLocation(Location location);

	@Override
	public void onLocationChanged(Location location) {
		onLocation(location);
	}
}
