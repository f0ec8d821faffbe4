/*
 * Shows the user's conversations in a RecyclerView and keeps that list current while the fragment
 * is started. onCreate reads the launch arguments, builds the adapter and starts a load through
 * loadValues; loadValuesTask fills the adapter off the main thread. An EventBusSubscriber,
 * registered in onStart and unregistered in onStop, refreshes rows when messages, contacts or the
 * connection change. The commands MSG_FORWARD, sharedImage and sharedText switch on forward mode:
 * the options menu is not offered, and tapping a row passes the carried message ids, image uri or
 * text on to the CHAT_TOPICS page. Otherwise rows open chats, profiles or a long-press action
 * dialog, and the menu offers channel creation and search by name.
 */
package com.misaria.chappy.ui.activity.main.pages.conversations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SearchView;

import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.config.APP_VERSION;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageAckDao;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.ui.adaptors.ITEM_CLICK_TYPE;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.NetworkUtil;
import com.misaria.chappy.util.SHARED_PREF_KEYS;
import com.misaria.pub.R;

import de.greenrobot.event.EventBus;

/**
 * The constructor tags the page as FRAGMENT_ENUM.CONVERSATIONS; goBackPressed may later overwrite
 * that tag with the page it navigates back to.
 */
public class MainConversationsFragment extends MyFragmentParent {
    private static final String TAG = "MainConvFragment";
    /**
     * Created in onCreate and handed to the adapter, which calls it back with the clicked user and
     * the kind of press.
     */
    private OnListFragmentInteractionListener mListItemListener;
    private MyConversationRecyclerViewAdapter mRecycleViewAdaptor;
    private Button mUpdateAppButton;
    private ProgressDialog mProgressDialog;
    private EventBusSubscriber myEventBusSubscriber;
    /**
     * Non-null while a load started by loadValues is running, so loadValues starts at most one
     * task at a time. onPostExecute and both onCancelled overloads reset it to null so the next
     * call can start a new task.
     */
    private loadValuesTask mloadValuesTask = null;
    private boolean setting_notifications_new_message;

    private String mCommand;
    /**
     * Set only for MSG_FORWARD. goBackPressed uses its non-null state to return to the calling
     * page instead of finishing the activity.
     */
    private long[] mFormwardMessageIds;
    /**
     * True for any of the three forwarding commands. It suppresses the options menu and makes
     * every kind of row press forward the payload.
     */
    private boolean isMsgForward = false;
    private String mSharedText;
    /**
     * Set only for sharedImage and passed on unchanged. It is null in every other mode, so
     * ListItemInteractionListener skips it then.
     */
    private String mImageSharedUri = null;
    /**
     * Kept from onCreateOptionsMenu so the search view's focus listener can collapse the search
     * item and show the add item again.
     */
    private Menu mMenu;

    public MainConversationsFragment() {
        fragment_enum = FRAGMENT_ENUM.CONVERSATIONS;
    }


    /**
     * The args carry the command and its payload, which onCreate reads back through getArguments.
     */
    public static MainConversationsFragment newInstance(Bundle args) {
        MainConversationsFragment fragment = new MainConversationsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        mListItemListener = new ListItemInteractionListener();
        myEventBusSubscriber = new EventBusSubscriber();
        // The adapter is built here, before any view exists, so the load started at the end of
        // onCreate fills the same adapter that onCreateView later attaches.
        mRecycleViewAdaptor = new MyConversationRecyclerViewAdapter(mListItemListener);

        Bundle args = getArguments();
        if (args != null) {
            // With args present, a missing command becomes "", so the equals checks below simply
            // match none. Without args, mCommand stays null and the fragment runs in normal mode.
            mCommand = args.getString("command", "");

            if ("MSG_FORWARD".equals(mCommand)) {
                isMsgForward = true;
                mFormwardMessageIds = args.getLongArray("message_ids");
            }
            if ("sharedImage".equals(mCommand)) {
                isMsgForward = true;
                mImageSharedUri = args.getString("mImageSharedUri");
            }
            if ("sharedText".equals(mCommand)) {
                isMsgForward = true;
                mSharedText = args.getString("sharedText");
            }
        }

        // Passing false keeps the cached visible users as they are. The task still reads
        // conversations and last messages, and loadValues also refreshes the list right away from
        // the current cache.
        loadValues(false, true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        mListener.setMainTitle(ApplicationConstant.APP_NAME);
        // Forward mode offers no menu, so while choosing a target the user can neither search nor
        // open channel creation.
        if (!isMsgForward)
            setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        mUpdateAppButton = (Button) rootView.findViewById(R.id.conversation_update_app);

        // The button is only ever made visible here; when no update is available it keeps whatever
        // visibility the layout gives it.
        if (APP_VERSION.updateAvailable()) {
            mUpdateAppButton.setVisibility(View.VISIBLE);
        }

        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = DBHelper.mContext.getPackageName();
                // Tries the store app's market: URI first. If no activity handles it,
                // ActivityNotFoundException is raised and the web URL for the same package id
                // opens instead.
                try {
                    getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        RecyclerView conversationsRecycleView = (RecyclerView) rootView.findViewById(R.id.conversation_list);
        conversationsRecycleView.setLayoutManager(new LinearLayoutManager(getMainActivity()));
        conversationsRecycleView.setAdapter(mRecycleViewAdaptor);


        Log.v(TAG, "onCreateView: mRecycleViewAdaptor.mConversationUsers.size()->" + mRecycleViewAdaptor.mConversationUsers.size());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated: mRecycleViewAdaptor.mConversationUsers.size()->" + mRecycleViewAdaptor.mConversationUsers.size());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu: ");
        // Clearing first drops items left from an earlier inflation, so the menu holds only
        // menu_scrolling's items.
        menu.clear();
        inflater.inflate(R.menu.menu_scrolling, menu);
        mMenu = menu;
        menu.findItem(R.id.menu_user_add).setVisible(true);
        menu.findItem(R.id.menu_search).setVisible(true);
    }

    /**
     * Each search press builds a new SearchView, sets it as the item's action view and hides the
     * add item. When the query field loses focus, the item collapses, the query is cleared and the
     * add item shows again. The method returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_user_add:
                open_menu_add();
                break;
            case R.id.menu_search:
                try {
                    final MainActivity mainActivity = (MainActivity) getMainActivity();
                    if (mainActivity != null) {

                        mMenu.findItem(R.id.menu_user_add).setVisible(false);
                        final SearchView sv = new SearchView(mainActivity.getSupportActionBar().getThemedContext());
                        item.setActionView(sv);
                        // COLLAPSE_ACTION_VIEW lets collapseActionView in the focus listener fold
                        // the search field back into its icon.
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        sv.setFocusable(true);

                        sv.setIconified(false);
                        sv.setIconifiedByDefault(false);
                        sv.requestFocusFromTouch();
                        sv.setQueryHint("Type Name..");
                        sv.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {

                                if (!hasFocus) {
                                    mMenu.findItem(R.id.menu_search).collapseActionView();
                                    sv.setQuery("", false);
                                    mMenu.findItem(R.id.menu_user_add).setVisible(true);
                                }
                            }
                        });

                        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(final String query) {
                                Log.v(TAG, "onQueryTextSubmit: ->" + query);

                                // updateDataSetWithName runs off the main thread; only
                                // notifyDataSetChanged is posted back, because RecyclerView
                                // changes must happen on the main thread.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        mRecycleViewAdaptor.updateDataSetWithName(query);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mRecycleViewAdaptor.notifyDataSetChanged();
                                            }
                                        });
                                        return null;
                                    }
                                }.execute();

                                // Returning false leaves the SearchView to do its default submit
                                // handling after the filter task has been started.
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(final String query) {
                                Log.v(TAG, "onQueryTextChange: -1->" + query);

                                // A new task starts for every keystroke. Typing "ann" starts three
                                // filters, for "a", "an" and "ann", each followed by its own
                                // notifyDataSetChanged.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        mRecycleViewAdaptor.updateDataSetWithName(query);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mRecycleViewAdaptor.notifyDataSetChanged();
                                            }
                                        });
                                        return null;
                                    }
                                }.execute();
                                return false;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager)
                                getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Hides the soft keyboard that the focus request above may have brought
                        // up.
                        imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
                    }

                } catch (Exception e) {
                    // Any exception while building the search view, such as a null support action
                    // bar, is only printed. The selection still returns false.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void open_menu_add() {
        // Opens channel creation with an empty bundle; the false flag is passed through to
        // navigateToFragment unchanged.
        mListener.navigateToFragment(FRAGMENT_ENUM.CREATE_CHANNEL, new Bundle(), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause: ");
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart: ");
        // Reloads only when the adapter holds no rows; a non-empty list is left to the event
        // subscriber to keep current.
        if (mRecycleViewAdaptor.mConversationUsers.isEmpty())
            loadValues(false, true);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.v(TAG, "onStart doInBackground: 1");
                // greenrobot EventBus throws when an object that is already registered registers
                // again, so any earlier registration is removed first.
                if (EventBus.getDefault().isRegistered(myEventBusSubscriber))
                    EventBus.getDefault().unregister(myEventBusSubscriber);
                EventBus.getDefault().register(myEventBusSubscriber);
                Log.v(TAG, "onStart doInBackground: 2");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Stopped before this ran: onStop's unregister came first, so it is undone here,
                // on the main thread.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    EventBus.getDefault().unregister(myEventBusSubscriber);
                }
            }
        }.execute();


    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop: ");
        // Hides mProgressDialog and stops event delivery while the fragment is not visible.
        ApplicationUtil.hideProgress(mProgressDialog);
        EventBus.getDefault().unregister(myEventBusSubscriber);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(TAG, "onDestroyView: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy: ");
    }

    @Override
    public void goBackPressed() {
        // Only MSG_FORWARD with message ids can return to the caller. back_to must name a
        // FRAGMENT_ENUM constant; for example, back_to "CHAT_TOPICS" with cid 42 reopens
        // CHAT_TOPICS with cid 42. An unknown name makes valueOf throw, which is caught, so the
        // activity is finished instead. Shared image and text always finish.
        if (isMsgForward && mFormwardMessageIds != null) {
            Bundle args = getArguments();
            String back_to = args.getString("back_to");
            if (back_to != null) {
                try {
                    fragment_enum = FRAGMENT_ENUM.valueOf(back_to);
                    Bundle args2Send = new Bundle();
                    args2Send.putLong("cid", args.getLong("cid"));
                    mListener.navigateToFragment(fragment_enum, args2Send, false);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        getMainActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume: ");
        setToobarIcon();
    }

    /**
     * The subtitle is chosen in this order: no network gives "Internet unavailable" with logo 0;
     * if signed in, the SHOW_ONLINE preference picks Online or Invisible with the matching
     * presence icon; otherwise the subtitle is cleared. It runs from onResume, from
     * loadValuesTask.onPostExecute and from the XMPP events.
     */
    private void setToobarIcon() {
        if (getMainActivity() != null) {
            mListener.setToobarLogo(0);
            if (NetworkUtil.CURRENT_NETWORK_STATE == NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
                mListener.setMainSubtitle("Internet unavailable");
            } else if (Factory.signed_in()) {
                boolean showOnlineSetting = DBHelper.getPrefBoolean(SHARED_PREF_KEYS.SHOW_ONLINE.toString());
                String title;
                if (showOnlineSetting) {
                    title = "Online";
                    mListener.setToobarLogo(android.R.drawable.presence_online);

                } else {
                    title = "Invisible";
                    mListener.setToobarLogo(android.R.drawable.presence_invisible);
                }
                mListener.setMainSubtitle(title);

            } else {
                mListener.setMainSubtitle(null);
            }
        }
    }

    /**
     * When a task is already running, the new flags are ignored for the database load, but the
     * refresh and message preload below still run.
     */
    public void loadValues(boolean queryConversations, boolean queryLastMessages) {
        Log.v(TAG, "loadValues: mloadValuesTask is null->" + (mloadValuesTask == null));
        if (mloadValuesTask == null) {
            mloadValuesTask = new loadValuesTask(queryConversations, queryLastMessages);
            mloadValuesTask.execute();

        }
        // With queryConversations false, the list is refreshed now on the calling thread from the
        // current cache, without waiting for the task.
        if (!queryConversations) {
            refreshConversationList();
        }

        // preload messages for the first two conversations and for those with unseen messages
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Preloads the first two visible users, with the bound check for shorter lists,
                // and then every user with unseen messages. With five users and unseen messages
                // only on the fourth, the first, second and fourth users are loaded.
                int size = APP_CACHE.getVisibleConversationUsers().size();
                for (int i = 0; i < 2; i++) {
                    if (i >= size)
                        break;
                    DB_User db_user = APP_CACHE.getVisibleConversationUsers().get(i);
                    loadDbUserMessages(db_user);
                }

                for (DB_User db_user : APP_CACHE.getVisibleConversationUsers()) {
                    if (db_user.getUnseen_count() > 0) {
                        loadDbUserMessages(db_user);
                    }
                }

                return null;
            }
        }.execute();

    }


    /**
     * Reads the conversations on the calling thread, which can be a background thread when an
     * event arrives, and posts only the notify to the main thread.
     */
    public void refreshConversationList() {
        mRecycleViewAdaptor.readAllConversations();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecycleViewAdaptor.notifyDataSetChanged();
            }
        });
    }


    /**
     * The adapter reports row presses through this; press type selects the action in
     * ListItemInteractionListener.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DB_User conversationUser, ITEM_CLICK_TYPE pressType);
    }


    public class EventBusSubscriber {

        /**
         * By the EventBus naming convention this runs off the main thread: on a background thread
         * for events posted from the main thread, otherwise on the posting thread. Message and
         * contact events update the affected rows in the adapter before the whole list is
         * refreshed. Event types not listed are ignored.
         */
        public void onEventBackgroundThread(MyEventBusMessage eventBusMessage) {
            Log.d(TAG, "onEventBackgroundThread: ->" + eventBusMessage.type.name());

            MyEventBusMessage.event_type messageType = eventBusMessage.type;
            switch (messageType) {
                case MESSAGE_DELETED:
                    mRecycleViewAdaptor.reloadLastMessage(eventBusMessage.conversationId);
                    refreshConversationList();
                    break;
                case NEW_MESSAGE:
                    // NEW_MESSAGE events carry only ids, so the message is read from the database
                    // by messageId before it becomes the conversation's last message.
                    DB_Message dbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(eventBusMessage.messageId);
                    mRecycleViewAdaptor.newLastMessage(eventBusMessage.conversationId, dbMessage);
                    refreshConversationList();
                    break;
                case XMPP_CONNECTED:
                case XMPP_DISCONNECTED:
                    // A connection change affects only the toolbar subtitle and logo, not the
                    // rows.
                    setToobarIcon();
                    break;
                case CONTACTS_UPDATED:
                    refreshConversationList();
                    break;
                case CONTACT_UPDATED:
                    mRecycleViewAdaptor.reloadConversationUser(eventBusMessage.topic);
                    refreshConversationList();
                    break;
                case CONTACT_CONNECTION:
                    refreshConversationList();
                    break;
                case VISIBLE_CONVERSATION_USER_LOADED:
                    refreshConversationList();
                    break;
            }
        }
    }

    private class ListItemInteractionListener implements MainConversationsFragment.OnListFragmentInteractionListener {

        @Override
        public void onListFragmentInteraction(final DB_User conversationUser, ITEM_CLICK_TYPE pressType) {
            String name = conversationUser.getName();
            Log.v(TAG, "onListFragmentInteraction: " + name);
            Log.v(TAG, "onListFragmentInteraction: " + conversationUser.getName());
            Log.v(TAG, "onListFragmentInteraction: pressType->" + pressType);
            Log.v(TAG, "onListFragmentInteraction: mImageSharedUri->" + mImageSharedUri);
            Log.v(TAG, "onListFragmentInteraction: isMsgForward->" + isMsgForward);
            Log.v(TAG, "onListFragmentInteraction: mSharedText->" + mSharedText);
            Log.v(TAG, "onListFragmentInteraction: mFormwardMessageIds is null->" + (mFormwardMessageIds == null));

            // In forward mode every press type does the same thing: open CHAT_TOPICS for the
            // tapped conversation with the original command. Only the payloads that are non-null
            // are copied in.
            if (isMsgForward) {
                Bundle args = new Bundle();
                args.putString("command", mCommand);
                args.putLong("cid", conversationUser.getId());
                if (mImageSharedUri != null) {
                    args.putString("mImageSharedUri", mImageSharedUri);
                }
                if (mSharedText != null) {
                    args.putString("sharedText", mSharedText);
                }
                if (mFormwardMessageIds != null) {
                    args.putLongArray("message_ids", mFormwardMessageIds);
                }
                mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_TOPICS, args, false);
            } else {

                final Bundle args = new Bundle();

                // In normal mode, a tap opens the chat, a thumbnail tap opens the profile, and a
                // long press opens the action dialog.
                switch (pressType) {

                    case CONTENT_CLICK:

                        args.putLong("cid", conversationUser.getId());

                        mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_TOPICS, args, false);

                        break;
                    case CONTENT_LONG_CLICK:
                        final AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(getMainActivity());
                        Log.v(TAG, "onListFragmentInteraction: conversationUser.getMobile()->" + conversationUser.getMobile());
                        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v(TAG, "onClick1: which->" + which);

                                // which is the index of the tapped entry in options, so 0 views
                                // the contact, 1 blocks it and 2 clears its messages.
                                switch (which) {
                                    case 0:
                                        goToProfile(conversationUser.getId(), false);
                                        break;
                                    case 1:
                                        // Blocking also hides the user from the main list. The
                                        // visible-user cache is reloaded before the list refresh,
                                        // so the row disappears.
                                        conversationUser.setShow_in_main_list(false);
                                        conversationUser.setBlocked(true);
                                        conversationUser.update();

                                        APP_CACHE.reloadVisibleConversationUsers();
                                        refreshConversationList();
                                        break;
                                    case 2:
                                        // Deletes every message ack and every message whose Cid is
                                        // this conversation. reloadLastMessage then updates the
                                        // row's preview before the refresh.
                                        DBHelper.getDaoSession().getDB_MessageAckDao().queryBuilder()
                                                .where(DB_MessageAckDao.Properties.Cid.eq(conversationUser.getId()))
                                                .buildDelete().executeDeleteWithoutDetachingEntities();
                                        DBHelper.getDaoSession().getDB_MessageDao().queryBuilder()
                                                .where(DB_MessageDao.Properties.Cid.eq(conversationUser.getId()))
                                                .buildDelete().executeDeleteWithoutDetachingEntities();
                                        mRecycleViewAdaptor.reloadLastMessage(conversationUser.getId());
                                        refreshConversationList();
                                        break;
                                    case 3:

                                        DatabaseUtil.instance.updateUserDetails(conversationUser);
                                        break;
                                }
                            }
                        };

                        String options[] = {"View Contact", "Block Contact", "Clear all messages ?"};
                        mAlertDialogBuilder.setItems(options, actionListener);

                        final AlertDialog mAlertDialog = mAlertDialogBuilder.create();
                        // The dialog is built here but shown through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAlertDialog.show();

                            }
                        });
                        break;
                    case THUMBNAIL_CLICK:
                        goToProfile(conversationUser.getId(), false);
                        break;
                }


            }


        }
    }

    /**
     * Runs the database reads off the main thread. onPostExecute then updates the toolbar, redraws
     * the list and clears mloadValuesTask so loadValues may start another task.
     */
    private class loadValuesTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "Convers: loadValuesTask";
        /**
         * These defaults are always overwritten by the constructor.
         */
        private boolean queryConversations = true;
        private boolean queryLastMessages = true;

        public loadValuesTask(boolean queryConversations, boolean queryLastMessages) {
            this.queryConversations = queryConversations;
            this.queryLastMessages = queryLastMessages;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.v(TAG, "doInBackground: 1");
            if (queryConversations) {
                // Reloads the visible-user cache only when requested; readAllConversations below
                // always runs.
                APP_CACHE.reloadVisibleConversationUsers();
            }

            mRecycleViewAdaptor.readAllConversations();

            if (queryLastMessages) {
                mRecycleViewAdaptor.getAllConversationsLastMsgs();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.v(TAG, "onPostExecute: 1");
            setToobarIcon();
            Log.v(TAG, "onPostExecute: 2");

            mRecycleViewAdaptor.notifyDataSetChanged();
            Log.v(TAG, "onPostExecute: 3");
            mloadValuesTask = null;
            Log.v(TAG, "onPostExecute: 4");
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            // Cancelling also clears the guard, so a cancelled load does not block later calls to
            // loadValues.
            mloadValuesTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mloadValuesTask = null;
        }
    }

}
