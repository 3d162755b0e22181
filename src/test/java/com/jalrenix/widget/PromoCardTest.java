/*
 * Checks the taps on the promo card (card 2) and the countdown card (card 1). Which link a tap
 * opens depends on what the package manager can resolve, and installMarket controls this by making
 * one market link resolvable. Without a market app, the promo opens the alternative link. With
 * one, it opens the client's market link. Once the client package is installed, a card update
 * shows the version text. The countdown tap does nothing without a market app, opens the countdown
 * app's market link when a market app exists, and launches the countdown app once that app is
 * installed.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalrenix.weather.clock.widget.R;

import org.junit.Test;

/** The market links are those of assets/widget.properties. */
public class PromoCardTest extends WidgetTest {

    /**
     * Registers a fake activity for ACTION_VIEW on exactly this link, which makes that link
     * resolvable as if a market app were installed.
     */
    private void installMarket(String link) {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market.app";
        market.activityInfo.name = "market.app.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), market);
    }

    @Test
    public void promoTextFollowsTheClientAndItsTapOpensTheMarketLinkOrElseTheAlternativeLink() {
        int appWidgetId = widgetOnCard(2);
        assertEquals(app.getString(R.string.promo_text) + " | " + app.getString(R.string.promo_btn), HomeScreen.shownText(appWidgetId));
        tap(appWidgetId, R.id.btn_promo);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // No market app resolves yet, so the tap falls back to client_alternative_link.
        assertEquals(app.getString(R.string.client_alternative_link), view.getDataString());

        installMarket("market://details?id=com.jalrenix.weather.clock");
        // The whole card, not only the promo button, is expected to open the market link.
        tap(appWidgetId, R.id.widget_card);
        assertEquals("market://details?id=com.jalrenix.weather.clock", shadowOf(app).getNextStartedActivity().getDataString());

        // With the client package installed (here at versionCode 0), the redrawn card should swap
        // the promo text for the version text.
        installPackage(CLIENT, 0);
        deliver(appWidgetId, "com.jalrenix.widget.UPDATE_CURRENT_CARD");
        assertEquals(app.getString(R.string.promo_version_text) + " | " + app.getString(R.string.promo_version_btn),
                HomeScreen.shownText(appWidgetId));
    }

    @Test
    public void countdownPromoLaunchesTheCountdownAppOrElseOpensItsMarketLinkWhereTheMarketIs() throws Exception {
        // Pins the wall clock to a fixed instant so the countdown card is drawn the same way on
        // every run; stopStub resets it with "+0".
        setClock("@2030-11-10 10:00:30");
        int appWidgetId = widgetOnCard(1);
        tap(appWidgetId, R.id.ll_show_promo);
        // Neither a market app nor the countdown app is present, so the tap starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only the client's market link is registered, yet the tap must open the countdown app's
        // own market link.
        installMarket("market://details?id=com.jalrenix.weather.clock");
        tap(appWidgetId, R.id.ll_show_promo);
        assertEquals("market://details?id=com.jalrenix.countdown", shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName countdown = new ComponentName("com.jalrenix.countdown", "com.jalrenix.countdown.Main");
        // The package alone is not enough to launch it: the activity and its MAIN/LAUNCHER filter
        // below make it the package's launchable entry.
        installPackage(countdown.getPackageName(), 1);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(countdown);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(countdown, launcher);
        tap(appWidgetId, R.id.ll_show_promo);
        assertEquals(countdown, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
