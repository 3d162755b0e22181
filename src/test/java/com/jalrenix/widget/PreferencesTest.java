/*
 * Checks PreferencesActivity opened for one widget id. The city and units summaries are read from
 * that widget's WidgetSettings. Choosing a unit saves it, relabels the list and sends an update
 * naming only that widget, which then redraws in the new unit. Clicking the city preference opens
 * the picker for the same id, and a unit code with no label gives an empty summary.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.location.CityPickerActivity;
import com.jalrenix.widget.preferences.PreferencesActivity;
import com.jalrenix.widget.preferences.WidgetSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends WidgetTest {

    /**
     * setup() takes the activity through creation to a resumed, visible state, so its preferences
     * exist before findPreference is called.
     */
    private PreferencesActivity open(int appWidgetId) {
        return Robolectric.buildActivity(PreferencesActivity.class, new Intent(app, PreferencesActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
    }

    @Test
    public void settingsShowTheCityAndUnitsAndChoosingFahrenheitRedrawsThatWidget() throws Exception {
        // widgetWithWeather returns only after the first fetch, so the widget already has a
        // temperature to convert.
        int appWidgetId = widgetWithWeather("Paris", 48.8566, 2.3522);
        PreferencesActivity settings = open(appWidgetId);
        assertEquals("Selected city: Paris", settings.findPreference("pref_city").getSummary());
        ListPreference units = (ListPreference) settings.findPreference("pref_units");
        assertEquals("Celsius", units.getSummary());

        // The listener is called by hand, as a choice in the list would call it; true means the
        // preference accepts the new value.
        assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "F"));
        assertEquals("F", new WidgetSettings(app, appWidgetId).getUnits());
        assertEquals("Fahrenheit", units.getSummary());
        // broadcast returns the newest matching intent, so earlier update broadcasts, such as the
        // one at placement, do not satisfy this check.
        Intent update = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertArrayEquals(new int[] {appWidgetId}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // The service intents are delivered before the text is read; otherwise the widget would
        // still show the Celsius value.
        HomeScreen.deliverServiceIntents();
        // Paris is +14° in Celsius, and 14 × 9/5 + 32 = 57.2, shown as +57°.
        assertTrue(HomeScreen.shownText(appWidgetId).startsWith("Paris | +57° | "));
    }

    @Test
    public void cityPreferenceOpensThePickerForThatWidgetAndAnUnknownUnitHasNoLabel() {
        int appWidgetId = HomeScreen.placeWidget();
        // "K" matches none of the unit codes the list labels (only Celsius for the default and
        // Fahrenheit for "F" appear in these tests), and it is saved before the activity opens so
        // the summary is computed from it.
        new WidgetSettings(app, appWidgetId).setUnits("K");
        PreferencesActivity settings = open(appWidgetId);
        Preference city = settings.findPreference("pref_city");
        // With no city saved, the city summary falls back to the generic summary_city_preference
        // text.
        assertEquals(app.getString(R.string.summary_city_preference), city.getSummary());
        assertEquals("", settings.findPreference("pref_units").getSummary());

        city.getOnPreferenceClickListener().onPreferenceClick(city);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(CityPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(appWidgetId, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
