/*
 * Writes a found locality into the search box on the UI thread, and the text watcher then starts a
 * search for it.
 */
package com.jalrenix.widget.location;

import android.location.Address;

final class CityTextUpdateTask implements Runnable {

	private LocationLookupTask task;
	private Address address;

	CityTextUpdateTask(LocationLookupTask task, Address address) {
		this.task = task;
		this.address = address;
	}

	@Override
	public final void run() {
		task.callback.activity.searchEditText.setText(address.getLocality());
	}
}
