/*
 * Builds the settings "about" screen: the installed version name, an update panel shown only when
 * APP_VERSION.updateAvailable() reports one, a store button, HTML links for terms and feedback,
 * and a line that cycles through LoginActivity.textToShow. onCreateView starts a Timer whose
 * background task advances an index and posts the next string to the UI thread. onDestroyView
 * cancels that Timer, so the rotation lives exactly as long as the view it updates. A back press
 * returns to the main settings page through the host listener.
 */
package com.misaria.chappy.ui.activity.main.pages.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.misaria.chappy.config.APP_VERSION;
import com.misaria.chappy.ui.activity.login.LoginActivity;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.SHARED_PREF_KEYS;
import com.misaria.pub.R;

import java.util.Timer;
import java.util.TimerTask;

public class SettingAboutAppFragment extends MyFragmentParent {

    /**
     * A new Timer is created each time the view is built; its tasks run on the Timer's own
     * background thread, not the UI thread.
     */
    private Timer activity_login_about_view_timer;
    private TextView mAboutAppTextView;
    /**
     * Index of the string last shown, incremented before use, so the first tick shows index 1.
     * With three strings: tick 1 shows 1, tick 2 shows 2, tick 3 reaches 3 and wraps to 0.
     */
    int textToShow_position = 0;
    /**
     * Holds the array that LoginActivity.textToShow refers to when this fragment is constructed.
     */
    String[] textToShow=LoginActivity.textToShow;

    /**
     * Attaches args as the fragment's arguments before returning the new instance.
     */
    public static SettingAboutAppFragment newInstance(Bundle args) {
        SettingAboutAppFragment instance = new SettingAboutAppFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void goBackPressed() {
        mListener.navigateToFragment(FRAGMENT_ENUM.SETTING_MAIN, new Bundle(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The toolbar logo is set through the host listener before the layout is inflated.
        mListener.setToobarLogo(R.mipmap.ic_launcher);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting_about_app, container, false);

        TextView versionTextView = (TextView) rootView.findViewById(R.id.setting_about_app_version);
        PackageInfo currentPackageInfo;
        // If the package lookup throws NameNotFoundException, the stack trace is printed and the
        // version label keeps its layout text.
        try {
            currentPackageInfo = APP_VERSION.getCurrentPackageInfo();
            String versionStr = "App Version: " + currentPackageInfo.versionName;
            versionTextView.setText(versionStr);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        mAboutAppTextView = (TextView) rootView.findViewById(R.id.setting_about_app_about);
        // Starts the rotation now that mAboutAppTextView is set, since the first tick reads it one
        // second later.
        schedule_activity_login_about_view_timer();


        View setting_about_app_update = rootView.findViewById(R.id.setting_about_app_update);
        Button setting_about_app_update_button = (Button) rootView.findViewById(R.id.setting_about_app_update_button);
        TextView setting_about_app_update_live_version = (TextView) rootView.findViewById(R.id.setting_about_app_update_live_version);
        // The update panel starts hidden and is shown only when updateAvailable() is true, while
        // the latest-version label is filled from the stored preference either way.
        setting_about_app_update.setVisibility(View.GONE);
        setting_about_app_update_live_version.setText("Latest APP Version: " + DBHelper.getPrefString(SHARED_PREF_KEYS.LIVE_APP_VERSION_NAME.toString()));

        if (APP_VERSION.updateAvailable()) {
            setting_about_app_update.setVisibility(View.VISIBLE);
        }


        //Link to open play store for update
        setting_about_app_update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market URI first; if no activity handles it,
                // ActivityNotFoundException triggers the web page for the same package id.
                final String appPackageName = DBHelper.mContext.getPackageName();
                try {
                    getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod is what makes
        // the TextView act on taps on it.
        Spanned mTermsAndConditionsStr = Html.fromHtml("<a href=\"http://www.messenger.example\">Terms and Conditions</a>");
        TextView setting_about_app_terms = (TextView) rootView.findViewById(R.id.setting_about_app_terms);
        setting_about_app_terms.setText(mTermsAndConditionsStr);
        setting_about_app_terms.setMovementMethod(LinkMovementMethod.getInstance());


        // A mailto link, made clickable the same way as the terms link above.
        Spanned setting_about_app_contact_spanned = Html.fromHtml("<a href=\"mailto:feedback@messenger.example\">Send Feedback</a>");
        TextView setting_about_app_contact = (TextView) rootView.findViewById(R.id.setting_about_app_contact);
        setting_about_app_contact.setText(setting_about_app_contact_spanned);
        setting_about_app_contact.setMovementMethod(LinkMovementMethod.getInstance());


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer started in onCreateView stops with the view it updates.
        activity_login_about_view_timer.cancel();
    }

    /**
     * The first run comes after 1000 ms and then every 3000 ms at a fixed rate. Only setText is
     * posted through runOnUiThread, because views may be touched only from the UI thread.
     */
    private void schedule_activity_login_about_view_timer() {
        activity_login_about_view_timer = new Timer();
        activity_login_about_view_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                textToShow_position++;
                if (textToShow_position >= textToShow.length) {
                    textToShow_position = 0;
                }
                // Copied into a final local, so the posted Runnable shows the string picked on
                // this tick even if the index moves before it runs.
                final String text2Show = textToShow[textToShow_position];
                SettingAboutAppFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAboutAppTextView.setText(text2Show);
                    }
                });
            }
        }, 1000, 3000);
    }



}
