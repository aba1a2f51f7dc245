package com.selneria.jetaudio.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;

import unnamed.Logger;

/**
 * Base of the settings screens: they read and write the app's settings file, hear its changes
 * while they are shown, and tell the rest of the app about them with settings commands
 * (broadcast "settingsChange", extra "command" plus at most one value) or, for the player's
 * options, the bound playback service.
 */
public abstract class JBasePreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static final String ACTION_SETTINGS_CHANGE = "com.selneria.jetaudioplut.settingsChange";

    public PreferenceManager mPrefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // before the subclass inflates its screen, so that the preferences bind to the app's file
        mPrefManager = getPreferenceManager();
        mPrefManager.setSharedPreferencesName(MediaActions.getPrefsName(getActivity()));
    }

    // Listening from start to stop: results (onActivityResult) arrive before onResume and their
    // changes must reach the handler too.
    @Override
    public void onStart() {
        super.onStart();
        mPrefManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        mPrefManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    public void sendCommand(String command) {
        send(new Intent(ACTION_SETTINGS_CHANGE).putExtra("command", command));
    }

    /** extraName null: the command alone. */
    public void sendIntCommand(String command, String extraName, int value) {
        Intent intent = new Intent(ACTION_SETTINGS_CHANGE).putExtra("command", command);
        if (extraName != null) {
            intent.putExtra(extraName, value);
        }
        send(intent);
    }

    public void sendBooleanCommand(String command, String extraName, boolean value) {
        Intent intent = new Intent(ACTION_SETTINGS_CHANGE).putExtra("command", command);
        if (extraName != null) {
            intent.putExtra(extraName, value);
        }
        send(intent);
    }

    public void sendStringCommand(String command, String extraName, String value) {
        Intent intent = new Intent(ACTION_SETTINGS_CHANGE).putExtra("command", command);
        if (extraName != null) {
            intent.putExtra(extraName, value);
        }
        send(intent);
    }

    private void send(Intent intent) {
        if (getActivity() != null) {
            Logger.sendBroadcast(getActivity(), intent);
        }
    }

    /** Hands a player option to the playback service; without a bound service nothing happens. */
    public void setPlayerOption(String name, int value) {
        MediaPlaybackService service = jetAudioSettingsActivity_v2.getService();
        if (service != null) {
            service.setAudioOption(name, value);
        }
    }

    /** Position of value in values; 0 (the first entry) when it is not there. */
    public int findIndex(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }
}
