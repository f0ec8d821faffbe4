/*
 * Drives the chat screen end to end under Robolectric. Each test signs up the local user with a
 * simulated peer already in the contacts, works the UI through the static Jobs helpers, and checks
 * the result both on screen and in the greenDAO message and user tables. The peer object is the
 * other end of the messaging link: the app's outgoing stanzas are read from it with next, and
 * replies such as delivery and seen acknowledgements are injected with msg. Each test passes a
 * different two-digit number to annAndBob, so its phone numbers differ from every other test's.
 * The After method closes the app's connection and the peer, so the next test starts without a
 * live link.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import static com.misaria.chappy.Jobs.addTopic;
import static com.misaria.chappy.Jobs.chatRow;
import static com.misaria.chappy.Jobs.confirm;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.misaria.chappy.Peer;
import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DbUserFlagsDecoder;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The simulated other party; it stays null until annAndBob runs, which is why disconnect
     * checks it before closing it.
     */
    private Peer bob;
    private MainActivity main;
    /**
     * Kept so a test can pause and resume the activity's lifecycle, as the received-message test
     * does to raise a notification.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The peer's row in the local user table; its id is the conversation id (cid) that keys every
     * message with him, and tests call refresh on it to read flags the app changed.
     */
    private DB_User bobUser;

    @After
    public void disconnect() {
        // Runs after every test, passing or failing; the peer is closed only if setup got far
        // enough to create it.
        Factory.disConnect();
        if (bob != null) {
            bob.disconnect();
        }
    }

    /** Bob is on another phone; Ann signs up on this one, where Bob becomes a conversation. */
    private void annAndBob(String number) throws Exception {
        // The argument sits between a fixed prefix and a trailing 1 or 2, so the peer and the
        // local user get different numbers and each test's pair differs from the others'.
        bob = Peer.named("+1 555 " + number + "1", "Bob");
        // Signs up on this device with the peer already a contact, which is what makes him a
        // conversation; the returned controller owns the activity.
        controller = signUpWithContacts("+1 555 " + number + "2", "Ann", bob);
        main = controller.get();
        bobUser = bob.user();
    }

    /**
     * Needs annAndBob first; it leaves the chat fragment open in a fresh topic, ready for
     * sendText.
     */
    private void chatInTopic(String topic) {
        openTopics(main, bobUser);
        addTopic(main, topic);
        openTopic(main, topic);
    }

    private static DB_Message lastMessage(DB_User conversation) {
        // Reads this conversation's messages newest first by primary key, so element 0 is the
        // latest stored; it returns null when the conversation has none, for example right after
        // the chat is cleared.
        List<DB_Message> messages = DBHelper.getDaoSession().getDB_MessageDao().queryBuilder()
                .where(DB_MessageDao.Properties.Cid.eq(conversation.getId()))
                .orderDesc(DB_MessageDao.Properties.Id).list();
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Test
    public void topicsAreCreatedOpenedAndAllTopicsShowsEveryMessageWithItsMark() throws Exception {
        annAndBob("10");
        openTopics(main, bobUser);
        // A topic name of only spaces is rejected, so the list is still empty before the two real
        // topics are added.
        addTopic(main, "   ");
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.chat_topic_list)).getAdapter().getItemCount());
        addTopic(main, "News");
        addTopic(main, "Sport");
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.chat_topic_list)).getAdapter().getItemCount());
        openTopic(main, "News");
        assertTrue(current(main) instanceof ChatFragment);
        sendText(main, "in news");
        openTopics(main, bobUser);
        openTopic(main, "Sport");
        sendText(main, "in sport");

        // The all-topics view mixes both topics' messages, so each row carries a mark, a hash and
        // a space before the topic name, telling which topic it was sent in.
        openTopics(main, bobUser);
        main.findViewById(R.id.conversation_all_topics).performClick();
        assertEquals("# News", text(chatRow(main, "in news"), R.id.msg_topic));
        assertEquals("# Sport", text(chatRow(main, "in sport"), R.id.msg_topic));
    }

    @Test
    public void sentTextGetsServerThenDeliveredThenSeenTicks() throws Exception {
        annAndBob("11");
        chatInTopic("General");
        sendText(main, "hello Bob");
        // The outgoing row is stored before the peer sees it; its local primary key is what
        // travels as mid below.
        DB_Message sent = lastMessage(bobUser);
        assertEquals("hello Bob", sent.getMessage());

        // The first txt stanza the peer received; it carries the text, the topic, our jabber id as
        // sender and the local message id.
        Bundle txt = bob.next("msg_type", "txt");
        assertEquals("hello Bob", txt.getString("msg"));
        assertEquals("General", txt.getString("topic"));
        assertEquals(APP_CONFIG.my_jabber_id, txt.getString("from"));
        assertEquals(String.valueOf(sent.getId()), txt.getString("mid"));
        // A single tick means the server has the message, before any acknowledgement.
        waitFor("single tick", () -> ApplicationConstant.SINGLE_TICK.equals(text(chatRow(main, "hello Bob"), R.id.msg_status)));

        // ack1 with the same mid is the delivery receipt: the status becomes a double tick, still
        // drawn in the unseen colour.
        bob.msg(APP_CONFIG.my_jabber_id, "ack1", "mid", txt.getString("mid"), "time", "1700000000000");
        waitFor("delivered", () -> ApplicationConstant.DOUBLE_TICK.equals(text(chatRow(main, "hello Bob"), R.id.msg_status)));
        assertEquals(ApplicationConstant.UNSEEN_TICK_COLOR, ((TextView) chatRow(main, "hello Bob").findViewById(R.id.msg_status)).getCurrentTextColor());

        // ack2 is the seen receipt: only the tick colour changes, and the stored row's
        // receiver_seen flag is set, read after refresh because the app updated it behind this
        // object.
        bob.msg(APP_CONFIG.my_jabber_id, "ack2", "mid", txt.getString("mid"), "time", "1700000001000");
        waitFor("seen", () -> ((TextView) chatRow(main, "hello Bob").findViewById(R.id.msg_status)).getCurrentTextColor()
                == ApplicationConstant.SEEN_TICK_COLOR);
        sent.refresh();
        assertTrue(sent.getReceiver_seen());
    }

    @Test
    public void receivedTextIsStoredListedAckedNotifiedAndSeenWhenOpened() throws Exception {
        annAndBob("12");
        // An incoming text from the peer in a topic that does not exist yet; mid 41 is the peer's
        // own id and comes back unchanged in both acknowledgements.
        bob.msg(APP_CONFIG.my_jabber_id, "txt", "mid", "41", "msg", "hi Ann", "topic", "Plans", "meta", "false",
                "send_time", "1700000000000");
        // The delivery ack goes out on receipt, and the message is stored under the new topic with
        // isSelf false.
        assertEquals("41", bob.next("msg_type", "ack1").getString("mid"));
        DB_Message received = lastMessage(bobUser);
        assertEquals("hi Ann", received.getMessage());
        assertEquals("Plans", received.getTopic().getName());
        assertFalse(received.getIsSelf());
        // The list row puts the unread count in brackets before the contact's name and shows the
        // last text underneath.
        waitFor("listed with unread count", () -> main.findViewById(R.id.conversation_list) != null
                && rows(main.findViewById(R.id.conversation_list)).size() == 1
                && "(1) Bob".equals(text(rows(main.findViewById(R.id.conversation_list)).get(0), R.id.content))
                && "hi Ann".equals(text(rows(main.findViewById(R.id.conversation_list)).get(0), R.id.lastMsgContent)));

        // Pausing the activity puts the app in the background, where exactly one notification of
        // the form name, colon, text is expected.
        controller.pause();
        waitFor("notification", () -> shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() == 1);
        assertEquals("Bob : hi Ann", shadowOf(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)).getContentText().toString());

        // After resume the connection must be back before the topic can be opened.
        controller.resume();
        waitFor("signed in again", Factory::signed_in);
        openTopics(main, bobUser);
        openTopic(main, "Plans");
        // Building the row brings the message on screen; the seen ack is sent by a service, so
        // services are pumped until the peer has an ack2.
        chatRow(main, "hi Ann");
        waitFor("seen ack requested", () -> {
            runServices();
            return bob.received.stream().anyMatch(b -> "ack2".equals(b.getString("msg_type")));
        });
        assertEquals("41", bob.next("msg_type", "ack2").getString("mid"));
    }

    @Test
    public void recalledMessageIsDeletedByThePeerAndMarkedRevertedReceived() throws Exception {
        annAndBob("13");
        chatInTopic("General");
        sendText(main, "oops");
        Bundle txt = bob.next("msg_type", "txt");
        // Long-press opens the message menu, and undo send only takes effect once the dialog is
        // confirmed.
        chatRow(main, "oops").performLongClick();
        menu(main, R.id.menu_undosend_message);
        confirm();
        // The cross appears at once, before the peer answers.
        assertEquals(ApplicationConstant.REVERTED_CROSS, text(chatRow(main, "oops"), R.id.msg_status));

        // The recall carries the mid of the original txt so the peer can find and delete it.
        Bundle revert = bob.next("msg_type", "revert");
        assertEquals(txt.getString("mid"), revert.getString("mid"));
        // md_ack confirms the peer deleted it; only the cross colour changes, to the received
        // shade.
        bob.msg(APP_CONFIG.my_jabber_id, "md_ack", "mid", revert.getString("mid"), "time", "1700000002000");
        waitFor("reverted received", () -> ((TextView) chatRow(main, "oops").findViewById(R.id.msg_status)).getCurrentTextColor()
                == ApplicationConstant.REVERTED_RECEIVED_CROSS_COLOR);
    }

    @Test
    public void chatMenuDeletesClearsMutesBlocksAndDeletesTheContact() throws Exception {
        annAndBob("14");
        chatInTopic("General");
        sendText(main, "one");
        sendText(main, "two");
        chatRow(main, "one").performLongClick();
        menu(main, R.id.menu_delete_message);
        confirm();
        // The count covers the whole message table, which holds only this conversation's two
        // messages, so 1 means only "one" was removed.
        waitFor("deleted", () -> DBHelper.getDaoSession().getDB_MessageDao().count() == 1);
        assertEquals("two", lastMessage(bobUser).getMessage());

        // Clear chat empties the conversation's messages without touching the contact.
        menu(main, R.id.menu_clear_chat);
        confirm();
        waitFor("cleared", () -> DBHelper.getDaoSession().getDB_MessageDao().count() == 0);

        // Mute is a toggle stored as a bit in the user's flags; the toolbar item is retitled
        // UnMute while it is on, and a second tap clears the bit.
        menu(main, R.id.menu_mute);
        bobUser.refresh();
        assertTrue(DbUserFlagsDecoder.is_mute(bobUser.getFlags()));
        assertEquals("UnMute", ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_mute).getTitle());
        menu(main, R.id.menu_mute);
        bobUser.refresh();
        assertFalse(DbUserFlagsDecoder.is_mute(bobUser.getFlags()));

        // held here, so the list the conversations screen reads is the one Bob is in
        List<DB_User> listed = APP_CACHE.getVisibleConversationUsers();
        assertTrue(listed.stream().anyMatch(user -> user.getId().equals(bobUser.getId())));
        // Blocking returns to an empty conversations list and replaces the cached list object
        // rather than editing the one held above.
        menu(main, R.id.menu_block);
        confirm();
        bobUser.refresh();
        assertTrue(bobUser.getBlocked());
        assertTrue(current(main) instanceof MainConversationsFragment);
        assertEquals(0, rows(main.findViewById(R.id.conversation_list)).size());
        assertTrue(listed != APP_CACHE.getVisibleConversationUsers());

        // Bob is listed again, as before the block, so the deletion below has a row to remove.
        bobUser.setBlocked(false);
        // Unblocked and shown in the main list again, then the cache is reloaded so the new list
        // holds him before the delete.
        bobUser.setShow_in_main_list(true);
        bobUser.update();
        APP_CACHE.reloadVisibleConversationUsers();
        listed = APP_CACHE.getVisibleConversationUsers();
        // The chat is reopened by conversation id under the cid key.
        Bundle chat = new Bundle();
        chat.putLong("cid", bobUser.getId());
        main.navigateToFragment(FRAGMENT_ENUM.CHAT, chat, false);
        current(main);
        // Deleting the contact removes the user row itself, returns to an empty list and again
        // swaps the cached list.
        menu(main, R.id.chat_menu_delete_contact);
        confirm();
        assertNull(DBHelper.getDaoSession().getDB_UserDao().load(bobUser.getId()));
        assertTrue(current(main) instanceof MainConversationsFragment);
        assertEquals(0, rows(main.findViewById(R.id.conversation_list)).size());
        assertTrue(listed != APP_CACHE.getVisibleConversationUsers());
    }
}
