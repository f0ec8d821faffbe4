package com.misaria.pub;

import android.app.Application;

import com.digits.sdk.android.Digits;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.misaria.chappy.cache.ConnectionStatus;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.NetworkUtil;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.branch.referral.Branch;

/**
 * The app's Application: opens the database and loads the stored configuration, starts the
 * foreground tracking and reads the first network state before any screen runs.
 */
public class MyApplication extends Application {

    private static final String TWITTER_KEY = "chat-app-consumer-key";
    private static final String TWITTER_SECRET = "chat-app-consumer-secret";

    private static MyApplication mInstance;

    public static MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Sets up the Digits sign-in kit; later calls keep the first set-up.
     */
    public static void initializeTwitter() {
        Digits.initialize(mInstance, new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        DBHelper.initialize(this);
        Foreground.init(this);
        NetworkUtil.setConnectivityStatus(this);
        // Made here, on the main thread, so that its Handlers run on the main Looper.
        ConnectionStatus.getInstance();
        Branch.getAutoInstance(this);
        AnalyticsTrackers.initialize(this);
        initializeTwitter();
    }

    public void trackScreenView(String screenName) {
        Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
    }
}
