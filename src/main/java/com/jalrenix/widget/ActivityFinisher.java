/*
 * Runnable posted by AnimationReceiver that clears the animation activity's cards, handler,
 * animations and layers, then finishes it.
 */
package com.jalrenix.widget;

final class ActivityFinisher implements Runnable {

    private AnimationReceiver receiver;

    ActivityFinisher(AnimationReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Every reference is dropped before finish() is called, so the activity no longer holds
        // any of them while it closes.
        receiver.activity.currentCard = null;
        receiver.activity.nextCard = null;
        receiver.activity.handler = null;
        receiver.activity.disappearAnimation = null;
        receiver.activity.appearAnimation = null;
        receiver.activity.firstLayerAnimation = null;
        receiver.activity.secondLayerAnimation = null;
        receiver.activity.clockAnimation = null;
        receiver.activity.secondLayer = null;
        receiver.activity.thirdLayer = null;
        receiver.activity.fourthLayer = null;
        receiver.activity.finish();
    }

}
