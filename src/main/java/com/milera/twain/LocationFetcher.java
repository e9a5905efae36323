/*
 * A location tracker tied to a ChatController that, on each update, wakes the WeatherTask set
 * through setWaiter so its timed wait ends early; with no waiter set, updates change nothing.
 */
package com.milera.twain;

import android.content.Context;
import android.location.Location;

import com.milera.twain.services.LocationTracker;

public class LocationFetcher extends LocationTracker {
	private WeatherTask waiter;
	final ChatController owner;

	public LocationFetcher(ChatController chatController, Context appContext) {
		super(appContext);
		owner = chatController;
	}

	@Override
	public void onLocation(Location location) {
		// wake up the task waiting for a location fix
		if (waiter != null) {
			synchronized(waiter) {
				waiter.notify();
			}
		}
	}

	public void setWaiter(WeatherTask waiter) {
		this.waiter = waiter;
	}
}
