/*
 * Tracks whether the app needs updating as one enum value, held in memory and saved to preferences
 * by name. Also caches this app's PackageInfo.
 */
package com.misaria.chappy.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.SHARED_PREF_KEYS;

public class APP_VERSION {
    public enum APP_NEED_TO_UPDATE_VALUE {
        NO_UPDATE_NECESSARY,
        NEW_VERSION_AVAILABLE,
        UPDATE_NECESSARY
    }

    private static DB_User self;
    private static long selfId=0L;
    public static APP_NEED_TO_UPDATE_VALUE APP_UPDATE= APP_NEED_TO_UPDATE_VALUE.NO_UPDATE_NECESSARY;


    private static PackageInfo currentPackageInfo;
    /**
     * Looked up once with no extra flags and then reused. A failed lookup throws and leaves the
     * cache empty, so the next call tries again.
     */
    public static PackageInfo getCurrentPackageInfo() throws PackageManager.NameNotFoundException{
        if(currentPackageInfo==null){
            currentPackageInfo=DBHelper.mContext.getPackageManager().getPackageInfo(DBHelper.mContext.getPackageName(), 0);
        }
        return currentPackageInfo;
    }


    /**
     * True for both NEW_VERSION_AVAILABLE and UPDATE_NECESSARY.
     */
    public static boolean updateAvailable(){
        return APP_UPDATE!=APP_NEED_TO_UPDATE_VALUE.NO_UPDATE_NECESSARY;
    }

    /**
     * Updates the in-memory value and its stored name. For example, UPDATE_NECESSARY is saved as
     * the string UPDATE_NECESSARY.
     */
    public static void saveAppNeedToUpdate(APP_NEED_TO_UPDATE_VALUE app){
        APP_UPDATE=app;
        DBHelper.removePref(SHARED_PREF_KEYS.APP_NEED_TO_UPDATE.toString());
        DBHelper.savePref(SHARED_PREF_KEYS.APP_NEED_TO_UPDATE, APP_UPDATE.name());
    }

    public static boolean isAppUpdateNecessary(){
        return (APP_UPDATE == APP_NEED_TO_UPDATE_VALUE.UPDATE_NECESSARY);
    }
}
