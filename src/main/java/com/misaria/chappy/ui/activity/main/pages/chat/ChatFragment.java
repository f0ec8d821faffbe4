/*
 * Shows one conversation's messages in a reverse-laid-out list and lets the user type text, insert
 * emoji, attach media, share a contact and send, with menu actions for blocking, muting, clearing,
 * deleting, recalling and forwarding messages. onCreate reads the conversation id and optional
 * topic from the arguments, loads the conversation user and builds the adapter, then loadValues
 * runs a loadValuesTask whose onPostExecute requeries the messages and refreshes the toolbar title
 * and the send footer. While the fragment is resumed, an EventBusSubscriber registered in onResume
 * and unregistered in onPause refreshes the list or the toolbar on message and contact events for
 * this conversation. ListItemInteractionListener switches the shared options menu between its
 * normal and message-selection states, and a layout listener measures the soft keyboard so the
 * emoji grid can take the same height.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageAck;
import com.misaria.chappy.database.DB_MessageAckDao;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_Topic;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserJIDDao;
import com.misaria.chappy.exmpp.pktsenders.MyChatMessageSender;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.service.MediaDownloadService;
import com.misaria.chappy.service.MessageService;
import com.misaria.chappy.tasks.DownloadImageTask;
import com.misaria.chappy.ui.activity.chat.ChatMediaGalleryActivity;
import com.misaria.chappy.ui.activity.chat.OnListFragmentInteractionListener;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.ui.adaptors.MyChatRecyclerViewAdapter;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DB_USER_CONTACT_TYPE;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.DbUserFlagsDecoder;
import com.misaria.pub.R;
import com.rockerhieu.emojicon.PublicEmojiAdapter;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.People;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class ChatFragment extends MyFragmentParent  {
    /**
     * Receives row taps and selection changes from the adapter; it switches mMenu between normal
     * and selection mode.
     */
    private OnListFragmentInteractionListener mListItemListener = new ListItemInteractionListener();
    /**
     * One instance is kept so that the register call in onResume and the unregister calls in
     * onPause and in onResume's onPostExecute all refer to the same subscriber.
     */
    private EventBusSubscriber myEventBusSubscriber = new EventBusSubscriber();
    /**
     * Fetched when the fragment is constructed; sendMessageToServer and the NEW_MESSAGE handler
     * fetch it again if it is null.
     */
    private DB_MessageDao mDBMessageDao = DBHelper.getDaoSession().getDB_MessageDao();

    /**
     * Built in onCreate, or in onStart if still null; it owns the shown messages, the
     * selectedMessages list and the deleteMsgFromReceiverFlag read by the menu code.
     */
    private MyChatRecyclerViewAdapter mRecycleViewAdaptor;
    private Menu mMenu;
    /**
     * The conversation user's user_id string; CONTACT_CONNECTION and CONTACT_UPDATED events are
     * matched against it through their topic field.
     */
    private String mConversationUserId = null;
    /**
     * Stays -1 when no "cid" argument is present, which makes onCreate leave the page; otherwise
     * it is compared with each event's conversationId.
     */
    private long mConversationId = -1;
    /**
     * Loaded by primary key from the cid in onCreate and replaced on CONTACT_UPDATED; when null,
     * onStart and onResume navigate to the conversations page.
     */
    private DB_User mConversationUser = null;
    private View footer_section_view;
    private View rootView;
    /**
     * The listener most recently installed by setSizeForSoftKeyboard, kept so the next call can
     * remove it before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener;
    private ProgressDialog mProgressBar;
    /**
     * The pending load task, or null when none is running; loadValues starts an unforced load only
     * when this is null, and the task resets it when it finishes or is cancelled.
     */
    private loadValuesTask mloadValuesTask;
    /**
     * Loaded only when the topic id is above 0; while it is null the send footer stays hidden, so
     * no text can be typed or sent.
     */
    private DB_Topic mTopic;
    /**
     * Read from the "topic_id" argument, 0 when absent; it is passed on with every navigation to
     * the attach-media and share-contact pages.
     */
    private Long mTopicId;
    private GridView mEmotionsGridView;
    /**
     * True while the emoji grid is shown in place of the keyboard; goBackPressed closes the grid
     * first instead of leaving the page.
     */
    private boolean mEmotionsShowing = false;
    private ImageButton chat_msg_button_start_typing;
    private ImageButton chat_msg_button_show_emos;
    /**
     * The extra button row is hidden at creation and again whenever typing starts or the emoji
     * grid opens.
     */
    private View chat_msg_button_layer;
    private boolean mUseSystemDefault = false;
    /**
     * Set only when the "command" argument equals "sharedText"; onCreateView puts it into the edit
     * text and focuses it.
     */
    private String mSharedText;
    /**
     * Pixel height given to the emoji grid until the keyboard listener measures a difference
     * larger than 100 pixels.
     */
    private int keyBoardHeight = 250;
    private static final String TAG = "ChatFragment";


    /**
     * The arguments are read in onCreate: "cid" is required, while "topic_id", "command" and
     * "sharedText" are optional.
     */
    public static ChatFragment newInstance(Bundle args) {
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tags the instance with FRAGMENT_ENUM.CHAT before any lifecycle call runs.
     */
    public ChatFragment() {
        this.fragment_enum= FRAGMENT_ENUM.CHAT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        Log.d(TAG, "onCreate: extras is null ->" + (extras == null));
        if (extras != null) {
            // A missing "cid" leaves the default -1 in place, which the next check treats as no
            // conversation.
            mConversationId = extras.getLong("cid", -1);
        }
        // no conversation id found, so go back
        if (mConversationId == -1) {
            // Without a conversation id there is nothing to show, so navigation away starts here
            // and none of the fields below are set.
            goBackPressed();
        } else {
            // The conversation id is the user row's primary key, so the user is loaded directly by
            // it.
            mConversationUser = DBHelper.getDaoSession().getDB_UserDao().load(mConversationId);
            if (mConversationUser == null || getMainActivity() == null) {
                goToConversations();
            } else {
                // find topic if present
                mTopicId=extras.getLong("topic_id", 0);
                Log.d(TAG, "onCreate: mTopicId->" + mTopicId);
                if(mTopicId>0){
                    mTopic= DBHelper.getDaoSession().getDB_TopicDao().load(mTopicId);
                }
                if(extras!=null){
                    // Defaults to the empty string, so the comparison below is false when no
                    // command was passed.
                    String mCommand=extras.getString("command","");
                    if("sharedText".equals(mCommand)){
                        mSharedText=extras.getString("sharedText");
                    }
                }
                mConversationUserId = mConversationUser.getUser_id();
                // The adapter is built before onCreateView so the view can attach it straight
                // away; it receives the topic id to scope the messages it shows.
                mRecycleViewAdaptor  = new MyChatRecyclerViewAdapter(getMainActivity(), mListItemListener, mConversationUser,mTopicId);
                // Forced run that also requeries the messages; have2run true starts the task even
                // if another is pending.
                loadValues(true,true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        // Kept for the keyboard layout listener and for the pre-API-17 screen-height fallback.
        this.rootView=view;

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // customize toolbar
        mListener.setNavigationIcon(android.R.drawable.ic_menu_revert);

        // Set the adapter
        RecyclerView chatRecycleView = (RecyclerView)view.findViewById(R.id.chat_list);
        final LinearLayoutManager  layout = new LinearLayoutManager(getMainActivity());
        // Reverse layout places adapter position 0 at the bottom of the list, with later positions
        // stacking upward.
        layout.setReverseLayout(true);
        chatRecycleView.setLayoutManager(layout);
        chatRecycleView.setAdapter(mRecycleViewAdaptor);
        // set up send msg buttons
        footer_section_view=view.findViewById(R.id.footer_section);
        // Users who cannot send, or a chat without a topic, get no input footer; the null check
        // covers the case where onCreate navigated away without loading a user.
        if(mConversationUser!=null && (!mConversationUser.getCansend() || mTopic==null)){
            footer_section_view.setVisibility(View.GONE);
        }
        mMessage2SendEditText = (EmojiconEditText)view.findViewById(R.id.chat_msg);

        // Sending reads and clears the edit text in sendMessageToServer.
        ImageButton sendButton = (ImageButton)view.findViewById(R.id.send_msg_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToServer();
            }
        });

        chat_msg_button_start_typing=(ImageButton)view.findViewById(R.id.chat_msg_button_start_typing);
        chat_msg_button_show_emos=(ImageButton)view.findViewById(R.id.chat_msg_button_show_emos);
        // The typing button starts hidden and only appears once the emoji grid replaces the
        // keyboard.
        chat_msg_button_start_typing.setVisibility(View.GONE);
        chat_msg_button_start_typing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the extra button row and focuses the edit text; the focus listener then
                // hides the emoji grid and opens the keyboard.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chat_msg_button_layer.setVisibility(View.GONE);
                        mMessage2SendEditText.requestFocus();
                    }
                });
            }
        });

        chat_msg_button_show_emos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is set before setEmojiconFragment because that method reads it
                        // to decide whether to show the grid; the buttons then swap so the typing
                        // button replaces the emoji button.
                        mEmotionsShowing=true;
                        setEmojiconFragment();
                        chat_msg_button_layer.setVisibility(View.GONE);
                        chat_msg_button_start_typing.setVisibility(View.VISIBLE);
                        chat_msg_button_show_emos.setVisibility(View.GONE);
                    }
                });
            }
        });

        ImageButton chat_msg_button_open_camera=view.findViewById(R.id.chat_msg_button_open_camera);
        chat_msg_button_open_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same target page as the gallery button, with the extra "take_camera_photo" flag
                // set to true.
                Bundle bundle=new Bundle();
                bundle.putLong("cid",mConversationId);
                bundle.putLong("topic_id",mTopicId);
                bundle.putBoolean("take_camera_photo",true);
                mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_ATTACH_MEDIA,bundle,false);
            }
        });
        ImageButton chat_msg_button_open_gallery=view.findViewById(R.id.chat_msg_button_open_gallery);
        chat_msg_button_open_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes only the conversation and topic ids, so the attach-media page opens
                // without the camera flag.
                Bundle bundle=new Bundle();
                bundle.putLong("cid",mConversationId);
                bundle.putLong("topic_id",mTopicId);
                mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_ATTACH_MEDIA,bundle,false);
            }
        });


        ImageButton chat_msg_button_share_contact=view.findViewById(R.id.chat_msg_button_share_contact);
        chat_msg_button_share_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the contact-sharing page for this conversation and topic.
                Bundle bundle=new Bundle();
                bundle.putLong("cid",mConversationId);
                bundle.putLong("topic_id",mTopicId);
                mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_SHARE_CONTACT,bundle,false);
            }
        });


        chat_msg_button_layer=view.findViewById(R.id.chat_msg_button_layer);
        chat_msg_button_layer.setVisibility(View.GONE);

        // Only gaining focus is handled; losing focus leaves the grid and buttons as they are.
        mMessage2SendEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: mMessage2SendEditText->"+hasFocus);
                if(hasFocus){
                    // Clearing the flag before setEmojiconFragment makes it hide the grid, so the
                    // keyboard and grid never show together.
                    mEmotionsShowing=false;
                    setEmojiconFragment();
                    // hide and show elements
                    chat_msg_button_show_emos.setVisibility(View.VISIBLE);
                    chat_msg_button_start_typing.setVisibility(View.GONE);
                    // show keyboard
                    try {
                        // Opens the keyboard and installs a fresh layout listener that measures
                        // its height; any exception here, such as one from a missing activity, is
                        // printed and the button row is still hidden below.
                        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mMessage2SendEditText, InputMethodManager.SHOW_IMPLICIT);
                        setSizeForSoftKeyboard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    chat_msg_button_layer.setVisibility(View.GONE);
                }
            }
        });

        // set up emoticons
        mEmotionsGridView = (GridView)view.findViewById(R.id.emotions_gridView);
        // The grid offers the People emoji set; mUseSystemDefault is false here.
        mEmotionsGridView.setAdapter(new PublicEmojiAdapter(getMainActivity(), People.DATA,mUseSystemDefault));
        mEmotionsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The emoji is read from the clicked position first, then inserted into the edit
                // text on the UI thread.
                final Emojicon selectEmo =(Emojicon) parent.getItemAtPosition(position);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onEmojiconClicked(selectEmo);
                    }
                });
            }
        });

        // check if the shared text has been set or not. and then add
        if(mSharedText!=null && mSharedText.length()>0){
            mMessage2SendEditText.setText(mSharedText);
            mMessage2SendEditText.requestFocus();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated: ");
        // Title, subtitle and logo need the listener and a loaded user; this is skipped when
        // onCreate found no user.
        if (mConversationUser != null)
            setUserOnlineStatusData();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu: ");
        // Clears earlier items so repeated calls do not stack a second copy of the chat menu.
        menu.clear();
        inflater.inflate(R.menu.menu_chat,menu);
        // Kept so the selection-mode code and the mute toggle can change items later.
        mMenu=menu;
        // determine if all of the menu needs to be shown
        menu.findItem(R.id.menu_add_media).setVisible(false);
        // if can send then a add media button
        if(mConversationUser.getCansend()){
            menu.findItem(R.id.menu_add_media).setVisible(true);
        }
        // Blocking is offered only for one-to-one chats, and deleting the contact only when that
        // user has an empty mobile number.
        if (!mConversationUser.getIs_group()) {
            menu.findItem(R.id.menu_block).setVisible(true);
            if (mConversationUser.getMobile().isEmpty()) {
                menu.findItem(R.id.chat_menu_delete_contact).setVisible(true);
            }
        }

        // The decoder reads the user's flags; the title offers the opposite of the current mute
        // state, e.g. a muted user shows "Unmute".
        DbUserFlagsDecoder dbUserFlagsDecoder = new DbUserFlagsDecoder(mConversationUser);
        Log.d(TAG, "onCreateOptionsMenu: dbUserFlagsDecoder.is_mute()->"+dbUserFlagsDecoder.is_mute());
        menu.findItem(R.id.menu_mute).setVisible(true);
        Log.d(TAG, "onCreateOptionsMenu: dbUserFlagsDecoder.getFlags()->"+dbUserFlagsDecoder.getFlags());
        Log.d(TAG, "onCreateOptionsMenu: dbUserFlagsDecoder.is_mute()->"+dbUserFlagsDecoder.is_mute());
        if (dbUserFlagsDecoder.is_mute()) {
            menu.findItem(R.id.menu_mute).setTitle("Unmute");
        } else {
            menu.findItem(R.id.menu_mute).setTitle("Mute");
        }


        // Clear and view-profile are always visible in the normal menu.
        menu.findItem(R.id.menu_clear_chat).setVisible(true);
        menu.findItem(R.id.menu_chat_view_profile).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: "+item.getTitle());
        int id = item.getItemId();

        // The toolbar's up button leaves for the conversation list rather than the topics page.
        if (id == android.R.id.home) {
            goToConversations();
            return true;
        }
        if (id == R.id.menu_chat_share_contact) {
            Bundle extras=new Bundle();
            extras.putLong("cid",mConversationId);
            extras.putLong("topic_id",mTopicId);
            mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_SHARE_CONTACT,extras,false);
            return true;
        }
        else if (id == R.id.menu_chat_view_profile) {
            goToProfile(mConversationId,false);
            return true;
        }
        else if(id == R.id.menu_add_media){
            Log.d(TAG, "onOptionsItemSelected: menu_add_media->");
            // Passes this fragment's own arguments, so cid, topic_id and any other keys reach the
            // attach-media page unchanged.
            mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_ATTACH_MEDIA,getArguments(),false);
            return true;
        }
        else if(id == R.id.menu_info_message){
            Log.d(TAG, "onOptionsItemSelected: menu_add_media->");
            // Shows details for the first selected message only, identified by its database id
            // under "mid".
            DB_Message dbMessage=mRecycleViewAdaptor.selectedMessages.get(0);
            Bundle bundle=new Bundle();
            bundle.putLong("mid",dbMessage.getId());
            mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_MSG_INFO,bundle,false);
            return true;
        }
        else if(id == R.id.menu_undosend_message){
            String alert_msg="Are you sure you want to recall your message ?";
            AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                    .setTitle("Recall")
                    .setMessage(alert_msg)
                    .setIcon(android.R.drawable.ic_delete)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Recalls the first selected message: the selection is cleared,
                                // the row is marked reverted and needing push, saved, and a revert
                                // is sent to the conversation user; any failure is only logged.
                                DB_Message dbMessage = mRecycleViewAdaptor.selectedMessages.get(0);
                                mRecycleViewAdaptor.unselectAllMessages();
                                dbMessage.setReverted(true);
                                dbMessage.setNeeds_push(true);
                                dbMessage.update();
                                MyChatMessageSender.revertMessage(dbMessage,mConversationUser);
                                // update UI
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Redraws the list so the recalled row shows its new
                                        // state.
                                        mRecycleViewAdaptor.notifyDataSetChanged();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "onOptionsItemSelected: e.getMessage()->"+e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).create();

            // The dialog is built here and shown on the UI thread; the item counts as handled
            // whether or not the user confirms.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
            return true;
        }
        else if(id == R.id.menu_delete_message){
            String alert_msg="Are you sure you want to delete from your mobile?";
            AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                    .setTitle("Delete")
                    .setMessage(alert_msg)
                    .setIcon(android.R.drawable.ic_menu_delete)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Each selected message is deleted from the local database only;
                                // afterwards the selection is cleared, the list requeried, and a
                                // forced load refreshes the header and footer.
                                for(DB_Message dbMessage:mRecycleViewAdaptor.selectedMessages){
                                    dbMessage.delete();
                                }
                                mRecycleViewAdaptor.unselectAllMessages();
                                mRecycleViewAdaptor.reloadMessages();
                                loadValues(false,true);
                            } catch (Exception e) {
                                Log.e(TAG, "onOptionsItemSelected: e.getMessage()->"+e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).create();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
            return true;
        }
        else if(id == R.id.menu_frwd_message){
            // The array is sized to the selection and filled in its order, e.g. three selected
            // messages give three ids at indexes 0 to 2.
            long[] messageIds=new long[mRecycleViewAdaptor.selectedMessages.size()];
            int i=0;
            Log.d(TAG, "onOptionsItemSelected: mRecycleViewAdaptor.selectedMessages.size()->"+mRecycleViewAdaptor.selectedMessages.size());
            for(DB_Message dbMessage: mRecycleViewAdaptor.selectedMessages){
                messageIds[i++]=dbMessage.getId();
            }
            Bundle bundle=new Bundle();
            // The conversations page receives the ids with the MSG_FORWARD command, plus cid and
            // back_to CHAT to return here.
            bundle.putString("command","MSG_FORWARD");
            bundle.putLongArray("message_ids",messageIds);
            bundle.putLong("cid",mConversationId);
            bundle.putString("back_to",FRAGMENT_ENUM.CHAT.name());
            mListener.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS,bundle,false);
            return true;
        }


        // This and the following branches do not return early, so after queuing their dialog
        // control reaches super.onOptionsItemSelected at the end.
        if(id==R.id.menu_block){
            // mark the user to be blocked
            AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                    .setTitle("Block")
                    .setMessage("Do you really want to block?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The user is flagged blocked and hidden from the main list, saved,
                            // and the cached visible-user list reloaded before leaving.
                            mConversationUser.setBlocked(true);
                            mConversationUser.setShow_in_main_list(false);
                            mConversationUser.update();
                            APP_CACHE.reloadVisibleConversationUsers();
                            goToConversations();
                        }})
                    .setNegativeButton(android.R.string.no, null).create();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });

        }

        if(id==R.id.menu_clear_chat){

            AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                    .setTitle("Clear")
                    .setMessage("Do you really want to clear chat history?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // delete the message acks and the messages of this conversation
                            DBHelper.getDaoSession().getDB_MessageAckDao().queryBuilder().where(DB_MessageAckDao.Properties.Cid.eq(mConversationUser.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                            DBHelper.getDaoSession().getDB_MessageDao().queryBuilder().where(DB_MessageDao.Properties.Cid.eq(mConversationUser.getId())).buildDelete().executeDeleteWithoutDetachingEntities();

                            // The adapter's in-memory list is emptied and requeried before a
                            // forced load refreshes the header and footer.
                            mRecycleViewAdaptor.clearAllMessages();
                            mRecycleViewAdaptor.reloadMessages();
                            loadValues(false,true);
                        }})
                    .setNegativeButton(android.R.string.no, null).create();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });

        }

        if(id==R.id.chat_menu_delete_contact){
            AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                    .setTitle("Block")
                    .setMessage("Do you really want to remove contact and delete all these messages?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Removes the user's JID rows by user_id, then the acks, messages and
                            // finally the user row itself, before refreshing the cache and leaving
                            // the page.
                            DBHelper.getDaoSession().getDB_UserJIDDao().queryBuilder().where(DB_UserJIDDao.Properties.User_jid.eq(mConversationUser.getUser_id())).buildDelete().executeDeleteWithoutDetachingEntities();

                            // delete the message acks and the messages of this conversation
                            DBHelper.getDaoSession().getDB_MessageAckDao().queryBuilder().where(DB_MessageAckDao.Properties.Cid.eq(mConversationUser.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                            DBHelper.getDaoSession().getDB_MessageDao().queryBuilder().where(DB_MessageDao.Properties.Cid.eq(mConversationUser.getId())).buildDelete().executeDeleteWithoutDetachingEntities();

                            mConversationUser.delete();

                            APP_CACHE.reloadVisibleConversationUsers();
                            goToConversations();

                        }})
                    .setNegativeButton(android.R.string.no, null).create();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });

        }

        if(id==R.id.menu_mute){
            // depending on the status either set the title to Mute or Unmute
            DbUserFlagsDecoder dbUserFlagsDecoder = new DbUserFlagsDecoder(mConversationUser);
            if (dbUserFlagsDecoder.is_mute()) {
                dbUserFlagsDecoder.unset_mute();
                mMenu.findItem(R.id.menu_mute).setTitle("Mute");
            } else {
                dbUserFlagsDecoder.set_mute();
                mMenu.findItem(R.id.menu_mute).setTitle("UnMute");
            }

            // The changed flags are copied back to the user and saved.
            mConversationUser.setFlags(dbUserFlagsDecoder.getFlags());
            mConversationUser.update();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inserts the emoji into the message edit text through the emoji library's helper; the grid's
     * item click calls this on the UI thread.
     */
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(mMessage2SendEditText, emojicon);
    }

    /**
     * Removes the character before the cursor in the message edit text through the same library.
     */
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(mMessage2SendEditText);
    }

    @Override
    public void goBackPressed() {
        // While the emoji grid is open, back only closes it and restores the emoji button, staying
        // on this page.
        if(mEmotionsShowing){
            Log.v(TAG, "goBackPressed: mEmotionsShowing->"+mEmotionsShowing);
            chat_msg_button_show_emos.setVisibility(View.GONE);
            chat_msg_button_start_typing.setVisibility(View.VISIBLE);
            mEmotionsShowing=false;
            setEmojiconFragment();
        }else{
            // The keyboard is hidden first; a missing activity or focused view is tolerated and
            // only logged.
            try {
                View currentView = getMainActivity().getCurrentFocus();
                if (currentView != null) {
                    InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.w(TAG, "goBackPressed: e.getMessage()->" + e.getMessage());
            }
            Log.d(TAG, "goBackPressed: mTopicId->"+mTopicId);
            // go back to the topics of this conversation
            Bundle bundle=new Bundle();
            // Returns to the topics page of this conversation, passing its user id as cid.
            bundle.putLong("cid", mConversationUser.getId());
            mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_TOPICS,bundle,true);
        }
    }

    private void setUserData() {
        // Only logs whether a user is loaded, then refreshes the toolbar.
        Log.d(TAG, "onCreate: userid->" + (mConversationUser == null));
        setUserOnlineStatusData();
    }

    private void setUserOnlineStatusData() {

        // With no listener attached nothing is updated.
        if (mListener != null) {
            // The subtitle is reset first, then set to the topic name for a channel with a topic,
            // otherwise to "online" when the user is online, otherwise left empty.
            mListener.setMainTitle(mConversationUser.getDisplay_name());
            mListener.setMainSubtitle("");
            // check if this is a group or topics and then set this value
            if(DB_USER_CONTACT_TYPE.CHANNEL.name().equals(mConversationUser.getContact_type()) && mTopic!=null){
                mListener.setMainSubtitle(mTopic.getName());
            }
            else if (DBHelper.isDbUserOnline(mConversationUser)) {
                mListener.setMainSubtitle("online");
            }

            // activate user picture
            String thumbnail = mConversationUser.getThumbnail();
            // The logo is cleared first so a user without a thumbnail does not keep the previous
            // image.
            mListener.setToobarLogo(0);
            if (thumbnail != null && !thumbnail.isEmpty()) {
                mListener.setToobarLogo(thumbnail);
            }

        }
    }

    private void sendMessageToServer() {
        // The text is read and the field cleared even when the text is empty.
        final String message2send = mMessage2SendEditText.getText().toString();
        mMessage2SendEditText.setText("");
        if (mDBMessageDao == null) {
            mDBMessageDao = DBHelper.getDaoSession().getDB_MessageDao();
        }

        // Empty input sends nothing and plays no sound.
        if (!message2send.isEmpty()) {
            // send the message
            Log.d(TAG, "sendMessageToServer: ->" + message2send);
            // The sender returns the stored message, which is then appended to the list on the UI
            // thread.
            final DB_Message dbMessage = MyChatMessageSender.sendTxtMessage(getMainActivity(), mConversationUser, message2send,mTopicId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecycleViewAdaptor.addToMessage(dbMessage);
                }
            });
            try {
                // Plays the default notification sound as send feedback; any failure is printed
                // and does not undo the send.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getMainActivity().getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendSeenAck() {
        // Runs off the main thread because it updates the user and several database rows and may
        // start a service per ack.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "sendSeenAck: ");

                // Opening the chat resets the user's unseen counter to 0.
                mConversationUser.setUnseen_count(0);
                mConversationUser.update();

                // Selects this conversation's acks whose seen flag is false.
                List<DB_MessageAck> messageAcks2Send = DBHelper.getDaoSession().getDB_MessageAckDao().queryBuilder().where(DB_MessageAckDao.Properties.Cid.eq(mConversationId), DB_MessageAckDao.Properties.Seen.eq(false)).list();
                // firstly set the seen status as true and then use seen status as when sending
                for (DB_MessageAck messageAck2Send : messageAcks2Send) {
                    messageAck2Send.setSeen(true);
                    DBHelper.getDaoSession().getDB_MessageAckDao().update(messageAck2Send);
                }
                // All acks are saved as seen before any service call, so the service reads the
                // seen state when sending.
                for (DB_MessageAck messageAck2Send : messageAcks2Send) {
                    Log.d(TAG, "sendSeenAck: messageAcks2Send->" + messageAck2Send.getDelieveryAck() + " " + messageAck2Send.getSeen() + " " + messageAck2Send.getSeenAck());
                    // also update the message as seen if the receiver has seen
                    Long dbMessageId = messageAck2Send.getSelf_mid();
                    // A null or non-positive self_mid means no local message is linked, so only
                    // the ack is sent.
                    if (dbMessageId != null && dbMessageId > 0) {
                        DB_Message dbMessage = DBHelper.getDaoSession().getDB_MessageDao().load(dbMessageId);
                        dbMessage.setReceiver_seen(true);
                        dbMessage.update();
                    }

                    // When the fragment is detached, no service is started for this ack.
                    if (getMainActivity() != null) {
                        Intent messageIntentService = new Intent(getMainActivity(), MessageService.class);
                        messageIntentService.setAction("send_message_ack");
                        // MessageService receives the ack row id and the ack2 type under the
                        // "send_message_ack" action.
                        messageIntentService.putExtra("ack_id", messageAck2Send.getId());
                        messageIntentService.putExtra("ack_type", MessageActionHandler.MSG_TYPE.ack2.name());
                        getMainActivity().startService(messageIntentService);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // Without a loaded user the page leaves at once.
        if (mConversationUser == null) {
            goToConversations();
        } else {
            // reload the items in the list
            if(mRecycleViewAdaptor==null) {
                mRecycleViewAdaptor  = new MyChatRecyclerViewAdapter(getMainActivity(), mListItemListener, mConversationUser,mTopicId);
            }
            // Unforced, so it does nothing while a load is pending; e.g. on first start the forced
            // load from onCreate may still be running and no second task is started.
            loadValues(true,false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mConversationUser == null) {
            goToConversations();
        } else {
            // Without an activity, the chat is reopened for the same user and topic.
            if(getMainActivity()==null){
                goToChat(mConversationUser,mTopicId,false);
            }
            // register for event bus messages
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.d(TAG, "onResume: register myEventBusSubscriber");
                    // unregister first if already registered, then register again
                    if (EventBus.getDefault().isRegistered(myEventBusSubscriber)) {
                        EventBus.getDefault().unregister(myEventBusSubscriber);
                    }
                    EventBus.getDefault().register(myEventBusSubscriber);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Paused before this ran: onPause's unregister came first, so it is undone
                    // here, on the main thread.
                    if (!isResumed()) {
                        EventBus.getDefault().unregister(myEventBusSubscriber);
                    }
                }
            }.execute();
            // mark the messages of this conversation as seen
            sendSeenAck();
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // inner class to subscribe to changes in events for the activity
    public class EventBusSubscriber {
        /**
         * EventBus calls this for each posted MyEventBusMessage; UI changes are posted with
         * runOnUiThread since the delivering thread is not assumed to be the main thread.
         */
        public void onEvent(MyEventBusMessage eventBusMessage) {
            Log.v(TAG, "onEvent: " + eventBusMessage.type.name() + "  " + mConversationId + "_" + eventBusMessage.conversationId + "--->" + (mConversationId == eventBusMessage.conversationId));
            switch (eventBusMessage.type) {
                case MESSAGE_SEND:
                case MESSAGE_DELIVERED:
                case MESSAGE_SEEN:
                case MESSAGE_REVERTED:
                case MESSAGE_REVERTED_RECEIVED:

                    // Status changes only redraw the list when they belong to this conversation.
                    if (eventBusMessage.conversationId == mConversationId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecycleViewAdaptor.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                case TOOLBAR_CLICKED:
                    // Toolbar taps are forwarded whatever the conversation id.
                    toolbarClicked();
                    break;
                case NEW_MESSAGE:
                    // check if this is the same one
                    Log.v(TAG, "onEvent: NEW_MESSAGE eventBusMessage.conversationId ->" + eventBusMessage.conversationId + "   mConversationId->" + mConversationId);
                    // A new message for this conversation is loaded by id, appended to the list,
                    // and immediately acknowledged as seen.
                    if (eventBusMessage.conversationId == mConversationId) {
                        // append the new message to the adapter task
                        if (mDBMessageDao == null) {
                            mDBMessageDao = DBHelper.getDaoSession().getDB_MessageDao();
                        }
                        final DB_Message dbMessage = mDBMessageDao.load(eventBusMessage.messageId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecycleViewAdaptor.addToMessage(dbMessage);
                            }
                        });
                        // mark the new message as seen
                        sendSeenAck();
                    }

                    break;
                case MESSAGE_MEDIA_DOWNLOADED:
                    // A finished download redraws the list so the row can show the downloaded
                    // media.
                    if (eventBusMessage.conversationId == mConversationId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecycleViewAdaptor.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                case RELOAD_CHAT_MESSAGE:
                case MESSAGE_DELETED:
                    if (eventBusMessage.conversationId == mConversationId) {
                        // The messages are requeried on the main thread together with the list's
                        // refresh. loadValues then only refreshes the header, without a second
                        // requery, and is skipped while a load is pending.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecycleViewAdaptor.reloadMessages();
                                mRecycleViewAdaptor.notifyDataSetChanged();
                            }
                        });
                        loadValues(false,false);
                    }
                    break;

                case CONTACT_CONNECTION:
                    // Refreshes the toolbar when the event names this user, or when its topic is
                    // "ALL".
                    if (mConversationUserId.equals(eventBusMessage.topic) || "ALL".equals(eventBusMessage.topic)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUserOnlineStatusData();
                            }
                        });
                    }
                    break;

                case CONTACT_UPDATED:
                    // since this only updates the conversation having an update
                    if (mConversationUserId.equals(eventBusMessage.topic) ) {
                        // update user and it's new value
                        mConversationUser = DatabaseUtil.instance.get_DB_User(mConversationUserId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUserOnlineStatusData();
                            }
                        });
                    }
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    private void loadValues(boolean reQueryMessages,boolean have2run) {
        // have2run forces a new task; otherwise a task starts only when none is pending, e.g. the
        // event handler's loadValues(false,false) is skipped while a load is running.
        Log.d(TAG, "loadValues: mloadValuesTask is null->" + (mloadValuesTask == null));
        if (have2run || mloadValuesTask == null) {
            mloadValuesTask = new loadValuesTask(reQueryMessages);
            mloadValuesTask.execute();
        }
    }

    // loads the conversation messages in the background
    class loadValuesTask extends AsyncTask<Void, Void, Boolean> {
        private final boolean reQueryMessages;

        public loadValuesTask(boolean reQueryMessages) {
            this.reQueryMessages=reQueryMessages;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The adapter's user is refreshed on the background thread. Its messages are
            // requeried in onPostExecute on the main thread, right before notifyDataSetChanged,
            // so the list never sees them change in between.
            mRecycleViewAdaptor.setConversationUser(mConversationUser);
            // Always true, so onPostExecute always applies the refresh.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                // Only loads started with reQueryMessages true reread the messages; the others
                // just redraw with the current list.
                if(reQueryMessages) {
                    mRecycleViewAdaptor.reloadMessages();
                }
                setUserOnlineStatusData();
                Log.d(TAG, "loadValues: mConversationUser.getDisplay_name()->" + mConversationUser.getDisplay_name());
                mRecycleViewAdaptor.notifyDataSetChanged();
                Log.d(TAG, "onPostExecute: mConversationUser.getCansend()->"+mConversationUser.getCansend());

                // Shown first and hidden again by the same rule as onCreateView, so the footer
                // follows the current user after an update.
                footer_section_view.setVisibility(View.VISIBLE);
                if(mConversationUser!=null && (!mConversationUser.getCansend() || mTopic==null)){
                    footer_section_view.setVisibility(View.GONE);
                }

            }

            // Clearing the handle lets the next unforced loadValues start a task.
            mloadValuesTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task also clears the handle, so loads are not blocked afterwards.
            mloadValuesTask = null;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            mloadValuesTask = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: unregister myEventBusSubscriber");
        // Stops event delivery while the fragment is not in the foreground.
        EventBus.getDefault().unregister(myEventBusSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRecycleViewAdaptor != null) {
            // Closes the adapter's query while the page is stopped; onStart recreates the adapter
            // if it is null and calls loadValues.
            mRecycleViewAdaptor.closeQuery();
        }
    }




    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // inner class to handle interactions with the chat list items
    class ListItemInteractionListener implements OnListFragmentInteractionListener{
        @Override
        public void onListFragmentInteraction(final DB_Message dbMessage, final int pressType, final boolean messageSelected) {

            Log.d(TAG, "onListFragmentInteraction: messageSelected->"+messageSelected);
            if(!messageSelected) {
                Log.d(TAG, "onListFragmentInteraction: " + dbMessage.getSender_id());
                if (dbMessage.getMedia_url() != null) {
                    File mediaFile = new File(dbMessage.getMedia_url());
                    // A media_url pointing to a missing file leads to no action.
                    if (mediaFile.exists()) {
                        Intent detailIntent = new Intent(getMainActivity().getApplicationContext(), ChatMediaGalleryActivity.class);
                        detailIntent.putExtra("cid", dbMessage.getCid());
                        detailIntent.putExtra("mid", dbMessage.getId());
                        startActivity(detailIntent);
                        getMainActivity().finish();
                    }
                } else if (dbMessage.getRemote_resource() != null) {
                    Log.d(TAG, "onListFragmentInteraction: found remote resource, starting download of service");
                    // The shared map records messages being downloaded by id, so a message already
                    // present there is not queued again.
                    if (!DownloadImageTask.currentlyDownloadingMessageIdStatus.containsKey(dbMessage.getId()) && getMainActivity() != null) {
                        Intent mediaDownloadService = new Intent(getMainActivity().getApplicationContext(), MediaDownloadService.class);
                        mediaDownloadService.setAction("download_image");
                        mediaDownloadService.putExtra("shouldDownload", true);
                        mediaDownloadService.putExtra("message_id", dbMessage.getId());
                        // Progress 0.0 is recorded before the service starts, so a second tap sees
                        // the entry and does not start another download.
                        DownloadImageTask.currentlyDownloadingMessageIdStatus.put(dbMessage.getId(), 0.0);
                        getMainActivity().startService(mediaDownloadService);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Redraws the list so the row can show the download state.
                            mRecycleViewAdaptor.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void messageSelected(boolean messageSelected) {

            Log.d(TAG, "messageSelected: messageSelected->"+messageSelected);
            Log.d(TAG, "messageSelected: mRecycleViewAdaptor.selectedMessages.size()"+mRecycleViewAdaptor.selectedMessages.size());
            // Entering selection shows the count as title, e.g. three selected messages give "3",
            // and swaps the normal items for delete and forward.
            if(messageSelected) {
                // show count in toolbar
                mListener.setMainTitle(""+mRecycleViewAdaptor.selectedMessages.size());
                mListener.setMainSubtitle("");
                // enable the FORWARD and DELETE mode
                mMenu.findItem(R.id.menu_delete_message).setVisible(true);
                mMenu.findItem(R.id.menu_frwd_message).setVisible(true);
                mMenu.findItem(R.id.menu_add_media).setVisible(false);
                // hide from the main menu
                mMenu.findItem(R.id.menu_block).setVisible(false);
                mMenu.findItem(R.id.menu_mute).setVisible(false);
                mMenu.findItem(R.id.chat_menu_delete_contact).setVisible(false);
                // show revert menu option
                deleteMsgFromReceiverFlagEvent();
            }else{
                // hide the DELETE mode
                mMenu.findItem(R.id.menu_delete_message).setVisible(false);
                mMenu.findItem(R.id.menu_frwd_message).setVisible(false);
                mMenu.findItem(R.id.menu_undosend_message).setVisible(false);
                mMenu.findItem(R.id.menu_info_message).setVisible(false);
                // As in onCreateOptionsMenu, media can be added only where the user can send.
                mMenu.findItem(R.id.menu_add_media).setVisible(mConversationUser.getCansend());
                // show again in the main menu
                if(!mConversationUser.getIs_group()) {
                    mMenu.findItem(R.id.menu_block).setVisible(true);

                    if (mConversationUser.getMobile().isEmpty()) {
                        mMenu.findItem(R.id.chat_menu_delete_contact).setVisible(true);
                    }
                }

                mMenu.findItem(R.id.menu_mute).setVisible(true);

                // Puts back the user's name, subtitle and logo in place of the selection count.
                setUserOnlineStatusData();

            }
        }

        @Override
        public void deleteMsgFromReceiverFlagEvent() {
            Log.d(TAG, "deleteMsgFromReceiverFlagEvent: mRecycleViewAdaptor.deleteMsgFromReceiverFlag->"+mRecycleViewAdaptor.deleteMsgFromReceiverFlag);
            // Recall is visible exactly when the adapter's flag is set; for group chats the info
            // item follows the same flag, and other chats leave it unchanged.
            mMenu.findItem(R.id.menu_undosend_message).setVisible(mRecycleViewAdaptor.deleteMsgFromReceiverFlag);
            // the message info option is only managed for group chat
            if(mConversationUser.getIs_group()){
                mMenu.findItem(R.id.menu_info_message).setVisible(mRecycleViewAdaptor.deleteMsgFromReceiverFlag);
            }
        }

        @Override
        public void goToTopic(Long topicId) {
            // Reopens the chat for the same user on the chosen topic.
            goToChat(mConversationUser,topicId,false);
        }

    }

    private void setEmojiconFragment() {
        // Showing the grid hides the keyboard, removes focus from the edit text, and gives the
        // grid the last measured keyboard height.
        if (mEmotionsShowing) {

            View currentView = getMainActivity().getCurrentFocus();
            if (currentView != null) {
                InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
            }

            Log.d(TAG, "run: mMessage2SendEditText.hasFocus->" + mMessage2SendEditText.hasFocus());
            // Clearing focus makes the next tap on the edit text a focus gain again, which fires
            // the focus listener that closes the grid.
            if (mMessage2SendEditText.hasFocus()) {
                mMessage2SendEditText.clearFocus();
            }


            Log.d(TAG, "setEmojiconFragment: keyBoardHeight->" + keyBoardHeight);
            // The grid is at least as tall as the keyboard last measured, or 250 pixels if none
            // was measured.
            mEmotionsGridView.setMinimumHeight(keyBoardHeight);
            mEmotionsGridView.setVisibility(View.VISIBLE);
            chat_msg_button_layer.setVisibility(View.GONE);

        } else {
            mEmotionsGridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void toolbarClicked() {
        // After the parent's handling, the profile page opens with cid, user_id and back_to CHAT
        // so it can return here.
        super.toolbarClicked();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle=new Bundle();
                bundle.putLong("cid",mConversationId);
                bundle.putString("user_id",mConversationUserId);
                bundle.putString("back_to", FRAGMENT_ENUM.CHAT.name());
                mListener.navigateToFragment(FRAGMENT_ENUM.PROFILE,bundle,false);
            }
        });
    }

    /**
     * Each call replaces the global layout listener of the previous call on the root view. Every
     * later layout pass recomputes keyBoardHeight, so the value tracks the most recent keyboard
     * size, not only the one seen on this focus.
     */
    public void setSizeForSoftKeyboard() {
        // The previous listener is removed so only one measures the keyboard at a time.
        if (mKeyboardLayoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                try {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = getUsableScreenHeight();
                    // Screen height minus the visible frame's height; e.g. on a 1920-pixel screen
                    // with a visible frame from 72 to 1100, 1920 - 1028 = 892 is the keyboard
                    // height, while a frame from 72 to 1920 gives 72 and leaves the stored height
                    // alone.
                    int heightDifference = screenHeight - (r.bottom - r.top);


                    Log.d(TAG, "onGlobalLayout: screenHeight->" + screenHeight);
                    Log.d(TAG, "onGlobalLayout: r.top->" + r.top + " " + r.bottom);
                    Log.d(TAG, "onGlobalLayout: heightDifference->" + heightDifference);

                    // r1 is only read for logging and does not affect the result.
                    Rect r1 = new Rect();
                    mMessage2SendEditText.getWindowVisibleDisplayFrame(r1);
                    Log.d(TAG, "onGlobalLayout: mMessage2SendEditText r1 ->" + r1.top + " " + r1.bottom);

                    // if more than 100 pixels, its probably a keyboard..
                    if (heightDifference > 100) {
                        keyBoardHeight = heightDifference;
                    }
                } catch (Exception e) {
                    // Any exception is swallowed, leaving keyBoardHeight as it was.
                    e.getMessage();
                }
            }
        });
    }

    private int getUsableScreenHeight() {
        // From API 17 the height comes from the default display's metrics; older versions fall
        // back to the root view's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getMainActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;

        } else {
            return rootView.getRootView().getHeight();
        }
    }
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
}
