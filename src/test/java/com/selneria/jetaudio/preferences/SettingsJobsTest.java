package com.selneria.jetaudio.preferences;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.selneria.jetaudio.AlbumBrowserActivity;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.TrackBrowserActivity;
import com.selneria.jetaudio.ui_component.SeekBarPreference;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.ColorUtils;
import unnamed.ImageLoader;
import unnamed.MediaItem;
import com.selneria.jetaudio.utils.TimerAlarm.JBackupAlarmReceiver;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each settings screen turns a change of its settings into what the rest of the app hears. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsJobsTest {

    private Application app;
    private SharedPreferences prefs;
    private MediaPlaybackService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preferences file named by MediaActions, which the settings screens listen to; the
        // tests write to it to simulate a change.
        prefs = app.getSharedPreferences(MediaActions.getPrefsName(app), 0);
        // The settings bind the playback service as the app does.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
    }

    @After
    public void tearDown() {
        // The settings activity keeps its service in a static field, so it is cleared to keep one
        // test's service out of the next.
        jetAudioSettingsActivity_v2.mService = null;
    }

    private jetAudioSettingsActivity_v2 open(String fragment) {
        // EXTRA_SHOW_FRAGMENT names the nested screen class with "$", and EXTRA_NO_HEADERS opens
        // that one screen without the header list.
        Intent intent = new Intent(app, jetAudioSettingsActivity_v2.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, jetAudioSettingsActivity_v2.class.getName() + "$" + fragment)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        return Robolectric.buildActivity(jetAudioSettingsActivity_v2.class, intent).setup().get();
    }

    private static android.app.Fragment shown(jetAudioSettingsActivity_v2 activity) {
        // With a single screen shown, the first fragment in the manager is that screen.
        return activity.getFragmentManager().getFragments().get(0);
    }

    /** The last settings command broadcast. */
    private Intent lastCommand() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.selneria.jetaudioplut.settingsChange".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void openingWithHeadersListsTheScreensAndMirrorsTheArtistImageSetting() {
        // An int stored under one key is mirrored into a string preference as "2" when the
        // settings open with headers.
        prefs.edit().putInt("artist_image_search_method", 2).commit();
        jetAudioSettingsActivity_v2 activity = Robolectric.buildActivity(jetAudioSettingsActivity_v2.class).setup().get();
        assertTrue(activity.getListAdapter().getCount() >= 6);
        assertEquals("2", prefs.getString("artist_image_search_method_pref", null));
    }

    @Test
    public void browserThemeChangeIsSent() {
        open("BrowserSettingsFragment");
        // The stored string "2" goes out as the int 2 in a ThemeChange command.
        prefs.edit().putString("layout_theme_preferences", "2").commit();
        Intent command = lastCommand();
        assertEquals("ThemeChange", command.getStringExtra("command"));
        assertEquals(2, command.getIntExtra("theme", -1));
    }

    @Test
    public void browserExtraGridMarginResendsLayoutStyles() {
        open("BrowserEtcSettingsFragment");
        prefs.edit().putBoolean("layout_style_grid_margin", true).commit();
        Intent command = lastCommand();
        assertEquals("LayoutStyleChange", command.getStringExtra("command"));
        assertEquals(1, command.getIntExtra("layout_style_preferences_network2", -1));
        // an unset landscape genre style goes out as the genre screen's own default, not as a list
        int genre2 = -1;
        // Each broadcast's genre2 value replaces the running one only when that extra is present,
        // so the loop ends with the last value sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            genre2 = sent.getIntExtra("layout_style_preferences_genre2", genre2);
        }
        assertEquals(7, genre2);
    }

    @Test
    public void tabLayoutStyleIsSentAsItsValue() {
        open("BrowserLayoutSettingsFragment");
        // The list value "20" is sent as the int 20 under the same key.
        prefs.edit().putString("layout_style_preferences_album", "20").commit();
        Intent command = lastCommand();
        assertEquals("LayoutStyleChange", command.getStringExtra("command"));
        assertEquals(20, command.getIntExtra("layout_style_preferences_album", -1));
    }

    @Test
    public void playerBackgroundThemeIsSent() {
        open("PlayerSettingsFragment");
        prefs.edit().putString("playbackwindow_background_preferences", "1").commit();
        Intent command = lastCommand();
        assertEquals("PlayerThemeChange", command.getStringExtra("command"));
        assertEquals(1, command.getIntExtra("theme", -1));
    }

    @Test
    public void playerButtonStyleChangeIsSent() {
        open("PlayerUISettingsFragment");
        prefs.edit().putBoolean("use_new_button", false).commit();
        assertEquals("ButtonStyleChange", lastCommand().getStringExtra("command"));
    }

    @Test
    public void playerBlackAndWhiteArtIsSent() {
        open("PlayerEtcSettingsFragment");
        prefs.edit().putBoolean("player_albumart_bw", true).commit();
        assertEquals("player_albumart_bw", lastCommand().getStringExtra("command"));
    }

    @Test
    public void crossfadeTimeGoesToThePlayer() {
        open("PlaybackSettingsFragment");
        // Robolectric delivers the service connection on the main looper, so it is run before the
        // change; otherwise the change would have no service to reach.
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putInt("xFade_Time_Value", 7).commit();
        assertEquals(7, service.getOption("XFade_Time"));
    }

    @Test
    public void displayTimeoutModeIsSent() {
        open("ScreenSettingsFragment");
        prefs.edit().putString("display_autooff_mode", "1").commit();
        Intent command = lastCommand();
        assertEquals("DisplayAutoOffModeChange", command.getStringExtra("command"));
        assertEquals(1, command.getIntExtra("DisplayAutoOffMode", -1));
    }

    @Test
    public void privacyPolicyOpensAWebPage() {
        jetAudioSettingsActivity_v2 activity = open("InfoSettingsFragment");
        jetAudioSettingsActivity_v2.InfoSettingsFragment fragment = (jetAudioSettingsActivity_v2.InfoSettingsFragment) shown(activity);
        // Calls the click handler directly; the started intent must be a view action with a data
        // address.
        fragment.onPreferenceClick(fragment.findPreference("jetaudio_privacy_policy"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertNotNull(started.getData());
    }

    @Test
    public void characterSetChangeIsSent() {
        open("MiscSettingsFragment");
        // The character set name is sent as stored, not converted.
        prefs.edit().putString("CharacterSet_Flag", "EUC-KR").commit();
        Intent command = lastCommand();
        assertEquals("CharacterSetChange", command.getStringExtra("command"));
        assertEquals("EUC-KR", command.getStringExtra("CharacterSet"));
    }

    @Test
    public void theNowPlayingBarAndListFollowTheNowPlayingSettings() throws Exception {
        MediaStoreStandIn.install(app, SampleMedia.make(new File(Environment.getExternalStorageDirectory(), "Music")));
        // The now-playing bar reads the service through this static field, so it is set before the
        // queue is opened from every song sorted by title.
        MediaActions.service = service;
        service.open(MediaActions.tracksFromCursor(app.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title")), 0);
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = albums.findViewById(R.id.nowplaying);
        // With default settings the bar shows its play button and hides the favourite button.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.nowplaying_play).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.nowplaying_favorite).getVisibility());

        // The three settings are changed on a separate settings screen while the album browser
        // stays open, so the bar must update in place.
        jetAudioSettingsActivity_v2.NowPlayingSettingsFragment screen =
                (jetAudioSettingsActivity_v2.NowPlayingSettingsFragment) shown(open("NowPlayingSettingsFragment"));
        ((android.preference.SwitchPreference) screen.findPreference("nowplaying_hide_controls_FLAG")).setChecked(true);
        ((android.preference.SwitchPreference) screen.findPreference("nowplaying_hide_progress_FLAG")).setChecked(true);
        ((ListPreference) screen.findPreference("nowplaying_show_favorites")).setValue("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.findViewById(R.id.nowplaying_play).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.nowplaying_progress).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.nowplaying_favorite).getVisibility());

        // a sideways fling on the bar goes to the next song, unless the gestures are off
        int first = service.getQueuePosition();
        ((android.preference.SwitchPreference) screen.findPreference("nowplaying_use_gesture_FLAG")).setChecked(false);
        fling(bar);
        assertEquals(first, service.getQueuePosition());
        ((android.preference.SwitchPreference) screen.findPreference("nowplaying_use_gesture_FLAG")).setChecked(true);
        fling(bar);
        assertEquals(first + 1, service.getQueuePosition());

        // text size and the landscape style of the now-playing list are Plus settings
        assertFalse(screen.findPreference("nowplaying_textsize").isEnabled());
        unnamed.PermissionUtils.setOwnedProducts(java.util.Collections.singleton(unnamed.PermissionUtils.PLUS_PRODUCT_ID));
        try {
            // The screen is opened again after ownership changes, so it is built with Plus owned.
            screen = (jetAudioSettingsActivity_v2.NowPlayingSettingsFragment) shown(open("NowPlayingSettingsFragment"));
            float normal = ((android.widget.TextView) bar.findViewById(R.id.title)).getTextSize();
            ((ListPreference) screen.findPreference("nowplaying_textsize")).setValue("2");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((android.widget.TextView) bar.findViewById(R.id.title)).getTextSize() > normal);

            // The landscape qualifier makes the landscape style apply: value "3" must give browse
            // mode 3 in the now-playing list opened afterwards.
            RuntimeEnvironment.setQualifiers("+land");
            android.app.Fragment layouts = shown(open("BrowserLayoutSettingsFragment"));
            ((ListPreference) ((android.preference.PreferenceFragment) layouts).findPreference("layout_style_preferences_nowplaying2")).setValue("3");
            TrackBrowserActivity list = Robolectric.buildActivity(TrackBrowserActivity.class, new Intent(Intent.ACTION_EDIT)
                    .putExtra("playlist", "nowplaying")).setup().get();
            assertEquals(3, list.browseMode);
        } finally {
            unnamed.PermissionUtils.setOwnedProducts(new java.util.HashSet<String>());
        }
    }

    /**
     * A leftward swipe at constant height from x 150 through 90 to 20 over 20 ms; the looper is
     * idled so the handling posted by the gesture runs.
     */
    private static void fling(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 150, 20, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 90, 20, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeSwitchIsSent() {
        jetAudioSettingsActivity_v2 activity = open("MiscEtcSettingsFragment");
        jetAudioSettingsActivity_v2.MiscEtcSettingsFragment fragment = (jetAudioSettingsActivity_v2.MiscEtcSettingsFragment) shown(activity);
        ((android.preference.SwitchPreference) fragment.findPreference("shake_use_FLAG")).setChecked(true);
        Intent command = lastCommand();
        assertEquals("Shake", command.getStringExtra("command"));
        assertTrue(command.getBooleanExtra("flag", false));
    }

    @Test
    public void carLayoutStyleRetitlesTheList() {
        jetAudioSettingsActivity_v2 activity = open("AutoSettingsFragment");
        jetAudioSettingsActivity_v2.AutoSettingsFragment fragment = (jetAudioSettingsActivity_v2.AutoSettingsFragment) shown(activity);
        prefs.edit().putString("auto_layout_style_artist", "2").commit();
        // The title of the open list preference must end with entry 2 of the layout-style labels
        // once "2" is stored.
        String label = app.getResources().getStringArray(com.selneria.jetaudioplut.R.array.layout_style_preference_entries)[2];
        assertTrue(((ListPreference) fragment.findPreference("auto_layout_style_artist")).getTitle().toString().endsWith(label));
    }

    /**
     * Depth-first search that returns the first view of the given type, checking v itself first;
     * returns null if none is found.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void themeAccentAndLayoutStyleChangeAnOpenBrowser() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        MediaStoreStandIn.install(app, SampleMedia.make(music));
        // Makes the browser take on the accent color, so the accent change below shows up in the
        // status bar.
        prefs.edit().putBoolean("browser_change_actionbar_color", true).commit();
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) find(albums.getWindow().getDecorView(), GridView.class);
        // Before the layout change, the album grid shows more than one column.
        assertTrue(grid.getNumColumns() != 1);

        open("BrowserSettingsFragment");
        // Theme "2" turns the open browser's window background to the solid color asserted below.
        prefs.edit().putString("layout_theme_preferences", "2").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xfffafafa, ((ColorDrawable) albums.getWindow().getDecorView().getBackground()).getColor());
        int before = albums.getWindow().getStatusBarColor();
        // Accent "3" must set the status bar to the first accent color, and that color must differ
        // from the previous one, so the check can't pass by chance.
        prefs.edit().putString("browser_accent_color2", "3").commit();
        shadowOf(Looper.getMainLooper()).idle();
        int accent = ColorUtils.getAccentColors(app)[0];
        assertTrue(accent != before);
        assertEquals(accent, albums.getWindow().getStatusBarColor());

        open("BrowserLayoutSettingsFragment");
        // Album layout style "1" changes the open grid to a single column.
        prefs.edit().putString("layout_style_preferences_album", "1").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getNumColumns());
    }

    @Test
    public void screenOrientationSettingTurnsTheScreens() throws Exception {
        MediaStoreStandIn.install(app, SampleMedia.make(new File(Environment.getExternalStorageDirectory(), "Music")));
        // Stored before the browser is created: mode "2" makes it request landscape as it opens.
        prefs.edit().putString("screen_orientation_mode", "2").commit();
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, albums.getRequestedOrientation());
    }

    @Test
    public void aChosenMusicFolderFiltersTheSongList() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        MediaStoreStandIn.install(app, SampleMedia.make(music));
        prefs.edit().putString("root_music_folder", music.getAbsolutePath()).commit();
        jetAudioSettingsActivity_v2 activity = open("BrowserSettingsFragment");
        jetAudioSettingsActivity_v2.BrowserSettingsFragment fragment = (jetAudioSettingsActivity_v2.BrowserSettingsFragment) shown(activity);
        fragment.onPreferenceClick(fragment.findPreference("root_music_folder_browse"));
        // the picker opens at the folder chosen before; the user goes into one artist's folder
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(java.util.Arrays.asList(picker.getItems()).indexOf("Anna Vale"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String folder = new File(music, "Anna Vale").getAbsolutePath();
        // The chosen folder is sent as the path of the latest settings command.
        assertEquals(folder, lastCommand().getStringExtra("path"));
        // the folder is only chosen: with "Music folder only" off every song stays listed
        Cursor songs = TrackBrowserActivity.queryTracksSorted(app, new String[] {"_data"}, -1, -1, -1, true, true);
        assertEquals(12, songs.getCount());
        songs.close();
        ((android.preference.SwitchPreference) fragment.findPreference("root_music_folder_FLAG")).setChecked(true);
        songs = TrackBrowserActivity.queryTracksSorted(app, new String[] {"_data"}, -1, -1, -1, true, true);
        assertEquals(5, songs.getCount());
        while (songs.moveToNext()) {
            assertTrue(songs.getString(0).startsWith(folder + "/"));
        }
        songs.close();
    }

    @Test
    public void clearingTheCacheEmptiesTheArtworkCache() {
        // Puts one artwork entry into the disk cache, so the check after the confirmation can show
        // that clearing the network cache also removed it.
        ImageLoader.initDiskCache(app);
        ImageLoader._diskCache.put("cover", 1, 2, new byte[] {1, 2, 3});
        assertTrue(ImageLoader._diskCache.contains("cover", 1, 2));
        jetAudioSettingsActivity_v2 activity = open("BrowserSettingsFragment");
        jetAudioSettingsActivity_v2.BrowserSettingsFragment fragment = (jetAudioSettingsActivity_v2.BrowserSettingsFragment) shown(activity);
        fragment.onPreferenceClick(fragment.findPreference("clear_network_cache"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ImageLoader._diskCache.contains("cover", 1, 2));
    }

    @Test
    public void aStoredValueBeyondTheSeekBarIsBroughtBackInRange() {
        // 99 is beyond the seek bar's range: the bar shows 10, and releasing it writes 10 back to
        // the preference and sends it to the service.
        prefs.edit().putInt("xFade_Time_Value", 99).commit();
        jetAudioSettingsActivity_v2 activity = open("PlaybackSettingsFragment");
        shadowOf(Looper.getMainLooper()).idle();
        SeekBarPreference xfade = (SeekBarPreference) ((jetAudioSettingsActivity_v2.PlaybackSettingsFragment) shown(activity))
                .findPreference("xFade_Time_Value");
        // Building the row binds the stored value to the bar, which is where the value is clamped.
        View row = xfade.getView(null, new LinearLayout(activity));
        SeekBar bar = (SeekBar) row.findViewById(android.R.id.progress);
        assertEquals(10, bar.getProgress());
        xfade.onStopTrackingTouch(bar);
        assertEquals(10, prefs.getInt("xFade_Time_Value", -1));
        assertEquals(10, service.getOption("XFade_Time"));
    }

    /**
     * Opens the Misc screen and returns its fragment, so a test can click its preferences.
     */
    private jetAudioSettingsActivity_v2.MiscSettingsFragment misc() {
        return (jetAudioSettingsActivity_v2.MiscSettingsFragment) shown(open("MiscSettingsFragment"));
    }

    /** Rebuilding the library hands every song of the music folder to the media scanner. */
    @Test
    public void rebuildingTheLibraryScansTheMusicFolder() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        MediaStoreStandIn.install(app, SampleMedia.make(music));
        // The library rebuild scans the chosen root folder, so that folder is set to the sample
        // music first.
        prefs.edit().putString("root_music_folder", music.getAbsolutePath()).commit();
        jetAudioSettingsActivity_v2.MiscSettingsFragment fragment = misc();
        fragment.onPreferenceClick(fragment.findPreference("rebuild_media_library"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Scanning runs off the main thread: waits up to 200 rounds of 10 ms for the first scanned
        // path.
        for (int i = 0; i < 200 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(music, "Anna Vale/Northern Lights/01 First Snow.wav").getPath()));
        assertTrue(prefs.getBoolean("RebuildMediaLibrary", false));
    }

    /** Restoring the playlists brings back the favourites of the last backup; without one it says so. */
    @Test
    public void restoringPlaylistsBringsBackTheFavourites() throws Exception {
        jetAudioSettingsActivity_v2.MiscSettingsFragment fragment = misc();
        fragment.onPreferenceClick(fragment.findPreference("restore_playlist"));
        // With no backup yet, confirming the restore shows the no-backup message instead of
        // restoring.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.selneria.jetaudioplut.R.string.restore_playlist_no_backup),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        MediaStoreStandIn.install(app, SampleMedia.make(music));
        java.util.ArrayList<MediaItem> list = new java.util.ArrayList<>();
        Cursor c = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, "title = 'First Snow'", null, null);
        c.moveToFirst();
        list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        c.close();
        service.open(list, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: the favourite is set, a backup is taken by running the backup
        // receiver, and then the favourite is cleared, so only a restore can bring it back.
        service.toggleCurrentFavorite();
        new JBackupAlarmReceiver().onReceive(app, new Intent());
        service.toggleCurrentFavorite();
        assertFalse(service.isFavorite());

        fragment.onPreferenceClick(fragment.findPreference("restore_playlist"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The restore finishes asynchronously: waits up to 100 rounds of 10 ms for the favourite
        // to come back.
        for (int i = 0; i < 100 && !service.isFavorite(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.isFavorite());
    }

    /** Sharing: turning it on opens the sign-in page; its PIN signs in and an upward fling on the player posts the
     *  song; backing out or a wrong PIN turns the switch off again. */
    @Test
    public void sharingSwitchSignsInWithThePinOrTurnsOffWhenLeft() throws Exception {
        jetAudioSettingsActivity_v2 activity = open("MiscEtcSettingsFragment");
        android.preference.SwitchPreference sharing = (android.preference.SwitchPreference) ((jetAudioSettingsActivity_v2.MiscEtcSettingsFragment) shown(activity)).findPreference("twitter_use");
        sharing.setChecked(true);
        // Turning the switch on starts the sign-in page for a result; that page is then built from
        // the same intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        com.selneria.jetaudio.utils.Twitter.JTwitterLogin page = Robolectric.buildActivity(com.selneria.jetaudio.utils.Twitter.JTwitterLogin.class, login.intent).setup().get();
        String url = shadowOf((android.webkit.WebView) page.findViewById(com.selneria.jetaudioplut.R.id.webView)).getLastLoadedUrl();
        // The page is loaded from a base64 data address, so its HTML is decoded from after the
        // first comma. The text from <code> up to </div> is handed to the PIN bridge as if the
        // page had reported it.
        String html = new String(android.util.Base64.decode(url.substring(url.indexOf(',') + 1), android.util.Base64.DEFAULT));
        page.new PinCodeBridge().getPinCode(html.substring(html.indexOf("<code>"), html.indexOf("</div>")));
        // Passing the page's result back to the settings must store a non-empty access token.
        shadowOf(activity).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(prefs.getString("twitter_access_token", "").length() > 0);
        MediaStoreStandIn.install(app, SampleMedia.make(new File(Environment.getExternalStorageDirectory(), "Music")));
        Cursor c = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, null, null, null);
        c.moveToFirst();
        service.open(new java.util.ArrayList<>(java.util.Collections.singletonList(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)))), 0);
        c.close();
        com.selneria.jetaudio.MediaPlaybackActivity player = Robolectric.buildActivity(com.selneria.jetaudio.MediaPlaybackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An upward fling on the player, from y 400 to 100 with velocity -3000, posts "track -
        // artist" of the current song.
        player.onFling(android.view.MotionEvent.obtain(0, 0, 0, 100, 400, 0), android.view.MotionEvent.obtain(0, 90, 2, 100, 100, 0), 0, -3000);
        assertEquals(service.getTrackName() + " - " + service.getArtistName(), unnamed.TwitterHelper.posted.get(unnamed.TwitterHelper.posted.size() - 1));

        // Turning sharing off clears the stored token.
        sharing.setChecked(false);
        assertEquals("", prefs.getString("twitter_access_token", ""));
        sharing.setChecked(true);
        login = shadowOf(activity).getNextStartedActivityForResult();
        // Backing out of the sign-in page with a cancelled result turns the switch off again.
        shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(sharing.isChecked());
        sharing.setChecked(true);
        login = shadowOf(activity).getNextStartedActivityForResult();
        // A result carrying a PIN that doesn't sign in also turns the switch off and leaves no
        // token.
        shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("pin_code", "1234"));
        assertFalse(sharing.isChecked());
        assertEquals("", prefs.getString("twitter_access_token", ""));
    }

    /** Running the media scanner asks it to scan each storage volume. */
    @Test
    public void runningTheMediaScannerScansTheStorage() {
        jetAudioSettingsActivity_v2.MiscSettingsFragment fragment = misc();
        fragment.onPreferenceClick(fragment.findPreference("run_media_scanner"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = null;
        // Keeps the last scan broadcast; its data must be a file address of the first storage
        // root.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(sent.getAction())) scan = sent;
        }
        assertEquals("file://" + unnamed.FileDeleter.getStorageRoots(app)[0], scan.getDataString());
    }

    /** Resetting all settings brings every setting back to its default. */
    @Test
    public void resetAllSettingsForgetsTheChoices() {
        prefs.edit().putString("CharacterSet_Flag", "EUC-KR").commit();
        jetAudioSettingsActivity_v2.MiscSettingsFragment fragment = misc();
        fragment.onPreferenceClick(fragment.findPreference("reset_all_settings"));
        // Resetting removes the stored key rather than writing a default value into it.
        assertFalse(prefs.contains("CharacterSet_Flag"));
    }

    /** Opened from the library's menu, the settings take the library's light theme. */
    @Test
    public void settingsOpenInTheLibrarysLightTheme() {
        // Theme "2" is stored before the library opens; the menu item with id 14 then starts the
        // settings, which must open with the status bar color asserted below.
        prefs.edit().putString("layout_theme_preferences", "2").commit();
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        albums.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(14));
        Intent started = shadowOf(albums).getNextStartedActivity();
        jetAudioSettingsActivity_v2 settings = Robolectric.buildActivity(jetAudioSettingsActivity_v2.class, started).setup().get();
        assertEquals(0xfff0f0f0, settings.getWindow().getStatusBarColor());
    }
}
