/*
 * App widget provider that, on each update, resets every listed widget to card 0 and asks
 * WidgetService to redraw it with an UPDATE_WIDGET intent. Deleting widgets clears each one's
 * stored settings, and disabling, after the last instance is removed, wipes the whole default
 * shared preferences.
 */
package com.jalrenix.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.util.Logger;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.verbose("WidgetProvider.onUpdate() called");
        for (int appWidgetId : appWidgetIds) {
            WidgetSettings widgetSettings = new WidgetSettings(context, appWidgetId);
            // The card index is stored before the service is started for this widget.
            widgetSettings.setCardNum(0);
            Logger.verbose("WidgetProvider.updateAppWidget() called: appWidgetId=" + appWidgetId);
            Intent updateIntent = new Intent(context, WidgetService.class);
            updateIntent.setAction("com.jalrenix.widget.UPDATE_WIDGET");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Starts one service request per widget id; an empty id array starts nothing.
            context.startService(updateIntent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.verbose("WidgetProvider.onDeleted() called");
        for (int id: appWidgetIds)
        {
            Logger.verbose("\tdelete widget with id: " + id);
            WidgetSettings widgetSettings = new WidgetSettings(context, id);
            // Clears only the settings stored for this widget id.
            widgetSettings.clearAll();
        }
    }

    @Override
    public void onEnabled(Context context) {
        Logger.verbose("WidgetProvider.onEnabled() called");
    }

    @Override
    public void onDisabled(Context context) {
        Logger.verbose("WidgetProvider.onDisabled() called");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the default preferences, not just widget entries, and commit()
        // writes them out synchronously.
        editor.clear();
        editor.commit();
    }
}
