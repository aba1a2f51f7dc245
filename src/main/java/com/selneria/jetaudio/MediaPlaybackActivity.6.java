package com.selneria.jetaudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.ui_component.JOutlineTextView;
import com.selneria.jetaudio.visualization.JVisStartDialog;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;
import unnamed.AccentColors;
import unnamed.AppSettings;
import unnamed.BitmapBackground;
import unnamed.ColorPalette;
import unnamed.FeatureFlags;
import unnamed.FileTypeUtil;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;
import unnamed.PlaylistUtils;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.VisualizerPresets;
import unnamed.VisualizerRenderer;

public class MediaPlaybackActivity extends Activity_Base implements
        View.OnClickListener,
        View.OnLongClickListener,
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        DialogInterface.OnDismissListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnCreateContextMenuListener {

    public static int activeInstanceCount;
    public static int lastInstanceState;

    public View podcastControlView;
    public ImageView albumArtView2;
    public ImageView albumArtBackView;
    public TextView currentTimeView;
    public TextView remainingTimeView;
    public TextView trackNameView;
    public ImageButton backToLibraryButton;
    public TextView extraInfoView;
    public ImageButton nextButton2;
    public TextView currentTimeText;
    public ProgressBar progressBar2;
    public Slider progressSlider;
    public View albumArtAnimView;
    public View albumArtBackgroundView;
    public SharedPreferences.Editor prefsEditor;
    public Animation fadeInNextAnim;
    public ImageButton slowSpeedButton;
    public Animation fadeAnimation2;
    public ImageButton fastSpeedButton;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    public ImageButton muteButton2;
    public ImageButton muteButton;
    public SeekBar volumeSeekBar;
    public SeekBar panSeekBar;
    public SeekBar balanceSeekBar;
    public View albumArtContainer;
    public View infoPanel;
    public boolean playbackStarted = false;
    public boolean receiversRegistered = false;
    public boolean isLyricsShown = false;
    public boolean isLayoutFixed = false;
    public int albumArtAnimDirection = 0;
    public int albumArtMode = 0;
    public Bitmap albumArtBitmap = null;
    public String currentArtKey = null;
    public int backgroundMode = 0;
    public boolean visualizationEnabled = false;
    public int visualizationMode = 0;
    public boolean isBluetoothOutput = false;
    public int autoChangeMode = 0;
    public VisualizerRenderer visualizer = null;
    public boolean isVisualizerReady = false;
    public Bundle pendingVoiceSearchExtras = null;

    /**
     * Looks up art for the current track using artist, album and title repaired with characterSet.
     * The two -1L arguments pass no known ids. Any exception is dropped without a message.
     */
    public final void startAutoPlaybackSearch(int type) {
        try {
            String artistName = TextHelper.fixMojibakeTrimmed(playbackService.getArtistName(), characterSet);
            String albumName = TextHelper.fixMojibakeTrimmed(playbackService.getAlbumName(), characterSet);
            String trackName = TextHelper.fixMojibakeTrimmed(playbackService.getTrackName(), characterSet);
            String filePath = playbackService.getFilePath();
            if (!searchOnline(artistName, albumName, trackName, -1L, -1L, playbackService.getDuration(), filePath, type, null)) {
                Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
            } else if ((this.albumArtMode == 3) || (this.albumArtMode == 4) || (this.albumArtMode == 5)) {
                // Only modes 3 to 5 draw the art behind the controls (see updateAlbumArt), so only
                // they give the downloader panel a background colour.
                findViewById(R.id.albumart_downloader_background).setBackgroundColor(0xC0000000);
            }
        } catch (Exception ex) {

        }

    }

    public void playPlaylistWithDefaults() {
        try {
            playPlaylistFavorite(MediaActions.getCurrentItem(), null);
        } catch (Exception ex) {
        }
    }

    /**
     * True picks the regular player colours and false the _light variants. All three views must be
     * JOutlineTextView; the casts are unguarded, so any other view type throws out of this method.
     */
    public final void applyTimeTextTheme(boolean mode) {
        if (mode) {
            currentTimeText.setTextColor(getResources().getColor(R.color.player_curpos));
            ((JOutlineTextView) currentTimeText).setStroke(getResources().getColor(R.color.player_curpos_shadow));
            currentTimeView.setTextColor(getResources().getColor(R.color.player_time));
            ((JOutlineTextView) currentTimeView).setStroke(getResources().getColor(R.color.player_time_shadow));
            remainingTimeView.setTextColor(getResources().getColor(R.color.player_time));
            ((JOutlineTextView) remainingTimeView).setStroke(getResources().getColor(R.color.player_time_shadow));
        } else {
            currentTimeText.setTextColor(getResources().getColor(R.color.player_curpos_light));
            ((JOutlineTextView) currentTimeText).setStroke(getResources().getColor(R.color.player_curpos_shadow_light));
            currentTimeView.setTextColor(getResources().getColor(R.color.player_time_light));
            ((JOutlineTextView) currentTimeView).setStroke(getResources().getColor(R.color.player_time_shadow_light));
            remainingTimeView.setTextColor(getResources().getColor(R.color.player_time_light));
            ((JOutlineTextView) remainingTimeView).setStroke(getResources().getColor(R.color.player_time_shadow_light));
        }
    }

    public final void onLyricToggle() {
        toggleLyricView();
    }

    public final void toggleLyricView() {
        // Hiding is always allowed. Only turning the lyric view on needs plus access.
        if (!isLayoutFixed && !PermissionUtils.isPlusUnlocked(this)) {
            MediaActions.showToast(this, this.getString(R.string.only_for_plus_version_lyric), 0);
            return;
        }

        if (isLayoutFixed) {
            setLyricsVisible(false, true);
        } else {
            loadLyrics();
        }
        isLayoutFixed = !isLayoutFixed;
        // commit() blocks until the value is written, so the saved state matches the flag before
        // the layout changes.
        prefsEditor.putBoolean("LyricViewOnOff", isLayoutFixed);
        prefsEditor.commit();

        // This runs after the flag flips so the layout sees the new state.
        adjustLayoutForOrientation();

    }

    public final void tintVisualizationControls() {
        try {
            int[] listSrc = {R.drawable.vis_auto_change_none, R.drawable.vis_auto_change_track, R.drawable.vis_auto_change_15, R.drawable.vis_auto_change_30, R.drawable.vis_auto_change_60};
            View vl = findViewById(R.id.visualization_control_layout);
            if (vl != null && AppSettings.isNewLayout()) {
                // The buttons take the title text's colours, so they follow the current theme.
                ColorStateList tint = trackNameView.getTextColors();

                ImageButton imgBtn = vl.findViewById(R.id.vis_stop);
                imgBtn.setOnClickListener(this);
                imgBtn.setImageTintList(tint);

                imgBtn = vl.findViewById(R.id.vis_fullscreen_toggle);
                imgBtn.setOnClickListener(this);
                imgBtn.setImageTintList(tint);

                imgBtn = vl.findViewById(R.id.vis_auto_change);
                imgBtn.setOnClickListener(this);
                // autoChangeMode indexes listSrc, so it must stay in 0..4. The order matches the
                // timers in changeVisualizationMode (2 = 15 s, 3 = 30 s, 4 = 60 s).
                imgBtn.setImageDrawable(getResources().getDrawable(listSrc[autoChangeMode]));
                imgBtn.setImageTintList(tint);

                imgBtn = vl.findViewById(R.id.vis_change_prev);
                imgBtn.setOnClickListener(this);
                imgBtn.setImageTintList(tint);

                imgBtn = vl.findViewById(R.id.vis_change_next);
                imgBtn.setOnClickListener(this);
                imgBtn.setImageTintList(tint);

            }
        } catch (Exception ex) {
        }

    }

    public final void searchLyricsOnWeb() {
        try {
            Intent intent = new Intent("android.intent.action.WEB_SEARCH");
            // If no activity handles WEB_SEARCH, the exception is swallowed and nothing happens.
            intent.putExtra("query", this.getString(R.string.lyric_category_title) + " " + MediaActions.normalizeQuery(characterSet));
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public final void togglePodcastControl() {
        // Here isLyricsShown tracks whether the podcast control is showing. It flips on every call
        // and is saved as "PodCastControlOnOff2".
        if (!isLyricsShown) {
            podcastControlView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_down_top);
            podcastControlView.startAnimation(animation);
            isLyricsShown = !isLyricsShown;
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_down);
            podcastControlView.startAnimation(animation);
            podcastControlView.setVisibility(View.GONE);
            isLyricsShown = !isLyricsShown;
        }
        prefsEditor.putBoolean("PodCastControlOnOff2", isLyricsShown);
        prefsEditor.commit();

        adjustLayoutForOrientation();
    }

    public final void updateVisualizationLayout() {
        try {
            if (visualizationEnabled && isBluetoothOutput) {
                boolean uiTheme = ColorPalette.isDarkMode();
                // This is true when dark mode equals the preset's enabled flag, and only then is
                // the player theme reapplied.
                if (!uiTheme && !VisualizerPresets.getEnabledFlag(this.visualizationMode) || uiTheme && VisualizerPresets.getEnabledFlag(this.visualizationMode)) {
                    applyPlayerTheme();
                }
                this.albumArtContainer.setBackgroundColor(0);
                this.albumArtAnimView.setBackgroundColor(0);
                this.albumArtView2.setVisibility(View.INVISIBLE);
                // In landscape the info panel is hidden as well. The restore branch below shows it
                // again in either orientation.
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                    this.infoPanel.setVisibility(View.INVISIBLE);

            } else if (isBluetoothOutput != isVisualizerReady || (isBluetoothOutput && !visualizationEnabled)) {
                // This restore path runs when isBluetoothOutput and isVisualizerReady disagree, or
                // when the output is set but visualization is off.
                applyPlayerTheme();
                updateAlbumArt(true);
                this.refreshAlbumArt();
                scheduleAutoHide(0);
                setAllControlsVisible(true, false);
                View controlLayout = findViewById(R.id.visualization_control_layout);
                if (controlLayout != null) {
                    controlLayout.setVisibility(View.GONE);
                }
                if (extraInfoView != null) {
                    extraInfoView.setVisibility(View.GONE);
                }
                infoPanel.setVisibility(View.VISIBLE);

            }
        } catch (Exception ex) {
        }
    }

    public final void openVisualizationSettings() {

        // The saved mode is reloaded so the dialog receives the stored value rather than the
        // in-memory one.
        visualizationMode = VisualizerPresets.getSavedMode(MediaPlaybackActivity.this);

        JFilePlayer.visSetFlag(1);
        uiHandler.removeMessages(20);
        Intent intent = new Intent();
        intent.setClass(this, JVisStartDialog.class);
        intent.putExtra("isLightTheme", ThemeUtils.isLightTheme(MediaPlaybackActivity.this));
        intent.putExtra("vis_mode", visualizationMode);
        intent.putExtra("vis_flag", visualizationEnabled);
        intent.putExtra("vis_on", isVisualizerOn());
        if (FeatureFlags.isVisualizationSupported()) {
            // The static reference is set only while the visualizer feature is on.
            JVisStartDialog.sourceActivity = MediaPlaybackActivity.this;
        }
        // The result comes back to onActivityResult under request code 9100.
        startActivityForResult(intent, 9100);
    }

    public final void shufflePlaylist() {
        if (playbackService == null) return;
        try {
            playbackService.cycleShuffle();
            int shuffleMode = playbackService.getShuffleMode();
            // Only modes 1 and 0 are announced. Any other value changes silently.
            if (shuffleMode == 1) {
                this.showMessage(R.string.shuffle_on_notif);
            } else if (shuffleMode == 0) {
                this.showMessage(R.string.shuffle_off_notif);
            }
        } catch (Exception ex) {

        }
    }

    public final void applyVolumeSeekBarTheme() {
        try {
            if (isVisualizationAvailable()) {
                muteButton2.setImageDrawable(getResources().getDrawable(R.drawable.tb_mute_control_selector));
                volumeSeekBar.setBackgroundResource(R.drawable.vol_seekbar_bg);

                volumeSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector));
                // AbsSeekBar.setThumb resets the offset to half the thumb width, so the offset is
                // put back to the left padding after every setThumb call here and below.
                volumeSeekBar.setThumbOffset(volumeSeekBar.getPaddingLeft());

                panSeekBar.setBackgroundResource(R.drawable.vol_seekbar_bg);
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector));
                panSeekBar.setThumbOffset(panSeekBar.getPaddingLeft());

                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.vb_mute_control_selector));
                balanceSeekBar.setBackgroundResource(R.drawable.vol_seekbar_bg);
                balanceSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector));
                balanceSeekBar.setThumbOffset(balanceSeekBar.getPaddingLeft());

            } else {
                muteButton2.setImageDrawable(getResources().getDrawable(R.drawable.tb_mute_control_selector_light));
                volumeSeekBar.setBackgroundResource(R.drawable.vol_seekbar_light_bg);

                volumeSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector_light));
                volumeSeekBar.setThumbOffset(volumeSeekBar.getPaddingLeft());

                panSeekBar.setBackgroundResource(R.drawable.vol_seekbar_light_bg);
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector_light));
                panSeekBar.setThumbOffset(panSeekBar.getPaddingLeft());

                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.vb_mute_control_selector_light));
                balanceSeekBar.setBackgroundResource(R.drawable.vol_seekbar_light_bg);
                balanceSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector_light));
                balanceSeekBar.setThumbOffset(balanceSeekBar.getPaddingLeft());

            }

        } catch (Exception ex) {

        }
    }

    public final void handleIncomingPlaybackIntent() {
        try {
            // This is cleared before the intent check, so it is false even when no intent arrives.
            playbackStarted = false;
            Logger.log("FILE: startPlayback 1");
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            intent.getScheme();
            Uri uri = intent.getData();
            Logger.log("FILE: intent: " + intent);
            // Only an ACTION_VIEW intent carrying a uri starts playback.
            if (!Intent.ACTION_SEND.equals(action)
                    && !Intent.ACTION_SEND_MULTIPLE.equals(action)
                    && Intent.ACTION_VIEW.equals(action) && uri != null) {
                playFromUri(uri);
                // Replacing the intent stops a later call, such as one after recreation, from
                // playing the same uri again.
                setIntent(new Intent());
            }
        } catch (Exception ex) {

        }
    }

    public final void unregisterReceivers() {
        // The flag makes a second call a no-op. Pending what=1 messages are dropped before the
        // receivers are removed.
        if (receiversRegistered) {
            uiHandler.removeMessages(1);
            Logger.unregisterReceiver(this, MPactivityStatus);
            Logger.unregisterReceiver(this, VolumechangeReceiver);

            receiversRegistered = false;
        }
    }

    public final boolean canShowVisualization() {
        // All five conditions must hold, so backgroundMode 2 on its own turns this off.
        return FeatureFlags.isVisualizationSupported()
                && BitmapBackground.bitmaps[0] != null
                && !BitmapBackground.bitmapReady[0]
                && !MediaActions.isBlurEnabled()
                && this.backgroundMode != 2;
    }

    public final void playFromUri(Uri uri) {
        try {

            // A null or empty uri does nothing.
            if (uri != null && uri.toString().length() > 0) {
                String fileName;
                String scheme = uri.getScheme();
                Logger.log("FILE: Scheme: " + scheme + ", uri: " + uri);
                if ("file".equals(scheme)) {
                    fileName = uri.getPath();
                    Logger.log("FILE: File Scheme: " + fileName);
                } else {
                    if ("content".equals(scheme)) {
                        Logger.log("FILE: Content Scheme: uri: " + uri);
                        fileName = MediaActions.resolveContentPath(this, uri.toString());
                        Logger.log("FILE: Content Scheme: filename: " + fileName);
                        // This is the fallback when the resolver returns no path for this
                        // provider. The uri path is read relative to external storage, so
                        // /Music/a.mp3 becomes <external dir>/Music/a.mp3. A null authority throws
                        // here, and the outer catch ends the call silently.
                        if (TextUtils.isEmpty(fileName) && uri.getAuthority().equalsIgnoreCase("com.google.android.gms.fileprovider")) {
                            File file = new File(Environment.getExternalStorageDirectory(), uri.getPath());
                            fileName = file.getAbsolutePath();
                            Logger.log("FILE: Content Scheme: filename from provider: " + file.getAbsolutePath() + ", exists: " + file.exists());
                        }
                    } else {
                        // Other schemes use the whole uri string as a path, so playback only
                        // follows if that string names an existing file.
                        fileName = uri.toString();
                        Logger.log("FILE: Uri Scheme: " + fileName + " -> " + uri.getPath());
                    }
                }
                File selectedFile = new File(fileName);
                // A missing file is ignored without any message.
                if (selectedFile.exists()) {

                    int kind = FileTypeUtil.getMediaType(selectedFile.getName());
                    if (kind != 0) {
                        ArrayList<MediaItem> toAdd = new ArrayList<MediaItem>();
                        long id = MediaActions.findMediaIdByPath(this, fileName);
                        // A library match is played by id so the library's own metadata is used.
                        // Otherwise the bare path is queued.
                        if (id >= 0) {
                            MediaItem item = new MediaItem(id);
                            toAdd.add(item);
                        } else {
                            MediaItem item = new MediaItem(fileName, null);
                            toAdd.add(item);
                        }
                        Logger.log("FILE: Play: " + fileName);
                        MediaActions.playTracks(this, toAdd, 0, false);
                    } else {
                        // not a playable media file: load it as a playlist
                        PlaylistUtils.importM3u(this, selectedFile, new PlaylistUtils.PlaylistLoadListener() {
                            @Override
                            public void onPlaylistLoaded(ArrayList<MediaItem> items) {
                                MediaActions.playTracks(MediaPlaybackActivity.this, items, 0, false);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    public final void applyTintColors() {
        int[] tint;
        try {
            if (AppSettings.isMaterialTheme()) {
                ColorStateList generaltint = AccentColors.primaryTint(MediaPlaybackActivity.this);
                ColorStateList progressbartint = AccentColors.progressTint(MediaPlaybackActivity.this);
                // "use_new_button" defaults to true when it was never set.
                if (prefs.getBoolean("use_new_button", true)) {
                    backToLibraryButton.setImageTintList(generaltint);
                    nextButton2.setImageTintList(generaltint);

                }
                // This inner try means a failure on the progress controls still lets the seek bars
                // and speed buttons below be tinted.
                try {
                    ColorStateList thumbtint = AccentColors.thumbTint(MediaPlaybackActivity.this);
                    if (progressBar2 != null) {
                        progressBar2.setProgressTintList(progressbartint);
                        if (progressBar2 instanceof SeekBar) {
                            SeekBar progressBar = (SeekBar) progressBar2;
                            progressBar.setThumbTintList(thumbtint);
                        }

                    }
                    if (progressSlider != null) {
                        // Both accent lists are needed. If either is null, the slider takes the
                        // haloTint/trackTint lists instead.
                        if (thumbtint != null && progressbartint != null) {
                            progressSlider.setThumbTintList(thumbtint);
                            progressSlider.setHaloTintList(thumbtint);
                            progressSlider.setTrackActiveTintList(progressbartint);
                        } else {
                            ColorStateList thumb_tint = AccentColors.getTintList(MediaPlaybackActivity.this, 8);
                            ColorStateList progress_tint = AccentColors.getTintList(MediaPlaybackActivity.this, 8);
                            progressSlider.setThumbTintList(thumb_tint);
                            progressSlider.setHaloTintList(thumb_tint);
                            progressSlider.setTrackActiveTintList(progress_tint);

                        }
                    }
                } catch (Exception ex) {

                }
                volumeSeekBar.setProgressTintList(progressbartint);
                // balanceSeekBar may be absent, while the volume and pan bars are used unchecked.
                if (balanceSeekBar != null) {
                    balanceSeekBar.setProgressTintList(progressbartint);

                }
                panSeekBar.setProgressTintList(progressbartint);
                slowSpeedButton.setImageTintList(generaltint);
                fastSpeedButton.setImageTintList(generaltint);

            } else if (AppSettings.isClassicTheme()) {

                // tint[0] colours the buttons and progress layers and tint[2] colours the thumb,
                // so a non-null array needs at least three entries. A null array clears every
                // filter back to the drawables' own colours.
                tint = AccentColors.getColors(MediaPlaybackActivity.this);
                if (tint != null) {
                    if (prefs.getBoolean("use_new_button", true)) {
                        backToLibraryButton.setColorFilter(tint[0]);
                        nextButton2.setColorFilter(tint[0]);

                    }
                    slowSpeedButton.setColorFilter(tint[0]);
                    fastSpeedButton.setColorFilter(tint[0]);
                } else {
                    if (prefs.getBoolean("use_new_button", true)) {
                        backToLibraryButton.setColorFilter(null);
                        nextButton2.setColorFilter(null);

                    }
                    slowSpeedButton.setColorFilter(null);
                    fastSpeedButton.setColorFilter(null);
                }
                if (progressBar2 != null) {
                    applyProgressTint(progressBar2, tint);
                    if (progressBar2 instanceof SeekBar) {
                        SeekBar progressBar = (SeekBar) progressBar2;
                        Drawable seekDrawable = progressBar.getThumb();
                        if (tint != null) {
                            seekDrawable.setColorFilter(tint[2], PorterDuff.Mode.SRC_ATOP);
                        } else {
                            seekDrawable.setColorFilter(null);
                        }
                        // The thumb is set again so the new filter shows. That resets the offset,
                        // so it is restored to the left padding.
                        progressBar.setThumb(seekDrawable);
                        progressBar.setThumbOffset(progressBar2.getPaddingLeft());
                    }
                }
                applyProgressTint(volumeSeekBar, tint);
                if (balanceSeekBar != null) {
                    applyProgressTint(balanceSeekBar, tint);
                }
                applyProgressTint(panSeekBar, tint);
            }
        } catch (Exception e) {
            // Failures are only logged. Controls tinted before the failure keep their new colours.
            Logger.error(e.toString());
        }
    }

    public final void updateVisualizationWindow(int mode) {
        try {
            if (visualizer != null) {
                int presetCount = VisualizerPresets.getPresetCount();
                // Out-of-range modes fall back to preset 0.
                if (mode < 0 || mode >= presetCount) {
                    mode = 0;
                }
                View vis = getVisualizationView(isBluetoothOutput);
                visualizer.setFrameRenderer(vis, mode);
            }
        } catch (Exception ex) {

        }
    }

    public final void handleVoiceSearchQuery() {
        if (pendingVoiceSearchExtras != null) {
            String query = pendingVoiceSearchExtras.getString("query");
            Logger.log("AUTO: voice search query = " + query);
            try {
                if (playbackService != null) {
                    playbackService.playFromVoiceSearch(query, pendingVoiceSearchExtras);
                    // The extras are cleared only after a successful hand-off. With no service, or
                    // on an exception, they stay for a later call.
                    pendingVoiceSearchExtras = null;
                }
            } catch (Exception ex) {

            }
        }
    }

    public final void applyProgressTint(ProgressBar progress_bar, int[] tint) {
        try {
            // This needs a LayerDrawable whose android.R.id.progress layer is a ClipDrawable.
            // Otherwise the cast fails and the bar is left as it was.
            LayerDrawable progressDrawable = (LayerDrawable) progress_bar.getProgressDrawable();
            Drawable target = (ClipDrawable) progressDrawable.findDrawableByLayerId(android.R.id.progress);
            if (tint != null) {
                // SRC_IN keeps the layer's shape and alpha but replaces its colour with tint[0].
                target.setColorFilter(tint[0], PorterDuff.Mode.SRC_IN);
            } else {
                target.setColorFilter(null);
            }
            // The drawable is set again so the bar picks up the change.
            progress_bar.setProgressDrawable(progressDrawable);
        } catch (Exception ex) {

        }
    }

    /**
     * token: 2 picks a random preset, a positive value the next one, a negative value the previous one.
     */
    public final void changeVisualizationMode(int token, boolean show_toast) {
        try {
            int automode = this.visualizationMode;
            int presetCount = VisualizerPresets.getPresetCount();
            int timerSeconds = 0;
            // With no presets the token is ignored and the mode stays as it is.
            if (presetCount > 0) {
                presetCount = VisualizerPresets.getPresetCount();
                // An out-of-range current mode is treated as 0 before stepping.
                if (automode < 0 || automode >= presetCount) {
                    automode = 0;
                }
                if (token == 2) {
                    automode = (int) (Math.random() * presetCount);
                    if (automode == this.visualizationMode) {
                        // A random pick equal to the current mode moves on by one, so with two or
                        // more presets the mode always changes. With a single preset it stays 0.
                        automode = (automode + 1) % presetCount;
                    }
                } else if (token > 0) {
                    automode = (automode + 1) % presetCount;
                } else if (token < 0) {
                    // Adding presetCount keeps the value non-negative. With 5 presets, stepping
                    // back from 0 gives (0 + 5 - 1) % 5 = 4.
                    automode = (automode + presetCount - 1) % presetCount;
                }
            }
            if (this.visualizationMode != automode) {
                this.visualizationMode = automode;
                // The mode is saved, and the window and layout refreshed, only when it actually
                // changed.
                prefs.edit().putInt("playbackwindow_visualization_mode", automode).commit();
                Logger.log("VIS: change vis to " + this.visualizationMode);
                updateVisualizationWindow(this.visualizationMode);
                if (show_toast) {
                    String tmp = String.format(this.getResources().getString(R.string.visualization_changed_msg), VisualizerPresets.getTitle(automode));
                    showMessage(tmp);

                }
                updateVisualizationLayout();
            }
            // This runs even when the mode did not change, so a call with token 0 only re-arms the
            // timer. Any other autoChangeMode, or an inactive visualizer, passes 0 seconds.
            if (isVisualizerActive()) {
                if (this.autoChangeMode == 2) {
                    timerSeconds = 15;
                } else if (this.autoChangeMode == 3) {
                    timerSeconds = 30;
                } else if (this.autoChangeMode == 4) {
                    timerSeconds = 60;
                }
            }
            setVisualizationTimer(timerSeconds);
        } catch (Exception ex) {

        }
    }

    public final void scheduleUpdateMessage() {
        // The message is obtained before removeMessages, which only drops messages already queued,
        // so it survives. The result is at most one pending what=10 message, delivered 1000 ms
        // later.
        Message msg = uiHandler.obtainMessage(10);
        uiHandler.removeMessages(10);
        uiHandler.sendMessageDelayed(msg, 1000);
    }

    public final void updateAlbumArt(boolean force) {
        View animView = null;
        if (force) {
            // Clearing the key makes the next refresh reload the art instead of reusing it.
            currentArtKey = null;
        }
        // While visualizing, no art is drawn and any pending direction is discarded.
        if (isVisualizing()) {
            albumArtContainer.setBackgroundColor(0);
            albumArtAnimDirection = 0;
            return;
        }
        // The animation pref defaults to true. A direction of 0 means no animation, so the plain
        // path further down is taken.
        if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true) && albumArtAnimDirection != 0) {
            View animTarget;
            if (albumArtMode == 3 || albumArtMode == 4 || albumArtMode == 5) {
                // Modes 3 to 5 animate the background view from the first cached background
                // bitmap. An empty slot clears that view.
                animView = albumArtBackgroundView;
                if (animView != null) {
                    Bitmap bitmap0 = BitmapBackground.bitmaps[0];
                    if (bitmap0 != null) {
                        Bitmap bitmap = Bitmap.createBitmap(bitmap0);
                        if (bitmap != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                            bitmapDrawable.setAntiAlias(true);
                            // centered, clipped to the view on both axes
                            bitmapDrawable.setGravity(0x11000011);
                            bitmapDrawable.setTargetDensity(
                                    BitmapBackground.densities[0]);
                            animView.setBackgroundDrawable(bitmapDrawable);
                        }
                    } else {
                        animView.setBackgroundDrawable(null);
                    }
                }
                animTarget = albumArtAnimView;
                applyBackground(albumArtBitmap, MediaActions.isBlurEnabled());
            } else if (albumArtMode == -1 || albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1) {
                // The old drawable is taken before applyAlbumArtBitmap replaces it, so the back
                // view shows the previous art while the new art animates in.
                Drawable drawable = albumArtView2.getDrawable();
                animView = albumArtBackView;
                albumArtBackView.setImageDrawable(drawable);
                animTarget = albumArtView2;
                applyAlbumArtBitmap(albumArtBitmap);
                if (canShowVisualization() && albumArtAnimDirection != 0) {
                    refreshAlbumArt();
                }
            } else {
                if (albumArtMode == 6) {
                    albumArtView2.setImageBitmap(null);
                    refreshAlbumArt();
                }
                // Other modes leave animView null, so no animation starts and animTarget is never
                // used.
                animTarget = null;
            }
            if (animView != null) {
                // A positive direction pairs fadeInNextAnim with fadeInAnimation, and a negative
                // one pairs fadeAnimation2 with fadeOutAnimation.
                if (albumArtAnimDirection > 0) {
                    animTarget.startAnimation(fadeInNextAnim);
                    animView.setVisibility(View.VISIBLE);
                    animView.startAnimation(fadeInAnimation);
                } else if (albumArtAnimDirection < 0) {
                    animTarget.startAnimation(fadeAnimation2);
                    animView.setVisibility(View.VISIBLE);
                    animView.startAnimation(fadeOutAnimation);
                }
            }
            // The direction is reset so a later call without a new direction does not animate
            // again.
            albumArtAnimDirection = 0;
        } else {
            if (albumArtMode == -1 || albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1) {
                applyAlbumArtBitmap(albumArtBitmap);
                refreshAlbumArt();
            } else if (albumArtMode == 6) {
                albumArtView2.setImageBitmap(null);
                refreshAlbumArt();
            } else {
                // Modes 3 to 5, and any value not listed above, draw the art as the background.
                applyBackground(albumArtBitmap, MediaActions.isBlurEnabled());
            }
        }
    }
}
