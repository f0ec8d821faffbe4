/*
 * Callbacks the host activity can forward to its current page: back press, toolbar click, activity
 * result and message-field access.
 */
package com.misaria.chappy.ui.activity.main.pages;

import android.content.Intent;

import com.rockerhieu.emojicon.EmojiconEditText;

public interface MyFragmentParentInterface {
    public void goBackPressed();
    public void toolbarClicked();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public EmojiconEditText getMessageText();
}
