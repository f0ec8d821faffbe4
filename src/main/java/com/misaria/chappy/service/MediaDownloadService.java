/*
 * Runs image downloads off the main thread. Each intent's action picks either a message image or a
 * user's profile image. The matching database row is loaded by id and handed to DownloadImageTask.
 * Message images must first pass shouldDownloadImage, while profile images skip that check.
 */
package com.misaria.chappy.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.tasks.DownloadImageTask;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.NetworkUtil;
import com.misaria.pub.R;

public class MediaDownloadService extends IntentService {
  private static final String TAG = "MediaDownloadSrv";

  public MediaDownloadService() {
    super("MediaDownloadService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      // Any other action is ignored.
      if (action.equals("download_image")) {
        download_image(intent);
      } else if (action.equals("download_profile_image")) {
        download_profile_image(intent);
      }
    }
  }

  /**
   * Return true if the intent requests the download, if the automatic download preference is "true",
   * or if the preference is "WIFI" and the device is on Wifi.
   */
  private boolean shouldDownloadImage(Intent intent) {
    // An explicit true extra bypasses the preference and network checks.
    boolean shouldDownload = intent.getBooleanExtra("shouldDownload", false);
    Log.d(TAG, "shouldDownloadImage: shouldDownload1->"+shouldDownload);
    if (shouldDownload == false) {
      // An unset preference counts as "true", so downloads happen by default.
      String prefValue = DBHelper.getPrefString(DBHelper.mContext.getResources().getString(R.string.setting_download_images_automatically_key), "true");

      Log.d(TAG, "shouldDownloadImage: prefValue->"+prefValue);

      // With no shouldDownload extra and preference "WIFI", a non-WIFI network gives false and
      // WIFI gives true.
      shouldDownload = prefValue.equals("true") ||
              (prefValue.equals("WIFI") && NetworkUtil.CURRENT_NETWORK_STATE == NetworkUtil.NETWORK_STATE.WIFI);

    }
    Log.d(TAG, "shouldDownloadImage: shouldDownload_final->"+shouldDownload);
    return shouldDownload;
  }

  private void download_image(Intent intent) {

    Log.d(TAG, "download_image: ->");

    if(!shouldDownloadImage(intent))
      return;

    // A missing message_id reads as 0, and ids of 0 or below do nothing.
    long messageId = intent.getLongExtra("message_id", 0);
    if (messageId > 0) {
      DB_Message dbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(messageId);
      DownloadImageTask.backgroundRun4Message(dbMessage);
    }
  }

  private void download_profile_image(Intent intent) {

    // Same rule for uid: 0 or missing skips the load.
    long uid = intent.getLongExtra("uid", 0);
    if (uid > 0) {
      DB_User dbUser = DBHelper.getDaoSession().getDB_UserDao().load(uid);
      DownloadImageTask.backgroundRun4_dbuser_profile(dbUser);
    }
  }
}
