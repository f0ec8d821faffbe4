/*
 * A ListView adapter that shows DB_User contacts in rows. getView reuses rows through a ViewHolder
 * kept in the view's tag, and setValues fills the row. updateDataSetWithName swaps the shown list
 * for a case-insensitive name filter and notifies the list. Taps on the thumbnail, taps on the row
 * and long presses go to the listener, tagged with an ITEM_CLICK_TYPE. The public fields
 * NamePrefix, NamePrefixDbUserLIds and unregisteredNamePrefix, set by callers, change the name
 * labels.
 */
package com.misaria.chappy.ui.adaptors;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_User;
import com.misaria.pub.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdaptor extends ArrayAdapter<DB_User> {

    private static final String TAG = "ContactsAdaptor";
    private final boolean mShowCheckBox;
    private final OnListFragmentInteractionListener mListener;

    /**
     * The list actually shown: getCount and getView read this field, not the list handed to
     * ArrayAdapter, so filtering only swaps this reference.
     */
    public List<DB_User> mAllContacts;
    /**
     * When not null, registered users whose id is in NamePrefixDbUserLIds get this text, in
     * parentheses and coloured, before their name.
     */
    public String NamePrefix;

    public List<Long> NamePrefixDbUserLIds = new ArrayList<>();

    public ContactsAdaptor(OnListFragmentInteractionListener listener, Context context, List<DB_User> objects, boolean showCheckBox) {
        super(context, R.layout.adapter_contact, objects);
        this.mShowCheckBox = showCheckBox;
        this.mListener = listener;
        this.mAllContacts=objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A newly inflated row stores its ViewHolder as the tag, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_contact, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DB_User db_user = mAllContacts.get(position);

        holder.setValues(db_user);

        return convertView;
    }


    @Override
    public int getCount() {
        Log.v(TAG,"getCount: mAllContacts->"+mAllContacts.size());
        return this.mAllContacts.size();
    }

    /**
     * Keeps users whose lowercased display name contains the lowercased query: "AN" becomes "an"
     * and matches "Anna" and "Joan" but not "Bob". An empty query shows allContacts unfiltered,
     * and a null query throws at length().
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

    /**
     * The click listeners are set once but read the db_user field when clicked, so a recycled row
     * reports the user it was last bound to.
     */
    public class ViewHolder {
        public View mContentParentView;
        public ImageView mUserThumbnailView;
        public TextView mContactNameView;
        public TextView mContactMobileNameView;
        public TextView mContactUserIdView;
        public TextView mInviteButton;

        private DB_User db_user;

        public ViewHolder(View convertView) {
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
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });

        }

        public void setValues(DB_User db_user) {

            // Stored for the click listeners, which read this field rather than the list.
            this.db_user = db_user;

            Log.v(TAG,"getView: db_user-->"+db_user.getDisplay_name());


            mContactUserIdView.setText(db_user.getUser_id());

            // The placeholder is set first, so a recycled row never keeps the previous user's
            // image when this user has no thumbnail.
            mUserThumbnailView.setImageResource(R.drawable.profileplaceholder);

            if (db_user.getThumbnail() != null) {
                mUserThumbnailView.setImageBitmap(LocalBitmapContainer.getBitmap(db_user.getThumbnail()));
            }


            String displayName = db_user.getDisplay_name();

            mContactMobileNameView.setText(db_user.getMobile());

            // Each bind resets visibility: the thumbnail is shown and the invite button hidden.
            mUserThumbnailView.setVisibility(View.VISIBLE);
            mInviteButton.setVisibility(View.GONE);

            // The self check runs before the prefix, so a listed self row reads "(prefix) You";
            // with NamePrefix "Admin", "Sam" becomes a coloured "(Admin)" then "Sam".
            if (db_user.getRegistered()) {
                if (db_user.getId().longValue() == APP_CONFIG.getSelfId()) {
                    displayName = "You";
                }

                if (NamePrefix != null) {
                    if (NamePrefixDbUserLIds.contains(db_user.getId())) {
                        displayName = "<font color='#00917E'>" + "(" + NamePrefix + ")" + "</font> " + displayName;
                    }
                }
            }
            else {
                // Unregistered contacts show the launcher icon, labelled with unregisteredNamePrefix
                // when it is set.
                mUserThumbnailView.setImageResource(R.mipmap.ic_launcher);
                if (unregisteredNamePrefix != null) {
                    displayName = "<font color='#00917E'>" + unregisteredNamePrefix + "</font>" + " " + displayName;
                }
            }


            // The name is parsed as HTML so the font tag colours the prefix; any markup inside the
            // display name is interpreted too.
            mContactNameView.setText(Html.fromHtml(displayName));


        }

    }

    /**
     * Null by default, so unregistered rows show the plain name until a caller sets it.
     */
    public String unregisteredNamePrefix;

}
