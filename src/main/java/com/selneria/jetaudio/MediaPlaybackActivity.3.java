package com.selneria.jetaudio;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudio.webserver.JWebServerService;
import com.selneria.jetaudioplut.R;
import unnamed.AndroidUtils;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MultiTouchListener;
import unnamed.SeekBarDialog;
import unnamed.TextHelper;

public class MediaPlaybackActivity extends Activity_Base implements
        View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener {

    public static int minFlingDistancePx;

    public AudioManager audioManager;

    public boolean muted = false;
    public TextView lyricTextView;
    public ScrollView lyricsScrollView;
    public View lyricsPanel;
    public TextView extraInfoView;
    public Slider progressSlider;
    public SeekBar volumeSeekBar;
    public SeekBar balanceSeekBar;
    public SeekBar panSeekBar;
    public ImageButton fastSpeedButton;
    public ImageButton slowSpeedButton;
    public ImageButton repeatButton;
    public ImageButton shuffleButton;
    public ImageButton muteButton;
    public ImageButton muteButton2;
    public ImageButton infoButton;
    public RepeatingImageButton favPrevButton;
    public ImageButton nextButton2;

    public boolean isEqualizerShown = false;
    public boolean isInfoShown = false;
    public boolean slowSpeedActive = false;
    public boolean fastSpeedActive = false;

    /**
     * Added to 10 to give the lyric text size in sp.
     */
    public int lyricFontSizeDefault = 3;
    public int backgroundMode = 0;

    public String fastSpeedOption = "120";
    public String slowSpeedOption = "80";
    public String defaultLevelText = "100";
    /**
     * -1 until a dialog opens, and after that the item last tapped.
     */
    public int dialogSelection = -1;
    /**
     * Animation frame of the sleep-timer icon, from 0 to 7.
     */
    public int timerStep = 0;
    /**
     * Blink phase of the wifi icon, 0 or 1, where 1 means the on icon was drawn last.
     */
    public int changeDirection = 0;
    /**
     * -1 means no saved position; handleTouch seeks back to it when a gesture ends.
     */
    public long gapStartTime = -1L;
    public boolean isGapless = false;
    public boolean isTrackChangePending = false;
    public int lastAudioRoute = -1;
    public float lastVolumeX = 0.0F;
    public float lastVolumeY = 0.0F;
    public ImageButton timerButton;
    public ImageButton wifiButton;
    public GestureDetector gestureDetector2;
    public MultiTouchListener multiTouchListener;
    public View backgroundView2;
    public View bottomDivider;
    public Bundle pendingVoiceSearchExtras = null;

    public final void showVisualizationLatencyDialog() {
        String prefId = getVisualizationLatencyKey();
        String title = getString(R.string.visualization_latency_title);
        // Bluetooth latency keys get the codec name in the title, or a generic Bluetooth label
        // when the service is absent or reports no codec.
        if (prefId.startsWith("player_visualization_latency_bluetooth")) {
            String btFamily = (this.playbackService != null) ? this.playbackService.getBluetoothCodecName() : "";
            if (!TextUtils.isEmpty(btFamily)) {
                title = title + " (BT/" + btFamily + ")";
            } else {
                title = title + " (" + getString(R.string.sfx_profile_bluetooth) + ")";
            }
        }
        // All three callbacks apply the value at once for the current output device type, so the
        // visualization follows the slider while it is dragged; nothing is applied without a
        // visualization handler.
        SeekBarDialog dialog = new SeekBarDialog(this, title, prefId, new SeekBarDialog.OnValueListener() {
            @Override
            public void onTrackingStarted(int prev, int progress) {
                if (MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this) != null) {
                    MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this)
                            .setLatency(MediaPlaybackActivity.getOutputDeviceTypeState(MediaPlaybackActivity.this), progress);
                }
            }

            @Override
            public void onProgressChanged(int prev, int progress) {
                Logger.log("VIS: seekbar changed: " + prev + ", " + progress);
                if (MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this) != null) {
                    MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this)
                            .setLatency(MediaPlaybackActivity.getOutputDeviceTypeState(MediaPlaybackActivity.this), progress);
                }
            }

            @Override
            public void onTrackingStopped(int prev, int progress) {
                if (MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this) != null) {
                    MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this)
                            .setLatency(MediaPlaybackActivity.getOutputDeviceTypeState(MediaPlaybackActivity.this), progress);
                }
            }
        });
        dialog.setMax(100).setDefaultValue(50).setStep(10).setMin(50).setDisplayOffset(50).setShowValue(true).setUnit(getString(R.string.msec_unit), " ").setMessage(getString(R.string.visualization_latency_summary)).setResetButtonText(getString(R.string.setdefault));
        dialog.show();
    }

    public final void updatePrevButton(int buttonMode, boolean isFavorite) {
        // The older button style has no favorites icon, so it always shows previous whatever
        // buttonMode is.
        if (this.prefs.getBoolean("use_new_button", true)) {
            // buttonMode 1 turns this button into a favorites toggle, drawn on or off according to
            // isFavorite.
            if (buttonMode == 1) {
                this.favPrevButton.setContentDescription(getString(R.string.favorites));
                if (isFavorite) {
                    if (isDarkTheme()) {
                        this.favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_dark_fav_on_selector);
                    } else {
                        this.favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_light_fav_on_selector);
                    }
                } else if (isDarkTheme()) {
                    this.favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_dark_fav_off_selector);
                } else {
                    this.favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_light_fav_off_selector);
                }
            } else {
                this.favPrevButton.setContentDescription(getString(R.string.jacc_previous_button));
                if (isDarkTheme()) {
                    this.favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_dark_prev_selector);
                } else {
                    this.favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_light_prev_selector);
                }
            }
        } else {
            this.favPrevButton.setContentDescription(getString(R.string.jacc_previous_button));
            this.favPrevButton.setImageResource(R.drawable.widget_def_v2_btn_prev_selector);
        }
    }

    public final void updateShuffleButton(int repeatMode, final boolean isReplay) {
        // Any exception leaves the button as it was.
        try {
            int mode;
            if (this.playbackService != null) {
                mode = this.playbackService.getShuffleMode();
            } else {
                mode = this.prefs.getInt("shufflemode", 0);
                // Values outside 0..2 fall back to 0, since mode indexes the second dimension of
                // shuffleButtonIcons.
                if (!(mode == 0 || mode == 2 || mode == 1)) {
                    mode = 0;
                }
            }
            if (this.prefs.getBoolean("use_new_button", true)) {
                // Row 0 of the icon tables is for the dark theme and row 1 for the light theme.
                int idx = isDarkTheme() ? 0 : 1;
                // repeatMode 2 turns this button into a favorites toggle, and isReplay picks its
                // on (1) or off (0) icon.
                if (repeatMode == 2) {
                    this.shuffleButton.setContentDescription(getString(R.string.favorites));
                    this.shuffleButton.setImageResource(MediaActions.favoriteButtonIcons[idx][isReplay ? 1 : 0]);
                    return;
                }
                this.shuffleButton.setContentDescription(getString(R.string.jacc_shuffle_button));
                this.shuffleButton.setImageResource(MediaActions.shuffleButtonIcons[idx][mode]);
                return;
            }
            // The older style has only on and off icons, so every nonzero mode shows on.
            this.shuffleButton.setContentDescription(getString(R.string.jacc_shuffle_button));
            switch (mode) {
                case 0:
                    this.shuffleButton.setImageResource(R.drawable.widget_def_v2_btn_shuffle_off_selector);
                    return;
                default:
                    this.shuffleButton.setImageResource(R.drawable.widget_def_v2_btn_shuffle_on_selector);
                    return;
            }
        } catch (Exception e) {
        }
    }

    public final void updateRepeatButton(int repeatMode, final boolean isReplay) {
        // Any exception leaves the button as it was.
        try {
            int mode;
            if (this.playbackService != null) {
                mode = this.playbackService.getRepeatMode();
            } else {
                mode = this.prefs.getInt("repeatmode", 0);
                // Stored values outside 0..3 fall back to 0, since mode indexes repeatButtonIcons.
                if (mode < 0 || mode >= 4) {
                    mode = 0;
                }
            }
            if (this.prefs.getBoolean("use_new_button", true)) {
                int idx = isDarkTheme() ? 0 : 1;
                // repeatMode 3 turns this button into a favorites toggle, and isReplay picks its
                // on or off icon.
                if (repeatMode == 3) {
                    this.repeatButton.setContentDescription(getString(R.string.favorites));
                    int i2 = 0;
                    if (isReplay) {
                        i2 = 1;
                    }
                    this.repeatButton.setImageResource(MediaActions.favoriteButtonIcons[idx][i2]);
                    return;
                }
                this.repeatButton.setContentDescription(getString(R.string.jacc_repeat_button));
                this.repeatButton.setImageResource(MediaActions.repeatButtonIcons[idx][mode]);
                return;
            }
            this.repeatButton.setContentDescription(getString(R.string.jacc_repeat_button));
            switch (mode) {
                case 1:
                    this.repeatButton.setImageResource(R.drawable.widget_def_v2_btn_repeat_once_selector);
                    return;
                case 2:
                    this.repeatButton.setImageResource(R.drawable.widget_def_v2_btn_repeat_all_selector);
                    return;
                case 3:
                    this.repeatButton.setImageResource(R.drawable.widget_def_v2_btn_repeat_stop_selector);
                    return;
                default:
                    this.repeatButton.setImageResource(R.drawable.widget_def_v2_btn_repeat_off_selector);
                    return;
            }
        } catch (Exception e) {
        }
    }

    public final void showBackgroundPictureDialog() {
        final int old = this.backgroundMode;
        this.dialogSelection = old;
        String[] backgroundValues = MediaActions.getBackgroundPictureLabels(this);
        AlertDialog.Builder backgroundDialog = new AlertDialog.Builder(this);
        backgroundDialog.setTitle((int) R.string.playbackwindow_background_picture_preference_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel writes the opening value back only if a different one was committed in
                // the meantime.
                if (MediaPlaybackActivity.getDialogSelection(MediaPlaybackActivity.this) != old) {
                    MediaPlaybackActivity.getPrefsEditor(MediaPlaybackActivity.this)
                            .putString("playbackwindow_background_picture_preferences3", Integer.toString(old))
                            .commit();
                    MediaActions.logEvent(MediaPlaybackActivity.this, "PlayerBackgroundModeChange");
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setSingleChoiceItems(backgroundValues, old, new DialogInterface.OnClickListener() {
            // Each tap is committed at once, so OK has nothing left to save.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaPlaybackActivity.setDialogSelection(MediaPlaybackActivity.this, which);
                MediaPlaybackActivity.getPrefsEditor(MediaPlaybackActivity.this)
                        .putString("playbackwindow_background_picture_preferences3", Integer.toString(which))
                        .commit();
                MediaActions.logEvent(MediaPlaybackActivity.this, "PlayerBackgroundModeChange");
            }
        });
        backgroundDialog.create().show();
    }

    public final void showThemeDialog() {
        // Stored as a string with default "3"; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        this.dialogSelection = Integer.valueOf(this.prefs.getString("playbackwindow_background_preferences", "3"));
        final int old = this.dialogSelection;
        CharSequence[] themeValues = MediaActions.getPlayerBackgroundEntries(this, MediaActions.getPlayerBackgroundLabels(this));
        AlertDialog.Builder themeDialog = new AlertDialog.Builder(this);
        themeDialog.setTitle((int) R.string.layout_theme_preference_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves and logs only when the choice differs from the opening value; Cancel
                // discards it.
                if (MediaPlaybackActivity.getDialogSelection(MediaPlaybackActivity.this) != old) {
                    MediaPlaybackActivity.getPrefsEditor(MediaPlaybackActivity.this)
                            .putString("playbackwindow_background_preferences", Integer.toString(MediaPlaybackActivity.getDialogSelection(MediaPlaybackActivity.this)))
                            .commit();
                    MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                    MediaActions.logEventWithParams(activity, "PlayerThemeChange", "theme", MediaPlaybackActivity.getDialogSelection(activity), "from", 1);
                }
            }
        }).setSingleChoiceItems(themeValues, old, new DialogInterface.OnClickListener() {
            // Taps only record the choice; unlike the background dialog, nothing is saved before
            // OK.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaPlaybackActivity.setDialogSelection(MediaPlaybackActivity.this, which);
            }
        });
        themeDialog.create().show();
    }

    public final void updateToolbarIcons() {
        if (MediaActions.isTimerRunning(this)) {
            // Cycles through 0..7; step 0 draws the off icon, so an active timer blinks off once
            // every eight calls (7 -> 0).
            this.timerStep = (this.timerStep + 1) % 8;
            int i;
            // When isVolumeAvailable() is true the normal drawables are used, otherwise the light
            // ones; the wifi icon below follows the same rule.
            if (isVolumeAvailable()) {
                switch (this.timerStep) {
                    case 1:
                        i = R.drawable.tb_timer_on_normal_1;
                        break;
                    case 2:
                        i = R.drawable.tb_timer_on_normal_2;
                        break;
                    case 3:
                        i = R.drawable.tb_timer_on_normal_3;
                        break;
                    case 4:
                        i = R.drawable.tb_timer_on_normal_4;
                        break;
                    case 5:
                        i = R.drawable.tb_timer_on_normal_5;
                        break;
                    case 6:
                        i = R.drawable.tb_timer_on_normal_6;
                        break;
                    case 7:
                        i = R.drawable.tb_timer_on_normal_7;
                        break;
                    default:
                        i = R.drawable.tb_timer_off_normal;
                        break;
                }
            } else {
                switch (this.timerStep) {
                    case 1:
                        i = R.drawable.tb_timer_on_light_normal_1;
                        break;
                    case 2:
                        i = R.drawable.tb_timer_on_light_normal_2;
                        break;
                    case 3:
                        i = R.drawable.tb_timer_on_light_normal_3;
                        break;
                    case 4:
                        i = R.drawable.tb_timer_on_light_normal_4;
                        break;
                    case 5:
                        i = R.drawable.tb_timer_on_light_normal_5;
                        break;
                    case 6:
                        i = R.drawable.tb_timer_on_light_normal_6;
                        break;
                    case 7:
                        i = R.drawable.tb_timer_on_light_normal_7;
                        break;
                    default:
                        i = R.drawable.tb_timer_off_light_normal;
                        break;
                }
            }
            this.timerButton.setImageResource(i);
        }
        if (JWebServerService.getServerStatus() >= 0) {
            // Alternates between 0 and 1 on each call, so the wifi icon blinks while the server
            // status is 0 or more.
            this.changeDirection = (this.changeDirection + 1) % 2;
            boolean wifiOn = this.changeDirection == 1;
            if (isVolumeAvailable()) {
                this.wifiButton.setImageResource(wifiOn ? R.drawable.tb_wifi_on_normal : R.drawable.tb_wifi_off_normal);
                return;
            } else {
                this.wifiButton.setImageResource(wifiOn ? R.drawable.tb_wifi_on_light_normal : R.drawable.tb_wifi_off_light_normal);
                return;
            }
        } else if (this.changeDirection != 0) {
            this.changeDirection = 0;
            if (isVolumeAvailable()) {
                this.wifiButton.setImageResource(R.drawable.tb_wifi_off_normal);
                return;
            } else {
                this.wifiButton.setImageResource(R.drawable.tb_wifi_off_light_normal);
                return;
            }
        } else {
            return;
        }
    }

    public final boolean handleTouch(View v, MotionEvent event) {
        this.lastAudioRoute = v.getId();
        // The multi-touch listener gets the event first; the gesture detector sees it only when
        // that listener did not consume it.
        boolean rslt = this.multiTouchListener.handleTouchEvent(event, v.getId());
        if (!rslt) {
            rslt = this.gestureDetector2.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Masked actions 1 and 3 are ACTION_UP and ACTION_CANCEL, so this cleanup runs however the
        // gesture ends.
        if (action == 1 || action == 3) {
            if (this.isGapless) {
                try {
                    // The seek back only happens when a position was recorded; -1 means none.
                    if (this.gapStartTime >= 0) {
                        this.playbackService.seek(this.gapStartTime, true);
                        showTimeMessage(false, 0);
                        this.uiHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                }
                // This reset runs even if the seek threw, so a stale position is never reused by
                // the next gesture.
                this.gapStartTime = -1;
                this.isGapless = false;
            }
            if (this.isTrackChangePending) {
                this.isTrackChangePending = false;
                showVolumeMessage(false, -1);
            }
            // Clearing these makes the next gesture start from zero rather than from this
            // gesture's last point.
            this.lastVolumeX = 0.0F;
            this.lastVolumeY = 0.0F;
        }
        return rslt;
    }

    @Override
    public void updateStatusBarColor(boolean hasVisualization) {
        // Acts only on the stock interface, and only with a visualization or in the network
        // browser; otherwise the panel keeps its current visibility.
        if (AndroidUtils.isStockInterface() && (hasVisualization || isNetworkBrowserActivity())) {
            if (this.lyricsPanel != null) {
                // In the network browser, the panel and the extra-info view are sized to the
                // status bar height; elsewhere the panel is hidden (GONE).
                if (isNetworkBrowserActivity()) {
                    ViewGroup.LayoutParams params = this.lyricsPanel.getLayoutParams();
                    params.height = this.statusBarHeight;
                    this.lyricsPanel.setLayoutParams(params);
                    this.lyricsPanel.setVisibility(0);
                    if (this.extraInfoView != null) {
                        ViewGroup.LayoutParams params2 = this.extraInfoView.getLayoutParams();
                        params2.height = this.statusBarHeight;
                        this.extraInfoView.setLayoutParams(params2);
                        return;
                    }
                    return;
                }
                this.lyricsPanel.setVisibility(8);
            }
        }
    }

    @Override
    public void updateNavigationBar(boolean hasVisualization) {
        // -1 stands for a missing navbar_check view, which then passes the nonzero-padding check
        // below.
        int rh = -1;
        if (AndroidUtils.isStockInterface() && (hasVisualization || isAdLoaded())) {
            View tempView = findViewById(R.id.navbar_check);
            if (tempView != null) {
                rh = tempView.getPaddingBottom();
            }
            // Orientation 2 is landscape; there the divider is updated only when backgroundView2
            // already has bottom padding.
            if (getOrientation() != 2 || this.backgroundView2.getPaddingBottom() != 0) {
                if (rh != 0 || this.backgroundView2.getPaddingBottom() != 0) {
                    if (this.bottomDivider != null) {
                        // With an ad loaded the divider is shown at height downY; otherwise it is
                        // hidden.
                        if (isAdLoaded()) {
                            ViewGroup.LayoutParams params = this.bottomDivider.getLayoutParams();
                            params.height = this.downY;
                            this.bottomDivider.setLayoutParams(params);
                            this.bottomDivider.setVisibility(0);
                            return;
                        }
                        this.bottomDivider.setVisibility(8);
                    }
                }
            }
        }
    }

    public final void updateSpeedIndicators(int availableBackground, int availableIcon, int playingIcon) {
        TextView newSpeedTextView = (TextView) findViewById(R.id.fastSpeedText);
        TextView oldSpeedTextView = (TextView) findViewById(R.id.slowSpeedText);
        // A button is selected only when its icon is the selected variant.
        if (availableBackground == R.drawable.slowspeed_none_selected) {
            this.slowSpeedButton.setSelected(true);
        } else {
            this.slowSpeedButton.setSelected(false);
        }
        if (playingIcon == R.drawable.fastspeed_none_selected) {
            this.fastSpeedButton.setSelected(true);
        } else {
            this.fastSpeedButton.setSelected(false);
        }
        // The percent label shows only for the none icons; otherwise it is made INVISIBLE, which
        // keeps its space in the layout.
        if (playingIcon == R.drawable.fastspeed_none_normal || playingIcon == R.drawable.fastspeed_none_selected) {
            if (newSpeedTextView != null) {
                newSpeedTextView.setVisibility(0);
                // Integer.valueOf normalises the stored text: "120" gives "120%" and "080" gives
                // "80%", while a non-numeric option throws.
                newSpeedTextView.setText(Integer.valueOf(this.fastSpeedOption) + "%");
            }
        } else if (newSpeedTextView != null) {
            newSpeedTextView.setVisibility(4);
        }
        if (availableBackground == R.drawable.slowspeed_none_normal || availableBackground == R.drawable.slowspeed_none_selected) {
            if (oldSpeedTextView != null) {
                oldSpeedTextView.setVisibility(0);
                oldSpeedTextView.setText(Integer.valueOf(this.slowSpeedOption) + "%");
                return;
            }
            return;
        } else if (oldSpeedTextView != null) {
            oldSpeedTextView.setVisibility(4);
            return;
        } else {
            return;
        }
    }

    public final void updateSpeedButtons() {
        // The arguments are the slow, default and fast icons, in that order; the default level is
        // never active.
        updateSpeedIndicators(getSpeedIconResource(this.slowSpeedOption, this.slowSpeedActive), getSpeedIconResource(this.defaultLevelText, false), getSpeedIconResource(this.fastSpeedOption, this.fastSpeedActive));
    }

    public final void handleMediaSearchIntent(Intent intent) {
        // Only MEDIA_PLAY_FROM_SEARCH is handled; a null intent or action is ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
            // The extras are stored before the query handler runs, and the handler reads them from
            // this field.
            this.pendingVoiceSearchExtras = intent.getExtras();
            handleVoiceSearchQuery();
        }
    }

    public final void updateProgress(boolean isFF) {
        try {
            int volume = getVolumePercent();
            // The volume bar is not updated while the equalizer is shown, and the balance bar is
            // not updated while info is shown.
            if (!this.isEqualizerShown) {
                this.volumeSeekBar.setProgress(volume);
            }
            if (!this.isInfoShown) {
                ProgressBar balanceSeekBar = this.balanceSeekBar;
                if (balanceSeekBar != null) {
                    balanceSeekBar.setProgress(volume);
                }
            }
            // The on-screen message needs isFF and neither panel showing.
            if (!this.isEqualizerShown && !this.isInfoShown && isFF) {
                showVolumeMessage(true, volume);
            }
        } catch (Exception ex) {
        }
    }

    public final void initGestureDetectors() {
        // Both detectors must exist before handleTouch runs, since it uses them without a null
        // check.
        this.gestureDetector2 = new GestureDetector(this, this);
        this.multiTouchListener = new MultiTouchListener() {
            @Override
            public void onThreeFingerDoubleTap(MotionEvent event, int masked) {
                Logger.log("MT: onThreeFinger Double Tap");
                MediaPlaybackActivity.handleThreeFingerDoubleTap(MediaPlaybackActivity.this);
            }

            @Override
            public void onTwoFingerDoubleTap(MotionEvent event, int masked) {
                Logger.log("MT: onTwoFinger Double Tap");
                boolean handled = false;
                // Shows the progress view only for a positive view id while shuffling; every other
                // case updates the visualization.
                if (MediaPlaybackActivity.getTouchedViewId(MediaPlaybackActivity.this, event) > 0 && MediaPlaybackActivity.isShufflingState(MediaPlaybackActivity.this)) {
                    MediaPlaybackActivity.setProgressVisible(MediaPlaybackActivity.this, true);
                    handled = true;
                }
                if (!handled) {
                    MediaPlaybackActivity.updateVisualization(MediaPlaybackActivity.this);
                }
            }
        };
    }

    public final void setLyricsVisible(boolean visible, boolean useAnim) {
        try {
            // Acts only on a change of state, so repeated calls do not restart the fade.
            if ((visible && this.lyricTextView.getVisibility() != 0) || (!visible && this.lyricTextView.getVisibility() == 0)) {
                if (visible) {
                    this.lyricTextView.setVisibility(0);
                    this.lyricsScrollView.setVisibility(0);
                    if (useAnim) {
                        this.lyricTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_medium));
                        return;
                    }
                    return;
                }
                if (useAnim) {
                    this.lyricTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                }
                // INVISIBLE, not GONE, keeps the lyrics area's layout space, while the info button
                // is removed (GONE).
                this.lyricTextView.setVisibility(4);
                this.lyricsScrollView.setVisibility(4);
                if (this.infoButton != null) {
                    this.infoButton.setVisibility(8);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void loadLyrics() {
        if (this.playbackService != null) {
            setLyricsVisible(true, true);
            try {
                String lyricsString;
                byte[] lyricsBuffer = this.playbackService.getEmbeddedLyrics();
                // Embedded lyrics take priority; for a remote path without them no lyrics file is
                // looked up, and the no-lyrics text is shown.
                if (lyricsBuffer != null || !FileUtils.isNetworkPath(this.playbackService.getFilePath())) {
                    if (lyricsBuffer == null) {
                        lyricsBuffer = MediaActions.loadLyricsFile(this.playbackService.getFilePath());
                    }
                    if (lyricsBuffer != null) {
                        lyricsString = TextHelper.decodeWithFallback(lyricsBuffer, this.characterSet, false);
                    } else {
                        lyricsString = "";
                    }
                    // Covers both a missing lyrics file and a buffer that decodes to nothing.
                    if (TextUtils.isEmpty(lyricsString)) {
                        this.lyricTextView.setText(getString(R.string.no_lyrics));
                        if (this.infoButton != null) {
                            this.infoButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    // The stored size plus 10; the default of 3 gives 13, and
                    // TextView.setTextSize(float) takes sp.
                    this.lyricTextView.setTextSize((float) (this.prefs.getInt("LyricFontSize", this.lyricFontSizeDefault) + 10));
                    // CRLF is replaced before a lone CR, so "a\r\nb" becomes one line break, not
                    // two.
                    this.lyricTextView.setText(lyricsString.replace("\r\n", "\n").replace("\r", "\n"));
                    if (this.infoButton != null) {
                        this.infoButton.setVisibility(8);
                        return;
                    }
                    return;
                }
                this.lyricTextView.setText(getString(R.string.no_lyrics));
                if (this.infoButton != null) {
                    this.infoButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final void updateMuteState(boolean isTS, boolean isSame) {
        this.muteButton.setSelected(this.muted);
        if (this.muteButton2 != null) {
            this.muteButton2.setSelected(this.muted);
        }
        // mute_on is announced only when isTS is true, and mute_off only when isSame is true.
        if (this.muted) {
            if (isTS) {
                showMessage(R.string.mute_on);
            }
        } else if (isSame) {
            showMessage(R.string.mute_off);
        }
    }

    public final void setMuted(boolean muted) {
        // The option takes 1 for muted and 0 for unmuted.
        setAudioOption("mute", muted ? 1 : 0);
    }

    // Steps the first marker back by 300 ms; once both markers are set, clears them instead.
    public final void seekBackward() {
        if (this.playbackService != null) {
            try {
                long tot = this.playbackService.getAbRepeatStart();
                long cur = this.playbackService.getAbRepeatEnd();
                // With no markers, A goes 300 ms before the playhead, floored at 0; a playhead at
                // 200 ms gives A = 0.
                if (tot <= 0 && cur <= 0) {
                    long mil = this.playbackService.getPosition();
                    this.playbackService.setAbRepeatStart(Math.max(0L, mil - 300L));
                    updateAbMarkers();
                } else if (tot <= 0 || cur > 0) {
                    this.playbackService.clearAbRepeat();
                    this.playbackService.setAbRepeatStart(0L);
                    this.playbackService.setAbRepeatEnd(0L);
                    updateAbMarkers();
                } else {
                    long mil2 = this.playbackService.getPosition();
                    long tmpCur = Math.max(0L, mil2 - 300L);
                    // A position at or before A moves A earlier instead, so B never lands on or
                    // before A.
                    if (tmpCur <= tot) {
                        this.playbackService.setAbRepeatStart(tmpCur);
                        updateAbMarkers();
                    } else {
                        // For example, A = 10000 and the playhead at 15300 give B = 15000, and
                        // playback then jumps back to A so the loop starts at once.
                        this.playbackService.setAbRepeatEnd(tmpCur);
                        this.playbackService.seek(tot, false);
                        updateAbMarkers();
                    }
                }
            } catch (Exception e) {
            }
        }

    }

}
