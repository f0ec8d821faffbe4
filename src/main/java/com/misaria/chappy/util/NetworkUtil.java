/*
 * Keeps the app-wide network state in a static field. Each call to setConnectivityStatus refreshes
 * it from the system's active network and posts a connected or disconnected event on the default
 * EventBus. getConnectivityStatusString turns the stored state into a user-facing message.
 */
package com.misaria.chappy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misaria.chappy.model.MyEventBusMessage;

import de.greenrobot.event.EventBus;

public class NetworkUtil {
    /**
     * Starts as NOT_CONNECTED until setConnectivityStatus has run once. Foreground reads it before
     * syncing.
     */
    public static NETWORK_STATE CURRENT_NETWORK_STATE = NETWORK_STATE.NOT_CONNECTED;

    public static void setConnectivityStatus(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork =
                cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // An active network that is neither wifi nor mobile (ethernet, VPN) counts as mobile.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                CURRENT_NETWORK_STATE = NETWORK_STATE.WIFI;
            else
                CURRENT_NETWORK_STATE = NETWORK_STATE.MOBILE;
            // Posted on every call that finds an active network, even when the state did not
            // change, so subscribers may get repeated connected events.
            EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.INTERNET_CONNECTED));
        } else {
            CURRENT_NETWORK_STATE = NETWORK_STATE.NOT_CONNECTED;
            EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.INTERNET_DISCONNECTED));
        }
    }

    public static String getConnectivityStatusString() {
        String status = null;
        switch (CURRENT_NETWORK_STATE) {
            case NOT_CONNECTED:
                status = "Internet unavailable";
                break;
            case MOBILE:
                status = "Mobile data enabled";
                break;
            case WIFI:
                status = "Wifi enabled";
                break;
        }
        return status;
    }

    public enum NETWORK_STATE {
        NOT_CONNECTED, MOBILE, WIFI
    }

}
