/*
 * Runnable that has the service broadcast START_ANIMATION, which AnimationReceiver turns into
 * startAnimation().
 */
package com.jalrenix.widget;

import android.content.Intent;

final class BroadcastStarter implements Runnable {

    private WidgetService service;

    BroadcastStarter(WidgetService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.sendBroadcast(new Intent("com.jalrenix.widget.START_ANIMATION"));
    }
}
