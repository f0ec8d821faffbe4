/*
 * Holds the app's one XMPP connection and HTTP API wrapper as shared static state, and runs
 * sign-in and the sync after login. setupConnection checks the network, the sign-in state and the
 * stored jabber id, then setupConnectionPrivate builds a configured connection if needed,
 * connects, logs in and calls do_successfull_loggedin. On a background task, that step either asks
 * for first-login data, pushes the profile and requests a nick, or resends pending messages and
 * acks. IQ requests go through sendIqWithResponseCallback, which reconnects and retries once. Each
 * newly built connection gets IQ providers, request handlers, a presence listener and a connection
 * listener through setup_contacts_iq_handler.
 */
package com.misaria.chappy.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.cache.ConnectionStatus;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageAck;
import com.misaria.chappy.database.DB_MessageAckDao;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.iq_request_handler.MyActionDataIqHandler;
import com.misaria.chappy.exmpp.iq_request_handler.MyContactsIqRequestHandler;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.exmpp.pktsenders.MyChatMessageSender;
import com.misaria.chappy.exmpp.providers.ActionDataProvider;
import com.misaria.chappy.exmpp.providers.ContactProvider;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.model.UploadResult;
import com.misaria.chappy.model.User;
import com.misaria.chappy.service.ApiService;
import com.misaria.chappy.tasks.ApplicationConfigTask;
import com.misaria.chappy.tasks.MessageAckTask;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public class Factory {
    /**
     * Starts with a null auth token; createApiService swaps in a fresh wrapper built the same way.
     */
    public static myHttpApiService apiService = new myHttpApiService(null);
    /**
     * The initial connection object has no usable configuration. setupConnectionPrivate replaces
     * it with a configured one when the configuration or its username is missing, so every other
     * method reads this field at call time rather than keeping a reference.
     */
    public static AbstractXMPPConnection mXmppConnection = new XMPPTCPConnection(null);
    private static final String TAG = "Factory:";

    public static void initiate() {
    }

    /**
     * Replaces the shared wrapper, so callers holding the old instance keep using the old Retrofit
     * service.
     */
    public static void createApiService() {
        apiService = new myHttpApiService(null);
    }

    /**
     * All three conditions must hold or nothing happens: the device has a network, the connection
     * is not already both authenticated and connected, and a jabber id is stored. Connecting and
     * logging in run synchronously on the calling thread. In this class it is called from inside
     * background tasks.
     */
    public static void setupConnection() {
        if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED
                && !signed_in()
                && APP_CONFIG.my_jabber_id != null) {
            String app_user_jabber_id = APP_CONFIG.my_jabber_id;
            String auth_token = APP_CONFIG.my_user_auth_token;
            Factory.setupConnectionPrivate(app_user_jabber_id, auth_token);
        }
    }

    public static void disConnect() {
        // The connection object is kept, so a later setupConnectionPrivate sees its username and
        // reconnects with the same configuration instead of building a new one.
        mXmppConnection.disconnect();
    }

    public static Roster getRoster() {
        // The roster is bound to the current connection instance. A roster fetched before
        // setupConnectionConfig replaces the connection still refers to the old one.
        return Roster.getInstanceFor(mXmppConnection);
    }

    /**
     * Builds a TLS-required configuration using the jabber id as username and the auth token as
     * password. Initial presence is sent only if the app is in the foreground at build time. The
     * new connection replaces the shared one, and the handlers and listeners are then registered
     * on it. They attach to the instance, so this order matters. The last log runs before connect,
     * so getUser has nothing to report yet.
     */
    public static void setupConnectionConfig(String USER_JABBER_ID, String USER_TOKEN) {
        Log.d(TAG, "setupConnectionConfig: APP_CONFIG.JABBER_HOST->" + APP_CONFIG.JABBER_HOST);
        Log.d(TAG, "setupConnectionConfig: APP_CONFIG.JABBER_PORT->" + APP_CONFIG.JABBER_PORT);
        XMPPTCPConnectionConfiguration.Builder config_builder =
                XMPPTCPConnectionConfiguration.builder();
        config_builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config_builder.setUsernameAndPassword(USER_JABBER_ID, USER_TOKEN);
        config_builder.setServiceName("chat-service.example");
        config_builder.setHost(APP_CONFIG.JABBER_HOST);
        config_builder.setPort(APP_CONFIG.JABBER_PORT);
        config_builder.setDebuggerEnabled(true);
        config_builder.setResource(ApplicationConstant.JABBER_RESROUCE);
        config_builder.setSendPresence(Foreground.get().isForeground());
        Log.d(TAG, "setupConnectionConfig:" + USER_JABBER_ID);
        XMPPTCPConnectionConfiguration config = config_builder.build();
        mXmppConnection = new XMPPTCPConnection(config);
        // With this set, Smack answers an incoming IQ request that has no registered handler with
        // an error reply, so the sender is not left waiting.
        mXmppConnection.setReplyToUnknownIq(true);
        setup_contacts_iq_handler();
        Log.d(TAG, "setupConnectionConfig: mXmppConnection.getConfiguration().getUsername()->" + mXmppConnection.getConfiguration().getUsername());
        Log.d(TAG, "setupConnectionConfig: mXmppConnection.getUser()->" + mXmppConnection.getUser());
    }

    /**
     * An existing connection whose configuration already has a username is reused as is. A
     * different jabber id or token passed here then has no effect until the connection is rebuilt.
     */
    private static void setupConnectionPrivate(String USER_JABBER_ID, String USER_TOKEN) {
        if (mXmppConnection.getConfiguration() == null ||
                mXmppConnection.getConfiguration().getUsername() == null) {
            setupConnectionConfig(USER_JABBER_ID, USER_TOKEN);
        }
        try {
            Log.i("XMPPClient", "Logged in as " + USER_JABBER_ID);
            Log.i("XMPPClient", "Logged in as " + mXmppConnection.getUser());
            Log.i("XMPPClient", "[SettingsDialog] Connected to " + mXmppConnection.getHost());
            // connect comes first; login is skipped when the connection is already authenticated,
            // for example after a resumed session.
            mXmppConnection.connect();

            if (!mXmppConnection.isAuthenticated()) {
                mXmppConnection.login();
            }
            Log.i("XMPPClient", "Logged in as " + mXmppConnection.getUser());
            Log.i("XMPPClient", "[SettingsDialog] Connected to " + mXmppConnection.getHost());
            // Success returns here, so the disconnected report below runs only after one of the
            // caught exceptions.
            Factory.do_successfull_loggedin();
            return;
        } catch (XMPPException ex) {
            Log.e("XMPPClient1", "[SettingsDialog1] Failed to connect to " + mXmppConnection.getHost());
            Log.e("XMPPClient1", ex.toString());
        } catch (SmackException.NotConnectedException ex) {
            Log.e("XMPPClient1", "[SettingsDialog2] Failed to connect to " + mXmppConnection.getHost());
            Log.e("XMPPClient2", ex.toString());
        } catch (SmackException ex) {
            Log.e("XMPPClient3", "[SettingsDialog3] Failed to connect to " + mXmppConnection.getHost());
            Log.e("XMPPClient3", ex.toString());
        } catch (IOException ex) {
            Log.e("XMPPClient4", "[SettingsDialog4] Failed to connect to " + mXmppConnection.getHost());
            Log.e("XMPPClient4", ex.toString());
        }

        // After a caught failure the state is checked again, and disconnected is reported only if
        // the connection is not fully signed in.
        if (!Factory.signed_in())
            ConnectionStatus.getInstance().XMPP_DISCONNECTED();
    }

    public static void do_successfull_loggedin() {

        // Runs on an AsyncTask because the branches below read the database and start further
        // network sends.
        AsyncTask<Void, Void, Void> do_login_publish_task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Connected is published only if both checks in signed_in pass at the moment the
                // task runs.
                if (Factory.signed_in()) {
                    ConnectionStatus.getInstance().XMPP_CONNECTED();
                }
                DB_User self = APP_CONFIG.getSelf();
                Log.d(TAG, "do_successfull_loggedin: self.getId() is null ->" + (self.getId() == null));
                // A self user without a database id is taken as not yet stored, and nothing
                // further is done.
                if (self.getId() != null) {
                    // On the first login that fetches first-login data, the profile is pushed and
                    // a nick requested instead of the pending-item sync. The sync runs on later
                    // logins, once the fetched flag is stored.
                    if (getFirstLoginData()) {
                        updateProfileInfo(self);
                        getNewNick();
                    } else
                        do_successfull_loggedin_sync();
                }
                return null;
            }
        };
        do_login_publish_task.execute();
    }

    /**
     * Pending messages are queued before acks. Each ack is sent by its own MessageAckTask, so the
     * order in which acks actually finish is not fixed by this order.
     */
    public static void do_successfull_loggedin_sync() {
        sendUndelieveredMsgs();
        sendMessageDeletionAck();
        sendDelieveryMessageAck();
        sendSeenMsgAck();

    }

    /**
     * Selects stored messages flagged Needs_push and sends each through MyChatMessageSender. The
     * connection is checked once before the loop, and nothing here clears the flag.
     */
    private static void sendUndelieveredMsgs() {
        List<DB_Message> dbMessages = DBHelper.getDaoSession().getDB_MessageDao()
                .queryBuilder().where(DB_MessageDao.Properties.Needs_push.eq(true)).list();
        if (!dbMessages.isEmpty()) {
            if (!signed_in())
                setupConnection();
            for (DB_Message dbMessage : dbMessages) {
                MyChatMessageSender.sendMessageToServer(DBHelper.mContext, dbMessage);
            }
        }
    }

    /**
     * Rows with no Cid are sent as deletion acks (md_ack). Rows that have a Cid are handled by the
     * two methods below.
     */
    private static void sendMessageDeletionAck() {
        List<DB_MessageAck> messageAcks = DBHelper.getDaoSession().getDB_MessageAckDao()
                .queryBuilder()
                .where(DB_MessageAckDao.Properties.Cid.isNull())
                .list();
        if (!messageAcks.isEmpty()) {
            if (!signed_in())
                setupConnection();
            for (DB_MessageAck messageAck : messageAcks) {
                MessageAckTask messageAckTask = new MessageAckTask(messageAck
                        , MessageActionHandler.MSG_TYPE.md_ack);
                messageAckTask.execute();
            }
        }
    }


    /**
     * Rows with a Cid and Seen true become ack2. A row with a Cid, Seen true and DelieveryAck
     * false matches this query and the one in sendDelieveryMessageAck, so it gets both an ack1
     * task and an ack2 task. ack1 is queued first because of the call order in
     * do_successfull_loggedin_sync.
     */
    private static void sendSeenMsgAck() {
        List<DB_MessageAck> messageAcks = DBHelper.getDaoSession().getDB_MessageAckDao()
                .queryBuilder().where(
                        DB_MessageAckDao.Properties.Cid.isNotNull()
                        , DB_MessageAckDao.Properties.Seen.eq(true)
                )
                .list();
        if (!messageAcks.isEmpty()) {
            if (!signed_in())
                setupConnection();
            for (DB_MessageAck messageAck : messageAcks) {
                MessageAckTask messageAckTask = new MessageAckTask(messageAck
                        , MessageActionHandler.MSG_TYPE.ack2);
                messageAckTask.execute();
            }
        }
    }

    /**
     * Rows with a Cid whose DelieveryAck is still false become ack1 tasks.
     */
    private static void sendDelieveryMessageAck() {
        List<DB_MessageAck> messageAcks = DBHelper.getDaoSession().getDB_MessageAckDao()
                .queryBuilder().where(
                        DB_MessageAckDao.Properties.Cid.isNotNull()
                        , DB_MessageAckDao.Properties.DelieveryAck.eq(false)
                )
                .list();
        if (!messageAcks.isEmpty()) {
            if (!signed_in()) {
                setupConnection();
            }
            for (DB_MessageAck messageAck : messageAcks) {
                MessageAckTask messageAckTask = new MessageAckTask(messageAck
                        , MessageActionHandler.MSG_TYPE.ack1);
                messageAckTask.execute();
            }
        }
    }

    /**
     * Sends a set IQ carrying the user's name, status and, when usable, a picture URL. Success and
     * error both post CONTACT_UPDATED for the user, so listeners refresh either way. Any exception
     * while building the request is caught and printed, and no event is posted.
     */
    public static void updateProfileInfo(DB_User db_user) {
        try {
            Map<String, String> action_data = new HashMap<>();
            action_data.put("action_type", "jid_info");
            action_data.put("name", db_user.getName());
            action_data.put("status", db_user.getStatus());
            final String pic_url = db_user.getPic_url();
            Log.v(TAG, "updateProfileInfo: pic_url->" + pic_url);
            if ((pic_url != null) && (pic_url.startsWith("http"))) {
                action_data.put("pic_url", pic_url);
            }
            Log.v(TAG, "updateProfileInfo: action_data" + action_data.toString());
            MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS,
                    action_data);

            msg.setType(IQ.Type.set);
            final String user_id = db_user.getUser_id();
            msg.setTo(user_id);
            // When the user is the app's own account, the IQ is redirected to
            // ApplicationConstant.JABBER_TO instead of the user's own jid.
            if (APP_CONFIG.my_jabber_id.equals(user_id))
                msg.setTo(ApplicationConstant.JABBER_TO);
            StanzaListener callback = new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    Log.d(TAG, "processPacket: set_jid_info success -->" + APP_CONFIG.getSelf().getNick());
                    EventBus.getDefault()
                            .post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, user_id));
                }
            };
            ExceptionCallback ExceptionCallback = new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    Log.e(TAG, "processException2: " + exception.getMessage());
                    EventBus.getDefault()
                            .post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, user_id));
                }
            };
            sendIqWithResponseCallback(msg, callback, ExceptionCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends on an AsyncTask. Replies arrive later through Smack calling callback or
     * ExceptionCallback, not through this method. If the first send throws and the device is
     * offline, the error callback gets "Not connected". Otherwise setupConnection runs
     * synchronously, which does nothing if already signed in, and the send is tried exactly once
     * more.
     */
    public static void sendIqWithResponseCallback(final IQ iqRequest,
                                                  final StanzaListener callback,
                                                  final ExceptionCallback
                                                          ExceptionCallback) {
        AsyncTask<Void, Void, Void> Task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    mXmppConnection
                            .sendIqWithResponseCallback(iqRequest,
                                    callback, ExceptionCallback);

                } catch (Exception e) {
                    Log.d(TAG, "sendIqWithResponseCallback: Exception->" + e.getLocalizedMessage());
                    Log.d(TAG, "sendIqWithResponseCallback: Exception->" + e.getMessage());
                    Log.d(TAG, "sendIqWithResponseCallback: mXmppConnection.getUser()->" + mXmppConnection.getUser());
                    Log.d(TAG, "sendIqWithResponseCallback: NotConnected");

                    Log.d(TAG, "sendIqWithResponseCallback: ->trying to login before sending pkt ->" +
                            APP_CONFIG.my_jabber_id +
                            " network is->" + NetworkUtil.CURRENT_NETWORK_STATE);
                    // Reconnecting is pointless without a network, so the failure goes straight to
                    // the caller's error callback.
                    if (NetworkUtil.CURRENT_NETWORK_STATE == NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
                        ExceptionCallback.processException(new Exception("Not connected"));
                    } else {
                        // reconnect and retry once
                        Factory.setupConnection();
                        try {
                            // Reads the shared field again, because setupConnection may have
                            // replaced it with a newly built connection.
                            mXmppConnection
                                    .sendIqWithResponseCallback(iqRequest,
                                            callback, ExceptionCallback);
                        } catch (Exception e2) {
                            ExceptionCallback.processException(e2);
                        }
                    }
                }
                return null;
            }
        };
        Task.execute();
    }

    /**
     * Returns true when it has just sent the first-login request, which happens only while the
     * stored flag is false. It returns false once the flag is true. The result means the request
     * was sent, not that it succeeded. The flag becomes true only in the success callback, so a
     * failed request is sent again at the next login.
     */
    public static boolean getFirstLoginData() {
        boolean first_login_data_fetched = DBHelper.getPrefBoolean(SHARED_PREF_KEYS.FIRST_LOGIN_DATA_FETCHED.toString(), false);
        if (!first_login_data_fetched) {
            Log.d(TAG, "getFirstLoginData: ");
            Map<String, String> action_data = new HashMap<>();
            action_data.put("action_type", "get_data_first_login");
            MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS,
                    action_data);
            msg.setTo(ApplicationConstant.JABBER_TO);
            StanzaListener callback2 = new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    Log.d(TAG, "processPacket: get_data_first_login");
                    // Persisting the flag here is what moves later logins onto the sync branch of
                    // do_successfull_loggedin.
                    DBHelper.savePref(SHARED_PREF_KEYS.FIRST_LOGIN_DATA_FETCHED.toString(), true);

                }
            };
            ExceptionCallback ExceptionCallback2 = new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    Log.e(TAG, "processException1: " + exception.getMessage());
                    DBHelper.savePref(SHARED_PREF_KEYS.FIRST_LOGIN_DATA_FETCHED.toString(), false);
                }
            };
            sendIqWithResponseCallback(msg, callback2, ExceptionCallback2);
            return true;
        }
        return false;

    }



    /**
     * Asks the server for a nick derived from the first word of the user's name. For example, "
     * Ada Lovelace" trims to "Ada Lovelace" and sends "Ada". A blank name falls back to
     * ApplicationConstant.APP_NAME. The reply's new_nick is stored on the self user and announced
     * with CONTACT_UPDATED.
     */
    private static void getNewNick() {
        DB_User selfUser = APP_CONFIG.getSelf();
        String name = selfUser.getName();
        name = name.trim();
        if (name.isEmpty())
            name = ApplicationConstant.APP_NAME;
        Log.d(TAG, "getNewNick: name->" + name);
        Log.d(TAG, "getNewNick: storedName->" + selfUser.getName());
        Log.d(TAG, "getNewNick: DisplayName->" + selfUser.getDisplay_name());

        // After trim the first element is the first word. Extra spaces between words only create
        // empty later elements, which are ignored.
        String names[] = name.split(" ");
        Map<String, String> action_data = new HashMap<>();
        action_data.put("action_type", "set_nick");
        action_data.put("name", names[0]);
        Log.d(TAG, "getNewNick: ->" + action_data.toString());
        MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS,
                action_data);
        msg.setTo(ApplicationConstant.JABBER_TO);
        StanzaListener callback2 = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Log.d(TAG, "processPacket: set_nick");
                // The cast relies on replies in the ACTION_DATA namespace being parsed by the
                // ActionDataProvider registered in setup_contacts_iq_handler.
                final ActionDataIq actionDataIq = (ActionDataIq) packet;
                Bundle bundle = actionDataIq.getData();
                final String new_nick = bundle.getString("new_nick");
                Log.d(TAG, "processPacket: " + bundle.toString());
                DB_User selfUser = APP_CONFIG.getSelf();
                selfUser .setNick(new_nick);
                // The new nick is written to the stored user row first. selfId is then reset
                // before getSelf is read again for the log and the event.
                DBHelper.getDaoSession().getDB_UserDao().update(selfUser );
                APP_CONFIG.selfId=0L;
                Log.d(TAG, "processPacket: APP_CONFIG.getSelf().getNick()->"
                        + APP_CONFIG.getSelf().getNick());

                EventBus.getDefault()
                        .post(new MyEventBusMessage(
                                MyEventBusMessage.event_type.CONTACT_UPDATED,
                                APP_CONFIG.getSelf().getUser_id())
                                );
            }
        };
        ExceptionCallback ExceptionCallback2 = new ExceptionCallback() {
            @Override
            public void processException(Exception exception) {
                Log.e(TAG, "processException1: " + exception.getMessage());
            }
        };
        sendIqWithResponseCallback(msg, callback2, ExceptionCallback2);
    }

    public static boolean signed_in() {
        // Both checks are required, because a connection can be connected but not yet logged in.
        return mXmppConnection.isAuthenticated() && mXmppConnection.isConnected();
    }

    /**
     * The providers go into Smack's static ProviderManager and affect parsing on every connection.
     * The request handlers and listeners attach only to the current instance. This runs every time
     * setupConnectionConfig builds a connection, so the providers are registered again each time.
     */
    private static void setup_contacts_iq_handler() {
        ProviderManager.addIQProvider("query", myNS.CONTACTS.NS, new ContactProvider());
        ProviderManager.addIQProvider("query", myNS.ACTION_DATA.NS, new ActionDataProvider());
        // Maps the slot element of the upload-slot namespace onto ActionDataProvider so that slot
        // replies can be parsed.
        ProviderManager.addIQProvider("slot", myNS.UPLOAD_SLOT_REQUEST.NS, new ActionDataProvider("slot"));
        MyContactsIqRequestHandler myContactsIqRequestHandler = new MyContactsIqRequestHandler(myNS.CONTACTS);
        mXmppConnection.registerIQRequestHandler(myContactsIqRequestHandler);
        MyActionDataIqHandler myActionDataIqHandler = new MyActionDataIqHandler(myNS.ACTION_DATA);
        mXmppConnection.registerIQRequestHandler(myActionDataIqHandler);

        StanzaTypeFilter presenceFilter = new StanzaTypeFilter(Presence.class);
        // A sync listener, so presences are handled one at a time in arrival order on Smack's
        // thread.
        mXmppConnection.addSyncStanzaListener(
                new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

                        Presence presence = (Presence) packet;
                        Log.v(TAG, "Presence packet came :From:" + presence.getFrom()
                                + ",Type:" + presence.getType()
                                + ",To:" + presence.getTo());
                        // Presences from the user's own jid, such as other resources, are ignored; the
                        // sender is compared without its resource.
                        if (!APP_CONFIG.my_jabber_id.equals(XmppStringUtils.parseBareJid(presence.getFrom()))) {

                                // Only contacts already stored with a database id are handled. The
                                // first presence from a contact not yet marked registered marks
                                // it, saves that, and requests a details update.
                                DB_User dbUser = DatabaseUtil.instance.get_DB_User(presence.getFrom());
                                if (dbUser.getId() != null) {
                                    if (!dbUser.getRegistered()) {
                                        dbUser.setRegistered(true);
                                        DatabaseUtil.instance.updateUserDetails(presence.getFrom());
                                        DBHelper.getDaoSession().getDB_UserDao().updateInTx(dbUser);
                                    }
                                    // Only available and unavailable change the online state.
                                    // Other presence types, such as subscription requests, just
                                    // post the event below.
                                    switch (presence.getType()) {
                                        case available:
                                            DBHelper.dbUserOnline(dbUser);
                                            break;

                                        case unavailable:
                                            DBHelper.dbUserOffline(dbUser);
                                            break;
                                    }


                                    EventBus.getDefault()
                                            .post(
                                                    new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_CONNECTION,
                                                            presence.getFrom()));

                                }
                        }
                    }
                },
                presenceFilter);

        // Both close paths clear every online mark and report disconnected. Successful automatic
        // reconnection reports connected. The remaining callbacks only log.
        mXmppConnection.addConnectionListener(new ConnectionListener() {
            private static final String TAG = "ConnectionListener";

            @Override
            public void connected(XMPPConnection connection) {
                Log.i(TAG, "connected: connection.isAuthenticated()->" + connection.isAuthenticated());
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.i(TAG, "authenticated: connection.isConnected()->" + connection.isConnected());
            }

            @Override
            public void connectionClosed() {
                Log.i(TAG, "connectionClosed: ");
                DBHelper.dbUserOnlineClear();
                ConnectionStatus.getInstance().XMPP_DISCONNECTED();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.i(TAG, "connectionClosedOnError: " + e.getMessage());
                Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());
                DBHelper.dbUserOnlineClear();
                ConnectionStatus.getInstance().XMPP_DISCONNECTED();
            }

            @Override
            public void reconnectionSuccessful() {
                ConnectionStatus.getInstance().XMPP_CONNECTED();
                Log.i(TAG, "reconnectionSuccessful: ");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.i(TAG, "reconnectingIn: ");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.i(TAG, "reconnectionFailed: ");
            }
        });
    }

    public static void tryToSignIn() {
        // Starts ApplicationConfigTask only when the connection is not fully signed in. Otherwise
        // the call does nothing.
        if (!signed_in()) {
            ApplicationConfigTask mApplicationConfigTasks = new ApplicationConfigTask();
            mApplicationConfigTasks.execute((Void) null);
        }

    }

    /**
     * Implements ApiService by forwarding each call to a Retrofit-generated service. Every method
     * catches any exception and returns a fresh empty result object instead, so callers always get
     * a non-null result and must inspect its fields to tell a failure apart.
     */
    public static class myHttpApiService implements ApiService {
        public ApiService mApiService;
        private static final String TAG = "Factory: ApiService:";

        public myHttpApiService(final String authToken) {
            // The token is handed to RetrofitServiceGenerator. The shared instance is built with
            // null.
            mApiService = RetrofitServiceGenerator.createService(ApiService.class, authToken);
        }

        @Override
        public User registerUserDigitsTOken(JSONObject post) {
            User user;
            try {
                Log.d(TAG, "registering with data");
                Log.d(TAG, post.toString());
                // If the call throws, or returns a value whose toString fails during logging, the
                // catch replaces the result with an empty User.
                user = mApiService.registerUserDigitsTOken(post);
                Log.d(TAG, "registerUserDigitsTOken-1");
                Log.d(TAG, user.toString());
                Log.d(TAG, "registerUserDigitsTOken-2");
            } catch (Exception e) {
                Log.e(TAG, "registerUserDigitsTOken: " + e.getMessage());
                e.printStackTrace();
                Log.d(TAG, "registerUserDigitsTOken -> some error");
                user = new User();
            }
            return user;
        }

        /**
         * Forwards the four path segments and the file unchanged. Any failure turns into an empty
         * UploadResult.
         */
        @Override
        public UploadResult uploadFile(@Path("path_prefix") String path_prefix,
                                       @Path("user_dir") String user_dir,
                                       @Path("rand_dir") String rand_dir,
                                       @Path("file_name") String File_name,
                                       @Body TypedFile file) {
            UploadResult uploadResult;
            try {
                uploadResult = mApiService.uploadFile(path_prefix, user_dir, rand_dir, File_name, file);
            } catch (Exception e) {
                e.printStackTrace();
                uploadResult = new UploadResult();
            }
            return uploadResult;
        }

        @Override
        @PUT("/{put_url}")
        public UploadResult uploadFile(@Path("put_url")
                                               String put_url,
                                       @Body TypedFile file) {
            UploadResult uploadResult;
            try {
                uploadResult = mApiService.uploadFile(put_url, file);
            } catch (Exception e) {
                e.printStackTrace();
                uploadResult = new UploadResult();
            }
            return uploadResult;
        }
    }
}
