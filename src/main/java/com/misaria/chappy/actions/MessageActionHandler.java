/*
 * Processes incoming push payloads: handle_action reads the msg_type value from the Bundle and
 * routes it to one handler per MSG_TYPE, and each handler updates the greenDAO tables reached
 * through DBHelper's session, then usually posts a MyEventBusMessage so open screens can refresh.
 * New text messages are stored with an unseen-count bump and, when they carry a mid, answered with
 * an ack1 receipt; reverts delete the stored message and its media and are answered with md_ack,
 * both receipts going out through MessageAckTask. Delivery, seen and deletion receipts update
 * either the message row in direct chats or a per-member DB_MessageAckReceived row in groups.
 * showNotification rebuilds the one new-message notification from the unseen counts held on
 * DB_User rows, and the handlers call it while the app is in the background.
 */
package com.misaria.chappy.actions;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.misaria.chappy.database.DB_Event;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageAck;
import com.misaria.chappy.database.DB_MessageAckDao;
import com.misaria.chappy.database.DB_MessageAckReceived;
import com.misaria.chappy.database.DB_MessageAckReceivedDao;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_Topic;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.service.MediaDownloadService;
import com.misaria.chappy.service.UploadFileService;
import com.misaria.chappy.tasks.DownloadImageTask;
import com.misaria.chappy.tasks.MessageAckTask;
import com.misaria.chappy.ui.activity.FullscreenActivity;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.DbUserFlagsDecoder;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.SHARED_PREF_KEYS;
import com.misaria.pub.MyApplication;
import com.misaria.pub.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MessageActionHandler {

    /**
     * Bundle key whose value must equal one of the MSG_TYPE constant names exactly.
     */
    public static final String MSG_TYPE_KEY = "msg_type";
    private static final String TAG = "MsgAction:";
    /**
     * Fixed id passed to notify, so each call to showNotification replaces the previous
     * notification instead of stacking a new one.
     */
    private static final int new_msg_notification_id = 101;

    /**
     * Reads all state from the database rather than taking arguments, so callers must update
     * unseen counts and message rows before calling it. The count, the text and the tap target are
     * all derived from DB_User.unseen_count values at the time of the call.
     */
    public static void showNotification() {
        try {
            // Existing notifications are cleared before the preference check, so turning
            // notifications off still removes what is already shown, and a call with nothing
            // unseen leaves the tray empty.
            NotificationManager mNotifyMgr =
                    (NotificationManager) DBHelper.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();
        } catch (Exception e) {
        }


        boolean showNotification = DBHelper.getPrefBoolean(SHARED_PREF_KEYS.SHOW_NOTIFICATIONS.toString(), true);

        Log.d(TAG, "new_message: showNotification->" + showNotification);

        if (!showNotification) return;

        DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();
        String notificationMsg = "";

        // Only conversations visible in the main list and holding at least one unseen message take
        // part; muted ones are filtered out in the loop below.
        List<DB_User> unseenConversations = DBHelper.getDaoSession().getDB_UserDao().queryBuilder().where(
                DB_UserDao.Properties.Show_in_main_list.eq(true),
                DB_UserDao.Properties.Unseen_count.gt(0)
        ).list();

        int unseenCount = 0;
        int unseenConversationCount = 0;
        long unseenConversationLid = 0;
        // Example: A with 3 unseen, B with 2 unseen and a muted C with 5 gives unseenCount 5 and
        // unseenConversationCount 2, and C contributes nothing. With exactly one unmuted
        // conversation, unseenConversationLid ends up as its id and selects the single-chat text
        // and intent.
        for (DB_User conversationUser : unseenConversations) {
            boolean is_muted = DbUserFlagsDecoder.is_mute(conversationUser.getFlags());
            if (!is_muted) {
                unseenConversationLid = conversationUser.getId();
                unseenCount += conversationUser.getUnseen_count();
                unseenConversationCount++;
            }
        }

        if (unseenConversationCount == 0) {
            return;
        }

        // Several conversations produce a summary line such as "5 new Messages for 2
        // conversations"; a single conversation lists its unseen messages instead.
        if (unseenConversationCount > 1) {
            notificationMsg = unseenCount + " new Messages for " + unseenConversationCount + " conversations";
        } else {
            // Takes the ten newest messages not sent by this device, newest first, and keeps only
            // those whose getReceiver_seen is false, one "name : text" line each.
            List<DB_Message> unreadDbMessages = DBHelper.getDaoSession().getDB_MessageDao().queryBuilder().where(
                    DB_MessageDao.Properties.Cid.eq(unseenConversationLid),
                    DB_MessageDao.Properties.IsSelf.eq(false)
            ).orderDesc(DB_MessageDao.Properties.Timestamp)
                    .limit(10)
                    .list();

            for (DB_Message unreadDbMessage : unreadDbMessages) {
                Log.d(TAG, "showNotification: unreadDbMessage.getMessage()->" + unreadDbMessage.getMessage());
                Log.d(TAG, "showNotification: unreadDbMessage.getReceiver_seen()->" + unreadDbMessage.getReceiver_seen());
                if (!unreadDbMessage.getReceiver_seen()) {
                    String unreadMsg = unreadDbMessage.getMessage();
                    Log.d(TAG, "showNotification: unreadMsg->" + unreadMsg);
                    notificationMsg += unreadDbMessage.getSender().getDisplay_name() + " : " + unreadMsg + "\n";
                }
            }

            // Removes the trailing newline added after the last line; an empty string is left
            // alone and causes the early return below.
            if (notificationMsg.length() > 1) {
                notificationMsg = notificationMsg.substring(0, notificationMsg.length() - "\n".length());
            }
        }
        Log.d(TAG, "showNotification: notificationMsg->" + notificationMsg);

        if (notificationMsg.isEmpty()) {
            return;
        }
        // Create notification builder.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(DBHelper.mContext)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(DBHelper.mContext.getResources(), R.drawable.logo_web))
                        .setColor(Color.parseColor("#614d76"))
                        .setLights(Color.WHITE, 3000, 1000)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationMsg))
                        .setNumber(unseenCount)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentTitle(ApplicationConstant.APP_NAME)
                        .setTicker(ApplicationConstant.APP_NAME)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setContentText(notificationMsg);


        // The stored preference is a numeric string; a value that is not an integer makes parseInt
        // throw NumberFormatException here.
        String notificationType = DBHelper.getPrefString("setting_notification_detail_key", "0");
        Log.d(TAG, "showNotification: notificationType->" + notificationType);
        int notType = Integer.parseInt(notificationType);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notificationSetting = Notification.DEFAULT_LIGHTS;
        // Mapping of the preference: 3 gives lights only, 2 gives sound and lights, 1 gives lights
        // and vibration, and any other value, including the default "0", gives sound, vibration
        // and lights.
        switch (notType) {
            case 3:
                notificationSetting = Notification.DEFAULT_LIGHTS;
                break;
            case 2:
                notificationSetting = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                mBuilder.setSound(notification);
                break;
            case 1:
                notificationSetting = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                mBuilder.setVibrate(new long[]{1, 1, 1});
                break;
            default:
                notificationSetting = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                mBuilder.setVibrate(new long[]{1, 1, 1});
                mBuilder.setSound(notification);
                break;
        }
        mBuilder.setDefaults(notificationSetting);


        NotificationManager mNotifyMgr =
                (NotificationManager) DBHelper.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG, ContextCompat.checkSelfPermission(DBHelper.mContext, Manifest.permission.ACCESS_NOTIFICATION_POLICY) + "");
        Log.d(TAG, "0");
        final Intent notificationIntent;
        // With one conversation the tap opens FullscreenActivity with goto_fragment set to CHAT
        // and cid set to that conversation's id; with several it opens MainActivity with no
        // extras.
        if (unseenConversationCount == 1) {

            notificationIntent = new Intent(DBHelper.mContext, FullscreenActivity.class);
            Log.d(TAG, "showNotification: unseenConversationLid->" + unseenConversationLid + " goto_fragment->" + FRAGMENT_ENUM.CHAT.name());
            notificationIntent.putExtra("goto_fragment", FRAGMENT_ENUM.CHAT.name());
            notificationIntent.putExtra("cid", unseenConversationLid);
        } else {
            notificationIntent = new Intent(DBHelper.mContext, MainActivity.class);
        }
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // Request code 1 is fixed and FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent, so the goto_fragment and cid extras always follow the latest call.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                DBHelper.mContext,
                1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        mNotifyMgr.notify(new_msg_notification_id, mBuilder.build());
    }

    /**
     * Entry point for one push payload. A missing msg_type becomes the empty string, and valueOf
     * on an empty or unknown name throws IllegalArgumentException, so no handler runs and the
     * exception reaches the caller.
     */
    public void handle_action(String from, Bundle data) {
        MSG_TYPE msg_type = MSG_TYPE.valueOf(data.getString(MSG_TYPE_KEY, ""));
        switch (msg_type) {
            case txt:
                new_message(from, data);
                break;
            case revert:
                revert_message(from, data);
                break;
            case ack1:
                msg_delieverd(from, data);
                break;
            case ack2:
                msg_seen(from, data);
                break;
            case ack3:
                conv_seen(from, data);
                break;
            case md_ack:
                msg_deleted_from_receipient(from, data);
                break;
            case topic_change:
                topic_change(from, data);
                break;
        }
    }

    /**
     * Handles a sender recalling messages. The mid value holds one or more sender-side message ids
     * joined by ";", for example "17;18" runs the loop twice.
     */
    private void revert_message(String from, Bundle data) {

        String senderMsgIds = data.getString("mid", null);

        String senderMsgIdArrays[] = senderMsgIds.split(";");
        for (String senderMsgId : senderMsgIdArrays) {
            Long sender_mid = null;
            if (senderMsgId != null) {
                sender_mid = Long.parseLong(senderMsgId);
            }
            String gid = data.getString("gid");
            DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();
            DB_User sender;
            DB_User conversationUser;
            // Without gid the sender is also the conversation; with gid the group is the
            // conversation and the sender is looked up separately. The same lookup is repeated for
            // every id in the list.
            if (gid == null) {
                sender = DatabaseUtil.instance.getORCreateDBUser(from, true, true);
                conversationUser = sender;
                Log.d(TAG, "new_txt_message: cid:" + conversationUser.getId());
            } else {
                conversationUser = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);
                Log.d(TAG, "new_txt_message: group cid:" + conversationUser.getId());
                sender = DatabaseUtil.instance.getORCreateDBUser(from, true, false);
            }
            long cid = conversationUser.getId();
            // Matches on conversation, sender-side id and sender together, because sender_mid
            // values are only unique per sender.
            DB_Message dbMesssage = messageDao.queryBuilder().where(
                    DB_MessageDao.Properties.Cid.eq(cid),
                    DB_MessageDao.Properties.Sender_mid.eq(sender_mid),
                    DB_MessageDao.Properties.Sender_id.eq(sender.getId())
            ).limit(1).build().unique();
            if (dbMesssage != null) {
                Log.d(TAG, "revert_message: conversationUser->" + conversationUser.getId() + "-->" + conversationUser.getUnseen_count());
                List<DB_MessageAck> messageAcks = dbMesssage.getMessageAcks();
                boolean messageWasSeen = true;
                Log.d(TAG, "revert_message: messageWasSeen->" + messageWasSeen);
                // Only the first ack row is read. If it was never marked seen, the conversation's
                // unseen count is reduced by one but not below zero, e.g. 1 becomes 0 and 0 stays
                // 0, so the notification count stays in step.
                if (messageAcks.size() > 0) {
                    DB_MessageAck messageAck = messageAcks.get(0);
                    Log.d(TAG, "revert_message: messageAck.getSeen()->" + messageAck.getSeen());
                    if (!messageAck.getSeen()) {
                        messageWasSeen = false;
                        Integer unseen_count = conversationUser.getUnseen_count();
                        Log.d(TAG, "revert_message: unseen_count->" + unseen_count);
                        unseen_count = unseen_count > 0 ? unseen_count - 1 : 0;
                        Log.d(TAG, "revert_message: unseen_count->" + unseen_count);

                        conversationUser.setUnseen_count(unseen_count);
                        conversationUser.update();
                    }
                    messageAck.delete();
                }
                Log.d(TAG, "revert_message: messageWasSeen->" + messageWasSeen);

                String mediaUrl = dbMesssage.getMedia_url();
                Log.d(TAG, "revert_message: mediaUrl->" + mediaUrl);
                long dbMesssageId = dbMesssage.getId();
                // The media file is deleted first and the media scanner is told about its path so
                // the system's media index drops it; a null thumbnail path makes new File throw,
                // and the catch absorbs that after the media file has already been handled.
                if (mediaUrl != null && !mediaUrl.isEmpty()) {
                    try {
                        File f = new File(mediaUrl);
                        Log.d(TAG, "revert_message: f.exists()->" + f.exists());
                        if (f.exists()) {

                            boolean deletedSuccessFully = f.delete();
                            Log.d(TAG, "revert_message: deletedSuccessFully->" + deletedSuccessFully);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(f);
                            intent.setData(uri);
                            MyApplication.getInstance().sendBroadcast(intent);
                        }
                        File f1 = new File(dbMesssage.getThumbnail());
                        if (f1.exists()) {
                            f1.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "revert_message: dbMesssageId->" + dbMesssageId);
                // The load right after the delete is only logged, to show whether the row is gone.
                DBHelper.getDaoSession().getDB_MessageDao().delete(dbMesssage);
                Log.d(TAG, "revert_message: dbMesssageId->" + dbMesssageId);
                DB_Message dbMesssage1 = DBHelper.getDaoSession().getDB_MessageDao().load(dbMesssageId);
                Log.d(TAG, "revert_message: dbMesssage1 is null->" + (dbMesssage1 == null));
                Log.d(TAG, "revert_message: POSTING MESSAGE_DELETE for cid->" + cid);
                // Rebuilds the notification so a recalled message no longer appears in it or in
                // its count.
                if (Foreground.get().isBackground()) {
                    showNotification();
                }
                // Posted with the deleted row's id so open chat screens can remove that item from
                // conversation cid.
                MyEventBusMessage eventBusMessage = new MyEventBusMessage(cid, dbMesssageId, MyEventBusMessage.event_type.MESSAGE_DELETED);
                EventBus.getDefault().post(eventBusMessage);
            }

            // A receipt is stored and sent for every listed id, even when no matching message was
            // found locally, so the sender is always told the revert arrived. The conversation and
            // message columns are left null because the message may no longer exist.
            DB_MessageAck messageAck2Send = new DB_MessageAck(
                    null,
                    senderMsgId,
                    false,
                    false,
                    false,
                    from,
                    null, null
            );

            messageAck2Send.setId(DBHelper.getDaoSession().getDB_MessageAckDao().insert(messageAck2Send));

            // ack for deleting msg received
            MessageAckTask messageAckTask = new MessageAckTask(messageAck2Send, MSG_TYPE.md_ack);
            messageAckTask.execute();
        }
    }

    /**
     * Renames a conversation topic: the conversation is resolved the same way as in new_message,
     * and the topic named old_topic inside it gets the name new_topic. Nothing changes when no
     * such topic exists.
     */
    private void topic_change(String from, Bundle data) {

        String gid = data.getString("gid");
        long cid;
        if (gid == null) {
            DB_User sender = DatabaseUtil.instance.getORCreateDBUser(from, true, true);
            cid = sender.getId();
            Log.d(TAG, "topic_change: cid:" + cid);
        } else {
            DB_User conversationUser = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);
            cid = conversationUser.getId();
            Log.d(TAG, "new_txt_message: group cid:" + cid);
            DatabaseUtil.instance.getORCreateDBUser(from, true, false);
        }

        String oldTopicName = data.getString("old_topic");
        String newTopicName = data.getString("new_topic");

        DB_Topic dbTopic = DatabaseUtil.instance.getDBTopic(cid, oldTopicName);
        if (dbTopic != null) {
            dbTopic.setName(newTopicName);
            dbTopic.update();
        }

    }

    /**
     * Stores one incoming message and then, in order, bumps the conversation counters, inserts the
     * message, starts media or calendar processing, sends the delivery receipt, alerts the user
     * and notifies the UI.
     */
    public void new_message(String from, Bundle data) {


        // A missing or non-numeric mid leaves sender_mid at 0, which turns off the duplicate check
        // below; a receipt is still sent whenever the raw mid string is present.
        String senderMsgId = data.getString("mid", null);
        Long sender_mid = 0L;
        if (senderMsgId != null) {
            try {
                sender_mid = Long.parseLong(senderMsgId);
            } catch (Exception e) {
                sender_mid = 0L;
            }
        }
        String gid = data.getString("gid");
        String msg = data.getString("msg");
        String mime_type = data.getString("mime_type");
        String get_url = data.getString("get_url");
        String thumbnail_remote = data.getString("thumbnail");
        String media_name = data.getString("media_name");
        long media_size = 0;
        // A missing or non-numeric media_size leaves the size at 0.
        try {
            media_size = Long.parseLong(data.getString("media_size", "0"));
        } catch (Exception e) {

        }

        Log.d(TAG, "new_txt_message: From:" + from);
        Log.d(TAG, "new_txt_message: gid ->" + gid);
        Log.d(TAG, "new_txt_message: gid ->" + (gid == null));

        DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();
        long cid;
        DB_User sender;
        DB_User conversationUser;
        boolean is_meta = Boolean.parseBoolean(data.getString("meta", "false"));

        if (gid == null) {
            sender = DatabaseUtil.instance.getORCreateDBUser(from, true, true);
            cid = sender.getId();
            Log.d(TAG, "new_txt_message: cid:" + cid);
            conversationUser = sender;
        } else {
            conversationUser = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);
            cid = conversationUser.getId();
            Log.d(TAG, "new_txt_message: group cid:" + cid);
            sender = DatabaseUtil.instance.getORCreateDBUser(from, true, false);
        }

        // Messages in a blocked conversation are dropped before anything is stored, and no
        // delivery receipt is sent for them.
        if (conversationUser.getBlocked()) {
            return;
        }

        // A redelivered push with the same sender-side id from the same sender in the same
        // conversation is ignored, so the unseen count is not raised twice.
        if (sender_mid > 0 && DBHelper.getDaoSession().
                getDB_MessageDao().queryBuilder().
                where(DB_MessageDao.Properties.Cid.eq(conversationUser.getId()),
                        DB_MessageDao.Properties.Sender_mid.eq(sender_mid),
                        DB_MessageDao.Properties.Sender_id.eq(sender.getId())).count() > 0) {
            return;
        }

        Log.d(TAG, "new_message: conversationUser.getUnseen_count()->" + conversationUser.getUnseen_count());
        // Saved before the message is inserted and before showNotification runs, because
        // showNotification reads these unseen counts and the main-list flag from the database.
        conversationUser.setUnseen_count(conversationUser.getUnseen_count() + 1);
        conversationUser.setLast_msg_timestamp(new Date());
        conversationUser.setShow_in_main_list(true);

        Log.d(TAG, "new_message: conversationUser->" + conversationUser.getId() + "-->" + conversationUser.getUnseen_count());


        conversationUser.update();

        // Both reads of the unseen count below are only logged; the second reads the sender's row,
        // which in a group chat is not the conversation's row.
        int updatedUnseenCount = DBHelper.getDaoSession().
                getDB_UserDao().
                load(conversationUser.getId()).getUnseen_count();

        Log.d(TAG, "new_message: updatedUnseenCount->" + updatedUnseenCount);

        updatedUnseenCount = DatabaseUtil.instance.getORCreateDBUser(from, false, false).getUnseen_count();
        Log.d(TAG, "new_message: updatedUnseenCount->" + updatedUnseenCount);

        // A numeric send_time becomes the send timestamp, so a missing value parses as "0" and
        // gives the epoch; only a non-numeric value falls back to the current time.
        Date currentTime = new Date();
        Date send_timestamp = currentTime;
        try {
            long send_time = Long.parseLong(data.getString("send_time", "0"));
            send_timestamp = new Date(send_time);
        } catch (Exception e) {
        }


        // The thumbnail is fetched before the row is written, and its result is stored as the
        // local thumbnail while the remote value is kept alongside it.
        String thumbnail = DownloadImageTask.downloadThumbnail(thumbnail_remote);
        String topicName = data.getString("topic");
        // An existing topic of that name in this conversation gets its created_on refreshed and
        // its id stored on the message; with no topic the message gets topic id 0.
        DB_Topic dbTopic = DatabaseUtil.instance.getDBTopic(cid, topicName);
        Long topicId = 0L;
        if (dbTopic != null) {
            topicId = dbTopic.getId();
            dbTopic.setCreated_on(new Date());
            dbTopic.update();
        }

        DB_Message dbMessage = new DB_Message(null,
                cid,
                sender.getId(),
                sender_mid,
                false,
                false,
                msg,
                currentTime,
                null,
                mime_type,
                null,
                media_size,
                media_name,
                null,
                null,
                thumbnail,
                thumbnail_remote,
                get_url,
                currentTime,
                send_timestamp,
                null,
                null,
                false,
                is_meta,
                false,
                false,
                topicId);
        // The new row id is needed below as the message_id for the download service, the event row
        // and the ack row.
        long messageId = messageDao.insert(dbMessage);
        dbMessage.setId(messageId);
        if (mime_type != null) {
            // JPEG messages, whether tagged with the image MIME type or plain "jpg", hand the
            // full-size download to MediaDownloadService by message id.
            if (UploadFileService.MIME_TYPE.IMAGE_JPEG.toString().equals(mime_type) || mime_type.equals("jpg")) {
                Intent mediaDownloadService = new Intent(DBHelper.mContext, MediaDownloadService.class);
                mediaDownloadService.setAction("download_image");
                mediaDownloadService.putExtra("message_id", dbMessage.getId());
                DBHelper.mContext.startService(mediaDownloadService);
            }
            if (UploadFileService.MIME_TYPE.CALENDER.getType().equals(mime_type)) {
                String event_title = data.getString("event_title");
                String event_start_time = data.getString("event_start_time");
                String event_end_time = data.getString("event_end_time");
                String event_timezone = data.getString("event_timezone");
                String event_duration = data.getString("event_duration");
                String event_longitude = data.getString("event_longitude");
                String event_latitude = data.getString("event_latitude");
                String event_address = data.getString("event_address");
                String event_description = data.getString("event_description");

                // Each event field that is missing or not numeric falls back to 0 instead of
                // aborting the message.
                float event_longitidue = 0;
                try {
                    event_longitidue = Float.parseFloat(event_longitude);
                } catch (Exception e) {

                }

                float event_latitide = 0;
                try {
                    event_latitide = Float.parseFloat(event_latitude);
                } catch (Exception e) {

                }

                Long event_durationLong = 0L;
                try {
                    event_durationLong = Long.parseLong(event_duration);
                } catch (Exception e) {

                }

                Date nowDate = new Date();

                // The start and end strings go through the Date(String) constructor, which throws
                // IllegalArgumentException on text it cannot parse, after the message row has
                // already been inserted.
                DB_Event db_event = new DB_Event(
                        null,
                        cid,
                        topicId,
                        messageId,
                        nowDate,
                        new Date(event_start_time),
                        new Date(event_end_time),
                        event_timezone,
                        event_durationLong,
                        event_longitidue,
                        event_latitide,
                        event_address,
                        null,
                        event_title,
                        event_description,
                        false,
                        null,
                        1,
                        false
                );
                dbMessage.setMedia_size(DBHelper.getDaoSession().getDB_EventDao().insertOrReplace(db_event));
                dbMessage.update();
            }
        }
        // The ack row links the sender's id to the local conversation and message, and
        // MessageAckTask sends it as ack1, the delivery receipt.
        if (senderMsgId != null) {
            DB_MessageAckDao messageAckDao = DBHelper.getDaoSession().getDB_MessageAckDao();

            DB_MessageAck messageAck = new DB_MessageAck(
                    null,
                    senderMsgId,
                    false,
                    false,
                    false,
                    from,
                    cid,
                    messageId
            );
            messageAck.setId(messageAckDao.insert(messageAck));
            MessageAckTask messageAckTask = new MessageAckTask(messageAck, MSG_TYPE.ack1);
            messageAckTask.execute();
        }

        // In the background the full notification is rebuilt; in the foreground only the default
        // notification sound plays, and failure to play is logged.
        if (Foreground.get().isBackground()) {
            showNotification();
        } else {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(DBHelper.mContext, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Log.d(TAG, "new_message: cid->" + cid);
        // Posted last, after the message and any event row are stored, so listeners that reload
        // conversation cid find them.
        MyEventBusMessage eventBusMessage = new MyEventBusMessage(cid, messageId, MyEventBusMessage.event_type.NEW_MESSAGE);
        EventBus.getDefault().post(eventBusMessage);
    }

    /**
     * Applies a delivery receipt. Here mid is this device's own message id, loaded by primary key,
     * and time is the receipt time in milliseconds.
     */
    private void msg_delieverd(String from, Bundle data) {
        long mid = Long.parseLong(data.getString("mid", "0"));
        DB_Message dbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(mid);
        DB_User sender = DatabaseUtil.instance.get_DB_User(from);
        // Receipts for unknown messages, or from a sender without a stored id, are ignored.
        if (dbMessage != null && sender.getId() != null) {
            DB_User conversationUser = dbMessage.getConversation();
            // In a direct chat only the other participant may confirm delivery; a receipt from
            // anyone else returns without changes.
            if (!conversationUser.getIs_group() && !sender.getId().equals(conversationUser.getId())) {
                return;
            }
            long timestamp = Long.parseLong(data.getString("time", "0"));

            // Groups keep one DB_MessageAckReceived row per message and member, created on the
            // first receipt and updated by later ones through insertOrReplace.
            if (conversationUser.getIs_group()) {
                DB_MessageAckReceivedDao ackReceivedDao = DBHelper.getDaoSession().getDB_MessageAckReceivedDao();

                DB_MessageAckReceived db_messageAckReceived =
                        ackReceivedDao.queryBuilder().
                                where(DB_MessageAckReceivedDao.Properties.Self_mid.eq(mid),
                                        DB_MessageAckReceivedDao.Properties.Ack_sender.eq(sender.getId())).
                                limit(1).unique();
                if (db_messageAckReceived == null) {
                    db_messageAckReceived = new DB_MessageAckReceived(
                            null,
                            new Date(timestamp),
                            true,
                            false,
                            false,
                            sender.getId(),
                            mid
                    );
                }
                db_messageAckReceived.setDelievered(true);
                db_messageAckReceived.setTime(new Date(timestamp));

                ackReceivedDao.insertOrReplace(db_messageAckReceived);
            } else if (!dbMessage.getReceiver_seen()) {
                // A delivery receipt that arrives after the seen one leaves the message seen.
                dbMessage.setReceipt_receiver_timestamp(new Date(timestamp));
                dbMessage.setReceiver_seen(false);

                DBHelper.getDaoSession().getDB_MessageDao().updateInTx(dbMessage);
            }

            // Posted even when a direct message was already seen and nothing was written, so
            // listeners must not assume the row changed.
            MyEventBusMessage eventBusMessage = new MyEventBusMessage(dbMessage.getCid(), mid, MyEventBusMessage.event_type.MESSAGE_DELIVERED);
            EventBus.getDefault().post(eventBusMessage);
        }
    }

    /**
     * Applies a read receipt with the same lookup and sender check as msg_delieverd. In a direct
     * chat the message is always marked seen, even if no delivery receipt came first.
     */
    private void msg_seen(String from, Bundle data) {
        long mid = Long.parseLong(data.getString("mid", "0"));
        DB_Message dbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(mid);
        DB_User sender = DatabaseUtil.instance.get_DB_User(from);
        if (dbMessage != null && sender.getId() != null) {
            DB_User conversationUser = dbMessage.getConversation();
            if (!conversationUser.getIs_group() && !sender.getId().equals(conversationUser.getId())) {
                return;
            }
            long timestamp = Long.parseLong(data.getString("time", "0"));
            if (conversationUser.getIs_group()) {
                DB_MessageAckReceivedDao ackReceivedDao = DBHelper.getDaoSession().getDB_MessageAckReceivedDao();

                DB_MessageAckReceived db_messageAckReceived =
                        ackReceivedDao.queryBuilder().
                                where(DB_MessageAckReceivedDao.Properties.Self_mid.eq(mid),
                                        DB_MessageAckReceivedDao.Properties.Ack_sender.eq(sender.getId())).
                                limit(1).unique();
                if (db_messageAckReceived == null) {
                    // A first receipt for a group member creates the row already marked delivered
                    // as well as seen.
                    db_messageAckReceived = new DB_MessageAckReceived(
                            null,
                            new Date(timestamp),
                            true,
                            true,
                            false,
                            sender.getId(),
                            mid
                    );
                }
                db_messageAckReceived.setSeen(true);
                db_messageAckReceived.setTime(new Date(timestamp));

                ackReceivedDao.insertOrReplace(db_messageAckReceived);
            } else {
                dbMessage.setReceipt_receiver_timestamp(new Date(timestamp));
                dbMessage.setReceiver_seen(true);

                DBHelper.getDaoSession().getDB_MessageDao().updateInTx(dbMessage);
            }
            MyEventBusMessage eventBusMessage = new MyEventBusMessage(dbMessage.getCid(), mid, MyEventBusMessage.event_type.MESSAGE_SEEN);
            EventBus.getDefault().post(eventBusMessage);
        }
    }

    /**
     * Marks every message this device sent in the direct chat with from as seen, at the receipt
     * time. Group senders and unknown senders are ignored.
     */
    private void conv_seen(String from, Bundle data) {
        DB_User conversationUser = DatabaseUtil.instance.get_DB_User(from);
        if (conversationUser.getId() == null || conversationUser.getIs_group()) {
            return;
        }
        long conversation_id = conversationUser.getId();
        List<DB_Message> messages = DBHelper.getDaoSession().getDB_MessageDao().queryBuilder().where(
                DB_MessageDao.Properties.Cid.eq(conversation_id),
                DB_MessageDao.Properties.IsSelf.eq(true),
                DB_MessageDao.Properties.Receiver_seen.eq(false)
        ).list();

        long timestamp = Long.parseLong(data.getString("time", "0"));
        Date seenTime = new Date(timestamp);
        // Each message is written in its own transaction by updateInTx.
        for (DB_Message message : messages) {
            message.setReceiver_seen(true);
            message.setReceipt_receiver_timestamp(seenTime);
            DBHelper.getDaoSession().getDB_MessageDao().updateInTx(message);
        }

        // A message id of 0 stands for the whole conversation rather than one message.
        EventBus.getDefault().post(new MyEventBusMessage(
                conversation_id,
                0,
                MyEventBusMessage.event_type.MESSAGE_SEEN));
    }

    /**
     * Handles the recipient's md_ack confirming that a recalled message was removed on their side,
     * with the same lookup and sender check as the other receipts.
     */
    private void msg_deleted_from_receipient(String from, Bundle data) {

        long mid = Long.parseLong(data.getString("mid", "0"));
        DB_Message dbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(mid);
        DB_User sender = DatabaseUtil.instance.get_DB_User(from);
        if (dbMessage != null && sender.getId() != null) {
            DB_User conversationUser = dbMessage.getConversation();
            if (!conversationUser.getIs_group() && !sender.getId().equals(conversationUser.getId())) {
                return;
            }
            long timestamp = Long.parseLong(data.getString("time", "0"));

            if (conversationUser.getIs_group()) {
                DB_MessageAckReceivedDao ackReceivedDao = DBHelper.getDaoSession().getDB_MessageAckReceivedDao();

                DB_MessageAckReceived db_messageAckReceived =
                        ackReceivedDao.queryBuilder().
                                where(DB_MessageAckReceivedDao.Properties.Self_mid.eq(mid),
                                        DB_MessageAckReceivedDao.Properties.Ack_sender.eq(sender.getId())).
                                limit(1).unique();
                if (db_messageAckReceived == null) {
                    // A first confirmation from a group member creates the row marked delivered,
                    // seen and reverted together.
                    db_messageAckReceived = new DB_MessageAckReceived(
                            null,
                            new Date(timestamp),
                            true,
                            true,
                            true,
                            sender.getId(),
                            mid
                    );
                }
                db_messageAckReceived.setReverted(true);
                db_messageAckReceived.setTime(new Date(timestamp));

                ackReceivedDao.insertOrReplace(db_messageAckReceived);
            } else {
                dbMessage.setReceipt_receiver_timestamp(new Date(timestamp));
                dbMessage.setReceiver_reverted(true);

                DBHelper.getDaoSession().getDB_MessageDao().updateInTx(dbMessage);
            }

            MyEventBusMessage eventBusMessage = new MyEventBusMessage(dbMessage.getCid(), mid, MyEventBusMessage.event_type.MESSAGE_REVERTED_RECEIVED);
            EventBus.getDefault().post(eventBusMessage);
        }
    }

    /**
     * The constant names are the exact msg_type strings matched by valueOf in handle_action, so
     * renaming one changes which incoming payloads are accepted; ack1 and md_ack are also passed
     * to MessageAckTask.
     */
    public enum MSG_TYPE {
        txt,
        revert,
        ack1,
        ack2,
        ack3,
        md_ack,
        topic_change
    }

}
