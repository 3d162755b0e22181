/*
 * Runs locality searches for the city picker on a worker thread. search() feeds it queries from
 * the UI thread and stopSearch() ends it. Results and progress changes reach the UI only as tasks
 * posted through the activity's handler.
 */
package com.jalrenix.widget.location;

import android.location.Address;
import android.widget.SimpleAdapter;

import com.jalrenix.geocode.PlaceResult;
import com.jalrenix.widget.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs locality searches off the UI thread, skipping a query equal to the
 * last one searched and sleeping until a new query arrives.
 */
final class CitySearchThread extends Thread {
	/**
	 * Latest requested query, guarded by queryLock. Only the newest one is kept, so fast typing
	 * skips the texts in between.
	 */
	private String searchQuery;
	private CityPickerActivity activity;

	private final Object queryLock = new Object();
	private volatile boolean stopped = false;

	public CitySearchThread(CityPickerActivity activity) {
		super();
		this.activity = activity;
		setName(getClass().getSimpleName());
	}

	public final void search(String query) {
		synchronized (queryLock) {
			searchQuery = query;
			stopped = false;
			queryLock.notify();
		}
	}

	@Override
	public final void run() {
		String last = null;
		while (!stopped) {
			String query = null;
			synchronized (queryLock) {
				// The comparison ignores case, so after "Paris" a query of "paris" is not searched
				// again.
				if (searchQuery != null
						&& !searchQuery.equalsIgnoreCase(last))
					query = searchQuery;
			}
			if (query != null) {
				Logger.debugValue("Searching: '%s'", query);
				if (query.length() > 0) {
					try {
						// Each search posts one show task and, through finally, one hide task.
						// This keeps the pending count balanced even when the lookup throws.
						activity.handler.post(activity.showProgress);
						final List<Address> list = PlaceResult
								.searchPlaces(activity, query);
						final List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
						for (Address place : list) {
							Map<String, Object> itemData = new HashMap<String, Object>();
							itemData.put("city_name", place.getLocality());
							String admName = place.getAdminArea();
							// With admin area Bavaria and country Germany the second line reads
							// "Bavaria, Germany". A null or empty admin area leaves just the
							// country.
							admName = (admName == null || admName.length() == 0) ? place
									.getCountryName() : String.format(
									"%s, %s", admName, place.getCountryName());
							itemData.put("adm_name", admName);
							itemData.put("address", place);
							data.add(itemData);
						}
						// Built here, but attached only by the posted task on the UI thread.
						activity.adapter = new SimpleAdapter(activity,
								data, android.R.layout.simple_list_item_2,
								new String[] { "city_name", "adm_name" },
								new int[] { android.R.id.text1,
										android.R.id.text2 });

						activity.handler.post(new AdapterUpdateTask(
								activity));
					} catch (Exception ex) {
						Logger.error(
								"Error while getting localities list", ex);
					} finally {
						activity.handler.post(activity.hideProgress);
					}
				} else {
					Logger.debug("CityPickerActivity.cleatList() called");
					// An empty query clears the list without touching the progress count.
					activity.handler.post(new EmptyAdapterTask(activity));
				}
				// Recorded even when the search failed, so the same text is not searched again
				// until it changes.
				last = query;
			}

			synchronized (queryLock) {
				try {
					// Waits only when no stop was requested and no newer query is set. The check
					// and the wait happen under the same lock, so a notify from search() or
					// stopSearch() cannot slip between them.
					if (!stopped && (searchQuery == null
							|| searchQuery.equalsIgnoreCase(last))) {
						queryLock.wait();
					}
				} catch (InterruptedException e) {
					Logger.error(e);
				}
			}
		}
	}

	public final void stopSearch() {
		synchronized (queryLock) {
			stopped = true;
			queryLock.notify();
		}
	}
}
