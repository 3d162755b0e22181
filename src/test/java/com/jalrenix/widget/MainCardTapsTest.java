/*
 * Checks where taps on the main card go: the clock, the card itself, the error layout and the
 * microphone. A valid installed client receives each tap as a broadcast to its package; without
 * one, the widget falls back to local screens or does nothing.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.preferences.PreferencesActivity;
import com.jalrenix.widget.preferences.WidgetSettings;

import org.junit.Test;

public class MainCardTapsTest extends WidgetTest {

    @Test
    public void clockOpensTheClientAlarmClockWhenValidElseAnInstalledSystemClock() {
        int appWidgetId = HomeScreen.placeWidget();
        tap(appWidgetId, R.id.analog_clock);
        // With no client and no system clock app, the tap opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
        // Once the package manager knows the AlarmClock activity, the tap starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        tap(appWidgetId, R.id.analog_clock);
        assertEquals(clock, shadowOf(app).getNextStartedActivity().getComponent());

        installPackage(CLIENT, 1);
        tap(appWidgetId, R.id.analog_clock);
        // A valid client gets the alarm clock broadcast instead, and no activity starts.
        assertEquals(CLIENT, broadcast("com.jalrenix.app.ACTION_ALARM_CLOCK2").getPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cardOpensTheClientWeatherWhenValidElseTheSettingsScreenAndTheCityTapTheClientPicker() {
        int appWidgetId = HomeScreen.placeWidget();
        // Without a client, tapping the card opens PreferencesActivity for this widget id.
        tap(appWidgetId, R.id.widget_card);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(appWidgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        installPackage(CLIENT, 1);
        tap(appWidgetId, R.id.widget_card);
        assertEquals(CLIENT, broadcast("com.jalrenix.app.ACTION_WEATHER2").getPackage());
        tap(appWidgetId, R.id.error_layout);
        assertEquals(CLIENT, broadcast("com.jalrenix.app.ACTION_CITY_PICKER2").getPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void microphoneShowsOnlyForAValidClientWithVoiceOnAndItsTapTellsTheClient() {
        new WidgetSettings(app, AppWidgetManager.INVALID_APPWIDGET_ID).setVoiceRecognitionEnabled(true);
        int appWidgetId = HomeScreen.placeWidget();
        assertFalse(shown(appWidgetId, R.id.microphone));
        // Installed with 0, the client doesn't count as valid, so the microphone stays hidden;
        // with 1 it shows.
        installPackage(CLIENT, 0);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertFalse(shown(appWidgetId, R.id.microphone));

        installPackage(CLIENT, 1);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertTrue(shown(appWidgetId, R.id.microphone));
        tap(appWidgetId, R.id.microphone);
        assertEquals(CLIENT, broadcast("com.jalrenix.app.ACTION_OPEN_VOICE_RECOGNITION2").getPackage());

        // Turning voice off again in the shared settings hides the microphone on the next card
        // update.
        new WidgetSettings(app, AppWidgetManager.INVALID_APPWIDGET_ID).setVoiceRecognitionEnabled(false);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertFalse(shown(appWidgetId, R.id.microphone));
    }
}
