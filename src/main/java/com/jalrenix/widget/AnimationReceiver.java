/*
 * Broadcast receiver registered by the animation activity: START_ANIMATION starts its card
 * animation, and FINISH_ACTIVITY schedules its teardown.
 */
package com.jalrenix.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrenix.widget.util.Logger;

final class AnimationReceiver extends BroadcastReceiver {

    final WidgetAnimationActivity activity;

    AnimationReceiver(WidgetAnimationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.verbose("AssistBroadcastReceiver.onReceive() called: action=" + action);
        if ("com.jalrenix.widget.FINISH_ACTIVITY".equals(action)) {
            // Teardown runs 500 ms later on the activity's handler rather than inside onReceive;
            // other actions are ignored.
            activity.handler.postDelayed(new ActivityFinisher(this), 500);

        } else if ("com.jalrenix.widget.START_ANIMATION".equals(action)) {
            activity.startAnimation();
        }
    }
}
