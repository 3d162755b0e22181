/*
 * Checks the main weather card against the local geocoding and weather server that WidgetTest
 * starts for each test. It covers the server-unavailable text shown during a fetch, the city,
 * temperature and date line, the background scene and the next alarm. It also covers conversion to
 * Fahrenheit, the precipitation icon, the one-hour cache and recovery after failed fetches. The
 * expected temperatures (+14 for Paris, -8 for Moscow, +9 for Berlin) come from that server's data
 * file.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.ImageView;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.preferences.WidgetSettings;

import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class WeatherCardTest extends WidgetTest {

    private static final String UPDATE_WEATHER = "com.jalrenix.widget.UPDATE_WEATHER";

    @Test
    public void savedCityShowsServerUnavailableWhileFetchingThenTheWeatherAndItsScene() throws Exception {
        int appWidgetId = HomeScreen.placeWidget();
        saveCity(appWidgetId, "Paris", 48.8566, 2.3522);
        deliver(appWidgetId, UPDATE_WEATHER);
        // The fetch has only started, so server_is_unavailable is what the card shows until the
        // answer arrives.
        assertEquals(app.getString(R.string.server_is_unavailable), HomeScreen.shownText(appWidgetId));

        HomeScreen.awaitWeather();
        // The clock is read after the weather has arrived, so the expected date and scene match
        // the moment the card was drawn.
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1, while MONTH is already 0-based. For
        // Friday 10 April this gives daysOfWeek[5] + ", 10 " + months[3].
        String date = app.getResources().getStringArray(R.array.daysOfWeek)[now.get(Calendar.DAY_OF_WEEK) - 1] + ", "
                + now.get(Calendar.DAY_OF_MONTH) + " " + app.getResources().getStringArray(R.array.months)[now.get(Calendar.MONTH)];
        assertEquals("Paris | +14° | " + date, HomeScreen.shownText(appWidgetId));
        String[] seasons = {"winter", "spring", "summer", "autumn"};
        // (month + 1) % 12 / 3 groups December to February as 0, then March to May, June to August
        // and September to November. For example, 10 April at 12:00 gives month 3, then 4 / 3 = 1,
        // so the scene is bg_spring_day; 20:00 to 07:59 counts as night.
        String scene = "bg_" + seasons[(now.get(Calendar.MONTH) + 1) % 12 / 3] + "_"
                + (now.get(Calendar.HOUR_OF_DAY) >= 8 && now.get(Calendar.HOUR_OF_DAY) < 20 ? "day" : "night");
        // getIdentifier returns 0 for an unknown name, which no drawable is created from, so a
        // wrong scene name fails here.
        assertEquals(app.getResources().getIdentifier(scene, "drawable", app.getPackageName()),
                shadowOf(((ImageView) widgetView(appWidgetId, R.id.background)).getDrawable()).getCreatedFromResId());

        // After a successful fetch, a future alarm must be set whose intent redraws the current
        // card.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals("com.jalrenix.widget.UPDATE_CURRENT_CARD", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void temperatureIsSignedAndConvertedInFahrenheitAndConditionPicksPrecipitation() throws Exception {
        int appWidgetId = widgetWithWeather("Moscow", 55.7558, 37.6173);
        assertTrue(HomeScreen.shownText(appWidgetId).startsWith("Moscow | -8° | "));
        // The icon follows the condition value that the server returns for Moscow.
        assertEquals(R.drawable.precipitation_8,
                shadowOf(((ImageView) widgetView(appWidgetId, R.id.precipitation)).getDrawable()).getCreatedFromResId());

        new WidgetSettings(app, appWidgetId).setUnits("F");
        deliver(appWidgetId, UPDATE_WEATHER);
        // -8 × 9/5 + 32 = 17.6, shown rounded as +18° with an explicit plus sign.
        assertTrue(HomeScreen.shownText(appWidgetId).startsWith("Moscow | +18° | "));
    }

    @Test
    public void cacheServesTheHourAndACityChangeOrAnOlderCacheFetchesAgain() throws Exception {
        int appWidgetId = widgetWithWeather("Paris", 48.8566, 2.3522);
        // Changing the city must bypass the cached Paris answer and fetch again.
        saveCity(appWidgetId, "Berlin", 52.52, 13.405);
        deliver(appWidgetId, UPDATE_WEATHER);
        HomeScreen.awaitWeather();
        assertTrue(HomeScreen.shownText(appWidgetId).startsWith("Berlin | +9° | "));

        // The server is replaced by a socket that never answers, so any fetch here would hang; a
        // null weatherFetchTask shows that the cached Berlin answer was used.
        try (ServerSocket silent = silenceStub()) {
            assertNull(deliver(appWidgetId, UPDATE_WEATHER).weatherFetchTask);
            assertTrue(HomeScreen.shownText(appWidgetId).startsWith("Berlin | +9° | "));

            // 61 minutes later the cached answer is older than an hour, so a fetch must start even
            // though the server is silent.
            setClock("+61m");
            assertNotNull(deliver(appWidgetId, UPDATE_WEATHER).weatherFetchTask);
            assertEquals(app.getString(R.string.server_is_unavailable), HomeScreen.shownText(appWidgetId));
        }
    }

    @Test
    public void errorAnswerOrServerDownKeepsServerUnavailableAndLetsTheNextFetchStart() throws Exception {
        // No place in the data lies within 100 km of 0, 0, so the server answers with an error
        // object instead of data.
        int appWidgetId = widgetWithWeather("Nowhere", 0, 0);
        assertEquals(app.getString(R.string.server_is_unavailable), HomeScreen.shownText(appWidgetId));
        // The failed fetch must have cleared weatherFetchTask, otherwise the next delivery could
        // not start a new one.
        assertNull(HomeScreen.deliverServiceIntents().weatherFetchTask);

        saveCity(appWidgetId, "Paris", 48.8566, 2.3522);
        // Closing the silent socket at the end of this block makes the pending fetch fail as if
        // the server were down, so the card keeps server_is_unavailable.
        try (ServerSocket silent = silenceStub()) {
            assertNotNull(deliver(appWidgetId, UPDATE_WEATHER).weatherFetchTask);
        }
        HomeScreen.awaitWeather();
        assertEquals(app.getString(R.string.server_is_unavailable), HomeScreen.shownText(appWidgetId));
    }
}
