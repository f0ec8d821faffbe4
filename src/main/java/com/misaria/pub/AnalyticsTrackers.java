package com.misaria.pub;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

    // Targets for which trackers can be retrieved.
    public enum Target {
        APP,
    }

    // Keeps track of multiple instances of trackers.
    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

    // Application context.
    private final Context mContext;

    // Singleton instance of this helper class.
    private static AnalyticsTrackers sInstance;

    /**
     * Creates an AnalyticsTrackers instance and initializes it.
     *
     * @param context The top-level Application serving as the context from which the trackers
     * are initialized.
     */
    private AnalyticsTrackers(Context context) {
        // Set application context.
        mContext = context.getApplicationContext();
    }

    /**
     * Initializes the singleton instance of AnalyticsTrackers with an application context.
     *
     * @param context The application context used when initializing trackers.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance != null) {
        }

        // Each call builds a new instance, dropping any trackers cached by the previous one.
        sInstance = new AnalyticsTrackers(context);
    }

    /**
     * Gets or creates the singleton instance of the AnalyticsTrackers.
     *
     * @return The one and only instance of AnalyticsTrackers.
     */
    public static synchronized AnalyticsTrackers getInstance() {
        // Lazily created from the application instance on first access.
        if (sInstance == null) {
            initialize(MyApplication.getInstance());
        }
        return sInstance;
    }

    /**
     * Gets the tracker for a specific app target from the set of Analytics trackers.
     *
     * Trackers for each target are lazily created on first use, and cached so they only have to be
     * initialized once. See {@link com.google.android.gms.analytics.GoogleAnalytics GoogleAnalytics}
     * documentation for more information.
     *
     * @param target Enum value that indicates which tracker to grab or create.
     * @return Tracker used to log screen views and other events to Google Analytics.
     */
    public synchronized Tracker get(Target target) {
        // Created once per target and then cached. Because the method is synchronized, concurrent
        // callers share a single tracker.
        if (!mTrackers.containsKey(target)) {
            switch (target) {
                case APP:
                    Tracker tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
                    // Session timeout is in seconds, so 300 means five minutes.
                    tracker.setSessionTimeout(300L);
                    tracker.enableExceptionReporting(true);
                    tracker.enableAdvertisingIdCollection(true);
                    tracker.enableAutoActivityTracking(true);
                    mTrackers.put(target, tracker);
                    break;
                default:
                    // Unreachable while APP is the only target. It fires if a new Target constant
                    // is added without a case here.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return mTrackers.get(target);
    }
}
