/*
 * Lists registered, non-group contacts that are not yet members of one group, and on a tap asks
 * the XMPP server to add the tapped contact. In onCreate, getValues takes the group id from the
 * "user_id" argument, defaulting to the own jabber id, and loads the group. It then builds
 * mAllContacts, which onCreateView hands to a ContactsAdaptor. A content or thumbnail tap calls
 * addMember: it shows a progress dialog and sends a "member_add" IQ to the group. On a reply or an
 * error it hides the dialog and opens the PROFILE page with the group id. When no group was found,
 * onResume calls goToConversations.
 */
package com.misaria.chappy.ui.activity.main.pages.group;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Group_User;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.DB_UserDao;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.ui.adaptors.ContactsAdaptor;
import com.misaria.chappy.ui.adaptors.ITEM_CLICK_TYPE;
import com.misaria.chappy.ui.adaptors.OnListFragmentInteractionListener;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class GroupAddMemberFragment extends MyFragmentParent {


    private static final String TAG = "GroupAddMemberFragment";
    private ListView mNonGroupContactsListView;
    private String mUserId;
    private OnListFragmentInteractionListener mListItemListener;
    private DB_User mUser;
    private ProgressDialog mProgressDialog;
    /**
     * Built once in onCreate and handed to the adaptor, so it is not refreshed after a member is
     * added; the page navigates away instead.
     */
    private List<DB_User> mAllContacts;

    public GroupAddMemberFragment() {
        this.fragment_enum =FRAGMENT_ENUM.GROUP_ADDMEMBER;
    }

    public static GroupAddMemberFragment newInstance(Bundle args) {
        GroupAddMemberFragment fragment = new GroupAddMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListItemListener=new ListItemInteractionListener();
        getValues();
    }

    /**
     * mUserId is resolved only while null, so a second run keeps the first value. Without
     * arguments, or without a "user_id" key, the own jabber id is used.
     */
    private void getValues() {


        if (mUserId == null) {
            mUserId= APP_CONFIG.my_jabber_id;
            if (getArguments() != null) {
                Bundle args = getArguments();
                Log.d(TAG, "onCreate: "+args.getString("user_id"));
                mUserId = args.getString("user_id", APP_CONFIG.my_jabber_id);
            }
        }
        Log.d(TAG, "onCreate: jid->" + APP_CONFIG.my_jabber_id);
        Log.d(TAG, "onCreate: jid->" + mUserId);
        mUser = DatabaseUtil.instance.get_DB_User(mUserId);
        // An unknown jid gives an unsaved placeholder: there is no group, and onResume leaves.
        if (mUser.getId() == null) {
            mUser = null;
        }
        // Only users with Is_group false and Registered true are offered.
        mAllContacts=DBHelper.getDaoSession().getDB_UserDao().queryBuilder().where(DB_UserDao.Properties.Is_group.eq(false),
                DB_UserDao.Properties.Registered.eq(true))
                .list();
        Log.d(TAG, "getValues: mAllContacts.size->"+mAllContacts.size());

        // Drop the contacts that are already members of the group
        List<DB_Group_User> groupUsers = mUser == null ? new ArrayList<DB_Group_User>() : mUser.getGroupUsers();
        DB_UserDao dbUserDao=DBHelper.getDaoSession().getDB_UserDao();
        // Removal uses List.remove(Object), which matches by equals. A member that is not among
        // the queried contacts, such as an unregistered user, removes nothing.
        for (DB_Group_User groupUser : groupUsers) {
            Log.d(TAG, "getValues: groupUser->"+groupUser.getUserKey());
            mAllContacts.remove(dbUserDao.load(groupUser.getUserKey()));
        }

        Log.d(TAG, "getValues: mAllContacts.size->"+mAllContacts.size());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_group_add_member, container, false);
        mListener.setNavigationIcon(android.R.drawable.ic_menu_revert);
        mNonGroupContactsListView = (ListView) rootView.findViewById(R.id.non_group_contacts);

        // Set the adapter
        ContactsAdaptor mGroupMemebersAdapter=new ContactsAdaptor(mListItemListener,getMainActivity(),mAllContacts,false);
        mNonGroupContactsListView.setAdapter(mGroupMemebersAdapter);
        return rootView;
    }

    /**
     * Opens the PROFILE fragment with the group id under "cid", hiding the progress dialog first.
     * It needs mUser to be non-null.
     */
    private void goToChatFragment(){
        ApplicationUtil.hideProgress(mProgressDialog);
        Bundle args = new Bundle();
        args.putLong("cid", mUser.getId());
        mListener.navigateToFragment(FRAGMENT_ENUM.PROFILE,args,true);
    }



    @Override
    public void onResume() {
        super.onResume();
        if(mUser==null){
            goToConversations();
        }
    }

    /**
     * Returns to the page named by the "back_to" argument, or to CONVERSATIONS by default, passing
     * the group id back as "user_id". A value that is not a FRAGMENT_ENUM constant makes valueOf
     * throw; the exception is caught and logged, and CONVERSATIONS is kept.
     */
    @Override
    public void goBackPressed() {
        FRAGMENT_ENUM fragment_enum= FRAGMENT_ENUM.CONVERSATIONS;
        Bundle args2Send = new Bundle();
        args2Send.putString("user_id", mUserId);

        if(getArguments()!=null){
            String back_to=getArguments().getString("back_to");
            if(back_to!=null){
                try {
                    fragment_enum=FRAGMENT_ENUM.valueOf(back_to);
                }catch (Exception e){
                    Log.d(TAG, "goBackPressed: mUserId"+ mUserId);
                    e.printStackTrace();
                }
            }
        }
        mListener.navigateToFragment(fragment_enum, args2Send, true);
    }

    /**
     * The progress dialog is created on the UI thread. The IQ, of type get, carries action_type
     * "member_add" and the tapped jid, and is addressed to the group's id.
     */
    private void addMember(final String clickedUserId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = ApplicationUtil.showProgress(getMainActivity(),"Adding member ...");
            }
        });

        Map<String,String> actionData=new HashMap<String, String>();
        actionData.put("action_type","member_add");
        actionData.put("jid",clickedUserId);

            final MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS,actionData);
            msg.setType(IQ.Type.get);
            msg.setTo(mUserId);
            // Success and failure both end in goToChatFragment; failure shows a "Couldnot Add"
            // toast first. Both switch to the UI thread because the callbacks may run elsewhere.
            StanzaListener callback=new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    Log.d(TAG, "processPacket: add_member successfully");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationUtil.hideProgress(mProgressDialog);
                            goToChatFragment();
                        }
                    });
                }
            };
            ExceptionCallback exceptionCallback=new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    Log.e(TAG, "processException: " + exception.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationUtil.hideProgress(mProgressDialog);
                            Toast.makeText(getMainActivity(), "Couldnot Add", Toast.LENGTH_LONG).show();
                            goToChatFragment();
                        }
                    });
                }
            };
            Factory.sendIqWithResponseCallback(msg,callback,exceptionCallback);
    }

    private class ListItemInteractionListener implements OnListFragmentInteractionListener {
        @Override
        public void onListFragmentInteraction(DB_User dbUser, ITEM_CLICK_TYPE pressType) {
            Log.d(TAG, "onListFragmentInteraction: dbUser->"+dbUser.getDisplay_name()+"    -> pressType->"+pressType);
            // Long presses are ignored. A tap on the name area or the thumbnail adds that user by
            // its user_id.
            if(pressType==ITEM_CLICK_TYPE.CONTENT_CLICK || pressType==ITEM_CLICK_TYPE.THUMBNAIL_CLICK){
                addMember(dbUser.getUser_id());
            }

        }
    }
}
