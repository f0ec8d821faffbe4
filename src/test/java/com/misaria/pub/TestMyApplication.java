package com.misaria.pub;

import android.preference.PreferenceManager;

import backend.ChatBackend;

/**
 * The app as its host starts it here: Robolectric picks this class for MyApplication. Before the
 * app starts, it starts the chat backend stand-in (once per run) and points the app's settings at it.
 */
public class TestMyApplication extends MyApplication {

    private static ChatBackend backend;

    public static synchronized ChatBackend backend() {
        if (backend == null) {
            try {
                backend = ChatBackend.start(0, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("JABBER_HOSTS", "127.0.0.1")
                .putInt("JABBER_PORT", backend().xmppPort())
                .putString("BASE_URL", backend().baseUrl())
                .commit();
        super.onCreate();
    }
}
