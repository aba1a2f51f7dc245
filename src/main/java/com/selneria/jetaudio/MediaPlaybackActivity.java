package com.selneria.jetaudio;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudio.ui_component.blurview.BlurView;
import com.selneria.jetaudioplut.R;
import unnamed.DisplayHelper;
import unnamed.FeatureFlags;
import unnamed.LicenseChecker;
import unnamed.Logger;
import unnamed.MultiTouchListener;
import unnamed.VisualizerRenderer;

/**
 * Main audio playback screen.
 */
public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener, View.OnLongClickListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, DialogInterface.OnDismissListener,
        SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener {
    public static int sDisplayWidth;
    public static int sDisplayHeight;
    public View trackInfoArea;
    public View controllerArea;
    public View seekArea;
    public View optionArea;
    public BlurView topBlurView;
    public BlurView bottomBlurView;
    public ImageView albumArtView;
    public ImageView backgroundView;
    public RepeatingImageButton prevButton;
    public TextView titleView;
    public RepeatingImageButton nextButton;
    public TextView artistView;
    public RepeatingImageButton rewButton;
    public TextView albumView;
    public RepeatingImageButton ffButton;
    public TextView currentTimeView;
    public ImageButton playPauseButton;
    public TextView totalTimeView;
    public ImageButton shuffleButton;
    public TextView trackNumberView;
    public ImageButton repeatButton;
    public TextView infoView;
    public ImageButton playlistButton;
    public ImageView favoriteIcon;
    public long lastClickTime;
    public ImageButton equalizerButton;
    public boolean longPressed;
    public ImageButton menuButton;
    public ImageButton favoriteButton;
    public ImageButton lyricsButton;
    public ImageButton visualizerButton;
    public ProgressBar loadingProgress;
    public ImageButton timerButton;
    public Slider progressSlider;
    public ImageButton speedButton;
    public View visualizerArea;
    public ImageButton abRepeatButton;
    public View lyricsArea;
    public ImageButton volumeButton;
    public View overlayView;
    public MediaActions.ServiceToken serviceToken;
    public View dimView;
    public SharedPreferences.Editor prefsEditor;
    public GestureDetector gestureDetector;
    public MultiTouchListener multiTouchListener;
    public Animation fadeInAnimation;
    public ImageButton backButton;
    public Animation fadeOutAnimation;
    public ImageButton moreButton;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public AudioManager audioManager;
    public ImageButton queueButton;
    public ImageButton infoButton;
    public TextView lyricsView;
    public ImageButton shareButton;
    public ScrollView lyricsScrollView;
    public ImageButton closeLyricsButton;
    public TextView countView;
    public JViewFlipper viewFlipper;
    public SeekBar seekBar;
    public SeekBar volumeSeekBar;
    public SeekBar speedSeekBar;
    public View mainLayout;
    public View topBar;
    public View bottomBar;
    public View albumArtArea;
    public boolean paused = false;
    public boolean stopped = false;
    public boolean firstResume = true;
    public boolean receiversRegistered = false;
    public boolean landscape = false;
    public boolean fullScreen = false;
    public boolean showControls = true;
    public boolean pendingRefresh = false;
    public boolean lyricsShown = false;
    public boolean infoShown = false;
    public float touchStartX = 0.0F;
    public float touchStartY = 0.0F;
    public float touchLastX = 0.0F;
    public float touchLastY = 0.0F;
    public boolean swipeHandled = false;
    public boolean longPressHandled = false;
    public boolean gesturesEnabled = true;
    public int swipeDirection = 0;
    public boolean volumePanelShown = false;
    public boolean speedPanelShown = false;
    public int lyricsFontSize = 3;
    public int lyricsAlignment = 0;
    public Dialog currentDialog = null;
    public int dialogType = 0;
    public Bitmap albumArtBitmap = null;
    public Bitmap blurredBitmap = null;
    public String albumArtPath = null;
    public int albumArtId = 0;
    public String blurAmount = "120";
    public String dimAmount = "80";
    public String saturationAmount = "100";
    public int colorTheme = 0;
    /**
     * These handle drag start and end on the progress slider. While a drag is active, the periodic
     * refresh (message 1) is stopped so it cannot move the thumb under the finger.
     */
    public Slider.OnSliderTouchListener sliderTouchListener = new Slider.OnSliderTouchListener() {
        @Override
        public void onStartTrackingTouch(Slider slider) {
            MediaPlaybackActivity.setSeekingTouchState(MediaPlaybackActivity.this, true);
            MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this).removeMessages(1);
            // Label behavior 0 is the floating label, so the value bubble shows during the drag.
            MediaPlaybackActivity.getProgressSlider(MediaPlaybackActivity.this).setLabelBehavior(0);
        }

        @Override
        public void onStopTrackingTouch(Slider slider) {
            try {
                // The slider value is read as parts per thousand of getPlaybackPosition, computed
                // in float and then truncated toward zero. For example, 240000 at a value of 500
                // gives 120000.
                long pos = (long) (MediaPlaybackActivity.getPlaybackPosition(MediaPlaybackActivity.this)
                        * slider.getValue() / 1000.0F);
                Logger.log("SEEK: stop: " + MediaPlaybackActivity.getLastSeekTime(MediaPlaybackActivity.this)
                        + ", pos: " + pos);
                MediaPlaybackService service = MediaPlaybackActivity.this.playbackService;
                // A null service or a negative result skips the seek, but the reset below still
                // runs.
                if (service != null && pos >= 0L) {
                    service.seek(pos, true);
                }
            } catch (Exception e) {}
            // This reset runs even when the seek threw. -1 clears the pending seek target, the
            // touch flag and the last slider value are cleared, and message 1 restarts the
            // periodic refresh that was removed at drag start.
            MediaPlaybackActivity.setLastSeekTime(MediaPlaybackActivity.this, -1L);
            MediaPlaybackActivity.setSeekingTouchState(MediaPlaybackActivity.this, false);
            MediaPlaybackActivity.setLastSliderValue(MediaPlaybackActivity.this, 0);
            MediaPlaybackActivity.updateSeekState(MediaPlaybackActivity.this, false, 0L);
            MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this).sendEmptyMessage(1);
        }
    };
    /**
     * Only changes made by the user act here. Programmatic value updates are ignored.
     */
    public Slider.OnChangeListener sliderChangeListener = new Slider.OnChangeListener() {
        @Override
        public void onValueChange(Slider slider, float value, boolean fromUser) {
            if (fromUser) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                if (activity.playbackService != null) {
                    // Negative values are dropped before any seek target is stored.
                    if (value < 0.0F) {
                        return;
                    }
                    // This uses the same parts-per-thousand scaling as the drag-end seek.
                    MediaPlaybackActivity.setLastSeekTime(activity,
                            (long) (MediaPlaybackActivity.getPlaybackPosition(activity) * value / 1000.0F));
                    MediaPlaybackActivity.getCurrentPosition(MediaPlaybackActivity.this);
                    if (MediaPlaybackActivity.getVisualizationMode(MediaPlaybackActivity.this) == 0) {
                        MediaPlaybackActivity.setLastSliderValue(MediaPlaybackActivity.this, (int) value);
                    } else if (fromUser
                            && Math.abs(MediaPlaybackActivity.getVisualizationMode(MediaPlaybackActivity.this) - value) > 10.0F) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        MediaPlaybackActivity.updateSeekState(current, true, MediaPlaybackActivity.getLastSeekTime(current));
                    }
                    // Not dragging: seek right away and hide the label shortly after
                    if (!MediaPlaybackActivity.isSeekingTouchState(MediaPlaybackActivity.this)) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        current.playbackService.seek(MediaPlaybackActivity.getLastSeekTime(current), true);
                        // Label behavior 2 hides the value bubble. Message 3 hides the lyrics text
                        // view after 2000. Removing any queued message 3 first keeps a single
                        // pending hide, so every new change restarts the wait.
                        MediaPlaybackActivity.getProgressSlider(MediaPlaybackActivity.this).setLabelBehavior(2);
                        MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this).removeMessages(3);
                        MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this)
                                .sendEmptyMessageDelayed(3, 2000L);
                        // Once the seek is sent, -1 marks that no seek target is pending.
                        MediaPlaybackActivity.setLastSeekTime(MediaPlaybackActivity.this, -1L);
                    }
                }
            }
        }
    };
    /**
     * This is the same seek handling for the plain SeekBar, using long integer math instead of
     * float.
     */
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public int lastProgress = 0;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                if (activity.playbackService != null) {
                    if (progress < 0) {
                        return;
                    }
                    MediaPlaybackActivity.setLastSeekTime(activity,
                            MediaPlaybackActivity.getPlaybackPosition(activity) * progress / 1000L);
                    MediaPlaybackActivity.getCurrentPosition(MediaPlaybackActivity.this);
                    int previous = lastProgress;
                    // 0 means no baseline has been recorded for this drag, so the first change
                    // only stores one. A drag that begins at progress 0 therefore records its
                    // baseline on the next change.
                    if (previous == 0) {
                        lastProgress = progress;
                    } else if (fromUser && Math.abs(previous - progress) > 10) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        MediaPlaybackActivity.updateSeekState(current, true, MediaPlaybackActivity.getLastSeekTime(current));
                    }
                    if (!MediaPlaybackActivity.isSeekingTouchState(MediaPlaybackActivity.this)) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        current.playbackService.seek(MediaPlaybackActivity.getLastSeekTime(current), true);
                        MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this).removeMessages(3);
                        MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this)
                                .sendEmptyMessageDelayed(3, 2000L);
                        MediaPlaybackActivity.setLastSeekTime(MediaPlaybackActivity.this, -1L);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            MediaPlaybackActivity.setSeekingTouchState(MediaPlaybackActivity.this, true);
            // The periodic refresh is stopped so it does not fight the finger during the drag.
            MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this).removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            try {
                // The final target comes from the progress at release, not from the last stored
                // seek time.
                long pos = MediaPlaybackActivity.getPlaybackPosition(MediaPlaybackActivity.this) * bar.getProgress() / 1000L;
                MediaPlaybackService service = MediaPlaybackActivity.this.playbackService;
                if (service != null && pos >= 0L) {
                    service.seek(pos, true);
                }
            } catch (Exception e) {}
            MediaPlaybackActivity.setLastSeekTime(MediaPlaybackActivity.this, -1L);
            MediaPlaybackActivity.setSeekingTouchState(MediaPlaybackActivity.this, false);
            // Clearing the baseline makes the next drag record a fresh one.
            lastProgress = 0;
            MediaPlaybackActivity.updateSeekState(MediaPlaybackActivity.this, false, 0L);
            MediaPlaybackActivity.getVisualizationHandler(MediaPlaybackActivity.this).sendEmptyMessage(1);
        }
    };
    public boolean scanning = false;
    /**
     * The stop listeners pass a fixed -1 count and -10000 hold time instead of the button's own
     * values.
     */
    public RepeatingImageButton.RepeatListener backwardStopListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View view, long howlong, int repcnt) {
            MediaPlaybackActivity.scanBackward(MediaPlaybackActivity.this, -1, -10000L);
        }
    };
    public RepeatingImageButton.RepeatListener forwardStopListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View view, long howlong, int repcnt) {
            MediaPlaybackActivity.scanForward(MediaPlaybackActivity.this, -1, -10000L);
        }
    };
    /**
     * The repeat listeners forward the button's repeat count and hold time, so scanning can depend
     * on how long the button is held.
     */
    public RepeatingImageButton.RepeatListener backwardRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View view, long howlong, int repcnt) {
            MediaPlaybackActivity.scanBackward(MediaPlaybackActivity.this, repcnt, howlong);
        }
    };
    public RepeatingImageButton.RepeatListener forwardRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View view, long howlong, int repcnt) {
            MediaPlaybackActivity.scanForward(MediaPlaybackActivity.this, repcnt, howlong);
        }
    };
    public int lastOrientation = -1;
    /**
     * Binds the playback service, then either shows the player or closes the screen when there is
     * nothing to play.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service's in-process LocalBinder. A binder of any other type
            // throws ClassCastException here.
            MediaPlaybackService.LocalBinder localBinder = (MediaPlaybackService.LocalBinder) binder;
            MediaPlaybackActivity.this.playbackService = localBinder.getService();
            Activity_Base base = MediaPlaybackActivity.this;
            MediaPlaybackService service = base.playbackService;
            if (service != null) {
                // A failed client registration is printed and ignored, and setup continues.
                try {
                    service.registerClient(base.serviceListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Visualizer state exists only after it was set up. Now that the service is bound, it
            // is reconfigured with the stored option for the current style.
            if (MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this) != null) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                int option = MediaActions.getLatency(activity.preferences,
                        MediaPlaybackActivity.getVisualizationStyle(activity));
                MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this)
                        .configure(MediaPlaybackActivity.getVisualizationTarget(MediaPlaybackActivity.this), option);
                MediaPlaybackActivity.refreshVisualization(MediaPlaybackActivity.this);
            }
            MediaPlaybackActivity.onServiceReady(MediaPlaybackActivity.this);
            MediaPlaybackActivity.refreshButtons(MediaPlaybackActivity.this);
            // Any playing, paused, current or pending item keeps the screen. Panels become visible
            // (0 is VISIBLE) and the method returns before the finish path. An exception in these
            // checks falls through to the finish path.
            try {
                if (MediaPlaybackActivity.this.playbackService.isPlaying()
                        || MediaPlaybackActivity.this.playbackService.isPaused()
                        || MediaPlaybackActivity.this.playbackService.getCurrentItem() != null
                        || MediaPlaybackActivity.hasPendingPlayback(MediaPlaybackActivity.this)) {
                    MediaPlaybackActivity.getMainPanel(MediaPlaybackActivity.this).setVisibility(0);
                    MediaPlaybackActivity.getControlPanel(MediaPlaybackActivity.this).setVisibility(0);
                    MediaPlaybackActivity.setControlsVisible(MediaPlaybackActivity.this, true);
                    MediaPlaybackActivity.updateFavorite(MediaPlaybackActivity.this);
                    return;
                }
            } catch (Exception e) {}
            // Nothing to play: go back to the browser unless opened for a file
            if (!MediaPlaybackActivity.hasPendingPlayback(MediaPlaybackActivity.this)) {
                // When opened with a data URI, the screen finishes without starting the browser.
                if (MediaPlaybackActivity.this.getIntent().getData() == null) {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(268435456);
                    intent.setClass(MediaPlaybackActivity.this, MusicBrowserActivity.class);
                    MediaPlaybackActivity.this.startActivity(intent);
                }
                MediaPlaybackActivity.this.finish();
                Logger.log("FILE: Finish (onServiceConnected) - no music playing");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Activity_Base base = MediaPlaybackActivity.this;
            // The service is nulled before finishing, so callbacks that check for null skip it.
            base.playbackService = null;
            base.finish();
        }
    };
    public BroadcastReceiver gapCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.selneria.jetaudioplut.gapCount")) {
                // This is -1 when the extra is absent. The value is stored in startTimeNew.
                long remaining = intent.getLongExtra("remaining_time", -1L);
                MediaPlaybackActivity.setGaplessRemainingTime(MediaPlaybackActivity.this, remaining);
                Logger.log("GAPLESS: " + remaining + " msec remaining");
            }
        }
    };
    public int lastWidth = 0;
    public int lastHeight = 0;
    public long lastPosition = -1L;
    public long startTimeNew = -1L;
    public boolean positionDirty = false;
    public long lastSeekTime = 0L;
    public boolean refreshScheduled = false;
    /**
     * This handler is created while the activity is constructed on the main thread. The
     * no-argument Handler binds to that looper, so every case runs on the UI thread.
     */
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            switch (what) {
                case 1:
                    // Refresh the position display and schedule the next refresh
                    long delay = MediaPlaybackActivity.getCurrentPosition(MediaPlaybackActivity.this);
                    MediaPlaybackActivity.seekTo(MediaPlaybackActivity.this, delay);
                    break;
                case 2:
                    // arg1 carries the flag as zero or nonzero.
                    boolean enabled = message.arg1 != 0;
                    MediaPlaybackActivity.callUpdateLayout(MediaPlaybackActivity.this, enabled);
                    // The order is fixed: the layout update runs, then the layout-changing flag is
                    // cleared, then any refresh queued meanwhile runs.
                    MediaPlaybackActivity.setLayoutChanging(MediaPlaybackActivity.this, false);
                    if (MediaPlaybackActivity.isPendingRefresh(MediaPlaybackActivity.this)) {
                        MediaPlaybackActivity.performPendingRefresh(MediaPlaybackActivity.this);
                    }
                    // Display helper errors are swallowed so they cannot stop message handling.
                    try {
                        DisplayHelper.refresh(MediaPlaybackActivity.this, null);
                        if (DisplayHelper.isActive()) {
                            MediaPlaybackActivity.applyDisplayState(MediaPlaybackActivity.this);
                        }
                    } catch (Exception e) {}
                    break;
                case 3:
                    if (MediaPlaybackActivity.getLyricsTextView(MediaPlaybackActivity.this) != null) {
                        // 4 is INVISIBLE, so the view is hidden but still takes layout space.
                        MediaPlaybackActivity.getLyricsTextView(MediaPlaybackActivity.this).setVisibility(4);
                    }
                    break;
                case 10:
                    MediaPlaybackActivity.refreshPlaybackOptions(MediaPlaybackActivity.this);
                    MediaPlaybackActivity.refreshButtons(MediaPlaybackActivity.this);
                    break;
                case 20:
                    try {
                        Logger.log("VIS: auto-change timer triggered");
                        MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                        // The speed option is set to 0 when not playing and to 2 when playing.
                        // Errors are ignored.
                        MediaPlaybackActivity.setSpeedOption(activity,
                                !MediaPlaybackActivity.isPlayingState(activity) ? 0 : 2, false);
                    } catch (Exception e) {}
                    break;
                case 21:
                    try {
                        // This applies only when both the feature unlock and the license check
                        // fail.
                        if (!FeatureFlags.isUnlocked() && !LicenseChecker.isLicensed()) {
                            if (MediaPlaybackActivity.isPlayingState(MediaPlaybackActivity.this)) {
                                String text = String.format(MediaPlaybackActivity.this.getResources()
                                        .getString(R.string.inapp_msg_not_purchased),
                                        MediaPlaybackActivity.this.getResources()
                                        .getString(R.string.visualization));
                                // 1 is Toast.LENGTH_LONG.
                                Toast.makeText(MediaPlaybackActivity.this, text, 1).show();
                                MediaPlaybackActivity.setVisualizationEnabled(MediaPlaybackActivity.this, false);
                                // This break leaves the switch, so the timeout below is not
                                // started while playing.
                                break;
                            }
                            if (MediaPlaybackActivity.shouldLimitVisualization(MediaPlaybackActivity.this)) {
                                // The timeout starts only when not playing and the limit applies.
                                MediaPlaybackActivity.startVisualizationTimeout(MediaPlaybackActivity.this, 30);
                            }
                        }
                    } catch (Exception e) {}
                    break;
                case 22:
                    try {
                        // This is a delayed hide, and it is skipped when the panel is already
                        // hidden.
                        if (MediaPlaybackActivity.isFirstPanelVisible(MediaPlaybackActivity.this)) {
                            MediaPlaybackActivity.showFirstPanel(MediaPlaybackActivity.this, false, true);
                        }
                    } catch (Exception e) {}
                    break;
                case 23:
                    try {
                        if (MediaPlaybackActivity.isSecondPanelVisible(MediaPlaybackActivity.this)) {
                            MediaPlaybackActivity.showSecondPanel(MediaPlaybackActivity.this, false, true);
                        }
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Service broadcasts are matched by exact action string. Actions not listed here have no
     * effect.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                // All five conditions must hold for a track change to switch the speed option to
                // 2.
                if (FeatureFlags.isVisualizationSupported()
                        && !MediaPlaybackActivity.isPlaybackActiveState(MediaPlaybackActivity.this)
                        && MediaPlaybackActivity.getVisualizationChangeDirection(MediaPlaybackActivity.this) == 0
                        && MediaPlaybackActivity.isPlayingState(MediaPlaybackActivity.this)
                        && MediaPlaybackActivity.getVisualizationChangeMode(MediaPlaybackActivity.this) == 1) {
                    Logger.log("VIS: change_by_track: no_update: "
                            + MediaPlaybackActivity.isPlaybackActiveState(MediaPlaybackActivity.this)
                            + ", dir: " + MediaPlaybackActivity.getVisualizationChangeDirection(MediaPlaybackActivity.this));
                    MediaPlaybackActivity.setSpeedOption(MediaPlaybackActivity.this, 2, false);
                }
                // Track info refreshes only while not in the active state. The steps after this
                // block run on every track change.
                if (!MediaPlaybackActivity.isPlaybackActiveState(MediaPlaybackActivity.this)) {
                    Logger.log("FILE: call updateTrackInfo in META_CHANGED");
                    boolean forceUpdateBackground = intent.getBooleanExtra("forceUpdateBackground", false);
                    MediaPlaybackActivity.updateTrackInfo(MediaPlaybackActivity.this, true, forceUpdateBackground);
                }
                MediaPlaybackActivity.seekTo(MediaPlaybackActivity.this, 10L);
                MediaPlaybackActivity.setSkipTrackUpdate(MediaPlaybackActivity.this, false);
                MediaPlaybackActivity.setControlsVisible(MediaPlaybackActivity.this, true);
                MediaPlaybackActivity.updateFavorite(MediaPlaybackActivity.this);
            } else if (action.equals("com.selneria.jetaudioplut.playstatechanged")) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                MediaPlaybackService service = activity.playbackService;
                // A null service skips the state update, but the controls are still shown.
                if (service != null) {
                    MediaPlaybackActivity.onPlayStateChanged(activity, service.getPlaybackState());
                }
                MediaPlaybackActivity.setControlsVisible(MediaPlaybackActivity.this, true);
                if (FeatureFlags.isVisualizationSupported()) {
                    MediaPlaybackActivity.refreshVisualization(MediaPlaybackActivity.this);
                    MediaPlaybackActivity.setSpeedOption(MediaPlaybackActivity.this, 0, false);
                }
            } else if (action.equals("com.selneria.jetaudioplut.queuechanged")) {
                MediaPlaybackActivity.updateTrackInfo(MediaPlaybackActivity.this, false, false);
            } else if (action.equals("com.selneria.jetaudioplut.repeatabchanged")) {
                MediaPlaybackActivity.updateFavorite(MediaPlaybackActivity.this);
            } else {
                action.equals("com.selneria.jetaudioplut.timerChanged");
            }
        }
    };
    public BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only react to music stream volume changes
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")
                    && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == 3) {
                // Stream type 3 is STREAM_MUSIC. A missing extra defaults to -1 and is ignored.
                MediaPlaybackActivity.updateVolume(MediaPlaybackActivity.this, true);
            }
        }
    };
    public int lastVolume = -1;
    public float downX = 0.0F;
    public float downY = 0.0F;
    public BroadcastReceiver audioRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The route is -1 when the extra is absent, and it is only logged.
            Logger.log("VIS: audioroute: " + intent.getIntExtra("cur_audio_route", -1));
            // A route change reconfigures the visualizer with the same option used on bind.
            // Nothing happens when no visualizer state exists.
            if (MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this) != null) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                int option = MediaActions.getLatency(activity.preferences,
                        MediaPlaybackActivity.getVisualizationStyle(activity));
                MediaPlaybackActivity.getVisualizationHandlerState(MediaPlaybackActivity.this)
                        .configure(MediaPlaybackActivity.getVisualizationTarget(MediaPlaybackActivity.this), option);
            }
        }
    };
    public boolean visualizerStarted = false;
    public int visualizerIndex = 0;
    public boolean visualizerPaused = false;
    public boolean visualizerAutoStart = true;
    public boolean visualizerFullScreen = false;
    public boolean visualizerShowInfo = true;
    public int visualizerWidth = 0;
    public int visualizerHeight = 0;
    public int visualizerRotation = 0;
    public TextureView visualizerTextureView = null;
    public VisualizerRenderer visualizer = null;
    public boolean stateRestored = false;
    public Bundle savedState = null;

    /**
     * Stores the gapless remaining time in startTimeNew and returns it unchanged.
     */
    public static long setGaplessRemainingTime(MediaPlaybackActivity activity, long remaining) {
        activity.startTimeNew = remaining;
        return remaining;
    }

    public static void callUpdateLayout(MediaPlaybackActivity activity, boolean enabled) {
        activity.updateLayout(enabled);
    }

    public static void callRefreshScreen(MediaPlaybackActivity activity) {
        activity.refreshScreen();
    }

    public static boolean isPendingRefresh(MediaPlaybackActivity activity) {
        return activity.pendingRefresh;
    }
}
