package com.rockerhieu.emojicon;

import android.content.Context;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The library's emoji grid adapter, which is package-private there, opened to the app's screens.
 */
public class PublicEmojiAdapter extends EmojiAdapter {
    public PublicEmojiAdapter(Context context, Emojicon[] data, boolean useSystemDefault) {
        super(context, data, useSystemDefault);
    }
}
