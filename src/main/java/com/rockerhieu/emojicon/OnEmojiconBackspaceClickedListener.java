package com.rockerhieu.emojicon;

import android.view.View;

/**
 * Listener for the emojicon backspace key.
 */
public interface OnEmojiconBackspaceClickedListener extends EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    void onEmojiconBackspaceClicked(View v);
}
