package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's tracker, which no package registry here serves: only the members
 * the widget calls. It sends nothing; it keeps the hits it is given until dispatched, and the
 * dispatched ones after that, so a run can see them.
 */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    /** Account id of the running session, null when none runs. */
    public String accountId;
    public String productVersion;
    /** Hits waiting for dispatch, e.g. "page Widget.Start" or "event Widget/SwitchCards/a->b/0". */
    public final List<String> pending = new ArrayList<String>();
    public final List<String> dispatched = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void setProductVersion(String productName, String version) {
        productVersion = productName + "/" + version;
    }

    public void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String page) {
        pending.add("page " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        pending.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public boolean dispatch() {
        dispatched.addAll(pending);
        pending.clear();
        return true;
    }

    public void stopSession() {
        accountId = null;
    }
}
