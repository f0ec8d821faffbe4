/*
 * Tests group messaging, forwarding, sharing into a topic and opening a chat from a notification.
 * Ann is signed in on the app, and two Peer contacts connect to the backend directly. Each test
 * calls annBobAndCarol with its own two-digit block, so tests use different numbers. The peers,
 * the controller and the activity are kept in fields, and the app and both peers are disconnected
 * after each test. Peers send raw bundles with msg and read what the app sent with next, so both
 * directions are checked. Acks are shown per member, forwarded messages carry the chosen topic,
 * shared text and images reach a topic, and a notification leads back to its chat.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import static com.misaria.chappy.Jobs.addMember;
import static com.misaria.chappy.Jobs.addTopic;
import static com.misaria.chappy.Jobs.chatRow;
import static com.misaria.chappy.Jobs.createNoticeboard;
import static com.misaria.chappy.Jobs.current;
import static com.misaria.chappy.Jobs.menu;
import static com.misaria.chappy.Jobs.openTopic;
import static com.misaria.chappy.Jobs.openTopics;
import static com.misaria.chappy.Jobs.rows;
import static com.misaria.chappy.Jobs.runServices;
import static com.misaria.chappy.Jobs.sendText;
import static com.misaria.chappy.Jobs.signUpWithContacts;
import static com.misaria.chappy.Jobs.text;
import static com.misaria.chappy.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misaria.chappy.LegacyMediaStore;
import com.misaria.chappy.Peer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Group_UserDao;
import com.misaria.chappy.database.DB_MessageAckReceivedDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.FullscreenActivity;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupShareJobsTest {
    /**
     * The two contacts, set by annBobAndCarol and disconnected after every test.
     */
    private Peer bob;
    private Peer carol;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Both peers are assigned in annBobAndCarol, which every test calls first, so they are set
     * when this runs.
     */
    @After
    public void disconnect() {
        Factory.disConnect();
        bob.disconnect();
        carol.disconnect();
    }

    /**
     * With "30" the numbers are +1 555 301 for bob, +1 555 302 for Ann on the app and +1 555 303
     * for carol.
     */
    private void annBobAndCarol(String number) throws Exception {
        bob = Peer.named("+1 555 " + number + "1", "Bob");
        carol = Peer.named("+1 555 " + number + "3", "Carol");
        controller = signUpWithContacts("+1 555 " + number + "2", "Ann", bob, carol);
        main = controller.get();
    }

    /** Taps the conversation row with that name. */
    private void tapConversation(String name) {
        // Waits until a row with exactly that text exists, then clicks every matching row.
        waitFor("conversation " + name, () -> main.findViewById(R.id.conversation_list) != null
                && rows(main.findViewById(R.id.conversation_list)).stream().anyMatch(r -> text(r, R.id.content).equals(name)));
        for (View row : rows(main.findViewById(R.id.conversation_list))) {
            if (text(row, R.id.content).equals(name)) {
                row.findViewById(R.id.contentparent).performClick();
            }
        }
        // Called after the click so the page it opened is current before the caller goes on.
        current(main);
    }

    /** The stored memberships, read without touching the group's cached members the app uses. */
    private static long members(DB_User group) {
        // Counts the group's stored DB_Group_User rows by group key.
        return DBHelper.getDaoSession().getDB_Group_UserDao().queryBuilder().where(DB_Group_UserDao.Properties.GroupKey.eq(group.getId())).count();
    }

    @Test
    public void groupMessageInfoShowsEachMembersDeliveredSeenOrRevertedWithTime() throws Exception {
        annBobAndCarol("30");
        DB_User club = createNoticeboard(main, "Club", "Our club");
        addMember(main, club, bob.jid);
        // The count includes Ann, so adding bob gives 2 and adding carol gives 3.
        waitFor("Bob is a member", () -> members(club) == 2);
        addMember(main, club, carol.jid);
        waitFor("Carol is a member", () -> members(club) == 3);
        // two members' own message ids may be the same: both messages are kept and acknowledged
        bob.msg(club.getUser_id(), "txt", "mid", "5", "msg", "from Bob", "gid", club.getUser_id());
        // Each peer's message must be answered with an ack1 that echoes its own mid "5".
        assertEquals("5", bob.next("msg_type", "ack1").getString("mid"));
        carol.msg(club.getUser_id(), "txt", "mid", "5", "msg", "from Carol", "gid", club.getUser_id());
        assertEquals("5", carol.next("msg_type", "ack1").getString("mid"));

        openTopics(main, club);
        addTopic(main, "Meetings");
        openTopic(main, "Meetings");
        sendText(main, "meet at 6");
        // The mid the app assigned is read from what bob received and reused in every ack below.
        String mid = bob.next("msg", "meet at 6").getString("mid");
        assertEquals(club.getUser_id(), carol.next("msg", "meet at 6").getString("gid"));
        // bob sends ack1 then ack2, and carol sends ack1 then md_ack. As checked below, bob ends
        // up Seen and carol Reverted.
        bob.msg(APP_CONFIG.my_jabber_id, "ack1", "mid", mid, "time", "1700000000000");
        bob.msg(APP_CONFIG.my_jabber_id, "ack2", "mid", mid, "time", "1700000001000");
        carol.msg(APP_CONFIG.my_jabber_id, "ack1", "mid", mid, "time", "1700000002000");
        carol.msg(APP_CONFIG.my_jabber_id, "md_ack", "mid", mid, "time", "1700000003000");

        DB_MessageAckReceivedDao acks = DBHelper.getDaoSession().getDB_MessageAckReceivedDao();
        // Four acks must leave two stored records, one per member: one Reverted and one Seen from
        // bob.
        waitFor("acks stored", () -> acks.count() == 2
                && acks.queryBuilder().where(DB_MessageAckReceivedDao.Properties.Reverted.eq(true)).count() == 1
                && acks.queryBuilder().where(DB_MessageAckReceivedDao.Properties.Seen.eq(true),
                        DB_MessageAckReceivedDao.Properties.Ack_sender.eq(bob.user().getId())).count() == 1);
        chatRow(main, "meet at 6").performLongClick();
        menu(main, R.id.menu_info_message);
        assertTrue(current(main) instanceof ChatMsgInfoFragment);
        LinearLayout ackRows = main.findViewById(R.id.ack_list);
        // carol's row comes first with "Reverted", then bob's with "Seen" and a non-empty time.
        assertEquals(2, ackRows.getChildCount());
        assertEquals("Carol", ((TextView) ((LinearLayout) ackRows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Reverted", ((TextView) ((LinearLayout) ackRows.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("Bob", ((TextView) ((LinearLayout) ackRows.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("Seen", ((TextView) ((LinearLayout) ackRows.getChildAt(1)).getChildAt(1)).getText().toString());
        assertTrue(((TextView) ((LinearLayout) ackRows.getChildAt(1)).getChildAt(2)).getText().length() > 0);

        // the info of a message deleted meanwhile leaves for the conversations
        Bundle deleted = new Bundle();
        // An id 100 past the real mid names a message that is not stored.
        deleted.putLong("mid", Long.parseLong(mid) + 100);
        main.navigateToFragment(FRAGMENT_ENUM.CHAT_MSG_INFO, deleted, false);
        waitFor("conversations", () -> current(main) instanceof MainConversationsFragment);
    }

    @Test
    public void selectedMessagesAreForwardedToAnotherConversationsTopic() throws Exception {
        annBobAndCarol("31");
        // The topic "Fwd" is made in carol's conversation first, so adding it again in bob's tests
        // that topic names are per conversation.
        openTopics(main, carol.user());
        addTopic(main, "Fwd");
        openTopics(main, bob.user());
        addTopic(main, "Chat");
        // a topic name taken in another conversation is still free in this one
        addTopic(main, "Fwd");
        // bob's conversation holds two topics, Chat and Fwd.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.chat_topic_list)).getAdapter().getItemCount());
        openTopic(main, "Chat");
        sendText(main, "pass this on");
        bob.next("msg", "pass this on");
        chatRow(main, "pass this on").performLongClick();
        // After the forward action, tapping carol's conversation and then the Fwd topic picks
        // where the message goes.
        menu(main, R.id.menu_frwd_message);
        tapConversation("Carol");
        openTopic(main, "Fwd");
        // carol must receive the forwarded text with topic "Fwd" and Ann's jabber id as sender.
        Bundle forwarded = carol.next("msg", "pass this on");
        assertEquals("Fwd", forwarded.getString("topic"));
        assertEquals(APP_CONFIG.my_jabber_id, forwarded.getString("from"));
    }

    @Test
    public void sharedTextAndImageReachATopicAndANotificationOpensItsChat() throws Exception {
        annBobAndCarol("32");
        openTopics(main, bob.user());
        addTopic(main, "Shared");

        Intent shareText = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        // The share goes through FullscreenActivity, and the intent it starts is used to build a
        // fresh MainActivity.
        Intent next = shadowOf(Robolectric.buildActivity(FullscreenActivity.class, shareText).setup().get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        tapConversation("Bob");
        openTopic(main, "Shared");
        // Opening the topic fills the message box with the shared text rather than sending it. The
        // send button sends it.
        assertEquals("look at this", ((EditText) main.findViewById(R.id.chat_msg)).getText().toString());
        main.findViewById(R.id.send_msg_btn).performClick();
        assertEquals("Shared", bob.next("msg", "look at this").getString("topic"));

        // Registers a media store provider so the shared image gets a content Uri that resolves to
        // the PNG path.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        File picture = File.createTempFile("shared", ".png");
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", picture);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getPath());
        Uri image = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent shareImage = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        next = shadowOf(Robolectric.buildActivity(FullscreenActivity.class, shareImage).setup().get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        tapConversation("Bob");
        openTopic(main, "Shared");
        // A shared image opens the attach-media page instead of the plain chat, where a caption is
        // typed before sending.
        assertTrue(current(main) instanceof ChatAttachMediaFragment);
        ((EditText) main.findViewById(R.id.chat_msg)).setText("shared picture");
        main.findViewById(R.id.send_msg_btn).performClick();
        // runServices is called on each poll before checking whether bob has received the caption.
        waitFor("image sent", () -> {
            runServices();
            return bob.received.stream().anyMatch(b -> "shared picture".equals(b.getString("msg")));
        });

        // carol writes from a topic named "Hello", and her ack1 confirms the app received it.
        carol.msg(APP_CONFIG.my_jabber_id, "txt", "mid", "71", "msg", "are you there?", "topic", "Hello");
        carol.next("msg_type", "ack1");
        // The screen is paused before waiting for exactly one notification.
        controller.pause();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's saved intent is replayed through FullscreenActivity. The MainActivity
        // it starts must show ChatFragment with carol's id as "cid".
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        next = shadowOf(Robolectric.buildActivity(FullscreenActivity.class, open).setup().get()).getNextStartedActivity();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(current(opened) instanceof ChatFragment);
        assertEquals((long) carol.user().getId(), current(opened).getArguments().getLong("cid"));
    }
}
