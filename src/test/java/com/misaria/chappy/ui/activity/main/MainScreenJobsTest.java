/*
 * Checks the main screen's conversation list against conversations written straight into the
 * database. It covers order, unread counts, previews, online marks and search filtering, then
 * tapping and long-pressing rows to open topics, view a profile, clear messages or block. It also
 * covers creating a noticeboard from the toolbar, first online and then offline. A test signs up
 * through signUp to get the intent that opens MainActivity, seeds rows with conversation, then
 * builds the activity. The list helper waits for the adapter to hold items before returning the
 * RecyclerView, because the list fills in after the activity starts. Factory is disconnected after
 * each test.
 */
package com.misaria.chappy.ui.activity.main;

import static com.misaria.chappy.Jobs.current;
import static com.misaria.chappy.Jobs.menu;
import static com.misaria.chappy.Jobs.network;
import static com.misaria.chappy.Jobs.pressAndHold;
import static com.misaria.chappy.Jobs.rows;
import static com.misaria.chappy.Jobs.signUp;
import static com.misaria.chappy.Jobs.text;
import static com.misaria.chappy.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageAck;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.main.pages.chat.ChatTopicsFragment;
import com.misaria.chappy.ui.activity.main.pages.conversations.CreateChannelFragment;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.ui.activity.main.pages.profile.MainProfileFragment;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @After
    public void disconnect() {
        Factory.disConnect();
    }

    /** A conversation with one message, as the app stores one it received and reloads its list. */
    private static DB_User conversation(String jid, String name, long lastMessage, String text, String mime, int unread) {
        // The timestamp set here, also used for the message, drives the list order with the latest
        // first. For example, Carol at 5000, Bob at 1000 and Dave at 500 give rows Carol, Bob,
        // Dave.
        DB_User user = DatabaseUtil.instance.getORCreateDBUser(jid, false, true);
        user.setName(name);
        user.setDisplay_name(name);
        user.setLast_msg_timestamp(new Date(lastMessage));
        // The unseen count becomes the row's prefix: 2 shows as "(2) Carol", while 0 leaves the
        // bare name.
        user.setUnseen_count(unread);
        user.update();
        // Inserts one message whose text, time and mime type feed the row preview. A "jpg" mime
        // with empty text previews as "Image".
        long id = DBHelper.getDaoSession().getDB_MessageDao().insert(new DB_Message(null, user.getId(), user.getId(), 7L,
                false, false, text, new Date(lastMessage), null, mime, null, null, null, null, null, null, null, null,
                null, new Date(lastMessage), null, null, false, false, false, false, 0L));
        // An ack row linked to the new message id is stored too, so clearing the conversation has
        // acks to remove, as the second test checks.
        DBHelper.getDaoSession().getDB_MessageAckDao().insert(new DB_MessageAck(null, "7", false, false, false, jid, user.getId(), id));
        // The cache of visible conversations is reloaded after both inserts, so the list built
        // afterwards shows the seeded rows.
        com.misaria.chappy.cache.APP_CACHE.reloadVisibleConversationUsers();
        return user;
    }

    /**
     * Polls until the conversation list exists and its adapter has at least one item, then returns
     * it. Callers can then read rows without racing the first load.
     */
    private static RecyclerView list(MainActivity main) {
        waitFor("conversations", () -> main.findViewById(R.id.conversation_list) != null
                && ((RecyclerView) main.findViewById(R.id.conversation_list)).getAdapter().getItemCount() > 0);
        return main.findViewById(R.id.conversation_list);
    }


    @Test
    public void conversationsShowOrderUnreadPreviewOnlineAndFilterByName() {
        // signUp returns the intent MainActivity is built with. The conversations are seeded
        // before the activity is built.
        Intent intent = signUp("+1 555 0601", "Ann");
        conversation("bob@chat.example", "Bob", 1000, "hello\nworld", null, 0);
        DB_User carol = conversation("carol@chat.example", "Carol", 5000, "", "jpg", 2);
        conversation("dave@chat.example", "Dave", 500, "\n\n", null, 0);
        // Only Carol is marked online, so only her row shows the userOnline view.
        DBHelper.dbUserOnline(carol);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Three seeded conversations give three rows, ordered by last message time.
        List<View> rows = rows(list(main));
        assertEquals(3, rows.size());
        assertEquals("(2) Carol", text(rows.get(0), R.id.content));
        assertEquals("Image", text(rows.get(0), R.id.lastMsgContent));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.userOnline).getVisibility());
        assertEquals("Bob", text(rows.get(1), R.id.content));
        // Only the first line of a multi-line text is previewed. "hello\nworld" shows "hello", and
        // Dave's text made only of newlines shows an empty preview.
        assertEquals("hello", text(rows.get(1), R.id.lastMsgContent));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.userOnline).getVisibility());
        assertEquals("", text(rows.get(2), R.id.lastMsgContent));

        // The search item is opened through the menu before its SearchView gets a query. "bo"
        // keeps only Bob, so the match ignores case, and false means the query is not submitted.
        menu(main, R.id.menu_search);
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        ((SearchView) search.getActionView()).setQuery("bo", false);
        RecyclerView list = main.findViewById(R.id.conversation_list);
        waitFor("filter", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Bob", text(rows(list).get(0), R.id.content));
    }

    @Test
    public void rowOpensTopicsAndLongPressViewsBlocksAndClears() {
        Intent intent = signUp("+1 555 0701", "Ann");
        DB_User bob = conversation("bob@chat.example", "Bob", 1000, "hi", null, 0);
        DB_User carol = conversation("carol@chat.example", "Carol", 5000, "hey", null, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Row 1 is Bob, because Carol's later timestamp puts her first. Clicking it must open the
        // topics page.
        rows(list(main)).get(1).findViewById(R.id.contentparent).performClick();
        assertTrue(current(main) instanceof ChatTopicsFragment);

        // Goes back to the conversations page before the long-press cases.
        main.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), true);
        // pressed and held, then released: only the dialog opens, no click follows
        pressAndHold(rows(list(main)).get(1).findViewById(R.id.contentparent));
        assertTrue(current(main) instanceof MainConversationsFragment);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Item 0 of the long-press dialog opens the profile. Further down, item 2 clears the
        // conversation and item 1 blocks it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(current(main) instanceof MainProfileFragment);
        assertEquals("Bob", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());

        main.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), true);
        rows(list(main)).get(0).findViewById(R.id.contentparent).performLongClick();
        // The main looper is idled so the dialog raised by performLongClick is showing before
        // getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Clearing Carol, row 0, removes her messages and acks but keeps her row, now with an
        // empty preview.
        assertEquals(0, carol.getMessages().size());
        assertEquals(0, carol.getMessageAcks().size());
        assertEquals("", text(rows(list(main)).get(0), R.id.lastMsgContent));

        rows(list(main)).get(1).findViewById(R.id.contentparent).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        RecyclerView list = list(main);
        // Blocking Bob removes his row, which leaves only Carol. The refreshed entity then carries
        // the blocked flag.
        waitFor("blocked row leaves", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Carol", text(rows(list).get(0), R.id.content));
        bob.refresh();
        assertTrue(bob.getBlocked());
    }

    @Test
    public void noticeboardNeedsNameAndAboutThenAppearsWhenTheServerPushesIt() {
        // Signs up and waits for sign-in before opening the create-channel page from the toolbar
        // menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signUp("+1 555 0801", "Ann")).setup().get();
        waitFor("signed in", Factory::signed_in);
        menu(main, R.id.menu_user_add);
        assertTrue(current(main) instanceof CreateChannelFragment);
        TextView warning = main.findViewById(R.id.create_channel_warning);

        // Submitting with both fields empty shows the warning. Its text is kept to show that
        // filling only the name moves on to a different warning.
        main.findViewById(R.id.new_channel_submit).performClick();
        assertEquals(View.VISIBLE, warning.getVisibility());
        String nameWarning = warning.getText().toString();
        ((EditText) main.findViewById(R.id.new_channel_name)).setText("Town news");
        main.findViewById(R.id.new_channel_submit).performClick();
        assertTrue(!warning.getText().toString().equals(nameWarning));
        ((EditText) main.findViewById(R.id.new_channel_status)).setText("What happens in town");
        main.findViewById(R.id.new_channel_submit).performClick();

        // Success is first seen in the database, as a user with the channel's name flagged for the
        // main list. All users are scanned because no id is known.
        waitFor("channel in the list", () -> {
            for (DB_User u : DBHelper.getDaoSession().getDB_UserDao().loadAll()) {
                if ("Town news".equals(u.getName()) && u.getShow_in_main_list()) {
                    return true;
                }
            }
            return false;
        });
        waitFor("back on conversations", () -> current(main) instanceof MainConversationsFragment);
        RecyclerView list = list(main);
        // contains is used rather than equals, so the row still passes if it shows more text
        // around the name.
        waitFor("row", () -> list.getAdapter().getItemCount() == 1 && text(rows(list).get(0), R.id.content).contains("Town news"));

        // offline, the noticeboard cannot be created and a message says so
        network(false);
        // The live connection is dropped as well as the network flag, so the create request cannot
        // go out.
        Factory.disConnect();
        menu(main, R.id.menu_user_add);
        // current(main) is called, as elsewhere in these tests, before the new page's fields are
        // looked up. Its result is not used.
        current(main);
        ((EditText) main.findViewById(R.id.new_channel_name)).setText("Lost");
        ((EditText) main.findViewById(R.id.new_channel_status)).setText("Never made");
        main.findViewById(R.id.new_channel_submit).performClick();
        waitFor("failure shown", () -> "Cannot be done.".equals(ShadowToast.getTextOfLatestToast()));
        // The network flag is turned back on so it is not left off after this test.
        network(true);
    }
}
