/*
 * On create it picks the DB_User to show from the arguments, falling back to the user's own
 * record, and works out two flags: whether that record is the user himself, and whether he is an
 * admin of the group shown. onCreateView uses those flags to enable editing, sharing, adding
 * members and the photo picker, and lists a group's members with its admins marked. A picked photo
 * comes back through onActivityResult and is stored and uploaded. While the fragment is started, a
 * CONTACT_UPDATED event for this user reloads the record and redraws the photo.
 */
package com.misaria.chappy.ui.activity.main.pages.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Group_User;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.tasks.UploadProfileImageTask;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.ui.adaptors.ContactsRecycleViewAdaptor;
import com.misaria.chappy.ui.adaptors.ITEM_CLICK_TYPE;
import com.misaria.chappy.ui.adaptors.OnListFragmentInteractionListener;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.ImageTransferUtil;
import com.misaria.pub.R;
import com.soundcloud.android.crop.Crop;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Profile of the user or group given by "cid", else by "user_id", else of the user himself. The
 * own name, status and photo can be changed here, and a group's photo by its admin; a group shows
 * its members and, to its admin, the way to add one.
 */
public class MainProfileFragment extends MyFragmentParent {

    /**
     * Never null after onCreate, since it falls back to the own record.
     */
    private DB_User mUser;
    private boolean mIsSelf;
    private boolean mIsGroupAdmin;
    private ImageView mImageView;
    /**
     * A separate subscriber object, registered with EventBus between onStart and onStop.
     */
    private final EventBusSubscriber mEventBusSubscriber = new EventBusSubscriber();

    public MainProfileFragment() {
        // Set in the constructor so that the parent reports this fragment as the profile page.
        fragment_enum = FRAGMENT_ENUM.PROFILE;
    }

    public static MainProfileFragment newInstance(Bundle args) {
        MainProfileFragment fragment = new MainProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments count as empty, which leads to the own profile.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        long cid = args.getLong("cid", -1);
        String userId = args.getString("user_id");
        // A cid is a DB_User row id and wins over user_id; a cid with no matching row, or no
        // usable argument at all, falls through to the own record.
        if (cid != -1) {
            mUser = DBHelper.getDaoSession().getDB_UserDao().load(cid);
        } else if (userId != null) {
            mUser = DatabaseUtil.instance.get_DB_User(userId);
        }
        if (mUser == null) {
            mUser = APP_CONFIG.getSelf();
        }
        // Self is decided by the user_id matching the own jabber id, not by the row id.
        mIsSelf = mUser.getUser_id() != null && mUser.getUser_id().equals(APP_CONFIG.my_jabber_id);
        // Memberships are only read for a group that has a row id; the user counts as admin if any
        // membership row is his own with is_admin true.
        if (isGroup() && mUser.getId() != null) {
            for (DB_Group_User groupUser : mUser.getGroupUsers()) {
                if (groupUser.getUserKey() != null && groupUser.getUserKey() == APP_CONFIG.getSelfId()
                        && Boolean.TRUE.equals(groupUser.getIs_admin())) {
                    mIsGroupAdmin = true;
                }
            }
        }
    }

    private boolean isGroup() {
        // A null is_group counts as not a group.
        return Boolean.TRUE.equals(mUser.getIs_group());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The title prefers the display name and falls back to the name.
        mListener.setMainTitle(mUser.getDisplay_name() != null ? mUser.getDisplay_name() : mUser.getName());

        mImageView = (ImageView) rootView.findViewById(R.id.profile_image);
        showImage();
        if (mIsSelf || mIsGroupAdmin) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks that the app is leaving for a result; onActivityResult clears the mark
                    // again.
                    Foreground.goingForResult(true);
                    ImageTransferUtil.choiceAvatarFromGallery(getMainActivity(), true);
                }
            });
        }

        final EditText name = (EditText) rootView.findViewById(R.id.profile_name);
        final EditText status = (EditText) rootView.findViewById(R.id.profile_status);
        TextView nick = (TextView) rootView.findViewById(R.id.profile_nick);
        name.setText(mUser.getName());
        status.setText(mUser.getStatus());
        nick.setText(mUser.getNick());
        // Name and status are editable only on the own profile, which is also the only place the
        // save button is visible.
        name.setEnabled(mIsSelf);
        status.setEnabled(mIsSelf);

        Button save = (Button) rootView.findViewById(R.id.profile_save);
        save.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = name.getText().toString().trim();
                // The name is trimmed and an empty one is refused with a field error; the status
                // may be empty.
                if (newName.isEmpty()) {
                    name.setError(getString(R.string.error_field_required));
                    return;
                }
                mUser.setName(newName);
                mUser.setDisplay_name(newName);
                mUser.setStatus(status.getText().toString().trim());
                // Saved locally first through the attached entity, then passed on to
                // Factory.updateProfileInfo.
                mUser.update();
                Factory.updateProfileInfo(mUser);
            }
        });

        Button share = (Button) rootView.findViewById(R.id.profile_share_nick);
        // Sharing needs a nick and is offered on the own profile or a group, not on another single
        // user.
        share.setVisibility(mUser.getNick() != null && (mIsSelf || isGroup()) ? View.VISIBLE : View.GONE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mIsSelf ? MainActivity.getOwnNickShareUrl(mUser.getNick())
                        : MainActivity.getChannelNickShareUrl(mUser.getNick());
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, ApplicationConstant.APP_NAME);
                // For the own profile the shared text is the invite message; for a group it is the
                // channel link built from the nick.
                send.putExtra(Intent.EXTRA_TEXT, mIsSelf ? MainActivity.getInviteMessage() : url);
                startActivity(Intent.createChooser(send, getString(R.string.profile_share_nick)));
            }
        });

        Button addMember = (Button) rootView.findViewById(R.id.profile_add_member);
        addMember.setVisibility(isGroup() && mIsGroupAdmin ? View.VISIBLE : View.GONE);
        addMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("user_id", mUser.getUser_id());
                // back_to names this page as the one to return to.
                args.putString("back_to", FRAGMENT_ENUM.PROFILE.name());
                mListener.navigateToFragment(FRAGMENT_ENUM.GROUP_ADDMEMBER, args, true);
            }
        });

        RecyclerView members = (RecyclerView) rootView.findViewById(R.id.profile_members);
        if (isGroup() && mUser.getId() != null) {
            ContactsRecycleViewAdaptor adaptor = new ContactsRecycleViewAdaptor(new OnListFragmentInteractionListener() {
                @Override
                public void onListFragmentInteraction(DB_User item, ITEM_CLICK_TYPE item_click_type) {
                    // Long clicks do nothing; every other click type calls goToProfile with the
                    // member's row id.
                    if (item_click_type != ITEM_CLICK_TYPE.CONTENT_LONG_CLICK) {
                        goToProfile(item.getId(), true);
                    }
                }
            });
            List<DB_User> memberUsers = new ArrayList<>();
            for (DB_Group_User groupUser : mUser.getGroupUsers()) {
                // Each membership row is resolved to a DB_User through its user key; rows with no
                // matching user are skipped.
                DB_User member = DBHelper.getDaoSession().getDB_UserDao().load(groupUser.getUserKey());
                if (member != null) {
                    memberUsers.add(member);
                    if (Boolean.TRUE.equals(groupUser.getIs_admin())) {
                        // The row ids of admins go into NamePrefixDbUserLIds, paired with the
                        // NamePrefix set below.
                        adaptor.NamePrefixDbUserLIds.add(member.getId());
                    }
                }
            }
            adaptor.NamePrefix = "Admin";
            adaptor.unregisteredNamePrefix = null;
            members.setLayoutManager(new LinearLayoutManager(getContext()));
            members.setAdapter(adaptor);
            adaptor.updateDataSetWithName(memberUsers, "");
        } else {
            // A single user, or a group with no row id, has no member list.
            members.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void showImage() {
        // A local picture path wins over the thumbnail; if neither gives a bitmap, the placeholder
        // drawable is shown.
        String local = mUser.getPic_localurl() != null ? mUser.getPic_localurl() : mUser.getThumbnail();
        android.graphics.Bitmap bitmap = LocalBitmapContainer.getBitmap(local);
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        } else {
            mImageView.setImageResource(R.drawable.profileplaceholder);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked first, because registering a subscriber that is already registered makes
        // EventBus throw.
        if (!EventBus.getDefault().isRegistered(mEventBusSubscriber))
            EventBus.getDefault().register(mEventBusSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(mEventBusSubscriber);
    }

    /**
     * The picked image is stored as the profile file, then uploaded and published.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result, cancelled ones included, before the result is filtered.
        Foreground.goingForResult(false);
        // Only a successful gallery pick that carries a content URI goes on.
        if (requestCode != Crop.REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The own photo goes to the fixed self-profile path; a group's photo goes to a file named
        // after its row id, so id 12 gives 12.jpg.
        String path = mIsSelf ? ApplicationConstant.SELF_PROFILE_LOCAL_URL
                : ImageTransferUtil.getFilename(mUser.getId() + ".jpg", false);
        try {
            InputStream in = getMainActivity().getContentResolver().openInputStream(data.getData());
            ImageTransferUtil.storeBitmap(BitmapFactory.decodeStream(in), path);
            in.close();
        } catch (Exception e) {
            // Any failure to open, decode or store the image shows its message and returns before
            // any upload.
            Toast.makeText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The stored file is uploaded under the shown user's user_id, for self and group alike.
        UploadProfileImageTask.upload_self_profile_image(mUser.getUser_id(), path);
    }

    @Override
    public void goBackPressed() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // back_to must be a FRAGMENT_ENUM name, since valueOf throws IllegalArgumentException for
        // any other string; without it, back goes to the conversations list.
        String backTo = args.getString("back_to");
        Bundle backArgs = new Bundle();
        // A cid argument is passed on unchanged to the page navigated to.
        if (args.containsKey("cid")) {
            backArgs.putLong("cid", args.getLong("cid"));
        }
        mListener.navigateToFragment(backTo != null ? FRAGMENT_ENUM.valueOf(backTo) : FRAGMENT_ENUM.CONVERSATIONS, backArgs, true);
    }

    public class EventBusSubscriber {
        public void onEvent(final MyEventBusMessage message) {
            // Only contact updates whose topic equals the shown user's user_id are handled.
            if (message.type != MyEventBusMessage.event_type.CONTACT_UPDATED || !message.topic.equals(mUser.getUser_id())) {
                return;
            }
            // onEvent runs on the thread that posted the event, so the UI work is moved to the
            // main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message.error_msg != null) {
                        Toast.makeText(getMainActivity(), message.error_msg, Toast.LENGTH_LONG).show();
                    } else if (mImageView != null) {
                        // Reloads the row from the database so that showImage sees the new picture
                        // path.
                        mUser.refresh();
                        showImage();
                    }
                }
            });
        }
    }
}
