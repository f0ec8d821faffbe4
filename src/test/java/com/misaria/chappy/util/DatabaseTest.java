/*
 * Robolectric tests of the local database layer, read and written through DatabaseUtil, the
 * DaoSession that DBHelper hands out, and APP_CACHE. The two helpers save users and insert
 * messages so that APP_CACHE's reload methods have rows to read. The tests count rows, asserting
 * zero users and then exactly two topics, so they expect every test to begin with empty tables.
 */
package com.misaria.chappy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_Topic;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DaoSession;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Starts from get_DB_User, which for an unknown JID gives an unsaved placeholder (see the
     * second test). It then sets the name, the main-list flag and the last-message time, and saves
     * the user through createDBUser. The returned user carries the id that message() needs as a
     * conversation id.
     */
    private static DB_User user(String jid, String name, boolean shown, long lastMsg) {
        DB_User u = DatabaseUtil.instance.get_DB_User(jid);
        u.setName(name);
        u.setDisplay_name(name);
        u.setShow_in_main_list(shown);
        u.setLast_msg_timestamp(new Date(lastMsg));
        return DatabaseUtil.instance.createDBUser(u, false);
    }

    /**
     * Inserts a message row straight through the DAO for conversation cid. Only the text, MIME
     * type and time vary, and the same time fills both date columns, so previews depend on just
     * these values.
     */
    private static void message(long cid, String text, String mime, long time) {
        DBHelper.getDaoSession().getDB_MessageDao().insert(new DB_Message(null, cid, null, null, true, false, text,
                new Date(time), null, mime, null, null, null, null, null, null, null, null, null, new Date(time),
                null, null, false, false, false, false, 0L));
    }

    @Test
    public void applicationStartCreatesEveryTable() {
        Set<String> tables = new HashSet<>();
        // Lists the tables SQLite knows. The check below uses containsAll, so extra tables do not
        // fail it.
        Cursor c = DBHelper.getDaoSession().getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.containsAll(Arrays.asList("DB__MOBILE_USER", "DB__USER", "DB__USER_JID", "DB__USER__META",
                "DB__GROUP__USER", "DB__MESSAGE", "DB__TOPIC", "DB__MESSAGE_ACK", "DB__MESSAGE_ACK_RECEIVED",
                "DOWNLOADED__MEDIA", "DB__EVENT")));
    }

    @Test
    public void unknownJidGivesUnsavedPlaceholderThenSavedRowIsCachedByJid() {
        DaoSession session = DBHelper.getDaoSession();
        // An unknown JID gives an object with a null id and writes no row, as the zero count
        // shows.
        DB_User placeholder = DatabaseUtil.instance.get_DB_User("bob@chat.example");
        assertNull(placeholder.getId());
        assertEquals("bob@chat.example", placeholder.getUser_id());
        assertEquals(0, session.getDB_UserDao().count());

        // Saving gives the user an id. The same JID then resolves to that row, and the JID table
        // maps the JID to the user's id.
        DB_User created = DatabaseUtil.instance.getORCreateDBUser("bob@chat.example", false, false);
        assertNotNull(created.getId());
        assertEquals(created.getId(), DatabaseUtil.instance.get_DB_User("bob@chat.example").getId());
        assertEquals(created.getId(), session.getDB_UserJIDDao().load("bob@chat.example").getUser_id());
        assertEquals(1, session.getDB_UserDao().count());
    }

    @Test
    public void topicIsFoundByConversationAndName() {
        // The same conversation and name give the same row, and another conversation gives a new
        // row. An empty name gives null and creates nothing, which leaves two rows.
        DB_Topic first = DatabaseUtil.instance.getDBTopic(1L, "news");
        assertEquals(first.getId(), DatabaseUtil.instance.getDBTopic(1L, "news").getId());
        assertNotEquals(first.getId(), DatabaseUtil.instance.getDBTopic(2L, "news").getId());
        assertNull(DatabaseUtil.instance.getDBTopic(1L, ""));
        assertEquals(2, DBHelper.getDaoSession().getDB_TopicDao().count());
    }

    @Test
    public void visibleConversationsAreOrderedByLastMessageWithPreview() {
        // The hidden user has the newest time (9000) but is not shown in the main list, so it must
        // be left out. Recent (5000) before Old (1000) means the list is sorted newest first.
        DB_User old = user("old@chat.example", "Old", true, 1000);
        DB_User recent = user("recent@chat.example", "Recent", true, 5000);
        user("hidden@chat.example", "Hidden", false, 9000);
        // Old's only message has two lines, so its preview is expected to be the first line alone.
        message(old.getId(), "first line\nsecond line", null, 900);
        message(recent.getId(), "text before", null, 4000);
        // Recent's newest message (4500) has empty text and MIME jpg, so the preview expected is
        // "Image", not the older text at 4000.
        message(recent.getId(), "", "jpg", 4500);

        // The cache is reloaded first, so it reads the rows inserted above.
        APP_CACHE.reloadVisibleConversationUsers();
        List<DB_User> visible = APP_CACHE.getVisibleConversationUsers();
        assertEquals(2, visible.size());
        assertEquals("Recent", visible.get(0).getName());
        assertEquals("Old", visible.get(1).getName());
        APP_CACHE.reloadLastMessage(old.getId());
        APP_CACHE.reloadLastMessage(recent.getId());
        assertEquals("first line", APP_CACHE.getLastMessage(old.getId()));
        assertEquals("Image", APP_CACHE.getLastMessage(recent.getId()));
    }
}
