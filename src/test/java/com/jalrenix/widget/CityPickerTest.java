/*
 * Drives CityPickerActivity against the stub server. It covers searching by typed text, saving a
 * chosen city for a widget and closing, the empty-result view, finding the city from a location
 * fix, and ending the search thread when the activity stops. Searches run off the main thread, so
 * each check waits through HomeScreen.await for the list's adapter or a view's visibility to
 * change.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.location.CityPickerActivity;
import com.jalrenix.widget.preferences.WidgetSettings;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CityPickerTest extends WidgetTest {

    private CityPickerActivity open(int appWidgetId) {
        return Robolectric.buildActivity(CityPickerActivity.class, new Intent(app, CityPickerActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
    }

    /** Types the text and waits for the list that its search gives: "city / admin area, country" rows. */
    private static List<String> search(CityPickerActivity picker, String text) throws Exception {
        ListView list = picker.findViewById(R.id.search_city_list);
        // The wait below ends once the list holds a different adapter object from this one.
        // Otherwise it gives up after about 10 s and the old rows are read.
        ListAdapter before = list.getAdapter();
        ((EditText) picker.findViewById(R.id.search_city_text)).setText(text);
        HomeScreen.await(() -> list.getAdapter() != before);
        return rows(list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // A list with no adapter yet reads as no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // adm_name holds the admin area and country, or the country alone when there is no
            // admin area, as the Valletta row shows.
            rows.add(row.get("city_name") + " / " + row.get("adm_name"));
        }
        return rows;
    }

    @Test
    public void typedNameListsEveryMatchAndATapSavesItForTheWidgetStartsTheUpdateAndCloses() throws Exception {
        int appWidgetId = HomeScreen.placeWidget();
        CityPickerActivity picker = open(appWidgetId);
        assertEquals(List.of("Berlin / Berlin, Germany", "Bern / Bern, Switzerland", "Bergen / Vestland, Norway"),
                search(picker, "ber"));

        ((ListView) picker.findViewById(R.id.search_city_list)).performItemClick(null, 1, 0);
        // Position 1 is the second row, Bern.
        assertEquals("Bern", new WidgetSettings(app, appWidgetId).getAddress().getLocality());
        // Choosing the city starts an UPDATE_WEATHER request for this widget. It also finishes the
        // picker with RESULT_OK and the widget id, which Android needs to keep a widget that is
        // being configured.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.jalrenix.widget.UPDATE_WEATHER", update.getAction());
        assertEquals(appWidgetId, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(appWidgetId, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void placeWithoutAdminAreaShowsItsCountryNoMatchShowsTheEmptyViewAndEmptyTextClears() throws Exception {
        CityPickerActivity picker = open(HomeScreen.placeWidget());
        View empty = picker.findViewById(R.id.search_empty);
        assertEquals(List.of("Valletta / Malta"), search(picker, "vall"));
        assertEquals(List.of(), search(picker, "zzz"));
        // A search with no match shows the empty view; clearing the text empties the list and
        // hides that view again.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(List.of(), search(picker, ""));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void backStillReturnsOk() {
        CityPickerActivity picker = open(HomeScreen.placeWidget());
        // Backing out still gives RESULT_OK, so Android keeps the widget that is being configured.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void locateMeReverseGeocodesTheFixIntoTheCityTextWhichSearches() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CityPickerActivity picker = open(HomeScreen.placeWidget());
        picker.findViewById(R.id.search_city_button).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.21);
        fix.setLongitude(16.37);
        // The fix at 48.21, 16.37 is turned into the city name Vienna and written into the text
        // field, and that text then runs a search just as typing would.
        shadowOf(locationManager).simulateLocation(fix);

        ListView list = picker.findViewById(R.id.search_city_list);
        HomeScreen.await(() -> !rows(list).isEmpty());
        assertEquals("Vienna", ((EditText) picker.findViewById(R.id.search_city_text)).getText().toString());
        assertEquals(List.of("Vienna / Vienna, Austria"), rows(list));
    }

    @Test
    public void locateMeWithoutAProviderOrWithoutAFixBringsTheSearchButtonBack() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CityPickerActivity picker = open(HomeScreen.placeWidget());
        View button = picker.findViewById(R.id.search_city_button);
        // With GPS off, the loop tries first no provider at all, then the network provider with no
        // fix given. Each time the button hides while locating and comes back, and the text field
        // stays usable.
        for (boolean networkEnabled : new boolean[] {false, true}) {
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkEnabled);
            button.performClick();
            assertEquals(View.GONE, button.getVisibility());
            assertTrue(HomeScreen.await(() -> button.getVisibility() == View.VISIBLE));
            assertTrue(picker.findViewById(R.id.search_city_text).isEnabled());
        }
    }

    @Test
    public void stoppingThePickerDuringASearchEndsItsSearchThread() throws Exception {
        ActivityController<CityPickerActivity> controller = Robolectric.buildActivity(CityPickerActivity.class).setup();
        Field field = CityPickerActivity.class.getDeclaredField("searchThread");
        field.setAccessible(true);
        // The thread object is read before the search starts, so this same thread can be joined
        // after the stop.
        Thread searchThread = (Thread) field.get(controller.get());
        View progress = controller.get().findViewById(R.id.search_city_progress);
        try (ServerSocket silent = silenceStub()) {
            ((EditText) controller.get().findViewById(R.id.search_city_text)).setText("ber");
            assertTrue(HomeScreen.await(() -> progress.getVisibility() == View.VISIBLE));
            // The activity is stopped while the search is still in progress and the socket from
            // silenceStub is still open.
            controller.pause().stop();
        }
        searchThread.join(10000);
        assertFalse(searchThread.isAlive());
    }
}
