/*
 * Builds the settings screen from the setting_preferences XML and reacts to changes only while the
 * screen is in front. setDefaultSettingPreferences fills in stored values from that same XML. The
 * fragment tags itself with its screen value when it is constructed and wires the about-app row to
 * navigate through the host listener. It sets the title on start and listens for preference
 * changes between onResume and onPause. A change to the SHOW_ONLINE key posts a
 * SETTING_PREFERENCE_CHANGED message on the default EventBus, and other keys are ignored.
 */
package com.misaria.chappy.ui.activity.main.pages.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyPreferenceFragmentParent;
import com.misaria.chappy.util.SHARED_PREF_KEYS;
import com.misaria.pub.R;

import de.greenrobot.event.EventBus;

/**
 * The settings screen, kept in the default shared preferences that DBHelper reads.
 */
public class SettingPreference {

    /** Writes the defaults of every setting not yet stored. */
    public static void setDefaultSettingPreferences(Context context) {
        // With false, the defaults are read only if this has never run before, and stored values
        // are never overwritten, so calling it on every start is harmless.
        PreferenceManager.setDefaultValues(context, R.xml.setting_preferences, false);
    }

    public static class MainSettingPreferenceFragment extends MyPreferenceFragmentParent
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        public MainSettingPreferenceFragment() {
            fragment_enum = FRAGMENT_ENUM.SETTING_MAIN;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preferences);
            // The about-app key must name a preference in setting_preferences, since
            // findPreference gives null otherwise and this call would then throw.
            findPreference(getString(R.string.setting_about_app_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mListener.navigateToFragment(FRAGMENT_ENUM.SETTING_ABOUT_APP, new Bundle(), false);
                    // Returning true marks the click as handled, so no default preference action
                    // follows.
                    return true;
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();
            mListener.setMainTitle(getString(R.string.setting_title));
        }

        @Override
        public void onResume() {
            super.onResume();
            // This is paired with the unregister in onPause, so the listener is off whenever the
            // screen is not resumed.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /** Showing oneself online or not is sent as presence at once. */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Calling equals on the constant means a null key just fails the test instead of
            // throwing.
            if (SHARED_PREF_KEYS.SHOW_ONLINE.toString().equals(key)) {
                EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.SETTING_PREFERENCE_CHANGED));
            }
        }
    }
}
