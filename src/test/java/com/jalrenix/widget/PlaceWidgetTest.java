/*
 * Checks a widget from placement to removal. A new widget sends the client app a settings request
 * and shows the city-undefined message, and tapping that message opens CityPickerActivity for the
 * same widget id. Deleting a widget is expected to drop only that id's saved address, and the
 * disabled broadcast is expected to clear the addresses of the widgets that remain.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.location.CityPickerActivity;
import com.jalrenix.widget.preferences.WidgetSettings;

import org.junit.Test;

public class PlaceWidgetTest extends WidgetTest {

    @Test
    public void newWidgetAsksClientForSettingsAndShowsCityUndefinedCardThatOpensCityPicker() {
        int appWidgetId = HomeScreen.placeWidget();

        // broadcast returns null when no intent had this action, so a missing request fails here
        // with a NullPointerException rather than an assertion message.
        assertEquals(CLIENT, broadcast("com.jalrenix.app.ACTION_GET_WIDGET_SETTINGS2").getPackage());
        assertEquals(app.getString(R.string.city_undefined), HomeScreen.shownText(appWidgetId));
        tap(appWidgetId, R.id.error_layout);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(CityPickerActivity.class.getName(), picker.getComponent().getClassName());
        // getIntExtra returns the default 0 when the extra is absent, so the picker must carry the
        // widget's own id.
        assertEquals(appWidgetId, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void removedWidgetLosesItsSettingsAndTheLastRemovedClearsAll() {
        int first = HomeScreen.placeWidget(), second = HomeScreen.placeWidget();
        // With first = 5 this gives 52, an id whose digits start with those of first, so the
        // asserts below check that deleting 5 does not also remove 52.
        int firstWithADigitMore = Integer.parseInt(first + "2");
        saveCity(first, "Paris", 48.85, 2.35);
        saveCity(second, "Vienna", 48.2, 16.37);
        saveCity(firstWithADigitMore, "Bern", 46.95, 7.45);

        // onReceive is called directly rather than sent as a broadcast, so the delete has finished
        // before the asserts read the settings.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        assertNull(new WidgetSettings(app, first).getAddress());
        assertNotNull(new WidgetSettings(app, second).getAddress());
        assertNotNull(new WidgetSettings(app, firstWithADigitMore).getAddress());

        // The disabled intent carries no widget id, yet the address of second, which survived the
        // delete, must be gone afterwards.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(new WidgetSettings(app, second).getAddress());
    }
}
