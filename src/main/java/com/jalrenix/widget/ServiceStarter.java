/*
 * Runnable that starts the service with a stored intent from the activity; onStart posts it 100 ms
 * later to send HIDE_CARD.
 */
package com.jalrenix.widget;

import android.content.Intent;

final class ServiceStarter implements Runnable {

    private WidgetAnimationActivity activity;
    private Intent intent;

    ServiceStarter(WidgetAnimationActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public final void run() {
        activity.startService(intent);
    }
}
