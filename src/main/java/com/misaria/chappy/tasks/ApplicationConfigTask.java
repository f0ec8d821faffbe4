/*
 * Runs app startup work off the main thread and holds static permission helpers. doInBackground
 * sets up the Factory connection and, for a signed-in user while Foreground reports the app in
 * front, starts the registration service through runServices; its result is the sign-in state.
 * Permission requests report back to the calling activity under
 * MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, so that activity must handle the result.
 * getPermissions asks only above LOLLIPOP_MR1 and asks even when a rationale is due, while
 * getPermission4GCM asks on any level but skips when a rationale is due.
 */
package com.misaria.chappy.tasks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;
import com.misaria.pub.RegistrationIntentService;

public class ApplicationConfigTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG="AppConfigTask";
    private boolean mShowOnline=true;

    public ApplicationConfigTask() {
        mShowOnline = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        Factory.setupConnection();
        Log.d(TAG, "factory:signedin->" + Factory.signed_in());
        // A signed-out or background run skips service start but still returns the sign-in state.
        if (Factory.signed_in() && Foreground.get().isForeground()) {
            runServices();
        }
        // Reads the sign-in state again instead of reusing the earlier check, so the result
        // reflects Factory after services may have started.
        return Factory.signed_in();
    }



    public static void runServices(){
        ApplicationConfigTask.runGcmRegisterationService();

    }



    /**
     * Uses the static DBHelper.mContext rather than an activity, so it can run from the background
     * task; that context must be set first or startService throws a NullPointerException.
     */
    public static void runGcmRegisterationService(){


        Intent intent = new Intent(DBHelper.mContext, RegistrationIntentService.class);
        DBHelper.mContext.startService(intent);


    }
    //Requests permission for writing on external storage
    public static void getPermissions(Activity mActivity) {


        MyFragmentParent.printStackTrace();

        Log.d(TAG, "getPermissions: Build.VERSION.SDK_INT->" + Build.VERSION.SDK_INT);
        Log.d(TAG, "getPermissions: Build.VERSION_CODES.LOLLIPOP_MR1->" + Build.VERSION_CODES.LOLLIPOP_MR1);

        // Runtime permissions exist only from API 23 on; on 22 or lower the manifest grant at
        // install applies, so nothing is requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "getPermissions: ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)->" + ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE));

            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                boolean check = ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d(TAG, "getPermissions: check->" + check);

                // Requests even when a rationale should be shown; the result reaches the
                // activity's permission callback under
                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ApplicationConstant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            }
        }
    }
    /**
     * Only checks READ_CONTACTS and never requests it; any state other than granted gives false.
     */
    public static boolean haveReadingContactsPermission(Activity mActivity) {


        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    public static void getPermission4GCM(Activity mActivity) {

        Log.d(TAG, "getPermissions: ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)->" + ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE));

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            boolean check = ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.d(TAG, "getPermissions: check->" + check);

            // No explanation needed, we can request the permission.
            if (!check) {
                // When a rationale is due, nothing is requested or shown here, so the permission
                // stays denied until a later call finds no rationale due.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ApplicationConstant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

        }
    }
}
