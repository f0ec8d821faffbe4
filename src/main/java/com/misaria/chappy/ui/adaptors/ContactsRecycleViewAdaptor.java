/*
 * A RecyclerView adapter with the same row logic as the ListView contacts adapter.
 * onCreateViewHolder inflates a bordered row and builds a holder that wires the click listeners
 * once. onBindViewHolder assigns the user to the holder and then calls setValues. The list starts
 * empty until updateDataSetWithName supplies and filters contacts. Here unregistered contacts get
 * an "Invite" label by default.
 */
package com.misaria.chappy.ui.adaptors;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_User;
import com.misaria.pub.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsRecycleViewAdaptor extends RecyclerView.Adapter<ContactsRecycleViewAdaptor.ViewHolder> {

    private static final String TAG = "ContactsRecylAdaptor";
    private final OnListFragmentInteractionListener mListener;

    /**
     * Starts empty, so getItemCount is 0 and nothing is bound until updateDataSetWithName is
     * called.
     */
    public List<DB_User> mAllContacts = new ArrayList<>();
    public String NamePrefix;

    public List<Long> NamePrefixDbUserLIds = new ArrayList<>();


    public ContactsRecycleViewAdaptor(OnListFragmentInteractionListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attach set to false applies its layout params and leaves
        // attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contact, parent, false);


        // Every row gets the border background when it is created, not at each bind.
        view.setBackgroundResource(R.drawable.rectangleborder);


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // db_user must be set before setValues, which reads it, and the click listeners report
        // whatever this last assignment stored.
        holder.db_user = mAllContacts.get(position);

        holder.setValues();
    }


    /**
     * Same filter as the ListView adapter: lowercase substring match on the display name, and an
     * empty query restores the full list.
     */
    public void updateDataSetWithName(List<DB_User> allContacts, String name) {
        mAllContacts = allContacts;

        if (name.length() > 0) {
            name = name.toLowerCase();
            List<DB_User> mConversationUsers1 = new ArrayList<>();
            for (DB_User db_user : mAllContacts) {
                if (db_user.getDisplay_name().toLowerCase().contains(name)) {
                    mConversationUsers1.add(db_user);
                }
            }

            mAllContacts = mConversationUsers1;
            notifyDataSetChanged();
        }
        else {
            mAllContacts = allContacts;
            notifyDataSetChanged();
        }

    }


    @Override
    public int getItemCount() {
        Log.v(TAG, "getItemCount: ->" + mAllContacts.size());
        return this.mAllContacts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mContentParentView;
        public ImageView mUserThumbnailView;
        public TextView mContactNameView;
        public TextView mContactMobileNameView;
        public TextView mContactUserIdView;
        public TextView mInviteButton;

        private DB_User db_user;

        public ViewHolder(View convertView) {
            super(convertView);

            mContentParentView = convertView;
            mUserThumbnailView = (ImageView) mContentParentView.findViewById(R.id.userThumbnail);
            mContactUserIdView = (TextView) mContentParentView.findViewById(R.id.contact_user_id);
            mUserThumbnailView = (ImageView) mContentParentView.findViewById(R.id.contact_thumbnail);
            mContactNameView = (TextView) mContentParentView.findViewById(R.id.contact_name);
            mContactMobileNameView = (TextView) mContentParentView.findViewById(R.id.contact_number);
            mInviteButton = (TextView) mContentParentView.findViewById(R.id.contact_invite_button);


            mUserThumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(db_user, ITEM_CLICK_TYPE.THUMBNAIL_CLICK);
                    }
                }
            });

            mContentParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(db_user, ITEM_CLICK_TYPE.CONTENT_CLICK);
                    }
                }
            });

            mContentParentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(db_user, ITEM_CLICK_TYPE.CONTENT_LONG_CLICK);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });

        }

        public void setValues() {
            Log.v(TAG, "getView: db_user-->" + db_user.getDisplay_name());

            mContactUserIdView.setText(db_user.getUser_id());

            // Resetting to the placeholder first keeps a rebound holder from showing the previous
            // user's thumbnail.
            mUserThumbnailView.setImageResource(R.drawable.profileplaceholder);

            if (db_user.getThumbnail() != null) {
                mUserThumbnailView.setImageBitmap(LocalBitmapContainer.getBitmap(db_user.getThumbnail()));
            }


            String displayName = db_user.getDisplay_name();

            mContactMobileNameView.setText(db_user.getMobile());

            mUserThumbnailView.setVisibility(View.VISIBLE);
            mInviteButton.setVisibility(View.GONE);

            if (db_user.getRegistered()) {

                // The unboxed id is compared with the user's own id, and a match shows "You"
                // instead of the stored name.
                if (db_user.getId().longValue() == APP_CONFIG.getSelfId()) {
                    displayName = "You";
                }

                // The prefix is added only when NamePrefix is set and this user's id is in
                // NamePrefixDbUserLIds.
                if (NamePrefix != null) {
                    if (NamePrefixDbUserLIds.contains(db_user.getId())) {
                        displayName = "<font color='#00917E'>" + "(" + NamePrefix + ")" + "</font> " + displayName;
                    }
                }
            }
            else {
                // Unregistered contacts show the launcher icon and, when a prefix is set, a
                // coloured prefix before the name.
                mUserThumbnailView.setImageResource(R.mipmap.ic_launcher);
                if (unregisteredNamePrefix != null) {
                    displayName = "<font color='#00917E'>" + unregisteredNamePrefix + "</font>" + " " + displayName;
                }
            }


            // Parsed as HTML so the font tags colour the prefixes.
            mContactNameView.setText(Html.fromHtml(displayName));
        }

    }

    /**
     * Defaults to "Invite"; setting it to null shows unregistered names with no prefix.
     */
    public String unregisteredNamePrefix = "Invite";

}
