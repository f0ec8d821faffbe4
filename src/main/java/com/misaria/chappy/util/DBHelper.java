/*
 * Static, process-wide access to the app's SharedPreferences and its greenDAO session, plus an
 * in-memory list of the ids of online users. initialize must come first. It stores the context and
 * opens preferences, copies saved connection settings into APP_CONFIG, opens the database and
 * session, and compares the stored app version code with the installed one to trigger app-upgrade
 * work. Every pref getter and saver uses mSharedPref, so calling one before initialize throws a
 * NullPointerException.
 */
package com.misaria.chappy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.config.APP_VERSION;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DaoMaster;
import com.misaria.chappy.database.DaoSession;

import java.util.ArrayList;
import java.util.Random;

public class DBHelper {

    private static final String TAG = "DBHelper:";
    public static Context mContext = null;
    /**
     * A plain ArrayList, so duplicates are kept: marking a user online twice and offline once
     * leaves them counted as online.
     */
    public static ArrayList<Long> onlineDbUsers = new ArrayList<>();
    private static DaoMaster mDaoMaster;
    private static DaoSession daoSession = null;
    private static SharedPreferences mSharedPref ;
    private static MisaRiaDaoMasterOpenHelper mHelper = null;

    public static void initialize(Context context)
    {
        mContext = context;
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Runs after mSharedPref is set, because loading the config reads preferences, and before
        // the database is opened.
        loadAPPCONFIG();
        mHelper = new MisaRiaDaoMasterOpenHelper(context, ApplicationConstant.DATABASE_NAME, null);
        // Creates the schema through onCreate, or upgrades it through onUpgrade, when needed.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        daoSession = mDaoMaster.newSession();
        Log.v(TAG," 1 null daosession ->"+(daoSession==null));

        try {
            PackageInfo currentPackageInfo = APP_VERSION.getCurrentPackageInfo();
            int currentVersionCode = currentPackageInfo.versionCode;
            int appVersionInPreviousRun =  DBHelper.getPrefInt(SHARED_PREF_KEYS.CURRENT_APP_VERSION_CODE.toString(),0);

            Log.v(TAG,"initialize: currentVersionCode->"+currentVersionCode);
            Log.v(TAG,"initialize: appVersionInPreviousRun->"+appVersionInPreviousRun);

            // A stored 0 means no earlier run was recorded, so a first install skips the upgrade.
            // For example, stored 3 and installed 5 calls onAppUpgrade(db, 3, 5) and saves
            // NO_UPDATE_NECESSARY.
            if (appVersionInPreviousRun >  0 && appVersionInPreviousRun  < currentVersionCode )
            {
                mHelper.onAppUpgrade(db,appVersionInPreviousRun,currentVersionCode);
                APP_VERSION.saveAppNeedToUpdate(APP_VERSION.APP_NEED_TO_UPDATE_VALUE.NO_UPDATE_NECESSARY);

            }

            // Saved on every launch, so the next run compares against this version; if the package
            // lookup throws, nothing is saved.
            DBHelper.savePref(SHARED_PREF_KEYS.CURRENT_APP_VERSION_CODE.toString(),currentVersionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    public static void dbUserOnline(DB_User db_user)
    {
        onlineDbUsers.add(db_user.getId());
    }

    public static void dbUserOffline(DB_User db_user)
    {
        // The id is passed as an object, so this removes the first matching id rather than an
        // element at an index.
        onlineDbUsers.remove(db_user.getId());
    }

    public static void dbUserOnlineClear()
    {
        onlineDbUsers.clear();
    }

    public static boolean isDbUserOnline(DB_User db_user)
    {
        return  onlineDbUsers.contains(db_user.getId());
    }



    public static DaoSession getDaoSession() {
        return daoSession;
    }



    public static SharedPreferences getSharedPreferences()
    {
        return mSharedPref;
    }

    /**
     * These enum overloads forward to the string-key savers, using the constant's toString as the
     * key.
     */
    public static void savePref(SHARED_PREF_KEYS shared_pref_keys, String value)
    {
        DBHelper.savePref(shared_pref_keys.toString(),value);
    }

    public static void savePref(SHARED_PREF_KEYS shared_pref_keys, Boolean value)
    {
        DBHelper.savePref(shared_pref_keys.toString(),value);
    }

    public static void removePref(String key )
    {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(key);
        // commit writes synchronously and blocks the calling thread until storage is updated.
        editor.commit();
    }

    public static void savePref(String key ,String value )
    {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void savePref(String key ,boolean value )
    {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getPrefString(String key )
    {

        // Returns null for a missing key; the two-argument overload takes a default.
        String value = mSharedPref.getString(key, null);
        Log.d(TAG,"getPrefString: "+key+"->"+value);
        return value;
    }

    public static String getPrefString(String key ,String defaultValue )
    {
        String value = mSharedPref.getString(key, defaultValue);
        Log.d(TAG,"getPrefString: "+key+"->"+value);
        return value;
    }

    public static boolean getPrefBoolean(String key, boolean defaultValue )
    {
        boolean value = mSharedPref.getBoolean(key, defaultValue);
        Log.d(TAG,"getPrefString: "+key+"->"+value);
        return value;
    }

    public static void savePref(String key ,int value )
    {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void savePref(String key ,long value )
    {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    public static int getPrefInt(String key ,int defaultValue )
    {
        // getInt throws ClassCastException if the key was stored with a different type.
        return mSharedPref.getInt(key, defaultValue);
    }

    public static long getPrefLong(String key ,long defaultValue )
    {
        return mSharedPref.getLong(key, defaultValue);
    }

    public static boolean getPrefBoolean(String key )
    {
        return mSharedPref.getBoolean(key, false);
    }

    private static void loadAPPCONFIG()
    {
        // The auth token and jabber id stay null if they were never saved, while the user id
        // defaults to an empty string.
        String auth_var = getPrefString(SHARED_PREF_KEYS.USER_AUTH_TOKEN.toString());

        APP_CONFIG.my_user_id = getPrefString(SHARED_PREF_KEYS.USER_ID.toString(),"");
        APP_CONFIG.my_jabber_id = getPrefString(SHARED_PREF_KEYS.JABBER_ID.toString());
        APP_CONFIG.my_user_auth_token = auth_var;
        APP_CONFIG.JABBER_HOSTS = DBHelper.getPrefString(SHARED_PREF_KEYS.JABBER_HOSTS.toString(),ApplicationConstant.JABBER_HOST_DEFAULT);
        // JABBER_HOSTS is a list separated by ";". With several hosts, one is picked using a
        // time-seeded Random, so "a;b;c" gives index 0, 1 or 2 and each launch may use a different
        // host. A single host is used as it is.
        String[] HostsArray = APP_CONFIG.JABBER_HOSTS.split(ApplicationConstant.SEMI_COLON);
        int randomPosition = 0;
        if (HostsArray.length > 1)
        {
            try {
                Random random = new Random(System.currentTimeMillis());
                randomPosition = random.nextInt(HostsArray.length);
            }
            catch (Exception e){

            }

        }
        APP_CONFIG.JABBER_HOST =  HostsArray[randomPosition];
        // Port and base URL fall back to the ApplicationConstant defaults when they have not been
        // saved.
        APP_CONFIG.JABBER_PORT = DBHelper.getPrefInt(SHARED_PREF_KEYS.JABBER_PORT.toString(),ApplicationConstant.JABBER_PORT_DEFAULT);
        APP_CONFIG.BASE_URL = DBHelper.getPrefString(SHARED_PREF_KEYS.BASE_URL.toString(),ApplicationConstant.BASE_URL_DEFAULT);


        try {
            // A stored name that matches no constant throws, and the catch leaves APP_UPDATE
            // unchanged.
            APP_VERSION.APP_UPDATE = APP_VERSION.APP_NEED_TO_UPDATE_VALUE.valueOf(DBHelper.getPrefString(SHARED_PREF_KEYS.APP_NEED_TO_UPDATE.toString(), APP_VERSION.APP_NEED_TO_UPDATE_VALUE.NO_UPDATE_NECESSARY.name()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * greenDAO open helper: onCreate builds all the tables for a new database, onUpgrade runs
     * schema steps chosen by oldVersion, and onAppUpgrade is the hook that initialize calls when
     * the app version code increases.
     */
    private static class MisaRiaDaoMasterOpenHelper extends DaoMaster.OpenHelper {

        public MisaRiaDaoMasterOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version 1");
            // Passing false creates the tables without an IF NOT EXISTS guard.
            DaoMaster.createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
            // The step is guarded by oldVersion < 2, so it runs only when upgrading from schema
            // version 1.
            if (oldVersion < 2) {
                String SQL_UPGRADE_1To2 = "SELECT 1;";
                db.execSQL(SQL_UPGRADE_1To2);
            }

        }

        public void onAppUpgrade(SQLiteDatabase db, int appOldVersion, int appNewVersion) {
            Log.i("greenDAO", "Upgrading APP from version " + appOldVersion + " to " + appNewVersion);
        }
    }

}
