/*
 * Runs on the controller's executor. With no known fix it waits up to 20 seconds for
 * LocationFetcher's notify, then checks again. If a fix exists and the controller is active, it
 * sends the weather or forecast request and sets locationWaiting. Without a fix, it speaks the
 * no-location message only when active and location is available, and it resets locationState.
 */
package com.milera.twain;

import android.location.Location;

import org.json.JSONObject;

public class WeatherTask implements Runnable {
	private LocationFetcher locator;
	private JSONObject data;
	private boolean forecast;
	final ChatController owner;

	public WeatherTask(ChatController chatController, JSONObject json, LocationFetcher fetcher, boolean forecast) {
		owner = chatController;
		data = json;
		locator = fetcher;
		this.forecast = forecast;
	}

	@Override
	public void run() {
		Location loc = locator.getLastLocation();
		synchronized(this) {
			if (loc == null) {
				try {
					// wait up to 20 seconds for a location update
					wait(20000);
					loc = locator.getLastLocation();
				} catch (InterruptedException e) {
					// cancelled: keep the interrupt and tell nothing
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		if (loc != null) {
			if (owner.active) {
				owner.sendWithLocation(data, loc, forecast);
				owner.locationState = owner.locationWaiting;
			}
		} else if (owner.active && locator.isLocationAvailable()) {
				owner.locationState = owner.locationNone;
				ChatController.callback.onSpeak(ChatController.appContext.getString(R.string.no_location_for_weather));
		}
	}
}
