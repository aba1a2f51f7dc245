/*
 * Starts the app: installs an uncaught-exception handler, applies the theme, initializes
 * permissions and the disk cache root, shows a splash layout, migrates stored preferences, then
 * binds to the playback service. When the service connects, a VIEW intent carrying a playlist id
 * plays that playlist. Otherwise the activity opens the player if asked and the service already
 * has a queue, finishing itself, or opens the browser tab saved in active_tab_v2.
 * PlayerLaunchActivity and PlaylistLaunchActivity reuse this startup, and the service token taken
 * here is released in onDestroy.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.TextView;

import com.selneria.jetaudio.networkBrowser.JMusicDiskCacheManager;
import com.selneria.jetaudioplut.R;

import unnamed.AccentColors;
import unnamed.AppSettings;
import unnamed.ColorUtils;
import unnamed.ColorUtils2;
import unnamed.CustomizedExceptionHandler;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.ThemeUtils;

public class MusicBrowserActivity extends Activity {

    /**
     * Shifts a stored layout-style index: negative values, including the -1 default for an unset
     * key, stay as they are, and so do 0 to 2; 3 and up gain 2, so "3" becomes "5" and "7" becomes
     * "9". It writes only to the editor, so the caller must commit, and a non-numeric value throws
     * NumberFormatException out to the caller.
     */
    public final void remapIntPreference(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String defValue) {
        
        int val = Integer.valueOf(prefs.getString(key, defValue));
        if (val < 0) {
            return;
        } else if (val >= 3) {
            val += 2;
            editor.putString(key, Integer.toString(val));
        }
    }
    
    /**
     * Runs on every launch: some boolean flags are forced each time, while each versioned block
     * checks its *_ver key, which reads 0 when absent, sets it to 1 and so runs once. All edits
     * are committed together at the end; the versioned and accent blocks catch their own
     * exceptions, so a bad value in one does not stop the rest.
     */
    public final void upgradePreferences() {
        
        try {
            
            SharedPreferences prefs = getSharedPreferences(MediaActions.getPrefsName(this), 0);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("notification_use_bluetooth_avrcp_FLAG", true);
            
            editor.putBoolean("facebook_use", false);
            
            editor.putBoolean("full_screen_window_FLAG", false);
            editor.putBoolean("translucent_statusbar_FLAG", true);
            editor.putBoolean("use_new_button", true);

            // One-time migration of lockscreen_mode: modes 1, 2, 3 are reset, 4, 5, 6 only where restricted
            try {
                int ver = prefs.getInt("lockscreen_mode_ver", 0);
                if (ver == 0) {
                    editor.putInt("lockscreen_mode_ver", 1);
                    // Example: a stored "2" becomes "0"; a "5" becomes "0" only when
                    // AppSettings.restrictsLockscreenModes() is true; "0" and other values stay.
                    int val = Integer.valueOf(prefs.getString("lockscreen_mode", "0"));
                    if (val == 1 || val == 2 || val == 3) {
                        editor.putString("lockscreen_mode", Integer.toString(0));
                        // Keeps val in step with the new value, so the restricted check below sees
                        // 0.
                        val = 0;
                    }
                    
                    if (AppSettings.restrictsLockscreenModes()) {
                        if (val == 4 || val == 5 || val == 6) {
                            editor.putString("lockscreen_mode", Integer.toString(0));
                        }
                    }
                }
            } catch (Exception ex) {}

            try {
                int ver = prefs.getInt("layout_style_ver", 0);
                if (ver == 0) {
                    editor.putInt("layout_style_ver", 1);
                    // Shifts both the plain and the "2" variant of each section's style key.
                    remapIntPreference(prefs, editor, "layout_style_preferences_artist", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_artist2", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_album", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_album2", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_song", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_song2", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_folder", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_folder2", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_genre", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_genre2", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_playlist", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_playlist2", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_network", "-1");
                    remapIntPreference(prefs, editor, "layout_style_preferences_network2", "-1");
                }
            } catch (Exception ex) {}

            // Fill in defaults for theme preferences that are not set yet
            if (AppSettings.supportsAdvancedThemes()) {

                // An unset key reads as -1 here and gets its default; a stored non-negative value
                // is left as is.
                int playerTheme = Integer.valueOf(prefs.getString("player_theme_preferences2", "-1"));
                if (playerTheme < 0) {
                    editor.putString("player_theme_preferences2", "2");
                }

                int albumartMode = Integer.valueOf(prefs.getString("albumart_mode_for_lockscreen2", "-1"));
                if (albumartMode < 0) {
                    editor.putString("albumart_mode_for_lockscreen2", "1");
                }
                
                int notifBg = Integer.valueOf(prefs.getString("notification_background_color2", "-1"));
                if (notifBg < 0) {
                    editor.putString("notification_background_color2", "8");
                }
                
                int playerTheme3 = Integer.valueOf(prefs.getString("player_theme_preferences3", "-1"));
                if (playerTheme3 < 0) {
                    // Derived from the stored player_theme_preferences2 minus 1, read from prefs
                    // and not from the editor. When that key was only just defaulted above, the
                    // "2" fallback applies and this becomes "1"; a stored "4" gives "3".
                    editor.putString("player_theme_preferences3", Integer.toString(Integer.parseInt(prefs.getString("player_theme_preferences2", "2"))-1));
                }
                int playerTheme3L = Integer.valueOf(prefs.getString("player_theme_preferences3_land", "-1"));
                if (playerTheme3L < 0) {
                    // Same for the landscape key, whose source player_theme_preferences2_land is
                    // never defaulted here, so an unset source gives "1".
                    editor.putString("player_theme_preferences3_land", Integer.toString(Integer.parseInt(prefs.getString("player_theme_preferences2_land", "2"))-1));
                }
                
            }
            
            // Unset accent colors default to the last entry
            try {
                int browser_accent = Integer.valueOf(prefs.getString("browser_accent_color2", "-1"));
                if (browser_accent < 0) {
                    // Both accent keys get the last index of the accent table, e.g. "7" for eight
                    // entries, but only when the browser key is unset; the player key is never
                    // checked on its own.
                    int len = ColorUtils.accentColors.length;
                    editor.putString("browser_accent_color2", Integer.toString(len-1));
                    editor.putString("player_accent_color2", Integer.toString(len-1));
                }

                int widget_bg_color = Integer.valueOf(prefs.getString("widget_background_color2", "-1"));
                if (widget_bg_color < 0) {
                    editor.putString("widget_background_color2", "5");
                }
            } catch (Exception ex) {}
            
            try {
                int ver = prefs.getInt("auto_show_playlist_flag_ver", 0);
                if (ver == 0) {
                    editor.putInt("auto_show_playlist_flag_ver", 1);
                    // One-time values: the first three flags off, the last three on; later runs
                    // leave user changes alone because the version key is then 1.
                    editor.putBoolean("show_playlist_flag_recently_added_auto", false);
                    editor.putBoolean("show_playlist_flag_recently_played_auto", false);
                    editor.putBoolean("show_playlist_flag_most_played_auto", false);
                    editor.putBoolean("show_playlist_flag_favorites_auto", true);
                    editor.putBoolean("show_playlist_flag_shared_playlists_auto", true);
                    editor.putBoolean("show_playlist_flag_my_playlists_auto", true);
                }
            } catch (Exception ex) {}
            
            // commit writes synchronously, so the migrated values are stored before onCreate goes
            // on to read prefs and bind the service.
            editor.commit();

            ColorUtils.applyAccentColor(-1);
            AccentColors.applyPlayerAccentColor(-1);            
                
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle icicle) {

        // Install the app's handler for uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));
        super.onCreate(icicle);
        
        Logger.log("MusicBrowser : onCreate()\n");
        
        
        ThemeUtils.applyTheme(this);
        PermissionUtils.initialize(this);
        JMusicDiskCacheManager.initRootDir(this);

        // Show the splash layout and take the theme flag from its title color
        try {
            // First guess from AppSettings; it is replaced below when the splash title exists,
            // with a dark text color meaning a light theme.
            if (!AppSettings.usesDarkTheme()) {
                MediaActions.isLightTheme = true;
            } else {
                MediaActions.isLightTheme = false;
            }
            setContentView(R.layout.splash_first);
            TextView textView = (TextView)findViewById(R.id.title);
            if (textView != null) {
                MediaActions.isLightTheme = !ColorUtils2.isLightColor(textView.getCurrentTextColor());
            }
        } catch (Exception ex) {}

        SharedPreferences prefs = getSharedPreferences(MediaActions.getPrefsName(this),
                0);

        upgradePreferences();

        final Intent intent = getIntent();
        // Precedence for showPlayer: the stored show_player_launch value, then true for
        // PlayerLaunchActivity, then any showPlayer intent extra, which wins.
        boolean showPlayer = prefs.getBoolean("show_player_launch", false);
        // -99 means that no playlist was requested
        long id = -99L;

        if (this instanceof PlayerLaunchActivity) {
            showPlayer = true;
            Logger.log("Intent: Launch Player from PlayerLaunchActivity");
        }

        try {
            final String action = intent.getAction();
            final String scheme = intent.getScheme();
            // Only a VIEW intent with no scheme is read for a playlist id, taken from the string
            // extra "playlist". A value that is not a number throws before id changes, and the
            // showPlayer extra is then never read.
            if ("android.intent.action.VIEW".equals(action)
                    && TextUtils.isEmpty(scheme)) {
                String data = intent.getStringExtra("playlist");
                if (!TextUtils.isEmpty(data)) {
                    id = Long.parseLong(data);
                } else {
                    id = -99L;
                }
            } else {
                id = -99L;
            }
            showPlayer = intent.getBooleanExtra("showPlayer", showPlayer);
        } catch (Exception ex) {
        }

        // The playlist path ignores showPlayer, and playback waits until the service is connected.
        if (id != -99L) {

            final long playlistId = id;
            serviceToken = MediaActions.bindToService(this, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName classname,
                        IBinder obj) {
                    PlaylistBrowserActivity.playPlaylistTracks(
                            MusicBrowserActivity.this, playlistId, true, false, true,
                            true);
                }

                @Override
                public void onServiceDisconnected(ComponentName classname) {
                }
            });

        } else {

            Logger.log("MusicBrowser : ShowPlayer: " + showPlayer);
            final boolean showPlayerFlag = showPlayer;
            serviceToken = MediaActions.bindToService(this, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName classname,
                        IBinder obj) {
                    // The binder is cast to this app's MediaPlaybackService.LocalBinder; any other
                    // binder type throws ClassCastException.
                    MediaPlaybackService service = ((MediaPlaybackService.LocalBinder) obj)
                            .getService();
                    // An empty service queue sends even a showPlayer launch to the browser; only
                    // the player path finishes this activity.
                    if (showPlayerFlag && service != null && service.hasQueue()) {
                        MediaActions.showPlayerActivity(MusicBrowserActivity.this, false);
                        MusicBrowserActivity.this.finish();
                    } else {
                        // Opens the saved tab index, or 0 when none was stored.
                        int tabWidget = prefs.getInt("active_tab_v2", 0);
                        MediaActions.showBrowserTab(MusicBrowserActivity.this, tabWidget,
                                true);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName classname) {

                }
            });
        }
    }

    public MediaActions.ServiceToken serviceToken;

    @Override
    public void onDestroy() {
        // Unbinds only when a bind produced a token.
        if (serviceToken != null)
            MediaActions.unbindFromService(serviceToken);
        Logger.log("MusicBrowser : onDestroy()\n");
        super.onDestroy();
    }
}
