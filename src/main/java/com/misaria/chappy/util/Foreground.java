/*
 * Tracks whether any activity of the app is showing, using activity lifecycle callbacks registered
 * once on the singleton. A resume marks the app foreground at once and cancels any pending
 * background check. A pause schedules a delayed check that marks the app background only if no
 * activity has resumed in the meantime. Each real transition runs app-wide side effects: sign-in
 * or disconnect, notification handling, and a cache reload or sync. It then tells every registered
 * listener. It also forces portrait orientation on every created activity.
 */
package com.misaria.chappy.util;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.pub.MyApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = Foreground.class.getName();
    /**
     * When true at pause time, the background check waits CHECK_DELAY * 20, which is 200000 ms,
     * instead of 10000 ms.
     */
    private static boolean goingForResult = false;
    /**
     * Milliseconds between an activity pause and the background check.
     */
    public static final long CHECK_DELAY = 10000;
    private static Foreground instance;
    /**
     * foreground is the reported state. paused is true from any pause until the next resume, and
     * it is what the delayed check tests.
     */
    private boolean foreground = false, paused = true;
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * singleton, and the background check runs there.
     */
    private Handler handler = new Handler();
    /**
     * Copy-on-write, so a listener can be added or removed while a transition is being delivered
     * without breaking the loop.
     */
    private List<ApplicationForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The last scheduled background check, kept so that a later resume or pause can cancel it.
     */
    private Runnable check;

    /**
     * Creates the singleton on first call and registers it for activity
     * lifecycle callbacks with the given application.
     *
     * @param application the application to register with
     * @return an initialised Foreground instance
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Falls back to initialising with the application instance, so callers need not call init
     * first.
     */
    public static Foreground get() {
        if (instance == null) {
            init(MyApplication.getInstance());
        }
        return instance;
    }

    public static void goingForResult(boolean isNow) {
        goingForResult = isNow;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(ApplicationForegroundListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ApplicationForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed: activity->" + activity.getLocalClassName());
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        // Cancelling the pending check makes a switch between activities invisible. For example,
        // activity A pauses and B resumes 300 ms later: the check is removed and wasBackground is
        // false, so only "still foreground" is logged.
        if (check != null)
            handler.removeCallbacks(check);
        if (wasBackground) {
            Factory.tryToSignIn();
            // Cancelling notifications and reloading the conversation cache run off the calling
            // thread. A failure while cancelling is swallowed, so the reload still runs.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        NotificationManager mNotifyMgr = (NotificationManager) DBHelper.mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.cancelAll();
                    } catch (Exception ignored) {
                    }
                    APP_CACHE.reloadVisibleConversationUsers();
                    return null;
                }
            }.execute();
            Log.i(TAG, "went foreground ->listeners.size()->" + listeners.size());
            int counter = 0;
            // An exception from one listener is logged and does not stop the others.
            for (ApplicationForegroundListener l : listeners) {
                try {
                    Log.i(TAG, "went foreground ->counter->" + (counter++));
                    l.onBecameForeground();
                } catch (Exception exc) {
                    Log.e(TAG, "ApplicationForegroundListener threw exception!", exc);
                }
            }
        } else {
            Log.i(TAG, "still foreground");
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused: activity->" + activity.getLocalClassName());
        paused = true;

        // Only one check is pending at a time. A second pause replaces the first and restarts the
        // delay.
        if (check != null)
            handler.removeCallbacks(check);
        long checkTime = CHECK_DELAY;
        if (goingForResult)
            checkTime = CHECK_DELAY * 20;
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // Acts only if the app is still paused and not already background. A resume within
                // the delay sets paused to false, so the check does nothing.
                if (foreground && paused) {
                    foreground = false;
                    Factory.disConnect();
                    DBHelper.savePref(SHARED_PREF_KEYS.LAST_FOREGROUND_TIME.name(), System.currentTimeMillis());
                    Log.i(TAG, "went background->" + listeners.size());
                    try {
                        MessageActionHandler.showNotification();
                    } catch (Exception e) {
                        Log.e(TAG, "run: e.getMessage()->" + e.getMessage());
                    }
                    // Syncs only while a network is known and the user has a jabber id.
                    if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED && APP_CONFIG.my_jabber_id != null)
                        Factory.do_successfull_loggedin_sync();
                    for (ApplicationForegroundListener l : listeners) {
                        try {
                            l.onBecameBackground();
                        } catch (Exception exc) {
                            Log.e(TAG, "ApplicationForegroundListener threw exception!", exc);
                        }
                    }
                } else {
                    Log.i(TAG, "still foreground");
                }
            }
        }, checkTime);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every activity of the app is locked to portrait as soon as it is created.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * onBecameForeground is called from onActivityResumed and onBecameBackground from the delayed
     * check, each only on an actual change of state.
     */
    public interface ApplicationForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }
}
