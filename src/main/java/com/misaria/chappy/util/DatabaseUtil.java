/*
 * Keeps local contact and topic rows in step with the server through the DAO session. Lookups go
 * through get_DB_User, which tries the JID cache table, then a query by user_id, and otherwise
 * returns an unsaved placeholder with a null id that callers insert via createDBUser.
 * updateUserDetails inserts the user if needed and shows them in the main list. For anyone but the
 * logged-in account, it then starts an AsyncTask that sends a jid_info IQ. The reply callback
 * rewrites the user's fields, group membership rows and flags, then posts CONTACT_UPDATED on the
 * EventBus.
 */
package com.misaria.chappy.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Group_User;
import com.misaria.chappy.database.DB_Group_UserDao;
import com.misaria.chappy.database.DB_Topic;
import com.misaria.chappy.database.DB_TopicDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.database.DB_UserJID;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.model.MyEventBusMessage;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class DatabaseUtil {

    /**
     * Shared instance, assigned in the static block below when the class loads.
     */
    public static DatabaseUtil instance = null;

    static {
        instance = new DatabaseUtil();
    }

    private static final String TAG = "DatabaseUtil";

    /**
     * Returns the topic with this name under cid, inserting one stamped with the current time if
     * none matches; a null or empty name returns null without touching the database, and when
     * several rows match the first one returned by the query wins.
     */
    public DB_Topic getDBTopic(long cid, String topicName){
        DB_Topic db_topic = null;
        if(topicName != null && !topicName.isEmpty()) {

            List<DB_Topic> list = DBHelper.getDaoSession().getDB_TopicDao().queryBuilder().where(
                    DB_TopicDao.Properties.Cid.eq(cid),
                    DB_TopicDao.Properties.Name.eq(topicName)
            ).list();

            if(list.isEmpty()){
                db_topic = new DB_Topic(null, topicName, new Date(), cid);
                // The entity was built with a null id, so the row id returned by the insert is
                // copied back onto it before returning.
                long db_topicId = DBHelper.getDaoSession().getDB_TopicDao().insertOrReplace(db_topic);
                db_topic.setId(db_topicId);
            } else {
                db_topic = list.get(0);
            }


        }
        return db_topic;
    }

    //if createConversation==true , the user is also made to appear in the main list
    public DB_User createDBUser(DB_User dbUser, boolean createConversation){
        DB_UserDao udao = DBHelper.getDaoSession().getDB_UserDao();
        long db_userId = udao.insert(dbUser);
        dbUser.setId(db_userId);
        return createConversation ? createUserConversation(dbUser) : dbUser;
    }

    public DB_User createUserConversation(DB_User dbUser) {

        /*
        * this will convert the user that has already been created into a conversation which will appear in
        * main list
        *
        * */

        Log.d("DatabaseUtil", "createUserConversation: dbUser->"+dbUser.getMobile()+"-->id is null->"+dbUser.getId());

        // Only a saved user (non-null id) who is not yet shown and is not the own account is
        // flipped; an unsaved user is returned unchanged because update() needs a row.
        if(dbUser.getId() != null && !dbUser.getShow_in_main_list() && !APP_CONFIG.isSelf(dbUser)){
            dbUser.setShow_in_main_list(true);
            dbUser.update();
        }

        return dbUser;
    }

    /**
     * An unknown JID yields an unsaved placeholder, which the other overload then inserts.
     */
    public void updateUserDetails(String user_id){

        DB_User dbUser = get_DB_User(user_id);
        updateUserDetails(dbUser);

    }

    public void updateUserDetails(DB_User dbUser) {

        // The insert must come first, since createUserConversation skips users whose id is still
        // null.
        if(dbUser.getId()==null){
            dbUser = createDBUser(dbUser, false);
        }

        // Users with an empty mobile who are not groups, and blocked users, are left out of the
        // main list.
        if((!dbUser.getMobile().isEmpty()||dbUser.getIs_group())&& !dbUser.getBlocked()){
            //this is a user,
            //so create a conversaion for them,
            //so that they appear in main list
            createUserConversation(dbUser);
        }

        // The own account is never fetched through this path; my_jabber_id must be set, since
        // equals is called on it.
        if(!APP_CONFIG.my_jabber_id.equals(dbUser.getUser_id())) {

            GetUserDetailsTask task = new GetUserDetailsTask(dbUser);
            task.execute((Void) null);
        }
    }


    /**
     * The background work only builds and sends the IQ; the reply is handled later in the stanza
     * callback, so the true returned by doInBackground says nothing about the outcome.
     */
    private class GetUserDetailsTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * Both callbacks below read and overwrite this same object.
         */
        private DB_User db_user = null;

        public GetUserDetailsTask( DB_User db_user) {

            this.db_user = db_user;

        }

        @Override
        protected Boolean doInBackground(Void... params) {


            Map<String, String> actionData = new HashMap<>();
            actionData.put("action_type", "jid_info");
            actionData.put("jid", db_user.getUser_id());
            // Sent as the strings "true" or "false"; the mobile must be non-null here.
            actionData.put("haveMobileNumber", "" + !db_user.getMobile().isEmpty());
            // Epoch milliseconds of the last refresh, so a placeholder user created with Date(0)
            // sends "0"; getLastActive must be non-null.
            actionData.put("lastUpdated", "" + db_user.getLastActive().getTime() );
            MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS, actionData);
            msg.setType(IQ.Type.get);
            msg.setTo(ApplicationConstant.JABBER_TO);

            StanzaListener callback = new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    Log.d(TAG, "processPacket: nick_info"+db_user.getUser_id());
                    Log.d(TAG, "processPacket: nick_info"+APP_CONFIG.my_jabber_id);
                    try {
                        // Any reply that is not an ActionDataIq throws here and is handled by the
                        // catch below.
                        ActionDataIq actionDataIq = (ActionDataIq) packet;
                        actionDataIq.setType(IQ.Type.get);

                        Bundle bundle  = actionDataIq.getData();
                        Log.d(TAG, "processPacket: "+bundle.toString());
                        String jid = bundle.getString("jid");
                        String error_msg = bundle.getString("error");
                        Log.d(TAG, "processPacket: jid->"+jid);
                        Log.d(TAG, "processPacket: error"+error_msg);
                        // Only NO_UPDATE refreshes the timestamps and posts an event; any other
                        // error string leaves the row unchanged and posts nothing.
                        if(error_msg != null){
                            if(error_msg.equals("NO_UPDATE")){
                                db_user.setLastActive(new Date());
                                db_user.setRegistered(true);
                                db_user.setNeed_to_update(false);
                                db_user.update();
                                EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, db_user.getUser_id()));

                            }
                        } else {
                            String name = bundle.getString("name");
                            db_user.setName(name);
                            // The name is always overwritten, even with null, but the display name
                            // is filled only when empty, so a display name already set is kept.
                            if(name != null && (db_user.getDisplay_name() == null || db_user.getDisplay_name().isEmpty())){
                                db_user.setDisplay_name(bundle.getString("name"));
                            }

                            Log.d(TAG, "processPacket: APP_CONFIG.my_jabber_id->"+APP_CONFIG.my_jabber_id);
                            Log.d(TAG, "processPacket: bundle.getString(name)->"+bundle.getString("name"));
                            Log.d(TAG, "processPacket: bundle.getString(jid)->"+bundle.getString("jid"));
                            Log.d(TAG, "processPacket: bundle.getString(nick)->"+bundle.getString("nick"));
                            db_user.setNick(bundle.getString("nick"));
                            db_user.setStatus(bundle.getString("status"));
                            String pic_url = bundle.getString("pic_url");
                            // The picture changes only for a non-null URL starting with http that
                            // differs from the stored one; an identical URL leaves
                            // need_to_download_pic and the local path as they were.
                            if(pic_url!=null) {
                                if (pic_url.startsWith("http")) {
                                    if (!pic_url.equals(db_user.getPic_url())) {
                                        db_user.setPic_url(pic_url);
                                        db_user.setNeed_to_download_pic(true);
                                        db_user.setPic_localurl(null);
                                    }
                                }
                            }
                            db_user.setLastActive(new Date());

                            String is_group_str = bundle.getString("is_group", "false");
                            // parseBoolean gives true only for "true" in any letter case, so a
                            // missing key or any other text makes the user a non-group.
                            boolean is_group = Boolean.parseBoolean(is_group_str);
                            db_user.setIs_group(is_group);
                            db_user.setRegistered(true);
                            db_user.setNeed_to_update(false);
                            // This first save stores the fields set so far and returns the row id
                            // used as the group id for the member rows below.
                            long db_user_id = DBHelper.getDaoSession().getDB_UserDao().insertOrReplace(db_user);


                            Log.d(TAG, "processPacket: bundle.getString(members)->"+bundle.getString("members", ""));
                            Log.d(TAG, "processPacket: bundle.getString(admins)->"+bundle.getString("admins", ""));
                            String membersStr = bundle.getString("members", "").trim();

                            String [] members = new String[0];
                            String [] admins = new String[0];

                            // Admins are parsed only when there are members; for example members
                            // "a;b" and admins "b" give a as a plain member and b as admin, and an
                            // empty admins string splits to one empty entry.
                            if(membersStr.length() > 0){
                                members = membersStr.split(";");
                                String adminStr = bundle.getString("admins", "");
                                adminStr = adminStr.trim();
                                admins = adminStr.split(";");
                            }

                            String contact_type_string = bundle.getString("contact_type", DB_USER_CONTACT_TYPE.PERSONAL.name());
                            db_user.setContact_type(contact_type_string);

                            Log.d(TAG, "processPacket: members.length->"+members.length);
                            DB_Group_UserDao group_userDao =  DBHelper.getDaoSession().getDB_Group_UserDao();

                            // Existing membership rows are deleted before the new ones are
                            // inserted, so the stored members mirror the server's list.
                            List<DB_Group_User> alreadyUsers = db_user.getGroupUsers();
                            for(DB_Group_User du : alreadyUsers) {
                                group_userDao.delete(du);
                            }


                            for(String member: members){
                                boolean isAdmin = false;
                                for(String admin:admins){
                                    if(member.equals(admin)){
                                        //this memeber is admin
                                        isAdmin = true;
                                    }
                                }
                                Log.d(TAG, "processPacket: member->"+member+"-->isAdmin->"+isAdmin);
                                // Passing true means a member without a name starts its own
                                // jid_info request, so one group reply can start several more
                                // tasks.
                                DB_User memberDB_User = getORCreateDBUser(member, true, false);


                                DB_Group_User db_group_user = new DB_Group_User(null, db_user_id, memberDB_User.getId(), isAdmin);
                                group_userDao.insertOrReplace(db_group_user);
                            }
                            // When the key is absent, sending stays allowed.
                            boolean can_send = Boolean.parseBoolean(bundle.getString("can_send", "true"));

                            db_user.setCansend(can_send);

                            String about_user = bundle.getString("about");
                            db_user.setAbout(about_user);

                            // The decoder starts from the stored flags and changes only the mute
                            // and recallable bits; mute defaults to off and recallable to on.
                            DbUserFlagsDecoder decoder = new DbUserFlagsDecoder(db_user);

                            if(Boolean.parseBoolean(bundle.getString("is_mute", "false"))){
                                decoder.set_mute();
                            } else {
                                decoder.unset_mute();
                            }

                            if(Boolean.parseBoolean(bundle.getString("recallable", "true"))){
                                decoder.setRecallable();
                            } else {
                                decoder.unsetRecallable();
                            }
                            db_user.setFlags(decoder.getFlags());

                            // A second write is needed because contact type, can_send, about and
                            // flags were set after the first save.
                            DBHelper.getDaoSession().getDB_UserDao().update(db_user);

                            EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, db_user.getUser_id()));
                            if(db_user.getNeed_to_download_pic()) {
                                // This event carries the row id in uid, not the JID.
                                MyEventBusMessage eventbuspost = new MyEventBusMessage(MyEventBusMessage.event_type.UPDATE_CONTACT_IMAGE);
                                eventbuspost.uid = db_user.getId();
                                EventBus.getDefault().post(eventbuspost);
                            }

                        }

                    } catch (Exception e){
                        // A reply that fails to parse still posts CONTACT_UPDATED, the same event
                        // as a successful update.
                        Log.e(TAG, "processPacket: "+e.getMessage());
                        EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, db_user.getUser_id()));
                    }
                }
            };
            ExceptionCallback exceptionCallback = new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    Log.e(TAG, "processException: db_user.getUser_id()->"+db_user.getRegistered()+" "+db_user.getUser_id()+" "+db_user.getDisplay_name());

                    Log.e(TAG, "GET USER DETAILS processException: "+exception.getMessage());
                    // A send failure or timeout also posts CONTACT_UPDATED, without changing the
                    // row.
                    EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, db_user.getUser_id()));
                }
            };

            // Returns without waiting; one of the two callbacks runs when the reply arrives or the
            // request fails.
            Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);

            return true;
        }
    }


    /**
     * Returns a saved user (non-null id), inserting a placeholder for an unknown JID.
     */
    public DB_User getORCreateDBUser(String user_id,  boolean getUserDetails, boolean createConversation){

        DB_User dbUser = get_DB_User(user_id);

        if(dbUser.getId()==null){
            Log.d(TAG, "getORCreateDBUser: dbUser.getId() is null -> creating it");
             dbUser = createDBUser(dbUser, false);
        }



        if(createConversation){

            dbUser = createUserConversation(dbUser);

        }

        //fetch details from the server for users without a name
        if(getUserDetails && (dbUser.getName() == null || dbUser.getName().isEmpty())){
            // updateUserDetails can also add the user to the main list when they have a mobile or
            // are a group, even if createConversation was false.
            updateUserDetails(dbUser);
        }

        return dbUser;
    }


    public DB_User get_DB_User(String user_id){
        DB_User db_user = null;
        // The JID cache table is keyed by user_id, so this is a primary-key load rather than a
        // query.
        DB_UserJID db_userJID = DBHelper.getDaoSession().getDB_UserJIDDao().load(user_id);

        if(db_userJID!=null){
            Log.d(TAG, "get_DB_User: NOT Running Query for user_id->"+user_id);
            // A cache entry whose user row is gone yields null here and falls through to the query
            // below.
            db_user = db_userJID.getDbUser();
        }

        if (db_user == null){

            Log.d(TAG, "get_DB_User: Running Query for user_id->"+user_id);


            // unique() returns null when no row matches, which leads to the placeholder branch.
            db_user = DBHelper.getDaoSession().getDB_UserDao().queryBuilder()
                    .where(DB_UserDao.Properties.User_id.eq(user_id))
                    .limit(1)
                    .build()
                    .unique();
            if (db_user == null) {

                //unsaved placeholder user, not inserted into the database here
                db_user = new DB_User(null, user_id, "", "", null, "", ApplicationConstant.APP_DEFAULT_STATUS, false, null, null, DB_USER_CONTACT_TYPE.PERSONAL.name(), false, false, false, null, null, true, false, new Date(0), false, 0, true, false, new Date(0), DbUserFlagsDecoder.getDefaultFlags(), null);
            } else {
                //since we have got the user, we should put it in the
                //DBUserJID table
                DB_UserJID db_userJID1 = new DB_UserJID(user_id, db_user.getId());
                // Caching the mapping lets the next lookup for this JID skip the query.
                DBHelper.getDaoSession().getDB_UserJIDDao().insertOrReplace(db_userJID1);
            }
        }
        return db_user;
    }
}
