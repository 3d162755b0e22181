/*
 * Clears the city list on the UI thread when the query becomes empty, using an adapter with no
 * items.
 */
package com.jalrenix.widget.location;

import android.view.View;
import android.widget.ArrayAdapter;

final class EmptyAdapterTask implements Runnable {
	private CityPickerActivity activity;

	EmptyAdapterTask(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(activity,
				android.R.layout.simple_list_item_1);
		activity.cityListView.setAdapter(adapter);
		// Hidden here, unlike after an empty search result, because no search was made.
		activity.emptyView.setVisibility(View.GONE);
	}
}
