/*
 * Sends page views and events to Google Analytics through one shared tracker session. The
 * constructor resolves an ad id from the default preferences, falls back to the first line of the
 * "ad_id" asset, and stores the result; that id is appended to the reported product version. Each
 * tracking call opens a session if none is active, sends one hit, and closes the session again
 * only if it opened it. A session started explicitly by a caller therefore stays open until
 * stopSession.
 */
package com.jalrenix.widget.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalrenix.widget.util.Logger;
import com.jalrenix.widget.util.WidgetProperties;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Responsible for statistics using Google Analytics.
 */
public class Statistics {
    private static final String GA_AD_ID_KEY = "com.jalrenix.widget.preferences.AD_ID";
    /**
     * Delay between dispatches of GA Events in seconds.
     */

    private static final int GA_DISPATCH_PERIOD_SEC = 120;
    private static final String PRODUCT_NAME = "SwittyWidget";
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile Statistics instance;
    private final Context context;
    /**
     * Non-null only while a session is open; startSession and stopSession use it as the open or
     * closed flag.
     */
    private GoogleAnalyticsTracker tracker;
    private String adId;

    public static Statistics getInstance(final Context context) {
        if (instance == null) {
            synchronized (Statistics.class) {
                if (instance == null) {
                    // The first caller's context is kept for the life of the process, and later
                    // contexts are ignored.
                    instance = new Statistics(context);
                }
            }
        }
        return instance;
    }

    private Statistics(final Context context) {
        this.context = context;
        adId = PreferenceManager.getDefaultSharedPreferences(context).getString(GA_AD_ID_KEY, null);
        // An empty stored value counts as missing; if the asset gives nothing either, nothing
        // usable is stored and the asset is read again the next time an instance is built.
        if (TextUtils.isEmpty(adId)) {
            Logger.verbose("Got adId from preferences: null");
            adId = readAdIdFromAssets();
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            e.putString(GA_AD_ID_KEY, adId);
            e.commit();
            Logger.info("WidgetStatistics", "Got adId from assets: '%s', saved in prefs", adId);
        } else {
            Logger.debug("WidgetStatistics", "adId from preferences is OK", adId);
        }
    }

    /**
     * Starts Google Analytics Session if it isn't started yet
     *
     * @return T            true, if session was just started, otherwise false
     */
    public final boolean startSession() {
        Logger.debug("WidgetStatistics", "Statistics is starting up");

        boolean wasStarted;
        if (tracker == null) {
            wasStarted = true;
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.setProductVersion(PRODUCT_NAME, buildProductVersion());
            String gaCode = WidgetProperties.getInstance(context).getProperty("GA_CODE", "UA-00000000-0");
            Logger.info("WidgetStatistics", "GA code = %s", gaCode);
            // Hits are queued and sent every GA_DISPATCH_PERIOD_SEC seconds, and any left over are
            // flushed by stopSession.
            tracker.startNewSession(gaCode, GA_DISPATCH_PERIOD_SEC, context.getApplicationContext());
        } else {
            wasStarted = false;
        }

        return wasStarted;
    }

    /**
     * Stops Google Analytics Session if it is active
     */
    public final void stopSession() {
        Logger.debug("WidgetStatistics", "Statistics is shutting down");
        if (tracker != null) {
            // Dispatching before stopping sends the queued hits instead of leaving them behind
            // with the closed session.
            tracker.dispatch();
            tracker.stopSession();
            tracker = null;
        }
    }

    /**
     * Dispatch the page tracking.
     *
     * @param page page to track
     */
    public final void trackPageView(String page) {
        Logger.verbose("trackPageView page: " + page);
        boolean wasStarted = startSession();
        if (tracker != null) {
            tracker.trackPageView(page);
        }
        // Closing only a session this call opened keeps a session started explicitly by the caller
        // alive.
        if (wasStarted) {
            stopSession();
        }
    }

    /**
     * Sends a custom event  to Google Analytics
     *
     * @param category Category name or id.
     * @param action   Action name or id.
     * @param label    additional free form information.
     */
    public final void trackEvent(String category, String action, String label) {
        Logger.verbose("trackEvent category: " + category + ", action: " + action + ", label: " + label);
        boolean wasStarted = startSession();
        if (tracker != null) {
            // no event value is sent
            tracker.trackEvent(category, action, label, 0);
        }
        if (wasStarted) {
            stopSession();
        }
    }

    private String buildProductVersion() {
        String versionName = "unknown version";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException npe) {
            Logger.error("WidgetStatistics", "Cannot get version name", npe);
        }
        // Yields "versionName.adId", e.g. "2.1.42"; a missing package keeps "unknown version", and
        // a null ad id prints as "null".
        return String.format("%s.%s", versionName, adId);
    }

    private String readAdIdFromAssets() {
        String adId = null;
        BufferedReader reader = null;
        try {
            AssetManager assetManager = context.getAssets();
            if (assetManager == null) {
                return null;
            }
            // A missing asset throws IOException, which is logged and leaves adId null; an empty
            // asset also gives null, since readLine returns null at the end of the stream.
            InputStream inputStream = assetManager.open("ad_id");
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            adId = reader.readLine();
        } catch (IOException e) {
            Logger.error("WidgetStatistics", e);
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the underlying asset stream.
                    reader.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
        return adId;
    }
}
