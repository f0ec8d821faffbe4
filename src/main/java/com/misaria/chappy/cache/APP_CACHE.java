/*
 * Keeps in-memory caches of conversation preview text and of the users shown on the main
 * conversation page, and fills them from the greenDAO database when an entry is missing. Both
 * caches hold weak references, so the collector can clear them. getLastMessage falls back to
 * loadLastMessages when its entry is absent or cleared. putLastMessage and reloadLastMessage
 * overwrite or refresh a single conversation. getVisibleConversationUsers reloads the user list
 * when it has been cleared, and each reload posts an event on the default EventBus.
 */
package com.misaria.chappy.cache;

import android.util.Log;

import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.ui.activity.main.pages.conversations.MyConversationRecyclerViewAdapter;
import com.misaria.chappy.util.DBHelper;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class APP_CACHE {
    private static Query<DB_Message> lastMsgQuery;


    public static Map<Long, String> profilePicsUploading = new HashMap<>();

    //mConversationLastMsgs, key is conversationId
    private static WeakHashMap<Long, WeakReference<String>> mConversationLastMsgs=new WeakHashMap<>();

    private static final String TAG = "APP_CACHE";
    private static WeakReference<List<DB_User>> mAllConversationUsers;

    /**
     * Removes the entry first, so getLastMessage cannot return the old text and has to query the
     * database.
     */
    public static void reloadLastMessage(long conversationId){
        mConversationLastMsgs.remove(conversationId);
        getLastMessage(conversationId);
    }

    /**
     * Stores the same shortened preview text that loadLastMessages produces, so entries from both
     * paths look alike.
     */
    public static void putLastMessage(long conversationId, DB_Message db_message){
        String msg=MyConversationRecyclerViewAdapter.shortenMessage(db_message);
        putLastMessage(conversationId,msg);
    }

    public static void putLastMessage(long conversationId, String msg){
        WeakReference<String> lastMsgRef = new WeakReference<String>(msg);
        mConversationLastMsgs.put(conversationId,lastMsgRef);
    }



    public static String getLastMessage(long conversationId){
        WeakReference<String> lastMsgRef = mConversationLastMsgs.get(conversationId);
        // Held strongly here, so the collector cannot clear it between the check and the return.
        String msg = lastMsgRef == null ? null : lastMsgRef.get();
        if(msg==null){
            //now check from db
            msg= loadLastMessages(conversationId);
            lastMsgRef = new WeakReference<>(msg);
            mConversationLastMsgs.put(conversationId, lastMsgRef);
        }
        return msg;
    }


    //returns null if we have no message in the current conversation
    public static String loadLastMessages(Long cid){
        // The query is built once with a placeholder for the conversation id. forCurrentThread
        // gives each thread its own copy, so setParameter on one thread does not change another
        // thread's query.
        if(lastMsgQuery==null){
            // Newest message first and limited to one row, so unique returns at most the latest
            // message.
            QueryBuilder<DB_Message> qb = DBHelper.getDaoSession().getDB_MessageDao().queryBuilder()
                    .where(DB_MessageDao.Properties.Cid.eq(null))
                    .orderDesc(DB_MessageDao.Properties.Timestamp).limit(1);
            lastMsgQuery=qb.build();
        }
        String lastMsg=null;
        Query<DB_Message> query = lastMsgQuery.forCurrentThread();
        query.setParameter(0, cid);
        DB_Message db_message = query.unique();
        if(db_message!=null){
            lastMsg= MyConversationRecyclerViewAdapter.shortenMessage(db_message);
        }
        return lastMsg;
    }




    public static List<DB_User> reloadVisibleConversationUsers(){
        Log.d(TAG, "reloadVisibleConversationUsers: ");
       List<DB_User> u= DBHelper.getDaoSession().getDB_UserDao().queryBuilder()
                .where(DB_UserDao.Properties.Show_in_main_list.eq(true))
                .orderDesc(DB_UserDao.Properties.Last_msg_timestamp).list();
        // Only a weak reference is kept, so the list lasts only while some caller holds it. The
        // event is posted after the field is set, so listeners that call
        // getVisibleConversationUsers get this list.
        mAllConversationUsers = new WeakReference<>(u);
        EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.VISIBLE_CONVERSATION_USER_LOADED));
        return u;
    }


    public static List<DB_User> getVisibleConversationUsers(){
            // Held strongly here, so the collector cannot clear the list before it is returned.
            List<DB_User> users = mAllConversationUsers == null ? null : mAllConversationUsers.get();
            if(users==null){
                users = reloadVisibleConversationUsers();
            }
            return users;
    }
}
