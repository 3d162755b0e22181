/*
 * Passes a received broadcast intent to WidgetService.processBroadcast, using the service held by
 * the receiver, on the worker thread WidgetReceiver starts.
 */
package com.jalrenix.widget;

import android.content.Intent;

final class ReceiveRunnable implements Runnable {

	private WidgetReceiver receiver;
	private Intent intent;

	ReceiveRunnable(WidgetReceiver pReceiver, Intent pIntent) {
		receiver = pReceiver;
		intent = pIntent;
	}

	@Override
	public final void run() {
		WidgetService.processBroadcast(receiver.service, intent);
	}
}
