/*
 * Reacts to package broadcasts whose data URI names the widget's client package. When that package
 * changes, one update broadcast is sent covering every placed WidgetProvider instance, and other
 * packages are ignored.
 */
package com.jalrenix.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalrenix.geocode.PlaceResult;
import com.jalrenix.widget.WidgetProvider;

public class AppInstallRemoveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("AppHelper.onReceive() called action=%s, package=%s", new Object[]{intent.getAction(), intent.getData().getSchemeSpecificPart()});
		// If the intent contains widget client package name update the widgets
		if(intent.getData().getSchemeSpecificPart().equals(PlaceResult.getClientPackageName(context))){
			// Update widget if it exists
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			int[] widgetsIds = awm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
			// With no widgets placed, nothing is sent.
			if (widgetsIds != null && widgetsIds.length != 0) {
				Intent updateIntent = new Intent(context, WidgetProvider.class);
				updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// All ids go in a single broadcast rather than one per widget.
				updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetsIds);
				context.sendBroadcast(updateIntent);
			}
		}
	}
}
