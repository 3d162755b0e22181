/*
 * Turns screen-off and screen-on broadcasts into WidgetService commands, stopping all timers when
 * the screen goes off and starting them again when it comes on. Any other action does nothing.
 */
package com.jalrenix.widget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrenix.widget.WidgetService;
import com.jalrenix.widget.util.Logger;

public class ScreenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.verbose("ScreenReceiver  action = "+ intent.getAction());
		// Screen on and off broadcasts reach only receivers registered at runtime, not ones
		// declared in the manifest.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Screen is turned off; stop timers
			Intent i = new Intent(context, WidgetService.class);
			i.setAction("com.jalrenix.widget.STOP_ALL_TIMERS");
			context.startService(i);

		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Screen is on; boot up timers

			Intent i = new Intent(context, WidgetService.class);
			i.setAction("com.jalrenix.widget.ALL_TIMERS");
			context.startService(i);
		}
	}
}
