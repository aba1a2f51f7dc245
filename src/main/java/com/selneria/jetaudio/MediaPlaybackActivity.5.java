package com.selneria.jetaudio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JOutlineTextView;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudio.ui_component.blurview.BlurView;
import com.selneria.jetaudio.ui_component.roundedimageview.JRoundedImageView;
import com.selneria.jetaudioplut.R;

import unnamed.AccentColors;
import unnamed.AppSettings;
import unnamed.ColorPalette;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.VisualizerModes;
import unnamed.VisualizerRenderer;

public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener, View.OnLongClickListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, DialogInterface.OnDismissListener,
        SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener {

    public View albumArtContainer;
    public View controlsContainerView;
    public View centerPanel;
    public View bottomPanel;
    public BlurView topBlurView;
    public BlurView bottomBlurView;
    public ImageView albumArtView2;
    public ImageView albumArtBackView;
    public RepeatingImageButton favPrevButton;
    public TextView currentTimeView;
    public RepeatingImageButton nextButton3;
    public TextView remainingTimeView;
    public TextView albumLabel;
    public TextView albumNameView;
    public ImageButton playButton2;
    public TextView trackNameView;
    public ImageButton backToLibraryButton;
    public TextView extraInfoView;
    public ImageButton nextButton2;
    public TextView currentTimeText;
    public ImageButton sfxButton;
    public ImageButton favoriteButton;
    public ImageButton controlBarFlipper;
    public ImageButton preferenceButton;
    public ImageButton timerButton;
    public ImageButton lyricsButton;
    public ImageButton abLoopButton;
    public ImageButton wifiButton;
    public View albumArtAnimView;
    public View lyricsPanel;
    public View bottomDivider;
    public SharedPreferences.Editor prefsEditor;
    public ImageButton balanceResetButton;
    public TextView lyricTextView;
    public SeekBar panSeekBar;
    public View playerRootView;
    public View infoPanel;
    public View backgroundPanel;

    public boolean muted = false;
    public boolean control2LayoutOn = true;
    public boolean hideControls = false;
    public boolean hideProgress = false;
    public boolean hideVolume = true;
    public int showFavoritesMode = 0;
    public boolean slowSpeedActive = false;
    public boolean fastSpeedActive = false;
    public int lyricFontSizeDefault = 3;

    public int albumArtMode = 0;

    public Bitmap backgroundBitmap = null;
    public int backgroundMode = 0;

    public String defaultLevelText = "100";

    public long pendingSeekPosition = -1L;

    public int visualizationMode = 0;

    public boolean fullscreenHideTag = true;
    public boolean fullscreenHideStatusBar = false;
    public boolean fullscreenHideControls = true;
    public int displayAutoOffMode = 0;

    // visualization
    public TextureView visualizerView = null;
    public VisualizerRenderer visualizer = null;

    /**
     * This repaints the player for the current combination of visualization state, albumArtMode
     * and orientation. Each section has its own try block, so a failure in one section does not
     * stop the later ones.
     */
    public final void applyPlayerTheme() {
        // This is read before ColorPalette.applyTheme runs below. backgroundView and centerPanel
        // therefore get the panel colour that was in effect when this method was entered.
        int colorPanel = ColorPalette.getBackgroundColor();
        int orientation = getOrientation();

        // background panel
        try {
            // While visualizing, the theme index depends on whether the visualization mode uses a
            // dark theme.
            if (isVisualizing()) {
                ColorPalette.applyTheme(this, VisualizerModes.usesDarkTheme(visualizationMode) ? 6 : 4);
            } else {
                ColorPalette.applyTheme(this, ColorPalette.selectedTheme);
            }
            controlsContainerView.setBackgroundColor(Color.TRANSPARENT);
            // While visualizing, every panel background is transparent so the visualizer shows
            // through. Mode -1 uses the theme's background drawable.
            if (backgroundPanel != null) {
                if (isVisualizing()) {
                    backgroundPanel.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == -1) {
                    backgroundPanel.setBackgroundResource(ColorPalette.getBackgroundResource());
                } else if (albumArtMode == 3) {
                    backgroundPanel.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == 4) {
                    // semi-transparent black
                    backgroundPanel.setBackgroundColor(0x60000000);
                } else {
                    backgroundPanel.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // bottomPanel is touched only in portrait. In landscape it keeps whatever background
            // it already had.
            if (bottomPanel != null && orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isVisualizing()) {
                    bottomPanel.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == -1) {
                    bottomPanel.setBackgroundResource(ColorPalette.getBackgroundResource());
                } else if (albumArtMode == 3) {
                    bottomPanel.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == 4) {
                    bottomPanel.setBackgroundColor(0x60000000);
                } else {
                    bottomPanel.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            if (infoPanel != null) {
                if (isVisualizing()) {
                    infoPanel.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == -1 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    infoPanel.setBackgroundResource(ColorPalette.getBackgroundResource());
                } else if (albumArtMode == 4) {
                    infoPanel.setBackgroundColor(0x60000000);
                } else {
                    infoPanel.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
        }

        // change margins of album art in portrait mode
        if (albumArtContainer != null) {
            try {
                ViewGroup.MarginLayoutParams params = null;
                // Margins are adjusted only in portrait and only when the layout params support
                // margins. In landscape, params stays null, so margins are left alone but the
                // background is still set.
                if ((albumArtContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                        && (getOrientation() == Configuration.ORIENTATION_PORTRAIT)) {

                    params = (ViewGroup.MarginLayoutParams) albumArtContainer
                            .getLayoutParams();
                }

                // Modes 3, 4 and 5 run the art edge to edge horizontally and keep the existing top
                // and bottom margins.
                if (albumArtMode == 3 || albumArtMode == 4 || albumArtMode == 5) {
                    if (params != null)
                        params.setMargins(0, params.topMargin, 0, params.bottomMargin);

                    albumArtContainer.setBackgroundColor(ColorPalette
                            .getBackgroundColor());
                } else if (albumArtMode == 2 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (params != null) {
                        params.setMargins(0, params.topMargin, 0, params.bottomMargin);
                    }
                    albumArtContainer.setBackgroundColor(ColorPalette
                            .getBackgroundColor());
                } else {
                    int horzMinMargin = getResources().getDimensionPixelSize(
                            R.dimen.common_controls_podcast_horz_margin);

                    if (params != null) {
                        params.setMargins(horzMinMargin, params.topMargin, horzMinMargin,
                                params.bottomMargin);
                    }
                    albumArtContainer.setBackgroundResource(ColorPalette
                            .getAlbumArtBackgroundResource());
                }

                // Mutating layout params in place does not trigger a layout pass, so one is
                // requested whenever margins may have changed.
                if (params != null) {
                    albumArtContainer.requestLayout();
                }
            } catch (Exception e) {
            }
        }

        // background panel and divider
        try {
            // This view is looked up on every call and may be absent from some layouts.
            View backgroundView = (View) findViewById(R.id.audio_player_center_background);
            if (backgroundView != null) {
                if (isVisualizing()) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == -1) {
                    backgroundView.setBackgroundColor(colorPanel);
                } else {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            if (centerPanel != null) {
                if (isVisualizing()) {
                    centerPanel.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (albumArtMode == -1 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                        centerPanel.setBackgroundColor(colorPanel);
                    } else if (albumArtMode == 3) {
                        centerPanel.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        centerPanel.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (lyricsPanel != null) {
            try {
                // Change status bar color if support status bar tint
                if (AppSettings.supportsSystemBarColors()) {
                    if (albumArtMode == -1 && !isVisualizing()) {
                        lyricsPanel.setBackgroundColor(ColorPalette.getDividerColor());
                    } else {
                        lyricsPanel.setBackgroundColor(Color.TRANSPARENT);
                    }
                    // This is true only on the network browser screen, in landscape, with
                    // album-art mode 3.
                    final boolean statusBarColorAlbumart = isNetworkBrowserActivity()
                            && (orientation == Configuration.ORIENTATION_LANDSCAPE)
                            && albumArtMode == 3;

                    if (statusBarColorAlbumart) {
                        getWindow().setStatusBarColor(ColorPalette.getStatusBarColor(false));
                    } else {
                        if (AppSettings.supportsTranslucentBars()) {
                            if (!statusBarColorAlbumart) {
                                // Light status-bar icons are requested only on the network browser
                                // screen with a dark theme. The exception is landscape with
                                // album-art mode 4 and no visualization.
                                boolean trackInfoTint = isNetworkBrowserActivity()
                                        && !ColorPalette.isLightTheme()
                                        && ((orientation != Configuration.ORIENTATION_LANDSCAPE)
                                                || (albumArtMode != 4) || isVisualizing());
                                setSystemUiFlag(trackInfoTint, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                                getWindow().setStatusBarColor(ColorPalette.getStatusBarColor(true));
                            }
                        } else {
                            getWindow().setStatusBarColor(ColorPalette.getStatusBarColor(false));
                        }
                    }

                } else {
                    // Without status-bar tint, lyricsPanel changes only for mode -1 or, in a light
                    // theme, modes 0, 1, 2, 3 and 5. Mode 4 and the dark theme leave its
                    // background as is.
                    if (albumArtMode == -1) {
                        lyricsPanel.setBackgroundColor(ColorPalette.getDividerColor());
                    } else if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1
                            || albumArtMode == 3 || albumArtMode == 5) {
                        if (ColorPalette.isLightTheme())
                            lyricsPanel.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (bottomDivider != null) {
            try {
                if (isVisualizing()) {
                    bottomDivider.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (albumArtMode == -1) {
                        bottomDivider.setBackgroundColor(ColorPalette.getDividerColor());
                    } else if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1
                            || albumArtMode == 5) {
                        bottomDivider.setBackgroundColor(Color.TRANSPARENT);
                    } else if (albumArtMode == 3) {
                        bottomDivider.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } catch (Exception e) {
            }

            // The navigation-bar colours are set only inside the bottomDivider null check, so a
            // layout without bottomDivider never updates them here. They also change only when
            // navigation-bar tint is on and the layout extends behind the navigation bar.
            if (AppSettings.supportsSystemBarColors()) {
                if (hasSystemUiFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // without bottom padding the navigation bar overlaps the content
                        if (playerRootView.getPaddingBottom() == 0) {
                            getWindow().setNavigationBarColor(
                                    ColorPalette.getNavigationBarColorPadded(orientation));
                        } else {
                            getWindow().setNavigationBarColor(
                                    ColorPalette.getNavigationBarColor(orientation));
                        }
                    } else {
                        getWindow().setNavigationBarColor(
                                ColorPalette.getNavigationBarColor(orientation));
                    }
                    // Light navigation-bar icons are requested only when visualization is not
                    // available.
                    setSystemUiFlag(!isVisualizationAvailable(), View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        // background colors
        try {
            if (albumArtAnimView != null) {
                if (isVisualizing()) {
                    albumArtAnimView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // In mode 3 the animation view keeps its current background.
                    if (albumArtMode != 3) {
                        albumArtAnimView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            if (isVisualizing()) {
                // INVISIBLE keeps the view's layout space while the visualizer draws in its place.
                albumArtView2.setVisibility(View.INVISIBLE);
            } else {
                if ((albumArtMode == -1) || (albumArtMode == 0) || (albumArtMode == 2)
                        || (albumArtMode == 1)) {
                    albumArtView2.setVisibility(View.VISIBLE);
                } else {
                    // Modes other than -1, 0, 1 and 2 keep the view visible but clear its current
                    // bitmap.
                    albumArtView2.setVisibility(View.VISIBLE);
                    albumArtView2.setImageBitmap(null);
                }
            }

            if (FeatureFlags.isRoundedAlbumArtEnabled()) {
                // Set round corner to album art
                if (albumArtView2 instanceof JRoundedImageView) {
                    // Only albumArtView2 is type-checked. If albumArtBackView is not a
                    // JRoundedImageView, the cast throws and the enclosing catch also skips the
                    // typeface step below.
                    if (albumArtMode == 2) {
                        ((JRoundedImageView) albumArtView2).setCornerRadius(0);
                        ((JRoundedImageView) albumArtBackView).setCornerRadius(0);
                    } else {
                        int corner = getResources().getDimensionPixelSize(
                                R.dimen.albumart_round_corner_radius_main);
                        ((JRoundedImageView) albumArtView2).setCornerRadius(corner);
                        ((JRoundedImageView) albumArtBackView).setCornerRadius(corner);
                    }
                }
            }
            // set typefaces
            if ((orientation == Configuration.ORIENTATION_PORTRAIT) && (albumArtMode == 4)) {
                Logger.log("Typeface: BOLD");
                albumLabel.setTypeface(null, Typeface.BOLD);
                albumNameView.setTypeface(null, Typeface.BOLD);
                currentTimeText.setTypeface(null, Typeface.BOLD);
                currentTimeView.setTypeface(null, Typeface.BOLD);
                remainingTimeView.setTypeface(null, Typeface.BOLD);

            } else if (ColorPalette.isLightTheme()
                    || (albumArtMode == 4 && orientation != Configuration.ORIENTATION_PORTRAIT)) {
                Logger.log("Typeface: NORMAL");
                albumLabel.setTypeface(null, Typeface.NORMAL);
                albumNameView.setTypeface(null, Typeface.NORMAL);
                currentTimeText.setTypeface(null, Typeface.NORMAL);
                currentTimeView.setTypeface(null, Typeface.NORMAL);
                remainingTimeView.setTypeface(null, Typeface.NORMAL);

            } else {
                Logger.log("Typeface: MEDIUM");
                albumLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                albumNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                currentTimeText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                currentTimeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                remainingTimeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        } catch (Exception e) {
        }

        try {
            // diff tag color by screen background
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Passing true selects the player_tag_* colours and false the *_light ones. In
                // portrait with a dark theme, only mode 3 without visualization gets the true
                // time-text style.
                if (!ColorPalette.isLightTheme()) {
                    applyTagColors(false);
                    if (!isVisualizing() && albumArtMode == 3) {
                        applyTimeTextTheme(true);
                    } else {
                        applyTimeTextTheme(false);
                    }
                } else {
                    applyTagColors(true);
                    applyTimeTextTheme(true);
                }
            } else {
                // In landscape with a dark theme, the true styles are used only for album-art mode
                // 4 when not visualizing.
                if (!ColorPalette.isLightTheme()) {
                    if (isVisualizing() || albumArtMode != 4) {
                        applyTagColors(false);
                        applyTimeTextTheme(false);
                    } else {
                        applyTagColors(true);
                        applyTimeTextTheme(true);
                    }
                } else {
                    applyTagColors(true);
                    applyTimeTextTheme(true);
                }
            }
            // The blur views are re-found on each call and both blur the audio_player root with
            // radius 10. Auto-update is off, so the blur does not follow changes in the target by
            // itself.
            topBlurView = (BlurView) findViewById(R.id.blurview_top);
            bottomBlurView = (BlurView) findViewById(R.id.blurview_bottom);
            if (topBlurView != null) {
                float radius = 10f;
                View decorView2 = ((View) this.findViewById(R.id.audio_player));

                topBlurView.setBlurTarget(((ViewGroup) decorView2)).setBlurRadius(radius);
                topBlurView.setBlurAutoUpdate(false);
            }
            if (bottomBlurView != null) {
                float radius = 10f;
                View decorView2 = ((View) this.findViewById(R.id.audio_player));

                bottomBlurView.setBlurTarget(((ViewGroup) decorView2)).setBlurRadius(radius);
                bottomBlurView.setBlurAutoUpdate(false);
            }

        } catch (Exception e) {
        }
        // These four calls sit outside every try block, so they run even when a theming section
        // above failed part-way.
        updateDividers();
        updateControlButtons();
        applyVolumeSeekBarTheme();
        tintVisualizationControls();
    }

    public final boolean canAutoHideControls() {
        // Auto-hide is refused while message 22 is still queued on uiHandler.
        return canShowControls() && !uiHandler.hasMessages(22);
    }

    /**
     * This does nothing until the playback service is bound. Pending voice-search and intent
     * requests are handled before track info and progress are refreshed.
     */
    public final void reloadPlaybackState() {
        if (playbackService == null) {
            return;
        }
        handleVoiceSearchQuery();
        handleIntentPlayback();
        updateTrackInfo(true, false);
        scheduleDelayedUpdate(refreshProgress());
        // The mute state is read from MediaActions before the mute UI is updated from it.
        this.muted = MediaActions.isMuted();
        updateMuteState(true, false);
        loadSpeedOptions();
    }

    /**
     * Event names are matched case-insensitively. Events not listed here are handled only by the
     * superclass.
     */
    @Override
    public void handlePreferenceChange(final String event, Intent intent) {
        super.handlePreferenceChange(event, intent);
        if (event.equalsIgnoreCase("CharacterSetChange")) {
            updateTrackInfo(false, false);
        } else if (event.equalsIgnoreCase("LyricFontSizeChange")) {
            // The stored size is offset by 10 and applied in sp. For example, the default of 3
            // gives 13 sp.
            lyricTextView.setTextSize(prefs.getInt("LyricFontSize", lyricFontSizeDefault) + 10);
        } else if (event.equalsIgnoreCase("PlayerThemeChange")) {
            // The theme id is stored as a string with a default of "1". A non-numeric stored value
            // throws NumberFormatException out of this method.
            int oldPlayerThemeId = Integer.valueOf(prefs.getString(getThemePreferencesName(), "1"));
            int newPlayerThemeId = ColorPalette.resolveThemeIndex(this, intent.getIntExtra("theme",
                    0));
            // If the light/dark kind of the theme is unchanged, the new theme is applied in place.
            // Otherwise the activity restarts, passing the "from" extra, or -1 when it is absent.
            if (ColorPalette.isLightTheme() == ColorPalette.isLightThemeIndex(newPlayerThemeId)) {
                ColorPalette.applyTheme(this, newPlayerThemeId);
                ColorPalette.refreshPalette(this);
                albumArtMode = oldPlayerThemeId;
                applyPlayerTheme();
                updateAlbumArt(true);

                adjustLayoutForOrientation();

            } else {
                restartActivity(intent.getIntExtra("from", -1));
            }
        } else if (event.equalsIgnoreCase("PlayerAlbumartModeChange")) {
            // The mode comes from the intent extra and defaults to 0 when it is missing.
            albumArtMode = intent.getIntExtra("mode", 0);
            applyPlayerTheme();
            // A new Handler posts to the current thread's looper. The display refresh therefore
            // runs 100 ms later, after adjustLayoutForOrientation and updateNavigationBar below
            // have already run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaPlaybackActivity.updateDisplay(MediaPlaybackActivity.this, true);
                }
            }, 100);
            adjustLayoutForOrientation();
            updateNavigationBar(false);
        } else if (event.equalsIgnoreCase("PlayerBackgroundModeChange")) {
            loadBackgroundPictureSetting();
            // Background modes 2 and 3 need the picture, which is loaded only if not already held.
            // Any other mode drops the bitmap.
            if ((backgroundMode == 2) || (backgroundMode == 3)) {
                if (backgroundBitmap == null)
                    loadBackgroundPicture();
            } else {
                backgroundBitmap = null;
            }
            updateAlbumArt(true);
        } else if (event.equalsIgnoreCase("PlayerBackgroundPictureChange")) {
            loadBackgroundPicture();
            updateAlbumArt(true);
        } else if (event.equalsIgnoreCase("HideControlsChange")) {
            // The defaults show controls and progress but hide the volume.
            hideControls = prefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
            hideProgress = prefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
            hideVolume = prefs.getBoolean("playbackwindow_hide_volume_FLAG", true);

            updateControlVisibility();
            applyPlayerTheme();
            updateAlbumArt(true);
        } else if (event.equalsIgnoreCase("playbackwindow_show_favorites")) {
            updateControlButtons();
        } else if (event.equalsIgnoreCase("ButtonStyleChange")) {
            updateControlButtons();
        } else if (event.equalsIgnoreCase("PlayerAccentColorChange")) {
            AccentColors.applyPlayerAccentColor(intent.getIntExtra("mode", 0));
            applyTintColors();
        } else if (event.equalsIgnoreCase("player_albumart_bw")) {
            albumArtBw = prefs.getBoolean("player_albumart_bw", false);
            clearAlbumArt();
            updateAlbumArt(true);
        } else if (event.equalsIgnoreCase("TagChanged")) {
            updateTrackInfo(true, false);
        } else if (event.equalsIgnoreCase("PowerModeChange")
                || event.equalsIgnoreCase("DisplayAutoOffModeChange")) {
            // The auto-off mode is stored as a string and parsed before being applied to the
            // window.
            displayAutoOffMode = Integer
                    .valueOf(prefs.getString("display_autooff_mode", "0"));
            MediaActions.applyDisplayAutoOff(getWindow(), displayAutoOffMode);
            applyWindowFlag();
        } else if (event.equalsIgnoreCase("playbackwindow_hide_curpos_FLAG")) {
            updateTrackInfo(true, false);
        } else if (event.equalsIgnoreCase("vis_fullscreen_hide_tag")) {
            // These options use the event name as their preference key. Controls are re-hidden
            // only when canShowControls allows it.
            fullscreenHideTag = prefs.getBoolean(event, true);
            if (canShowControls()) {
                setAllControlsVisible(false, false);
            }
        } else if (event.equalsIgnoreCase("vis_fullscreen_hide_status_bar")) {
            fullscreenHideStatusBar = prefs.getBoolean(event, false);
            if (canShowControls()) {
                setAllControlsVisible(false, false);
            }
        } else if (event.equalsIgnoreCase("vis_fullscreen_hide_controls")) {
            fullscreenHideControls = prefs.getBoolean(event, true);
            if (canShowControls()) {
                setAllControlsVisible(false, false);
            }
        } else if (event.equalsIgnoreCase("Speed")) {
            loadSpeedOptions();
        }
    }

    /**
     * The whole body is in one try block. An exception is logged and leaves the remaining buttons
     * with their previous images.
     */
    public final void updateControlButtons() {
        try {
            String k;

            applyTintColors();
            boolean newButton = prefs.getBoolean("use_new_button", true);
            boolean isFavorite = false;
            if (newButton) {
                try {
                    // If parsing fails, showFavoritesMode keeps its previous value and isFavorite
                    // stays false. The favourite lookup runs only when the mode is above 0.
                    showFavoritesMode = Integer.valueOf(prefs.getString(
                            "playbackwindow_show_favorites", "0"));
                    if (showFavoritesMode > 0) {
                        isFavorite = JMediaContentProvider.isFavorite(getBaseContext(),
                                MediaActions.getCurrentItem());
                    }
                } catch (Exception e) {
                }
                // Only landscape layouts get the back-to-library and playlist images swapped.
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    if (isVisualizationAvailable()) {
                        backToLibraryButton.setImageResource(R.drawable.main_backto_library_selector_new);
                        nextButton2.setImageResource(R.drawable.main_show_playlist_selector_new);
                    } else {
                        backToLibraryButton.setImageResource(R.drawable.main_backto_library_selector_new_light);
                        nextButton2.setImageResource(R.drawable.main_show_playlist_selector_new_light);
                    }
                }
                // The dark v3 selectors are used when visualization is available, the light ones
                // otherwise.
                if (isVisualizationAvailable()) {
                    playButton2.setImageResource(R.drawable.widget_def_v3_btn_dark_play_selector);
                    nextButton3.setImageResource(R.drawable.widget_def_v3_btn_dark_next_selector);
                    favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_dark_prev_selector);
                } else {
                    playButton2.setImageResource(R.drawable.widget_def_v3_btn_light_play_selector);
                    nextButton3.setImageResource(R.drawable.widget_def_v3_btn_light_next_selector);
                    favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_light_prev_selector);
                }
                updateFavPrevButton(showFavoritesMode, isFavorite);
                updateRepeatButton(showFavoritesMode, isFavorite);
                updateShuffleButton(showFavoritesMode, isFavorite);
            } else {

                // The older button style always behaves as if favourites are off.
                showFavoritesMode = 0;
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    backToLibraryButton.setImageResource(R.drawable.main_backto_library_selector);
                    nextButton2.setImageResource(R.drawable.main_show_playlist_selector);
                }
                playButton2.setImageResource(R.drawable.widget_def_v2_btn_play_selector);
                nextButton3.setImageResource(R.drawable.widget_def_v2_btn_next_selector);
                favPrevButton.setImageResource(R.drawable.widget_def_v2_btn_prev_selector);

                updateFavPrevButton(0, false);
                updateRepeatButton(0, false);
                updateShuffleButton(0, false);
            }
            if (this.isVolumeAvailable()) {
                abLoopButton.setImageResource(R.drawable.tb_add_control_selector);
                favoriteButton.setImageResource(R.drawable.tb_favorite_control_selector);
                sfxButton.setImageResource(R.drawable.tb_sfx_control_selector);
                lyricsButton.setImageResource(R.drawable.tb_lyrics_control_selector);
                timerButton.setImageResource(R.drawable.tb_timer_control_selector);
                wifiButton.setImageResource(R.drawable.tb_wifi_control_selector);
                preferenceButton.setImageResource(R.drawable.tb_preference_control_selector);
                balanceResetButton.setImageResource(R.drawable.tb_balance_reset_selector);
                controlBarFlipper.setImageResource(R.drawable.tb_control_bar_vflipper_selector);
            } else {
                abLoopButton.setImageResource(R.drawable.tb_add_control_selector_light);
                favoriteButton.setImageResource(R.drawable.tb_favorite_control_selector_light);
                sfxButton.setImageResource(R.drawable.tb_sfx_control_selector_light);
                lyricsButton.setImageResource(R.drawable.tb_lyrics_control_selector_light);
                timerButton.setImageResource(R.drawable.tb_timer_control_selector_light);
                wifiButton.setImageResource(R.drawable.tb_wifi_control_selector_light);
                preferenceButton.setImageResource(R.drawable.tb_preference_control_selector_light);
                balanceResetButton.setImageResource(R.drawable.tb_balance_reset_selector_light);
                controlBarFlipper.setImageResource(R.drawable.tb_control_bar_vflipper_selector_light);
            }

            // Trailing dots are stripped from the label before it is used as a content
            // description. For example, "Add to playlist..." becomes "Add to playlist".
            k = getResources().getString(R.string.add_to_playlist).replaceAll("\\.\\.\\.", "");
            abLoopButton.setContentDescription(k);
            favoriteButton.setContentDescription(getResources().getText(R.string.favorites));
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * This is true only when both visualizer objects exist, the service is bound and playback is
     * active. Any exception counts as inactive.
     */
    public final boolean isVisualizerActive() {
        try {
            if (visualizerView == null) {
                return false;
            }
            if (visualizer == null) {
                return false;
            }
            if (playbackService == null) {
                return false;
            }
            if (!playbackService.isPlaybackActive()) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public final void toggleControl2Layout() {
        control2LayoutOn = !control2LayoutOn;
        // commit writes synchronously, so the new flag is stored before the layout changes.
        prefsEditor.putBoolean("Control2LayoutOnOff", control2LayoutOn);
        prefsEditor.commit();
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // The padding array is in setPadding order: left, top, right, bottom. It is applied to
            // both the front and the back album-art views.
            int[] padd = computeAlbumArtPadding();
            albumArtView2.setPadding(padd[0], padd[1], padd[2], padd[3]);
            albumArtBackView.setPadding(padd[0], padd[1], padd[2], padd[3]);
            if (control2LayoutOn) {
                controlsContainerView.setVisibility(View.VISIBLE);
                if ((albumArtMode == 3) || (albumArtMode == 4)) {
                    controlsContainerView.startAnimation(AnimationUtils.loadAnimation(this,
                            R.anim.fade_in_short));
                } else {
                    controlsContainerView.startAnimation(AnimationUtils.loadAnimation(this,
                            R.anim.fade_in_short));
                }
            } else {
                // GONE releases the controls' space. The animation plays only when they are shown.
                controlsContainerView.setVisibility(View.GONE);
            }
        } else {
            if (control2LayoutOn) {
                controlsContainerView.setVisibility(View.VISIBLE);
                controlsContainerView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.push_top_down_for_control2));
            } else {
                controlsContainerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStyleChanged(int targetView, int level) {
        super.onStyleChanged(targetView, level);
        // The pan seek bar is re-synced from preferences after a style change, defaulting to 100.
        int newValue = prefs.getInt(MediaActions.getPanPreferenceKey(MediaPlaybackActivity.this),
                100);
        panSeekBar.setProgress(newValue);
    }

    /**
     * trackNameView and currentTimeText are cast to JOutlineTextView. If either cast fails, the
     * ClassCastException reaches the caller. extraInfoView is optional.
     */
    public final void applyTagColors(boolean lightTheme) {
        if (lightTheme) {
            trackNameView.setTextColor(getResources().getColor(R.color.player_tag_primary));
            ((JOutlineTextView) trackNameView).setStroke(getResources().getColor(
                    R.color.player_time_shadow));
            albumLabel.setTextColor(getResources().getColor(R.color.player_tag_secondary));
            ((JOutlineTextView) currentTimeText).setStroke(getResources().getColor(
                    R.color.player_time_shadow));
            albumNameView.setTextColor(getResources().getColor(R.color.player_tag_secondary));
            ((JOutlineTextView) currentTimeText).setStroke(getResources().getColor(
                    R.color.player_time_shadow));

            if (extraInfoView != null) {
                extraInfoView.setTextColor(getResources()
                        .getColor(R.color.player_tag_secondary));
            }
        } else {
            trackNameView.setTextColor(getResources()
                    .getColor(R.color.player_tag_primary_light));
            ((JOutlineTextView) trackNameView).setStroke(getResources().getColor(
                    R.color.player_time_shadow_light));
            albumLabel.setTextColor(getResources().getColor(R.color.player_tag_secondary_light));
            ((JOutlineTextView) currentTimeText).setStroke(getResources().getColor(
                    R.color.player_time_shadow_light));
            albumNameView.setTextColor(getResources()
                    .getColor(R.color.player_tag_secondary_light));
            ((JOutlineTextView) currentTimeText).setStroke(getResources().getColor(
                    R.color.player_time_shadow_light));

            if (extraInfoView != null) {
                extraInfoView.setTextColor(getResources().getColor(
                        R.color.player_tag_secondary_light));
            }
        }
    }

}
