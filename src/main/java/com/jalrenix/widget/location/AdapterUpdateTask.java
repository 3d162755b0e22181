/*
 * Attaches the activity's current result adapter to the city list on the UI thread. The search
 * thread posts it after each search.
 */
package com.jalrenix.widget.location;

import android.view.View;

final class AdapterUpdateTask implements Runnable {
	private CityPickerActivity activity;

	AdapterUpdateTask(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Reads the adapter field only when it runs, so a newer search's adapter wins. The empty
		// view shows only when there are zero rows.
		if (activity.cityListView != null && activity.emptyView != null) {
			activity.cityListView.setAdapter(activity.adapter);
			activity.emptyView
					.setVisibility(activity.adapter.isEmpty() ? View.VISIBLE
							: View.GONE);
		}
	}
}
