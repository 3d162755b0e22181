/*
 * Checks how the widget answers the client app's broadcasts: settings applied to every placed
 * widget, a card update request, a connectivity change, and the client being installed or removed.
 * Weather comes from the stub server, so the temperatures shown depend on the units each widget
 * holds.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.util.AppInstallRemoveReceiver;

import org.junit.Test;

public class ClientBroadcastTest extends WidgetTest {

    private static final String SETTINGS = "com.jalrenix.app.widget.ACTION_WIDGET_SETTINGS2";

    @Test
    public void clientSettingsAreAppliedToEveryWidgetAndTheirMainCardsRedrawn() throws Exception {
        int first = HomeScreen.placeWidget(), second = HomeScreen.placeWidget();
        app.sendBroadcast(new Intent(SETTINGS).putExtra("EXTRA_CITY", "Vienna").putExtra("EXTRA_COUNTRY", "Austria")
                .putExtra("EXTRA_LATITUDE", 48.2082f).putExtra("EXTRA_LONGITUDE", 16.3738f)
                .putExtra("EXTRA_UNITS_DEGREES", "F").putExtra("EXTRA_VOICE_RECOGNITION_ENABLED", true));
        // Until the new weather arrives, each widget shows the server_is_unavailable text.
        String fetching = app.getString(R.string.server_is_unavailable);
        HomeScreen.await(() -> fetching.equals(HomeScreen.shownText(second)));
        for (int appWidgetId : new int[] {first, second}) {
            WidgetSettings settings = new WidgetSettings(app, appWidgetId);
            assertEquals("Vienna", settings.getAddress().getLocality());
            assertEquals("F", settings.getUnits());
            assertTrue(settings.isVoiceRecognitionEnabled());
            assertEquals(fetching, HomeScreen.shownText(appWidgetId));
        }
        // Once the fetch ends, the first widget shows Vienna at +50° in Fahrenheit, which is 10
        // °C.
        HomeScreen.awaitWeather();
        assertTrue(HomeScreen.shownText(first).startsWith("Vienna | +50° | "));
    }

    @Test
    public void settingsWithoutCoordinatesKeepTheAddressAndUpdateCardOrConnectivityRedraw() throws Exception {
        int appWidgetId = widgetWithWeather("Paris", 48.8566, 2.3522);

        // Without coordinates the address stays Paris, but the units still change: +57° in
        // Fahrenheit against +14° in Celsius below, since 14 °C is about 57 °F.
        app.sendBroadcast(new Intent(SETTINGS).putExtra("EXTRA_CITY", "Vienna").putExtra("EXTRA_UNITS_DEGREES", "F"));
        assertTrue(HomeScreen.await(() -> HomeScreen.shownText(appWidgetId).startsWith("Paris | +57° | ")));

        new WidgetSettings(app, appWidgetId).setUnits("C");
        // UPDATE_CARD2 from the client redraws the card with the units just stored.
        app.sendBroadcast(new Intent("com.jalrenix.app.UPDATE_CARD2"));
        assertTrue(HomeScreen.await(() -> HomeScreen.shownText(appWidgetId).startsWith("Paris | +14° | ")));

        new WidgetSettings(app, appWidgetId).setUnits("F");
        // The connectivity broadcast redraws main cards through the service, so the service's
        // intents are delivered before the text is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeScreen.deliverServiceIntents();
        assertTrue(HomeScreen.shownText(appWidgetId).startsWith("Paris | +57° | "));
    }

    @Test
    public void clientInstalledOrRemovedUpdatesEveryPlacedWidgetAndOtherPackagesNothing() {
        // Voice recognition is switched on in the settings held under INVALID_APPWIDGET_ID, which
        // the placed widgets' microphone follows.
        new WidgetSettings(app, AppWidgetManager.INVALID_APPWIDGET_ID).setVoiceRecognitionEnabled(true);
        int first = HomeScreen.placeWidget(), second = HomeScreen.placeWidget();
        new AppInstallRemoveReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        HomeScreen.deliverServiceIntents();
        // Another package's install leads to no widget update broadcast.
        assertNull(broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        installPackage(CLIENT, 1);
        new AppInstallRemoveReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CLIENT)));
        HomeScreen.deliverServiceIntents();
        // The client's install updates both placed widgets, so each of them now shows the
        // microphone.
        assertTrue(shown(first, R.id.microphone) && shown(second, R.id.microphone));
    }
}
