/*
 * Turns a location into a locality name on its own thread, then hands the UI updates to the
 * activity's UI thread.
 */
package com.jalrenix.widget.location;

import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import java.util.Locale;

final class LocationLookupTask implements Runnable {
	final LocationResultHandler callback;
	final Location location;

	LocationLookupTask(LocationResultHandler callback, Location location) {
		this.callback = callback;
		this.location = location;
	}

	@Override
	public final void run() {
		Address address = location != null ? CityPickerActivity
				.getAddressFromGeoService(callback.activity, Locale.getDefault(), location) : null;
		// The box is filled only for a non-empty locality, but the search controls are re-enabled
		// in every case. runOnUiThread keeps the order, so re-enabling happens after any text
		// update.
		if (address != null && !TextUtils.isEmpty(address.getLocality())) {
			callback.activity
					.runOnUiThread(new CityTextUpdateTask(this, address));
		}
		callback.activity.runOnUiThread(new SearchEnableTask(this));
	}
}
