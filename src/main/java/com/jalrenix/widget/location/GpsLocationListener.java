/*
 * Takes the first GPS fix for a location finder, passes it to the finder's callback and stops the
 * finder. After that, later fixes and the fallback timer report nothing.
 */
package com.jalrenix.widget.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {
	private LocationFinder finder;

	GpsLocationListener(LocationFinder finder) {
		this.finder = finder;
	}

	@Override
	public final void onLocationChanged(Location location) {
		// Locked against the timer thread, so only one of them reports.
		synchronized (finder) {
			// The callback is null once the finder has stopped, so any fix after the first is
			// ignored.
			if (finder.callback != null)
				finder.callback.onLocationFound(location);
			finder.stopListening();
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {

	}

	@Override
	public final void onProviderEnabled(String provider) {

	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
