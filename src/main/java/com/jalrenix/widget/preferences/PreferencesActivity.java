/*
 * Shows one widget's settings screen, built from XML and backed by a WidgetSettings keyed by the
 * widget id from the launching intent. The city preference hands off to the city picker. A change
 * to the units list is written through to the settings, and then WidgetProvider is asked to redraw
 * this widget. Summaries are rebuilt from stored settings on every resume, so values saved while
 * another activity was in front appear.
 */
package com.jalrenix.widget.preferences;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.WidgetProvider;
import com.jalrenix.widget.util.Logger;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
    
	/**
	 * Package-private so CityPickerClickListener can pass it on. It is INVALID_APPWIDGET_ID when
	 * the intent has no id extra, and the settings keys then carry that id's suffix.
	 */
	int widgetId;
	private WidgetSettings settings;

	private Preference cityPreference;
	private ListPreference unitsPreference;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Logger.verbose("PreferencesActivity.onCreate() called");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        settings = new WidgetSettings(this, widgetId);
        //Retrieve city preference and set action for click events (launch city picker)
        cityPreference = findPreference(getString(R.string.key_city_preference));
        cityPreference.setOnPreferenceClickListener(new CityPickerClickListener(this));
        // Units preferences
        unitsPreference = (ListPreference)findPreference(getString(R.string.temperature_units_preference));
		unitsPreference.setOnPreferenceChangeListener(this);
    }
    
    @Override
	protected void onResume() {
    	Logger.verbose("PreferencesActivity.onResume() called");
    	super.onResume();
    	// getAddress is null unless country, city and both coordinates are stored, so the summary
    	// shows the generic text until a city is saved.
    	String city = (settings.getAddress() == null) ? null : settings.getAddress().getLocality();
    	String summary = (city != null) ? String.format(getString(R.string.selected_city), city) : getString(R.string.summary_city_preference);
    	cityPreference.setSummary(summary);
    	unitsPreference.setSummary(getUnitsLabel(settings.getUnits()));
    	// The list's own value is not keyed by widget, so it is reset here from this widget's
    	// stored units.
    	unitsPreference.setValue(settings.getUnits());
	}
    
    /**
	 * Method to convert units value to the corresponding units label for display on the summary
	 * 
	 * @param value
	 * @return String
	 */
    private String getUnitsLabel(String value){
		CharSequence[] entryValues = unitsPreference.getEntryValues();
		// The match ignores case, so a stored "c" matches an entry value "C". A stored value with
		// no matching entry gives an empty summary.
		for (int i = 0; i < entryValues.length; i++){
			if(entryValues[i].toString().equalsIgnoreCase(value))
				return unitsPreference.getEntries()[i].toString();
		}
		return "";
	}

    @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;
		if(newValue != null){
	    	// Only the units preference stores a value here, yet the update broadcast below goes
	    	// out for any non-null change this listener receives.
	    	if(preference.getKey().equalsIgnoreCase(getString(R.string.temperature_units_preference))){
	    		settings.setUnits(newValue.toString());
	    		unitsPreference.setSummary(getUnitsLabel(newValue.toString()));
	    	}
	    	Intent sIntent = new Intent(this, WidgetProvider.class);
			sIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        sIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
	        sendBroadcast(sIntent);
	    	// Returning true lets the preference accept the value. A null value is rejected.
	    	result = true;
		}
		return result;
	}
}
