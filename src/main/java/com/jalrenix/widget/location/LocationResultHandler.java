/*
 * Receives the location finder's result, or null, and starts a new thread that looks up its
 * address.
 */
package com.jalrenix.widget.location;

import android.location.Location;

public class LocationResultHandler {
	CityPickerActivity activity;

	public LocationResultHandler() {
	}

	LocationResultHandler(CityPickerActivity activity) {
		this();
		this.activity = activity;
	}

	public void onLocationFound(Location location) {
		// Clears the activity's reference, so onStop does not stop this finder again.
		activity.locationFinder = null;
		Thread getNameThread = new Thread(new LocationLookupTask(this,
				location));
		getNameThread.start();
	}
}
