package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for the crash-reporting SDK, which no package registry here serves: only the members the
 * widget calls. It reports nothing; it keeps the API key of the running session.
 */
public class BugSenseHandler {

    /** API key of the running session, null when none runs. */
    public static String sessionKey;

    public static void initAndStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
    }

    public static void closeSession(Context context) {
        sessionKey = null;
    }
}
