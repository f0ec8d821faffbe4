package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * Listener for emojicon clicks.
 */
public interface OnEmojiconClickedListener {
    /**
     * Invoked when an emojicon is clicked.
     */
    void onEmojiconClicked(Emojicon emojicon);
}
