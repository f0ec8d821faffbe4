// Stand-in for Google Analytics (it would only send to Google's servers, which these machines may not reach):
// hands out trackers whose hits are logged, not sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
