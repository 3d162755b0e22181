/*
 * Counts one more pending search and shows the progress bar, on the UI thread.
 */
package com.jalrenix.widget.location;

import android.view.View;

final class ShowProgressTask implements Runnable {
	private CityPickerActivity activity;

	ShowProgressTask(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.pendingRequests++;
		activity.progressBar.setVisibility(View.VISIBLE);
	}
}
