/*
 * Hosts the app's main screen: one page at a time in the content area, plus a toolbar and a
 * navigation drawer that pages control through the listener interface this activity implements.
 * onCreate sends a user without a stored identity to login and finishes. Otherwise it builds the
 * toolbar, drawer and header, then shows either the page named by the launching intent or the
 * conversations list. Every page change goes through navigateToFragment, which builds the page and
 * posts navigateTo to the UI thread; navigateTo removes the previous page and resets the toolbar.
 * Between onStart and onStop an event bus subscriber reacts to messaging and network events, and
 * the XMPP presence and background services are refreshed whenever a connection is available.
 */
package com.misaria.chappy.ui.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.config.APP_VERSION;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.service.MediaDownloadService;
import com.misaria.chappy.tasks.ApplicationConfigTask;
import com.misaria.chappy.ui.activity.login.LoginActivity;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParentInterface;
import com.misaria.chappy.ui.activity.main.pages.MyPreferenceFragmentParent;
import com.misaria.chappy.ui.activity.main.pages.chat.ChatAttachMediaFragment;
import com.misaria.chappy.ui.activity.main.pages.chat.ChatFragment;
import com.misaria.chappy.ui.activity.main.pages.chat.ChatMsgInfoFragment;
import com.misaria.chappy.ui.activity.main.pages.chat.ChatTopicsFragment;
import com.misaria.chappy.ui.activity.main.pages.conversations.CreateChannelFragment;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.ui.activity.main.pages.group.GroupAddMemberFragment;
import com.misaria.chappy.ui.activity.main.pages.profile.MainProfileFragment;
import com.misaria.chappy.ui.activity.main.pages.setting.SettingAboutAppFragment;
import com.misaria.chappy.ui.activity.main.pages.setting.SettingPreference;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.NetworkUtil;
import com.misaria.chappy.util.SHARED_PREF_KEYS;
import com.misaria.pub.MyApplication;
import com.misaria.pub.R;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import de.greenrobot.event.EventBus;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Besides hosting pages, it receives drawer item clicks and emoji picker clicks, and passes emoji
 * input to the current page's message field.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMainFragmentInteractionListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Request code used when starting the app-invite flow; onActivityResult matches on it to
     * report how many invites were sent.
     */
    public static int REQUEST_INVITE = 1412;
    /**
     * A result arriving with this request code is read for a goto_fragment extra naming the page
     * to open next.
     */
    public static int REQUEST_GOTO_FRAGMENT = 1414;
    /**
     * Written as a side effect of isInternetOnline: true only if the active network at that call
     * was Wi-Fi; it keeps the last computed value until the next call.
     */
    public static boolean isWiFi = false;
    private static String TAG = "MainActivity:";

    /**
     * Makes runAction honour the launching intent's goto_fragment extra at most once per activity
     * instance, even though runAction runs from onCreate and again on every onResume.
     */
    boolean goto_fragment_done = false;
    /**
     * Registered with the event bus in onStart and unregistered in onStop, so events are only
     * handled while the activity is visible.
     */
    private EventBusSubscriber mEventBusSubscriber = new EventBusSubscriber();
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    private View mNavigationViewHeader;
    private TextView mHeaderName;
    private TextView mHeaderCompanyName;
    private ImageView mNavgigationHeaderSelfThumbnail;

    private Tracker mTracker;
    /**
     * Enum of the page shown now; set by both navigateTo overloads and by attachAsCurrentFragment.
     */
    private FRAGMENT_ENUM fragment_enum;
    /**
     * Set only when the shown page is a platform (preference) fragment; removeFragments uses it to
     * remove that page through the platform fragment manager.
     */
    private Fragment mCurrentFragment_app;
    /**
     * Set only when the shown page is a support-library fragment; removeFragments uses it to
     * remove that page through the support fragment manager.
     */
    private android.support.v4.app.Fragment mCurrentFragment_v4;
    /**
     * Common view of the shown page, whichever fragment type it is; toolbar clicks, back presses,
     * unhandled activity results and emoji input are all forwarded to it.
     */
    private MyFragmentParentInterface mCurrentFragment;
    /**
     * Read from the launching intent in runAction; runAction then writes false back into the
     * intent, so later runs read false.
     */
    private boolean from_login_activity = false;
    /**
     * Arguments of the page most recently opened through navigateToFragment or
     * attachAsCurrentFragment.
     */
    private Bundle current_fragment_args = new Bundle();

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;

    /**
     * Toolbar navigation icon captured the first time setNavigationIcon runs.
     */
    private Drawable mNavigationIcon;
    private boolean mIsHost = false;
    /**
     * Created lazily by startAdvertising and reused afterwards; disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Receives the Nearby client's connection callbacks; created together with the client.
     */
    private NearbyListener mNearbyListener;

    /**
     * Returns true when there is an active network that is connected or connecting; with no active
     * network it returns false and also sets isWiFi to false.
     */
    public static boolean isInternetOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Asks MediaDownloadService, through a started-service intent, to download the profile image
     * of the user with this id; the action string and the "uid" extra are the contract with that
     * service.
     */
    public static void startProfileImageDownloadService(Context context, Long UID) {
        Log.d(TAG, "startProfileImageDownloadService: UID->" + UID);
        Intent profileImageDownloadService = new Intent(context, MediaDownloadService.class);
        profileImageDownloadService.setAction("download_profile_image");
        profileImageDownloadService.putExtra("uid", UID);
        context.startService(profileImageDownloadService);
    }

    /**
     * Sends an upload-slot request IQ built from fixed sample values and logs every key of the
     * reply plus its get and put URLs; any failure while reading the reply is only printed.
     */
    private static void debugTest() {
        final Map<String, String> actionData = new HashMap<>();
        actionData.put("filename", "testFilename");
        actionData.put("size", "2000");
        actionData.put("content-type", "image/jpeg");
        Log.d(TAG, "upload req: ->" + actionData.toString());
        MyXmppIqPacket msg = new MyXmppIqPacket(myNS.UPLOAD_SLOT_REQUEST.NS, actionData);
        msg.setTo("upload.messenger.example");

        StanzaListener callback = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Log.d(TAG, "processPacket: FILE_UPLOAD_TO");
                try {
                    // The reply is expected to be an ActionDataIq whose data bundle holds the
                    // URLs; a reply of another type throws a ClassCastException that the catch
                    // below prints.
                    ActionDataIq iq = (ActionDataIq) packet;
                    Bundle iqData = iq.data;
                    Set<String> keys = iqData.keySet();
                    Log.d(TAG, "processPacket: keys size->" + keys.size());
                    for (String key : keys) {
                        Log.d(TAG, "processPacket: key->" + key);
                    }
                    String getUrl = iqData.getString("get");
                    String putUrl = iqData.getString("put");
                    Log.d(TAG, "processPacket: getUrl->" + getUrl);
                    Log.d(TAG, "processPacket: putUrl->" + putUrl);

                    String getUrl_thumbnail = iqData.getString("get");
                    String putUrl_thumbnail = iqData.getString("put");
                    Log.d(TAG, "processPacket: getUrl_thumbnail->" + getUrl_thumbnail);
                    Log.d(TAG, "processPacket: putUrl_thumbnail->" + putUrl_thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ExceptionCallback exceptionCallback = new ExceptionCallback() {
            @Override
            public void processException(Exception exception) {
                Log.e(TAG, "processException1: " + exception.getMessage());
            }
        };

        // Factory sends the IQ and is handed both callbacks: one for the reply, one for errors.
        Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);
    }

    /**
     * Builds the in-app deep link for a nick; the nick is appended as is, without URL encoding.
     */
    public static String getOwnNickShareUrl(String nick) {
        String url = "getgizwall://msg?nick=" + nick;
        return url;
    }

    /**
     * Root of the public share links; getNickShareUrl, getInviteMessageWithoutNick and the invite
     * flow all build on it.
     */
    public static String getShareBaseUrl() {
        return "http://share.messenger.example";
    }

    /**
     * Public share link for a nick: the share base URL followed by the msg path and the nick as
     * the query value.
     */
    public static String getNickShareUrl(String nick) {
        String url = getShareBaseUrl() + "/msg?nick=" + nick;
        return url;
    }

    /**
     * Share link for a channel nick, on a different host from getNickShareUrl.
     */
    public static String getChannelNickShareUrl(String nick) {
        String url = "http://links.messenger.example/msg?nick=" + nick;
        return url;
    }

    /**
     * Invite text without a personal link: the share-message prefix stored in preferences (or the
     * built-in default when none is stored), a newline, then the bare share base URL.
     */
    public static String getInviteMessageWithoutNick() {
        String url = MainActivity.getShareBaseUrl();
        String share_msg_prefix = DBHelper.getPrefString(SHARED_PREF_KEYS.SHARE_MSG_PREFIX.toString(),
                "Hey, go smart with GizWall\n\nCreate noticeboards and share topic-wise real-time messages with others.\n\nShare Noticeboard-NICK, keep your number private\n\nRecall your message\n\nand much more\n\nUpgrade your offline notice wall to online GizWall\n");
        String send_msg = share_msg_prefix + "\n" + url;
        return send_msg;
    }

    /**
     * Same layout as getInviteMessageWithoutNick, but the link carries the user's own nick; needs
     * APP_CONFIG.getSelf() to return a user.
     */
    public static String getInviteMessage() {
        String self_nick = APP_CONFIG.getSelf().getNick();
        String url = MainActivity.getNickShareUrl(self_nick);
        String share_msg_prefix = DBHelper.getPrefString(SHARED_PREF_KEYS.SHARE_MSG_PREFIX.toString(),
                "Hey, go smart with GizWall\n\nCreate noticeboards and share messages topic-wise with others.\n\nShare Noticeboard-NICK, keep your number private\nRecall your message\n\nand much more\n\nUpgrade your notice wall to GizWall");

        String send_msg = share_msg_prefix + "\n" + url;
        return send_msg;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState: ");
    }

    /**
     * Lays out the screen and picks the first page. When no identity is stored, nothing else in
     * onCreate runs, so the toolbar, drawer and page fields stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: started");
        // A user counts as logged in only when both the jabber id is set and the self id is
        // non-zero; failing either check goes to LoginActivity and this activity finishes.
        if (APP_CONFIG.my_jabber_id == null || APP_CONFIG.getSelfId() == 0) {
            //need to login
            MyApplication.initializeTwitter();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_main);
            mProgressBar = (ProgressBar) findViewById(R.id.content_main_progressBar);

            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            // Toolbar clicks are passed on so the current page can react, for example to a tap on
            // a chat title; this needs mCurrentFragment to be set.
            mToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "mToolbar onClick: ");
                    MainActivity.this.mCurrentFragment.toolbarClicked();
                }
            });
            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The toggle ties the drawer to the toolbar's home button; syncState makes the
            // indicator match the drawer's current open or closed state.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            //noinspection deprecation
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

            mNavigationView = (NavigationView) findViewById(R.id.nav_view);
            mNavigationView.setNavigationItemSelectedListener(this);

            // The drawer header is the navigation view's first header view; its name field is
            // filled by updateNavHeader.
            mNavigationViewHeader = mNavigationView.getHeaderView(0);
            mHeaderName = (TextView) mNavigationViewHeader.findViewById(R.id.nav_header_name);
            mHeaderCompanyName = (TextView) mNavigationViewHeader.findViewById(R.id.nav_header_company_name);
            mNavgigationHeaderSelfThumbnail = (ImageView) mNavigationViewHeader.findViewById(R.id.nav_header_profile_image);

            // The update menu entry is shown only when an update is reported available; otherwise
            // it keeps its layout visibility.
            if (APP_VERSION.updateAvailable()) {
                mNavigationView.getMenu().findItem(R.id.nav_update).setVisible(true);
            }
            updateNavHeader();
            Log.d(TAG, "onCreate: savedInstanceState == null ->" + (savedInstanceState == null));

            // The default conversations page is added only on a fresh start where the intent asks
            // for no other page; on recreation nothing is added here.
            if (savedInstanceState == null && !runAction()) {
                MyFragmentParent finalFragment = MainConversationsFragment.newInstance(new Bundle());
                fragment_enum = FRAGMENT_ENUM.CONVERSATIONS;
                int navMenuId = R.id.nav_chats;
                mNavigationView.getMenu().findItem(navMenuId).setChecked(true);

                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
                fragTrans.replace(R.id.content_main_fragment, finalFragment);
                fragTrans.commit();
                // The page references are set at once so toolbar clicks and back presses reach
                // this page, and removeFragments can remove it on the next navigation.
                finalFragment.onAttach(this);
                mCurrentFragment_v4 = finalFragment;
                mCurrentFragment = finalFragment;
            }
        }
    }

    /**
     * Opens a page named by the launching intent. Only ACTION_MAIN intents with extras are
     * checked. The goto_fragment extra is matched to a FRAGMENT_ENUM name: "CHAT" opens
     * ChatFragment with all intent extras as its arguments, and an unknown name opens the
     * conversations page with empty arguments. Returns true only when a navigation was started, so
     * onCreate knows not to add the default page.
     */
    private boolean runAction() {
        boolean runned = false;
        FRAGMENT_ENUM fragment2navigate = null;
        Bundle fragment2navigateArgs = null;

        Intent intent = getIntent();
        String action = intent.getAction();
        intent.getType();
        String data = intent.getDataString();
        Bundle extras = intent.getExtras();
        Log.d(TAG, "runAction: action->" + action);
        Log.d(TAG, "runAction: Intent.ACTION_VIEW.equals(action)->" + Intent.ACTION_VIEW.equals(action));
        Log.d(TAG, "runAction: Intent.ACTION_MAIN.equals(action)->" + Intent.ACTION_MAIN.equals(action));
        Log.d(TAG, "runAction: data != null->" + (data != null));
        Log.d(TAG, "runAction: extras != null->" + (extras != null));

        if (Intent.ACTION_MAIN.equals(action) && extras != null) {
            from_login_activity = extras.getBoolean("from_login_activity", false);
            // Writing false back into the intent means later calls, such as the one made from
            // onResume, see from_login_activity as false.
            intent.putExtra("from_login_activity", false);
            Log.d(TAG, "onCreate: from_login_activity->" + from_login_activity);

            if (!goto_fragment_done) {
                String goto_fragment_name = extras.getString("goto_fragment");
                Log.v(TAG, "runAction: goto_fragment_name->" + goto_fragment_name);
                if (goto_fragment_name != null) {
                    try {
                        fragment2navigate = FRAGMENT_ENUM.valueOf(goto_fragment_name);
                        fragment2navigateArgs = extras;
                    } catch (Exception e) {
                        fragment2navigate = FRAGMENT_ENUM.CONVERSATIONS;
                        fragment2navigateArgs = new Bundle();
                    }
                }
                // Marked done even when the extra is absent, so later onResume runs stop looking
                // at the intent.
                goto_fragment_done = true;
            }
        }

        if (fragment2navigate != null) {
            runned = true;
            // Direction number 2 selects no transition animation in navigateTo.
            navigateToFragment(fragment2navigate, fragment2navigateArgs, false, 2);
        }

        return runned;
    }


    /**
     * Only logs each requested permission and its grant result; pages that ask for permissions are
     * not told about the answer here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: requestCode->" + requestCode);
        for (int i = 0, l = permissions.length; i < l; i++) {
            Log.d(TAG, "onRequestPermissionsResult: permissions[" + i + "]-->" + permissions[i]);
        }
        for (int i = 0, l = grantResults.length; i < l; i++) {
            Log.d(TAG, "onRequestPermissionsResult: grantResults[" + i + "]-->" + grantResults[i]);
        }
    }

    /**
     * When a user id is known, a background task checks the intent for a page to open and sets the
     * user identity on the Branch instance; navigateToFragment posts its fragment transactions to
     * the UI thread, so calling it from this task still changes pages on the UI thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (APP_CONFIG.my_user_id != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    MainActivity.this.runAction();

                    Branch.getInstance()
                            .setIdentity(APP_CONFIG.my_user_id);
                    return null;
                }
            }.execute();
        }

    }

    /**
     * The subscriber gets this activity before registering, because its event handlers use it for
     * the application context; then the presence and background updates run if the user is signed
     * in.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        mEventBusSubscriber.mActivity = this;
        EventBus.getDefault().register(mEventBusSubscriber);
        runOnXMPPConnection();
    }

    /**
     * Unregistering stops event delivery while the screen is hidden. The Nearby client is
     * disconnected here, and startAdvertising reconnects it the next time the drawer entry is
     * used.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        EventBus.getDefault().unregister(mEventBusSubscriber);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate: ");
    }

    /**
     * The drawer is closed first if open. Otherwise the current page decides what back means; with
     * no current page the conversations page opens, and any exception thrown along the way
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            try {
                if (mCurrentFragment == null) {
                    navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), false);
                } else {
                    mCurrentFragment.goBackPressed();
                }
            } catch (Exception e) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause:");
        // Closes the Branch session each time the activity pauses.
        Branch.getInstance().closeSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

    /**
     * Drawer entries that open pages navigate in the forward direction. The invite entry sends a
     * plain-text share intent; the update entry opens the app's store listing through the market
     * scheme and falls back to the web listing when no app handles that scheme. The drawer is
     * closed after any entry, and returning true marks the entry as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_chats) {
            navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), false);
        } else if (id == R.id.nav_invite) {
            MyApplication.getInstance().trackEvent("share", "nav_invite", "nav_invite");
            String send_msg = MainActivity.getInviteMessageWithoutNick();

            Intent sendIntent = new Intent();
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, ApplicationConstant.APP_NAME);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, send_msg);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (id == R.id.nav_update) {
            final String appPackageName = DBHelper.mContext.getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (id == R.id.nav_all_contacts) {
            navigateToFragment(FRAGMENT_ENUM.ALL_CONTACTS, new Bundle(), false);
        } else if (id == R.id.nav_profile) {
            navigateToFragment(FRAGMENT_ENUM.PROFILE, new Bundle(), false);
        } else if (id == R.id.nav_setting) {
            navigateToFragment(FRAGMENT_ENUM.SETTING_MAIN, new Bundle(), false);
        } else if (id == R.id.nav_nearby) {
            startAdvertising();
        } else if (id == R.id.nav_invite2) {
            this.onInviteClicked();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows a support-library page. The previous page is removed and the toolbar reset first, then
     * the page replaces the content area. Direction 0 slides the new page in from the left (going
     * back), 1 from the right (going forward), and any other value, such as 2, uses no animation.
     * The transaction is not added to the back stack.
     */
    public void navigateTo(MyFragmentParent fragment, FRAGMENT_ENUM fragment_enum, Integer isBackDirectionNo) {
        this.fragment_enum = fragment_enum;
        this.removeFragments();
        int Count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "navigateTo: Count2->" + Count);
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        switch (isBackDirectionNo) {
            case 0:
                fragTrans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                break;
            case 1:
                fragTrans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            default:
                //no transition
                break;
        }
        fragTrans.replace(R.id.content_main_fragment, fragment);
        fragTrans.commit();

        fragment.onAttach(this);
        this.mCurrentFragment_v4 = fragment;
        this.mCurrentFragment = fragment;
    }

    /**
     * Shows a platform preference page through the platform fragment manager after the same
     * removal and toolbar reset; the page is recorded as the platform fragment, so the next
     * removeFragments removes it from the right manager.
     */
    public void navigateTo(MyPreferenceFragmentParent fragment, FRAGMENT_ENUM fragment_enum, boolean isBackDirection) {
        this.fragment_enum = fragment_enum;
        this.removeFragments();
        int Count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "navigateTo: Count1->" + Count);
        Log.d(TAG, "onNavigationItemSelected: getSupportFragmentManager().getFragments().size()->" + getSupportFragmentManager().getFragments().size());
        android.app.FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
        fragTrans.replace(R.id.content_main_fragment, fragment);
        fragTrans.commit();
        fragment.onAttach(this);
        this.mCurrentFragment_app = fragment;
        this.mCurrentFragment = fragment;

    }

    /**
     * Removes whichever of the two page references is set and clears it, only printing removal
     * failures. Then it puts the toolbar back to its default state: visible, titled with the app
     * name, no subtitle or logo, no progress bar, and the drawer toggle enabled. Pages set their
     * own title and icon after this.
     */
    private void removeFragments() {
        if (mCurrentFragment_v4 != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(mCurrentFragment_v4).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCurrentFragment_v4 = null;
        }
        if (mCurrentFragment_app != null) {
            try {
                getFragmentManager().beginTransaction().remove(mCurrentFragment_app).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCurrentFragment_app = null;
        }
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle(ApplicationConstant.APP_NAME);
        mToolbar.setSubtitle("");
        mToolbar.setLogo(null);
        this.mainProgressBar(false);
        this.setNavigationIcon(0);
    }

    /**
     * Shows the user's own name in the drawer header; the work is posted to the UI thread, so
     * callers on any thread can use it.
     */
    @Override
    public void updateNavHeader() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DB_User selfUser = APP_CONFIG.getSelf();
                MainActivity.this.mHeaderName.setText(selfUser.getName());
            }
        });
    }

    /**
     * Posted to the UI thread so pages can set the title from background work.
     */
    @Override
    public void setMainTitle(final String title) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbar.setTitle(title);
            }
        });

    }

    @Override
    public void setMainSubtitle(final String subtitle) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbar.setSubtitle(subtitle);
            }
        });
    }

    /**
     * The bitmap is decoded from the file path; it is built with null resources, so no screen
     * density scaling is applied.
     */
    @Override
    public void setToobarLogo(final String thumbnail_filepath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(null, thumbnail_filepath);
                mToolbar.setLogo(bitmapDrawable);
            }
        });
    }

    /**
     * Hides both the toolbar view and the support action bar. It is not posted to the UI thread,
     * so it must be called on it; the next removeFragments makes the toolbar view visible again.
     */
    @Override
    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        Log.e(TAG, "hideToolbar: actionBar.isShowing()->" + actionBar.isShowing());
        if (actionBar.isShowing()) {
            Log.e(TAG, "hideToolbar: actionBar.isShowing()->" + actionBar.isShowing());
        }
        actionBar.hide();
    }

    /**
     * Records a page as current without any fragment transaction or toolbar change. The
     * fragment-type references are left untouched, so removeFragments will not remove a page
     * registered only this way.
     */
    @Override
    public void attachAsCurrentFragment(MyFragmentParentInterface fragment, FRAGMENT_ENUM fragment_enum, Bundle arguments) {
        Log.d(TAG, "attachAsCurrentFragment: " + fragment.getClass().getName());
        this.mCurrentFragment = fragment;
        this.fragment_enum = fragment_enum;
        this.current_fragment_args = arguments;
    }

    /**
     * Both branches post to the UI thread, so callers on background threads can toggle the
     * progress bar.
     */
    @Override
    public void mainProgressBar(boolean show) {
        if (show) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Zero clears the logo; any other value is used as a drawable resource id.
     */
    @Override
    public void setToobarLogo(final int drawableResource) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawableResource == 0) {
                    mToolbar.setLogo(null);
                } else {
                    mToolbar.setLogo(drawableResource);
                }
            }
        });
    }

    /**
     * Only zero versus non-zero matters here; the resource itself is not set on the toolbar. Zero
     * restores the drawer toggle and unlocks the drawer. Any other value locks the drawer closed,
     * disables the toggle indicator and makes the navigation button act as back by calling
     * onBackPressed.
     */
    @Override
    public void setNavigationIcon(final int drawableResource) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mNavigationIcon == null)
                    mNavigationIcon = mToolbar.getNavigationIcon();
                if (drawableResource == 0) {
                    MainActivity.this.mDrawerToggle.setDrawerIndicatorEnabled(true);
                    MainActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    MainActivity.this.mDrawerToggle.setDrawerIndicatorEnabled(true);
                    MainActivity.this.mDrawerToggle.syncState();
                    getSupportActionBar().setHomeButtonEnabled(true);
                } else {
                    getSupportActionBar().setHomeButtonEnabled(false); // disable the button

                    MainActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    MainActivity.this.mDrawerToggle.setDrawerIndicatorEnabled(false);
                    MainActivity.this.mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.this.onBackPressed();
                        }
                    });
                    MainActivity.this.mDrawerToggle.syncState();
                }

            }
        });
    }

    /**
     * Maps the boolean to a direction number: back uses 0, which slides in from the left, and
     * forward uses 1, which slides in from the right.
     */
    @Override
    public void navigateToFragment(FRAGMENT_ENUM fragment_enum, Bundle args, boolean isBackDirection) {
        navigateToFragment(fragment_enum, args, isBackDirection, isBackDirection ? 0 : 1);
    }

    public void navigateToFragment(FRAGMENT_ENUM fragment_enum, Bundle args, boolean isBackDirection, final int isBackDirectionNo) {
        // While an update is mandatory, every navigation request is redirected to the about-app
        // page, and the requested enum and args are ignored. Like any other page it is shown on
        // the UI thread.
        if (APP_VERSION.APP_UPDATE == APP_VERSION.APP_NEED_TO_UPDATE_VALUE.UPDATE_NECESSARY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navigateTo(SettingAboutAppFragment.newInstance(new Bundle()), FRAGMENT_ENUM.SETTING_ABOUT_APP, isBackDirectionNo);
                }
            });
        } else {
            // The conversations page built below is the fallback: an enum with no case in the
            // switch, such as ALL_CONTACTS from the drawer, ends up showing this page with the
            // given arguments.
            Log.d(TAG, "navigateToFragment" + "->" + fragment_enum.name());
            Log.d(TAG, "navigateToFragment: getSupportFragmentManager().getBackStackEntryCount() ->" + getSupportFragmentManager().getBackStackEntryCount());
            MyFragmentParent fragment = new MainConversationsFragment();
            switch (fragment_enum) {
                case CONVERSATIONS:
                    // Going to conversations pops every back-stack entry, so it acts as the root
                    // page; the drawer then marks its chats entry as checked.
                    int count = getSupportFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < count; i++) {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNavigationView.getMenu().findItem(R.id.nav_chats).setChecked(true);
                        }
                    });
                    fragment = MainConversationsFragment.newInstance(args);
                    break;
                case CHAT:
                    fragment = ChatFragment.newInstance(args);
                    break;
                case CHAT_MSG_INFO:
                    fragment = ChatMsgInfoFragment.newInstance(args);
                    break;
                case CHAT_ATTACH_MEDIA:
                    fragment = ChatAttachMediaFragment.newInstance(args);
                    break;
                case CHAT_TOPICS:
                    fragment = ChatTopicsFragment.getInstance(args);
                    break;
                case PROFILE:
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNavigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
                        }
                    });
                    fragment = MainProfileFragment.newInstance(args);
                    break;
                case CREATE_CHANNEL:
                    fragment = CreateChannelFragment.getInstance(args);
                    break;

                case GROUP_ADDMEMBER:
                    fragment = GroupAddMemberFragment.newInstance(args);
                    break;
                // Settings is a platform preference fragment, so it goes through the other
                // navigateTo overload on the UI thread and returns before the support-fragment
                // steps below.
                case SETTING_MAIN:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNavigationView.getMenu().findItem(R.id.nav_setting).setChecked(true);
                            navigateTo(new SettingPreference.MainSettingPreferenceFragment(), fragment_enum, false);
                        }
                    });
                    return;
                case SETTING_ABOUT_APP:
                    fragment = SettingAboutAppFragment.newInstance(args);
                    break;
            }
            // The arguments are set again after the factory call and kept as current_fragment_args
            // for the page now being opened.
            fragment.setArguments(args);
            final MyFragmentParent finalFragment = fragment;
            this.current_fragment_args = args;
            final FRAGMENT_ENUM finalFragment_enum = fragment_enum;
            final int finalIsBackDirectionNo = isBackDirectionNo;
            // The transaction runs on the UI thread, because navigateToFragment is also reached
            // from the background task started in onResume.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.navigateTo(finalFragment, finalFragment_enum, finalIsBackDirectionNo);
                }
            });
        }
    }

    /**
     * Foreground is told first that no result is pending any more. Invite results report how many
     * invites went out, goto-fragment results open a page, and any other request code goes to the
     * current page, which must be set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Foreground.goingForResult(false);
        Log.d(TAG, "onActivityResult: requestCode-> " + requestCode + " resultCode->" + resultCode);

        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Check how many invitations were sent and show a confirmation message.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                Toast.makeText(getApplicationContext(), "You just sent " + ids.length + " invites!", Toast.LENGTH_LONG).show();
            } else {
                // Sending failed or it was canceled, show failure message to the user.
                Toast.makeText(getApplicationContext(), "No coffee invites were sent!", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_GOTO_FRAGMENT) {
            // Uses the same goto_fragment rule as runAction, except that unknown names are
            // ignored. All result extras become the fragment arguments, and the page opens without
            // animation.
            // A cancelled activity may return no intent, or one without extras.
            String goto_fragment_name = (data == null || data.getExtras() == null) ? null : data.getExtras().getString("goto_fragment");
            Log.v(TAG, "runAction: goto_fragment_name->" + goto_fragment_name);
            if (goto_fragment_name != null) {
                try {
                    FRAGMENT_ENUM goto_fragment = FRAGMENT_ENUM.valueOf(goto_fragment_name);
                    // valueOf throws IllegalArgumentException for an unknown name; the empty catch
                    // then leaves the current page in place.
                    navigateToFragment(goto_fragment, data.getExtras(), false, 2);
                } catch (Exception e) {
                }
            }
        } else {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The emoji goes into the current page's message field; only pages that supply a message field
     * can take emoji input.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(mCurrentFragment.getMessageText(), emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes one emoji or character from the current page's message field.
        EmojiconsFragment.backspace(mCurrentFragment.getMessageText());
    }

    /**
     * Refreshes the details of every registered user flagged as needing an update; runs in a
     * background task started by runOnXMPPConnection.
     */
    private void updateDBUsers() {
        List<DB_User> dbUsers = DBHelper.getDaoSession().getDB_UserDao().queryBuilder()
                .where(DB_UserDao.Properties.Registered.eq(true), DB_UserDao.Properties.Need_to_update.eq(true)).list();
        for (DB_User dbUser : dbUsers) {
            DatabaseUtil.instance.updateUserDetails(dbUser);
        }
    }

    /**
     * Starts one profile-image download service request per registered user flagged as needing a
     * picture download.
     */
    private void updateDBUsersPic() {
        List<DB_User> dbUsers = DBHelper.getDaoSession().getDB_UserDao().queryBuilder()
                .where(DB_UserDao.Properties.Registered.eq(true), DB_UserDao.Properties.Need_to_download_pic.eq(true)).list();
        for (DB_User dbUser : dbUsers) {
            Log.d(TAG, "updateDBUsersPic: ->" + dbUser.getId());
            MainActivity.startProfileImageDownloadService(getApplicationContext(), dbUser.getId());
        }
    }

    /**
     * Does nothing unless signed in. The first task sends an available or unavailable presence
     * according to the show-online preference, which defaults to available, then restarts the app
     * services if still signed in. The second task refreshes flagged user records and pictures.
     * Both go through AsyncTask.execute, which runs them one after the other on a shared
     * background thread. This method runs from onStart and again on XMPP-connected or
     * preference-changed events.
     */
    private void runOnXMPPConnection() {
        if (Factory.signed_in()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean showOnlineSetting = DBHelper.getPrefBoolean(SHARED_PREF_KEYS.SHOW_ONLINE.toString(), true);
                    Log.d(TAG, "run: trying to login 1 ->showOnlineSetting->" + showOnlineSetting);

                    try {
                        Presence pkt = new Presence(Presence.Type.unavailable);
                        if (showOnlineSetting) {
                            pkt = new Presence(Presence.Type.available);
                        }
                        // A lost connection makes sendStanza throw NotConnectedException; it is
                        // only printed, and the service restart below still checks the signed-in
                        // state.
                        Factory.mXmppConnection.sendStanza(pkt);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    if (Factory.signed_in()) {
                        ApplicationConfigTask.runServices();
                    }
                    return null;
                }
            }.execute();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    updateDBUsers();
                    updateDBUsersPic();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Called from the drawer's nearby entry and again from the listener's onConnected. The client
     * is built once with connection callbacks, failure handling and the Nearby connections API.
     */
    private void startAdvertising() {
        // Skipped while the network is known to be down. The client is built once and reused, and
        // mNearbyListener receives its callbacks.
        if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
            if (mGoogleApiClient == null) {
                mNearbyListener = new NearbyListener() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        super.onConnected(bundle);
                        // Once the client connects, startAdvertising runs again and this time
                        // finds the client connected, so it goes on to advertise.
                        startAdvertising();
                    }
                };
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(mNearbyListener)
                        .addOnConnectionFailedListener(mNearbyListener)
                        .addApi(Nearby.CONNECTIONS_API)
                        .build();
            }
            // Marks this device as the host before connecting, so the flag is set even when
            // advertising starts later from onConnected.
            mIsHost = true;
            // Advertising needs a connected client: a new one, or one disconnected in onStop,
            // connects first and onConnected starts advertising.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
                return;
            }
            // The advertisement carries this app's package name as its identifier.
            List<AppIdentifier> appIdentifierList = new ArrayList<>();
            appIdentifierList.add(new AppIdentifier(getPackageName()));
            AppMetadata appMetadata = new AppMetadata(appIdentifierList);
            // The advertising timeout set to run indefinitely
            long NO_TIMEOUT = 0L;
            final String nick = null;
            // The same listener handles connection requests from other endpoints; the result
            // callback only logs the outcome and the status code on failure.
            Nearby.Connections.startAdvertising(mGoogleApiClient, nick, appMetadata, NO_TIMEOUT, mNearbyListener)
                    .setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
                        @Override
                        public void onResult(@NonNull Connections.StartAdvertisingResult result) {
                            Log.d(TAG, "onResult: result.getStatus().isSuccess()->" + result.getStatus().isSuccess());
                            if (!result.getStatus().isSuccess()) {
                                final int statusCode = result.getStatus().getStatusCode();
                                Log.d(TAG, "onResult: statusCode->" + statusCode);
                            }
                        }
                    });

        }
    }

    /**
     * Builds an app-invite intent with the app name as title, the share base URL as message, a
     * deep link to the user's own nick share URL and a custom image, then waits for the result
     * under REQUEST_INVITE.
     */
    private void onInviteClicked() {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.app_name))
                .setMessage(MainActivity.getShareBaseUrl())
                .setDeepLink(Uri.parse(MainActivity.getNickShareUrl(APP_CONFIG.getSelf().getNick())))
                .setCustomImage(Uri.parse("http://www.messenger.example/images/avatar.png"))
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * Implements every Nearby and client callback used by startAdvertising, and each one only
     * logs; startAdvertising overrides onConnected to go on to advertising once the client
     * connects.
     */
    public static class NearbyListener implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, Connections.ConnectionRequestListener, Connections.MessageListener, Connections.EndpointDiscoveryListener {

        private static final String TAG = "NearbyListener:";


        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.d(TAG, "onConnected: ");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: ");
        }


        /**
         * Called when a remote endpoint requests a connection.
         */
        @Override
        public void onConnectionRequest(String endpointId, String endpointName, String authenticationToken, byte[] endpointAuthenticate) {
            Log.d(TAG, "onConnectionRequest: ");
        }

        /**
         * Called when a remote endpoint is discovered.
         */
        @Override
        public void onEndpointFound(String endpointId, String deviceId, String endpointName, String serviceDescription) {
            Log.d(TAG, "onEndpointFound: ");
        }

        /**
         * Called when Nearby Connections loses any endpoint from discovery.
         */
        @Override
        public void onEndpointLost(String endpointId) {
            Log.d(TAG, "onEndpointLost: ");
        }

        /**
         * Called when a remote endpoint sends this device a message.
         */
        @Override
        public void onMessageReceived(String endpointId, byte[] payload, boolean isReliable) {
            Log.d(TAG, "onMessageReceived: ");
        }

        /**
         * Called when a connected remote endpoint has been disconnected.
         */
        @Override
        public void onDisconnected(String endpointId) {
            Log.d(TAG, "onDisconnected: ");
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick: ");
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.d(TAG, "onConnectionFailed: ");
        }
    }

    /**
     * Receives MyEventBusMessage events through its onEvent method while registered, from onStart
     * until onStop.
     */
    public class EventBusSubscriber {
        /**
         * Set in onStart before registration; used to reach the application context when starting
         * the download service.
         */
        Activity mActivity;

        public void onEvent(MyEventBusMessage eventBusMessage) {
            Log.d(TAG, "onEvent: " + eventBusMessage.type.name());
            MyEventBusMessage.event_type messageType = eventBusMessage.type;
            switch (messageType) {
                // New and deleted messages both reload the cached users of the visible
                // conversations and the last message of the affected conversation.
                case NEW_MESSAGE:
                case MESSAGE_DELETED:
                    APP_CACHE.reloadVisibleConversationUsers();
                    APP_CACHE.reloadLastMessage(eventBusMessage.conversationId);
                    break;

                case UPDATE_CONTACT_IMAGE:
                    MainActivity.startProfileImageDownloadService(mActivity.getApplicationContext(), eventBusMessage.uid);
                    break;
                case CONTACT_UPDATED:
                    // When the updated contact is the user, the drawer header is refreshed; there
                    // is no break, so this case goes on to reload the cached users like
                    // CONTACTS_UPDATED.
                    if (eventBusMessage.topic.equals(APP_CONFIG.my_jabber_id))
                        MainActivity.this.updateNavHeader();
                case CONTACTS_UPDATED:
                    APP_CACHE.reloadVisibleConversationUsers();
                    break;

                case UPDATE_CONTACT:
                    // The topic holds the id of the user whose details are refreshed.
                    String userId2Update = eventBusMessage.topic;
                    DatabaseUtil.instance.updateUserDetails(userId2Update);
                    break;

                case XMPP_DISCONNECTED:
                case INTERNET_CONNECTED:
                    // Both a dropped XMPP connection and regained internet trigger a sign-in
                    // attempt, skipped while the network is known to be down.
                    if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
                        Log.d(TAG, "onEvent: trying to reconnect again");
                        Factory.tryToSignIn();
                    }
                    break;

                // A changed setting (show online) is applied the way a new connection applies it.
                case SETTING_PREFERENCE_CHANGED:
                case XMPP_CONNECTED:
                    //connection is established now, so rerun the service
                    MainActivity.this.runOnXMPPConnection();
                    break;
            }
        }
    }

}
