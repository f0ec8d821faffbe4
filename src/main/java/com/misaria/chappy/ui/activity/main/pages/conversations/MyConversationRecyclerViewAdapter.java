/*
 * Feeds a RecyclerView with the conversation users from APP_CACHE, optionally narrowed by a
 * case-insensitive name search. Each row shows an unseen count, an online marker, the last
 * message's time and text, and a thumbnail. The rows come only from mConversationUsers.
 * updateDataSetWithName and readAllConversations replace that list and reloadConversationUser
 * edits it, but none of them calls a notify method, so the caller must tell the RecyclerView
 * afterwards. The last-message text lives in APP_CACHE and is read again at every bind. Taps on a
 * row's thumbnail or content area, and long presses on the content area, go to the listener with a
 * click type.
 */
package com.misaria.chappy.ui.activity.main.pages.conversations;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.service.UploadFileService;
import com.misaria.chappy.ui.adaptors.ITEM_CLICK_TYPE;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.pub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays the conversation users and reports clicks to the
 * specified {@link MainConversationsFragment.OnListFragmentInteractionListener}.
 */
public class MyConversationRecyclerViewAdapter extends RecyclerView.Adapter<MyConversationRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "ConversationReclAdap";
    /**
     * Row positions index this list. After updateDataSetWithName with a non-empty name it is a new
     * filtered list; otherwise it is the list APP_CACHE returned.
     */
    public List<DB_User> mConversationUsers=new ArrayList<DB_User>();
    HashMap<Long,String> mAllConversationsLastMsgs=new HashMap<>();

    private final MainConversationsFragment.OnListFragmentInteractionListener mListener;

    public MyConversationRecyclerViewAdapter(MainConversationsFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Returns only the text before the first "\n", so "hi\nthere" gives "hi". When that first line
     * is empty and the media type is JPEG (or "jpg", as sent images store it), "Image" is shown instead. Any other empty case returns
     * the empty string.
     */
    public static String shortenMessage(DB_Message lastDbMsg) {
        // The limit keeps trailing empty parts, so a text of line breaks alone gives "".
        String lastMsg=lastDbMsg.getMessage().split("\n", -1)[0];
        if(lastMsg==null || lastMsg.isEmpty()){
            String mime_type=lastDbMsg.getMedia_mime_type();
            if(mime_type!=null){
                if(UploadFileService.MIME_TYPE.IMAGE_JPEG.toString().equals(mime_type) || mime_type.equals("jpg")){
                    lastMsg="Image";
                }
            }
        }
        return lastMsg;
    }

    /**
     * The list is reloaded from APP_CACHE on every call, so filters never stack: typing "an" and
     * then "ann" each filters the full list. An empty name keeps every user. A match is a
     * case-insensitive substring of the display name, so "ann" matches "Joanna".
     */
    public void updateDataSetWithName(String name) {
        mConversationUsers = APP_CACHE.getVisibleConversationUsers();
        if(name.length()>0){
            name=name.toLowerCase();
            List<DB_User> mConversationUsers1=new ArrayList<DB_User>();

            for (DB_User db_user : mConversationUsers) {
                if(db_user.getDisplay_name().toLowerCase().contains(name)){
                    mConversationUsers1.add(db_user);
                }
            }

            mConversationUsers=mConversationUsers1;
        }
    }

    /**
     * Reloads the list and calls LocalBitmapContainer.getBitmap for each thumbnail path,
     * discarding the result, so each bitmap is requested before any row binds; setValues requests
     * it again by the same path.
     */
    public void readAllConversations(){
        mConversationUsers = APP_CACHE.getVisibleConversationUsers();
        for (DB_User conversationUser : mConversationUsers) {
            String thumbnail_localurl=conversationUser.getThumbnail();
            if(thumbnail_localurl!=null){
                LocalBitmapContainer.getBitmap(thumbnail_localurl);
            }
        }
    }

    /**
     * Calls APP_CACHE.getLastMessage for each current user and discards the text, so whatever that
     * lookup does happens before the rows bind.
     */
    public void getAllConversationsLastMsgs(){
        for (DB_User conversationUser : mConversationUsers) {
            APP_CACHE.getLastMessage(conversationUser.getId());
        }
    }

    public void reloadLastMessage(Long conversationId){
        APP_CACHE.reloadLastMessage(conversationId);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_conversation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the user because holders are reused across positions, and its click
        // listeners report whichever user it shows at click time.
        holder.mItem = mConversationUsers.get(position);
        holder.setValues();

    }

    @Override
    public int getItemCount() {
        Log.v(TAG, "getItemCount mConversationUsers.size()"+mConversationUsers.size());
        return mConversationUsers.size();
    }

    /**
     * The user is read fresh from the database. One not shown in the main list is ignored, even if
     * an older copy is still in mConversationUsers. Every entry with the same id is replaced in
     * place; set is not a structural change, so it does not disturb the for-each loop. With no
     * match, the user is inserted at position 0.
     */
    public void reloadConversationUser(String user_id) {
        DB_User dbUser=DatabaseUtil.instance.get_DB_User(user_id);
        if(dbUser.getShow_in_main_list()){
            int position=0;
            boolean not_found=true;
            for (DB_User conversationUser : mConversationUsers) {
                if(conversationUser.getId().equals(dbUser.getId())){
                    mConversationUsers.set(position,dbUser);
                    not_found=false;
                }
                position=position+1;
            }
            if(not_found){
                mConversationUsers.add(0,dbUser);
            }
        }
    }

    /**
     * The message is stored in APP_CACHE under the conversation id. A row reads it only in
     * setValues, so the new text appears once that row is rebound.
     */
    public void newLastMessage(long conversationId, DB_Message dbMessage) {
        APP_CACHE.putLastMessage(conversationId,dbMessage);
    }

    /**
     * Finds one row's views once, in the constructor. The listeners read mItem when clicked, so
     * they report the user bound at that moment.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mUserThumbnailView;
        public final TextView mContentView;
        public final TextView mLastMsgTImestampView;
        public View mContentParentView;
        private final TextView mLastMsgContentView;
        private final ImageView mUserOnline;
        public DB_User mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mUserThumbnailView = (ImageView) view.findViewById(R.id.userThumbnail);
            mContentView = (TextView) view.findViewById(R.id.content);
            mLastMsgTImestampView= (TextView) view.findViewById(R.id.lastMsgTimestamp);
            mContentParentView = view.findViewById(R.id.contentparent);
            mLastMsgContentView=(TextView) view.findViewById(R.id.lastMsgContent);
            mUserOnline= (ImageView) view.findViewById(R.id.userOnline);
            mUserThumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(mItem,ITEM_CLICK_TYPE.THUMBNAIL_CLICK);
                    }
                }
            });
            mContentParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(mItem,ITEM_CLICK_TYPE.CONTENT_CLICK);
                    }
                }
            });
            mContentParentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(mItem,ITEM_CLICK_TYPE.CONTENT_LONG_CLICK);
                    }
                    // The long press is consumed, so no click follows it on release.
                    return true;
                }
            });
        }

        /**
         * Typeface, online marker and thumbnail are reset before being set conditionally, because
         * a recycled holder still carries the previous user's state. For example, with 3 unseen
         * messages "Ann" is shown as "(3) Ann" in bold; with 0 it is plain "Ann".
         */
        public void setValues() {
            String displayName=mItem.getDisplay_name();
            mContentView.setTypeface(null,Typeface.NORMAL);
            if(mItem.getUnseen_count()>0){
                displayName="("+mItem.getUnseen_count()+") "+displayName;
                mContentView.setTypeface(null, Typeface.BOLD);
            }

            mUserOnline.setVisibility(View.GONE);
            if(DBHelper.isDbUserOnline(mItem)){
                mUserOnline.setImageResource(android.R.drawable.presence_online);
                mUserOnline.setVisibility(View.VISIBLE);
            }

            mContentView.setText(displayName);
            Log.v(TAG, "setValues: displayName->"+displayName);
            String lastTime=ApplicationUtil.getDateTime(mItem.getLast_msg_timestamp());
            mLastMsgTImestampView.setText(lastTime);
            String lastMsg=APP_CACHE.getLastMessage(mItem.getId());
            mLastMsgContentView.setText(lastMsg);
            String thumbnail_localurl=mItem.getThumbnail();
            mUserThumbnailView.setImageResource(R.drawable.profileplaceholder);
            Log.v(TAG, "setValues: thumbnail_localurl->"+thumbnail_localurl);
            if(thumbnail_localurl!=null){
                mUserThumbnailView.setImageBitmap(LocalBitmapContainer.getBitmap(thumbnail_localurl));
            }

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
