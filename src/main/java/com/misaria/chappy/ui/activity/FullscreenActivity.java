/*
 * Routes the app's launch and incoming intents to the right screen. When a user has no stored
 * identity it opens the login screen. Otherwise runAction turns the launching intent's action,
 * MIME type, data and extras into a target fragment plus arguments, and hands them to
 * goToMainActivity, which opens MainActivity with the target's name under goto_fragment. Both
 * paths call finish() on this activity. The chat gallery returns through it with ACTION_MAIN and a
 * goto_fragment name, so the identity check runs again before MainActivity opens.
 */
package com.misaria.chappy.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.ui.activity.login.LoginActivity;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.pub.MyApplication;
import com.misaria.pub.R;

public class FullscreenActivity extends AppCompatActivity {
    private static final int UI_ANIMATION_DELAY = 100;
    private final Handler mHideHandler = new Handler();
    private String TAG = "FullScreenActivity";
    /**
     * Wraps runAction so delayedShow can post it to mHideHandler.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            runAction();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Routing runs here, after onCreate has set the layout. Both branches of runAction then
        // finish this activity.
        runAction();
    }

    /**
     * Schedules runAction through mShowPart2Runnable after UI_ANIMATION_DELAY, which is 100 ms,
     * instead of calling it at once.
     */
    private void delayedShow() {
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    private void runAction() {
        // The jabber id and the self record in APP_CONFIG must both be present. If either is null,
        // the user goes to LoginActivity instead of MainActivity.
        if (APP_CONFIG.my_jabber_id == null || APP_CONFIG.getSelf() == null) {
            MyApplication.initializeTwitter();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        } else {
            // Both stay null unless a branch below recognises the intent, and then MainActivity
            // opens with no target fragment. Every branch sets them together, so a non-null target
            // always comes with non-null arguments, which goToMainActivity relies on.
            FRAGMENT_ENUM fragment2navigate = null;
            Bundle fragment2navigateArgs = null;

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            String data = intent.getDataString();
            Bundle extras = intent.getExtras();
            Log.d(TAG, "onCreate: action->" + action);
            Log.d(TAG, "onCreate: Intent.ACTION_VIEW.equals(action)->" + Intent.ACTION_VIEW.equals(action));
            Log.d(TAG, "onCreate: Intent.ACTION_MAIN.equals(action)->" + Intent.ACTION_MAIN.equals(action));
            Log.d(TAG, "onCreate: data != null->" + (data != null));
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText != null) {
                        Bundle args = new Bundle();
                        args.putString("command", "sharedText");
                        args.putString("sharedText", sharedText);
                        fragment2navigate = FRAGMENT_ENUM.CONVERSATIONS;
                        fragment2navigateArgs = args;
                    }
                } else if (type.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null) {
                        Log.d(TAG, "handleSendImage: mImageSharedUri->" + imageUri.getPath());
                        Log.d(TAG, "handleSendImage: imageUri.toString()->" + imageUri.toString());
                        Bundle args = new Bundle();
                        args.putString("command", "sharedImage");
                        args.putString("mImageSharedUri", imageUri.toString());
                        fragment2navigate = FRAGMENT_ENUM.CONVERSATIONS;
                        fragment2navigateArgs = args;
                    }
                }
            } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
                Log.d(TAG, "onCreate: ACTION_VIEW data->" + data);
                String nick_name = null;
                try {
                    Uri uri = Uri.parse(data);
                    nick_name = uri.getQueryParameter("nick");
                    if (nick_name == null || nick_name.isEmpty()) {
                        nick_name = uri.getQueryParameter("mobile");
                    }
                } catch (Exception e) {
                }

                Log.d(TAG, "runAction: nick_name" + nick_name);
                if (nick_name != null && !nick_name.isEmpty()) {
                    // Example: a nick of " bob" becomes "BOB", and ADD_BY_NICK then opens with it
                    // under nick_searched.
                    nick_name = nick_name.toUpperCase().trim();
                    Log.d(TAG, "onCreate: nick_searched1->" + nick_name);
                    fragment2navigateArgs = new Bundle();
                    fragment2navigateArgs.putString("nick_searched", nick_name);
                    fragment2navigate = FRAGMENT_ENUM.ADD_BY_NICK;
                }
            } else if (Intent.ACTION_MAIN.equals(action) && extras != null) {
                // Callers send ACTION_MAIN with goto_fragment holding a FRAGMENT_ENUM constant
                // name. All extras are forwarded as the target's arguments, goto_fragment itself
                // included.
                String goto_fragment_name = extras.getString("goto_fragment");
                Log.d(TAG, "runAction: goto_fragment_name->" + goto_fragment_name);
                if (goto_fragment_name != null) {
                    // valueOf throws IllegalArgumentException when goto_fragment names no
                    // FRAGMENT_ENUM constant; MainActivity then opens with no target.
                    try {
                        fragment2navigate = FRAGMENT_ENUM.valueOf(goto_fragment_name);
                        fragment2navigateArgs = extras;
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "runAction: no fragment named " + goto_fragment_name);
                    }
                }
            }
            goToMainActivity(fragment2navigate, fragment2navigateArgs);

        }
    }

    /**
     * Starts MainActivity with ACTION_MAIN and request code MainActivity.REQUEST_INVITE, then
     * finishes this activity. When a target was chosen, the arguments are copied into the extras
     * first and goto_fragment is written afterwards, so it overrides any goto_fragment already in
     * the arguments.
     */
    private void goToMainActivity(FRAGMENT_ENUM fragment2navigate, Bundle fragment2navigateArgs) {
        Intent detailIntent = new Intent(getApplicationContext(), MainActivity.class);
        detailIntent.setAction(Intent.ACTION_MAIN);
        Log.d(TAG, "goToMainActivity: fragment2navigate->" + fragment2navigate);
        if (fragment2navigate != null) {
            Log.d(TAG, "goToMainActivity: fragment2navigateArgs->" + fragment2navigateArgs.toString());
            detailIntent.putExtras(fragment2navigateArgs);
            detailIntent.putExtra("goto_fragment", fragment2navigate.name());
        }
        startActivityForResult(detailIntent, MainActivity.REQUEST_INVITE);
        finish();
    }

}
