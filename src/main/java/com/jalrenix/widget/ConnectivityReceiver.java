/*
 * Reacts to a broadcast by asking the WidgetService given at construction to redraw the current
 * card of each widget that service reports, but only for widgets whose card number is 0.
 */
package com.jalrenix.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrenix.widget.util.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {
	private WidgetService service;

	public ConnectivityReceiver(WidgetService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verbose("WidgetService.ConnectivityReceiver.onReceive()");
		
		final int[] widgetIds = service.getWidgetIds();

		for (int appWidgetId : widgetIds) {
			final CardState state = WidgetService.stateOf(service, appWidgetId);
			// Card 0 is the main card, so a widget turned to the countdown or promo card keeps the
			// view it has.
			if (state.currentCardNumber == 0) {
				Logger.debugValue("	Updating main card for appWidgetId=%d", appWidgetId);
				WidgetService.dispatchAction(service, appWidgetId, new Intent("com.jalrenix.widget.UPDATE_CURRENT_CARD"));
			}
		}
	}
}
