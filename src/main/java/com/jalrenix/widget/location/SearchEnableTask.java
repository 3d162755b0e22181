/*
 * Restores the search controls on the UI thread after a location lookup.
 */
package com.jalrenix.widget.location;

import android.view.View;

final class SearchEnableTask implements Runnable {

	private LocationLookupTask task;

	SearchEnableTask(LocationLookupTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		// The location button comes back only when no location was found. Otherwise it stays
		// hidden.
		if (task.location == null) {
			task.callback.activity.searchButton.setVisibility(View.VISIBLE);
		}
		task.callback.activity.progressBar.setVisibility(View.GONE);
		task.callback.activity.searchEditText.setEnabled(true);
	}
}
