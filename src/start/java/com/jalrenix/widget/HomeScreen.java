package com.jalrenix.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenix.stubs.GeoWeatherServer;
import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.location.CityPickerActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the widget in Robolectric, which stands for Android here, doing only the home
 * screen's part. It starts the stub server (stubs/) and points the widget's settings at it, places a
 * widget of WidgetProvider, hands each service intent the app starts to WidgetService as Android
 * would, and prints the card the widget shows. Given a city (-Dcity=NAME), it then opens the
 * widget's configure activity, types the name, taps the first result and prints the card once the
 * weather has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    private static ServiceController<WidgetService> service;
    private static int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GeoWeatherServer stub = pointAtStub(new File(Environment.getExternalStorageDirectory(), "widget.properties"));
        try {
            int appWidgetId = placeWidget();
            System.out.println("Widget card: " + shownText(appWidgetId));
            String city = System.getProperty("city", "");
            if (!city.isEmpty()) {
                Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setClass(app, CityPickerActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                CityPickerActivity picker = Robolectric.buildActivity(CityPickerActivity.class, configure).setup().get();
                ((EditText) picker.findViewById(R.id.search_city_text)).setText(city);
                ListView list = picker.findViewById(R.id.search_city_list);
                if (!await(() -> list.getAdapter() != null && !list.getAdapter().isEmpty())) {
                    System.out.println("No city found for '" + city + "'");
                    return;
                }
                list.performItemClick(null, 0, 0);
                deliverServiceIntents();
                awaitWeather();
                System.out.println("Widget card: " + shownText(appWidgetId));
            }
        } finally {
            stub.stop();
        }
    }

    /**
     * Starts the stub server on a free port and points the server settings at it through the
     * properties file that a debuggable build reads.
     */
    static GeoWeatherServer pointAtStub(File propertiesFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GeoWeatherServer stub = new GeoWeatherServer(0, new File("stubs/places.json"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String server = "http://127.0.0.1:" + stub.getPort();
        propertiesFile.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(propertiesFile)) {
            out.write("GEO_SEARCH_URL=" + server + "/rest/search\n");
            out.write("GEO_COORDINATES_URL=" + server + "/rest/search\n");
            out.write("WEATHER_URL=" + server + "/weathercc\n");
        }
        return stub;
    }

    /** Places a widget as the home screen does; its provider's update starts the service. */
    static int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int appWidgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_frame);
        deliverServiceIntents();
        return appWidgetId;
    }

    /** Android's part: each started service intent goes to the one running WidgetService. */
    static WidgetService deliverServiceIntents() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null || service.get().getApplication() != app) {
                service = Robolectric.buildService(WidgetService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service == null ? null : service.get();
    }

    /** Waits for the weather fetch that the service runs on its own thread, then delivers. */
    static void awaitWeather() throws InterruptedException {
        await(() -> service.get().weatherFetchTask == null);
        deliverServiceIntents();
    }

    /**
     * Waits up to 10 s for work on the app's own threads, running the main looper meanwhile; tells
     * whether the condition came true.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The texts the widget shows, in layout order. */
    static String shownText(int appWidgetId) {
        StringBuilder text = new StringBuilder();
        collectText(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
