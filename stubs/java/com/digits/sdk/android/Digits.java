// Stand-in for the Digits phone sign-in SDK (not served by any registry). authenticate() asks for the
// phone number in a plain dialog on the activity in front and trusts it: nothing is checked with a
// server. The session made for the number is kept in the app's preferences, so it outlives a restart.
package com.digits.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.security.SecureRandom;

public class Digits {
    private static Digits instance;
    private final Application application;
    private final TwitterAuthConfig authConfig;
    private final SessionManager sessionManager;
    private Activity currentActivity;

    private Digits(Application application, TwitterAuthConfig authConfig) {
        this.application = application;
        this.authConfig = authConfig;
        this.sessionManager = new SessionManager(application.getSharedPreferences("digits_session", Context.MODE_PRIVATE));
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { currentActivity = activity; }
            public void onActivityPaused(Activity activity) { if (currentActivity == activity) currentActivity = null; }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Sets the kit up once for the application; later calls for it keep the first set-up. */
    public static synchronized void initialize(Application application, TwitterAuthConfig authConfig) {
        if (instance == null || instance.application != application) {
            instance = new Digits(application, authConfig);
        }
    }

    public static Digits getInstance() {
        return instance;
    }

    public static SessionManager getSessionManager() {
        return instance.sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public static void authenticate(final DigitsAuthConfig config) {
        final Activity activity = instance.currentActivity;
        if (activity == null) {
            config.authCallback.failure(new DigitsException("No activity to ask for the phone number"));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final EditText number = new EditText(activity);
                number.setInputType(InputType.TYPE_CLASS_PHONE);
                number.setHint("Phone number");
                new AlertDialog.Builder(activity)
                        .setTitle("Verify your phone number")
                        .setView(number)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String phoneNumber = number.getText().toString().trim();
                                if (phoneNumber.isEmpty()) {
                                    config.authCallback.failure(new DigitsException("No phone number entered"));
                                } else {
                                    config.authCallback.success(instance.sessionManager.newSession(phoneNumber), phoneNumber);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    public static class SessionManager {
        private final SharedPreferences prefs;
        private final SecureRandom random = new SecureRandom();

        SessionManager(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public DigitsSession getActiveSession() {
            String phoneNumber = prefs.getString("phone_number", null);
            if (phoneNumber == null) {
                return null;
            }
            return new DigitsSession(prefs.getLong("id", 0), phoneNumber,
                    new TwitterAuthToken(prefs.getString("token", null), prefs.getString("secret", null)));
        }

        /**
         * The token and secret are made on the device from random bytes. The real Digits kit gets
         * them from its own service after the number is confirmed, so that service does not know
         * these credentials.
         */
        DigitsSession newSession(String phoneNumber) {
            long id = random.nextLong() & Long.MAX_VALUE;
            String token = phoneNumber.replaceAll("[^0-9]", "") + "-" + randomHex();
            String secret = randomHex();
            prefs.edit().putString("phone_number", phoneNumber).putLong("id", id)
                    .putString("token", token).putString("secret", secret).commit();
            return getActiveSession();
        }

        private String randomHex() {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
    }
}
