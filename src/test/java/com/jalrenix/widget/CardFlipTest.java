/*
 * Checks that a tap on a widget's bottom opens the animation overlay, that the overlay moves the
 * widget to the next card and saves it, and the order the cards take with and without a valid
 * client installed.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.preferences.WidgetSettings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CardFlipTest extends WidgetTest {

    /** Plays the overlay that a tap on the widget's bottom opened until it finishes, then destroys it as Android does. */
    static boolean play(Intent overlay) {
        ActivityController<WidgetAnimationActivity> activity = Robolectric.buildActivity(WidgetAnimationActivity.class, overlay).setup();
        // The loop runs at most 30 steps of 100 ms each, 3 s of looper time, for the overlay's
        // animation to end; service intents started along the way are handed on at every step.
        for (int i = 0; i < 30 && !activity.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            HomeScreen.deliverServiceIntents();
        }
        boolean finished = activity.get().isFinishing();
        // The overlay is torn down whether or not it finished; the returned flag alone reports a
        // timeout.
        activity.pause().stop().destroy();
        return finished;
    }

    private int flip(int appWidgetId) {
        tap(appWidgetId, R.id.bottom);
        assertTrue(play(shadowOf(app).getNextStartedActivity()));
        return new WidgetSettings(app, appWidgetId).getCardNum();
    }

    @Test
    public void tapOnTheBottomFlipsThroughTheOverlayToTheNextCardAndSavesIt() {
        int appWidgetId = HomeScreen.placeWidget();
        tap(appWidgetId, R.id.bottom);
        assertEquals(R.drawable.tapped_zone_down,
                shadowOf(((ImageView) widgetView(appWidgetId, R.id.bottom_img)).getDrawable()).getCreatedFromResId());
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetAnimationActivity.class.getName(), overlay.getComponent().getClassName());
        // The overlay is told both ends of the flip: from card 0, the main card, to card 1.
        assertEquals(0, overlay.getIntExtra("com.jalrenix.widget.CURRENT_CARD_NUM", -1));
        assertEquals(1, overlay.getIntExtra("com.jalrenix.widget.NEXT_CARD_NUM", -1));

        assertTrue(play(overlay));
        assertEquals(1, new WidgetSettings(app, appWidgetId).getCardNum());
        assertTrue(shown(appWidgetId, R.id.rl_timer) || shown(appWidgetId, R.id.rl_timer_summer));
    }

    @Test
    public void cardsGoMainCountdownPromoWithoutTheClientAndSkipThePromoWithAValidOne() {
        int appWidgetId = HomeScreen.placeWidget();
        // Without the client the cards run 0, 1, 2 and back to 0, with card 2 showing the promo
        // and card 0 the error layout here.
        assertEquals(1, flip(appWidgetId));
        assertEquals(2, flip(appWidgetId));
        assertTrue(shown(appWidgetId, R.id.promo_txt));
        assertEquals(0, flip(appWidgetId));
        assertTrue(shown(appWidgetId, R.id.error_layout));

        // With a valid client the promo card is skipped, so card 1 goes straight back to 0.
        installPackage(CLIENT, 1);
        assertEquals(1, flip(appWidgetId));
        assertEquals(0, flip(appWidgetId));
    }
}
