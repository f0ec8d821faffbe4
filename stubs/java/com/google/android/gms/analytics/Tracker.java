// Stand-in for Google Analytics: a tracker that keeps its settings and logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps tracker settings in a map, and send merges them with the hit and only logs it, where the
 * library dispatches to Google Analytics.
 */
public class Tracker {
    private static final String TAG = "AnalyticsStandIn";
    private final Map<String, String> fields = new HashMap<>();

    Tracker(int configResId) {
        fields.put("config", Integer.toString(configResId));
    }

    public void setSessionTimeout(long seconds) {
        fields.put("sessionTimeout", Long.toString(seconds));
    }

    public void enableExceptionReporting(boolean enabled) {
        fields.put("exceptionReporting", Boolean.toString(enabled));
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("advertisingIdCollection", Boolean.toString(enabled));
    }

    public void enableAutoActivityTracking(boolean enabled) {
        fields.put("autoActivityTracking", Boolean.toString(enabled));
    }

    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.i(TAG, "hit " + all);
    }
}
