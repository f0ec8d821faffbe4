/*
 * Callback through which a list reports the user row that was clicked and the kind of click.
 */
package com.misaria.chappy.ui.adaptors;

import com.misaria.chappy.database.DB_User;

public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(DB_User item, ITEM_CLICK_TYPE item_click_type);
}
