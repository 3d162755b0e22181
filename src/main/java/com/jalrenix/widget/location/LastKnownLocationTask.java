/*
 * Timer fallback for a location finder. If no provider has reported before it fires, it reports
 * the newer last known fix from the enabled providers, or null when neither has one, and then
 * stops the finder.
 */
package com.jalrenix.widget.location;

import android.location.Location;
import android.location.LocationManager;

import java.util.TimerTask;

final class LastKnownLocationTask extends TimerTask {
	private LocationFinder finder;

	LastKnownLocationTask(LocationFinder finder) {
		super();
		this.finder = finder;
	}

	@Override
	public final void run() {

		// Locked against the provider listeners, so only one of them reports.
		synchronized (finder) {
			// Only enabled providers are asked. A disabled one counts as having no fix.
			Location gpsLocation = null, networkLocation = null;
			if (finder.gpsEnabled)
				gpsLocation = finder.locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (finder.networkEnabled)
				networkLocation = finder.locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// Prefer the most recent of the two fixes
			if (gpsLocation != null && networkLocation != null) {
				// The fix must be strictly newer to win, so with equal times of 1000 ms each, the
				// network fix is reported.
				if (gpsLocation.getTime() > networkLocation.getTime()) {
					if (finder.callback != null)
						finder.callback.onLocationFound(gpsLocation);
				} else {
					if (finder.callback != null)
						finder.callback.onLocationFound(networkLocation);
				}
			} else if (gpsLocation != null) {
				if (finder.callback != null)
					finder.callback.onLocationFound(gpsLocation);
			} else if (networkLocation != null) {
				if (finder.callback != null)
					finder.callback.onLocationFound(networkLocation);
			} else {
				if (finder.callback != null)
					finder.callback.onLocationFound(null);
			}
			// Cancels the timer and removes both listeners. The lock is reentrant, so the
			// synchronized stop call runs inside this block.
			finder.stopListening();
		}
	}
}
