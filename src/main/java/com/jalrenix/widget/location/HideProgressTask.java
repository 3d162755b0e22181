/*
 * Ends one search's progress on the UI thread. The bar hides only when no other search is still
 * pending.
 */
package com.jalrenix.widget.location;

import android.view.View;

final class HideProgressTask implements Runnable {
	private CityPickerActivity activity;

	HideProgressTask(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.pendingRequests--;
		if (activity.pendingRequests == 0) {
			activity.progressBar.setVisibility(View.GONE);
		}
	}
}
