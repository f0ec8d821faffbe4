/*
 * Shows one conversation's messages in a RecyclerView, optionally limited to a single topic, and
 * runs a multi-select mode over them. Rows come from two sources read back to back. Messages
 * pushed in memory through addToMessage come first, newest first. They are followed by a greenDAO
 * lazy list of stored rows, also ordered newest first by timestamp. The constructor builds both
 * queries and loads the lazy list, and reloadMessages swaps it for a fresh one. Each ViewHolder
 * styles its row as a meta, own or incoming bubble with ticks, thumbnail and topic tag, and marks
 * incoming messages seen in the database as they are bound; row clicks share selectedMessages and
 * the selection flags with the adapter and report changes to the listener.
 */
package com.misaria.chappy.ui.adaptors;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.tasks.DownloadImageTask;
import com.misaria.chappy.ui.activity.chat.OnListFragmentInteractionListener;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DB_USER_CONTACT_TYPE;
import com.misaria.pub.R;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyChatRecyclerViewAdapter extends RecyclerView.Adapter<MyChatRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "ChatRecylerAdap";
    public Activity context;
    /**
     * Messages picked in selection mode, shared by every holder: clicks add and remove entries,
     * setValues highlights rows found here, and unselectAllMessages empties it.
     */
    public List<DB_Message> selectedMessages = new ArrayList<>();
    /**
     * True while the selection allows deleting from the receiver: exactly one own message that has
     * not been reverted, or a long press that started on such a message.
     */
    public boolean deleteMsgFromReceiverFlag = false;
    public OnListFragmentInteractionListener mListener;
    public String mSenderDisplayName;
    public Boolean mCanSend;
    public boolean mIsGroup;
    public String mSelfName;
    /**
     * Stored rows from the active query, read lazily; they follow the in-memory messages in
     * adapter positions and are replaced and closed by reloadMessages.
     */
    private LazyList<DB_Message> mMessagesPrevious;
    /**
     * Messages added at runtime, newest at index 0; reloadMessages empties it whenever the lazy
     * list is reloaded.
     */
    private List<DB_Message> mMessages = new ArrayList<>();
    private DB_User mConversationUser;
    private DB_USER_CONTACT_TYPE mConversationUserContactType;
    /**
     * Whether selection mode is on; a long press toggles it, and a click that removes the last
     * selected message turns it off.
     */
    private boolean messageSelectedFlag = false;
    private final Long mTopicId;
    /**
     * All messages of the conversation, newest first; used when no topic id is given.
     */
    private final Query<DB_Message> mTopicQuery0;
    /**
     * Messages of the conversation within mTopicId only, newest first.
     */
    private final Query mTopicQuery;

    public MyChatRecyclerViewAdapter(Activity mContext,
                                     OnListFragmentInteractionListener listener,
                                     DB_User mConversationUser,
                                     Long topicId
    ) {
        mListener = listener;
        mIsGroup = false;
        mSenderDisplayName = null;
        this.mConversationUser = null;
        mCanSend = true;
        this.context = mContext;
        this.mSelfName = APP_CONFIG.getSelf().getDisplay_name();

        mTopicId = topicId;
        this.mConversationUser = mConversationUser;
        // Derives the group flag, sender display name and send permission from the user before any
        // row is bound.
        this.setConversationUser(mConversationUser);

        // Both queries are built once from the conversation user's id, so the user passed in must
        // be non-null or getId throws.
        mTopicQuery0 = DBHelper.getDaoSession().getDB_MessageDao()
                .queryBuilder()
                .where(DB_MessageDao.Properties.Cid.eq(this.mConversationUser.getId()))
                .orderDesc(DB_MessageDao.Properties.Timestamp)
                .build();

        mTopicQuery = DBHelper.getDaoSession().getDB_MessageDao()
                .queryBuilder()
                .where(
                    DB_MessageDao.Properties.Cid.eq(this.mConversationUser.getId()),
                    DB_MessageDao.Properties.Topic_id.eq(topicId)
                )
                .orderDesc(DB_MessageDao.Properties.Timestamp)
                .build();

        // valueOf throws for an unknown name and for null, so any such contact type falls back to
        // PERSONAL.
        try{
            mConversationUserContactType = DB_USER_CONTACT_TYPE.valueOf(mConversationUser.getContact_type());
        }catch(Exception e){
            mConversationUserContactType = DB_USER_CONTACT_TYPE.PERSONAL;
        }
        // Loads the first lazy list so getItemCount never sees a null mMessagesPrevious.
        reloadMessages();
    }

    /**
     * Group chats take the sender name from each message in setValues, so the adapter-wide name is
     * null for them; one-to-one chats show the other user's display name on every incoming bubble.
     */
    public void setConversationUser(DB_User conversationUser) {
        mConversationUser = conversationUser;
        mIsGroup = conversationUser.getIs_group();
        if (mIsGroup) {
            mSenderDisplayName = null;
        } else {
            mSenderDisplayName = mConversationUser.getDisplay_name();
        }
        mCanSend = mConversationUser.getCansend();

    }

    /**
     * Prepends m so it appears at position 0, ahead of every stored row; every later position
     * shifts by one, which is why all rows are rebound.
     */
    public void addToMessage(DB_Message m) {
        mMessages.add(0, m);
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Positions below the in-memory count map straight into mMessages; later ones are offset
        // into the lazy list, e.g. with 2 in-memory messages position 5 reads
        // mMessagesPrevious.get(3).
        final int mMessagesSize = mMessages.size();
        Log.v(TAG, "onBindViewHolder: position" + position + "_" + mMessagesSize);
        if (position < mMessagesSize) {
            holder.mItem = mMessages.get(position);
        } else {
            holder.mItem = mMessagesPrevious.get(position - mMessagesSize);
        }
        if(holder.mItem == null){
            Log.v(TAG, "onBindViewHolder: holder.mItem is null");
        }else{
            Log.v(TAG, "onBindViewHolder: setting values for position->" + position);
            holder.setValues();
            Log.v(TAG, "onBindViewHolder: setting DONE values for position->" + position);
        }
    }

    /**
     * Leaves selection mode and tells the listener; unlike the long-press exit it does not rebind
     * rows, so the caller refreshes the list if highlights must clear.
     */
    public void unselectAllMessages() {
        messageSelectedFlag = false;
        deleteMsgFromReceiverFlag = false;
        this.selectedMessages.clear();
        this.mListener.messageSelected(false);
    }


    @Override
    public int getItemCount() {
        Log.v(TAG, "MyChatRecyclerViewAdapter2: mConversation_size ->" + mMessages.size() + " " + mMessagesPrevious.size());
        // The count covers both sources; mMessagesPrevious is set by the constructor's
        // reloadMessages call, so it is not null here.
        return (mMessages.size() + mMessagesPrevious.size());
    }

    /**
     * Only the in-memory list is emptied; the lazy list stays and no change is notified, so
     * refreshing the view is up to the caller.
     */
    public void clearAllMessages() {
        mMessages.clear();
    }

    public void reloadMessages() {
        // Clears the message list cached on the user entity so later reads of it go back to the
        // database.
        mConversationUser.resetMessages();
        Log.d(TAG, "getMessages: mTopicId->" + mTopicId);
        // The current list is kept aside so it can be closed once its replacement is assigned.
        LazyList<DB_Message> replacedLazyList = mMessagesPrevious;
        // A null or zero topic id means the whole conversation; any other id narrows rows to that
        // topic.
        if (mTopicId != null && mTopicId != 0) {
            mMessages.clear();
            // forCurrentThread gives a query instance that may run on the calling thread, since
            // greenDAO queries are bound to the thread that created them. In both branches the old
            // lazy list is closed only after the new one is in place.
            this.mMessagesPrevious = mTopicQuery.forCurrentThread().listLazy();
        } else {
            mMessages.clear();
            this.mMessagesPrevious = mTopicQuery0.forCurrentThread().listLazy();
        }
        if(replacedLazyList!=null){
            replacedLazyList.close();
        }
    }

    /**
     * Closes the cursor behind the current lazy list; reloadMessages opens a new one.
     */
    public void closeQuery() {
        mMessagesPrevious.close();
    }

    /**
     * URLSpan whose click only logs the address, replacing URLSpan's default of starting a view
     * intent for the link.
     */
    private class LinkSpan extends URLSpan {
        private static final String TAG = "LinkSpan";

        public LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            String url = this.getURL();
            if (url != null) {
                Log.v(TAG, "onClick: url clicked ->" + url);
            }
        }
    }

    /**
     * Holds one inflated fragment_chat row and its listeners; the listeners read mItem when
     * clicked, so they act on whichever message was bound last, and setValues must run only after
     * mItem is set.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mView;
        public final TextView mIdView;
        public final TextView mSenderNameView;
        public final TextView mContentView;
        private final TextView mMsgStatusView;
        private final TextView mMsgTimeView;
        private final TextView mMsgTopicView;
        private final ImageView mMsgThumbnail;
        private final View msg_thumbnail_overlay_parent;
        private final TextView msg_thumbnail_overlay_textView;
        private final View mMsgThumbnailParent;
        public final LinearLayout mCardView;
        public DB_Message mItem;
        /**
         * Target size for compressed thumbnails, computed once per holder in the constructor.
         */
        int mThumbnailCompressedHeight;
        int mThumbnailCompressedWidth;

        int chatBubbleBackground = R.drawable.chatbubble;
        int chatBubleGravity = Gravity.LEFT;
        String displayName = mSelfName;
        int mCardViewBackgroundColor = R.color.colorWhite;
        int mMsgStatusViewVisibility = View.VISIBLE;
        int mMsgStatusViewTextColor = ApplicationConstant.UNSEEN_TICK_COLOR;
        String mMsgStatusViewText = "";
        float mMsgThumbnailAlpha = 0.2f;
        int mMsgThumbnail_overlayVisibility = View.GONE;
        int mMsgThumbnailParentVisibility = View.GONE;
        String mMsgTimeViewTime = "";
        RelativeLayout card_view_center;
        private int mContentViewGravity = Gravity.LEFT;
        private int mSenderNameViewVisibility = View.GONE;
        private int mSenderNameViewGravity = Gravity.LEFT;
        private int mViewBackgroundColor = R.color.colorAlmostWhite;
        Bitmap scaledBitmap = null;


        public ViewHolder(View view) {
            super(view);
            mView = (LinearLayout) view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mSenderNameView = (TextView) view.findViewById(R.id.sender_name);
            mContentView = (TextView) view.findViewById(R.id.msg);
            mMsgStatusView = (TextView) view.findViewById(R.id.msg_status);
            mCardView = (LinearLayout) view.findViewById(R.id.card_view);
            mMsgTimeView = (TextView) view.findViewById(R.id.msg_time);

            mMsgThumbnail = (ImageView) view.findViewById(R.id.msg_thumbnail);
            msg_thumbnail_overlay_parent = (View) view.findViewById(R.id.msg_thumbnail_overlay_parent);
            msg_thumbnail_overlay_textView = (TextView) view.findViewById(R.id.msg_thumbnail_overlay_textview);
            mMsgThumbnailParent = (View) view.findViewById(R.id.msg_thumbnail_parent);

            mMsgTopicView = (TextView) view.findViewById(R.id.msg_topic);

            // At construction the row has not been laid out yet, so these sizes are normally 0 and
            // the clamp below turns them into 200.
            mThumbnailCompressedHeight = mMsgThumbnail.getHeight();
            mThumbnailCompressedWidth = mMsgThumbnail.getWidth();
            Log.v(TAG, "setValues: mMsgThumbnail.getHeight()->" + mMsgThumbnail.getHeight());
            Log.v(TAG, "setValues: mMsgThumbnail.getWidth()->" + mMsgThumbnail.getWidth());
            // Keep thumbnail dimensions within 200..500, falling back to 200
            mThumbnailCompressedHeight = (mThumbnailCompressedHeight > 200) ? mThumbnailCompressedHeight : 200;
            // Examples: 0 becomes 200, 350 stays 350, 500 stays 500, and 600 drops to 200 rather
            // than being capped at 500.
            mThumbnailCompressedHeight = (mThumbnailCompressedHeight > 500) ? 200 : mThumbnailCompressedHeight;
            mThumbnailCompressedWidth = (mThumbnailCompressedWidth > 200) ? mThumbnailCompressedWidth : 200;
            mThumbnailCompressedWidth = (mThumbnailCompressedWidth > 500) ? 200 : mThumbnailCompressedWidth;
            Log.v(TAG, "setValues: height->" + mThumbnailCompressedHeight);
            Log.v(TAG, "setValues: width->" + mThumbnailCompressedWidth);

            card_view_center = (RelativeLayout) view.findViewById(R.id.card_view_center);

            // Without a listener the rows get no click, long-click or topic handlers at all.
            if (mListener != null) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (messageSelectedFlag == true) {
                            Log.v(TAG, "onClick1: selectedMessages.size()->" + selectedMessages.size());
                            // Meta messages can never be selected, so clicks on them do nothing in
                            // selection mode.
                            if (mItem.getIs_meta()) {
                                return;
                            }
                            Long mid = mItem.getId();
                            DB_Message selected_dbMessage = null;
                            // Matches by id rather than object identity, so the entry for the same
                            // database row is found even if it is another instance; the last match
                            // wins.
                            for (DB_Message db_message : selectedMessages) {
                                if (db_message.getId().equals(mid)) {
                                    selected_dbMessage = db_message;
                                }
                            }
                            Log.v(TAG, "onClick: selectedMessages.contains(holder.mItem)->" + selectedMessages.contains(mItem));
                            if (selected_dbMessage != null) {
                                selectedMessages.remove(selected_dbMessage);
                                // Removing the last selection ends selection mode.
                                if (selectedMessages.size() == 0) {
                                    messageSelectedFlag = false;
                                    mListener.messageSelected(messageSelectedFlag);
                                }
                            } else {
                                selectedMessages.add(mItem);
                            }
                            // The delete-from-receiver option is reset on every toggle and offered
                            // again only when exactly one own, unreverted message remains, so the
                            // listener may get two events per click.
                            deleteMsgFromReceiverFlag = false;
                            mListener.deleteMsgFromReceiverFlagEvent();
                            if (selectedMessages.size() == 1) {
                                DB_Message onlySelectedMsg = selectedMessages.get(0);
                                if (onlySelectedMsg.getIsSelf() && !onlySelectedMsg.getReverted()) {
                                    deleteMsgFromReceiverFlag = true;
                                    mListener.deleteMsgFromReceiverFlagEvent();
                                }
                            }

                            // Reports that a selection is still active after any add, or after a
                            // removal that leaves entries.
                            if (selectedMessages.size() > 0) {
                                mListener.messageSelected(true);
                            }

                            Log.v(TAG, "onClick2: selectedMessages.size()->" + selectedMessages.size());
                            // Rebinds all rows so the selected background is redrawn.
                            notifyDataSetChanged();
                            return;
                        } else {
                            // Outside selection mode a click is passed to the listener with action
                            // code 1 and a false selection flag.
                            mListener.onListFragmentInteraction(mItem, 1, messageSelectedFlag);
                            return;
                        }
                    }
                });
                mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long clicks on meta messages are consumed and ignored.
                        if (mItem.getIs_meta()) {
                            return true;
                        }
                        // The first long press starts selection mode with this message; a long
                        // press while selecting ends it and drops every selection, like
                        // unselectAllMessages but also rebinding rows.
                        if (messageSelectedFlag == false) {
                            messageSelectedFlag = true;
                            mItem.getId();
                            selectedMessages.add(mItem);
                            if (mItem.getIsSelf() && !mItem.getReverted()) {
                                deleteMsgFromReceiverFlag = true;
                            }
                            mListener.messageSelected(true);
                            notifyDataSetChanged();
                        } else {
                            messageSelectedFlag = false;
                            deleteMsgFromReceiverFlag = false;
                            selectedMessages.clear();
                            mListener.messageSelected(false);
                            notifyDataSetChanged();
                        }
                        // Returning true consumes the long press, so the normal click handler does
                        // not also run for it.
                        return true;
                    }
                });
                // Topic tags navigate only in the unfiltered conversation view; inside a topic the
                // tag gets no handler.
                if (mTopicId == null || mTopicId == 0) {
                    mMsgTopicView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "onClick: mItem.getTopic_id()->" + mItem.getTopic_id());
                            Long topicId = mItem.getTopic_id();
                            // Null and non-positive topic ids are ignored.
                            if (topicId != null && topicId > 0) {
                                mListener.goToTopic(topicId);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Properties are set again on each bind because holders are recycled, so visibility,
         * gravity, text and background from an earlier message would otherwise remain.
         */
        public void setValues() {
            Log.v(TAG, "setValues: message_id-->" + mItem.getId());
            mContentView.setGravity(Gravity.LEFT);

            mSenderNameView.setVisibility(View.GONE);
            mSenderNameView.setGravity(Gravity.LEFT);
            mSenderNameView.setVisibility(View.VISIBLE);
            mMsgStatusView.setVisibility(View.VISIBLE);
            mMsgTimeView.setVisibility(View.VISIBLE);
            int chatBubbleBackground = R.drawable.chatbubble;
            int chatBubleGravity;
            String displayName;
            // Three styles: meta messages are centred notices without name, status or time; own
            // messages sit right with a delivery mark; others sit left.
            if (mItem.getIs_meta()) {
                chatBubbleBackground = R.drawable.metachatbubble;
                chatBubleGravity = Gravity.CENTER;
                displayName = "";
                mSenderNameView.setVisibility(View.GONE);
                mMsgStatusView.setVisibility(View.GONE);
                mMsgTimeView.setVisibility(View.GONE);
                mContentView.setTextIsSelectable(false);
            } else if (mItem.getIsSelf()) {
                chatBubbleBackground = R.drawable.selfchatbubble;
                chatBubleGravity = Gravity.RIGHT;
                displayName = mSelfName;
                mMsgStatusView.setVisibility(View.VISIBLE);
                mMsgStatusView.setTextColor(ApplicationConstant.UNSEEN_TICK_COLOR);
                mMsgStatusView.setText("");
                mSenderNameView.setGravity(Gravity.RIGHT);
                // A reverted own message shows a cross, switching to the received-cross colour
                // when the receiver also reverted it or, in a one-to-one chat, when the receipt
                // timestamp is 0.
                if (mItem.getReverted()) {
                    mMsgStatusView.setText(ApplicationConstant.REVERTED_CROSS);
                    mMsgStatusView.setTextColor(ApplicationConstant.REVERTED_CROSS_COLOR);

                    if (mItem.getReceiver_reverted() || (!mIsGroup && mItem.getReceipt_receiver_timestamp().getTime() == 0)) {
                        mMsgStatusView.setTextColor(ApplicationConstant.REVERTED_RECEIVED_CROSS_COLOR);
                    }
                } else if (mIsGroup) {
                    if (mItem.getNeeds_push() == false) {
                        mMsgStatusView.setText(ApplicationConstant.SINGLE_TICK);
                    }
                } else {
                    // One-to-one ticks rank as follows: seen gives a double tick in the seen
                    // colour, a non-zero receipt time a double tick in the unseen colour, no
                    // pending push a single tick, and otherwise the status stays empty.
                    if (mItem.getReceiver_seen()) {
                        mMsgStatusView.setTextColor(ApplicationConstant.SEEN_TICK_COLOR);
                        mMsgStatusView.setText(ApplicationConstant.DOUBLE_TICK);
                    } else {
                        if (mItem.getReceipt_receiver_timestamp().getTime() > 0) {
                            mMsgStatusView.setText(ApplicationConstant.DOUBLE_TICK);
                        } else if (mItem.getNeeds_push() == false) {
                            mMsgStatusView.setText(ApplicationConstant.SINGLE_TICK);
                        }
                    }
                }
            } else {
                chatBubleGravity = Gravity.LEFT;
                // Group chats name each incoming message by its own sender; one-to-one chats use
                // the name set in setConversationUser.
                if (mIsGroup) {
                    mSenderNameView.setVisibility(View.VISIBLE);
                    displayName = mItem.getSender().getDisplay_name();
                    mMsgStatusView.setVisibility(View.GONE);
                } else {
                    displayName = mSenderDisplayName;
                    mMsgStatusView.setVisibility(View.GONE);
                }
            }

            card_view_center.setGravity(chatBubleGravity);
            mView.setGravity(chatBubleGravity);
            // Channels ignore the left and right alignment: the bubble spans the width with 30
            // pixel side margins and is centred.
            if (mConversationUserContactType == DB_USER_CONTACT_TYPE.CHANNEL) {
                card_view_center.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                params.setMargins(30, 0, 30, 0);
                card_view_center.setLayoutParams(params);
                mCardView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                chatBubleGravity = Gravity.CENTER;
                card_view_center.setGravity(chatBubleGravity);
                mView.setGravity(chatBubleGravity);

            }
            mCardView.setBackgroundResource(chatBubbleBackground);
            // The background is reset to transparent first, then set to the highlight colour while
            // this message is in selectedMessages.
            mView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
            if (selectedMessages.contains(mItem)) {
                mView.setBackgroundColor(context.getResources().getColor(R.color.colorSelectedMsgBgd));
            }

            mIdView.setText("" + mItem.getId());
            mIdView.setVisibility(View.GONE);
            mSenderNameView.setText(displayName);
            String message = mItem.getMessage();
            // Leading and trailing whitespace is trimmed before display.
            message = message.trim();
            mContentView.setText(message);


            // Thumbnail state is cleared up front so rows without media show none.
            mMsgThumbnailParent.setVisibility(View.GONE);
            mMsgThumbnail.setImageBitmap(null);

            String media_mime_type = mItem.getMedia_mime_type();
            Log.v(TAG, "setValues: 20");
            // Only messages with a media mime type show a thumbnail.
            if (media_mime_type != null) {
                String local_url = mItem.getThumbnail();
                Log.v(TAG, "setValues: local_url->" + local_url);
                Log.v(TAG, "setValues: mItem.getRemote_resource()->" + mItem.getRemote_resource());
                msg_thumbnail_overlay_parent.setVisibility(View.GONE);
                Bitmap scaledBitmap;
                // A media URL marks a file already stored locally: it is decoded at the clamped
                // size, and if that yields null the stored thumbnail is shown under a Deleted
                // overlay.
                if (mItem.getMedia_url() != null) {
                    local_url = mItem.getMedia_url();
                    Log.v(TAG, "setValues: local_url->" + local_url);

                    scaledBitmap = LocalBitmapContainer.getCompressBitmap(local_url, mThumbnailCompressedHeight, mThumbnailCompressedWidth);
                    if (scaledBitmap == null) {
                        scaledBitmap = LocalBitmapContainer.getBitmap(mItem.getThumbnail());
                        msg_thumbnail_overlay_parent.setVisibility(View.VISIBLE);
                        msg_thumbnail_overlay_textView.setText(" Deleted ");
                    }
                } else {
                    // Without a media URL the media is not downloaded yet, so the overlay is
                    // always shown, offering a download or showing progress.
                    msg_thumbnail_overlay_parent.setVisibility(View.VISIBLE);
                    //check if already downloading
                    Double downloadedStatus = DownloadImageTask.currentlyDownloadingMessageIdStatus.get(mItem.getId());
                    // No entry for this message id in the download map means no download is
                    // running for it.
                    if (downloadedStatus == null) {
                        msg_thumbnail_overlay_textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_system_update_tv_24dp);

                        Long mediaSize = mItem.getMedia_size();
                        String mediaSizeStr = "";
                        // Sizes use integer division by 1024: 512 bytes shows as < 1 KB, 5000 as 4
                        // KB, and 3000000 as 2 MB.
                        if (mediaSize < 1024) {
                            mediaSizeStr = "< 1 KB ";
                        } else {
                            mediaSize = mediaSize / 1024;
                            if (mediaSize < 1024) {
                                mediaSizeStr = mediaSize + " KB ";
                            } else {
                                mediaSize = mediaSize / 1024;
                                mediaSizeStr = mediaSize + " MB ";
                            }
                        }
                        msg_thumbnail_overlay_textView.setText(" Download " + mediaSizeStr);

                    } else {
                        msg_thumbnail_overlay_textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        // Progress is truncated to whole percent, e.g. 42.7 shows as 42 %.
                        msg_thumbnail_overlay_textView.setText(" Downloading " + downloadedStatus.intValue() + " % ");
                    }
                    // local_url still holds the thumbnail path in this branch.
                    scaledBitmap = LocalBitmapContainer.getBitmap(local_url);
                }
                mMsgThumbnail.setImageBitmap(scaledBitmap);
                mMsgThumbnailParent.setVisibility(View.VISIBLE);
            }
            Log.v(TAG, "setValues: 30");
            // The time is only written when the message has a timestamp.
            Date msgTimestamp = mItem.getTimestamp();
            if (msgTimestamp != null) {
                mMsgTimeView.setText(ApplicationUtil.getDateTime(msgTimestamp));
            }

            Log.v(TAG, "setValues: 40");
            // Binding an incoming message counts as reading it: it is marked seen and updated in
            // the database at once, and later binds skip it. Own messages are excluded because
            // their flag drives the seen tick above.
            if (!mItem.getReceiver_seen() && !mItem.getIsSelf()) {
                mItem.setReceiver_seen(true);
                DBHelper.getDaoSession()
                        .getDB_MessageDao().update(mItem);
            }

            Long topicId = mItem.getTopic_id();
            // Topic ids null or 0 hide the tag; otherwise the related topic's name is shown, e.g.
            // a topic named news as # news.
            if (topicId == null || topicId.equals(0L)) {
                mMsgTopicView.setVisibility(View.GONE);
            } else {
                mMsgTopicView.setVisibility(View.VISIBLE);
                String topic_name = mItem.getTopic().getName();
                mMsgTopicView.setText("# " + topic_name);
            }
        }

        @Override
        public String toString() {
            // Adds the shown message text to the default description for logging.
            return super.toString() + " '" + mContentView.getText() + "'";
        }

    }
}
