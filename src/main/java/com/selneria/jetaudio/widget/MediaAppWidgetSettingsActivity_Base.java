/*
 * Configuration screen for one app widget, the one whose EXTRA_APPWIDGET_ID it is launched with,
 * shared by every widget size. Each widget's settings are stored as ints under keys ending in the
 * widget id. onCreate copies them into working keys that the preference screen edits, and
 * saveAndApply copies the working values back under the id keys. Subclasses set command and
 * layoutEntriesResId in their constructors, which run before onCreate. The setup methods fill list
 * entries and titles, and onSharedPreferenceChanged keeps the titles current while the screen is
 * resumed.
 */
package com.selneria.jetaudio.widget;

import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.SeekBarPreference;
import com.selneria.jetaudioplut.R;

import unnamed.AppSettings;
import unnamed.ColorUtils;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.ThemeUtils;

/**
 * Acts as its own listener for store changes and for the save entry's click.
 */
public class MediaAppWidgetSettingsActivity_Base extends PreferenceActivity implements
        OnSharedPreferenceChangeListener, OnPreferenceClickListener {
    /**
     * Holds both the working keys the screen edits and the per-widget keys. It is assigned in
     * onCreate, so every method that reads it needs onCreate to have run first.
     */
    public SharedPreferences preferences;
    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no id, and then onCreate finishes.
     * The id is appended to every per-widget key, e.g. widget 42 keeps its layout under
     * widget_layout_42.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set by each subclass constructor. It is sent as the command extra on save and compared with
     * the size names to decide when the hide-progress checkbox is enabled.
     */
    public String command = null;
    /**
     * String-array resource holding the layout names. A value of 0 means the size has no layout
     * choice, and setupLayout then disables the list.
     */
    public int layoutEntriesResId = 0;
    /**
     * Kept so onSharedPreferenceChanged can turn a stored index back into a title label without
     * rebuilding the arrays.
     */
    public String[] albumArtEntries, favoritesEntries, backgroundColorEntries;

    /**
     * Fills the album art list with MediaActions' labels and titles it with the label at the
     * stored index, so a stored "1" shows entry 1. A missing preference, a non-numeric value or an
     * index past the labels throws, and the catch leaves the title as it was.
     */
    public void setupAlbumArtMode() {
        try {
            ListPreference pref = (ListPreference) findPreference("widget_albumart_mode");
            albumArtEntries = MediaActions.getPlayerAlbumartModeLabels(this);
            pref.setEntries(albumArtEntries);
            pref.setTitle(getString(R.string.albumart) + ": "
                    + albumArtEntries[Integer.valueOf(preferences.getString("widget_albumart_mode", "0"))]);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as setupAlbumArtMode, except that an absent favourites preference is skipped
     * rather than reaching the catch.
     */
    public void setupShowFavorites() {
        try {
            favoritesEntries = MediaActions.getFavoriteChoices(this, true, false);
            ListPreference pref = (ListPreference) findPreference("widget_show_favorites");
            if (pref != null) {
                pref.setEntries(favoritesEntries);
                pref.setTitle(getString(R.string.show_favorites_title) + ": "
                        + favoritesEntries[Integer.valueOf(preferences.getString("widget_show_favorites", "0"))]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the layout list from layoutEntriesResId with entry values "0" to "n-1", so the stored
     * string is a position in the array; three names give "0","1","2", and a stored "2" selects
     * the third. It returns that position for updateProgressFlagState, or -1 when the size has no
     * layouts, the preference is missing or the stored value does not parse.
     */
    public int setupLayout() {

        int index = -1;

        try {
            ListPreference pref = (ListPreference) findPreference("widget_layout");
            String[] entries = null;

            if (layoutEntriesResId != 0)
                entries = getResources().getStringArray(layoutEntriesResId);

            if (entries != null) {
                String[] entryValues = new String[entries.length];

                for (int i = 0; i < entries.length; i++)
                    entryValues[i] = Integer.toString(i);

                pref.setEntries(entries);
                pref.setEntryValues(entryValues);

                index = Integer.valueOf(preferences.getString("widget_layout", "0"));
                pref.setTitle(String.format(getString(R.string.widget_layout_title) + ": %s", entries[index]));
                // Checks the row matching the stored value, so the list's selection agrees with
                // the title.
                pref.setValueIndex(index);
            } else {
                // Sizes without layout names keep the list visible but unusable, and the returned
                // index stays -1.
                pref.setEnabled(false);
            }

        } catch (Exception e) {
        }

        return index;
    }

    /**
     * Offers one transparency choice per entry of transparencyMasks, each labelled and valued by
     * its position. Entry 0 gets a suffix taken from a shared resource array. The title shows the
     * stored value itself (default "2"), not its label.
     */
    public void setupAlpha() {

        try {
            ListPreference pref = (ListPreference) findPreference("widget_alpha_value2");

            int numOfValues = transparencyMasks.length;
            String[] entries = new String[numOfValues];
            for (int i = 0; i < numOfValues; i++)
                entries[i] = Integer.toString(i);

            String[] entryValues = new String[numOfValues];
            for (int i = 0; i < numOfValues; i++)
                entryValues[i] = Integer.toString(i);

            String[] entries2 = getResources()
                    .getStringArray(R.array.playbackwindow_background_preference_entries2);
            entries[0] += "  (" + entries2[5] + ")";

            // With icon entries, each label gets a black theme icon tinted by the mask at the same
            // position.
            if (FeatureFlags.usesIconEntries()) {
                CharSequence entriesIcon[] = new CharSequence[numOfValues];
                for (int i = 0; i < numOfValues; i++)
                    entriesIcon[i] = MediaActions.makeColorIconLabel(this, entries[i],
                            R.drawable.ic_menu_theme_black, transparencyMasks[i]);
                pref.setEntries(entriesIcon);
            } else
                pref.setEntries(entries);

            pref.setEntryValues(entryValues);

            pref.setTitle(String.format(getString(R.string.widget_transparent_title)
                    + ": %s", preferences.getString("widget_alpha_value2", "2")));

            // When Plus is locked, the list is disabled and shows a notice as its summary.
            applyPlusOnlyState(this, pref);
        } catch (Exception e) {
        }

        return;
    }

    /**
     * Colour passed to the icon of each transparency entry. Its position is the value stored in
     * widget_alpha_value2, so the array length sets how many choices exist.
     */
    public static final int[] transparencyMasks = {
                1,
                536870912,
                1073741824,
                1610612736,
                -2147483648,
                -1073741824,
                -16777216
    };

    /**
     * Opaque greys drawn as icons for the first six background choices. A colour's position is the
     * value stored in widget_background_color2.
     */
    public static final int[] backgroundColors = {
            // ffmask |  red   green   blue
            0xff000000,
            0xff323232,
            0xff646464,
            0xff969696,
            0xffc8c8c8,
            0xff808080
    };

    /**
     * Builds the background list, whose values are positions. Outside extended mode it has one
     * choice per entry of backgroundColors. In extended mode it has nine: position 5 is the
     * automatic colour, 6 a picture label from another array, and 7 and 8 album art blur variants.
     * The title uses the label at the stored index (default "1"), and the transparency list is
     * then enabled or disabled to match.
     */
    public void setupBackgroundColor() {

        try {

            ListPreference pref = (ListPreference) findPreference("widget_background_color2");

            if (!FeatureFlags.isExtendedMode()) {

                backgroundColorEntries = new String[backgroundColors.length];
                for (int i = 0; i < backgroundColorEntries.length; i++)
                    backgroundColorEntries[i] = Integer.toString(i);

            } else {

                String[] entries2 = getResources().getStringArray(
                        R.array.lockscreen_background_picture_preference_entries);

                // Positions 0 to 4 keep numeric labels; positions 5 to 8 are replaced just below.
                backgroundColorEntries = new String[9];
                for (int i = 0; i < backgroundColorEntries.length; i++)
                    backgroundColorEntries[i] = Integer.toString(i);
                backgroundColorEntries[5] = getString(R.string.notification_background_color_auto);
                backgroundColorEntries[6] = entries2[1];
                backgroundColorEntries[7] = getResources().getString(R.string.albumart_blur);
                backgroundColorEntries[8] = getResources().getString(R.string.albumart_blur) + " 2";
            }

            String[] backgroundColorEntryValues = new String[backgroundColorEntries.length];

            for (int i = 0; i < backgroundColorEntries.length; i++)
                backgroundColorEntryValues[i] = Integer.toString(i);

            String[] entries2 = getResources().getStringArray(
                    R.array.layout_theme_preference_entries3);

            // Positions 0, 1 and 4 get descriptive names from the theme entries in both modes.
            backgroundColorEntries[0] += "  (" + entries2[3] + ")";
            backgroundColorEntries[1] += "  (" + entries2[0] + ")";
            backgroundColorEntries[4] += "  (" + entries2[1] + ")";

            // Only the non-extended list takes these suffixes. Any position from 6 up would get
            // its suffix, and below its icon colour, from the accent tables at position minus 5.
            if (backgroundColorEntries.length > 5 && !FeatureFlags.isExtendedMode()) {

                backgroundColorEntries[5] += "  (" + getString(R.string.notification_background_color_auto) + ")";

                entries2 = getResources().getStringArray(R.array.browser_accent_color_entries);
                for (int z = 6; z < backgroundColorEntries.length; z++)
                    backgroundColorEntries[z] += "  (" + entries2[z - 5] + ")";
            }

            if (FeatureFlags.usesIconEntries()) {
                // backgroundColorEntries.length might not be equal to backgroundColors.length
                CharSequence entriesIcon[] = new CharSequence[backgroundColorEntries.length];
                // Colour icons are drawn only for the first backgroundColors.length positions;
                // later positions are filled just below.
                for (int i = 0; i < backgroundColors.length; i++)
                    entriesIcon[i] = MediaActions.makeColorIconLabel(this, backgroundColorEntries[i],
                            R.drawable.ic_menu_theme_black, backgroundColors[i]);
                // Position 5 always gets the automatic-theme icon. In extended mode, positions 6
                // to 8 get the album art icon instead of a colour swatch.
                if (entriesIcon.length > 5) {
                    entriesIcon[5] = MediaActions.makeMenuItem(this, backgroundColorEntries[5],
                            R.drawable.ic_menu_theme_auto);
                    if (FeatureFlags.isExtendedMode()) {
                        entriesIcon[6] = MediaActions.makeMenuItem(this, backgroundColorEntries[6],
                                R.drawable.ic_menu_albumart_mode);
                        entriesIcon[7] = MediaActions.makeMenuItem(this, backgroundColorEntries[7],
                                R.drawable.ic_menu_albumart_mode);
                        entriesIcon[8] = MediaActions.makeMenuItem(this, backgroundColorEntries[8],
                                R.drawable.ic_menu_albumart_mode);
                    } else
                        for (int j = 6; j < entriesIcon.length; j++)
                            entriesIcon[j] = MediaActions.makeColorIconLabel(this, backgroundColorEntries[j],
                                    R.drawable.ic_menu_theme_black, ColorUtils.accentColors[j - 5][0][0]);
                }

                pref.setEntries(entriesIcon);
            } else
                pref.setEntries(backgroundColorEntries);

            pref.setEntryValues(backgroundColorEntryValues);

            // A stored value outside the list throws here, so the catch leaves the title unchanged
            // and skips the transparency update.
            int backgroundColorIndex = Integer
                    .valueOf(preferences.getString("widget_background_color2", "1"));
            pref.setTitle(getString(R.string.playbackwindow_background_category) + ": "
                    + backgroundColorEntries[backgroundColorIndex]);

            applyPlusOnlyState(this, pref);

            // Runs after applyPlusOnlyState, so the transparency list ends in the state that
            // matches the current background choice.
            updateAlphaEnabled(backgroundColorIndex);

        } catch (Exception e) {
        }

        return;
    }

    /**
     * When PermissionUtils reports Plus as not unlocked, this disables the preference and puts a
     * notice in its summary. The notice names the unlocker plugin when FeatureFlags says the
     * plugin is installed. An unlocked install leaves the preference untouched, so this method
     * never re-enables anything.
     */
    public static void applyPlusOnlyState(PreferenceActivity activity, Preference pref) {

        if (!PermissionUtils.isPlusUnlocked(activity)) {
            String title = null;
            if (FeatureFlags.isUnlockerPluginInstalled(activity)) {
                String pluginName = activity.getResources().getString(R.string.ui_unlocker_plugin_title);
                title = String.format(
                        activity.getResources().getString(R.string.feature_for_plus_only2),
                        pluginName);
            } else {
                title = activity.getResources().getString(R.string.feature_for_plus_only);
            }

            pref.setSummary(title);
            pref.setEnabled(false);
        }
    }

    /**
     * Acts only in extended mode. Positions 6 and up (the picture and blur choices) turn the
     * transparency list off, and lower positions turn it on: 7 disables it, 3 enables it. Outside
     * extended mode the list is left as it is.
     */
    public void updateAlphaEnabled(int backgroundIndex) {

        if (FeatureFlags.isExtendedMode()) {
            Preference alphaPref = (ListPreference) findPreference("widget_alpha_value2");

            if (backgroundIndex >= 6)
                alphaPref.setEnabled(false);
            else
                alphaPref.setEnabled(true);
        }
    }

    /**
     * Copies this widget's stored ints into the string and boolean working keys used by the lists
     * and checkboxes. Defaults apply when the widget has no saved value: layout 0, transparency 2,
     * background 7 in extended mode or 1 otherwise, album art 0, favourites 0, and progress
     * hidden. commit writes synchronously, so the values are in place before onCreate adds the
     * preference screen.
     */
    public void loadWidgetSettings() {

        SharedPreferences.Editor editor = preferences.edit();

        // Both puts go to the same editor, so only the per-widget value written just after reaches
        // commit.
        editor.putString("widget_layout", String.valueOf("0"));
        String key = "widget_layout_" + appWidgetId;
        editor.putString("widget_layout", String.valueOf(preferences.getInt(key, 0)));

        key = "widget_alpha_value_" + appWidgetId;
        editor.putString("widget_alpha_value2", String.valueOf(preferences.getInt(key, 2)));

        key = "widget_background_color_" + appWidgetId;
        int defaultColor = FeatureFlags.isExtendedMode() ? 7 : 1;
        editor.putString("widget_background_color2", String.valueOf(preferences.getInt(key, defaultColor)));

        key = "widget_albumart_mode_" + appWidgetId;
        editor.putString("widget_albumart_mode", String.valueOf(preferences.getInt(key, 0)));

        key = "widget_hide_curpos_value_" + appWidgetId;
        // The current-position flag is stored per widget as an int, where 1 means hidden, but is
        // edited as a checkbox boolean.
        editor.putBoolean("widget_hide_curpos_flag", preferences.getInt(key, 0) == 1);

        key = "widget_hide_progress_flag_" + appWidgetId;
        editor.putBoolean("widget_hide_progress_flag", preferences.getBoolean(key, true));

        key = "widget_show_favorites_" + appWidgetId;
        editor.putString("widget_show_favorites", String.valueOf(preferences.getInt(key, 0)));

        editor.commit();
        return;
    }

    /**
     * Reverse of loadWidgetSettings: parses each working value back into an int or boolean under
     * this widget's keys and commits. It then asks the music service to redraw the widget and ends
     * the configuration with RESULT_OK.
     */
    public void saveAndApply() {

        SharedPreferences.Editor editor = preferences.edit();
        String key = "widget_layout_" + appWidgetId;
        editor.putInt(key, Integer.valueOf(preferences.getString("widget_layout", "0")));

        key = "widget_alpha_value_" + appWidgetId;
        editor.putInt(key, Integer.valueOf(preferences.getString("widget_alpha_value2", "2")));

        key = "widget_background_color_" + appWidgetId;
        editor.putInt(key, Integer.valueOf(preferences.getString("widget_background_color2", "1")));

        key = "widget_albumart_mode_" + appWidgetId;
        editor.putInt(key, Integer.valueOf(preferences.getString("widget_albumart_mode", "0")));

        key = "widget_hide_curpos_value_" + appWidgetId;
        editor.putInt(key, preferences.getBoolean("widget_hide_curpos_flag", false) ? 1 : 0);

        key = "widget_hide_progress_flag_" + appWidgetId;
        boolean hide_progress_flag = preferences.getBoolean("widget_hide_progress_flag", true);
        // If updateProgressFlagState or the layout listener has disabled the checkbox, progress is
        // saved as hidden whatever the checkbox shows, e.g. for a 4x1 widget on layout 0.
        CheckBoxPreference pref_progress = (CheckBoxPreference) findPreference("widget_hide_progress_flag");
        if (pref_progress != null && !pref_progress.isEnabled())
            hide_progress_flag = true;
        editor.putBoolean(key, hide_progress_flag);

        key = "widget_show_favorites_" + appWidgetId;
        editor.putInt(key, Integer.valueOf(preferences.getString("widget_show_favorites", "0")));

        editor.commit();

        int alpha_val = Integer.valueOf(preferences.getString("widget_alpha_value2", "2"));
        int color_index = Integer.valueOf(preferences.getString("widget_background_color2", "1"));

        Logger.log("Widget: " + appWidgetId +
                ", alpha value: " + alpha_val +
                ", color value: " + color_index);

        // send this intent to the music service
        Intent i = new Intent("com.selneria.jetaudioplut.musicservicecommand");
        // The id goes as a one-element array under EXTRA_APPWIDGET_IDS.
        // FLAG_RECEIVER_REGISTERED_ONLY and setPackage limit delivery to receivers registered at
        // runtime in this app.
        i.putExtra("command", command);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                new int[] {
                        appWidgetId
                });
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        i.setPackage(this.getPackageName());
        sendBroadcast(i);

        Intent resultValue = new Intent();
        // The widget host treats RESULT_OK with EXTRA_APPWIDGET_ID as a completed configuration;
        // without it, the RESULT_CANCELED set in onCreate would stand.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        this.finish();

        return;
    }

    // Sets up all preferences and shows the save titles in bold
    public void boldSaveTitles() {
        // setupLayout must run first, because its returned index drives updateProgressFlagState.
        int index = setupLayout();
        setupAlpha();
        setupBackgroundColor();
        setupAlbumArtMode();
        updateProgressFlagState(index);
        setupShowFavorites();
        try {
            // Bolds the title of the save entry and of its category; either may be missing from
            // the preference XML.
            PreferenceScreen save_pref = (PreferenceScreen) findPreference("widget_preference_save");
            if (save_pref != null && save_pref.getTitle() != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(save_pref.getTitle().toString());
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                save_pref.setTitle(spannable);
            }
            PreferenceCategory save_pref_category = (PreferenceCategory) findPreference("widget_preference_save_category");
            if (save_pref_category != null && save_pref_category.getTitle() != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(save_pref_category.getTitle()
                        .toString());
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                save_pref_category.setTitle(spannable);
            }
        } catch (Exception e) {
        }
        return;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean isLightTheme = false;

        // The theme must be set before super.onCreate so the views are built with it. With the new
        // theme API it follows the system night mode, and any state other than night gives the
        // light theme; otherwise ThemeUtils decides.
        if (AppSettings.isNewThemeApi()) {
            int currentFlags = getResources().getConfiguration().uiMode;
            if ((currentFlags & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.jetAudioTheme_Light_Title);
                isLightTheme = true;
            } else {
                setTheme(R.style.jetAudioTheme_Title);
                isLightTheme = false;
            }
        }
        else {

            ThemeUtils.applyTheme(this);

            if (ThemeUtils.isLightTheme()) {
                setTheme(R.style.jetAudioTheme_Light_Title);
                isLightTheme = true;
            } else {
                setTheme(R.style.jetAudioTheme_Title);
                isLightTheme = false;
            }
        }

        super.onCreate(savedInstanceState);

        try {
            ActionBar actionbar = getActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
            }

            if (AppSettings.supportsSystemBarColors()) {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // With the light theme, the light status and navigation bar flags keep the system
                // icons dark against the light grey bars.
                if (isLightTheme) {
                    getWindow().setStatusBarColor(0xfff0f0f0);
                    getWindow().setNavigationBarColor(0xfff0f0f0);
                    MediaActions.setSystemUiFlag(this, isLightTheme,
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    MediaActions.setSystemUiFlag(this, isLightTheme,
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    getWindow().setStatusBarColor(0xff202020);
                    getWindow().setNavigationBarColor(0xff202020);
                }
            }
        } catch (Exception e) {
        }

        // Cancelled is the default result, so leaving without saving reports the configuration as
        // cancelled.
        this.setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Working keys must hold this widget's values before the preference XML is added and the
        // setup methods read them.
        preferences = MediaActions.getPreferences(this);
        loadWidgetSettings();

        addPreferencesFromResource(R.xml.widget_preference);

        // Setup the save preference
        getPreferenceScreen().findPreference("widget_preference_save")
                .setOnPreferenceClickListener(this);

        // Fills the lists and titles now that the preferences exist.
        boldSaveTitles();

        return;
    }

    /**
     * Rejects every fragment name, so this activity shows only the preferences it adds itself.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        return false;
    }

    @Override
    public void onResume() {
        // The listener is registered only while resumed, so titles follow changes just while the
        // screen is visible; onPause removes it.
        super.onResume(); // Always call the superclass method first

        // Set up a listener whenever a key changes
        preferences.registerOnSharedPreferenceChangeListener(this);

        return;
    }

    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first

        // Unregister the listener
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the save entry is handled here. Returning false lets any other click take its
        // default behaviour.
        if (preference.getKey().equalsIgnoreCase("widget_preference_save")) {

            saveAndApply();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the size rules to the hide-progress checkbox, using the layout index from
     * setupLayout. When the feature is unsupported, the checkbox is removed from its category.
     * Otherwise 4x1 disables it on layout 0, and 4x3, 4x4 and 5x5 disable it on any other layout,
     * e.g. 4x3 with index 1. This method only ever disables; the layout listener is what enables
     * the checkbox again.
     */
    public void updateProgressFlagState(int index) {
        try {

            PreferenceCategory category = (PreferenceCategory) this.getPreferenceScreen()
                    .findPreference("widget_ui_option_category");

            CheckBoxPreference pref_progress = (CheckBoxPreference) findPreference("widget_hide_progress_flag");
            if (pref_progress != null) {

                // Remove if not supported
                if (!AppSettings.supportsHideProgress()) {

                    category.removePreference(pref_progress);

                } else {

                    if (command.equals("cmd_appwidgetupdate_4x1") && index == 0)
                        pref_progress.setEnabled(false);

                    if (command.equals("cmd_appwidgetupdate_4x3")
                            || command.equals("cmd_appwidgetupdate_4x4")
                            || command.equals("cmd_appwidgetupdate_5x5")) {
                        if (index != 0)
                            pref_progress.setEnabled(false);
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Each branch rewrites the title of the preference whose key changed, reading the new value
     * straight from the store.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if ("widget_layout".equals(key)) {
            ListPreference pref = (ListPreference) findPreference(key);

            String[] EntryValues = getResources().getStringArray(layoutEntriesResId);

            final int index = Integer.valueOf(sharedPreferences.getString(key, "0"));

            /* show the value in the title */
            pref.setTitle(String.format(getString(R.string.widget_layout_title) + ": %s", EntryValues[index]));

            CheckBoxPreference pref_progress = (CheckBoxPreference) findPreference("widget_hide_progress_flag");

            if (pref_progress != null) {

                // 4x1: disabled for layout 0
                if (command.equals("cmd_appwidgetupdate_4x1")) {
                    // Unlike updateProgressFlagState, this branch can also re-enable the checkbox:
                    // 4x1 enables it on any layout but 0, and the larger sizes enable it only on
                    // 0.
                    pref_progress.setEnabled(index != 0);
                }
                // 4x3, 4x4 and 5x5: enabled only for layout 0
                if (command.equals("cmd_appwidgetupdate_4x3") ||
                        command.equals("cmd_appwidgetupdate_4x4") ||
                        command.equals("cmd_appwidgetupdate_5x5"))
                    pref_progress.setEnabled(index == 0);
            }
        }

        // The widget_alpha_value and widget_background_color keys hold ints shown by a
        // SeekBarPreference, while the list keys ending in 2 hold strings.
        if ("widget_alpha_value".equals(key)) {
            SeekBarPreference pref = (SeekBarPreference) findPreference(key);

            int alpha_val = sharedPreferences.getInt(key, 2);

            /* show the value in the title */
            pref.setTitle(getString(R.string.widget_transparent_title) + ": " + alpha_val);
        }

        if ("widget_alpha_value2".equals(key)) {
            ListPreference pref = (ListPreference) findPreference(key);

            pref.setTitle(String.format(getString(R.string.widget_transparent_title)
                    + ": %s", sharedPreferences.getString(key, "2")));
        }

        if ("widget_background_color".equals(key)) {
            SeekBarPreference pref = (SeekBarPreference) findPreference(key);

            int color_val = sharedPreferences.getInt(key, 1);

            /* show the value in the title */
            pref.setTitle(getString(R.string.playbackwindow_background_category) + ": " + color_val);
        }

        // Looks up the label built by setupBackgroundColor and re-evaluates whether the
        // transparency list is enabled.
        if ("widget_background_color2".equals(key)) {
            ListPreference pref = (ListPreference) findPreference(key);

            int index = Integer.valueOf(sharedPreferences.getString(key, "1"));
            pref.setTitle(getString(R.string.playbackwindow_background_category) + ": "
                    + backgroundColorEntries[index]);

            updateAlphaEnabled(index);
        }

        // The album art and favourites branches map the stored index onto the label arrays filled
        // by their setup methods.
        if ("widget_albumart_mode".equals(key)) {
            ListPreference pref = (ListPreference) findPreference(key);

            int index = Integer.valueOf(sharedPreferences.getString(key, "0"));
            pref.setTitle(getString(R.string.albumart) + ": "
                    + albumArtEntries[index]);
        }

        if ("widget_show_favorites".equals(key)) {
            ListPreference pref = (ListPreference) findPreference(key);
            int index = Integer.valueOf(sharedPreferences.getString(key, "0"));
            pref.setTitle(getString(R.string.show_favorites_title) + ": "
                    + favoritesEntries[index]);
        }
    }

}
