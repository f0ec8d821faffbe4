/*
 * Runs the signed-in app against the test backend and a second user, Bob, who is played by Peer
 * over his own XMPP connection. The tests check what the app does with presence, the push token,
 * pushed messages and syncs, server info pushes, contacts, reconnection and profile pictures. Most
 * tests begin with annAndBob, which signs Bob up and names him, then signs Ann up with Bob as her
 * only contact and keeps her main activity. The app's database, preferences and APP_CONFIG are
 * read directly, mostly inside waitFor conditions. After each test, both Ann's connection and
 * Bob's are closed.
 */
package com.misaria.chappy.actions;

import static com.misaria.chappy.Jobs.addTopic;
import static com.misaria.chappy.Jobs.chatRow;
import static com.misaria.chappy.Jobs.current;
import static com.misaria.chappy.Jobs.network;
import static com.misaria.chappy.Jobs.openTopic;
import static com.misaria.chappy.Jobs.openTopics;
import static com.misaria.chappy.Jobs.rows;
import static com.misaria.chappy.Jobs.runServices;
import static com.misaria.chappy.Jobs.sendText;
import static com.misaria.chappy.Jobs.signUp;
import static com.misaria.chappy.Jobs.signUpWithContacts;
import static com.misaria.chappy.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.misaria.chappy.Peer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.config.APP_VERSION;
import com.misaria.chappy.database.DB_Group_User;
import com.misaria.chappy.database.DB_Group_UserDao;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.setting.SettingAboutAppFragment;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.MyGcmListenerService;
import com.misaria.pub.R;
import com.misaria.pub.TestMyApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendProbe;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The backend's own address. Bob's profile publishes and asks such as set_nick and
     * group_create go to it, and the sync push names it as its sender.
     */
    private static final String BACKEND = "user@server.chat.example/GizPub";
    private Peer bob;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * bob stays null when a test fails before signing him up, so it is checked before use.
     */
    @After
    public void disconnect() {
        Factory.disConnect();
        if (bob != null) {
            bob.disconnect();
        }
    }

    /**
     * The two digits make both numbers, so "40" gives Bob "+1 555 401" and Ann "+1 555 402". No
     * two tests in this class pass the same digits.
     */
    private void annAndBob(String number) throws Exception {
        bob = Peer.named("+1 555 " + number + "1", "Bob");
        controller = signUpWithContacts("+1 555 " + number + "2", "Ann", bob);
        main = controller.get();
    }

    /**
     * Delivers a GCM message as the platform would: an Intent with the RECEIVE action carrying the
     * bundle as extras and a sender id under "from", handed to a freshly created
     * MyGcmListenerService as start id 1.
     */
    private static void push(Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data).putExtra("from", "1234");
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void presenceIsSentAfterSignInAndContactsPresenceTurnsTheirDotOnAndOff() throws Exception {
        annAndBob("40");
        waitFor("Ann online", () -> BackendProbe.online(TestMyApplication.backend(), APP_CONFIG.my_jabber_id));
        waitFor("Bob's dot on", () -> DBHelper.isDbUserOnline(bob.user()));
        RecyclerView list = main.findViewById(R.id.conversation_list);
        // Bob is Ann's only contact, so exactly one row is expected, and its userOnline dot must
        // show.
        waitFor("row dot", () -> rows(list).size() == 1 && rows(list).get(0).findViewById(R.id.userOnline).getVisibility() == View.VISIBLE);
        bob.disconnect();
        waitFor("Bob's dot off", () -> !DBHelper.isDbUserOnline(bob.user()));
        waitFor("row dot off", () -> rows(list).get(0).findViewById(R.id.userOnline).getVisibility() == View.GONE);
    }

    @Test
    public void pushTokenFromInstanceIdIsSentOnceSignedInAndItsFlagsStored() throws Exception {
        annAndBob("41");
        waitFor("token sent", () -> {
            // The services are run on each check, so queued token registration work can finish
            // before the sentTokenToServer flag is read.
            runServices();
            return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("sentTokenToServer", false);
        });
        String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("gcmToken", null);
        // The stored gcmToken must match both the token the backend holds for Ann and the one
        // InstanceID hands out.
        assertEquals(token, BackendProbe.pushToken(TestMyApplication.backend(), APP_CONFIG.my_jabber_id));
        assertEquals(token, com.google.android.gms.iid.InstanceID.getInstance(RuntimeEnvironment.getApplication())
                .getToken("YOUR_GCM_SENDER_ID", "GCM", null));
    }

    @Test
    public void pushedMessageIsStoredAndPushedSyncSignsIn() throws Exception {
        annAndBob("42");
        Bundle message = new Bundle();
        message.putString("sender", bob.jid);
        message.putString("data_type", "msg");
        message.putString("msg_type", "txt");
        message.putString("mid", "81");
        message.putString("msg", "by push");
        message.putString("topic", "Push");
        push(message);
        // resetMessages always returns false. It only clears the cached message list, so the next
        // check reads Bob's messages from the database again.
        waitFor("pushed message stored", () -> bob.user().getMessages().stream().anyMatch(m -> "by push".equals(m.getMessage()))
                || resetMessages(bob.user()));

        // With the connection dropped, a sync push sent with the backend as sender must sign the
        // app in again.
        Factory.disConnect();
        assertFalse(Factory.signed_in());
        Bundle sync = new Bundle();
        sync.putString("sender", BACKEND);
        sync.putString("data_type", "sync");
        sync.putString("action_type", "sync_msgs");
        push(sync);
        waitFor("signed in by push", Factory::signed_in);
    }

    /**
     * Called only for its side effect inside a waitFor condition, which keeps on waiting.
     */
    private static boolean resetMessages(DB_User user) {
        user.resetMessages();
        return false;
    }

    @Test
    public void serverInfoPushesUpdateContactsGroupsConnectionAndAppVersion() throws Exception {
        annAndBob("43");
        bob.publishName("Robert");
        waitFor("update_jid_info applied", () -> "Robert".equals(bob.user().getName()));
        // These info messages come from Bob, not the backend. Later assertions show that they
        // change neither his stored name ("Robert", not "Spoofed") nor BASE_URL.
        bob.msg(APP_CONFIG.my_jabber_id, "ignored", "data_type", "info", "action_type", "update_jid_info", "jid", bob.jid, "name", "Spoofed");
        bob.msg(APP_CONFIG.my_jabber_id, "ignored", "data_type", "info", "action_type", "update_conn_addr", "base_url", "http://127.0.0.3:8080");
        bob.ask(BACKEND, "action_type", "set_nick", "name", "Robert");
        // The nick arrives lowercased: set_nick with "Robert" is stored as "robert".
        waitFor("update_nick applied", () -> "robert".equals(bob.user().getNick()));
        assertEquals("Robert", bob.user().getName());
        assertEquals(TestMyApplication.backend().baseUrl(), DBHelper.getPrefString("BASE_URL", ""));

        // Bob creates the group through the backend and gets its jid back. Adding Ann as a member
        // is what makes the app fetch the group's details.
        String gid = bob.ask(BACKEND, "action_type", "group_create", "name", "Team", "status", "our team", "contact_type", "group").getString("group_jid");
        bob.ask(gid, "action_type", "member_add", "jid", APP_CONFIG.my_jabber_id);
        waitFor("group details fetched", () -> "Team".equals(DatabaseUtil.instance.get_DB_User(gid).getName()));
        DB_User team = DatabaseUtil.instance.get_DB_User(gid);
        // the details are fetched once for the new row and once more on the push; both replies land first
        waitFor("members from the details", () -> membership(team, bob.user().getId()) != null
                && membership(team, APP_CONFIG.getSelfId()) != null);
        // A fixed pause and Jobs.idle let pending work finish before the group's cansend and
        // show_in_main_list flags are read.
        Thread.sleep(1000);
        com.misaria.chappy.Jobs.idle();
        assertTrue(team.getCansend());
        assertTrue(team.getShow_in_main_list());
        bob.msg(gid, "txt", "mid", "1", "msg", "team news", "gid", gid);
        // Waits until Bob receives an IQ with msg_type ack1, dropping any other IQs that arrive
        // first.
        bob.next("msg_type", "ack1");

        bob.ask(gid, "action_type", "admin_add", "jid", APP_CONFIG.my_jabber_id);
        waitFor("made admin", () -> membership(team, APP_CONFIG.getSelfId()) != null && membership(team, APP_CONFIG.getSelfId()).getIs_admin());
        // Removing Ann must delete her membership row and clear cansend, which the next two checks
        // confirm.
        bob.ask(gid, "action_type", "member_remove", "jid", APP_CONFIG.my_jabber_id);
        waitFor("removed", () -> !team.getCansend());
        assertEquals(null, membership(team, APP_CONFIG.getSelfId()));
        // no longer able to send: a message selected and deselected leaves add-media hidden
        Bundle teamChat = new Bundle();
        teamChat.putLong("cid", team.getId());
        main.navigateToFragment(FRAGMENT_ENUM.CHAT, teamChat, false);
        current(main);
        // Two long clicks on the same message select it and then deselect it.
        chatRow(main, "team news").performLongClick();
        chatRow(main, "team news").performLongClick();
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add_media).isVisible());

        // With version code 2 and minimum 1, an update is offered but not required. The next push
        // raises the minimum to 2, which makes it required.
        BackendProbe.pushInfo(TestMyApplication.backend(), APP_CONFIG.my_jabber_id, "update_app_config",
                "android_app_version", "2.0", "android_app_version_code", "2", "android_min_app_version", "1");
        waitFor("newer version offered", APP_VERSION::updateAvailable);
        assertFalse(APP_VERSION.isAppUpdateNecessary());
        BackendProbe.pushInfo(TestMyApplication.backend(), APP_CONFIG.my_jabber_id, "update_app_config",
                "android_app_version", "2.0", "android_app_version_code", "2", "android_min_app_version", "2");
        waitFor("update required", APP_VERSION::isAppUpdateNecessary);
        // Once an update is required, asking for the conversations screen lands on
        // SettingAboutAppFragment instead.
        main.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), true);
        assertTrue(current(main) instanceof SettingAboutAppFragment);
        // The same kind of address change Bob sent earlier. Here the backend sends it, and it is
        // stored.
        BackendProbe.pushInfo(TestMyApplication.backend(), APP_CONFIG.my_jabber_id, "update_conn_addr",
                "jabber_hosts", "127.0.0.2", "jabber_port", "6222", "base_url", "http://127.0.0.2:8080");
        waitFor("connection address stored", () -> DBHelper.getPrefString("BASE_URL", "").equals("http://127.0.0.2:8080"));
        // Reloading from preferences is what moves the stored host, port and base URL into
        // APP_CONFIG.
        DBHelper.initialize(RuntimeEnvironment.getApplication());
        assertEquals("127.0.0.2", APP_CONFIG.JABBER_HOST);
        assertEquals(6222, APP_CONFIG.JABBER_PORT);
        assertEquals("http://127.0.0.2:8080", APP_CONFIG.BASE_URL);
        // A new MainActivity shows the nav_update menu item while an update is required.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((NavigationView) restarted.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_update).isVisible());
    }

    /**
     * The stored membership, read without touching the group's own cached members or fields,
     * which the app's handlers use at the same time.
     */
    private static DB_Group_User membership(DB_User group, long userId) {
        // Filters on both the group id and the user id and takes at most one row, so the result is
        // null when that user is not a member.
        return DBHelper.getDaoSession().getDB_Group_UserDao().queryBuilder().where(DB_Group_UserDao.Properties.GroupKey.eq(group.getId()),
                DB_Group_UserDao.Properties.UserKey.eq(userId)).limit(1).unique();
    }

    @Test
    public void contactsPushMakesRegisteredNumbersConversationsWithTheirDetails() throws Exception {
        annAndBob("44");
        DB_User bobRow = bob.user();
        assertTrue(bobRow.getShow_in_main_list());
        assertTrue(bobRow.getRegistered());
        // The mobile number comes from annAndBob("44"), as "+1 555 " + "44" + "1".
        assertEquals("+1 555 441", bobRow.getMobile());
        assertEquals("Bob", bobRow.getName());
    }

    /** Counts the disconnections the app broadcasts. */
    public static class Disconnections {
        public int count;

        /**
         * greenrobot EventBus delivers posted MyEventBusMessage events to this onEvent method once
         * the object is registered.
         */
        public void onEvent(MyEventBusMessage event) {
            if (event.type == MyEventBusMessage.event_type.XMPP_DISCONNECTED) {
                count++;
            }
        }
    }

    @Test
    public void connectivityAndForegroundReturnSignInAgainAndSendWhatWasPending() throws Exception {
        annAndBob("45");
        // dropped in the foreground and signed in again by the retry: no disconnection is broadcast
        Disconnections disconnections = new Disconnections();
        EventBus.getDefault().register(disconnections);
        Factory.disConnect();
        // The connection is dropped while the activity is in the foreground, so the app's retry
        // signs it in again.
        waitFor("signed in by the retry", Factory::signed_in);
        // Idling the main looper for 20 seconds runs any delayed work, so a late disconnection
        // broadcast would still be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        EventBus.getDefault().unregister(disconnections);
        assertEquals(0, disconnections.count);

        openTopics(main, bob.user());
        addTopic(main, "Later");
        openTopic(main, "Later");
        network(false);
        // If the app is still signed in after the network goes off, forceDisconnect drops the
        // connection and returns true, which ends the wait.
        waitFor("offline", () -> !Factory.signed_in() || forceDisconnect());
        sendText(main, "sent offline");
        List<DB_Message> pending = bob.user().getMessages();
        // The offline text is Bob's only message so far, and it must be marked as still needing a
        // push.
        assertTrue(pending.get(0).getNeeds_push());

        network(true);
        // Once the network is back, the pending text must reach Bob.
        assertEquals("sent offline", bob.next("msg_type", "txt").getString("msg"));
        waitFor("signed in after connectivity", Factory::signed_in);

        // Pausing the activity must sign the app out, and resuming must sign it in again.
        controller.pause();
        waitFor("backgrounded", () -> !Factory.signed_in());
        controller.resume();
        waitFor("signed in on return", Factory::signed_in);
    }

    /**
     * Returns true, so the waitFor that calls it ends right after the connection is dropped.
     */
    private static boolean forceDisconnect() {
        Factory.disConnect();
        return true;
    }

    @Test
    public void contactsProfilePictureIsDownloadedAfterItsPicUrlArrives() throws Exception {
        File picture = File.createTempFile("bob", ".png");
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Bob is not created through named, so his profile, with pic_url, is published before Ann
        // signs up.
        bob = Peer.signUp("+1 555 461").connect();
        String url = Peer.upload(picture);
        bob.publish("name", "Bob", "status", "hi", "pic_url", url);
        // Ann signs up without passing contacts here. Her view of Bob comes from his published
        // profile.
        controller = Robolectric.buildActivity(MainActivity.class, signUp("+1 555 462", "Ann")).setup();
        waitFor("picture downloaded", () -> {
            // The download is done by a service, which is run on each check.
            runServices();
            return bob.user().getPic_localurl() != null;
        });
        assertArrayEqualsFile(picture, new File(bob.user().getPic_localurl()));
        // Besides the full picture, a thumbnail file must have been written.
        assertTrue(new File(bob.user().getThumbnail()).exists());

        // Bob changes his picture: the push stores the new url, and the next connection fetches it.
        File changed = File.createTempFile("bob", ".png");
        // A different size and pixel type, so its bytes differ from the first picture.
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_ARGB), "png", changed);
        String changedUrl = Peer.upload(changed);
        bob.publish("name", "Bob", "status", "hi", "pic_url", changedUrl);
        waitFor("new url pushed", () -> changedUrl.equals(bob.user().getPic_url()));
        // Going to the background and back makes the new connection that fetches the changed
        // picture.
        controller.pause();
        waitFor("backgrounded", () -> !Factory.signed_in());
        controller.resume();
        waitFor("new picture downloaded", () -> {
            runServices();
            return bob.user().getPic_localurl() != null;
        });
        assertArrayEqualsFile(changed, new File(bob.user().getPic_localurl()));
    }

    /**
     * Compares the two files byte for byte.
     */
    private static void assertArrayEqualsFile(File expected, File actual) throws Exception {
        org.junit.Assert.assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
