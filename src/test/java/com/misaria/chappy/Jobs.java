package com.misaria.chappy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.login.LoginActivity;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Steps a user takes, shared by the job tests. */
public class Jobs {

    /** Lets the app's main thread and its background work run until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's main thread run what is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the Digits button and enters the number in the sign-in dialog. */
    public static void verifyPhone(LoginActivity login, String number) {
        login.findViewById(R.id.activity_login_digits_auth_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs a new user up through the login screen, as a user does on a new install, and returns
     * the intent that opens the main screen.
     */
    public static Intent signUp(String number, String name) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        verifyPhone(login, number);
        waitFor("sign-in", Factory::signed_in);
        enterName(login, name);
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Signs this phone's user up after the contacts have signed up on theirs; returns the main
     * screen once signed in and the contacts' details are fetched.
     */
    public static ActivityController<MainActivity> signUpWithContacts(String number, String name, Peer... contacts) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signUp(number, name)).setup();
        waitFor("signed in", Factory::signed_in);
        for (Peer contact : contacts) {
            waitFor("details of " + contact.jid, contact::knownByTheApp);
        }
        return controller;
    }

    /** The rows the list shows, laid out. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The screen showing in the main activity. */
    public static Fragment current(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main_fragment);
    }

    /** Taps a toolbar menu item. */
    public static void menu(MainActivity main, int item) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps a drawer item. */
    public static void drawer(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in the new noticeboard form and submits it; returns the noticeboard once it is listed. */
    public static DB_User createNoticeboard(MainActivity main, String name, String about) {
        menu(main, R.id.menu_user_add);
        current(main);
        ((EditText) main.findViewById(R.id.new_channel_name)).setText(name);
        ((EditText) main.findViewById(R.id.new_channel_status)).setText(about);
        main.findViewById(R.id.new_channel_submit).performClick();
        DB_User[] found = new DB_User[1];
        waitFor("noticeboard listed", () -> {
            for (DB_User u : DBHelper.getDaoSession().getDB_UserDao().loadAll()) {
                if (name.equals(u.getName()) && u.getShow_in_main_list()) {
                    found[0] = u;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the services the app asked for, as Android would, until none is left. */
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens a conversation's topics. */
    public static void openTopics(MainActivity main, DB_User conversation) {
        Bundle args = new Bundle();
        args.putLong("cid", conversation.getId());
        main.navigateToFragment(FRAGMENT_ENUM.CHAT_TOPICS, args, false);
        current(main);
    }

    /** Adds a topic on the topics screen. */
    public static void addTopic(MainActivity main, String name) {
        main.findViewById(R.id.conversation_topic_add_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.alertbox_editbox)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the topic row with that name; the chat opens. */
    public static void openTopic(MainActivity main, String name) {
        for (View row : rows(main.findViewById(R.id.chat_topic_list))) {
            if (name.equals(text(row, R.id.topic_name))) {
                row.performClick();
            }
        }
        current(main);
    }

    /** The chat row showing that text, once it shows. */
    public static View chatRow(MainActivity main, String message) {
        View[] found = new View[1];
        waitFor("chat row " + message, () -> {
            RecyclerView list = main.findViewById(R.id.chat_list);
            if (list == null) {
                return false;
            }
            for (View row : rows(list)) {
                if (message.equals(text(row, R.id.msg))) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void sendText(MainActivity main, String message) {
        ((EditText) main.findViewById(R.id.chat_msg)).setText(message);
        main.findViewById(R.id.send_msg_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the dialog showing. */
    public static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the group's add-member screen from its profile and taps the contact; returns once the
     * app is back on the group's profile.
     */
    public static void addMember(MainActivity main, DB_User group, String jid) {
        Bundle profile = new Bundle();
        profile.putLong("cid", group.getId());
        main.navigateToFragment(FRAGMENT_ENUM.PROFILE, profile, true);
        waitFor("group profile", () -> main.findViewById(R.id.profile_add_member) != null);
        main.findViewById(R.id.profile_add_member).performClick();
        waitFor("contacts to add", () -> main.findViewById(R.id.non_group_contacts) != null);
        ListView contacts = main.findViewById(R.id.non_group_contacts);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (jid.equals(((DB_User) contacts.getAdapter().getItem(i)).getUser_id())) {
                contacts.getAdapter().getView(i, null, contacts).performClick();
            }
        }
        waitFor("back on the group profile", () -> main.findViewById(R.id.profile_add_member) != null);
    }

    /** Presses the view near its right edge, holds it for a second and lifts the finger. */
    public static void pressAndHold(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() - 10, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the phone's network on (wifi) or off, as Android reports it to the app. */
    public static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Types the name in the sign-up form and taps sign in. */
    public static void enterName(LoginActivity login, String name) {
        ((TextView) login.findViewById(R.id.activity_login_name)).setText(name);
        login.findViewById(R.id.activity_login_sign_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
