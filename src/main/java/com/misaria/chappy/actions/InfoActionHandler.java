/*
 * Applies info actions, received as a Bundle, to the local database and announces changes on the
 * default EventBus. handle_action turns the action_type string into an info_action_type and calls
 * one private handler. group_create, member_add and member_remove resolve the sender, subject user
 * and group rows through DatabaseUtil.instance. They rewrite DB_Group_User membership rows, bump
 * the group's unseen count and insert a DB_Message whose id is posted as NEW_MESSAGE; admin_add
 * only sets the admin flag. update_jid_info and update_conn_addr act only when the sender equals
 * ApplicationConstant.JABBER_TO, while update_nick and update_app_config check no sender.
 * update_conn_addr and update_app_config write shared preferences through DBHelper instead of
 * table rows.
 */
package com.misaria.chappy.actions;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.config.APP_VERSION;
import com.misaria.chappy.database.DB_Group_User;
import com.misaria.chappy.database.DB_Group_UserDao;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.SHARED_PREF_KEYS;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

public class InfoActionHandler
{

    private static final String TAG = "InfoAction:";

    /**
     * Dispatch needs an exact, case-sensitive match of action_type against a constant name. The
     * from address is passed on unchanged, so each handler can use it as the message author or for
     * its own sender check.
     */
    public void handle_action(String from, Bundle data)
    {
        info_action_type action_type = info_action_type.valueOf(data.getString("action_type", ""));
        switch (action_type)
        {
            case update_jid_info:
            {
                info_action_update_jid_info(from, data);
                break;
            }
            case update_nick:
            {
                info_action_update_nick(from, data);
                break;
            }
            case group_create:
            {
                group_create(from, data);
                break;
            }
            case admin_add:
            {
                admin_add(from, data);
                break;
            }
            case member_add:
            {
                member_add(from, data);
                break;
            }
            case member_remove:
            {
                member_remove(from, data);
                break;
            }
            case update_conn_addr:
            {
                update_conn_addr(from, data);
                break;
            }
            case update_app_config:
            {
                update_app_config(from, data);
                break;
            }
        }
    }

    /**
     * The sender becomes the author of the announcement message, and the owner gets a membership
     * row. The gid row is fetched or created with the third flag true, while the sender and owner
     * rows use false.
     */
    private void group_create(String from, Bundle data)
    {
        DB_User db_user = DatabaseUtil.instance.getORCreateDBUser(from, true, false);
        String gid = data.getString("gid");
        String msg = data.getString("msg");
        String owner = data.getString("owner");
        Log.d(TAG, "member_add: gid->" + gid);
        Log.d(TAG, "member_add: msg->" + msg);
        Log.d(TAG, "member_add: owner->" + owner);

        DB_User owner_dbuser = DatabaseUtil.instance.getORCreateDBUser(owner, true, false);
        DB_User db_group = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);

        Log.d(TAG, "new_txt_message: group cid:" + db_group.getId());
        // The unseen count grows by one per announcement, e.g. 0 becomes 1. The group row is
        // stamped with the current time, made visible in the main list and written with update()
        // before the message is inserted and the event posted.
        db_group.setUnseen_count(db_group.getUnseen_count() + 1);
        db_group.setLast_msg_timestamp(new Date());
        db_group.setShow_in_main_list(true);
        db_group.update();

        // The owner's membership is stored with the final flag true, the same flag that admin_add
        // sets through setIs_admin.
        DB_Group_User db_group_users = new DB_Group_User(null, db_group.getId(), owner_dbuser.getId(), true);
        DBHelper.getDaoSession().getDB_Group_UserDao().insertOrReplace(db_group_users);

        // The fifth message argument is true only when the owner's jid equals
        // APP_CONFIG.my_jabber_id; member_add and member_remove always pass false there.
        boolean is_me = false;
        if (APP_CONFIG.my_jabber_id.equals(owner))
        {
            is_me = true;
        }
        // Epoch zero fills three date columns, while the two other dates are the current time.
        // member_add and member_remove build their message with the same argument layout.
        Date NULL_DATE = new Date(0);
        DB_Message new_message = new DB_Message(null, db_group.getId(), db_user.getId(),
                null, is_me, false, msg, new Date(),
                null, null, null, 0L,
                null, null, null, null,
                null, null,
                new Date(),
                NULL_DATE, NULL_DATE,
                NULL_DATE,

                false, true, false, false, 0L);
        // The row id returned by insert travels in the NEW_MESSAGE event together with the group's
        // row id.
        long new_message_id = DBHelper.getDaoSession().getDB_MessageDao().insert(new_message);
        MyEventBusMessage myEventBusMessage = new MyEventBusMessage(db_group.getId(), new_message_id, MyEventBusMessage.event_type.NEW_MESSAGE);
        EventBus.getDefault().post(myEventBusMessage);
    }

    /**
     * Only DB_Group_User rows that already match both the group id and the user id are flagged
     * admin. If the user was never added, no membership row is created and nothing changes there.
     * No message or event follows.
     */
    private void admin_add(String from, Bundle data)
    {
        String gid = data.getString("gid");
        String new_admin = data.getString("new");
        Log.d(TAG, "member_add: gid->" + gid);
        Log.d(TAG, "member_add: new_memmber->" + new_admin);
        DB_User new_admin_user = DatabaseUtil.instance.getORCreateDBUser(new_admin, true, false);
        DB_User db_group = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);

        DB_Group_UserDao groupUserDao = DBHelper.getDaoSession().getDB_Group_UserDao();
        List<DB_Group_User> db_group_users =
                groupUserDao.queryBuilder().where(
                        DB_Group_UserDao.Properties.GroupKey.eq(db_group.getId()),
                        DB_Group_UserDao.Properties.UserKey.eq(new_admin_user.getId())).list();
        for (DB_Group_User db_group_user : db_group_users)
        {
            db_group_user.setIs_admin(true);
            db_group_user.update();
        }
    }

    /**
     * Deletes every membership row for the group and user pair, then updates the group row. It
     * posts a DB_Message with a NEW_MESSAGE event and then a CONTACT_UPDATED event.
     */
    private void member_remove(String from, Bundle data)
    {
        DB_User db_user = DatabaseUtil.instance.getORCreateDBUser(from, true, false);
        String gid = data.getString("gid");
        String msg = data.getString("msg");
        String member_removed = data.getString("jid");
        Log.d(TAG, "member_add: gid->" + gid);
        Log.d(TAG, "member_add: msg->" + msg);
        Log.d(TAG, "member_add: member_removed_id->" + member_removed);
        DB_User member_removed_user = DatabaseUtil.instance.getORCreateDBUser(member_removed, true, false);
        DB_User db_group = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);


        DB_Group_UserDao groupUserDao = DBHelper.getDaoSession().getDB_Group_UserDao();
        List<DB_Group_User> db_group_users =
                groupUserDao.queryBuilder().where(
                        DB_Group_UserDao.Properties.GroupKey.eq(db_group.getId()),
                        DB_Group_UserDao.Properties.UserKey.eq(member_removed_user.getId())).list();
        for (DB_Group_User db_group_user : db_group_users)
        {
            db_group_user.delete();
        }
        {
            Log.d(TAG, "new_txt_message: group cid:" + db_group.getId());
            db_group.setUnseen_count(db_group.getUnseen_count() + 1);
            db_group.setLast_msg_timestamp(new Date());
            db_group.setShow_in_main_list(true);
            // When the removed user's id matches APP_CONFIG.getSelfId(), cansend is cleared;
            // member_add sets it back to true when this account is added.
            if (member_removed_user.getId() == APP_CONFIG.getSelfId())
            {
                db_group.setCansend(false);
            }
            db_group.update();

            // The text is replaced by a fixed sentence when the removed user is this account. For
            // another user with display name X it becomes "X is removed". An empty display name
            // keeps the msg from the bundle.
            if (APP_CONFIG.isSelf(member_removed_user))
            {
                msg = "You are removed";
            }
            else
            {
                if (! member_removed_user.getDisplay_name().isEmpty())
                {
                    msg = member_removed_user.getDisplay_name() + " is removed";
                }
            }

            Date NULL_DATE = new Date(0);
            DB_Message new_message = new DB_Message(null, db_group.getId(), db_user.getId(),
                    null, false, false, msg, new Date(),
                    null, null, null, 0L,
                    null, null, null, null,
                    null, null,
                    new Date(),
                    NULL_DATE, NULL_DATE,
                    NULL_DATE,

                    false, true, false, false, 0L);
            long new_message_id = DBHelper.getDaoSession().getDB_MessageDao().insert(new_message);
            MyEventBusMessage myEventBusMessage = new MyEventBusMessage(db_group.getId(), new_message_id, MyEventBusMessage.event_type.NEW_MESSAGE);
            EventBus.getDefault().post(myEventBusMessage);
            // This event carries the group's user_id, not the row id used by NEW_MESSAGE;
            // update_jid_info and update_nick pass a jid to the same event type.
            MyEventBusMessage myEventBusMessage2 = new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, db_group.getUser_id());
            EventBus.getDefault().post(myEventBusMessage2);
        }
    }

    /**
     * First deletes any existing membership rows for the pair, then inserts one row with is_admin
     * false. Re-adding a user therefore leaves exactly one row and drops an earlier admin flag.
     */
    private void member_add(String from, Bundle data)
    {
        DB_User db_user = DatabaseUtil.instance.getORCreateDBUser(from, true, false);
        String gid = data.getString("gid");
        String msg = data.getString("msg");
        String new_member = data.getString("new");
        Log.d(TAG, "member_add: gid->" + gid);
        Log.d(TAG, "member_add: msg->" + msg);
        Log.d(TAG, "member_add: new_memmber->" + new_member);
        DB_User new_member_user = DatabaseUtil.instance.getORCreateDBUser(new_member, true, false);
        DB_User db_group = DatabaseUtil.instance.getORCreateDBUser(gid, true, true);

        DB_Group_UserDao groupUserDao = DBHelper.getDaoSession().getDB_Group_UserDao();
        List<DB_Group_User> db_group_users =
                groupUserDao.queryBuilder().where(
                        DB_Group_UserDao.Properties.GroupKey.eq(db_group.getId()),
                        DB_Group_UserDao.Properties.UserKey.eq(new_member_user.getId())).list();
        if (db_group_users.size() > 0)
        {
            for (DB_Group_User db_group_user : db_group_users)
            {
                db_group_user.delete();
            }
        }

        {
            Log.d(TAG, "new_txt_message: group cid:" + db_group.getId());
            db_group.setUnseen_count(db_group.getUnseen_count() + 1);
            db_group.setLast_msg_timestamp(new Date());

            // When the added user is this account, cansend is set to true, reversing what
            // member_remove does for this account.
            if (APP_CONFIG.isSelf(new_member_user))
            {
                db_group.setCansend(true);
            }

            db_group.setShow_in_main_list(true);
            db_group.update();

            // The text follows member_remove: a fixed sentence for this account, "X is added" for
            // another user with display name X, otherwise the bundle's msg.
            if (APP_CONFIG.isSelf(new_member_user))
            {
                msg = "You are added";
            }
            else
            {
                if (! new_member_user.getDisplay_name().isEmpty())
                {
                    msg = new_member_user.getDisplay_name() + " is added";
                }
            }
            Date NULL_DATE = new Date(0);
            DB_Message new_message = new DB_Message(null, db_group.getId(), db_user.getId(),
                    null, false, false, msg, new Date(),
                    null, null, null, 0L,
                    null, null, null, null,
                    null, null,
                    new Date(),
                    NULL_DATE, NULL_DATE,
                    NULL_DATE,

                    false, true, false, false, 0L);
            long new_message_id = DBHelper.getDaoSession().getDB_MessageDao().insert(new_message);
            MyEventBusMessage myEventBusMessage = new MyEventBusMessage(db_group.getId(), new_message_id, MyEventBusMessage.event_type.NEW_MESSAGE);
            EventBus.getDefault().post(myEventBusMessage);

            // The membership row is inserted after NEW_MESSAGE is posted but before
            // CONTACT_UPDATED, with is_admin false.
            DB_Group_User db_group_user = new DB_Group_User(null, db_group.getId(), new_member_user.getId(), false);
            DBHelper.getDaoSession().getDB_Group_UserDao().insertOrReplace(db_group_user);
            MyEventBusMessage myEventBusMessage2 = new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, db_group.getUser_id());
            EventBus.getDefault().post(myEventBusMessage2);
            // When this account joins, the group row is also flagged need_to_update and an
            // UPDATE_CONTACT event is posted with the group's user_id.
            if (APP_CONFIG.isSelf(new_member_user))
            {
                db_group.setNeed_to_update(true);
                db_group.update();
                MyEventBusMessage myEventBusMessage3 = new MyEventBusMessage(MyEventBusMessage.event_type.UPDATE_CONTACT, db_group.getUser_id());
                EventBus.getDefault().post(myEventBusMessage3);
            }

        }
    }

    /**
     * Only actions from ApplicationConstant.JABBER_TO are applied; any other sender is ignored
     * without a log line.
     */
    private void info_action_update_jid_info(String from, Bundle data)
    {
        if (from.equals(ApplicationConstant.JABBER_TO))
        {
            String jid = data.getString("jid");
            Log.d(TAG, "info_action_update_jid_info: jid->" + jid);
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
            // or other value takes the field-update branch.
            boolean reload = Boolean.parseBoolean(data.getString("reload"));
            DB_User db_user = DatabaseUtil.instance.get_DB_User(jid);
            // A null id means no stored row for the jid; nothing is then created or changed.
            if (db_user.getId() != null)
            {
                // An unregistered user becomes registered and is shown in the main list; for an
                // already registered user show_in_main_list is left as it is.
                if (! db_user.getRegistered())
                {
                    db_user.setRegistered(true);
                    db_user.setShow_in_main_list(true);
                }

                // The reload branch saves the row, hands fetching to
                // DatabaseUtil.updateUserDetails and posts no event from here.
                if (reload)
                {
                    db_user.setNeed_to_update(true);
                    db_user.update();
                    DatabaseUtil.instance.updateUserDetails(db_user);
                }
                else
                {
                    String name = data.getString("name");
                    if (name != null)
                    {
                        db_user.setName(name);
                        // The name also becomes the display name only when no mobile is stored,
                        // i.e. mobile is null or empty; a user with a mobile keeps the current
                        // display name.
                        String mobile = db_user.getMobile();
                        if (mobile == null || mobile.isEmpty())
                        {
                            db_user.setDisplay_name(name);
                        }
                    }

                    String status = data.getString("status");
                    if (status != null)
                    {
                        db_user.setStatus(status);
                    }
                    String nick = data.getString("nick");
                    if (nick != null)
                    {
                        db_user.setNick(nick);
                    }
                    String pic_url = data.getString("pic_url");
                    // A pic_url equal to the stored one is ignored, so the local picture path
                    // stays. A new url clears the local path and flags a download.
                    if (pic_url != null && (!pic_url.equals(db_user.getPic_url())))
                    {
                        db_user.setPic_url(pic_url);
                        db_user.setNeed_to_download_pic(true);
                        db_user.setPic_localurl(null);
                    }
                    db_user.update();

                    // Fields missing from the bundle keep their stored values, and the event
                    // carries the jid string rather than a row id.
                    MyEventBusMessage myEventBusMessage = new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, jid);
                    EventBus.getDefault().post(myEventBusMessage);
                }

            }
        }
    }

    /**
     * Accepts any sender. An unknown jid (null id) or a missing nick changes nothing and posts no
     * event.
     */
    private void info_action_update_nick(String from, Bundle data)
    {
        String jid = data.getString("jid");
        String nick = data.getString("nick");
        DB_User db_user = DatabaseUtil.instance.get_DB_User(jid);
        Log.d(TAG, "info_action_update_nick: nick->" + nick);
        if (db_user.getId() != null)
        {
            if (nick != null)
            {
                DB_UserDao dao = DBHelper.getDaoSession().getDB_UserDao();
                Log.d(TAG, "info_action_update_nick: APP_CONFIG.my_jabber_id->" + APP_CONFIG.my_jabber_id);
                Log.d(TAG, "info_action_update_nick: db_user.getId()->" + db_user.getId());
                Log.d(TAG, "info_action_update_nick: nick->" + nick);
                Log.d(TAG, "info_action_update_nick: jid->" + jid);
                db_user.setNick(nick);
                // updateInTx writes this single row inside a transaction, whereas the other
                // handlers call update() on the entity.
                dao.updateInTx(db_user);

                MyEventBusMessage myEventBusMessage = new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, jid);
                EventBus.getDefault().post(myEventBusMessage);
            }
        }
    }

    private void update_conn_addr(String from, Bundle data)
    {
        // Only the backend may move the app to other servers, as only it may update jid info.
        if (! from.equals(ApplicationConstant.JABBER_TO))
        {
            return;
        }
        // Each key is saved only when present, so a partial bundle changes only those preferences.
        String jabber_hosts = data.getString("jabber_hosts");
        String jabber_port = data.getString("jabber_port");
        String base_url = data.getString("base_url");
        Log.d(TAG, "update_conn_addr: jabber_hosts->" + jabber_hosts);
        if (jabber_hosts != null)
        {
            DBHelper.savePref(SHARED_PREF_KEYS.JABBER_HOSTS, jabber_hosts);
        }

        if (jabber_port != null)
        {
            // The port is saved as an int through the overload that takes the key's toString().
            // Non-numeric text throws NumberFormatException after jabber_hosts may already be
            // saved, and base_url and share_msg_prefix are then not reached.
            DBHelper.savePref(SHARED_PREF_KEYS.JABBER_PORT.toString(), Integer.parseInt(jabber_port));
        }
        if (base_url != null)
        {
            DBHelper.savePref(SHARED_PREF_KEYS.BASE_URL, base_url);
        }
        if (data.getString("share_msg_prefix") != null)
        {
            DBHelper.savePref(SHARED_PREF_KEYS.SHARE_MSG_PREFIX,
                    data.getString("share_msg_prefix"));
        }
    }

    /**
     * Compares the installed versionCode with the advertised latest and minimum codes and stores
     * one of three update states.
     */
    private void update_app_config(String from, Bundle data)
    {
        try
        {
            PackageInfo currentPackageInfo = APP_VERSION.getCurrentPackageInfo();
            int currentVersionCode = currentPackageInfo.versionCode;
            Log.d(TAG, "app_config: currentVersionCode->" + currentVersionCode);
            // Each missing key defaults to the installed version name or code, so a bundle with
            // none of them yields NO_UPDATE_NECESSARY.
            String latestAppVersion = data.getString("android_app_version", currentPackageInfo.versionName);
            int minimumSupportedAppVersionCode =
                    Integer.parseInt(data.getString("android_min_app_version", "" + currentVersionCode));                                    //minimum support version code
            int latestAppVersionCode =
                    Integer.parseInt(data.getString("android_app_version_code", "" + currentVersionCode));

            Log.d(TAG, "update_app_config: currentPackageInfo.versionName->" + currentPackageInfo.versionName);
            Log.d(TAG, "update_app_config: android_app_version_name->" + latestAppVersion);
            Log.d(TAG, "update_app_config: latestAppVersionCode->" + latestAppVersionCode);
            Log.d(TAG, "update_app_config: minAppVersionCodeSupport->" + minimumSupportedAppVersionCode);

            DBHelper.savePref(SHARED_PREF_KEYS.LIVE_APP_VERSION_NAME, latestAppVersion);
            DBHelper.savePref(SHARED_PREF_KEYS.CURRENT_APP_VERSION_CODE.toString(), currentPackageInfo.versionCode);
            // The latest-version test runs first. Installed 10, latest 10, minimum 11 gives
            // NO_UPDATE_NECESSARY; installed 10, latest 12, minimum 11 gives UPDATE_NECESSARY;
            // with minimum 9 instead it gives NEW_VERSION_AVAILABLE.
            if (currentVersionCode >= latestAppVersionCode)
            {
                APP_VERSION.saveAppNeedToUpdate(APP_VERSION.APP_NEED_TO_UPDATE_VALUE.NO_UPDATE_NECESSARY);
            }
            else if (currentVersionCode < minimumSupportedAppVersionCode)
            {
                APP_VERSION.saveAppNeedToUpdate(APP_VERSION.APP_NEED_TO_UPDATE_VALUE.UPDATE_NECESSARY);
            }
            else
            {
                APP_VERSION.saveAppNeedToUpdate(APP_VERSION.APP_NEED_TO_UPDATE_VALUE.NEW_VERSION_AVAILABLE);
            }


        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package info lookup throws, no preference is saved and the stored update
            // state keeps its previous value.
            e.printStackTrace();
        }
    }


    /**
     * Constant names must equal the action_type strings in the bundle. user_online and
     * user_offline parse, but handle_action has no case for them.
     */
    private enum info_action_type
    {
        update_jid_info,
        update_nick,
        user_online,
        user_offline,
        group_create,
        member_add,
        admin_add,
        update_app_config,
        member_remove,
        update_conn_addr;

    }

}
