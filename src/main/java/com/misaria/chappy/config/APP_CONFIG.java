/*
 * Holds the signed-in account's ids and token, the server connection settings and the user's own
 * database row. getSelf loads that row by my_jabber_id on the first call and by selfId afterwards.
 * getSelfId and isSelf call getSelf while selfId is still zero.
 */
package com.misaria.chappy.config;

import android.os.AsyncTask;

import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;

public class APP_CONFIG {

    public static String my_user_id="";
    public static String my_jabber_id="";
    public static String my_user_auth_token="";


    public static String JABBER_HOSTS="203.0.113.10";
    public  static String JABBER_HOST="203.0.113.10";
    public static String BASE_URL="http://chat.example";


    public  static int JABBER_PORT=ApplicationConstant.JABBER_PORT_DEFAULT;

    private static DB_User self;
    public static long selfId=0L;

    public static DB_User getSelf() {
        if (self == null || selfId==0L) {
            //load self from db by own jabber id
           self = DatabaseUtil.instance.get_DB_User(APP_CONFIG.my_jabber_id);
            selfId=0;
            if(self.getId()!=null){
                selfId=self.getId();
            }
        }else{
            // After the first load, the row is read again by primary key on every call, so the
            // returned object reflects the current database state.
            self = DBHelper.getDaoSession().getDB_UserDao().load(selfId);
        }
        // The user's own row is kept out of the main conversation list. The flag is cleared and
        // saved, then the visible-user cache is rebuilt off the main thread.
        if(self.getShow_in_main_list()){
            self.setShow_in_main_list(false);
            self.update();
            new AsyncTask<Void,Void,Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    APP_CACHE.reloadVisibleConversationUsers();
                    return null;
                }
            }.execute();
        }
        return self;
    }

    public static long getSelfId(){
        if(selfId==0L){
            //load from db and the self var will also be loaded
           getSelf();
        }
        return selfId;
    }

    public static boolean isSelf(DB_User db_user){
        if(db_user.getId()==getSelfId()){
            return true;
        }
        return false;
    }


}
