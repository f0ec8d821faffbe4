/*
 * Before the app's own start-up, clears leftover static state by reflection and stops the previous
 * test's backend. It starts a new backend on free ports and writes its host, XMPP port and base
 * URL into the default preferences. Only then does MyApplication.onCreate run, after which the
 * XMPP connection and the API service are replaced.
 */
package com.misaria.pub;

import android.preference.PreferenceManager;

import com.misaria.chappy.util.Factory;

import java.lang.reflect.Field;
import java.util.Map;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import backend.ChatBackend;

/**
 * The app as its host starts it here: Robolectric picks this class for MyApplication. Before the
 * app starts, it starts a new chat backend stand-in and points the app's settings at it. Every
 * test starts the app as a new process would: what an earlier test left in the app's static state
 * is cleared first.
 */
public class TestMyApplication extends MyApplication {

    /**
     * Static, so it outlives one test in the same JVM, and the next onCreate can stop the old
     * server before starting another.
     */
    private static ChatBackend backend;

    public static ChatBackend backend() {
        return backend;
    }

    @Override
    public void onCreate() {
        freshProcess();
        try {
            if (backend != null) {
                backend.stop();
            }
            // Port 0 lets the system choose free ports, which xmppPort() and baseUrl() read back.
            backend = ChatBackend.start(0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, unlike apply, so the values are stored before
        // super.onCreate runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("JABBER_HOSTS", "127.0.0.1")
                .putInt("JABBER_PORT", backend().xmppPort())
                .putString("BASE_URL", backend().baseUrl())
                .commit();
        super.onCreate();
        // A connection that start-up signed in is closed before the field is replaced.
        if (Factory.signed_in()) {
            Factory.disConnect();
        }
        // The cast selects the XMPPTCPConnection constructor that takes a configuration object.
        Factory.mXmppConnection = new XMPPTCPConnection((XMPPTCPConnectionConfiguration) null);
        Factory.createApiService();
    }

    /**
     * Sets each listed static field to null, 0 or false, or empties its collection in place. A
     * renamed or missing field becomes an IllegalStateException that stops app start, so this list
     * must follow those classes. With EventBus's default instance cleared, the library builds a
     * new default bus on next use.
     */
    private static void freshProcess() {
        try {
            set("com.misaria.chappy.config.APP_CONFIG", "self", null);
            set("com.misaria.chappy.config.APP_CONFIG", "selfId", 0L);
            set("com.misaria.chappy.config.APP_VERSION", "self", null);
            set("com.misaria.chappy.config.APP_VERSION", "selfId", 0L);
            set("com.misaria.chappy.util.Foreground", "instance", null);
            set("com.misaria.chappy.util.Foreground", "goingForResult", false);
            set("com.misaria.chappy.cache.ConnectionStatus", "mInstance", null);
            set("com.misaria.chappy.cache.APP_CACHE", "lastMsgQuery", null);
            set("com.misaria.chappy.cache.APP_CACHE", "mAllConversationUsers", null);
            ((Map<?, ?>) get("com.misaria.chappy.cache.APP_CACHE", "mConversationLastMsgs")).clear();
            ((Map<?, ?>) get("com.misaria.chappy.cache.APP_CACHE", "profilePicsUploading")).clear();
            ((Map<?, ?>) get("com.misaria.chappy.cache.LocalBitmapContainer", "myBitmaps")).clear();
            ((java.util.List<?>) get("com.misaria.chappy.util.DBHelper", "onlineDbUsers")).clear();
            ((Map<?, ?>) get("com.misaria.chappy.tasks.DownloadImageTask", "currentlyDownloadingMessageIdStatus")).clear();
            set("de.greenrobot.event.EventBus", "defaultInstance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setAccessible lets private fields be read and written. The null target used by get and set
     * works only for static fields.
     */
    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String className, String name) throws ReflectiveOperationException {
        return field(className, name).get(null);
    }

    private static void set(String className, String name, Object value) throws ReflectiveOperationException {
        field(className, name).set(null, value);
    }
}
