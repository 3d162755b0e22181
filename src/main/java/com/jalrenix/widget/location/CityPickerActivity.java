/*
 * Lets the user pick a city for a weather widget, by typing a name or by asking for the device
 * location. Each text change goes to a background search thread, which builds a list adapter and
 * posts small tasks through the handler to show progress and attach the results. The location
 * button starts a location finder whose callback turns coordinates into a locality and writes it
 * into the search box, which starts a normal search. Picking a row saves the address for the
 * widget id, asks the widget service to update and closes the screen.
 */
package com.jalrenix.widget.location;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.jalrenix.geocode.PlaceResult;
import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.WidgetService;
import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.util.Logger;
import com.jalrenix.widget.util.WidgetProperties;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CityPickerActivity extends Activity implements TextWatcher,
		android.widget.AdapterView.OnItemClickListener {

	EditText searchEditText;
	ImageButton searchButton;
	ProgressBar progressBar;
	ListView cityListView;
	View emptyView;
	/**
	 * Created on the UI thread in onCreate, so tasks the search thread posts here run on the UI
	 * thread.
	 */
	Handler handler;
	private CitySearchThread searchThread;
	/**
	 * Replaced by the search thread after each search and read by the posted adapter task on the
	 * UI thread.
	 */
	SimpleAdapter adapter;
	LocationFinder locationFinder;
	private WidgetSettings widgetPreferences;
	private int appWidgetId;

	/**
	 * Number of searches in flight. Only the progress tasks change it, on the UI thread, and the
	 * bar hides when it falls back to zero.
	 */
	int pendingRequests = 0;

	final Runnable showProgress = new ShowProgressTask(this);

	final Runnable hideProgress = new HideProgressTask(this);

	/**
	 * Shared by every location finder started from the search button.
	 */
	public LocationResultHandler locationCallback = new LocationResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_city_picker);
		
		// Zero when the screen was opened without a widget id, and the later steps then skip
		// returning a widget result.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (PlaceResult.isClientVersionValid(this) && appWidgetId != 0) {
			returnWidgetResult();
			finish();
		}

		widgetPreferences= new WidgetSettings(this, appWidgetId);

		searchEditText = (EditText) findViewById(R.id.search_city_text);		
		searchEditText.addTextChangedListener(this);		
		searchEditText.setOnEditorActionListener(new EditorActionConsumer(this));

		searchButton = (ImageButton) findViewById(R.id.search_city_button);		
		searchButton.setOnClickListener(new SearchButtonClickListener(this));

		progressBar = (ProgressBar) findViewById(R.id.search_city_progress);
		progressBar.setVisibility(View.GONE);

		cityListView = (ListView) findViewById(R.id.search_city_list);
		cityListView.setOnItemClickListener(this);
		cityListView.setOnTouchListener(new InputHideTouchListener(this));

		emptyView = findViewById(R.id.search_empty);

		handler = new Handler();

		// One search thread per created activity. It waits for queries from onTextChanged until
		// stopSearch is called.
		searchThread = new CitySearchThread(this);
		searchThread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Once both workers are cleared, later text changes skip searching, because onTextChanged
		// checks the thread for null.
		if (locationFinder != null) {
			locationFinder.stopListening();
			locationFinder = null;
		}
		if (searchThread != null) {
			searchThread.stopSearch();
			searchThread = null;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Logger.verbose("CityPickerActivity.onTextChanged() called");
		if (s == null)
			s = "";
		// Trimmed, so a box holding only spaces searches for an empty string, which clears the
		// list.
		String city = s.toString().trim();
		Logger.debugValue("\tText changed: '%s'", city);

		// Tests the untrimmed text, so spaces alone still hide the location button.
		if (!TextUtils.isEmpty(s)) {
			searchButton.setVisibility(View.GONE);
		} else {
			searchButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		if (searchThread != null) {
			searchThread.search(city);
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The position is read from the adapter on screen, not from a newer one that the search
		// thread has built but not yet attached.
		if (parent.getAdapter().getCount() > position) {
			@SuppressWarnings("unchecked")
			Map<String, Address> data = (Map<String, Address>) parent.getAdapter()
					.getItem(position);
			if (data != null) {
				// Each row map built by the search thread keeps the full address under this key,
				// next to its two display strings.
				Address address = data.get("address");

				widgetPreferences.saveAddress(address);
				
				// Only a screen opened for a widget returns a result. The update request below
				// goes out either way, with an id that may be zero.
				if (appWidgetId != 0) {
					returnWidgetResult();
				}
				Intent service = new Intent(this, WidgetService.class);
				service.setAction("com.jalrenix.widget.UPDATE_WEATHER");
				service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				startService(service);

				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (appWidgetId != 0) {
			returnWidgetResult();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed
		return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
	}

	/**
	 * Blocking network lookup, run on the location lookup thread. It turns the first place found
	 * for the coordinates into an address in the given locale. An empty or null list, or any
	 * exception, gives null.
	 */
	static Address getAddressFromGeoService(Context context, Locale locale, Location location) {
		Logger.debug("CityPickerActivity.getAddressFromGeoService() called");
		try {
			List<PlaceResult> places = PlaceResult.fetchPlaces(PlaceResult.coordinatesQuery(
					location.getLatitude(), location.getLongitude()),
					WidgetProperties.getInstance(context).getProperty(
							"GEO_COORDINATES_URL", "http://geo.appvendor.example/rest/search"));
			
			if (places != null && places.size() > 0) {
				PlaceResult result = places.get(0);
				Address addr = new Address(locale);
				addr.setCountryName(result.getCountryName());
				addr.setLocality(result.getLocality());
				addr.setCountryCode(result.getCountryCode());
				addr.setAdminArea(result.getAdminArea());
				addr.setLatitude(result.getLatitude());
				addr.setLongitude(result.getLongitude());
				return addr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reports the widget id with RESULT_OK. The activity must still finish for the host to receive
	 * it.
	 */
	private void returnWidgetResult() {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
	}
}
