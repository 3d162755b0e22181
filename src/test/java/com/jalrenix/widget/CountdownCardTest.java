/*
 * Checks the countdown card, card 1: the days, hours and minutes to the two events, the
 * once-a-minute timer, and the congratulation shown after an event. It also covers how the stored
 * event years move, the summer variants, and how screen and time broadcasts stop, start and
 * refresh the timer.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.preferences.WidgetSettings;

import java.time.Duration;

import org.junit.Test;

/** The events are 1 January and 1 September (res/values/strings.xml); the clock is UTC. */
public class CountdownCardTest extends WidgetTest {

    private static final String PROMO = "Get the countdown app";

    /**
     * Gives each event's state as "timer" or "congratulation", or empty when neither shows, with
     * first and second joined by a slash, e.g. "timer/congratulation".
     */
    private String firstSecondShown(int appWidgetId) {
        return (shown(appWidgetId, R.id.rl_first) ? "timer" : "") + (shown(appWidgetId, R.id.tx_firstCongratulation) ? "congratulation" : "")
                + "/" + (shown(appWidgetId, R.id.rl_second) ? "timer" : "") + (shown(appWidgetId, R.id.tx_secondCongratulation) ? "congratulation" : "");
    }

    @Test
    public void countsDownToBothEventsAndTheTimerRefreshesItEveryMinute() throws Exception {
        setClock("@2030-11-10 10:00:30");
        int appWidgetId = widgetOnCard(1);
        // From 10 November 10:00:30 to 1 January 00:00 is 51 days 13 h 59 min 30 s, shown as 51 |
        // 13 | 59; 1 September is 243 days later, which gives 294 | 13 | 59.
        assertEquals("51 | 13 | 59 | 294 | 13 | 59 | " + PROMO, HomeScreen.shownText(appWidgetId));

        // ALL_TIMERS leaves the service with a countdown timer; one minute of looper time then
        // lets it redraw against a clock moved on by a minute.
        assertNotNull(deliver(appWidgetId, "com.jalrenix.widget.ALL_TIMERS").countdownTimer);
        setClock("@2030-11-10 10:01:30");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("51 | 13 | 58 | 294 | 13 | 58 | " + PROMO, HomeScreen.shownText(appWidgetId));
    }

    @Test
    public void eachSignCombinationOfTheEventsAndACongratulationTapCountsToTheNextOne() throws Exception {
        setClock("@2030-11-10 10:00:30");
        int appWidgetId = widgetOnCard(1);
        WidgetSettings settings = new WidgetSettings(app, appWidgetId);
        // On 10 November 2030, an event year of 2031 is still ahead and shows a timer, while 2030
        // has passed and shows a congratulation. The loop sets the first year by the parity of i
        // and the second by i < 2.
        String[] expected = {"timer/timer", "congratulation/timer", "timer/congratulation", "congratulation/congratulation"};
        for (int i = 0; i < 4; i++) {
            settings.setFirstYear(app, i % 2 == 0 ? 2031 : 2030);
            settings.setSecondYear(app, i < 2 ? 2031 : 2030);
            deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
            assertEquals(expected[i], firstSecondShown(appWidgetId));
        }

        // Tapping the first congratulation moves that event on to 2031, so it counts down again
        // while the second event is untouched.
        tap(appWidgetId, R.id.tx_firstCongratulation);
        assertEquals("timer/congratulation", firstSecondShown(appWidgetId));
        assertEquals(2031, settings.getFirstYear(app));
        tap(appWidgetId, R.id.tx_secondCongratulation);
        assertEquals("timer/timer", firstSecondShown(appWidgetId));
    }

    @Test
    public void theYearMovesOnOnlyOnFirstUseAndAFarYearStepsBack() throws Exception {
        setClock("@2030-11-10 10:00:30");
        int appWidgetId = widgetOnCard(1);
        WidgetSettings settings = new WidgetSettings(app, appWidgetId);
        assertEquals(2031, settings.getFirstYear(app));
        assertEquals(2031, settings.getSecondYear(app));

        // Just past 1 January 2031, the first event shows its congratulation and keeps 2031
        // instead of jumping to 2032.
        setClock("@2031-01-01 00:00:30");
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertEquals("congratulation/timer", firstSecondShown(appWidgetId));
        assertEquals(2031, settings.getFirstYear(app));

        // A year too far ahead, 2035, is brought back to 2032, the next 1 January after the clock.
        settings.setFirstYear(app, 2035);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertEquals(2032, settings.getFirstYear(app));
    }

    @Test
    public void waitingForSummerAndSummerShowTheirOwnVariants() throws Exception {
        setClock("@2031-04-10 12:00:30");
        int appWidgetId = widgetOnCard(1);
        // From 10 April 12:00:30 to 1 June 00:00 is 51 days 11 h 59 min, shown with the
        // until-summer text and background.
        assertEquals("51 | 11 | 59 | until summer | " + PROMO, HomeScreen.shownText(appWidgetId));
        assertEquals(R.drawable.bg_countdown_until_summer,
                shadowOf(((ImageView) widgetView(appWidgetId, R.id.background)).getDrawable()).getCreatedFromResId());

        setClock("@2031-07-10 12:00:00");
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertEquals("Hooray, summer! | " + PROMO, HomeScreen.shownText(appWidgetId));
        // The timer runs on to the end of summer, when the card turns back to the events.
        assertNotNull(deliver(appWidgetId, "com.jalrenix.widget.ALL_TIMERS").countdownTimer);
    }

    @Test
    public void screenOffStopsTheTimerScreenOnStartsItAndATimeChangeRefreshes() throws Exception {
        setClock("@2030-11-10 10:00:30");
        int appWidgetId = widgetOnCard(1);
        WidgetService service = deliver(appWidgetId, "com.jalrenix.widget.ALL_TIMERS");

        // Screen off drops the timer and screen on starts it again, checked on the same service
        // instance both times.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        HomeScreen.deliverServiceIntents();
        assertNull(service.countdownTimer);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        HomeScreen.deliverServiceIntents();
        assertNotNull(service.countdownTimer);

        setClock("@2030-11-11 10:00:30");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        HomeScreen.deliverServiceIntents();
        // One day later each count drops by a day, to 50 and 293.
        assertEquals("50 | 13 | 59 | 293 | 13 | 59 | " + PROMO, HomeScreen.shownText(appWidgetId));
    }
}
