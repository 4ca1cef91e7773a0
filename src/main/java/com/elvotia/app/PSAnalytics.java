package com.elvotia.app;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events. Parameters collected with putEventParam are kept per event name until the event
 * is logged (then written to the log together with it) or cleared.
 */
public class PSAnalytics {

    private static final String TAG = "PSAnalytics";

    private static final Map<String, Map<String, String>> eventParams = new HashMap<>();

    public static synchronized void putEventParam(String event, String key, String value) {
        Map<String, String> params = eventParams.get(event);
        if (params == null) {
            params = new HashMap<>();
            eventParams.put(event, params);
        }
        params.put(key, value);
    }

    public static synchronized void clearEvent(String event) {
        eventParams.remove(event);
    }

    public static synchronized void logEvent(String event) {
        Map<String, String> params = eventParams.remove(event);
        Log.i(TAG, params == null ? event : event + " " + params);
    }

    public static synchronized void logEventParam(String event, String key, String value) {
        putEventParam(event, key, value);
        logEvent(event);
    }
}
