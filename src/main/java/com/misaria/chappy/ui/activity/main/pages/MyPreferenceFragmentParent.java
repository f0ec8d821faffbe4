/*
 * Wires a preference screen into the main activity. onAttach takes the activity as its
 * OnMainFragmentInteractionListener, onStart reports this fragment, with its fragment_enum and
 * arguments, as the current one, onResume records a screen view, and onDetach drops the listener.
 */
package com.misaria.chappy.ui.activity.main.pages;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.OnMainFragmentInteractionListener;
import com.misaria.pub.MyApplication;
import com.rockerhieu.emojicon.EmojiconEditText;

/**
 * Base for main-activity screens made of preferences, shown through the platform
 * FragmentManager; it mirrors MyFragmentParent.
 */
public class MyPreferenceFragmentParent extends PreferenceFragment implements MyFragmentParentInterface {

    private static final String TAG = "PreferenceFragmentParent";

    protected OnMainFragmentInteractionListener mListener;
    public FRAGMENT_ENUM fragment_enum;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach: ");
        // If the activity does not implement the listener, the cast failure is only logged and
        // mListener stays null.
        try {
            mListener = (OnMainFragmentInteractionListener) activity;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen makes it the current fragment again.
        mListener.attachAsCurrentFragment(this, fragment_enum, getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView(getClass().getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void goBackPressed() {
        // Unless a subclass overrides it, back leads to the conversations list with empty
        // arguments.
        mListener.navigateToFragment(FRAGMENT_ENUM.CONVERSATIONS, new Bundle(), true);
    }

    @Override
    public void toolbarClicked() {
    }

    @Override
    public EmojiconEditText getMessageText() {
        // A preference screen has no message input, so it returns none.
        return null;
    }
}
