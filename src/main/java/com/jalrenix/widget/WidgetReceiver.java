/*
 * Handles each broadcast by starting a new thread that hands the intent to
 * WidgetService.processBroadcast through ReceiveRunnable, so onReceive returns before it is
 * processed.
 */
package com.jalrenix.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WidgetReceiver extends BroadcastReceiver {
	final WidgetService service;

	WidgetReceiver(WidgetService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		new Thread(new ReceiveRunnable(this, intent)).start();
	}
}
