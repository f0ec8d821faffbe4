/*
 * Reacts to network-change broadcasts by refreshing NetworkUtil's shared network state and then
 * acting on it. In the foreground it tries to sign in whenever a connection exists. In the
 * background it may show an unread-message notification and runs the post-login sync when
 * connected with a known jabber id. It then asks SyncActionHandler to disconnect after a timeout.
 */
package com.misaria.chappy.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.actions.SyncActionHandler;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.NetworkUtil;
import com.misaria.chappy.util.SHARED_PREF_KEYS;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

  private static final String TAG = "ConnectivityChangeRcvr";
  /**
   * 60 seconds in milliseconds; public and mutable.
   */
  public static int CONNECTION_BREAK_TIMEOUT = 60 * 1000;

  @Override
  public void onReceive(final Context c, Intent intent) {
    // Must run first: every later check reads NetworkUtil.CURRENT_NETWORK_STATE.
    NetworkUtil.setConnectivityStatus(c);
    Log.d(TAG, "onReceive: connectionType->" + NetworkUtil.CURRENT_NETWORK_STATE.name());

    if (Foreground.get().isForeground()) {
      if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
        Factory.tryToSignIn();
      }
    } else {
      Long currentTime = System.currentTimeMillis();
      // An unset preference reads as 0, which falls before the cutoff, so the notification is
      // shown; now at 4,000,000 ms gives a cutoff of 2,200,000, and a stored 3,000,000 skips it.
      Long PreviousForeGroundTime = DBHelper.getPrefLong(SHARED_PREF_KEYS.LAST_FOREGROUND_TIME.toString(), 0L);

      //Show Notification for unread messages after app is in background for 30 mins
      if (PreviousForeGroundTime < currentTime - DateUtils.MINUTE_IN_MILLIS * 30) {
        MessageActionHandler.showNotification();
      }

      if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED && APP_CONFIG.my_jabber_id != null) {
        Factory.do_successfull_loggedin_sync();
      }

      // Runs in the background case whatever the connectivity.
      SyncActionHandler.disConnectAfterTimeout();
    }



  }

  /**
   * Logs the action, component and each extra key with its value, or "no extras".
   */
  private void debugIntent(Intent intent) {
    Log.v(TAG, "action: " + intent.getAction());
    Log.v(TAG, "component: " + intent.getComponent());
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        Log.v(TAG, "key [" + key + "]: " +
                extras.get(key));
      }
    } else {
      Log.v(TAG, "no extras");
    }
  }
}
