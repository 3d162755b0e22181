/*
 * Checks app-wide behaviour that belongs to no single card: the launcher's tutorial, the analytics
 * session the service runs, the ad id kept in preferences, which settings source a build reads,
 * and when crash reporting runs. Two tests switch the build to release partway through with
 * releaseBuild.
 */
package com.jalrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.statistics.Statistics;
import com.jalrenix.widget.util.WidgetProperties;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ApplicationTest extends WidgetTest {

    /** WidgetTest marks the build debuggable, so that it reads the stub's settings. */
    private void releaseBuild() throws Exception {
        // Clearing the debuggable flag makes the app skip the stub's settings file. Resetting the
        // cached WidgetProperties instance makes the next getInstance read the settings again,
        // instead of returning the one already loaded with the stub URLs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        setStatic(WidgetProperties.class, "instance", null);
    }

    @Test
    public void launcherOpensTheTutorialWithItsText() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();
        ViewGroup content = tutorial.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.tutorial_text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void theServiceRunsATrackerSessionWithTheProductVersionTracksPagesAndEventsAndDispatchesOnStop() {
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // The tracker is a shared instance, so its lists are emptied first to allow comparison
        // against exact lists.
        tracker.pending.clear();
        tracker.dispatched.clear();
        int appWidgetId = HomeScreen.placeWidget();
        assertEquals("SwittyWidget/1.0.default", tracker.productVersion);
        assertEquals("UA-00000000-0", tracker.accountId);
        tap(appWidgetId, R.id.bottom);
        // Placing the widget records the start page, and the tap on the bottom records the switch
        // from card 0 to the countdown card; both stay pending until dispatch.
        assertEquals(List.of("page Widget.Start", "event Widget/SwitchCards/MAIN_CARD->COUNTDOWN_CARD/0"), tracker.pending);

        // Destroying the running service ends the session, which clears the account id and moves
        // the pending entries to dispatched.
        HomeScreen.deliverServiceIntents().onDestroy();
        assertNull(tracker.accountId);
        assertEquals(List.of("page Widget.Start", "event Widget/SwitchCards/MAIN_CARD->COUNTDOWN_CARD/0"), tracker.dispatched);
    }

    @Test
    public void adIdIsReadFromTheAssetsOnceThenKeptInPreferences() throws Exception {
        Statistics.getInstance(app);
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(app).getString("com.jalrenix.widget.preferences.AD_ID", null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.jalrenix.widget.preferences.AD_ID", "kept").commit();
        // Dropping the cached Statistics instance forces a fresh read; the stored "kept" then wins
        // over the assets' "default".
        setStatic(Statistics.class, "instance", null);
        Statistics.getInstance(app).startSession();
        assertEquals("SwittyWidget/1.0.kept", GoogleAnalyticsTracker.getInstance().productVersion);
    }

    @Test
    public void debuggableBuildReadsTheSettingsFileOverTheAssetsAndAReleaseBuildTheAssetsAlone() throws Exception {
        WidgetProperties properties = WidgetProperties.getInstance(app);
        assertEquals("http://127.0.0.1:" + stub.getPort() + "/weathercc", properties.getProperty("WEATHER_URL", null));
        assertEquals("UA-00000000-0", properties.getProperty("GA_CODE", null));
        releaseBuild();
        assertEquals("coded", WidgetProperties.getInstance(app).getProperty("WEATHER_URL", "coded"));
    }

    @Test
    public void crashReportingSessionRunsInAReleaseBuildOnly() throws Exception {
        BugSenseHandler.sessionKey = null;
        // In the debuggable build that WidgetTest sets up, creating the app leaves the session key
        // unset.
        app.onCreate();
        assertNull(BugSenseHandler.sessionKey);
        releaseBuild();
        app.onCreate();
        assertNotNull(BugSenseHandler.sessionKey);
        app.onTerminate();
        assertNull(BugSenseHandler.sessionKey);
    }
}
