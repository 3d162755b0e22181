package com.jalrenix.widget.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Timer;

/**
 * Asks the GPS and network providers for a fix, uses whichever answers first, and falls back to
 * the last known location after a delay.
 */
public final class LocationFinder {
	LocationManager locationManager;
	private Timer timer;
	LocationResultHandler callback;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;

	private LocationListener gpsListener = new GpsLocationListener(this);
	private LocationListener networkListener = new NetworkLocationListener(this);

	/**
	 * Returns false without registering anything when neither provider is enabled. The callback is
	 * then never called.
	 */
	public final boolean startListening(Context ctx, LocationResultHandler result) {
		callback = result;
		boolean success;

		if (locationManager == null) {
			locationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// If the provider check throws, the flag keeps its previous value.
		try {
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		if (!gpsEnabled && !networkEnabled) {
			success = false;
		} else {

			if (gpsEnabled)
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			if (networkEnabled)
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						networkListener);

			// Falls back to the last known location if no update arrives in time
			timer = new Timer();
			// After 3000 ms without an update, the timer task reports the newest last-known fix,
			// or null.
			timer.schedule(new LastKnownLocationTask(this), 3000);
			success = true;
		}

		return success;
	}

	/**
	 * Clearing the callback first turns any later listener or timer call into a no-op. Calling
	 * this again is harmless. It locks this finder, as the listeners and the timer task do.
	 */
	public final synchronized void stopListening() {
		this.callback = null;

		if (timer != null)
			timer.cancel();

		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
	}
}
