/*
 * Opens the city picker for the widget being configured: a click on the city preference starts
 * CityPickerActivity with the activity's widget id as an extra.
 */
package com.jalrenix.widget.preferences;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.Preference;

import com.jalrenix.widget.location.CityPickerActivity;

final class CityPickerClickListener implements Preference.OnPreferenceClickListener
{
    private PreferencesActivity activity;
    
    CityPickerClickListener(PreferencesActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
		Intent intent = new Intent(activity, CityPickerActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId);
		activity.startActivity(intent);
		// Returning true marks the click as handled.
		return true;
	}
}
