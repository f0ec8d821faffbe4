/*
 * Exercises the profile, settings and group pages of the main screen. It opens profiles from the
 * drawer, a conversation thumbnail and the chat toolbar, and checks that back returns to the right
 * page. It edits and publishes the user's own name, status and photo, including the offline error.
 * It lists group members and adds one through the server, and covers the settings preferences,
 * presence toggling and the about page. Tests sign up with the Jobs helpers, sometimes with Peer
 * contacts, and wait for Factory to sign in. They then check local state through APP_CONFIG and
 * DB_User and server state through BackendProbe.
 */
package com.misaria.chappy.ui.activity.main;

import static com.misaria.chappy.Jobs.addMember;
import static com.misaria.chappy.Jobs.createNoticeboard;
import static com.misaria.chappy.Jobs.current;
import static com.misaria.chappy.Jobs.drawer;
import static com.misaria.chappy.Jobs.pressAndHold;
import static com.misaria.chappy.Jobs.rows;
import static com.misaria.chappy.Jobs.signUp;
import static com.misaria.chappy.Jobs.signUpWithContacts;
import static com.misaria.chappy.Jobs.text;
import static com.misaria.chappy.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.misaria.chappy.Peer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.main.pages.chat.ChatTopicsFragment;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.ui.activity.main.pages.group.GroupAddMemberFragment;
import com.misaria.chappy.ui.activity.main.pages.profile.MainProfileFragment;
import com.misaria.chappy.ui.activity.main.pages.setting.SettingAboutAppFragment;
import com.misaria.chappy.ui.activity.main.pages.setting.SettingPreference;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;
import com.misaria.pub.TestMyApplication;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendProbe;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsJobsTest {

    @After
    public void disconnect() {
        Factory.disConnect();
    }

    /**
     * Reads the name on the profile page now shown. current(main) is called first so the page is
     * in place before the view is looked up.
     */
    private static String profileName(MainActivity main) {
        current(main);
        return ((TextView) main.findViewById(R.id.profile_name)).getText().toString();
    }

    @Test
    public void profilesOpenFromDrawerRowAndToolbarAndGoBack() throws Exception {
        // The peer is only needed as a contact. It is disconnected at once, and its DB_User is
        // what the profile checks compare against.
        Peer bobPhone = Peer.named("+1 555 0901", "Bob");
        MainActivity main = signUpWithContacts("+1 555 0902", "Ann", bobPhone).get();
        bobPhone.disconnect();
        DB_User bob = bobPhone.user();

        // The expected nick is the name in lower case, "Ann" giving "ann", and it is awaited
        // because it is set asynchronously.
        waitFor("own nick", () -> "ann".equals(APP_CONFIG.getSelf().getNick()));
        drawer(main, R.id.nav_profile);
        assertTrue(current(main) instanceof MainProfileFragment);
        assertEquals("Ann", profileName(main));
        assertEquals("ann", ((TextView) main.findViewById(R.id.profile_nick)).getText().toString());
        assertTrue(main.findViewById(R.id.profile_share_nick).isShown());

        main.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), true);
        waitFor("conversations", () -> main.findViewById(R.id.conversation_list) != null
                && ((RecyclerView) main.findViewById(R.id.conversation_list)).getAdapter().getItemCount() == 1);
        // Tapping a row's thumbnail opens that contact's profile, and back must return to the
        // conversations page.
        rows(main.findViewById(R.id.conversation_list)).get(0).findViewById(R.id.userThumbnail).performClick();
        assertEquals("Bob", profileName(main));
        main.onBackPressed();
        assertTrue(current(main) instanceof MainConversationsFragment);

        // The topics page takes the conversation id under "cid". After the toolbar opens the
        // profile, back must restore the topics page with the same id.
        Bundle topics = new Bundle();
        topics.putLong("cid", bob.getId());
        main.navigateToFragment(FRAGMENT_ENUM.CHAT_TOPICS, topics, true);
        current(main);
        main.findViewById(R.id.toolbar).performClick();
        assertEquals("Bob", profileName(main));
        main.onBackPressed();
        assertTrue(current(main) instanceof ChatTopicsFragment);
        assertEquals((long) bob.getId(), current(main).getArguments().getLong("cid"));
    }

    @Test
    public void editingOwnNameAndStatusSavesPublishesAndUpdatesTheDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signUp("+1 555 0911", "Ann")).setup().get();
        waitFor("signed in", Factory::signed_in);
        drawer(main, R.id.nav_profile);
        ((EditText) main.findViewById(R.id.profile_name)).setText("Anna");
        ((EditText) main.findViewById(R.id.profile_status)).setText("Busy");
        // The save writes the local user before returning, so name and status are asserted at
        // once, while the backend and drawer header are awaited.
        main.findViewById(R.id.profile_save).performClick();

        DB_User self = APP_CONFIG.getSelf();
        assertEquals("Anna", self.getName());
        assertEquals("Busy", self.getStatus());
        waitFor("published", () -> "Anna".equals(BackendProbe.name(TestMyApplication.backend(), APP_CONFIG.my_jabber_id)));
        TextView header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_name);
        waitFor("drawer header", () -> "Anna".equals(header.getText().toString()));
    }

    @Test
    public void changingOwnPhotoUploadsAndPublishesItOrShowsTheError() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signUp("+1 555 0921", "Ann")).setup().get();
        waitFor("signed in", Factory::signed_in);
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent picked = new Intent().setData(Uri.fromFile(png));

        drawer(main, R.id.nav_profile);
        main.findViewById(R.id.profile_image).performClick();
        // The profile image starts a picker, and answering it with the PNG Uri starts the upload.
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        waitFor("photo published", () -> BackendProbe.picUrl(TestMyApplication.backend(), APP_CONFIG.my_jabber_id) != null);
        DB_User self = APP_CONFIG.getSelf();
        // The stored pic_url must equal the URL the backend published, and the thumbnail path must
        // point to an existing file.
        assertEquals(BackendProbe.picUrl(TestMyApplication.backend(), APP_CONFIG.my_jabber_id), self.getPic_url());
        assertTrue(new File(self.getThumbnail()).exists());

        // With the connection dropped, the same pick must fail and show the connectivity toast.
        Factory.disConnect();
        main.findViewById(R.id.profile_image).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, picked);
        waitFor("error shown", () -> "Cannot update. Please check your internet connectivity".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void groupProfileListsMembersAndAddsOneThroughTheServer() throws Exception {
        // Signs up a second number on the server so there is a user that can be added to the
        // group.
        Peer.signUp("+1 555 0931");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signUp("+1 555 0932", "Ann")).setup().get();
        waitFor("signed in", Factory::signed_in);
        DB_User group = createNoticeboard(main, "Club", "Our club");
        Bundle profile = new Bundle();
        profile.putLong("cid", group.getId());
        main.navigateToFragment(FRAGMENT_ENUM.PROFILE, profile, true);
        // A new noticeboard starts with a single member, the creator, listed as "(Admin) You".
        waitFor("members", () -> ((RecyclerView) main.findViewById(R.id.profile_members)).getAdapter().getItemCount() == 1);
        assertEquals("(Admin) You", text(rows(main.findViewById(R.id.profile_members)).get(0), R.id.contact_name));
        // a member pressed and held stays on the group's profile, a contact is not added
        pressAndHold(rows(main.findViewById(R.id.profile_members)).get(0));
        assertEquals("Club", profileName(main));
        main.findViewById(R.id.profile_add_member).performClick();
        waitFor("contacts to add", () -> ((ListView) main.findViewById(R.id.non_group_contacts)).getChildCount() == 1);
        // Holding the only candidate contact must not add it. The fixed sleep gives any add
        // request time to happen before the page and member count are checked.
        pressAndHold(((ListView) main.findViewById(R.id.non_group_contacts)).getChildAt(0));
        Thread.sleep(1000);
        assertTrue(current(main) instanceof GroupAddMemberFragment);
        // The group's cached members are reset so the count below comes from a fresh load.
        group.resetGroupUsers();
        assertEquals(1, group.getGroupUsers().size());
        // opened for a group this phone does not know, the page leaves for the conversations
        Bundle unknown = new Bundle();
        unknown.putString("user_id", "g404@groups.chat.example");
        // The Bundle carries a user_id no stored group has, and the page must then give way to the
        // conversations page.
        main.navigateToFragment(FRAGMENT_ENUM.GROUP_ADDMEMBER, unknown, false);
        waitFor("conversations", () -> current(main) instanceof MainConversationsFragment);

        addMember(main, group, "15550931@chat.example");
        // When the count is not yet 2, the condition resets the cached members through
        // resetAndFalse, so the next poll loads them again.
        waitFor("member added", () -> group.getGroupUsers().size() == 2 || resetAndFalse(group));
        main.navigateToFragment(FRAGMENT_ENUM.PROFILE, profile, true);
        waitFor("two members", () -> ((RecyclerView) main.findViewById(R.id.profile_members)).getAdapter().getItemCount() == 2);
    }

    /**
     * Used inside a polling condition. It clears the group's cached members so the next
     * getGroupUsers call reloads them, and it always returns false so that round of the poll
     * fails.
     */
    private static boolean resetAndFalse(DB_User group) {
        group.resetGroupUsers();
        return false;
    }

    @Test
    public void settingsShowThePreferencesSendPresenceAndOpenAbout() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signUp("+1 555 0941", "Ann")).setup().get();
        // Presence is awaited first, so the later offline and online checks start from an online
        // user.
        waitFor("online", () -> BackendProbe.online(TestMyApplication.backend(), APP_CONFIG.my_jabber_id));
        drawer(main, R.id.nav_setting);
        SettingPreference.MainSettingPreferenceFragment settings = (SettingPreference.MainSettingPreferenceFragment)
                main.getFragmentManager().findFragmentById(R.id.content_main_fragment);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_setting).isChecked());
        assertTrue(settings.findPreference("setting_notifications_new_message") instanceof CheckBoxPreference);
        // The notification-detail and auto-download list preferences must hold the defaults "0"
        // and "true".
        assertEquals("0", ((android.preference.ListPreference) settings.findPreference("setting_notification_detail_key")).getValue());
        assertEquals("true", ((android.preference.ListPreference) settings.findPreference(
                main.getString(R.string.setting_download_images_automatically_key))).getValue());

        ((CheckBoxPreference) settings.findPreference("setting_invisible")).setChecked(false);
        // Unchecking setting_invisible must take the user offline on the backend, and checking it
        // again must bring them back online.
        waitFor("shown offline", () -> !BackendProbe.online(TestMyApplication.backend(), APP_CONFIG.my_jabber_id));
        ((CheckBoxPreference) settings.findPreference("setting_invisible")).setChecked(true);
        waitFor("shown online", () -> BackendProbe.online(TestMyApplication.backend(), APP_CONFIG.my_jabber_id));

        Preference about = settings.findPreference(main.getString(R.string.setting_about_app_key));
        // The about preference is clicked by calling its listener directly, which must open
        // SettingAboutAppFragment.
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertTrue(current(main) instanceof SettingAboutAppFragment);
        assertEquals("App Version: 1.0", ((TextView) main.findViewById(R.id.setting_about_app_version)).getText().toString());
        assertFalse(main.findViewById(R.id.setting_about_app_update).isShown());
        // the launcher icon is the toolbar's logo here, in a colour that stands out from the bar
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getLogo());
        // Reads the launcher icon's pixel at (24, 24) and checks that it differs from the
        // toolbar's solid background colour.
        int iconCentre = ImageIO.read(main.getResources().openRawResource(R.mipmap.ic_launcher)).getRGB(24, 24);
        assertNotEquals(((ColorDrawable) toolbar.getBackground()).getColor(), iconCentre);
    }
}
