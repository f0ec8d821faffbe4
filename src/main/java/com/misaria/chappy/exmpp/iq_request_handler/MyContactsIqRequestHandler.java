/*
 * Stores contact data the server pushes in a ContactIQ. For each User, it gets or creates the
 * DB_User by jabber id, keeps one DB_MobileUser row for that mobile number linked to the user,
 * rebuilds the user's comma-joined list of numbers, sets registration and visibility flags, and
 * saves it. A registered user triggers an UPDATE_CONTACT event; after the loop, if any was
 * registered, the conversation cache is reloaded and CONTACTS_UPDATED is posted. A result IQ is
 * prepared first and replaced by an internal-server-error reply if any step throws.
 */
package com.misaria.chappy.exmpp.iq_request_handler;

import android.util.Log;

import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_MobileUser;
import com.misaria.chappy.database.DB_MobileUserDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.exmpp.MyIqRequestHandler;
import com.misaria.chappy.exmpp.iq.ContactIQ;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.exmpp.providers.ContactProvider;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.model.User;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;

public class MyContactsIqRequestHandler extends MyIqRequestHandler{

    private static final String TAG = "ContactsIqHandler";

    public MyContactsIqRequestHandler(myNS.NS ns) {
        this(ns.ElementName, ns.NS, ns.QueryType, IQRequestHandler.Mode.async);
    }

    public MyContactsIqRequestHandler( String element, String namespace,IQ.Type iqType, Mode mode) {
        super(element, namespace, iqType, mode);
    }

    public static void registerAsHandler(AbstractXMPPConnection mXmppConnection) {

        // The provider must be added before contact IQs arrive, so incoming packets are parsed
        // into ContactIQ objects that handleIQRequest can cast.
        ProviderManager.addIQProvider("query", myNS.CONTACTS.NS, new ContactProvider());
        MyContactsIqRequestHandler instance = new MyContactsIqRequestHandler( myNS.CONTACTS);
        mXmppConnection.registerIQRequestHandler(instance);
    }

    @Override
    public IQ handleIQRequest(IQ iqRequest) {

        // Built before the work starts so that the catch can replace it with an error.
        IQ response = IQ.createResultIQ(iqRequest);

        try {
            ContactIQ contactIQ = ((ContactIQ) iqRequest);

            DB_MobileUserDao mobileUserDao = DBHelper.getDaoSession().getDB_MobileUserDao();
            DB_UserDao dbUserDao = DBHelper.getDaoSession().getDB_UserDao();

            // Records whether any registered contact came in, which decides the cache reload after
            // the loop.
            boolean anyRegisteredUser = false;
            for (User user : contactIQ.getUsers()) {
                // A User with a null jabber id throws at the equals call, which ends the loop and
                // sends the error reply.
                Log.i(TAG, "user:" + user.id + "->" + user.mobile + "->" + user.jabber_id + " isregitered->" + user.is_registered + " " + user.jabber_id.equals(APP_CONFIG.my_jabber_id));
                boolean isSelf = false;

                // A registered contact gets a conversation, but the user's own account never does.
                boolean createConversation = user.is_registered;
                if (user.jabber_id.equals(APP_CONFIG.my_jabber_id)) {
                    createConversation = false;
                    isSelf = true;
                }

                DB_User db_user = DatabaseUtil.instance.getORCreateDBUser(user.jabber_id, false, createConversation);

                List<DB_MobileUser> mobileUserList = mobileUserDao.queryBuilder()
                        .where(DB_MobileUserDao.Properties.Mobile.eq(user.mobile))
                        .build().list();


                // More than one row for one number: all are deleted and the list cleared, so a
                // fresh row is built below; two duplicates become zero, then one new row.
                if (mobileUserList.size() > 1) {
                    Log.e(TAG, "handleIQRequest: mobileUserList size " + mobileUserList.size());

                    for (DB_MobileUser mobileUser : mobileUserList) {
                        Log.w(TAG, "handleIQRequest: mobileUser1.getMobile_id()->" + mobileUser.getMobile_id());
                        Log.w(TAG, "handleIQRequest: mobileUser->" + mobileUser.getLocal_name());
                        Log.w(TAG, "handleIQRequest: mobileUser->" + mobileUser.getMobile());

                        mobileUser.delete();
                    }

                    mobileUserList.clear();
                }

                DB_MobileUser mobileUser;
                // Zero matches gives a new row; exactly one is reused, keeping any local name it
                // already had.
                if (mobileUserList.size() == 0) {
                    mobileUser = new DB_MobileUser();
                } else {
                    mobileUser = mobileUserList.get(0);
                }

                mobileUser.setMobile_id(user.id);
                mobileUser.setMobile(user.mobile);
                mobileUser.setDbuser_id(db_user.getId());

                // The returned row id is stored back so the object carries its key.
                long id = mobileUserDao.insertOrReplace(mobileUser);
                mobileUser.setId(id);


                // Reset so the list is read from the database again and includes the row just
                // saved.
                db_user.resetDB_MobileUserList();
                List<DB_MobileUser> mobileUsers = db_user.getDB_MobileUserList();
                String mobileStr = "";
                for (DB_MobileUser mobileUser1 : mobileUsers) {
                    // The leading comma makes only whole entries match: with mobileStr "123,45,"
                    // checking "23" searches ",123,45," for ",23,", finds nothing, and appends it.
                    if (!("," + mobileStr).contains("," + mobileUser1.getMobile() + ",")) {
                        mobileStr = mobileStr + mobileUser1.getMobile() + ",";
                    }
                }
                // Drops the trailing separator, so "123,45," becomes "123,45"; a user with no rows
                // keeps "".
                while (mobileStr.endsWith(",")) {
                    mobileStr = mobileStr.substring(0, mobileStr.length() - ",".length());
                }

                db_user.setMobile(mobileStr);
                // The own account is always marked registered but is neither updated nor shown in
                // the main list.
                if (isSelf) {

                    db_user.setRegistered(true);
                    db_user.setNeed_to_update(false);
                    db_user.setShow_in_main_list(false);
                } else {
                    db_user.setRegistered(user.is_registered);
                    db_user.setNeed_to_update(user.is_registered);
                    db_user.setShow_in_main_list(user.is_registered);
                    // A row found in the database may hold a local name, which then becomes the
                    // display name.
                    if (mobileUser.getLocal_name() != null) {
                        db_user.setDisplay_name(mobileUser.getLocal_name());
                    }
                }
                dbUserDao.updateInTx(db_user);


                if (user.is_registered) {
                    anyRegisteredUser = true;

                    // One event per registered contact, carrying that user's id.
                    EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.UPDATE_CONTACT, db_user.getUser_id()));
                }

            }

            // An empty list skips the reload and the summary event.
            if (contactIQ.getUsers().size() > 0) {

                final boolean finalAnyRegisteredUser = anyRegisteredUser;
                // run() is called directly, so this executes on the handler's thread before the
                // response is returned.
                new Runnable() {
                    @Override
                    public void run() {
                        if (finalAnyRegisteredUser) {
                            APP_CACHE.reloadVisibleConversationUsers();
                            EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACTS_UPDATED));
                        }
                    }
                }.run();
            }


        } catch (Exception e) {
            Log.e(TAG, "handleIQRequest: " + e.getLocalizedMessage());
            // The contacts were not all stored, so the server is not told they were.
            response = IQ.createErrorResponse(iqRequest, new XMPPError(XMPPError.Condition.internal_server_error));
        }

        return response;

    }

}
