/*
 * Animation listener that, once the animation it is attached to ends, makes the widget activity
 * send the next card to the service; start and repeat events are ignored.
 */
package com.jalrenix.widget;

import android.view.animation.Animation;

import com.jalrenix.widget.util.Logger;

final class AnimationEndListener implements Animation.AnimationListener {

    private WidgetAnimationActivity activity;

    AnimationEndListener(WidgetAnimationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        Logger.verbose("AssistAnimationListener.onAnimationEnd() called");
        activity.requestNextCard();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }
}
