/*
 * Opens the server connection on a sync_msgs action, then schedules a delayed disconnect if the
 * app is not in the foreground. The static Handler and Runnable are shared by every instance and
 * caller. Each call to disConnectAfterTimeout therefore cancels the previous pending disconnect
 * before it may post a new one.
 */
package com.misaria.chappy.actions;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.misaria.chappy.gcm.ConnectivityChangeReceiver;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;

public class SyncActionHandler
{

    private static final String TAG = "SyncActionHandler:";


    public void handle_action(String from, Bundle data)
    {
        ACTION_TYPE action_type = ACTION_TYPE.valueOf(data.getString("action_type", ""));
        switch (action_type)
        {
            case sync_msgs:
            {
                sync_msgs(from, data);
                break;
            }
        }
    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that initialises
     * this class.
     */
    private static Handler disconnectRunnableHandler = new Handler();
    private static Runnable disconnectRunnable;

    private void sync_msgs(String from, Bundle data)
    {
        Factory.setupConnection();
        disConnectAfterTimeout();
    }


    public static void disConnectAfterTimeout()
    {
        if (disconnectRunnable != null)
        {
            disconnectRunnableHandler.removeCallbacks(disconnectRunnable);
        }
        if (! Foreground.get().isForeground())
        {
            disconnectRunnableHandler.postDelayed(disconnectRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Background state is checked again when the delay ends, so an app that came
                    // to the foreground in the meantime stays connected.
                    if (Foreground.get().isBackground())
                    {
                        Log.d(TAG, "Application is background, ");
                        Factory.disConnect();
                    }
                }
            }, ConnectivityChangeReceiver.CONNECTION_BREAK_TIMEOUT);
        }
    }

    private enum ACTION_TYPE
    {
        sync_msgs,
    }
}
