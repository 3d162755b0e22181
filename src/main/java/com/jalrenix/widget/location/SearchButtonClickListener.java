package com.jalrenix.widget.location;

import android.view.View;

/**
 * Starts a device-location lookup. Typing stays disabled until SearchEnableTask enables the field
 * again.
 */
final class SearchButtonClickListener implements
		android.view.View.OnClickListener {
	private CityPickerActivity activity;

	SearchButtonClickListener(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.locationFinder = new LocationFinder();
		// With no provider enabled, no fix ever comes, so the lookup ends at once without one.
		if (!activity.locationFinder.startListening(activity,
				activity.locationCallback)) {
			activity.locationCallback.onLocationFound(null);
		}
		activity.searchButton.setVisibility(View.GONE);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.searchEditText.setEnabled(false);
	}
}
