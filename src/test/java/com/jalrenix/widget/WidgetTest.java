package com.jalrenix.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.view.View;

import com.jalrenix.stubs.GeoWeatherServer;
import com.jalrenix.widget.card.SceneResources;
import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.statistics.Statistics;
import com.jalrenix.widget.util.WidgetProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test in a new Robolectric application whose server settings point at a new stub
 * server. App classes stay loaded between tests, so their singletons are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTest {

    static final String CLIENT = "com.jalrenix.weather.clock";

    Application app;
    GeoWeatherServer stub;

    @Before
    public void startWidgetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(WidgetProperties.class, "instance", null);
        setStatic(Statistics.class, "instance", null);
        setStatic(SceneResources.class, "lastPackageName", null);
        Field path = WidgetProperties.class.getDeclaredField("propertiesPath");
        path.setAccessible(true);
        stub = HomeScreen.pointAtStub(new File((String) path.get(null)));
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
        setClock("+0");
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Sets the wall clock of this process: a libfaketime spec such as "@2026-04-10 12:00:00" or "+2h". */
    static void setClock(String spec) throws Exception {
        Path file = Paths.get(System.getenv("FAKETIME_TIMESTAMP_FILE"));
        Path next = Paths.get(file + ".next");
        Files.writeString(next, spec + "\n");
        Files.move(next, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Stops the stub and holds its port with a socket that takes connections and never answers, so
     * that a fetch waits until the socket closes and then fails as with the server down.
     */
    ServerSocket silenceStub() throws IOException {
        int port = stub.getPort();
        stub.stop();
        ServerSocket silent = new ServerSocket();
        silent.setReuseAddress(true);
        silent.bind(new InetSocketAddress("127.0.0.1", port));
        return silent;
    }

    void installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    void saveCity(int appWidgetId, String city, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setCountryName("-");
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        new WidgetSettings(app, appWidgetId).saveAddress(address);
    }

    /** A placed widget configured with the city, once its weather has arrived. */
    int widgetWithWeather(String city, double latitude, double longitude) throws InterruptedException {
        int appWidgetId = HomeScreen.placeWidget();
        saveCity(appWidgetId, city, latitude, longitude);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_WEATHER");
        HomeScreen.awaitWeather();
        return appWidgetId;
    }

    /** A placed widget showing the given card: 0 main, 1 countdown, 2 promo. */
    int widgetOnCard(int card) {
        int appWidgetId = HomeScreen.placeWidget();
        new WidgetSettings(app, appWidgetId).setCardNum(card);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        return appWidgetId;
    }

    /** Hands the service an intent the way the widget's taps and alarms deliver them. */
    WidgetService deliver(int appWidgetId, String action) {
        app.startService(new Intent(app, WidgetService.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        return HomeScreen.deliverServiceIntents();
    }

    View widgetView(int appWidgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId).findViewById(viewId);
    }

    /** A tap on a view of the widget, and its service intent delivered. */
    void tap(int appWidgetId, int viewId) {
        widgetView(appWidgetId, viewId).performClick();
        HomeScreen.deliverServiceIntents();
    }

    boolean shown(int appWidgetId, int viewId) {
        return widgetView(appWidgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /** The newest broadcast with the given action, or null. */
    Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
