/*
 * Base fragment for the main activity's pages. On attach it takes the host activity as an
 * OnMainFragmentInteractionListener. On each start it reports itself, its fragment_enum and its
 * arguments to that listener as the current page, and on detach it drops both references.
 * Subclasses navigate through helpers that put ids into a Bundle under "cid", "topic_id" or
 * "user_id" and pass it to navigateToFragment; the default back action opens the conversations
 * page.
 */
package com.misaria.chappy.ui.activity.main.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.OnMainFragmentInteractionListener;
import com.misaria.pub.MyApplication;
import com.rockerhieu.emojicon.EmojiconEditText;

public class MyFragmentParent extends Fragment implements MyFragmentParentInterface{

    private static final String TAG = "FragmentParent";

    protected OnMainFragmentInteractionListener mListener;
    protected Activity activity = null;
    protected EmojiconEditText mMessage2SendEditText;
    /**
     * Must be set before onStart, since it is sent to the listener as this page's identity.
     */
    public FRAGMENT_ENUM fragment_enum;

    /**
     * Throws and catches an exception only to print the current call stack; execution then carries
     * on normally.
     */
    public static void printStackTrace() {
        try {
            throw new Exception("printing stacktrace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadDbUserMessages(DB_User dbUser) {

    }

    public static void reloadDbUserMessages(long dbUserCloudId) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Each resume is tracked under the concrete subclass's simple name.
        MyApplication.getInstance().trackScreenView(getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // This runs on every start, so the activity learns the current page again after returning
        // from the back stack or background. It relies on onAttach having set mListener.
        mListener.attachAsCurrentFragment(this,fragment_enum,getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach: ");
        // A host that does not implement the listener interface is only logged here, which leaves
        // mListener null.
        try {
            mListener = (OnMainFragmentInteractionListener) activity;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        this.activity = activity;

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With activity cleared, runOnUiThread does nothing after detach.
        mListener = null;
        activity = null;
    }

    @Override
    public void goBackPressed() {
        mListener.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS,new Bundle(),true);
    }
    protected void runOnUiThread(Runnable runnable){
        if (getMainActivity() != null){
            getMainActivity().runOnUiThread(runnable);
        }
    }
    protected Activity getMainActivity(){
        return activity;
    }

    @Override
    public void toolbarClicked() {

    }
    public EmojiconEditText getMessageText(){
        return mMessage2SendEditText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void goToConversations(){
        mListener.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS,new Bundle(),true);
    }
    protected void goToChat(DB_User dbUser,boolean addToBackstack)
    {
        loadDbUserMessages(dbUser);

        Bundle args = new Bundle();
        // The user's id is sent as "cid", and this overload opens the topic list rather than a
        // specific chat.
        long cloudGroupId= dbUser.getId();

        args.putLong("cid", cloudGroupId);
        mListener.navigateToFragment(FRAGMENT_ENUM.CHAT_TOPICS,args,addToBackstack);
    }
    protected void goToChat(DB_User db_user,Long TopicId,boolean addToBackstack)
    {
        loadDbUserMessages(db_user);

        Bundle args = new Bundle();
        long cloudGroupId= db_user.getId();

        args.putLong("cid", cloudGroupId);
        // TopicId is unboxed here, so it must not be null.
        args.putLong("topic_id",TopicId);
        mListener.navigateToFragment(FRAGMENT_ENUM.CHAT,args,addToBackstack);
    }
    /**
     * Writes into the caller's bundle, so any extras already in it reach the chat page as well.
     */
    protected void goToChat(DB_User db_user,Long TopicId,boolean addToBackstack,Bundle args){

        loadDbUserMessages(db_user);
        long cloudGroupId= db_user.getId();

        args.putLong("cid", cloudGroupId);
        args.putLong("topic_id",TopicId);
        mListener.navigateToFragment(FRAGMENT_ENUM.CHAT,args,addToBackstack);
    }
    protected void goToProfile(Long group_cid,boolean addToBackstack)
    {
        Bundle args = new Bundle();
        args.putLong("cid", group_cid);
        mListener.navigateToFragment(FRAGMENT_ENUM.PROFILE,args,addToBackstack);
    }
    /**
     * Identifies the profile by the string "user_id", unlike the overload above, which uses the
     * numeric "cid".
     */
    protected void goToProfile(String user_id,boolean addToBackstack)
    {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        mListener.navigateToFragment(FRAGMENT_ENUM.PROFILE,args,addToBackstack);
    }
}
