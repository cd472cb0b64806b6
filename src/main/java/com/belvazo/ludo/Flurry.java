/*
 * Static helpers over the Flurry analytics agent that build a string parameter map and log named
 * events, either with parameters or as timed events. The Context argument is accepted by every
 * logEvent overload but never passed to FlurryAgent.
 */
package com.belvazo.ludo;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry {
    public static final String INSTALLATION_TIME = "installation_time";
    public static Map<String, String> getMap() {
        return new HashMap<String, String>();
    }

    /**
     * Returns the size after the put, so re-adding an existing key leaves the count unchanged.
     */
    public static int addToMap(Map<String, String> params, String key, String value) {
        params.put(key, value);
        return params.size();
    }

    public static void logEvent(Context mContext, String name, Map<String, String> parameters) {
        FlurryAgent.logEvent(name, parameters);

    }

    public static void logEvent(Context mContext, String name, boolean timed) {
        FlurryAgent.logEvent(name, timed);

    }
    /**
     * Logs an event named after the key, carrying the single parameter key=val; any exception is
     * printed rather than thrown to the caller.
     */
    public static void logEvent(Context mContext, String key, String val) {
        try {
            Map<String, String> params = Flurry.getMap();
            params.put(key,val);
            Flurry.logEvent(mContext, key, params);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
