// Stand-in for Google Cloud Messaging's client (not served; no Play services here). Started with
// the GCM receive intent, it hands the message to the callbacks on a worker thread, as the client did:
// "from" goes to its own argument, message_type picks deleted/sent/send-error, the rest is the data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            public void run() {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString("from");
                data.remove("from");
                String type = data.getString("message_type");
                if ("deleted_messages".equals(type)) {
                    onDeletedMessages();
                } else if ("send_event".equals(type)) {
                    onMessageSent(data.getString("google.message_id"));
                } else if ("send_error".equals(type)) {
                    onSendError(data.getString("google.message_id"), data.getString("error"));
                } else {
                    onMessageReceived(from, data);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }
}
