package com.misaria.chappy.ui.activity.chat;

import com.misaria.chappy.database.DB_Message;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnListFragmentInteractionListener {
    /**
     * Reports an interaction with item at position; isPressHold marks a press-and-hold.
     */
    void onListFragmentInteraction(DB_Message item, final int position, boolean isPressHold);

    void messageSelected(boolean selected);

    void goToTopic(Long topic_id);

    void deleteMsgFromReceiverFlagEvent();
}
