/*
 * Receives push messages from the messaging service and logs their contents. Messages not sent to
 * a topic are passed to ActionDataUtil, with the sender taken from the bundle. The other callbacks
 * only log after calling the superclass.
 */
package com.misaria.pub;

import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.util.ActionDataUtil;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

public class MyGcmListenerService extends GcmListenerService {

    public static final int MESSAGE_NOTIFICATION_ID = 435345;
    private static final String TAG = "MyGcmListenerService";

    public MyGcmListenerService() {
        Log.d(TAG, "MyGcmListenerService: ");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages: ");
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.d(TAG, "onMessageSent: ");
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
        Log.d(TAG, "onSendError: ");
    }

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Log.d(TAG, "onMessageReceived: ------------------------------------------------");

        // A missing type or message falls back to NO_TYPE or NO_MESSAGE. Both values are only
        // logged.
        String type = bundle.getString("type", "NO_TYPE");
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // Values that are not strings, or are null, are logged as "-".
            Log.d(TAG, "key: " + key + "  value: " + bundle.getString(key, "-"));
        }
        Log.d(TAG, "type: " + type);
        String message = bundle.getString("message", "NO_MESSAGE");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        // Added before the hand-over, so the receiver gets the bundle flagged as a push message.
        bundle.putBoolean("isPushMsg", true);
        // Messages sent to a topic, whose sender starts with /topics/, are only logged.
        if (!from.startsWith("/topics/"))
            ActionDataUtil.use(bundle.getString("sender"), bundle);

    }
}
