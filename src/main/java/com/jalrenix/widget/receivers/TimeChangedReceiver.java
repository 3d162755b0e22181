/*
 * Whatever action arrives, it only logs that action and starts WidgetService with the ALL_TIMERS
 * action, so the redraw itself runs in the service and not in this receiver.
 */
package com.jalrenix.widget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrenix.widget.WidgetService;
import com.jalrenix.widget.util.Logger;

/**
 * Refreshes the countdown cards when the device time is changed.
 */
public class TimeChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.verbose("TimeChangedReceiver  action = "+ intent.getAction());
		Intent i = new Intent(context, WidgetService.class);
		i.setAction("com.jalrenix.widget.ALL_TIMERS");
		context.startService(i);
	}
}
