package com.misaria.chappy.cache;

import android.os.Handler;
import android.util.Log;

import com.misaria.chappy.actions.SyncActionHandler;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.NetworkUtil;
import com.misaria.chappy.util.SHARED_PREF_KEYS;

import de.greenrobot.event.EventBus;

/**
 * Singleton that tracks the XMPP connection state and broadcasts connect and disconnect events
 * only on a change of state.
 */
public class ConnectionStatus {

	/**
	 * Delay in milliseconds before a foreground disconnection is broadcast: 15000 ms is 15 s.
	 */
	public final long CHECK_DELAY = 15000;
	public final String TAG = ConnectionStatus.class.getName();
	private boolean mIsConnected = false;
	private Handler handler = new Handler(), reconnectionHandler= new Handler();
	private static ConnectionStatus mInstance;
	private Runnable check, reconnectionRunnable;

	public ConnectionStatus() {

	}

	public static ConnectionStatus getInstance() {
		if (mInstance == null) {
			new SyncActionHandler();
			mInstance = new ConnectionStatus();
		}
		return mInstance;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	public void XMPP_CONNECTED() {
		//this code checks that if we receive this event first time then we will broadcast that we are connected now
		//otherwise if we receive this event one more time then it can happen same user connected again so do not broadcast this event
		boolean broadcastCon = !mIsConnected;
		mIsConnected = true;
		// A disconnection still waiting for CHECK_DELAY is not broadcast once connected again.
		if (check != null) {
			handler.removeCallbacks(check);
		}
		Log.i(TAG, "XMPP_CONNECTED: ->" + broadcastCon);
		if (broadcastCon) {
			Log.i(TAG, "run: POSTING->XMPP_CONNECTED");
			EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.XMPP_CONNECTED));
		}
	}

	public void XMPP_DISCONNECTED() {
		// Nothing happens while Factory.signed_in() is still true.
		if (!Factory.signed_in()) {
			boolean broadcastDis = mIsConnected;
			mIsConnected = false;
			Log.i(TAG, "XMPP_DISCONNECTED: ->" + broadcastDis);
			// Cancel runnables queued by an earlier disconnect, so at most one retry and one
			// delayed broadcast are pending. A repeated disconnect keeps the pending broadcast.
			if (check != null && broadcastDis) {
				handler.removeCallbacks(check);
			}
			if (reconnectionRunnable != null) {
				reconnectionHandler.removeCallbacks(reconnectionRunnable);
			}

			//here come code save Last connection time
			DBHelper.savePref(SHARED_PREF_KEYS.LAST_CONNECTION_TIME.toString(), (System.currentTimeMillis()));

			EventBus.getDefault().post(new MyEventBusMessage(
					MyEventBusMessage.event_type.CONTACT_CONNECTION, "ALL"));
			// In the foreground, sign-in is retried after 2 s and the disconnection broadcast
			// waits CHECK_DELAY. In the background it is broadcast at once. Either way it is
			// broadcast only when the state changed.
			if(Foreground.get().isForeground()){
				//do below delay work
				reconnectionHandler.postDelayed(reconnectionRunnable=new Runnable() {
					@Override
					public void run() {
						//try to reconnect
						if(NetworkUtil.CURRENT_NETWORK_STATE!=NetworkUtil.NETWORK_STATE.NOT_CONNECTED && !Factory.signed_in()){
							//network is connected
							//xmpp is not authenticated
							Log.d(TAG, "XMPP_DISCONNECTED: trying to reconnect again");
							Factory.tryToSignIn();
						}
					}
				},2000);
				if (broadcastDis) {
					handler.postDelayed(check = new Runnable() {
						@Override
						public void run() {
							if (!mIsConnected) {
								postXmppDisconnection();
							}
						}
					}, CHECK_DELAY);
				}
			}
			else if (broadcastDis) {
				postXmppDisconnection();
			}
		}
	}
	private void postXmppDisconnection(){
		Log.i(TAG, "run: POSTING->XMPP_DISCONNECTED");
		EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.XMPP_DISCONNECTED));
	}

}
