package com.selneria.jetaudio.preferences;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.media_library.JNetworkCacheContentProvider;
import com.selneria.jetaudio.networkBrowser.JMusicDiskCacheManager;
import com.selneria.jetaudio.ui_component.SeekBarPreference;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AboutDialog;
import unnamed.AccentColors;
import unnamed.AdConsent;
import unnamed.AdConsentError;
import unnamed.AlbumArtLoader;
import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.BitmapCompressor;
import unnamed.ColorUtils;
import unnamed.FeatureFlags;
import unnamed.FileDeleter;
import unnamed.FolderCopyDialog;
import unnamed.ImageLoader;
import unnamed.LegalDialog;
import unnamed.LibraryRebuildTask;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.PlaylistUtils;
import unnamed.ThanksToDialog;
import unnamed.TwitterHelper;

/**
 * Hosts the header list, owns the service binding and the theme choice, and nests every settings
 * fragment as a static class so the fragments can call the static getService,
 * restrictToPlusFeature and applyPlusLock helpers without an activity instance. Its own
 * onPreferenceClick and onSharedPreferenceChanged do nothing; the real work happens in the
 * fragments.
 */
@SuppressLint("NewApi")
public class jetAudioSettingsActivity_v2 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
    Preference.OnPreferenceClickListener, ServiceConnection
{
  /**
   * Static so that code without a reference to this activity can reach the service through
   * getService(). Only onServiceConnected writes it, and onDestroy and onServiceDisconnected clear
   * it, so any reader must be ready for null.
   */
  public static MediaPlaybackService mService = null;

  /**
   * Read from the "isLightTheme" intent extra in onCreate; it picks the activity style, the system
   * bar colours and the header XML that onBuildHeaders loads, so it must be set before
   * super.onCreate, which builds the headers.
   */
  public boolean mUseLightTheme = false;

  /**
   * Binding token from MediaActions.bindToService; onDestroy passes it to unbindFromService and
   * then drops it, so a null token means there is nothing to unbind.
   */
  public MediaActions.ServiceToken mToken = null;

  /**
   * PreferenceActivity calls this before it instantiates a fragment named by a header or an intent
   * extra. Only the thirteen nested classes listed here pass; any other name, null included,
   * returns false and the fragment is refused, so a new settings fragment must be added to this
   * list or its header will not open.
   */
  @Override
  public boolean isValidFragment(String fragmentName)
  {
    if (BrowserSettingsFragment.class.getName().equals(fragmentName) ||
        BrowserEtcSettingsFragment.class.getName().equals(fragmentName) ||
        BrowserLayoutSettingsFragment.class.getName().equals(fragmentName) ||
        PlayerSettingsFragment.class.getName().equals(fragmentName) ||
        PlayerUISettingsFragment.class.getName().equals(fragmentName) ||
        PlayerEtcSettingsFragment.class.getName().equals(fragmentName) ||
        PlaybackSettingsFragment.class.getName().equals(fragmentName) ||
        ScreenSettingsFragment.class.getName().equals(fragmentName) ||
        InfoSettingsFragment.class.getName().equals(fragmentName) ||
        MiscSettingsFragment.class.getName().equals(fragmentName) ||
        NowPlayingSettingsFragment.class.getName().equals(fragmentName) ||
        MiscEtcSettingsFragment.class.getName().equals(fragmentName) ||
        AutoSettingsFragment.class.getName().equals(fragmentName))
    {
      return true;
    }
    return false;
  }

  /**
   * Builds the header list and then trims it by position from the end, so the header XML must keep
   * the auto header third from last and the now-playing header second from last.
   */
  @Override
  public void onBuildHeaders(List<Header> target)
  {
    // The light and dark themes use separate header resources, chosen by the flag read in
    // onCreate.
    if (mUseLightTheme)
      this.loadHeadersFromResource(R.xml.preference_headers_light, target);
    else
      this.loadHeadersFromResource(R.xml.preference_headers, target);

    // If the current layout has a view with android.R.id.title it is hidden; a layout without one
    // is left as it is.
    View title = findViewById(android.R.id.title);
    if (title != null)
      title.setVisibility(View.GONE);

    if (!AppSettings.isAutoSupported())
    {
      // Removal is by index: with ten headers the entry at index 7, the third from last, goes.
      // This runs before the now-playing removal, so the header that was at index 8 moves to index
      // 7, which is size() - 2 of the new list of nine.
      target.remove(target.size() - 3);
    }

    if (!FeatureFlags.isNowPlayingEnabled(this))
    {
      // With both removals on ten headers this index is 9 - 2 = 7, the header that started at
      // index 8; with only this removal it is 10 - 2 = 8, the same header. Swapping the two
      // removals would make the first one shift the list and remove the wrong entry.
      target.remove(target.size() - 2);
    }
  }

  /**
   * Returns the shared service reference; callers get null until onServiceConnected has run and
   * again after the connection drops or the activity is destroyed.
   */
  public static MediaPlaybackService getService()
  {
    return mService;
  }

  /**
   * The call the fragments use to lock plus-only rows; it only forwards to applyPlusLock.
   */
  public static void restrictToPlusFeature(JBasePreferencesFragment fragment, Preference pref)
  {
    applyPlusLock(fragment, pref);
  }

  // disables the preference and explains why when the plus features are not unlocked
  public static void applyPlusLock(JBasePreferencesFragment fragment, Preference pref)
  {
    // When plus is unlocked nothing is changed, so the row keeps the summary and enabled state it
    // got from its XML or from earlier init code.
    if (!PermissionUtils.isPlusUnlocked(fragment.getActivity()))
    {
      String summary;
      // With the unlocker plugin installed the summary comes from feature_for_plus_only2 with the
      // plugin title filling its format specifier; without the plugin the plain
      // feature_for_plus_only text is used.
      if (FeatureFlags.isUnlockerPluginInstalled(fragment.getActivity()))
      {
        String plugin = fragment.getResources().getString(R.string.ui_unlocker_plugin_title);
        summary = String.format(fragment.getResources().getString(R.string.feature_for_plus_only2), plugin);
      }
      else
      {
        summary = fragment.getResources().getString(R.string.feature_for_plus_only);
      }
      pref.setSummary(summary);
      // applyPlusLock never enables a row again, so a locked row stays disabled for the life of
      // this fragment.
      pref.setEnabled(false);
    }
  }

  /**
   * The theme and title are set first, then super.onCreate runs, then the action bar and bar
   * colours, the service binding and the window modes follow in that order.
   */
  @Override
  public void onCreate(Bundle savedinstancestate)
  {
    // The theme has to be in place before super.onCreate creates the window and the headers;
    // applying it later would leave the first layout in the default style.
    mUseLightTheme = getIntent().getBooleanExtra("isLightTheme", false);
    setTheme(mUseLightTheme ? R.style.jetAudioTheme_Light_Title : R.style.jetAudioTheme_Title);
    setTitle(R.string.settings);
    super.onCreate(savedinstancestate);

    // Any exception from the action bar or bar colour calls is swallowed, so the screen still
    // opens with default bars.
    try
    {
      ActionBar actionbar = getActionBar();
      if (actionbar != null)
        actionbar.setDisplayHomeAsUpEnabled(true);

      if (AppSettings.supportsSystemBarColors())
      {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor and
        // setNavigationBarColor take effect, so it is added before the colours are set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (mUseLightTheme)
        {
          // The light theme gets opaque light grey bars plus two extra system UI flags set through
          // MediaActions.setSystemUiFlag; the dark branch below only sets dark grey bars.
          getWindow().setStatusBarColor(0xfff0f0f0); // status bar
          getWindow().setNavigationBarColor(0xfff0f0f0); // navigation bar
          MediaActions.setSystemUiFlag(this, mUseLightTheme, 8192);
          MediaActions.setSystemUiFlag(this, mUseLightTheme, 16);
        }
        else
        {
          getWindow().setStatusBarColor(0xff202020); // status bar
          getWindow().setNavigationBarColor(0xff202020); // navigation bar
        }
      }
    }
    catch (Exception e)
    {
    }

    // Binding is asynchronous: mService stays null until onServiceConnected runs, so fragments
    // created right after this point can still see a null service.
    mToken = MediaActions.bindToService(this, this);

    // Both window modes come from stored integer strings with default "0"; these calls sit outside
    // the try above, so the stored text has to parse as an integer for onCreate to finish.
    MediaActions.applyLockscreenMode(getWindow(), Integer.valueOf(MediaActions.getStringPref(this, "lockscreen_mode", "0")));
    MediaActions.applyDisplayAutoOff(getWindow(), Integer.valueOf(MediaActions.getStringPref(this, "display_autooff_mode", "0")));

    // Mirrors the integer preference artist_image_search_method into the string key
    // artist_image_search_method_pref, because the list row in BrowserSettingsFragment reads and
    // writes strings; that fragment's change handler copies a new choice back into the integer
    // key. Example: a stored int 2 becomes the string "2" before any fragment inflates.
    SharedPreferences prefs = getSharedPreferences(MediaActions.getPrefsName(getBaseContext()), 0);
    int method = prefs.getInt("artist_image_search_method", 0);
    prefs.edit().putString("artist_image_search_method_pref", Integer.toString(method)).commit();
  }

  /**
   * Returns true so the options menu is displayed; no items are added here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  /**
   * Teardown order: the platform teardown first, then unbinding and clearing both the token and
   * the static service, and finally a backup request.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // The token can be null if binding did not produce one in onCreate; unbinding is skipped then.
    if (mToken != null)
    {
      MediaActions.unbindFromService(mToken);
    }
    mToken = null;
    // Clearing the static reference makes getService() return null from now on instead of a
    // service this activity has unbound.
    mService = null;

    // BackupManager.dataChanged tells the Android backup service that this package's data changed,
    // so a backup pass gets scheduled after the settings screen closes.
    BackupManager backupManager = new BackupManager(this);
    backupManager.dataChanged();
  }

  @Override
  public void onHeaderClick(Header header, int position)
  {
    super.onHeaderClick(header, position);
  }

  /**
   * Treats the action bar home button as a back press and item id 1 as a media scan request; every
   * other id goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
    case android.R.id.home:
    {
      onBackPressed();
      result = true;
      break;
    }

    case 1:
    {
      String[] folders = FileDeleter.getStorageRoots(getApplicationContext());
      if (folders != null)
      {
        for (String dir : folders)
        {
          sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + dir)));
        }
      }
      result = true;
      break;
    }
    }

    // Unhandled ids fall through to the superclass so its default menu handling still runs.
    if (!result)
      return super.onOptionsItemSelected(item);

    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Consumes the click and does nothing; row actions are handled in the fragments' own
   * onPreferenceClick methods.
   */
  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    return true;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * The cast assumes the binder is the MediaPlaybackService.LocalBinder of a service in this
   * process; any other binder type would throw ClassCastException here.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    mService = ((MediaPlaybackService.LocalBinder) service).getService();
  }

  /**
   * Losing the service closes the settings screen and clears the shared reference, so getService()
   * returns null to any callback that is still running.
   */
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    finish();
    mService = null;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
  {
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  /**
   * Browser settings: the label arrays are built once in initPreferences and reused by
   * onSharedPreferenceChanged to retitle rows without reloading resources; an array stays null if
   * its init block threw before assigning it.
   */
  public static class BrowserSettingsFragment extends JBasePreferencesFragment
  {
    public String[] mLayoutThemeLabels;
    public String[] mLayoutStyleLabels;
    public String[] mAccentColorLabels;
    public String[] mSwipePlayButtonLabels;
    public String[] mTrackPlayButtonLabels;
    public String[] mArtistSelectLabels;
    public String[] mGenreSelectLabels;

    /**
     * Each row is set up in its own try, so a missing row or a stored value that does not parse
     * skips only that block.
     */
    public final void initPreferences()
    {
      Preference pref;
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      try
      {
        ListPreference lp = (ListPreference) findPreference("layout_theme_preferences");
        mLayoutThemeLabels = MediaActions.getLayoutThemeLabels(getActivity());
        lp.setEntries(MediaActions.getLayoutThemeEntries(getActivity(), mLayoutThemeLabels));
        // Integer.valueOf on the stored string; text that does not parse throws and the rest of
        // the block is skipped, leaving the XML title.
        int layout_theme = Integer.valueOf(sp.getString("layout_theme_preferences", "0"));
        // Clamps to the last label, e.g. a stored "9" with five labels shows labels[4]; the stored
        // value itself is not changed.
        layout_theme = Math.min(layout_theme, mLayoutThemeLabels.length - 1);
        String tmpTitle = getString(R.string.layout_theme_preference_title) + ": %s";
        lp.setTitle(String.format(tmpTitle, mLayoutThemeLabels[layout_theme]));
        // The lock is applied after the title is set, so a locked row still shows the chosen theme
        // in its title while the summary explains the lock.
        restrictToPlusFeature(this, lp);
      }
      catch (Exception e)
      {
      }

      try
      {
        // Without accent colour support the row is removed from general_category entirely rather
        // than being locked.
        if (!AppSettings.supportsAccentColors())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("general_category");
          pref = findPreference("browser_accent_color2");
          category.removePreference(pref);
        }
        else
        {
          ListPreference lp = (ListPreference) findPreference("browser_accent_color2");
          mAccentColorLabels = MediaActions.getAccentColorLabels(getActivity());
          lp.setEntries(MediaActions.getAccentColorEntries(getActivity(), mAccentColorLabels));
          // The stored value indexes the labels directly; an out-of-range value throws and the
          // catch leaves the XML title.
          int value = Integer.valueOf(sp.getString("browser_accent_color2", "0"));
          String tmpTitle = getString(R.string.browser_accent_color_title) + ": %s";
          lp.setTitle(String.format(tmpTitle, mAccentColorLabels[value]));
          restrictToPlusFeature(this, lp);
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        ListPreference lp = (ListPreference) findPreference("layout_textsize");
        // Text size labels come straight from the resource array and the stored value picks the
        // entry, e.g. "1" selects the second label.
        String[] labels = getResources().getStringArray(R.array.layout_textsize_preference_entries);
        int value = Integer.valueOf(sp.getString("layout_textsize", "0"));
        String title = getString(R.string.layout_textsize_title) + ": %s";
        lp.setTitle(String.format(title, labels[value]));
        restrictToPlusFeature(this, lp);
      }
      catch (Exception e)
      {
      }

      try
      {
        // hide_short_music is an integer preference; its number fills the hide_short_music_level
        // format string.
        SeekBarPreference sp_hidemusic = (SeekBarPreference) findPreference("hide_short_music");
        if (sp_hidemusic != null)
          sp_hidemusic.setTitle(String.format(getString(R.string.hide_short_music_level), sp.getInt("hide_short_music", 0)));
      }
      catch (Exception e)
      {
      }

      try
      {
        // The swipe labels are assembled here in a fixed order, so stored values 0, 1 and 2 stand
        // for swipe_show_menu, swipe_add_play and swipe_clear_play; reordering the adds changes
        // the meaning of values already stored.
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(getResources().getString(R.string.swipe_show_menu));
        labels.add(getResources().getString(R.string.swipe_add_play));
        labels.add(getResources().getString(R.string.swipe_clear_play));
        mSwipePlayButtonLabels = labels.toArray(new String[labels.size()]);

        ListPreference lp = (ListPreference) findPreference("browser_swipe_play_action");
        if (lp != null)
        {
          lp.setEntries(mSwipePlayButtonLabels);

          // Example: a stored "2" titles the row with the swipe_clear_play text.
          int value = Integer.valueOf(sp.getString("browser_swipe_play_action", "0"));
          String title = getString(R.string.swipe_play_action_title) + ": %s";
          lp.setTitle(String.format(title, mSwipePlayButtonLabels[value]));
        }

        // The third track label joins the play_selection and open_player strings with no separator
        // between them.
        labels = new ArrayList<String>();
        labels.add(getResources().getString(R.string.swipe_show_menu));
        labels.add(getResources().getString(R.string.play_selection));
        labels.add(getResources().getString(R.string.play_selection) + getResources().getString(R.string.open_player));
        mTrackPlayButtonLabels = labels.toArray(new String[labels.size()]);

        lp = (ListPreference) findPreference("browser_track_play_action");
        if (lp != null)
        {
          lp.setEntries(mTrackPlayButtonLabels);

          int value = Integer.valueOf(sp.getString("browser_track_play_action", "0"));
          String title = getString(R.string.track_play_action_title) + ": %s";
          lp.setTitle(String.format(title, mTrackPlayButtonLabels[value]));
        }

        // Artist labels may include extra options depending on
        // FeatureFlags.showArtistSelectOptions; the genre labels below always pass false.
        mArtistSelectLabels = MediaActions.getSelectActionLabels(getActivity(), FeatureFlags.showArtistSelectOptions());
        lp = (ListPreference) findPreference("show_when_selected_artist_v2");
        if (lp != null)
        {
          lp.setEntries(mArtistSelectLabels);

          int value = Integer.valueOf(sp.getString("show_when_selected_artist_v2", "0"));
          String title = getString(R.string.artist_select_action_title) + ": %s";
          lp.setTitle(String.format(title, mArtistSelectLabels[value]));
        }

        mGenreSelectLabels = MediaActions.getSelectActionLabels(getActivity(), false);
        lp = (ListPreference) findPreference("show_when_selected_genre_v2");
        if (lp != null)
        {
          lp.setEntries(mGenreSelectLabels);

          int value = Integer.valueOf(sp.getString("show_when_selected_genre_v2", "0"));
          String title = getString(R.string.genre_select_action_title) + ": %s";
          lp.setTitle(String.format(title, mGenreSelectLabels[value]));
        }

        // The second entry of albumart_downloader_search_mode serves as the caption of the artist
        // image row.
        String picture_source = getResources().getStringArray(R.array.albumart_downloader_search_mode)[1];
        String[] entries = getResources().getStringArray(R.array.artist_image_search_methods);

        lp = (ListPreference) findPreference("artist_image_search_method_pref");
        if (lp != null)
        {
          lp.setEntries(entries);

          // The title reads the integer key, not its string mirror, so it shows the value the
          // activity's onCreate copied across.
          int searchMethod = sp.getInt("artist_image_search_method", 0);
          String title = picture_source + ": %s";
          lp.setTitle(String.format(title, entries[searchMethod]));
        }
      }
      catch (Exception e)
      {
      }

      mLayoutStyleLabels = getResources().getStringArray(R.array.layout_style_preference_entries5);
      pref = findPreference("browser_layout_options");
      // This step has no try around it: if browser_layout_options is missing, the exception leaves
      // initPreferences and the root folder and network cache rows are not set up. The suffix is
      // added once per inflated title because init runs once per onCreate.
      pref.setTitle(pref.getTitle() + "...");

      try
      {
        SwitchPreference swp = (SwitchPreference) findPreference("browser_change_actionbar_color");
        restrictToPlusFeature(this, swp);
      }
      catch (Exception e)
      {
      }

      try
      {
        pref = getPreferenceScreen().findPreference("root_music_folder_browse");
        // An empty stored folder falls back to the public Music directory and is committed, so
        // root_music_folder is no longer empty after this screen opens; a non-empty value is kept
        // as it is.
        String folder = sp.getString("root_music_folder", "");
        String music_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        if (TextUtils.isEmpty(folder))
        {
          folder = music_folder;
          sp.edit().putString("root_music_folder", folder).commit();
        }
        pref.setSummary(folder);
        // A click opens the folder chooser in onPreferenceClick.
        pref.setOnPreferenceClickListener(this);
      }
      catch (Exception e)
      {
      }

      try
      {
        SeekBarPreference sp_NetworkCacheCount = (SeekBarPreference) findPreference("network_cache_count");
        if (sp_NetworkCacheCount != null)
        {
          // MediaActions.getSeekBarValue supplies the shown number; the change handler uses the
          // same call.
          int value = MediaActions.getSeekBarValue(sp, "network_cache_count");
          sp_NetworkCacheCount.setTitle(getString(R.string.network_cache_count_title) + ": " + value);
        }
        pref = getPreferenceScreen().findPreference("clear_network_cache");
        // clear_network_cache gets this fragment as its click listener; the confirmation dialog is
        // built in onPreferenceClick.
        pref.setOnPreferenceClickListener(this);
      }
      catch (Exception e)
      {
      }
    }

    /**
     * The XML has to be inflated before initPreferences, because every findPreference there would
     * otherwise return null and each block would be skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_browser);

      initPreferences();
    }

    /**
     * Keys are compared case-insensitively, each check runs on its own, and the click is always
     * reported as handled.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference)
    {
      if (preference.getKey().equalsIgnoreCase("root_music_folder_browse"))
      {
        // The chooser is created with the key root_music_folder; when a folder is picked, the row
        // summary shows it and the path is sent as a string command with the extra name path.
        FolderCopyDialog fd = new FolderCopyDialog(getActivity(), "root_music_folder", new FolderCopyDialog.OnFolderSelectedListener()
        {
          @Override
          public void onFolderSelected(String target_folder)
          {
            preference.setSummary(target_folder);
            sendStringCommand("root_music_folder", "path", target_folder);
          }
        });
        fd.show();
      }

      if (preference.getKey().equalsIgnoreCase("clear_network_cache"))
      {
        // A question mark is appended to the reset text and shown as the dialog message; the
        // cancel button does nothing.
        String title = getActivity().getString(R.string.reset_cache_title) + '?';
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.network_menu)).setMessage(title)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                // Clearing runs in this order: the network cache provider, the in-memory images,
                // the image disk cache, and then the music disk cache once its root directory is
                // set.
                JNetworkCacheContentProvider.clear(getActivity());
                ImageLoader.clearMemoryCache();
                ImageLoader.clearCache(getActivity());
                // the settings may be the first screen of the process (restored), before the browser set the root
                JMusicDiskCacheManager.initRootDir(getActivity());
                JMusicDiskCacheManager.clear();
              }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).show();
      }

      return true;
    }

    /**
     * One independent check per key; keys not listed are ignored. Some branches read through the
     * fragment's own preference manager and others through the callback's argument.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      // The folder flag is sent as a boolean extra named flag under the root_music_folder command.
      if ("root_music_folder_FLAG".equals(key))
      {
        boolean flag = sharedPreferences.getBoolean(key, false);
        sendBooleanCommand("root_music_folder", "flag", flag);
      }
      if ("layout_theme_preferences".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int theme = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.layout_theme_preference_title) + ": %s";
        pref.setTitle(String.format(title, mLayoutThemeLabels[theme]));

        sendIntCommand("ThemeChange", "theme", theme);
      }
      // The accent colour is applied in this process through ColorUtils.applyAccentColor, and then
      // the AccentColorChange command carries the same value.
      if ("browser_accent_color2".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.browser_accent_color_title) + ": %s";
        pref.setTitle(String.format(title, mAccentColorLabels[value]));
        ColorUtils.applyAccentColor(value);
        sendIntCommand("AccentColorChange", "mode", value);
      }
      if ("browser_change_actionbar_color".equals(key))
      {
        sendCommand(key);
      }
      // These two flags send only a command name: the extra name is null and the value is 0.
      if ("albumwindow_changecolor_FLAG".equals(key))
      {
        sendIntCommand("BackgroundModeChange", null, 0);
      }
      if ("albumwindow_setbackground_FLAG".equals(key))
      {
        sendIntCommand("BackgroundFlagChange", null, 0);
      }
      // Text size changes go out as LayoutStyleChange with layout_textsize as the extra name, the
      // same command the layout style rows use.
      if ("layout_textsize".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        String[] labels = getResources().getStringArray(R.array.layout_textsize_preference_entries);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.layout_textsize_title) + ": %s";
        pref.setTitle(String.format(title, labels[value]));

        sendIntCommand("LayoutStyleChange", "layout_textsize", value);
      }
      if ("browser_swipe_play_action".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sp.getString(key, "0"));
        String title = getString(R.string.swipe_play_action_title) + ": %s";
        pref.setTitle(String.format(title, mSwipePlayButtonLabels[value]));
      }
      if ("show_when_selected_artist_v2".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.artist_select_action_title) + ": %s";
        pref.setTitle(String.format(title, mArtistSelectLabels[value]));
      }
      if ("browser_track_play_action".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sp.getString(key, "0"));
        String title = getString(R.string.track_play_action_title) + ": %s";
        pref.setTitle(String.format(title, mTrackPlayButtonLabels[value]));
      }
      if ("show_when_selected_genre_v2".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.genre_select_action_title) + ": %s";
        pref.setTitle(String.format(title, mGenreSelectLabels[value]));
      }

      // Reverse of the mirror in the activity's onCreate: the chosen string is parsed and
      // committed to the integer key artist_image_search_method, the title is rebuilt from the
      // same arrays as in init, and the command uses the integer key's name. Example: choosing "1"
      // stores int 1 and titles the row with entries[1].
      if ("artist_image_search_method_pref".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        String picture_source = getResources().getStringArray(R.array.albumart_downloader_search_mode)[1];
        String[] entries = getResources().getStringArray(R.array.artist_image_search_methods);
        int searchMethod = Integer.valueOf(sharedPreferences.getString(key, "0"));
        sharedPreferences.edit().putInt("artist_image_search_method", searchMethod).commit();
        String title = picture_source + ": %s";
        pref.setTitle(String.format(title, entries[searchMethod]));
        sendCommand("artist_image_search_method");
      }
      // A change of the short-track threshold retitles the row and sends the root_music_folder
      // command instead of a command under its own key.
      if ("hide_short_music".equals(key))
      {
        SeekBarPreference sp_hidemusic = (SeekBarPreference) findPreference(key);

        int level = sharedPreferences.getInt(key, 0);
        sendCommand("root_music_folder");
        sp_hidemusic.setTitle(String.format(getString(R.string.hide_short_music_level), level));
      }

      if ("browser_albumart_bw".equals(key))
      {
        sendCommand(key);
      }

      if ("browser_use_swipe_buttons".equals(key))
      {
        sendCommand(key);
      }

      try
      {
        // Switching the network cache on or off trims the cache provider; a count change retitles
        // the row and trims as well. Exceptions anywhere in this group are swallowed.
        if ("use_network_cache".equals(key))
        {
          JNetworkCacheContentProvider.trim(getActivity());
        }
        if ("network_cache_count".equals(key))
        {
          SeekBarPreference sp_NetworkCacheCount = (SeekBarPreference) findPreference(key);
          int value = MediaActions.getSeekBarValue(sharedPreferences, key);
          sp_NetworkCacheCount.setTitle(getString(R.string.network_cache_count_title) + ": " + value);
          JNetworkCacheContentProvider.trim(getActivity());
        }
        if ("show_tag_external_network2".equals(key))
        {
          sendCommand(key);
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Browser extras: locks the swipe buttons switch behind plus and forwards a few browser changes.
   */
  public static class BrowserEtcSettingsFragment extends JBasePreferencesFragment
  {
    public final void initEtcPreferences()
    {
      try
      {
        SwitchPreference swp = (SwitchPreference) findPreference("browser_use_swipe_buttons");
        restrictToPlusFeature(this, swp);
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_browser_etc);

      initEtcPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      mPrefManager.getSharedPreferences();

      if ("browser_albumart_bw".equals(key))
      {
        sendCommand(key);
      }
      // A grid margin change resends all twenty browser layout style values, the ten plain keys
      // and the ten keys ending in 2, each as LayoutStyleChange with the key as extra name. The
      // defaults match those in BrowserLayoutSettingsFragment, e.g. album 12 and artist 7, so an
      // unset key reports the same style in both places.
      if ("layout_style_grid_margin".equals(key))
      {
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_artist",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_artist", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_album",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_album", "12")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_song",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_song", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_folder",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_folder", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_playlist",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_playlist", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_genre",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_genre", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_albumartist",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_albumartist", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_composer",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_composer", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_compilation",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_compilation", "12")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_network",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_network", "1")));

        sendIntCommand("LayoutStyleChange", "layout_style_preferences_artist2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_artist2", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_album2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_album2", "12")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_song2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_song2", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_folder2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_folder2", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_playlist2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_playlist2", "1")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_genre2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_genre2", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_albumartist2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_albumartist2", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_composer2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_composer2", "7")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_compilation2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_compilation2", "12")));
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_network2",
            Integer.valueOf(sharedPreferences.getString("layout_style_preferences_network2", "1")));

      }
      if ("albumwindow_setbackground_FLAG".equals(key))
      {
        sendIntCommand("BackgroundFlagChange", null, 0);
      }
      if ("browser_use_swipe_buttons".equals(key))
      {
        sendCommand(key);
      }
    }
  }

  /**
   * Browser layout styles: each list row stores an integer style value that differs from its
   * position, so titles map value to label through findLabelForValue over parallel value and label
   * arrays. Rows come in pairs: the plain key is titled with the portrait icon and the key ending
   * in 2 with the landscape icon, and only the second row of each pair is locked behind plus.
   */
  public static class BrowserLayoutSettingsFragment extends JBasePreferencesFragment
  {
    /**
     * Parallel arrays: mLayoutStyleValues5[i] is the stored string for label
     * mLayoutStyleLabels5[i], the 6 arrays do the same for the shorter list, and
     * mLayoutStyleLabels6b holds the richer entries shown for the now-playing rows.
     */
    public String[] mLayoutStyleValues5;
    public String[] mLayoutStyleValues6;
    public String[] mLayoutStyleLabels6;
    public String[] mLayoutStyleLabels5;
    public CharSequence[] mLayoutStyleLabels6b;

    /**
     * Walks the values in order, parses each with Integer.valueOf and returns the label at the
     * first matching position; no match returns "". Example: with values {"20","0","1",...} a
     * value of 1 matches at position 2 and returns labels[2]. A value string that does not parse
     * throws to the caller.
     */
    public final String findLabelForValue(CharSequence[] labels, String[] values, int value)
    {
      for (int i = 0; i < values.length; i++)
      {
        int item = Integer.valueOf(values[i]);
        if (item == value)
        {
          return labels[i].toString();
        }
      }
      return "";
    }

    public final void updateLayoutPreferenceList()
    {
      // Value 20 is placed first, then 0 to 4, so the value array built from this list starts with
      // "20".
      Integer[] item_array6 = { 20, 0, 1, 2, 3, 4 };
      ArrayList<Integer> items6 = new ArrayList<Integer>(Arrays.asList(item_array6));
      mLayoutStyleLabels6 = MediaActions.getLayoutStyleLabels(getActivity(), R.array.layout_style_preference_entries6, items6);
      mLayoutStyleValues6 = new String[items6.size()];
      for (int i = 0; i < items6.size(); i++)
      {
        mLayoutStyleValues6[i] = String.valueOf(items6.get(i));
      }

      // The 6b entries are used only for the now-playing pair; the playlist pair shows the plain
      // mLayoutStyleLabels6 entries with the same values.
      mLayoutStyleLabels6b = MediaActions.makeLayoutStyleEntries(getActivity(), mLayoutStyleLabels6, items6);

      // The long list starts with 20 and then runs 0 to 14, sixteen values in all, so for example
      // a stored "12" sits at position 13.
      Integer[] item_array5 = { 20, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
      ArrayList<Integer> items5 = new ArrayList<Integer>(Arrays.asList(item_array5));
      mLayoutStyleLabels5 = MediaActions.getLayoutStyleLabels(getActivity(), R.array.layout_style_preference_entries5, items5);
      mLayoutStyleValues5 = new String[items5.size()];
      for (int i = 0; i < items5.size(); i++)
      {
        mLayoutStyleValues5[i] = String.valueOf(items5.get(i));
      }
    }

    /**
     * Rebuilds the value and label arrays first, then sets up each portrait and landscape pair in
     * its own try, so a missing portrait row also skips its landscape partner. Categories for
     * unsupported library types are removed last, after the rows inside them were configured.
     */
    public final void initPreferencesWithLayoutStyle()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();
      ListPreference lp, lp2;

      updateLayoutPreferenceList();

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_nowplaying");
        // Both now-playing orientations default to "1"; findLabelForValue turns the value into a
        // label before the entries are replaced.
        String nowplaying = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6,
            Integer.valueOf(sp.getString("layout_style_preferences_nowplaying", "1")));
        setOrientationTitle(lp, nowplaying, true);
        lp.setEntries(mLayoutStyleLabels6b);
        lp.setEntryValues(mLayoutStyleValues6);

        lp2 = (ListPreference) findPreference("layout_style_preferences_nowplaying2");
        nowplaying = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6,
            Integer.valueOf(sp.getString("layout_style_preferences_nowplaying2", "1")));
        setOrientationTitle(lp2, nowplaying, false);
        lp2.setEntries(mLayoutStyleLabels6b);
        lp2.setEntryValues(mLayoutStyleValues6);
        // Only the landscape row is locked; the portrait row stays editable without plus.
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_artist");
        String artist = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_artist", "7")));
        setOrientationTitle(lp, artist, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_artist2");
        artist = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_artist2", "7")));
        setOrientationTitle(lp2, artist, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_album");
        String album = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_album", "12")));
        setOrientationTitle(lp, album, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_album2");
        album = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_album2", "12")));
        setOrientationTitle(lp2, album, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_song");
        String song = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_song", "1")));
        setOrientationTitle(lp, song, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_song2");
        song = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_song2", "1")));
        setOrientationTitle(lp2, song, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_folder");
        String folder = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_folder", "1")));
        setOrientationTitle(lp, folder, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_folder2");
        folder = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_folder2", "1")));
        setOrientationTitle(lp2, folder, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_playlist");
        String playlist = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6,
            Integer.valueOf(sp.getString("layout_style_preferences_playlist", "1")));
        setOrientationTitle(lp, playlist, true);
        lp.setEntries(mLayoutStyleLabels6);
        lp.setEntryValues(mLayoutStyleValues6);

        lp2 = (ListPreference) findPreference("layout_style_preferences_playlist2");
        playlist = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6, Integer.valueOf(sp.getString("layout_style_preferences_playlist2", "1")));
        setOrientationTitle(lp2, playlist, false);
        lp2.setEntries(mLayoutStyleLabels6);
        lp2.setEntryValues(mLayoutStyleValues6);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_albumartist");
        String albumartist = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5,
            Integer.valueOf(sp.getString("layout_style_preferences_albumartist", "7")));
        setOrientationTitle(lp, albumartist, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_albumartist2");
        albumartist = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5,
            Integer.valueOf(sp.getString("layout_style_preferences_albumartist2", "7")));
        setOrientationTitle(lp2, albumartist, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_composer");
        String composer = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_composer", "7")));
        setOrientationTitle(lp, composer, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_composer2");
        composer = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_composer2", "7")));
        setOrientationTitle(lp2, composer, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_genre");
        String genre = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_genre", "1")));
        setOrientationTitle(lp, genre, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_genre2");
        genre = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_genre2", "7")));
        setOrientationTitle(lp2, genre, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_compilation");
        String compilation = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_compilation", "12")));
        setOrientationTitle(lp, compilation, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_compilation2");
        compilation = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5,
            Integer.valueOf(sp.getString("layout_style_preferences_compilation2", "12")));
        setOrientationTitle(lp2, compilation, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        lp = (ListPreference) findPreference("layout_style_preferences_network");
        String network = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_network", "1")));
        setOrientationTitle(lp, network, true);
        lp.setEntries(mLayoutStyleLabels5);
        lp.setEntryValues(mLayoutStyleValues5);

        lp2 = (ListPreference) findPreference("layout_style_preferences_network2");
        network = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, Integer.valueOf(sp.getString("layout_style_preferences_network2", "1")));
        setOrientationTitle(lp2, network, false);
        lp2.setEntries(mLayoutStyleLabels5);
        lp2.setEntryValues(mLayoutStyleValues5);
        restrictToPlusFeature(this, lp2);
      }
      catch (Exception e)
      {
      }

      try
      {
        // Whole categories are removed from the screen when the build lacks album artist,
        // compilation or composer support; their rows were configured above and are simply
        // dropped.
        if (!FeatureFlags.supportsAlbumArtist())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("browser_category_albumartist");
          getPreferenceScreen().removePreference(category);
        }
        if (!FeatureFlags.supportsCompilation())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("browser_category_compilation");
          getPreferenceScreen().removePreference(category);
        }
        if (!FeatureFlags.supportsComposer())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("browser_category_composer");
          getPreferenceScreen().removePreference(category);
        }
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_browser_layout);

      initPreferencesWithLayoutStyle();
    }

    /**
     * Chooses the portrait or landscape icon from the flag and prefixes the label with a colon and
     * two spaces; MediaActions.makeMenuItem combines icon and text into the title. Example: label
     * "Grid" with portrait true gives the portrait icon and ":  Grid"; an unmatched value from
     * findLabelForValue gives just ":  ".
     */
    public final void setOrientationTitle(ListPreference lp, String labelString, boolean portrait)
    {
      int id = R.drawable.ic_menu_orientation_landscape;
      if (portrait)
        id = R.drawable.ic_menu_orientation_portrait;
      labelString = ":  " + labelString;
      CharSequence label = MediaActions.makeMenuItem(getActivity(), labelString, id);
      lp.setTitle(label);
    }

    /**
     * Each layout key repeats the init lookup with the same default, retitles with the orientation
     * that matches its suffix, and sends LayoutStyleChange with the key as extra name and the raw
     * value; the three large album art keys only send their own key as a command.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      ListPreference lp;

      if ("show_large_albumart_albumtrack".equals(key))
      {
        sendCommand(key);
      }

      if ("show_large_albumart_playlist".equals(key))
      {
        sendCommand(key);
      }

      if ("show_large_albumart_genre".equals(key))
      {
        sendCommand(key);
      }

      // The now-playing and playlist keys look up labels in the short 6 arrays; every other layout
      // key uses the long 5 arrays.
      if ("layout_style_preferences_nowplaying".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int nowplaying = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String nowplaying_label = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6, nowplaying);
        setOrientationTitle(lp, nowplaying_label, true);
        sendIntCommand("LayoutStyleChange", key, nowplaying);
      }
      if ("layout_style_preferences_nowplaying2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int nowplaying = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String nowplaying_label = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6, nowplaying);
        setOrientationTitle(lp, nowplaying_label, false);
        sendIntCommand("LayoutStyleChange", key, nowplaying);
      }
      if ("layout_style_preferences_artist".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int artist = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String artist_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, artist);
        setOrientationTitle(lp, artist_label, true);
        sendIntCommand("LayoutStyleChange", key, artist);
      }
      if ("layout_style_preferences_artist2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int artist = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String artist_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, artist);
        setOrientationTitle(lp, artist_label, false);
        sendIntCommand("LayoutStyleChange", key, artist);
      }
      if ("layout_style_preferences_album".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int album = Integer.valueOf(sharedPreferences.getString(key, "12"));
        String album_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, album);
        setOrientationTitle(lp, album_label, true);
        sendIntCommand("LayoutStyleChange", key, album);
      }
      if ("layout_style_preferences_album2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int album = Integer.valueOf(sharedPreferences.getString(key, "12"));
        String album_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, album);
        setOrientationTitle(lp, album_label, false);
        sendIntCommand("LayoutStyleChange", key, album);
      }
      if ("layout_style_preferences_song".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int song = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String song_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, song);
        setOrientationTitle(lp, song_label, true);
        sendIntCommand("LayoutStyleChange", key, song);
      }
      if ("layout_style_preferences_song2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int song = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String song_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, song);
        setOrientationTitle(lp, song_label, false);
        sendIntCommand("LayoutStyleChange", key, song);
      }
      if ("layout_style_preferences_folder".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int folder = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String folder_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, folder);
        setOrientationTitle(lp, folder_label, true);
        sendIntCommand("LayoutStyleChange", key, folder);
      }
      if ("layout_style_preferences_folder2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int folder = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String folder_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, folder);
        setOrientationTitle(lp, folder_label, false);
        sendIntCommand("LayoutStyleChange", key, folder);
      }
      if ("layout_style_preferences_playlist".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int folder = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String folder_label = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6, folder);
        setOrientationTitle(lp, folder_label, true);
        sendIntCommand("LayoutStyleChange", key, folder);
      }
      if ("layout_style_preferences_playlist2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int folder = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String folder_label = findLabelForValue(mLayoutStyleLabels6, mLayoutStyleValues6, folder);
        setOrientationTitle(lp, folder_label, false);
        sendIntCommand("LayoutStyleChange", key, folder);
      }
      if ("layout_style_preferences_albumartist".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int albumartist = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String albumartist_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, albumartist);
        setOrientationTitle(lp, albumartist_label, true);
        sendIntCommand("LayoutStyleChange", key, albumartist);
      }
      if ("layout_style_preferences_albumartist2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int albumartist = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String albumartist_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, albumartist);
        setOrientationTitle(lp, albumartist_label, false);
        sendIntCommand("LayoutStyleChange", key, albumartist);
      }
      if ("layout_style_preferences_composer".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int composer = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String composer_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, composer);
        setOrientationTitle(lp, composer_label, true);
        sendIntCommand("LayoutStyleChange", key, composer);
      }
      if ("layout_style_preferences_composer2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int composer = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String composer_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, composer);
        setOrientationTitle(lp, composer_label, false);
        sendIntCommand("LayoutStyleChange", key, composer);
      }
      if ("layout_style_preferences_genre".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int genre = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String genre_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, genre);
        setOrientationTitle(lp, genre_label, true);
        sendIntCommand("LayoutStyleChange", key, genre);
      }
      if ("layout_style_preferences_genre2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int genre = Integer.valueOf(sharedPreferences.getString(key, "7"));
        String genre_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, genre);
        setOrientationTitle(lp, genre_label, false);
        sendIntCommand("LayoutStyleChange", key, genre);
      }
      if ("layout_style_preferences_compilation".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int compilation = Integer.valueOf(sharedPreferences.getString(key, "12"));
        String compilation_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, compilation);
        setOrientationTitle(lp, compilation_label, true);
        sendIntCommand("LayoutStyleChange", key, compilation);
      }
      if ("layout_style_preferences_compilation2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int compilation = Integer.valueOf(sharedPreferences.getString(key, "12"));
        String compilation_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, compilation);
        setOrientationTitle(lp, compilation_label, false);
        sendIntCommand("LayoutStyleChange", key, compilation);
      }
      if ("layout_style_preferences_network".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int network = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String network_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, network);
        setOrientationTitle(lp, network_label, true);
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_network", network);
      }
      if ("layout_style_preferences_network2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int network = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String network_label = findLabelForValue(mLayoutStyleLabels5, mLayoutStyleValues5, network);
        setOrientationTitle(lp, network_label, false);
        sendIntCommand("LayoutStyleChange", "layout_style_preferences_network2", network);
      }

      // Ten per-tab album art switches share one ShowAlbumart command, with the changed key as
      // extra name and its boolean as value, read with default true.
      if ("ShowAlbumartOnSongsTab".equals(key) ||
          "ShowAlbumartOnArtistTab".equals(key) ||
          "ShowAlbumartOnAlbumTab".equals(key) ||
          "ShowAlbumartOnFolderTab".equals(key) ||
          "ShowAlbumartOnPlaylistTab".equals(key) ||
          "ShowAlbumartOnGenreTab".equals(key) ||
          "ShowAlbumartOnNetworkTab".equals(key) ||
          "ShowAlbumartOnAlbumArtistTab".equals(key) ||
          "ShowAlbumartOnComposerTab".equals(key) ||
          "ShowAlbumartOnCompilationTab".equals(key))
      {
        sendBooleanCommand("ShowAlbumart", key, sharedPreferences.getBoolean(key, true));
      }

      // The folder variant sends ShowAlbumart with no key or value.
      if ("ShowAlbumartOnFolderTab_folder".equals(key))
      {
        sendCommand("ShowAlbumart");
      }
    }
  }

  /**
   * Player settings: label arrays built in initPlayerPreferences are reused by
   * onSharedPreferenceChanged, and the background picture rows depend on one another, so a picture
   * mode choice enables or disables the display mode and browse rows.
   */
  public static class PlayerSettingsFragment extends JBasePreferencesFragment
  {
    public String[] mBackgroundThemeLabels;
    public String[] mBackgroundModeLabels;
    public String[] mBackgroundPictureLabels;
    public String[] mAccentColorLabels;
    public String[] mFavoritesLabels;
    /**
     * Starts at 3 and is replaced by the lyric_font_size_def resource during init; the stored
     * value is an offset shown with 10 added.
     */
    public int s_default_lyricfontsize = 3;

    /**
     * Same icon choice as the layout rows, with the albumart string as caption, giving "caption:
     * mode label".
     */
    public final void setAlbumartTitle(ListPreference lp, String mode, boolean portrait)
    {
      int id = R.drawable.ic_menu_orientation_landscape;
      if (portrait)
        id = R.drawable.ic_menu_orientation_portrait;
      String title = getString(R.string.albumart) + ":  " + mode;
      CharSequence label = MediaActions.makeMenuItem(getActivity(), title, id);
      lp.setTitle(label);
    }

    public final void initPlayerPreferences()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      try
      {
        // The portrait and landscape album art rows share mBackgroundModeLabels; each summary gets
        // an orientation label appended in parentheses, index 1 of screen_orientation_mode_entries
        // for portrait and index 2 for landscape. Because the XML is inflated fresh in onCreate,
        // the suffix is added once.
        mBackgroundModeLabels = MediaActions.getPlayerAlbumartModeLabels(getActivity());
        String[] orientationLabels = getResources().getStringArray(R.array.screen_orientation_mode_entries);

        ListPreference lp = (ListPreference) findPreference("player_theme_preferences3");
        lp.setEntries(mBackgroundModeLabels);
        int mode = Integer.valueOf(sp.getString("player_theme_preferences3", "1"));
        setAlbumartTitle(lp, mBackgroundModeLabels[mode], true);
        // getSummary() must be non-null here; a row without an XML summary throws, and the
        // landscape row is then left as inflated.
        String info = lp.getSummary().toString();
        info += " (" + orientationLabels[1] + ")";
        lp.setSummary(info);

        lp = (ListPreference) findPreference("player_theme_preferences3_land");
        lp.setEntries(mBackgroundModeLabels);
        mode = Integer.valueOf(sp.getString("player_theme_preferences3_land", "1"));
        setAlbumartTitle(lp, mBackgroundModeLabels[mode], false);
        info = lp.getSummary().toString();
        info += " (" + orientationLabels[2] + ")";
        lp.setSummary(info);
      }
      catch (Exception e)
      {
      }

      try
      {
        if (!AppSettings.supportsAccentColors())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("general_category");
          Preference pref = findPreference("player_accent_color2");
          category.removePreference(pref);
        }
        else
        {
          ListPreference lp = (ListPreference) findPreference("player_accent_color2");
          mAccentColorLabels = MediaActions.getAccentColorLabels(getActivity());
          lp.setEntries(MediaActions.getAccentColorEntries(getActivity(), mAccentColorLabels));
          int value = Integer.valueOf(sp.getString("player_accent_color2", "0"));
          String title = getString(R.string.browser_accent_color_title) + ": %s";
          lp.setTitle(String.format(title, mAccentColorLabels[value]));
          restrictToPlusFeature(this, lp);
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // Default "3", clamped to the last label, e.g. a stored "7" with four labels shows
        // labels[3].
        ListPreference lp = (ListPreference) findPreference("playbackwindow_background_preferences");

        mBackgroundThemeLabels = MediaActions.getPlayerBackgroundLabels(getActivity());
        lp.setEntries(MediaActions.getPlayerBackgroundEntries(getActivity(), mBackgroundThemeLabels));
        int layout_theme = Integer.valueOf(sp.getString("playbackwindow_background_preferences", "3"));
        layout_theme = Math.min(layout_theme, mBackgroundThemeLabels.length - 1);
        String tmpTitle = getString(R.string.layout_theme_preference_title) + ": %s";
        lp.setTitle(String.format(tmpTitle, mBackgroundThemeLabels[layout_theme]));
      }
      catch (Exception e)
      {
      }

      try
      {
        // Picture modes default to "1"; mBackgroundPictureLabels is needed again when the picture
        // choice changes.
        ListPreference lp = (ListPreference) findPreference("playbackwindow_background_picture_preferences3");
        if (lp != null)
        {
          mBackgroundPictureLabels = MediaActions.getBackgroundPictureLabels(getActivity());
          lp.setEntries(mBackgroundPictureLabels);

          int picture = Integer.valueOf(sp.getString("playbackwindow_background_picture_preferences3", "1"));
          picture = Math.min(picture, mBackgroundPictureLabels.length - 1);
          String tmpTitle = getString(R.string.playbackwindow_background_picture_preference_title) + ": %s";
          lp.setTitle(String.format(tmpTitle, mBackgroundPictureLabels[picture]));
        }

        lp = (ListPreference) findPreference("playbackwindow_background_picture_display_mode");
        if (lp != null)
        {
          // The display mode only applies when a picture mode above 0 is chosen, so the row is
          // disabled for 0.
          int navimode = Integer.valueOf(sp.getString("playbackwindow_background_picture_display_mode", "2"));
          String[] display_mode = getResources().getStringArray(R.array.playbackwindow_background_picture_display_mode_entries);
          lp.setTitle(String.format(getString(R.string.playbackwindow_background_picture_display_mode_title) + ": %s", display_mode[navimode]));
          int picture = Integer.valueOf(sp.getString("playbackwindow_background_picture_preferences3", "1"));
          lp.setEnabled(picture > 0);
        }

        // The browse row is enabled only for picture modes 2 and 3 and only with plus unlocked;
        // its summary then shows the file name of the stored path, or nothing when that path does
        // not name an existing file. Without plus the row is locked with the plus summary instead.
        Preference pref = getPreferenceScreen().findPreference("playbackwindow_background_picture_browse");
        if (pref != null)
        {
          pref.setOnPreferenceClickListener(this);
          int picture = Integer.valueOf(sp.getString("playbackwindow_background_picture_preferences3", "1"));
          if (PermissionUtils.isPlusUnlocked(getActivity()))
          {
            if (picture == 2 || picture == 3)
              pref.setEnabled(true);
            else
              pref.setEnabled(false);

            String filename;
            String uri = sp.getString("playbackwindow_background_picture_path", "");
            try
            {
              // new File("") is not a file, so an unset path gives an empty summary; the try also
              // covers path strings that make File throw.
              File file = new File(uri);
              if (file.isFile())
                filename = file.getName();
              else
                filename = "";
            }
            catch (Exception e)
            {
              filename = "";
            }
            pref.setSummary(filename);
          }
          else
          {
            restrictToPlusFeature(this, pref);
          }
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // The title shows the stored offset plus 10; with nothing stored, the field's starting 3
        // gives 13. Without plus the slider is disabled, but without the plus summary that
        // restrictToPlusFeature would add.
        SeekBarPreference sp_lyricfontsize = (SeekBarPreference) findPreference("LyricFontSize");
        sp_lyricfontsize.setTitle(String.format(getString(R.string.LyricFontSize_Value),
            sp.getInt("LyricFontSize", s_default_lyricfontsize) + 10));
        if (!PermissionUtils.isPlusUnlocked(getActivity()))
        {
          sp_lyricfontsize.setEnabled(false);
        }
        // The resource default replaces the field only after the title above was formatted; the
        // current value, or the resource default when none was stored, is then committed so
        // LyricFontSize exists once init passes this point.
        s_default_lyricfontsize = getResources().getInteger(R.integer.lyric_font_size_def);
        int fontsize = sp.getInt("LyricFontSize", s_default_lyricfontsize);
        sp.edit().putInt("LyricFontSize", fontsize).commit();

        // Restricted builds lose the whole lyric category.
        if (FeatureFlags.isRestrictedBuild())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("lyric_category");
          getPreferenceScreen().removePreference(category);
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // The favorites choices come from MediaActions.getFavoriteChoices with true and false, the
        // same call the player UI and screen fragments make; the stored value indexes them
        // directly.
        mFavoritesLabels = MediaActions.getFavoriteChoices(getActivity(), true, false);

        ListPreference lp = (ListPreference) findPreference("playbackwindow_show_favorites");
        if (lp != null)
        {
          lp.setEntries(mFavoritesLabels);

          int value = Integer.valueOf(sp.getString("playbackwindow_show_favorites", "0"));
          String tmpTitle = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[value];
          lp.setTitle(tmpTitle);
        }
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Receives the image picked through the browse row. The content URI is resolved to a file path
     * through the MediaStore DATA column, and only a result that names an existing file changes
     * anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
      super.onActivityResult(requestCode, resultCode, intent);
      // 1020 is the request code onPreferenceClick uses for ACTION_PICK; a null intent returns
      // here with nothing stored.
      if (requestCode == 1020 && resultCode == Activity.RESULT_OK)
      {
        if (intent == null)
        {
          return;
        }

        Uri uri = Uri.EMPTY;
        String filename = "";
        try
        {
          // A failed query, a null cursor or an empty result throws inside this try and resets uri
          // and filename to empty values, which the isFile check below then rejects.
          uri = intent.getData();
          String[] projection =
          { android.provider.MediaStore.MediaColumns.DATA };

          Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
          try
          {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(projection[0]);
            filename = cursor.getString(column_index);
          }
          finally
          {
            // Once the query has returned a cursor, it is closed on every path.
            cursor.close();
          }
        }
        catch (Exception e)
        {
          uri = Uri.EMPTY;
          filename = "";
        }

        try
        {
          File file = new File(filename);
          // Path, URI, summary, cached bitmap and broadcast are updated only when the resolved
          // path is an existing file.
          if (file.isFile())
          {
            String name = file.getName();
            getPreferenceScreen().findPreference("playbackwindow_background_picture_browse").setSummary(name);
            SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
            editor.putString("playbackwindow_background_picture_path", filename);
            editor.putString("playbackwindow_background_picture_uri", (uri != null) ? uri.toString() : "");
            editor.commit();
            // The image is decoded square at AlbumArtLoader.artSize, first from the file path and,
            // if that gives null, from the content URI. When both fail no bitmap is saved, but the
            // path and URI stay stored and the broadcast still goes out.
            int size = AlbumArtLoader.artSize;
            Bitmap bm = BitmapCompressor.decodeFile(filename, size, size, 1);
            if (bm == null)
            {
              bm = BitmapCompressor.decodeUri(getContext(), uri, size, size, 1);
            }
            if (bm != null)
            {
              BitmapCompressor.saveBitmap(getContext(), "playbackwindow_background_picture", bm);
            }
            // The settings change broadcast carries the command PlayerBackgroundPictureChange plus
            // the file path and URI string, and is sent through Logger.sendBroadcast.
            final Intent iSC = new Intent("com.selneria.jetaudioplut.settingsChange");
            iSC.putExtra("command", "PlayerBackgroundPictureChange");
            iSC.putExtra("filename", filename);
            iSC.putExtra("fileuri", (uri != null) ? uri.toString() : "");
            Logger.sendBroadcast(getActivity(), iSC);
          }
        }
        catch (Exception e)
        {
        }
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_player);

      initPlayerPreferences();
    }

    /**
     * The browse row opens a picker for any image type; the choice comes back to onActivityResult
     * with request code 1020.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
      if (preference.getKey().equalsIgnoreCase("playbackwindow_background_picture_browse"))
      {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1020);
      }
      return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      // Both orientations send the same PlayerAlbumartModeChange command with extra mode, so the
      // command alone does not tell which orientation changed.
      if ("player_theme_preferences3".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        int mode = Integer.valueOf(sharedPreferences.getString(key, "1"));
        setAlbumartTitle(lp, mBackgroundModeLabels[mode], true);
        sendIntCommand("PlayerAlbumartModeChange", "mode", mode);
      }
      if ("player_theme_preferences3_land".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        int mode = Integer.valueOf(sharedPreferences.getString(key, "1"));
        setAlbumartTitle(lp, mBackgroundModeLabels[mode], false);
        sendIntCommand("PlayerAlbumartModeChange", "mode", mode);
      }
      if ("player_albumart_bw".equals(key))
      {
        sendCommand(key);
      }
      // Retitles the row and sends PlayerAccentColorChange with the chosen value;
      // AccentColors.applyPlayerAccentColor is called first, with -1 rather than that value.
      if ("player_accent_color2".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.browser_accent_color_title) + ": %s";
        lp.setTitle(String.format(title, mAccentColorLabels[value]));
        AccentColors.applyPlayerAccentColor(-1);
        sendIntCommand("PlayerAccentColorChange", "mode", value);
      }
      if ("playbackwindow_background_preferences".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        int layout_theme = Integer.valueOf(sharedPreferences.getString(key, "3"));
        String tmpTitle = getString(R.string.layout_theme_preference_title) + ": %s";
        lp.setTitle(String.format(tmpTitle, mBackgroundThemeLabels[layout_theme]));
        sendIntCommand("PlayerThemeChange", "theme", layout_theme);
      }
      // The choice is clamped as in init and then drives the dependent rows: display mode enabled
      // above 0, browse enabled for 2 and 3 when plus is unlocked.
      if ("playbackwindow_background_picture_preferences3".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        int picture = Integer.valueOf(sharedPreferences.getString(key, "1"));
        picture = Math.min(picture, mBackgroundPictureLabels.length - 1);
        String tmpTitle = getString(R.string.playbackwindow_background_picture_preference_title) + ": %s";
        lp.setTitle(String.format(tmpTitle, mBackgroundPictureLabels[picture]));
        Preference modePref = findPreference("playbackwindow_background_picture_display_mode");
        if (modePref != null)
        {
          modePref.setEnabled(picture > 0);
        }

        Preference pref = getPreferenceScreen().findPreference("playbackwindow_background_picture_browse");
        if (pref != null)
        {
          if (picture == 2 || picture == 3)
          {
            // Without plus a choice of 2 or 3 is reverted: a feature-unavailable notice names the
            // chosen label, "1" is committed, the list moves to position 1 and browse stays
            // disabled. Example: picking 3 while locked leaves the stored value at "1".
            if (!PermissionUtils.isPlusUnlocked(getActivity()))
            {
              MediaActions.showFeatureUnavailable(getActivity(), mBackgroundPictureLabels[picture]);
              sharedPreferences.edit().putString(key, "1").commit();
              lp.setValueIndex(1);
              pref.setEnabled(false);
            }
            else
            {
              pref.setEnabled(true);
            }
          }
          else
          {
            pref.setEnabled(false);
          }
        }

        // PlayerBackgroundModeChange is sent after every picture change, whether it was reverted
        // or not.
        sendCommand("PlayerBackgroundModeChange");
      }
      if ("playbackwindow_background_picture_display_mode".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] display_mode = getResources().getStringArray(R.array.playbackwindow_background_picture_display_mode_entries);
        int navimode = Integer.valueOf(sharedPreferences.getString(key, "2"));
        lp.setTitle(String.format(getString(R.string.playbackwindow_background_picture_display_mode_title) + ": %s", display_mode[navimode]));

        sendCommand("PlayerBackgroundModeChange");
      }
      // This key gets no setup in init; its title is rebuilt only once the value changes.
      if ("albumart_display_options2".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] display_options_labels = getResources().getStringArray(R.array.albumart_display_options_entries);
        int display_options = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String tmpTitle = getString(R.string.albumart_display_options_value);
        lp.setTitle(String.format(tmpTitle, display_options_labels[display_options]));
      }
      // Same +10 display as in init, followed by a LyricFontSizeChange command.
      if ("LyricFontSize".equals(key))
      {
        SeekBarPreference sp_lyricfontsize = (SeekBarPreference) findPreference(key);
        sp_lyricfontsize.setTitle(String.format(getString(R.string.LyricFontSize_Value),
            sharedPreferences.getInt(key, s_default_lyricfontsize) + 10));
        sendCommand("LyricFontSizeChange");
      }
    }
  }

  /**
   * Player UI: the three hide switches get a second summary line; the controls and progress
   * switches are locked behind plus, the volume switch is not.
   */
  public static class PlayerUISettingsFragment extends JBasePreferencesFragment
  {
    public String[] mFavoritesLabels;

    public final void initUiPreferences()
    {
      Preference p;
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      try
      {
        p = (SwitchPreference) findPreference("playbackwindow_hide_controls_FLAG");
        // The extra line is appended to the XML summary after a newline; for a locked row
        // restrictToPlusFeature then replaces the whole summary.
        String summ = p.getSummary() + "\n" + getResources().getString(R.string.playbackwindow_hide_controls_summary2);
        p.setSummary(summ);

        restrictToPlusFeature(this, p);

        p = (SwitchPreference) findPreference("playbackwindow_hide_progress_FLAG");
        summ = p.getSummary() + "\n" + getResources().getString(R.string.playbackwindow_hide_progress_summary2);
        p.setSummary(summ);

        restrictToPlusFeature(this, p);

        p = (SwitchPreference) findPreference("playbackwindow_hide_volume_FLAG");
        summ = p.getSummary() + "\n" + getResources().getString(R.string.playbackwindow_hide_volume_summary2);
        p.setSummary(summ);
      }
      catch (Exception e)
      {
      }

      try
      {
        mFavoritesLabels = MediaActions.getFavoriteChoices(getActivity(), true, false);

        ListPreference lp = (ListPreference) findPreference("playbackwindow_show_favorites");
        if (lp != null)
        {
          lp.setEntries(mFavoritesLabels);

          int value = Integer.valueOf(sp.getString("playbackwindow_show_favorites", "0"));
          String tmpTitle = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[value];
          lp.setTitle(tmpTitle);
        }
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_player_ui_settings);

      initUiPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      // Any of the three hide switches, and a favorites change below, send the same
      // HideControlsChange command.
      if ("playbackwindow_hide_controls_FLAG".equals(key) || "playbackwindow_hide_progress_FLAG".equals(key) ||
          "playbackwindow_hide_volume_FLAG".equals(key))
      {
        sendCommand("HideControlsChange");
      }
      if ("playbackwindow_hide_curpos_FLAG".equals(key))
      {
        sendCommand(key);
      }
      if ("playbackwindow_show_favorites".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        pref.setTitle(getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[value]);
        sendCommand("HideControlsChange");
      }
      // use_new_button sends ButtonStyleChange; the favorites rows in the other screens read
      // use_new_button only in their init code.
      if ("use_new_button".equals(key))
      {
        sendCommand("ButtonStyleChange");
      }
    }
  }

  /**
   * Player extras: inflates its XML and forwards only the black-and-white album art switch.
   */
  public static class PlayerEtcSettingsFragment extends JBasePreferencesFragment
  {
    public final void initEtcPreferences()
    {
      mPrefManager.getSharedPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_player_etc_settings);

      initEtcPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      if ("player_albumart_bw".equals(key))
      {
        sendCommand(key);
      }
    }
  }

  /**
   * Playback settings: refreshTitles sets every row title from stored values; it runs from
   * onCreate and again whenever the sfxProfileChanged broadcast arrives while the fragment is
   * started, and each change pushes the new value to the player with setPlayerOption.
   */
  public static class PlaybackSettingsFragment extends JBasePreferencesFragment
  {
    /**
     * Created in each onStart and unregistered in onStop, so broadcasts are only handled between
     * those two calls.
     */
    public BroadcastReceiver mIntentReceiver = null;
    /**
     * Key of the pan slider: it starts empty, becomes "pan_value" for the first lookup, and is
     * then set to the key that MediaActions.getPanPreferenceKey returns, which the slider is
     * rekeyed to.
     */
    public String mPanKey = "";

    /**
     * Maps stored podcast values to list positions: 600, 900, 1200, 1800 and 3600 go to 1 through
     * 5, value 1 goes to 6, and anything else, 0 included, goes to 0. A position past the end of
     * entries falls back to 0, e.g. value 1 with six labels gives 6, which is out of range, so 0.
     */
    public final int getOptionIndex(int option, String[] entries)
    {
      int index = 0;
      switch (option)
      {
      case 1:
        index = 6;
        break;
      case 600:
        index = 1;
        break;
      case 900:
        index = 2;
        break;
      case 1200:
        index = 3;
        break;
      case 1800:
        index = 4;
        break;
      case 3600:
        index = 5;
        break;
      }

      if (index >= entries.length)
        index = 0;

      return index;
    }

    /**
     * Reads with the same defaults as the change handler, so an unset key shows the same title
     * from either path.
     */
    public final void refreshTitles()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      try
      {
        ListPreference lp = (ListPreference) findPreference("podcast_Time_Value");
        String[] options = getResources().getStringArray(R.array.podcast_options_entries);
        int option = Integer.valueOf(sp.getString("podcast_Time_Value", "0"));
        // The podcast title is the entry text alone, not "caption: entry".
        lp.setTitle(options[getOptionIndex(option, options)]);

        lp = (ListPreference) findPreference("xfade_skip_options");
        String[] xfade_options = getResources().getStringArray(R.array.xfadeskipoptions_entries);
        option = Integer.valueOf(sp.getString("xfade_skip_options", "1"));
        lp.setTitle(xfade_options[option]);

        lp = (ListPreference) findPreference("Gapless_Flag");
        String[] gapless_options = MediaActions.getGaplessLabels(getActivity());
        // Gapless labels come from MediaActions and are also set as the entries, so the list and
        // the title show the same text.
        option = Integer.valueOf(sp.getString("Gapless_Flag", "1"));
        lp.setTitle(gapless_options[option]);
        lp.setEntries(gapless_options);

        SeekBarPreference sp_xfade = (SeekBarPreference) findPreference("xFade_Time_Value");
        int xfadetime = sp.getInt("xFade_Time_Value", 5);
        // Crossfade time defaults to 5 and gap time to 2; both fill their format strings directly.
        sp_xfade.setTitle(String.format(getString(R.string.xFade_Time_level), xfadetime));

        SeekBarPreference sp_gap = (SeekBarPreference) findPreference("Gap_Time_Value");
        if (sp_gap != null)
        {
          int gaptime = sp.getInt("Gap_Time_Value", 2);
          sp_gap.setTitle(String.format(getString(R.string.Gap_Time_level), gaptime));
        }

        SeekBarPreference sp_replaygain_gain = (SeekBarPreference) findPreference("replaygain_gain");
        if (sp_replaygain_gain != null)
        {
          int level_replaygain = sp.getInt("replaygain_gain", 12);
          // The slider value is shown minus 12, e.g. the default 12 shows 0 and 6 shows -6.
          sp_replaygain_gain.setTitle(String.format(getString(R.string.PREAMP_Value), level_replaygain - 12));
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // The lookup uses the key the slider currently has, then the slider takes the key
        // MediaActions.getPanPreferenceKey returns now, so a refresh after a profile broadcast
        // moves the slider to that key's stored value. Pan is stored offset by 100: the default
        // 100 shows 0 and 130 shows 30.
        if (TextUtils.isEmpty(mPanKey))
          mPanKey = "pan_value";
        SeekBarPreference sp_pan = (SeekBarPreference) findPreference(mPanKey);
        mPanKey = MediaActions.getPanPreferenceKey(getActivity());
        int pan = sp.getInt(mPanKey, 100);
        sp_pan.setTitle(String.format(getString(R.string.PAN_Value), pan - 100));
        sp_pan.setKey(mPanKey);
      }
      catch (Exception e)
      {
      }

      try
      {
        SeekBarPreference sp_ff = (SeekBarPreference) findPreference("ff_time_value");
        int fftime = sp.getInt("ff_time_value", 8);
        // Fast forward and rewind steps are shown with 2 added, e.g. the default 8 shows 10.
        sp_ff.setTitle(String.format(getString(R.string.FF_Time_level), fftime + 2));
        sp_ff = (SeekBarPreference) findPreference("rew_time_value");
        int retime = sp.getInt("rew_time_value", 8);
        sp_ff.setTitle(String.format(getString(R.string.REW_Time_level), retime + 2));
      }
      catch (Exception e)
      {
      }

      try
      {
        // When AppSettings.isAutoSupported is true the interrupt_by_ring row is removed.
        if (AppSettings.isAutoSupported())
        {
          // remove RINGTONE option
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("interrupt_options_category");
          Preference pref = findPreference("interrupt_by_ring");
          category.removePreference(pref);
        }
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_playback);

      refreshTitles();
    }

    /**
     * One check per key; a gap time change also runs the Gapless_Flag block below because the key
     * is reassigned.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      if ("podcast_Time_Value".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference("podcast_Time_Value");
        String[] options = getResources().getStringArray(R.array.podcast_options_entries);
        int option = Integer.valueOf(sharedPreferences.getString("podcast_Time_Value", "0"));
        lp.setTitle(options[getOptionIndex(option, options)]);
      }
      if ("xfade_skip_options".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] options = getResources().getStringArray(R.array.xfadeskipoptions_entries);
        int option = Integer.valueOf(sharedPreferences.getString("xfade_skip_options", "1"));
        lp.setTitle(options[option]);
      }
      if ("xFade_Time_Value".equals(key))
      {
        SeekBarPreference sp_xfade = (SeekBarPreference) findPreference(key);
        int xfadetime = sharedPreferences.getInt(key, 5);
        // The new crossfade time goes to the player before the title changes.
        setPlayerOption("XFade_Time", xfadetime);
        sp_xfade.setTitle(String.format(getString(R.string.xFade_Time_level), xfadetime));
      }
      if ("Gap_Time_Value".equals(key))
      {
        SeekBarPreference sp_gap = (SeekBarPreference) findPreference(key);
        int xfadetime = sharedPreferences.getInt(key, 2);
        sp_gap.setTitle(String.format(getString(R.string.Gap_Time_level), xfadetime));
        // Reassigning key makes the Gapless_Flag block run next, which resends the current gapless
        // option after a gap time change; the two blocks must stay in this order.
        key = "Gapless_Flag";
      }
      if ("Gapless_Flag".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] gapless_options = MediaActions.getGaplessLabels(getActivity());
        int option = Integer.valueOf(sharedPreferences.getString(key, "1"));
        setPlayerOption("Gapless_Flag", option);
        lp.setTitle(gapless_options[option]);
        lp.setEntries(gapless_options);
      }
      if ("replaygain_combined".equals(key))
      {
        // Replay gain switches go to the player as 1 for on and 0 for off.
        boolean flag = sharedPreferences.getBoolean(key, false);
        setPlayerOption("ReplayGain_Combined", flag ? 1 : 0);
      }
      if ("replaygain_flag".equals(key))
      {
        boolean flag = sharedPreferences.getBoolean(key, false);
        setPlayerOption("ReplayGain_Flag", flag ? 1 : 0);
      }
      if ("replaygain_gain".equals(key))
      {
        SeekBarPreference sp_replaygain_gain = (SeekBarPreference) findPreference(key);
        int level_replaygain = sharedPreferences.getInt("replaygain_gain", 12);
        sp_replaygain_gain.setTitle(String.format(getString(R.string.PREAMP_Value), level_replaygain - 12));
        // The player receives the same value minus 12 that the title shows.
        setPlayerOption("ReplayGain_Gain", level_replaygain - 12);
      }
      try
      {
        // Pan changes match on mPanKey, the key refreshTitles gave the slider, and the player
        // receives pan - 100.
        if (mPanKey.equals(key))
        {
          SeekBarPreference sp_pan = (SeekBarPreference) findPreference(key);
          int pan = sharedPreferences.getInt(key, 100);
          sp_pan.setTitle(String.format(getString(R.string.PAN_Value), pan - 100));
          setPlayerOption("pan", pan - 100);
        }
      }
      catch (Exception e)
      {
      }

      if ("mono_output_FLAG".equals(key))
      {
        boolean flag = sharedPreferences.getBoolean(key, false);
        setPlayerOption("Mono_Output", flag ? 1 : 0);
      }
      if ("pitch_correction_FLAG".equals(key))
      {
        // Pitch correction defaults to true, unlike the other switches here.
        boolean flag = sharedPreferences.getBoolean(key, true);
        setPlayerOption("Pitch_Correction", flag ? 1 : 0);
      }
      if ("hra_engine_FLAG2".equals(key))
      {
        boolean flag = sharedPreferences.getBoolean(key, false);
        setPlayerOption("OutputResolution", flag ? 1 : 0);
      }
      if ("ext_sfx_FLAG".equals(key))
      {
        // Turning external effects on only takes effect through the dialog's OK; the dialog has no
        // cancel button, and dismissing it leaves the switch on without applying anything. Turning
        // it off applies at once.
        if (sharedPreferences.getBoolean(key, true) == true)
        {
          new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm).setMessage(getString(R.string.ext_sfx_warning))
              .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                  // With no bound service, OK does nothing.
                  if (getService() == null)
                    return;

                  // While audio is active the stop, option change and restart run through
                  // BackgroundTask; otherwise they run directly on the UI thread. Either way the
                  // order is stop, set ExtSfx, restart, and any exception is swallowed.
                  if (getService().isAudioActive())
                  {
                    BackgroundTask.execute(getActivity(), false, new BackgroundTask.TaskCallback()
                    {
                      @Override
                      public boolean doInBackground()
                      {
                        try
                        {
                          getService().stop();
                          getService().setAudioOption("ExtSfx", 1);
                          getService().restartAudio(true);
                        }
                        catch (Exception e)
                        {
                        }
                        return true;
                      }

                      @Override
                      public void onPostExecute(boolean result)
                      {
                      }
                    });
                  }
                  else
                  {
                    try
                    {
                      getService().stop();
                      getService().setAudioOption("ExtSfx", 1);
                      getService().restartAudio(true);
                    }
                    catch (Exception e)
                    {
                    }
                  }
                }
              }).show();
        }
        else
        {
          // Switching off runs the same three steps with 0, skipped when there is no service;
          // clearExternalSfx runs in both cases.
          if (getService() != null)
          {
            if (getService().isAudioActive())
            {
              BackgroundTask.execute(getActivity(), false, new BackgroundTask.TaskCallback()
              {
                @Override
                public boolean doInBackground()
                {
                  try
                  {
                    getService().stop();
                    getService().setAudioOption("ExtSfx", 0);
                    getService().restartAudio(true);
                  }
                  catch (Exception e)
                  {
                  }
                  return true;
                }

                @Override
                public void onPostExecute(boolean result)
                {
                }
              });
            }
            else
            {
              try
              {
                getService().stop();
                getService().setAudioOption("ExtSfx", 0);
                getService().restartAudio(true);
              }
              catch (Exception e)
              {
              }
            }
          }
          MediaActions.clearExternalSfx(getActivity());
        }
      }

      if ("ff_time_value".equals(key))
      {
        SeekBarPreference sp_ff = (SeekBarPreference) findPreference(key);
        int fftime = sharedPreferences.getInt(key, 8);
        sp_ff.setTitle(String.format(getString(R.string.FF_Time_level), fftime + 2));
      }
      if ("rew_time_value".equals(key))
      {
        SeekBarPreference sp_ff = (SeekBarPreference) findPreference(key);
        int retime = sharedPreferences.getInt(key, 8);
        sp_ff.setTitle(String.format(getString(R.string.REW_Time_level), retime + 2));
      }
      if ("interrupt_by_notification".equals(key))
      {
        sendCommand(key);
      }
    }

    /**
     * A fresh receiver is registered at each start for sfxProfileChanged, and it rebuilds all
     * titles when that broadcast arrives.
     */
    @Override
    public void onStart()
    {
      super.onStart();

      mIntentReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          String action = intent.getAction();
          if (action.equals("com.selneria.jetaudioplut.sfxProfileChanged"))
          {
            refreshTitles();
          }
        }
      };

      IntentFilter f = new IntentFilter();
      f.addAction("com.selneria.jetaudioplut.sfxProfileChanged");
      Logger.registerReceiver(getActivity(), mIntentReceiver, f);
    }

    /**
     * Unregisters the receiver that onStart registered; the two calls must stay paired.
     */
    @Override
    public void onStop()
    {
      super.onStop();

      Logger.unregisterReceiver(getActivity(), mIntentReceiver);
    }
  }

  /**
   * Screen settings: lock screen and notification rows are shown or hidden by mode. The row
   * objects are captured in onCreate before init removes any, so they can be added back when the
   * mode changes.
   */
  public static class ScreenSettingsFragment extends JBasePreferencesFragment
  {
    public String[] mLockscreenModeLabels;
    public String[] mLockscreenModeValues;
    public String[] mLockscreenAlbumartLabels;
    public String[] mLockscreenPictureLabels;
    public String[] mNotificationAlbumartLabels;

    public String[] mDisplayModeLabels;
    public String[] mNotificationBackgroundColorLabels;
    public String[] mNotificationBackgroundColorValues;
    public String[] mFavoritesLabels;

    /**
     * Row groups captured in onCreate: the one-row and seven-row lock screen sets and the five-row
     * and one-row notification sets, swapped by the update methods below.
     */
    public Preference mLockscreenOptionsOne[];
    public Preference mLockscreenOptionsSeven[];
    public Preference mNotiFivePrefs[];
    public Preference mNotiOnePrefs[];

    /**
     * Mode 4 to 6 shows the seven-row set and hides the one-row set; mode 0 hides the seven and
     * shows the one only when AppSettings.supportsHideProgress is true; any other mode, e.g. 7,
     * hides both. Each loop has its own try, so a failure in one set does not stop the other.
     */
    public final void updateLockscreenUsingPreference(int mode)
    {
      PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("lockscreen_category");

      if (mode >= 4 && mode <= 6)
      {
        try
        {
          for (int i = 0; i < mLockscreenOptionsOne.length; i++)
            category.removePreference(mLockscreenOptionsOne[i]);
        }
        catch (Exception e1)
        {
        }

        try
        {
          for (int i = 0; i < mLockscreenOptionsSeven.length; i++)
            category.addPreference(mLockscreenOptionsSeven[i]);
        }
        catch (Exception e2)
        {
        }
      }
      else if (mode == 0)
      {
        try
        {
          for (int i = 0; i < mLockscreenOptionsSeven.length; i++)
            category.removePreference(mLockscreenOptionsSeven[i]);
        }
        catch (Exception e1)
        {
        }
        try
        {
          if (AppSettings.supportsHideProgress())
          {
            for (int i = 0; i < mLockscreenOptionsOne.length; i++)
              category.addPreference(mLockscreenOptionsOne[i]);
          }
          else
          {
            for (int i = 0; i < mLockscreenOptionsOne.length; i++)
              category.removePreference(mLockscreenOptionsOne[i]);
          }
        }
        catch (Exception e2)
        {
        }
      }
      else
      {
        try
        {
          for (int i = 0; i < mLockscreenOptionsSeven.length; i++)
            category.removePreference(mLockscreenOptionsSeven[i]);
        }
        catch (Exception e1)
        {
        }
        try
        {
          for (int i = 0; i < mLockscreenOptionsOne.length; i++)
            category.removePreference(mLockscreenOptionsOne[i]);
        }
        catch (Exception e2)
        {
        }
      }
    }

    /**
     * Style 0 shows the five-row set and hides the close row; any other style does the opposite.
     * One try covers all four loops, so an exception can leave the sets partly swapped.
     */
    public final void updateNotiUsingPreference(int style)
    {
      PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("notification_category");

      try
      {
        if (style == 0)
        {
          for (int i = 0; i < mNotiFivePrefs.length; i++)
            category.addPreference(mNotiFivePrefs[i]);
          for (int i = 0; i < mNotiOnePrefs.length; i++)
            category.removePreference(mNotiOnePrefs[i]);
        }
        else
        {
          for (int i = 0; i < mNotiOnePrefs.length; i++)
            category.addPreference(mNotiOnePrefs[i]);
          for (int i = 0; i < mNotiFivePrefs.length; i++)
            category.removePreference(mNotiFivePrefs[i]);
        }
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Rows are enabled only for lock screen modes 4 to 6, and the background picture row also
     * needs album_art other than 3. Example: mode 5 with album_art 3 enables everything except the
     * picture row; mode 0 disables all of them.
     */
    public final void updateLockscreenModePreference(int mode, int album_art)
    {
      boolean enable = true;
      if ((mode >= 4 && mode <= 6))
        enable = true;
      else
        enable = false;

      Preference pref = findPreference("lockscreen_background_picture_preferences");
      if (pref != null)
        pref.setEnabled(enable && album_art != 3);

      pref = findPreference("albumart_mode_for_lockscreen2");
      if (pref != null)
        pref.setEnabled(enable);

      pref = findPreference("lockscreen_use24HourFormat");
      if (pref != null)
        pref.setEnabled(enable);

      pref = findPreference("full_screen_lockscreen_FLAG");
      if (pref != null)
        pref.setEnabled(enable);

      pref = findPreference("lockscreen_hide_progress_FLAG");
      if (pref != null)
        pref.setEnabled(enable);

      pref = findPreference("lockscreen_hide_controls_FLAG");
      if (pref != null)
        pref.setEnabled(enable);

      pref = findPreference("lockscreen_show_favorites");
      if (pref != null)
        pref.setEnabled(enable);
    }

    /**
     * With the system lock screen the whole category is removed and nothing else is set up.
     * Otherwise the mode list is assembled from resource arrays depending on plus state, the
     * stored mode is matched to a position, and updateLockscreenUsingPreference runs last with the
     * resolved mode.
     */
    public final void initLockscreenPreference(SharedPreferences sp)
    {
      int lockscreen_mode;

      if (AppSettings.useSystemLockscreen())
      {
        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("lockscreen_category");
        getPreferenceScreen().removePreference(category);
      }
      else
      {
        ListPreference lp = (ListPreference) findPreference("lockscreen_mode");
        lockscreen_mode = Integer.valueOf(sp.getString("lockscreen_mode", "0"));
        int albumart_mode = Integer.valueOf(sp.getString("albumart_mode_for_lockscreen2", "1"));

        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        String[] menu_items = getResources().getStringArray(R.array.lockscreen_mode_options_entries2);
        String[] menu_values = getResources().getStringArray(R.array.lockscreen_mode_options_entry_values2);
        // The notification-based modes are dropped when neither the unlocker plugin nor plus is
        // present, and always in limited mode.
        boolean remove_notification = false;
        if (!FeatureFlags.isUnlockerPluginInstalled(getActivity()))
        {
          if (!PermissionUtils.isPlusUnlocked(getActivity()))
            remove_notification = true;
        }
        if (AppSettings.isLimitedMode())
          remove_notification = true;

        // The first entry and value come from the resource arrays; the second is the no-album-art
        // label with value 7.
        items.add(menu_items[0]);
        values.add(menu_values[0]);

        items.add(getResources().getString(R.string.lockscreen_mode_options_default_no_albumart));
        values.add(Integer.toString(7));

        if (!remove_notification)
        {
          items.add(menu_items[4]);
          values.add(menu_values[4]);

          items.add(menu_items[5]);
          values.add(menu_values[5]);

          // The last added mode reuses the label of menu_items[5] with every "2" replaced by "3",
          // and stores value 6.
          items.add(menu_items[5].replace("2", "3"));
          values.add(Integer.toString(6));
        }

        // Example: with the notification modes dropped the list has two entries, with values
        // menu_values[0] and "7"; otherwise it has five.
        int item_count = items.size();

        mLockscreenModeLabels = items.toArray(new String[item_count]);
        mLockscreenModeValues = values.toArray(new String[item_count]);

        lp.setEntries(mLockscreenModeLabels);
        lp.setEntryValues(mLockscreenModeValues);

        // A stored mode whose entry is not in the list falls back to the first entry and to mode 0
        // for the row updates; the stored string itself is not rewritten.
        int item_index = -1;
        for (int i = 0; i < mLockscreenModeValues.length; i++)
        {
          int item = Integer.valueOf(mLockscreenModeValues[i]);
          if (lockscreen_mode == item)
          {
            item_index = i;
            break;
          }
        }

        if (item_index < 0)
        {
          item_index = 0;
          lockscreen_mode = 0;
        }

        lp.setTitle(mLockscreenModeLabels[item_index]);

        lp = (ListPreference) findPreference("albumart_mode_for_lockscreen2");
        // Album art mode labels are indexed directly by the stored value, default "1".
        mLockscreenAlbumartLabels = MediaActions.getAlbumArtModeChoices(getActivity());
        lp.setEntries(mLockscreenAlbumartLabels);
        String title = getString(R.string.albumart) + ": " + mLockscreenAlbumartLabels[albumart_mode];
        lp.setTitle(title);

        // The two hide switches get a second summary line and are locked behind plus, as in the
        // player UI screen.
        SwitchPreference swp = (SwitchPreference) findPreference("lockscreen_hide_controls_FLAG");
        String desc = swp.getSummary() + "\n" + getResources().getString(R.string.playbackwindow_hide_controls_summary2);
        swp.setSummary(desc);

        restrictToPlusFeature(this, swp);

        swp = (SwitchPreference) findPreference("lockscreen_hide_progress_FLAG");
        desc = swp.getSummary() + "\n" + getResources().getString(R.string.playbackwindow_hide_progress_summary2);
        swp.setSummary(desc);

        restrictToPlusFeature(this, swp);

        try
        {
          mFavoritesLabels = MediaActions.getFavoriteChoices(getActivity(), true, false);

          lp = (ListPreference) findPreference("lockscreen_show_favorites");
          if (lp != null)
          {
            lp.setEntries(mFavoritesLabels);

            int value = Integer.valueOf(sp.getString("lockscreen_show_favorites", "0"));
            String tmpTitle = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[value];
            lp.setTitle(tmpTitle);

            // The favorites choice can be changed only while use_new_button is on, which defaults
            // to true.
            boolean use_new_button = sp.getBoolean("use_new_button", true);
            lp.setEnabled(use_new_button);
          }
        }
        catch (Exception e)
        {
        }

        // Without lock screen picture support both picture rows are removed; otherwise both are
        // titled.
        boolean s_Use_Picture_Lockscreen = AppSettings.supportsLockscreenPicture();
        if (s_Use_Picture_Lockscreen == false)
        {
          try
          {
            PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("lockscreen_category");
            Preference pref = findPreference("lockscreen_background_picture_preferences");
            category.removePreference(pref);

            pref = findPreference("lockscreen_background_picture_preferences2");
            category.removePreference(pref);
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          ListPreference lp2 = (ListPreference) findPreference("lockscreen_background_picture_preferences");

          String[] labels = getResources().getStringArray(R.array.lockscreen_background_picture_preference_entries);
          int picture = Integer.valueOf(sp.getString("lockscreen_background_picture_preferences", "3"));
          lp2.setTitle(getString(R.string.playbackwindow_background_picture_preference_title) + ": " + labels[picture]);

          try
          {
            // the second list omits the first entry
            labels = getResources().getStringArray(R.array.lockscreen_background_picture_preference_entries);
            List<String> mPictureList = new ArrayList<String>(Arrays.asList(labels));
            // Dropping position 0 shifts every label down by one, so stored value 0 in the second
            // list shows the original entry 1 and its default "2" shows the original entry 3.
            mPictureList.remove(0);
            mLockscreenPictureLabels = mPictureList.toArray(new String[mPictureList.size()]);

            lp2 = (ListPreference) findPreference("lockscreen_background_picture_preferences2");
            lp2.setEntries(mLockscreenPictureLabels);

            picture = Integer.valueOf(sp.getString("lockscreen_background_picture_preferences2", "2"));
            lp2.setTitle(getString(R.string.playbackwindow_background_picture_preference_title) + ": " + mLockscreenPictureLabels[picture]);
          }
          catch (Exception e)
          {
          }
        }

        updateLockscreenUsingPreference(lockscreen_mode);
      }
    }

    /**
     * One try covers the whole notification setup, so an exception skips every later row in it.
     */
    public final void initNotificationPreference(SharedPreferences sp)
    {
      Preference pref;

      try
      {
        int notification_mode = Integer.valueOf(sp.getString("notification_style", "0"));
        // With the system lock screen the displayed style is forced to 1 for the title and for the
        // row sets; the stored value is left unchanged.
        if (AppSettings.useSystemLockscreen())
          notification_mode = 1;
        ListPreference lp = (ListPreference) findPreference("notification_style");
        String[] notification_mode_options = getResources().getStringArray(R.array.notification_style_entries);
        String title = getString(R.string.notification_style_title) + ": " + notification_mode_options[notification_mode];
        lp.setTitle(title);

        if (!FeatureFlags.supportsNotificationStyle())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("notification_category");
          pref = findPreference("notification_style");
          category.removePreference(pref);
        }

        lp = (ListPreference) findPreference("notification_expanded_style");
        notification_mode_options = getResources().getStringArray(R.array.notification_expanded_style_options_entries);
        int option3 = Integer.valueOf(sp.getString("notification_expanded_style", "0"));
        title = getString(R.string.notification_expanded_style_title) + ": " + notification_mode_options[option3];
        lp.setTitle(title);

        restrictToPlusFeature(this, lp);

        restrictToPlusFeature(this, findPreference("notification_use_expanded_FLAG"));

        // Values are consecutive positions starting at 0, so a stored value can index
        // mNotificationBackgroundColorLabels directly when the title is built.
        lp = (ListPreference) findPreference("notification_background_color2");
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        int item_index = 0;
        String[] notification_background_color = getResources().getStringArray(R.array.notification_background_color_options_entries);
        getResources().getStringArray(R.array.notification_background_color_options_entry_values);

        // Default
        items.add(notification_background_color[0]);
        values.add(Integer.toString(0));

        // Theme
        notification_background_color = getResources().getStringArray(R.array.layout_theme_preference_entries3);
        // Theme labels take values 1 to n in order; item_index then continues with the dark-text
        // entry.
        item_index = 1;
        for (String item : notification_background_color)
        {
          items.add(item);
          values.add(Integer.toString(item_index));
          item_index++;
        }

        items.add(getResources().getString(R.string.notification_background_color_options_default_darktext));
        values.add(Integer.toString(item_index));
        item_index++;

        // Palette
        notification_background_color = getResources().getStringArray(R.array.browser_accent_color_entries);

        // Entry 16 of browser_accent_color_entries labels two palette choices, suffixed (1) and
        // (2).
        items.add(notification_background_color[16] + " (1)");
        values.add(Integer.toString(item_index));
        item_index++;

        items.add(notification_background_color[16] + " (2)");
        values.add(Integer.toString(item_index));
        item_index++;

        if (AppSettings.supportsLockscreenPicture())
        {
          // Auto
          items.add(getResources().getString(R.string.notification_background_color_auto));
          values.add(Integer.toString(item_index));
          item_index++;

          // Dark
          items.add(getResources().getString(R.string.notification_background_color_auto_dark));
          values.add(Integer.toString(item_index));

          // Light
          items.add(getResources().getString(R.string.notification_background_color_auto_light));
          // Light takes item_index + 1 without advancing item_index, so the values stay
          // consecutive. Example with four theme labels: default 0, themes 1 to 4, dark text 5,
          // palette 6 and 7, auto 8, dark 9, light 10, eleven entries in all.
          values.add(Integer.toString(item_index + 1));
        }

        int item_count = items.size();
        mNotificationBackgroundColorLabels = items.toArray(new String[item_count]);
        mNotificationBackgroundColorValues = values.toArray(new String[item_count]);

        if (FeatureFlags.usesIconEntries())
        {
          // Icon entries are built only when exactly eleven labels exist, the layout of the
          // example above; any other count shows the plain labels. Entry values are set in both
          // cases.
          if (mNotificationBackgroundColorLabels.length == 11)
          {
            CharSequence str[] = new CharSequence[mNotificationBackgroundColorLabels.length];
            str[0] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[0], R.drawable.ic_menu_empty, 0xff000000);
            str[1] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[1], R.drawable.ic_menu_theme_black, 0xff383838);
            str[2] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[2], R.drawable.ic_menu_theme_black, 0xff707070);
            str[3] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[3], R.drawable.ic_menu_theme_black, 0xffffffff);
            str[4] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[4], R.drawable.ic_menu_theme_black, 0xff000000);
            str[5] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[5], R.drawable.ic_menu_empty, 0xff000000);
            str[6] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[6], R.drawable.ic_menu_theme_black, 0xff384248);
            str[7] = MediaActions.makeColorIconLabel(getActivity(), mNotificationBackgroundColorLabels[7], R.drawable.ic_menu_theme_black, 0xff263238);
            str[8] = MediaActions.makeMenuItem(getActivity(), mNotificationBackgroundColorLabels[8], R.drawable.ic_menu_theme_auto);
            str[9] = MediaActions.makeMenuItem(getActivity(), mNotificationBackgroundColorLabels[9], R.drawable.ic_menu_theme_auto);
            str[10] = MediaActions.makeMenuItem(getActivity(), mNotificationBackgroundColorLabels[10], R.drawable.ic_menu_theme_auto);
            lp.setEntries(str);
          }
          else
          {
            lp.setEntries(mNotificationBackgroundColorLabels);
          }
        }
        else
        {
          lp.setEntries(mNotificationBackgroundColorLabels);
        }
        lp.setEntryValues(mNotificationBackgroundColorValues);
        title = getString(R.string.playbackwindow_background_preference_title) + ": " +
            mNotificationBackgroundColorLabels[Integer.valueOf(sp.getString("notification_background_color2", "0"))];
        lp.setTitle(title);

        // Without accent colour support the background colour, favorites and close rows are
        // removed.
        if (!AppSettings.supportsAccentColors())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("notification_category");
          pref = findPreference("notification_background_color2");
          category.removePreference(pref);

          pref = findPreference("notification_show_favorites");
          category.removePreference(pref);

          pref = findPreference("notification_show_close");
          category.removePreference(pref);
        }

        if (!AppSettings.supportsHideProgress())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("notification_category");
          pref = findPreference("notification_hide_progress_FLAG");
          category.removePreference(pref);
        }

        lp = (ListPreference) findPreference("notification_albumart_mode");
        // Uses the same album art mode labels as the player screen, indexed by the stored value
        // with default "0".
        mNotificationAlbumartLabels = MediaActions.getPlayerAlbumartModeLabels(getActivity());
        lp.setEntries(mNotificationAlbumartLabels);
        title = getString(R.string.albumart) + ": " + mNotificationAlbumartLabels[Integer.valueOf(sp.getString("notification_albumart_mode", "0"))];
        lp.setTitle(title);

        try
        {
          mFavoritesLabels = MediaActions.getFavoriteChoices(getActivity(), true, false);

          lp = (ListPreference) findPreference("notification_show_favorites");
          if (lp != null)
          {
            lp.setEntries(mFavoritesLabels);

            int value = Integer.valueOf(sp.getString("notification_show_favorites", "0"));
            String tmpTitle = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[value];
            lp.setTitle(tmpTitle);

            boolean use_new_button = sp.getBoolean("use_new_button", true);
            lp.setEnabled(use_new_button);
          }
        }
        catch (Exception e)
        {
        }

        try
        {
          lp = (ListPreference) findPreference("notification_show_close");
          if (lp != null)
          {
            // The close row reuses the favorites labels, so both lists offer the same choices.
            lp.setEntries(mFavoritesLabels);

            int value = Integer.valueOf(sp.getString("notification_show_close", "0"));
            String tmpTitle = getString(R.string.show_close_title) + ": " + mFavoritesLabels[value];
            lp.setTitle(tmpTitle);

            boolean use_new_button = sp.getBoolean("use_new_button", true);
            lp.setEnabled(use_new_button);
          }
        }
        catch (Exception e)
        {
        }

        // Shows the row set for the possibly forced style before the removals below; removing the
        // style row afterwards does not change which set is shown.
        updateNotiUsingPreference(notification_mode);

        // With the system lock screen the style row is removed here; if it was already removed
        // above, removePreference finds nothing and returns false.
        if (AppSettings.useSystemLockscreen())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("notification_category");
          pref = findPreference("notification_style");
          category.removePreference(pref);
        }

        // FeatureFlags.hideNotificationClose removes the close row after the sets were swapped, so
        // it stays out whatever the style.
        if (FeatureFlags.hideNotificationClose(getContext()))
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("notification_category");
          pref = findPreference("notification_show_close");
          category.removePreference(pref);
        }
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Setup order: lock screen, display auto-off and orientation, notifications, then
     * visualization, all reading the fragment's own preferences.
     */
    public final void initPreferences()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      initLockscreenPreference(sp);

      try
      {
        // get autooff mode
        ListPreference lp = (ListPreference) findPreference("display_autooff_mode");
        mDisplayModeLabels = MediaActions.getDisplayAutoOffLabels(getActivity());
        lp.setEntries(mDisplayModeLabels);
        // Auto-off labels come from MediaActions and are indexed by the stored value, default "0".
        int autooff_mode = Integer.valueOf(sp.getString("display_autooff_mode", "0"));
        lp.setTitle(mDisplayModeLabels[autooff_mode]);

        // screen orientation
        lp = (ListPreference) findPreference("screen_orientation_mode");
        String[] labels = getResources().getStringArray(R.array.screen_orientation_mode_entries);
        int screen_mode = Integer.valueOf(sp.getString("screen_orientation_mode", "0"));
        String title = String.format(getString(R.string.screen_orientation_control_value), labels[screen_mode]);
        lp.setTitle(title);
      }
      catch (Exception e)
      {
      }

      initNotificationPreference(sp);

      try
      {
        if (!FeatureFlags.isVisualizationSupported())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("visualization_category");
          getPreferenceScreen().removePreference(category);
        }
      }
      catch (Exception e)
      {
      }
    }

    /**
     * The row groups must be captured right after inflation and before initPreferences, because
     * rows removed from the screen can no longer be found with findPreference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_screen);

      mLockscreenOptionsOne = new Preference[1];
      mLockscreenOptionsOne[0] = findPreference("lockscreen_background_picture_preferences2");
      mLockscreenOptionsSeven = new Preference[7];
      mLockscreenOptionsSeven[0] = findPreference("lockscreen_background_picture_preferences");
      mLockscreenOptionsSeven[1] = findPreference("albumart_mode_for_lockscreen2");
      mLockscreenOptionsSeven[2] = findPreference("lockscreen_use24HourFormat");
      mLockscreenOptionsSeven[3] = findPreference("full_screen_lockscreen_FLAG");
      mLockscreenOptionsSeven[4] = findPreference("lockscreen_hide_progress_FLAG");
      mLockscreenOptionsSeven[5] = findPreference("lockscreen_hide_controls_FLAG");
      mLockscreenOptionsSeven[6] = findPreference("lockscreen_show_favorites");

      mNotiFivePrefs = new Preference[5];
      mNotiFivePrefs[0] = findPreference("notification_albumart_mode");
      mNotiFivePrefs[1] = findPreference("notification_background_color2");
      mNotiFivePrefs[2] = findPreference("notification_use_expanded_FLAG");
      mNotiFivePrefs[3] = findPreference("notification_expanded_style");
      mNotiFivePrefs[4] = findPreference("notification_hide_progress_FLAG");

      mNotiOnePrefs = new Preference[1];
      mNotiOnePrefs[0] = findPreference("notification_show_close");

      initPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      ListPreference lp;

      if ("lockscreen_mode".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int lockscreen_mode = Integer.valueOf(sharedPreferences.getString(key, "0"));
        int index = 0;
        // Finds the position of the new mode in the value list; an unknown value falls back to
        // position 0.
        for (index = 0; index < mLockscreenModeValues.length; index++)
        {
          if (lockscreen_mode == Integer.valueOf(mLockscreenModeValues[index]))
            break;
        }
        if (index >= mLockscreenModeValues.length)
          index = 0;

        // Modes 4 to 6 need plus; a locked choice shows a notice with the chosen label, commits
        // "0", moves the list to its first entry and continues as mode 0.
        boolean showDialog = false;
        if (lockscreen_mode >= 4 && lockscreen_mode <= 6)
          if (PermissionUtils.isPlusUnlocked(getActivity()) == false)
          {
            showDialog = true;
          }

        if (showDialog == true)
        {
          MediaActions.showFeatureUnavailable(getActivity(), mLockscreenModeLabels[index]);
          sharedPreferences.edit().putString(key, "0").commit();
          lp.setValueIndex(0);
          lockscreen_mode = 0;
          index = 0;
        }

        lp.setTitle(mLockscreenModeLabels[index]);
        // The row sets are swapped for the resolved mode before LockscreenModeChange carries it
        // out.
        updateLockscreenUsingPreference(lockscreen_mode);

        sendIntCommand("LockscreenModeChange", "LockscreenMode", lockscreen_mode);
      }
      // An album art mode change reads both keys again and enables or disables the dependent rows
      // through updateLockscreenModePreference; no command is sent.
      if ("albumart_mode_for_lockscreen2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int mode = Integer.valueOf(sharedPreferences.getString(key, "1"));
        String title = getString(R.string.albumart) + ": " + mLockscreenAlbumartLabels[mode];
        lp.setTitle(title);

        int lockscreen_mode = Integer.valueOf(sharedPreferences.getString("lockscreen_mode", "0"));
        int album_art = Integer.valueOf(sharedPreferences.getString("albumart_mode_for_lockscreen2", "1"));
        updateLockscreenModePreference(lockscreen_mode, album_art);
      }
      if ("lockscreen_background_picture_preferences".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        String[] labels = getResources().getStringArray(R.array.lockscreen_background_picture_preference_entries);
        int album_art = Integer.valueOf(sharedPreferences.getString(key, "3"));
        lp.setTitle(getString(R.string.playbackwindow_background_picture_preference_title) + ": " + labels[album_art]);

        sendCommand("LockscreenModeChange");
      }
      if ("lockscreen_background_picture_preferences2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int album_art = Integer.valueOf(sharedPreferences.getString(key, "2"));
        // The second picture list uses the shifted labels, so value 0 shows the original entry 1.
        lp.setTitle(getString(R.string.playbackwindow_background_picture_preference_title) + ": " + mLockscreenPictureLabels[album_art]);

        sendCommand("LockscreenModeChange");
      }
      // Only the title changes; no command is sent for the lock screen favorites.
      if ("lockscreen_show_favorites".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int album_art = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String tmpTitle = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[album_art];
        lp.setTitle(tmpTitle);
      }
      if ("display_autooff_mode".equals(key))
      {
        ListPreference lpRef = (ListPreference) findPreference(key);
        int autooff_mode = Integer.valueOf(sharedPreferences.getString(key, "0"));
        // The auto-off command goes out before the title changes; the orientation change below
        // only retitles.
        sendIntCommand("DisplayAutoOffModeChange", "DisplayAutoOffMode", autooff_mode);
        lpRef.setTitle(mDisplayModeLabels[autooff_mode]);
      }
      if ("screen_orientation_mode".equals(key))
      {
        ListPreference lpRef = (ListPreference) findPreference(key);
        String[] labels = getResources().getStringArray(R.array.screen_orientation_mode_entries);
        int screen_mode = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = String.format(getString(R.string.screen_orientation_control_value), labels[screen_mode]);
        lpRef.setTitle(title);
      }
      if ("notification_icon_show_always_FLAG".equals(key))
      {
        sendIntCommand("NotificationShowModeChange", key, 0);
      }
      // A style change swaps the notification row sets as well as retitling and sending the value.
      if ("notification_style".equals(key))
      {
        int option3 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        ListPreference lpRef = (ListPreference) findPreference(key);
        String[] notification_mode_options = getResources().getStringArray(R.array.notification_style_entries);
        String title = getString(R.string.notification_style_title) + ": " + notification_mode_options[option3];
        lpRef.setTitle(title);

        updateNotiUsingPreference(option3);

        sendIntCommand("NotificationStyleChange", key, option3);
      }
      // Notification switches send NotificationStyleChange with the key as extra name and 0; list
      // rows send their chosen value.
      if ("notification_use_expanded_FLAG".equals(key))
      {
        sendIntCommand("NotificationStyleChange", key, 0);
      }
      if ("notification_expanded_style".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        String[] notification_mode_options = getResources().getStringArray(R.array.notification_expanded_style_options_entries);
        int option3 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.notification_expanded_style_title) + ": " + notification_mode_options[option3];
        lp.setTitle(title);
        sendIntCommand("NotificationStyleChange", key, option3);
      }
      if ("notification_hide_progress_FLAG".equals(key))
      {
        sendIntCommand("NotificationStyleChange", key, 0);
      }
      if ("notification_show_favorites".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int option3 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String tmpTitle = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels[option3];
        lp.setTitle(tmpTitle);
        sendIntCommand("NotificationStyleChange", key, 0);
      }
      if ("notification_show_close".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int option3 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String tmpTitle = getString(R.string.show_close_title) + ": " + mFavoritesLabels[option3];
        lp.setTitle(tmpTitle);
        sendIntCommand("NotificationStyleChange", key, 0);
      }
      if ("notification_background_color2".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int option3 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.playbackwindow_background_preference_title) + ": " +
            mNotificationBackgroundColorLabels[option3];
        lp.setTitle(title);
        sendIntCommand("NotificationStyleChange", key, option3);
      }
      if ("notification_albumart_mode".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        int option3 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.albumart) + ": " + mNotificationAlbumartLabels[option3];
        lp.setTitle(title);
        sendIntCommand("NotificationStyleChange", key, option3);
      }
      // The three fullscreen visualization switches send their own key as the command.
      if ("vis_fullscreen_hide_tag".equals(key) ||
          "vis_fullscreen_hide_status_bar".equals(key) ||
          "vis_fullscreen_hide_controls".equals(key))
      {
        sendCommand(key);
      }
    }
  }

  /**
   * Info rows: opens the about and legal dialogs and an external web page.
   */
  public static class InfoSettingsFragment extends JBasePreferencesFragment
  {
    public final void initInfoPreferences()
    {
      try
      {
        // About, legal and privacy rows get this fragment as click listener; a missing row ends
        // the try and skips the rows after it.
        Preference pref = getPreferenceScreen().findPreference("jetaudio_about");
        pref.setOnPreferenceClickListener(this);

        pref = getPreferenceScreen().findPreference("jetaudio_legal");
        pref.setOnPreferenceClickListener(this);

        pref = getPreferenceScreen().findPreference("jetaudio_privacy_policy");
        pref.setOnPreferenceClickListener(this);
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_info);

      initInfoPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
      if (preference.getKey().equalsIgnoreCase("jetaudio_about"))
      {
        AboutDialog about = new AboutDialog(getActivity());
        about.show();
      }
      if (preference.getKey().equalsIgnoreCase("jetaudio_thanks_to"))
      {
        ThanksToDialog jetthanks = new ThanksToDialog(getActivity());
        jetthanks.show();
      }
      if (preference.getKey().equalsIgnoreCase("jetaudio_legal"))
      {
        LegalDialog jetlegal = new LegalDialog(getActivity());
        jetlegal.show();
      }
      if (preference.getKey().equalsIgnoreCase("jetaudio_privacy_policy"))
      {
        // The page opened depends on UiModeManager: television mode and every other mode use
        // different Base64 strings, which are decoded with the default charset into the address.
        Activity activity = getActivity();
        UiModeManager mUiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        String website;
        if (Configuration.UI_MODE_TYPE_TELEVISION != mUiModeManager.getCurrentModeType())
        { // non-tv device
          byte[] data = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
          website = new String(data);
        }
        else
        { // tv device
          byte[] data = Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", Base64.DEFAULT);
          website = new String(data);
        }

        Uri uri = Uri.parse(website);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task; when no app can handle the
        // address, ActivityNotFoundException is swallowed and nothing happens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
          activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
        }
      }
      return true;
    }
  }

  /**
   * Miscellaneous settings: charset and port titles, plus the library, scanner, reset and playlist
   * restore actions, each behind a confirmation dialog except reset all settings and the
   * choose-folder rebuild.
   */
  public static class MiscSettingsFragment extends JBasePreferencesFragment
  {
    public final void initMiscPreferences()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();

      try
      {
        // The stored charset name, default "8859_1", is located in the values array by findIndex,
        // and that position picks the label.
        ListPreference lp = (ListPreference) findPreference("CharacterSet_Flag");
        String[] character_options = getResources().getStringArray(R.array.characterset_options_entries2);
        String[] character_values = getResources().getStringArray(R.array.characterset_options_entries_value2);
        String option4 = sp.getString("CharacterSet_Flag", "8859_1");
        lp.setTitle(character_options[findIndex(character_values, option4)]);
      }
      catch (Exception e)
      {
      }

      // The port row is set up outside any try, with default "8800".
      ListPreference lp = (ListPreference) findPreference("wifi_transfer_port");
      String port = sp.getString("wifi_transfer_port", "8800");
      lp.setTitle(getString(R.string.wifi_transfer_port) + ": " + port);

      try
      {
        // In limited mode the rebuild and rollback rows are removed; otherwise they get this
        // listener, and the scanner rows get it too when run_media_scanner exists.
        if (!AppSettings.isLimitedMode())
        {
          getPreferenceScreen().findPreference("rebuild_media_library").setOnPreferenceClickListener(this);
          getPreferenceScreen().findPreference("rebuild_media_library_choose_folder").setOnPreferenceClickListener(this);
          getPreferenceScreen().findPreference("rollback_media_library").setOnPreferenceClickListener(this);
          if (getPreferenceScreen().findPreference("run_media_scanner") != null)
          {
            getPreferenceScreen().findPreference("run_media_scanner").setOnPreferenceClickListener(this);
            getPreferenceScreen().findPreference("run_media_scanner_choose_folder").setOnPreferenceClickListener(this);
          }
        }
        else
        {
          PreferenceCategory category = (PreferenceCategory) findPreference("advanced_options_category");
          if (category != null)
          {
            Preference pref = findPreference("rebuild_media_library");
            category.removePreference(pref);
            pref = findPreference("rebuild_media_library_choose_folder");
            category.removePreference(pref);
            pref = findPreference("rollback_media_library");
            category.removePreference(pref);
          }
        }
        getPreferenceScreen().findPreference("reset_all_settings").setOnPreferenceClickListener(this);

        // The ad options row is removed when plus is unlocked or Activity_Base.activityCallback is
        // null, the object its click handler calls.
        if (PermissionUtils.isPlusUnlocked(getActivity()) == true || Activity_Base.activityCallback == null)
        {
          PreferenceCategory category = (PreferenceCategory) findPreference("advanced_options_category");
          if (category != null)
          {
            Preference pref = findPreference("reset_ad_options");
            category.removePreference(pref);
          }
        }
        else
        {
          getPreferenceScreen().findPreference("reset_ad_options").setOnPreferenceClickListener(this);
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        Preference pref = getPreferenceScreen().findPreference("restore_playlist");
        if (pref != null)
        {
          pref.setOnPreferenceClickListener(this);
          String msg = getResources().getString(R.string.restore_playlist_summary);
          // The summary's format string is filled with the number 10.
          msg = String.format(msg, Integer.valueOf(10));
          pref.setSummary(msg);
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // The Bluetooth headset detection row depends on the accent colour support flag and is
        // removed without it.
        if (!AppSettings.supportsAccentColors())
        {
          PreferenceCategory category = (PreferenceCategory) findPreference("action_options_category");
          if (category != null)
          {
            Preference pref = findPreference("headset_insert_detect_use_bluetooth");
            category.removePreference(pref);
          }
        }
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
      super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_misc);

      initMiscPreferences();
    }

    /**
     * Keys are matched case-insensitively, every branch runs on its own, and the click is always
     * consumed.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference)
    {
      String title = null;
      if (preference.getKey().equalsIgnoreCase("rebuild_media_library") ||
          preference.getKey().equalsIgnoreCase("rebuild_media_library_choose_folder") ||
          preference.getKey().equalsIgnoreCase("rollback_media_library"))
      {
        if (preference.getKey().equalsIgnoreCase("rebuild_media_library") ||
            preference.getKey().equalsIgnoreCase("rebuild_media_library_choose_folder"))
        {
          // Both rebuild keys share the build confirmation text; rollback has its own.
          title = getString(R.string.build_library_build_confirmation_dialog_title_message);
        }
        else if (preference.getKey().equalsIgnoreCase("rollback_media_library"))
        {
          title = getString(R.string.build_library_rollback_confirmation_dialog_title_message);
        }
        try
        {
          // When getPlaybackState() returns 2, the confirmation text gains a note, and confirming
          // stops the service before the library work starts.
          if (getService().getPlaybackState() == 2)
          {
            title += "\n(" + getString(R.string.player_running_will_be_closed) + ")";
          }
        }
        catch (Exception e)
        {
        }

        // Choosing a folder skips the confirmation: the folder dialog opens directly and the
        // rebuild runs with the folder as its only argument.
        if (preference.getKey().equalsIgnoreCase("rebuild_media_library_choose_folder"))
        {
          FolderCopyDialog fd = new FolderCopyDialog(getActivity(), "media_scan_folder", new FolderCopyDialog.OnFolderSelectedListener()
          {
            @Override
            public void onFolderSelected(String target_folder)
            {
              LibraryRebuildTask audio_sync = new LibraryRebuildTask(getActivity(), true, null);
              audio_sync.execute(new String[] { target_folder });
            }
          });
          fd.show();
        }
        else
        {
          new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm).setMessage(title)
              .setPositiveButton(getString(R.string.delete_confirm_button_text), new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                  if (preference.getKey().equalsIgnoreCase("rebuild_media_library_choose_folder"))
                  {
                    FolderCopyDialog fd = new FolderCopyDialog(getActivity(), "media_scan_folder", new FolderCopyDialog.OnFolderSelectedListener()
                    {
                      @Override
                      public void onFolderSelected(String target_folder)
                      {
                        LibraryRebuildTask audio_sync = new LibraryRebuildTask(getActivity(), true, null);
                        audio_sync.execute(new String[] { target_folder });
                      }
                    });
                    fd.show();
                  }
                  else
                  {
                    try
                    {
                      if (getService().getPlaybackState() == 2)
                      {
                        getService().stop();
                      }
                    }
                    catch (Exception e)
                    {
                    }

                    // The RebuildMediaLibrary flag is committed before the task starts: true
                    // before a full rebuild run with no arguments, false before a rollback.
                    if (preference.getKey().equalsIgnoreCase("rebuild_media_library"))
                    {
                      preference.getSharedPreferences().edit().putBoolean("RebuildMediaLibrary", true).commit();
                      LibraryRebuildTask audio_sync = new LibraryRebuildTask(getActivity(), true, null);
                      audio_sync.execute(new String[0]);
                    }
                    else if (preference.getKey().equalsIgnoreCase("rollback_media_library"))
                    {
                      preference.getSharedPreferences().edit().putBoolean("RebuildMediaLibrary", false).commit();
                      LibraryRebuildTask audio_sync = new LibraryRebuildTask(getActivity(), true, null);
                      audio_sync.rollback();
                    }
                  }
                }
              }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
              }).show();
        }
      }

      // Scanner confirmation: after OK the choose-folder variant asks for a folder and sends one
      // scan broadcast for it without stopping playback, while the plain variant stops playback in
      // state 2 and scans every storage root.
      if (preference.getKey().equalsIgnoreCase("run_media_scanner") ||
          preference.getKey().equalsIgnoreCase("run_media_scanner_choose_folder"))
      {
        title = getString(R.string.run_media_scanner_confirmation_dialog_title_message);
        try
        {
          if (getService().getPlaybackState() == 2)
          {
            title += "\n(" + getString(R.string.player_running_will_be_closed) + ")";
          }
        }
        catch (Exception e)
        {
        }

        new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm).setMessage(title)
            .setPositiveButton(getString(R.string.delete_confirm_button_text), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                if (preference.getKey().equalsIgnoreCase("run_media_scanner_choose_folder"))
                {
                  FolderCopyDialog fd = new FolderCopyDialog(getActivity(), "media_scan_folder", new FolderCopyDialog.OnFolderSelectedListener()
                  {
                    @Override
                    public void onFolderSelected(String target_folder)
                    {
                      getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + target_folder)));
                    }
                  });
                  fd.show();
                }
                else
                {
                  try
                  {
                    if (getService().getPlaybackState() == 2)
                    {
                      getService().stop();
                    }
                  }
                  catch (Exception e)
                  {
                  }

                  if (preference.getKey().equalsIgnoreCase("run_media_scanner"))
                  {
                    // getStorageRoots may return null, and then no broadcast is sent.
                    String[] folders = FileDeleter.getStorageRoots(getActivity());
                    if (folders != null)
                    {
                      for (String dir : folders)
                      {
                        getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + dir)));
                      }
                    }
                  }
                }
              }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).show();
      }

      if (preference.getKey().equalsIgnoreCase("reset_all_settings"))
      {
        // Resets at once; no confirmation dialog is shown here.
        MediaActions.resetAllSettings(getActivity());
      }
      if (preference.getKey().equalsIgnoreCase("reset_ad_options"))
      {
        title = getString(R.string.reset_ad_options_msg) + '?';
        new AlertDialog.Builder(getActivity()).setTitle(R.string.reset_ad_options).setMessage(title)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                try
                {
                  // Once the ad consent flow reports back, reset_ad_options is sent whatever the
                  // error value; an exception, e.g. from a null activityCallback, is swallowed.
                  Activity_Base.activityCallback.showAdOptions(getActivity(), new AdConsent.Listener()
                  {
                    @Override
                    public void onResult(AdConsentError error)
                    {
                      sendCommand("reset_ad_options");
                    }
                  });
                }
                catch (Exception e)
                {
                }
              }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).show();
      }

      if (preference.getKey().equalsIgnoreCase("restore_playlist"))
      {
        String msg = getString(R.string.restore_playlist_msg);
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.restore_playlist_title)).setMessage(msg)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                // restoreBackup with 0 returning false opens a second dialog instead.
                boolean restored = PlaylistUtils.restoreBackup(getActivity(), 0);
                if (!restored)
                {
                  // no backup file
                  new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.restore_playlist_title)).setMessage(getString(R.string.restore_playlist_no_backup))
                      .setNegativeButton(android.R.string.ok, null).show();
                }
              }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).show();
      }
      return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      mPrefManager.getSharedPreferences();

      // A charset change retitles through findIndex and sends the charset name as a string
      // command.
      if ("CharacterSet_Flag".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] character_options = getResources().getStringArray(R.array.characterset_options_entries2);
        String[] character_values = getResources().getStringArray(R.array.characterset_options_entries_value2);
        String option4 = sharedPreferences.getString(key, "8859_1");
        lp.setTitle(character_options[findIndex(character_values, option4)]);
        sendStringCommand("CharacterSetChange", "CharacterSet", option4);
      }
      if ("wifi_transfer_port".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String port = sharedPreferences.getString(key, "8800");
        lp.setTitle(getString(R.string.wifi_transfer_port) + ": " + port);
      }
    }
  }

  /**
   * Now-playing settings: text size, favorites and gesture rows, forwarded as LayoutStyleChange or
   * under the key's own name.
   */
  public static class NowPlayingSettingsFragment extends JBasePreferencesFragment
  {
    public String[] mFavoritesLabels3;

    public final void initNowPlayingPreferences()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();
      ListPreference lp;
      int value;

      try
      {
        lp = (ListPreference) findPreference("nowplaying_textsize");
        String[] labels = getResources().getStringArray(R.array.layout_textsize_preference_entries);
        value = Integer.valueOf(sp.getString("nowplaying_textsize", "0"));
        String title = getString(R.string.nowplaying_textsize_title) + ": %s";
        lp.setTitle(String.format(title, labels[value]));
        restrictToPlusFeature(this, lp);
      }
      catch (Exception e)
      {
      }

      try
      {
        // Called with false as the first argument, unlike the other fragments, so these labels can
        // differ; they are kept in mFavoritesLabels3 for the change handler.
        mFavoritesLabels3 = MediaActions.getFavoriteChoices(getActivity(), false, false);

        lp = (ListPreference) findPreference("nowplaying_show_favorites");
        if (lp != null)
        {
          lp.setEntries(mFavoritesLabels3);

          int option7 = Integer.valueOf(sp.getString("nowplaying_show_favorites", "0"));
          String title = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels3[option7];
          lp.setTitle(title);

          boolean use_new_button = sp.getBoolean("use_new_button", true);
          lp.setEnabled(use_new_button);
        }

        // Without hide-progress support the row is removed.
        if (!AppSettings.supportsHideProgress())
        {
          PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("nowplaying_general_category");
          Preference pref = findPreference("nowplaying_hide_progress_FLAG");
          category.removePreference(pref);
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // The gesture switch title joins two strings with a slash.
        SwitchPreference swp = (SwitchPreference) findPreference("nowplaying_use_gesture_FLAG");
        String title = getString(R.string.fling_enable_title) + "/" + getString(R.string.jacc_playpause_button);
        swp.setTitle(title);
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_nowplaying);

      initNowPlayingPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      if ("nowplaying_textsize".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        String[] labels = getResources().getStringArray(R.array.layout_textsize_preference_entries);
        int value = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.nowplaying_textsize_title) + ": %s";
        pref.setTitle(String.format(title, labels[value]));

        sendIntCommand("LayoutStyleChange", "nowplaying_textsize", value);
      }

      if ("nowplaying_show_favorites".equals(key))
      {
        ListPreference pref = (ListPreference) findPreference(key);
        int option7 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        String title = getString(R.string.show_favorites_title) + ": " + mFavoritesLabels3[option7];
        pref.setTitle(title);
        sendIntCommand("LayoutStyleChange", "nowplaying_show_favorites", option7);
      }

      if ("nowplaying_hide_controls_FLAG".equals(key) || "nowplaying_hide_progress_FLAG".equals(key))
      {
        sendCommand(key);
      }
    }
  }

  /**
   * Miscellaneous extras: sharing, scrobbler and shake rows.
   */
  public static class MiscEtcSettingsFragment extends JBasePreferencesFragment
  {
    /**
     * Kept so a failed or cancelled login can uncheck the switch; it is looked up before the
     * restricted-build removal and is null when the row does not exist.
     */
    public SwitchPreference twitterPref;
    public String[] scrobbler_options;
    /**
     * Shake threshold default; shown with 5 added, so 3 shows 8.
     */
    public int default_shakeThreshold = 3;

    public final void initMiscEtcPreferences()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();
      ListPreference lp;

      twitterPref = (SwitchPreference) getPreferenceScreen().findPreference("twitter_use");
      try
      {
        if (FeatureFlags.isRestrictedBuild())
        {
          PreferenceCategory category = (PreferenceCategory) findPreference("share_options_category");
          if (category != null)
          {
            Preference pref = findPreference("twitter_use");
            category.removePreference(pref);
          }
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        // The second scrobbler entry is dropped, shifting later labels down by one; a stored value
        // past the end is clamped, e.g. four original entries leave three labels and a stored "5"
        // shows the last one.
        lp = (ListPreference) findPreference("select_lastfm_scrobber2");
        String[] scrobblers = getResources().getStringArray(R.array.select_lastfm_scrobber_entries);
        List<String> scrobblerList = new ArrayList<String>(Arrays.asList(scrobblers));
        scrobblerList.remove(1);
        scrobbler_options = scrobblerList.toArray(new String[scrobblerList.size()]);
        lp.setEntries(scrobbler_options);
        int item = Integer.valueOf(sp.getString("select_lastfm_scrobber2", "0"));
        item = Math.min(item, scrobbler_options.length - 1);
        lp.setTitle(getString(R.string.use_lastfm_title) + ": " + scrobbler_options[item]);
      }
      catch (Exception e)
      {
      }

      try
      {
        SeekBarPreference thresPref = (SeekBarPreference) findPreference("shake_threshold");
        thresPref.setTitle(String.format(getString(R.string.shake_Threshhold_Value), sp.getInt("shake_threshold", default_shakeThreshold) + 5));
        lp = (ListPreference) findPreference("shake_action_mode_once");
        String[] labels = getResources().getStringArray(R.array.shake_action_mode_options_entries);
        lp.setTitle(getString(R.string.shake_action_mode_once_title) + ": " + labels[Integer.valueOf(sp.getString("shake_action_mode_once", "1"))]);

        lp = (ListPreference) findPreference("shake_action_mode_twice");
        labels = getResources().getStringArray(R.array.shake_action_mode_options_entries);
        lp.setTitle(getString(R.string.shake_action_mode_twice_title) + ": " + labels[Integer.valueOf(sp.getString("shake_action_mode_twice", "0"))]);
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
      super.onActivityResult(requestCode, resultCode, intent);

      // 1090 is the request code this handler answers. A missing, empty or refused pin code is treated
      // like a cancel.
      if (requestCode == 1090)
      {
        // Only OK with a non-empty pin that completeLogin accepts keeps the switch on; an
        // exception is also turned into a cancel.
        if (resultCode == Activity.RESULT_OK)
        {
          try
          {
            String verifier = null;
            if (intent != null)
              verifier = intent.getStringExtra("pin_code");

            // Logs only whether a pin arrived, not the pin itself.
            Logger.log("TWT: Pin Code received: " + !TextUtils.isEmpty(verifier));

            if (TextUtils.isEmpty(verifier) || !TwitterHelper.completeLogin(this, getActivity(), verifier))
              resultCode = Activity.RESULT_CANCELED;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            resultCode = Activity.RESULT_CANCELED;
          }
        }
        if (resultCode == Activity.RESULT_CANCELED)
        {
          // On cancel the switch is unchecked if it was found.
          if (twitterPref != null)
            twitterPref.setChecked(false);
        }
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_misc_etc);

      initMiscEtcPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      mPrefManager.getSharedPreferences();

      // Switching on starts the login with this fragment and its activity; switching off logs out.
      if ("twitter_use".equals(key))
      {
        boolean tw_on = sharedPreferences.getBoolean(key, false);
        if (tw_on == true)
        {
          TwitterHelper.startLogin(this, getActivity());
        }
        else
        {
          TwitterHelper.logout(getActivity());
        }
      }

      if ("select_lastfm_scrobber2".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        int item = Integer.valueOf(sharedPreferences.getString(key, "0"));
        // The stored value indexes the shortened scrobbler list, so position 1 names the original
        // third entry.
        lp.setTitle(getString(R.string.use_lastfm_title) + ": " + scrobbler_options[item]);
      }

      if ("shake_use_FLAG".equals(key))
      {
        // Reads the value from the switch rather than from the callback's preferences, then sends
        // it under Shake with extra flag.
        SwitchPreference swp = (SwitchPreference) findPreference(key);
        boolean flag = swp.isChecked();
        sendBooleanCommand("Shake", "flag", flag);
      }

      if ("shake_threshold".equals(key))
      {
        SeekBarPreference pref = (SeekBarPreference) findPreference(key);
        // The stored offset is shown with 5 added, as in init.
        int thres = sharedPreferences.getInt(key, default_shakeThreshold) + 5;
        pref.setTitle(String.format(getString(R.string.shake_Threshhold_Value), thres));
      }

      if ("shake_action_mode_once".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] labels = getResources().getStringArray(R.array.shake_action_mode_options_entries);
        int option8 = Integer.valueOf(sharedPreferences.getString(key, "1"));
        lp.setTitle(getString(R.string.shake_action_mode_once_title) + ": " + labels[option8]);
      }

      if ("shake_action_mode_twice".equals(key))
      {
        ListPreference lp = (ListPreference) findPreference(key);
        String[] labels = getResources().getStringArray(R.array.shake_action_mode_options_entries);
        int option8 = Integer.valueOf(sharedPreferences.getString(key, "0"));
        lp.setTitle(getString(R.string.shake_action_mode_twice_title) + ": " + labels[option8]);
      }
    }
  }

  /**
   * Auto settings: five layout style rows titled from layout_style_preference_entries, indexed
   * directly by the stored value with default "1"; unsupported rows are removed.
   */
  public static class AutoSettingsFragment extends JBasePreferencesFragment
  {
    public String[] mLayoutStyleLabels;

    public final void initAutoPreferences()
    {
      SharedPreferences sp = mPrefManager.getSharedPreferences();
      int value;
      String[] labels;

      labels = getResources().getStringArray(R.array.layout_style_preference_entries);
      mLayoutStyleLabels = labels;

      try
      {
        ListPreference lp = (ListPreference) findPreference("auto_layout_style_artist");
        value = Integer.valueOf(sp.getString("auto_layout_style_artist", "1"));
        lp.setTitle(getString(R.string.artists_title) + ": " + mLayoutStyleLabels[value]);

        lp = (ListPreference) findPreference("auto_layout_style_album");
        value = Integer.valueOf(sp.getString("auto_layout_style_album", "1"));
        lp.setTitle(getString(R.string.albums_title) + ": " + mLayoutStyleLabels[value]);

        lp = (ListPreference) findPreference("auto_layout_style_albumartist");
        value = Integer.valueOf(sp.getString("auto_layout_style_albumartist", "1"));
        lp.setTitle(getString(R.string.albumartist_menu) + ": " + mLayoutStyleLabels[value]);

        lp = (ListPreference) findPreference("auto_layout_style_compilation");
        value = Integer.valueOf(sp.getString("auto_layout_style_compilation", "1"));
        lp.setTitle(getString(R.string.compilation_menu) + ": " + mLayoutStyleLabels[value]);

        lp = (ListPreference) findPreference("auto_layout_style_composer");
        value = Integer.valueOf(sp.getString("auto_layout_style_composer", "1"));
        lp.setTitle(getString(R.string.composer_menu) + ": " + mLayoutStyleLabels[value]);

        // Removals happen after all five titles are set; one try covers both, so a failure while
        // titling skips every removal.
        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("auto_layout_category");
        if (FeatureFlags.supportsAlbumArtist() == false)
        {
          category.removePreference(findPreference("auto_layout_style_albumartist"));
        }
        if (FeatureFlags.supportsCompilation() == false)
        {
          category.removePreference(findPreference("auto_layout_style_compilation"));
        }
        if (FeatureFlags.supportsComposer() == false)
        {
          category.removePreference(findPreference("auto_layout_style_composer"));
        }

        // The network display row is removed when FeatureFlags.supportsNetworkOnAuto is false.
        if (!FeatureFlags.supportsNetworkOnAuto())
        {
          category = (PreferenceCategory) getPreferenceScreen().findPreference("auto_display_category");
          Preference pref = findPreference("auto_display_network");
          category.removePreference(pref);
        }
      }
      catch (Exception e)
      {
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preference_auto);

      initAutoPreferences();
    }

    /**
     * Only titles change here; no command is sent for these keys.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      ListPreference lp;
      int value;

      if ("auto_layout_style_artist".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        value = Integer.valueOf(sharedPreferences.getString(key, "1"));
        lp.setTitle(getString(R.string.artists_title) + ": " + mLayoutStyleLabels[value]);
      }
      if ("auto_layout_style_album".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        value = Integer.valueOf(sharedPreferences.getString(key, "1"));
        lp.setTitle(getString(R.string.albums_title) + ": " + mLayoutStyleLabels[value]);
      }
      if ("auto_layout_style_albumartist".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        value = Integer.valueOf(sharedPreferences.getString(key, "1"));
        lp.setTitle(getString(R.string.albumartist_menu) + ": " + mLayoutStyleLabels[value]);
      }
      if ("auto_layout_style_compilation".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        value = Integer.valueOf(sharedPreferences.getString(key, "1"));
        lp.setTitle(getString(R.string.compilation_menu) + ": " + mLayoutStyleLabels[value]);
      }
      if ("auto_layout_style_composer".equals(key))
      {
        lp = (ListPreference) findPreference(key);
        value = Integer.valueOf(sharedPreferences.getString(key, "1"));
        lp.setTitle(getString(R.string.composer_menu) + ": " + mLayoutStyleLabels[value]);
      }
    }
  }
}
