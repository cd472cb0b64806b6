// Stand-in for the Flurry analytics agent: each event is written to the Android log instead of
// being sent.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, eventName + " " + parameters);
    }

    /**
     * A timed event is logged like any other, with its timed flag.
     */
    public static void logEvent(String eventName, boolean timed) {
        Log.i(TAG, eventName + (timed ? " (timed)" : ""));
    }
}
