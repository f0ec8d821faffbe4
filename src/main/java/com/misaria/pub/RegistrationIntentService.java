/*
 * Fetches the push token for this app instance and registers it with the chat server through an
 * XMPP IQ packet. onHandleIntent loads preferences and the InstanceID, then starts an AsyncTask
 * that fetches the token on a background thread. The task sends the token only when it differs
 * from the last acknowledged token or the last send was not confirmed. The server's reply or a
 * failure updates the stored token, sent flag and verification time in default shared preferences.
 * An IOException during the fetch, while signed in, schedules a retry.
 */
package com.misaria.pub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.util.Factory;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public static final String PUSH_SERVICE = "gcm";

    /**
     * Preference keys shared by resetGcmToken, the task and the send callbacks. GCM_TOKEN holds
     * the last token the server acknowledged, not just the last one fetched.
     */
    public static final String GCM_LAST_VERIFIED_TIME = "GCM_LAST_VERIFIED_TIME";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String GCM_TOKEN = "gcmToken";


    private String mToken = "-";
    private SharedPreferences mSharedPreferences;
    private InstanceID mInstanceID;

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Zeroes the verification time and clears the sent flag, which forces the next run to send the
     * token even if it equals the stored one.
     */
    public static void resetGcmToken(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putLong(GCM_LAST_VERIFIED_TIME, 0).apply();
        mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Make a call to Instance API
        Log.v(TAG, "GCM Registration Token present: " + (mToken != null));

        // Both fields must be set before getPushToken, because the task reads them on its worker
        // thread.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mInstanceID = InstanceID.getInstance(getApplicationContext());
        getPushToken();
    }

    private void getPushToken() {
        new getPushTokenTask().execute();
    }

    /**
     * Sends the push token to the chat server.
     */
    private void sendRegistrationToServer() {
        Log.d(TAG, "sendRegistrationToServer: " + "sendRegistrationToServer");
        Map<String, String> map = new HashMap<>();
        map.put("push_token", mToken);
        map.put("push_service", PUSH_SERVICE);

        MyXmppIqPacket msg = new MyXmppIqPacket(myNS.PUSH_TOKEN.NS, myNS.PUSH_TOKEN.ElementName, map);
        msg.setType(IQ.Type.set);
        msg.setTo("xmpp.example");

        StanzaListener callback = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // Only a server reply stores the token and marks it sent, with the current time as
                // the verification time.
                mSharedPreferences.edit().putString(GCM_TOKEN, mToken).apply();
                mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                mSharedPreferences.edit().putLong(GCM_LAST_VERIFIED_TIME, System.currentTimeMillis()).apply();
            }
        };
        ExceptionCallback exceptionCallback = new ExceptionCallback() {
            @Override
            public void processException(Exception exception) {
                // A failed send leaves the stored token unchanged and clears the sent flag, so the
                // next run sends again.
                mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
            }
        };
        Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);
    }


    public class getPushTokenTask extends AsyncTask<Void, Void, Boolean> {

        getPushTokenTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mSharedPreferences.getLong(GCM_LAST_VERIFIED_TIME, 0);

                // A blocking network call, which is why it runs in doInBackground. An IOException
                // skips the send and reports failure.
                mToken = mInstanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);

                Log.v(TAG, "GCM Registration Token received: " + (mToken != null));
                String previousPushToken = mSharedPreferences.getString(GCM_TOKEN, null);
                boolean pushTokenSend2Server = mSharedPreferences.getBoolean(SENT_TOKEN_TO_SERVER, false);
                Log.v(TAG, "previousPushToken present:" + (previousPushToken != null));
                Log.v(TAG, "Equal:" + mToken.equals(previousPushToken));
                Log.v(TAG, "pushTokenSend2Server:" + pushTokenSend2Server);
                Log.v(TAG, "APP_CONFIG.my_user_id:" + APP_CONFIG.my_user_id);
                Log.v(TAG, "doInBackground: ((!mToken.equals(previousPushToken)) || pushTokenSend2Server == false)->" + ((!mToken.equals(previousPushToken)) || pushTokenSend2Server == false));
                Log.v(TAG, "doInBackground: (APP_CONFIG.my_user_id != null)->" + (APP_CONFIG.my_user_id != null));
                // Sends when the token is new or the last send is unconfirmed, and only when a
                // jabber id is known. For example, the same token with SENT_TOKEN_TO_SERVER true
                // sends nothing, but after resetGcmToken the same token is sent again.
                if ((!mToken.equals(previousPushToken) || !pushTokenSend2Server) && APP_CONFIG.my_jabber_id != null)
                    sendRegistrationToServer();

            } catch (IOException e) {
                e.printStackTrace();
                // Clearing the flag makes a later run resend the token, even if the fetched token
                // then matches the stored one.
                mSharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // False comes only from an IOException during the fetch. A retry is scheduled only
            // while signed in, and each failed retry schedules another one.
            if (!success) {
                if (Factory.signed_in()) {
                    final Timer retryTimer = new Timer();
                    retryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // One retry per timer, so its thread ends here.
                            retryTimer.cancel();
                            getPushToken();
                        }
                    }, 5000);
                }
            }
        }
    }
}
