/*
 * Runs the now-playing screen. onStart binds MediaPlaybackService and registers receivers for
 * track, play-state, queue, A-B and volume changes. onServiceConnected then fills the track text
 * and art and starts the loops kept on uiHandler, whose message codes (1 progress, 10 toolbar
 * icons, 20 to 23 visualization and auto-hide timers) partly re-post themselves. Touches pass
 * through handleTouch to a MultiTouchListener and a GestureDetector, whose callbacks seek, change
 * volume, skip tracks or toggle panels. Settings are read in onCreate, written by the dialogs
 * through the shared prefsEditor, and re-read in handlePreferenceChange.
 */
package com.selneria.jetaudio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JOutlineTextView;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudio.ui_component.blurview.BlurView;
import com.selneria.jetaudio.ui_component.roundedimageview.JRoundedImageView;
import com.selneria.jetaudio.utils.TimerAlarm.JTimerTaskDialog;
import com.selneria.jetaudio.visualization.JVisStartDialog;
import com.selneria.jetaudio.webserver.JWebServerService;
import com.selneria.jetaudioplut.R;
import unnamed.AccentColors;
import unnamed.ImageLoader;
import unnamed.AlbumArtLoader;
import unnamed.AndroidUtils;
import unnamed.AppFlags;
import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.BitmapBackground;
import unnamed.BitmapColors;
import unnamed.BitmapCompressor;
import unnamed.ColorPalette;
import unnamed.ColorUtils2;
import unnamed.DisplayHelper;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.ItemMenu;
import unnamed.LicenseChecker;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MenuActionItem;
import unnamed.MultiTouchListener;
import unnamed.OptionsDialog;
import unnamed.PermissionUtils;
import unnamed.PlaylistTask;
import unnamed.PlaylistUtils;
import unnamed.RoundedBitmapDrawable;
import unnamed.SeekBarDialog;
import unnamed.SizeFormatter;
import unnamed.SliderLabelFormatter;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.UpgradeDialog;
import unnamed.VisualizerPresets;
import unnamed.VisualizerRenderer;
import unnamed.WindowFlags;

/**
 * Main audio playback screen.
 */
public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener, View.OnLongClickListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, DialogInterface.OnDismissListener,
        SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener,
        Animation.AnimationListener {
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
    public TextView titleView;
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
    public View dimView;
    /**
     * Assigned once in onCreate from prefs.edit() and shared by the dialogs, button handlers and
     * visualization code. Each of them commits right after putting a value. Any use before
     * onCreate reaches that assignment sees null.
     */
    public SharedPreferences.Editor prefsEditor;
    public GestureDetector gestureDetector;
    public MultiTouchListener multiTouchListener;
    public Animation slideLeftOutAnimation;
    public ImageButton backButton;
    public Animation slideRightOutAnimation;
    public ImageButton moreButton;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public AudioManager audioManager;
    public ImageButton queueButton;
    public ImageButton lyricsSearchButton;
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
    /**
     * Guards registerReceivers and unregisterReceivers so that statusReceiver and volumeReceiver
     * are registered at most once between onStart and onStop. Both methods check the flag and then
     * flip it.
     */
    public boolean receiversRegistered = false;
    public boolean landscape = false;
    public boolean fullScreen = false;
    public boolean showControls = true;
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
     * Drives the Material slider form of the progress control. While a finger is down the periodic
     * progress tick is stopped, so the thumb is not pulled back to the playing position, and on
     * release a single seek is sent.
     */
    public Slider.OnSliderTouchListener sliderTouchListener = new Slider.OnSliderTouchListener() {
        @Override
        public void onStartTrackingTouch(Slider slider) {
            // seeking also makes scheduleDelayedUpdate refuse to queue message 1 until
            // onStopTrackingTouch clears it.
            MediaPlaybackActivity.this.seeking = true;
            MediaPlaybackActivity.this.uiHandler.removeMessages(1);
            // Label behavior 0 is the slider's floating label. The label formatter set in
            // initViews2 fills it with pendingSeekPosition as a time, not with the raw 0..1000
            // value.
            MediaPlaybackActivity.this.progressSlider.setLabelBehavior(0);
        }

        @Override
        public void onStopTrackingTouch(Slider slider) {
            try {
                // The slider runs 0..1000 (set in initViews2), so its value is a per-mille share
                // of the track. With durationMs 240000 and value 250.0, pos is 240000*250/1000 =
                // 60000 ms. The product is taken in float.
                long pos = (long) (MediaPlaybackActivity.this.durationMs
                        * slider.getValue() / 1000.0F);
                Logger.log("SEEK: stop: " + MediaPlaybackActivity.this.pendingSeekPosition
                        + ", pos: " + pos);
                MediaPlaybackService service = MediaPlaybackActivity.this.playbackService;
                // A missing service or a negative position skips the seek. Any exception from the
                // service is swallowed, so the tracking state below is always reset.
                if (service != null && pos >= 0L) {
                    service.seek(pos, true);
                }
            } catch (Exception e) {}
            // Reset in this order so the next drag starts clean: no pending position, seeking off,
            // no recorded start value, info text hidden. An immediate message 1 then restarts the
            // progress loop that onStartTrackingTouch stopped.
            MediaPlaybackActivity.this.pendingSeekPosition = -1L;
            MediaPlaybackActivity.this.seeking = false;
            MediaPlaybackActivity.this.currentSeekPosition = 0;
            MediaPlaybackActivity.this.showTimeMessage(false, 0L);
            MediaPlaybackActivity.this.uiHandler.sendEmptyMessage(1);
        }
    };
    /**
     * Reacts only to user changes. The setValue calls from refreshProgress arrive with fromUser
     * false and are ignored, so the periodic refresh never feeds back into seeks.
     */
    public Slider.OnChangeListener sliderChangeListener = new Slider.OnChangeListener() {
        @Override
        public void onValueChange(Slider slider, float value, boolean fromUser) {
            if (fromUser) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                if (activity.playbackService != null) {
                    if (value < 0.0F) {
                        return;
                    }
                    // Stores the target time so that refreshProgress shows it instead of the
                    // service position. For example, a 180000 ms duration and value 500.0 give
                    // 90000 ms.
                    activity.pendingSeekPosition = (long) (activity.durationMs * value / 1000.0F);
                    MediaPlaybackActivity.this.refreshProgress();
                    // currentSeekPosition holds the value where this drag began. The time overlay
                    // appears only after the thumb has moved more than 10 units from it, one
                    // percent of the 0..1000 range, and never on the first change of a drag.
                    if (MediaPlaybackActivity.this.currentSeekPosition == 0) {
                        MediaPlaybackActivity.this.currentSeekPosition = (int) value;
                    } else if (fromUser
                            && Math.abs(MediaPlaybackActivity.this.currentSeekPosition - value) > 10.0F) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        current.showTimeMessage(true, current.pendingSeekPosition);
                    }
                    // Not dragging: seek right away and hide the label shortly after
                    if (!MediaPlaybackActivity.this.seeking) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        current.playbackService.seek(current.pendingSeekPosition, true);
                        MediaPlaybackActivity.this.progressSlider.setLabelBehavior(2);
                        MediaPlaybackActivity.this.uiHandler.removeMessages(3);
                        MediaPlaybackActivity.this.uiHandler
                                .sendEmptyMessageDelayed(3, 2000L);
                        // Clearing the pending position hands the display back to the service
                        // position on the next refresh.
                        MediaPlaybackActivity.this.pendingSeekPosition = -1L;
                    }
                }
            }
        }
    };
    /**
     * Same seek logic as the slider listeners, for layouts whose progress control is a SeekBar
     * (progressBar2, max 1000). lastProgress plays the role that currentSeekPosition plays for the
     * slider and is reset when tracking stops.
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
                    // Long arithmetic with the multiplication first, so precision is kept:
                    // durationMs 200000 and progress 333 give 200000*333/1000 = 66600 ms.
                    activity.pendingSeekPosition = activity.durationMs * progress / 1000L;
                    MediaPlaybackActivity.this.refreshProgress();
                    // The first change of a drag only records its progress. Later changes more
                    // than 10 of the 1000 steps away from it show the time overlay.
                    int previous = lastProgress;
                    if (previous == 0) {
                        lastProgress = progress;
                    } else if (fromUser && Math.abs(previous - progress) > 10) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        current.showTimeMessage(true, current.pendingSeekPosition);
                    }
                    // With no drag in progress (a tap on the bar or a D-pad step) the seek is sent
                    // at once, and message 3 hides the overlay 2 seconds later.
                    if (!MediaPlaybackActivity.this.seeking) {
                        MediaPlaybackActivity current = MediaPlaybackActivity.this;
                        current.playbackService.seek(current.pendingSeekPosition, true);
                        MediaPlaybackActivity.this.uiHandler.removeMessages(3);
                        MediaPlaybackActivity.this.uiHandler
                                .sendEmptyMessageDelayed(3, 2000L);
                        MediaPlaybackActivity.this.pendingSeekPosition = -1L;
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Removing message 1 during the drag keeps refreshProgress from moving the bar while
            // the user holds it. seeking also blocks scheduleDelayedUpdate.
            MediaPlaybackActivity.this.seeking = true;
            MediaPlaybackActivity.this.uiHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            try {
                // The target is recomputed from the bar's final progress, not taken from
                // pendingSeekPosition, so the seek matches where the thumb was released.
                long pos = MediaPlaybackActivity.this.durationMs * bar.getProgress() / 1000L;
                MediaPlaybackService service = MediaPlaybackActivity.this.playbackService;
                if (service != null && pos >= 0L) {
                    service.seek(pos, true);
                }
            } catch (Exception e) {}
            // Same teardown as the slider: clear the pending position and seeking, forget the drag
            // start, hide the overlay, and restart the progress loop with an immediate message 1.
            MediaPlaybackActivity.this.pendingSeekPosition = -1L;
            MediaPlaybackActivity.this.seeking = false;
            lastProgress = 0;
            MediaPlaybackActivity.this.showTimeMessage(false, 0L);
            MediaPlaybackActivity.this.uiHandler.sendEmptyMessage(1);
        }
    };
    public boolean scanning = false;
    public int lastOrientation = -1;
    /**
     * Binding callbacks for the playback service. MediaActions.bindToService in onStart hands this
     * connection over, and onStop unbinds it. Most methods return early while playbackService is
     * null, so the screen becomes live here.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's LocalBinder; any other binder type throws
            // ClassCastException here.
            MediaPlaybackService.LocalBinder localBinder = (MediaPlaybackService.LocalBinder) binder;
            MediaPlaybackActivity.this.playbackService = localBinder.getService();
            Activity_Base base = MediaPlaybackActivity.this;
            MediaPlaybackService service = base.playbackService;
            if (service != null) {
                try {
                    // Registers serviceListener with the service. onStop unregisters it before
                    // unbinding, so each start/stop cycle registers it once.
                    service.registerClient(base.serviceListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If a renderer is still attached (updateVisualization creates it), its latency is
            // read again now that the service can report the route and the Bluetooth device name
            // that make up the preference key.
            if (MediaPlaybackActivity.this.visualizer != null) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                int option = MediaActions.getLatency(activity.prefs,
                        activity.getVisualizationLatencyKey());
                MediaPlaybackActivity.this.visualizer
                        .setLatency(MediaPlaybackActivity.this.getOutputDeviceType(), option);
                MediaPlaybackActivity.this.applyWindowFlag();
            }
            // reloadPlaybackState consumes pending voice-search extras and VIEW intents, fills the
            // track text and starts the progress loop. scheduleUpdateMessage then starts the
            // one-second toolbar animation loop (message 10).
            MediaPlaybackActivity.this.reloadPlaybackState();
            MediaPlaybackActivity.this.scheduleUpdateMessage();
            try {
                // Anything playing, paused, queued, or started from this screen keeps the player
                // visible. An exception from the service falls through to the nothing-to-play path
                // below.
                if (MediaPlaybackActivity.this.playbackService.isPlaying()
                        || MediaPlaybackActivity.this.playbackService.isPaused()
                        || MediaPlaybackActivity.this.playbackService.getCurrentItem() != null
                        || MediaPlaybackActivity.this.playbackStarted) {
                    // Visibility 0 is View.VISIBLE.
                    MediaPlaybackActivity.this.audioPlayerView.setVisibility(0);
                    MediaPlaybackActivity.this.backgroundPanel.setVisibility(0);
                    // A forced refresh redraws the shuffle and repeat buttons too. updateAbMarkers
                    // colours the A/B labels from the markers the service holds.
                    MediaPlaybackActivity.this.refreshPlaybackControls(true);
                    MediaPlaybackActivity.this.updateAbMarkers();
                    return;
                }
            } catch (Exception e) {}
            // Nothing to play: go back to the browser unless opened for a file
            if (!MediaPlaybackActivity.this.playbackStarted) {
                if (MediaPlaybackActivity.this.getIntent().getData() == null) {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000).
                    intent.setFlags(268435456);
                    intent.setClass(MediaPlaybackActivity.this, MusicBrowserActivity.class);
                    MediaPlaybackActivity.this.startActivity(intent);
                }
                // finish runs in both cases. With intent data present, no browser is launched
                // first.
                MediaPlaybackActivity.this.finish();
                Logger.log("FILE: Finish (onServiceConnected) - no music playing");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The field is cleared before finish, so later calls that check it return early.
            Activity_Base base = MediaPlaybackActivity.this;
            base.playbackService = null;
            base.finish();
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy, so this receiver lives for the whole
     * activity, unlike statusReceiver. The remaining time it stores switches refreshProgress into
     * its countdown display.
     */
    public BroadcastReceiver gapCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.selneria.jetaudioplut.gapCount")) {
                // This is -1 when the extra is absent. The value is stored in gaplessRemaining.
                long remaining = intent.getLongExtra("remaining_time", -1L);
                MediaPlaybackActivity.this.gaplessRemaining = remaining;
                Logger.log("GAPLESS: " + remaining + " msec remaining");
            }
        }
    };
    public int lastWidth = 0;
    public int lastHeight = 0;
    public long lastPosition = -1L;
    public long gaplessRemaining = -1L;
    public boolean positionDirty = false;
    public long lastSeekTime = 0L;
    public boolean refreshScheduled = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity, the main thread, so every case may touch views. Codes: 1 progress tick, 2 album
     * art update, 3 hide info text, 10 toolbar icon animation, 20 visualization auto-change, 21
     * visualization purchase check, 22 hide all controls, 23 hide track info.
     */
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            switch (what) {
                case 1:
                    // Refresh the position display and schedule the next refresh
                    long delay = MediaPlaybackActivity.this.refreshProgress();
                    MediaPlaybackActivity.this.scheduleDelayedUpdate(delay);
                    break;
                case 2:
                    // arg1 comes from the allowNullArt argument of updateTrackInfo. A nonzero
                    // value makes updateAlbumArt null currentArtKey, so the background is redrawn
                    // even when the track key is the same.
                    boolean enabled = message.arg1 != 0;
                    MediaPlaybackActivity.this.updateAlbumArt(enabled);
                    try {
                        // DisplayHelper errors are swallowed. When it reports active, the
                        // landscape album art weight and text sizes are recomputed.
                        DisplayHelper.refresh(MediaPlaybackActivity.this, null);
                        if (DisplayHelper.isActive()) {
                            MediaPlaybackActivity.this.adjustLayoutForOrientation();
                        }
                    } catch (Exception e) {}
                    break;
                case 3:
                    // 4 is View.INVISIBLE, which keeps the info text's space in the layout.
                    // showMessage and the seek listeners post this message 2000 ms ahead and
                    // remove earlier copies first.
                    if (MediaPlaybackActivity.this.infoTextView != null) {
                        MediaPlaybackActivity.this.infoTextView.setVisibility(4);
                    }
                    break;
                case 10:
                    // Runs once per second: updateToolbarIcons advances the timer and Wi-Fi icon
                    // frames, and scheduleUpdateMessage queues the next message 10. onStop removes
                    // the message and onServiceConnected starts it again.
                    MediaPlaybackActivity.this.updateToolbarIcons();
                    MediaPlaybackActivity.this.scheduleUpdateMessage();
                    break;
                case 20:
                    try {
                        Logger.log("VIS: auto-change timer triggered");
                        MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                        // While the visualizer is active, the auto-change picks a random preset
                        // (token 2). Otherwise token 0 keeps the preset and only re-evaluates the
                        // timer, which changeVisualizationMode cancels while inactive.
                        activity.changeVisualizationMode(!activity.isVisualizerActive() ? 0 : 2, false);
                    } catch (Exception e) {}
                    break;
                case 21:
                    try {
                        // This applies only when the feature unlock and the license check fail
                        // and neither the visualization nor Plus was bought.
                        if (!FeatureFlags.isUnlocked() && !LicenseChecker.isLicensed()
                                && !PermissionUtils.isVisualizationPurchased()
                                && !PermissionUtils.isPlusUnlocked(MediaPlaybackActivity.this)) {
                            // An active visualizer is switched off after a long toast (duration 1
                            // is Toast.LENGTH_LONG). An attached but inactive one is checked again
                            // in 30 seconds through setRefreshTimer. In any other case the
                            // re-check loop ends here.
                            if (MediaPlaybackActivity.this.isVisualizerActive()) {
                                String text = String.format(MediaPlaybackActivity.this.getResources()
                                        .getString(R.string.inapp_msg_not_purchased),
                                        MediaPlaybackActivity.this.getResources()
                                        .getString(R.string.visualization));
                                Toast.makeText(MediaPlaybackActivity.this, text, 1).show();
                                MediaPlaybackActivity.this.setVisualizationEnabled(false);
                                break;
                            }
                            if (MediaPlaybackActivity.this.isVisualizerReady()) {
                                MediaPlaybackActivity.this.setRefreshTimer(30);
                            }
                        }
                    } catch (Exception e) {}
                    break;
                case 22:
                    try {
                        // canShowControls is checked again when the message arrives, so a
                        // visualizer closed while the message waited leaves the controls alone.
                        if (MediaPlaybackActivity.this.canShowControls()) {
                            MediaPlaybackActivity.this.setAllControlsVisible(false, true);
                        }
                    } catch (Exception e) {}
                    break;
                case 23:
                    try {
                        // Posted by scheduleControlsHide. It hides only the track info, through
                        // updateControls with false, and leaves the other panels as
                        // setAllControlsVisible last set them.
                        if (MediaPlaybackActivity.this.canShowControls()) {
                            MediaPlaybackActivity.this.updateControls(false, true);
                        }
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * registerReceivers (onStart) registers this receiver for five service actions, and onStop
     * removes it, so updates arrive only while the screen is started. Each branch refreshes only
     * the parts its action affects.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                // Auto-change mode 1 switches to a random preset on every track change. It does so
                // only while no album-art slide is pending (albumArtAnimDirection 0) and the last
                // skip did not already load the art (albumArtHidden false).
                if (FeatureFlags.isVisualizationSupported()
                        && !MediaPlaybackActivity.this.albumArtHidden
                        && MediaPlaybackActivity.this.albumArtAnimDirection == 0
                        && MediaPlaybackActivity.this.isVisualizerActive()
                        && MediaPlaybackActivity.this.autoChangeMode == 1) {
                    Logger.log("VIS: change_by_track: no_update: "
                            + MediaPlaybackActivity.this.albumArtHidden
                            + ", dir: " + MediaPlaybackActivity.this.albumArtAnimDirection);
                    MediaPlaybackActivity.this.changeVisualizationMode(2, false);
                }
                // playNext and skipTrack set albumArtHidden after they have already called
                // updateTrackInfo with album art, so this skips a second load. With animation on
                // they load only the text, and this call brings the art, whose message 2 starts
                // the slide.
                if (!MediaPlaybackActivity.this.albumArtHidden) {
                    Logger.log("FILE: call updateTrackInfo in META_CHANGED");
                    boolean forceUpdateBackground = intent.getBooleanExtra("forceUpdateBackground", false);
                    MediaPlaybackActivity.this.updateTrackInfo(true, forceUpdateBackground);
                }
                // A 10 ms tick makes the time display pick up the new track quickly instead of
                // waiting out the previous delay. The flag is cleared so the next track change is
                // handled normally.
                MediaPlaybackActivity.this.scheduleDelayedUpdate(10L);
                MediaPlaybackActivity.this.albumArtHidden = false;
                MediaPlaybackActivity.this.refreshPlaybackControls(true);
                MediaPlaybackActivity.this.updateAbMarkers();
            } else if (action.equals("com.selneria.jetaudioplut.playstatechanged")) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                MediaPlaybackService service = activity.playbackService;
                if (service != null) {
                    // Passes whether the service state equals 2. updateFavoriteButton deselects
                    // playButton2 for true and selects it otherwise, except in state 4.
                    activity.updateFavoriteButton(service.getPlaybackState() == 2);
                }
                MediaPlaybackActivity.this.refreshPlaybackControls(true);
                if (FeatureFlags.isVisualizationSupported()) {
                    MediaPlaybackActivity.this.applyWindowFlag();
                    // Token 0 keeps the current preset and only re-arms or cancels the auto-change
                    // timer for the new play state. applyWindowFlag re-applies the display
                    // auto-off modes that depend on isVisualizerActive.
                    MediaPlaybackActivity.this.changeVisualizationMode(0, false);
                }
            } else if (action.equals("com.selneria.jetaudioplut.queuechanged")) {
                // A queue change alters the position text but not the track, so album art is not
                // reloaded.
                MediaPlaybackActivity.this.updateTrackInfo(false, false);
            } else if (action.equals("com.selneria.jetaudioplut.repeatabchanged")) {
                MediaPlaybackActivity.this.updateAbMarkers();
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
                // The stream type value 3 is AudioManager.STREAM_MUSIC. updateProgress(true) moves
                // both volume bars, unless they are being dragged, and shows the volume overlay.
                MediaPlaybackActivity.this.updateProgress(true);
            }
        }
    };
    public int lastVolume = -1;
    public float downX = 0.0F;
    public float downY = 0.0F;
    /**
     * A route change can switch between the default and a Bluetooth latency key, so the renderer's
     * latency is reloaded for the new output. Nothing happens while no renderer exists.
     */
    public BroadcastReceiver audioRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("VIS: audioroute: " + intent.getIntExtra("cur_audio_route", -1));
            if (MediaPlaybackActivity.this.visualizer != null) {
                MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                int option = MediaActions.getLatency(activity.prefs,
                        activity.getVisualizationLatencyKey());
                MediaPlaybackActivity.this.visualizer
                        .setLatency(MediaPlaybackActivity.this.getOutputDeviceType(), option);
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
    /**
     * Renderer attached to visualizerView as its SurfaceTextureListener. updateVisualization
     * creates it, and detachLyricView releases it and nulls both fields.
     */
    public VisualizerRenderer visualizer = null;
    public boolean stateRestored = false;
    public Bundle savedState = null;
    public View audioPlayerView;
    public ImageView albumArtBackView;
    public ImageView albumArtView2;
    public TextView   trackNameView;
    public TextView   albumNameView;
    public TextView   artistNameView;
    public View       albumArtBackgroundView;
    public TextView   infoTextView;
    public SeekBar    panSeekBar;
    public ImageButton nowPlayingListButton;
    public ImageButton playButton2;
    public ImageButton sfxButton;
    public boolean albumArtHidden = false;
    public boolean playbackStarted = false;
    /**
     * Track length in ms, cached from the service by updateTrackInfo, refreshProgress and
     * onScroll. refreshProgress sets it to 0 during a gapless countdown, so the next normal
     * refresh reads it again.
     */
    public long  durationMs;
    public boolean isPlaybackVisible=true;
    public int favoritesMode = 0;
    public boolean slowSpeedActive = false;
    public boolean fastSpeedActive = false;
    /**
     * playNext sets 1 and skipTrack sets -1 when album-art animation is on. updateAlbumArt reads
     * the sign to pick the left or right slides and then resets it to 0.
     */
    public int albumArtAnimDirection = 0;
    /**
     * Read in onCreate from the orientation-specific key of getThemePreferencesName (default 1).
     * Modes 3, 4 and 5 are the ones isVisualizationState reports. Modes -1, 0, 1 and 2 put the
     * bitmap into albumArtView2 through applyAlbumArtBitmap.
     */
    public int albumArtMode = 0;
    public Bitmap backgroundBitmap = null;
    /**
     * Track key of the art last drawn by drawAlbumArt or drawAlbumArtCircular. Both skip drawing
     * while the key is unchanged, and updateAlbumArt(true) nulls it to force one redraw.
     */
    public String currentArtKey = null;
    /**
     * From playbackwindow_background_picture_preferences3 (default 1). 1 uses the album art, 2 the
     * user picture, 3 the picture when blur is on or no art exists, and anything else no bitmap;
     * see refreshAlbumArt.
     */
    public int backgroundMode = 0; 
    /**
     * Slider value (0..1000) where the current drag began, or 0 before its first change. It is
     * reset when tracking stops.
     */
    public int currentSeekPosition = 0;
    /**
     * Row chosen in whichever single-choice settings dialog is open. The cancel handlers compare
     * it with the row the dialog opened on to decide whether to restore the preference.
     */
    public int dialogSelection = -1;
    /**
     * Target of a two-finger seek in ms, or -1 for none. onScroll only previews it; handleTouch
     * sends the seek when the fingers lift.
     */
    public long gestureSeekPosition = -1;
    /**
     * True while a progress drag or a two-finger seek gesture is under way. It blocks the progress
     * loop in scheduleDelayedUpdate and makes onFling return early.
     */
    public boolean seeking = false;
    /**
     * Id of the view whose touch listener last ran, set in handleTouch. getTouchOffset and
     * onSingleTapConfirmed use it to translate touch coordinates.
     */
    public int touchedViewId = -1;
    /**
     * Persisted as playbackwindow_visualization_flag. When it is true, onStart attaches the
     * visualization again.
     */
    public boolean visualizationEnabled = false;
    public int visualizationMode = 0;
    /**
     * Loaded from player_visualization_fullscreen (default true) and set false by the
     * vis_fullscreen_toggle button. It picks the full-screen host in getVisualizationView, and
     * isVisualizing and canShowControls require it.
     */
    public boolean isBluetoothOutput = false;
    /**
     * Visualization auto-change setting 0..4 from player_visualization_auto_change. 1 changes the
     * preset per track; 2, 3 and 4 change it every 15, 30 and 60 seconds.
     * cycleVisualizationAutoChange steps it modulo 5.
     */
    public int autoChangeMode = 0;

    /**
     * Taken from MediaActions.isMuted in onCreate and in reloadPlaybackState. Mute button clicks
     * flip it and send it through setMuted.
     */
    public boolean muted = false;
    public TextView lyricTextView;
    public View statusBarBackground;
    public TextView extraInfoView;
    public SeekBar volumeSeekBar2;
    public ImageButton fastSpeedButton;
    public ImageButton slowSpeedButton;
    public ImageButton muteButton;
    public ImageButton muteButton2;
    public RepeatingImageButton favPrevButton;

    /**
     * Set while the user drags the matching volume bar, so updateProgress does not move the thumb
     * under the finger.
     */
    public boolean volumeSeekBarTracking = false;
    public boolean volumeSeekBar2Tracking = false;

    /**
     * Read from resources in onCreate. It is the LyricFontSize preference default, to which 10 is
     * added to get the text size.
     */
    public int lyricFontSizeDefault = 3;

    /**
     * Percent values for the slow and fast speed buttons, kept as strings as the preferences store
     * them. loadSpeedOptions replaces one of them with the current speed_option when that is not
     * 100.
     */
    public String fastSpeedOption = "120";
    public String slowSpeedOption = "80";
    public String defaultLevelText = "100";
    /**
     * Frame counter 0..7 for the running sleep-timer icon, advanced once per message 10.
     */
    public int timerStep = 0;
    /**
     * Flips between 0 and 1 on each tick while the web server status is non-negative, which makes
     * the Wi-Fi icon blink. It is reset to 0 once when the server stops.
     */
    public int changeDirection = 0;
    /**
     * Set once a two-finger gesture has been classified as vertical. onScroll then changes the
     * music stream volume, and handleTouch clears it when the fingers lift.
     */
    public boolean volumeScrolling = false;
    /**
     * Scroll distance in px accumulated since the gesture was classified or since the last applied
     * step. onScroll consumes it and handleTouch zeroes both sums on lift.
     */
    public float scrollSumX = 0.0F;
    public float scrollSumY = 0.0F;
    public ImageButton wifiButton;
    public GestureDetector touchGestureDetector;
    public View backgroundView2;
    public View navBarBackground;
    /**
     * Extras of a MEDIA_PLAY_FROM_SEARCH intent that wait for the service. handleVoiceSearchQuery
     * clears them only after handing the query to a bound service.
     */
    public Bundle pendingVoiceSearchExtras = null;

    public static int activeInstanceCount;
    public View albumArtContainer;
    public View bottomPanel;
    public View progressPanel;
    public View volumeControlLayout;
    public RepeatingImageButton nextButton;
    public TextView remainingTimeView;
    public ImageButton playButton;
    public ImageButton optionsButton;
    public ProgressBar progressBar;
    public View rootLayout;
    public View backgroundPanel;
    /**
     * Persisted as PodCastControlOnOff2 (read by updateControlLayout, default true). It sets
     * podcastControlView's visibility and, in landscape, prevents the enlarged-text layout.
     */
    public boolean podcastControlShown                   =  false;
    /**
     * Persisted as Control2LayoutOnOff. updateControlLayout uses it for bottomPanel's visibility,
     * and toggleControl2Layout uses it for volumeControlLayout.
     */
    public boolean control2LayoutOn                =  true;
    /**
     * These three mirror the playbackwindow_hide_*_FLAG preferences that showUiSettingsDialog
     * edits. updateControlVisibility and setAllControlsVisible honour them.
     */
    public boolean hideControls                    =  false;
    public boolean hideProgress                    =  false;
    public boolean hideVolume                      =  true;
    public int lyricFontSize                       =  3;
    /**
     * Set when the now-playing list is opened and cleared in onResume. While it is true, vertical
     * flings do not open the list again.
     */
    public boolean isSeekTracking                  =  false;
    /**
     * Position in ms that refreshProgress and the slider label show instead of the service
     * position while a seek is being chosen; -1 means none.
     */
    public long pendingSeekPosition                = -1L;

    public boolean fullscreenHideTag               =  true;   // hide track info in fullscreen
    public boolean fullscreenHideStatusBar         =  false;   // hide status bar in fullscreen
    public boolean fullscreenHideControls          =  true;   // hide media control in fullscreen

    /**
     * TextureView that updateVisualization creates and adds to one of the two host layouts; null
     * while no visualization is attached.
     */
    public TextureView visualizerView = null;
    public ImageButton backToLibraryButton;
    public TextView queuePositionView;
    public ImageButton controlBarFlipper;
    public ImageButton preferenceButton;
    public ImageButton addToPlaylistButton;
    public View albumArtAnimView;
    public ImageButton panResetButton;
    public View playerRootView;
    public View infoPanel;
    public int showFavoritesMode = 0;
    public int displayAutoOffMode = 0;
    public static int lastInstanceState;

    public View podcastControlView;
    public ProgressBar progressBar2;
    public Animation slideLeftInAnimation;
    public Animation slideRightInAnimation;
    /**
     * Lyrics on/off state, persisted as LyricViewOnOff. loadLyricSetting reads it and
     * toggleLyricView flips it.
     */
    public boolean isLayoutFixed = false;
    /**
     * Records which host holds the renderer view. updateVisualization sets it to the full-screen
     * flag when it adds the view, and compares the two to decide whether to move the view. It is
     * separate from the isVisualizerReady() method.
     */
    public boolean isVisualizerReady = false;
	   /**
	    * Token returned by MediaActions.bindToService in onStart and handed back to
	    * unbindFromService in onStop.
	    */
	   public MediaActions.ServiceToken playbackBinding;

	   public Dialog activeDialog2 = null;
	   public boolean visualizerReady = false;
	public int outMode = 0;
    
 // フリック移動
    public static int MIN_FLING_DISTANCE_PX = 0;
    /**
     * Fling thresholds, computed on the first fling in onFling and, being static, shared by every
     * instance afterwards: 30 dp in px and the system minimum fling velocity. 0 means not yet
     * computed.
     */
    public static int MIN_FLING_VELOCITY = 0;
    /**
     * Service position captured when a two-finger gesture is classified. onScroll measures seek
     * offsets from it until the first step sets gestureSeekPosition.
     */
    public long seekStartPosition = 0;
    /**
     * True between onStop and the next onStart or onResume. scheduleDelayedUpdate refuses to queue
     * progress ticks while it is set.
     */
    public boolean isActivityStopped = false;
	public static int lastPlayerMode;
	public ImageView coverImageView;
	public RepeatingImageButton seekBackButton;
	public RepeatingImageButton seekForwardButton;
	public ImageView fileTypeIcon;
	/**
	 * Base text sizes in px, captured by the first adjustLayoutForOrientation call. Later calls
	 * scale from these values, so repeated calls do not compound; 0 means not yet captured.
	 */
	public float trackNameTextSize = 0.0F;
	public float artistNameTextSize = 0.0F;
	public float albumNameTextSize = 0.0F;
	public float trackNumberTextSize = 0.0F;
	// Seek buttons: step 10 seconds back / forward while held
	public RepeatingImageButton.RepeatListener rewindRepeatListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			// A negative delta makes scanBack take one step of (rew_time_value + 2) seconds, 10 s
			// with the default 8, on every repeat, however long the button is held.
			MediaPlaybackActivity.this.scanBack(-1, -10000L);
		}
	};
	public RepeatingImageButton.RepeatListener fastForwardRepeatListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			// Same for forward, with ff_time_value: one fixed step on every repeat.
			MediaPlaybackActivity.this.scanForward(-1, -10000L);
		}
	};
	/**
	 * The prev and next buttons pass their repeat count and held time, so scanBack and scanForward
	 * seek in growing steps while the button is held. A negative repeat count clears the pending
	 * position and hides the overlay.
	 */
	public RepeatingImageButton.RepeatListener prevTrackListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			MediaPlaybackActivity.this.scanBack(repeatCount, duration);
		}
	};
	public RepeatingImageButton.RepeatListener nextTrackListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			MediaPlaybackActivity.this.scanForward(repeatCount, duration);
		}
	};
	public long pendingSeekTime = -1L;
	public boolean keepVisualizationState = false;

    public ImageButton     coverArtButton;
    public View podcastControlLayout;
    
    /**
     * The speed options dialog last opened by showPrimaryDialog or showSecondaryDialog. onDismiss
     * compares against it before reloading the speed options.
     */
    public Dialog			optionsDialog = null;
	public Animation fadeAnimation;
	public View controlsPanel;
	public int viewMode = 3;

    
    //**************************************************************************************
    // show accent colors
    //**************************************************************************************
    private void showAccentColorDialog2()
    {                    
        final int default_selection=AccentColors.getSavedAccentIndex(MediaPlaybackActivity.this);
        dialogSelection = default_selection;           
        final CharSequence[] items=MediaActions.getAccentColorEntries(MediaPlaybackActivity.this, MediaActions.getAccentColorLabels(MediaPlaybackActivity.this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.browser_accent_color_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        if (dialogSelection!=default_selection)
                        {
                            prefsEditor.putString("player_accent_color2", Integer.toString(default_selection)).commit(); 
                            AccentColors.applyPlayerAccentColor(-1);
                            MediaActions.logSettingChange(MediaPlaybackActivity.this, "PlayerAccentColorChange", "mode", default_selection);        
                        }
                   }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which)
                    {                            
                    }
                })
                .setSingleChoiceItems(items, default_selection, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int item)
                    {                            
                        dialogSelection=item;
                        prefsEditor.putString("player_accent_color2", Integer.toString(item)).commit();              
                        AccentColors.applyPlayerAccentColor(-1);
                        MediaActions.logSettingChange(MediaPlaybackActivity.this, "PlayerAccentColorChange", "mode", item);
                    }
                });            
        AlertDialog alert = builder.create();                            
        alert.show();
    }
                        
    //**************************************************************************************
    // show favorites dialog
    //**************************************************************************************    
    private void showFavoritesDialog2()
    {                    
        // The row preselected on open and restored on cancel comes from favoritesMode, not from
        // a stored preference.
        final int default_selection=favoritesMode;
        dialogSelection = default_selection;           
        final String[] items=MediaActions.getFavoriteChoices(MediaPlaybackActivity.this,true,false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.show_favorites_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        if (dialogSelection!=default_selection)
                        {
                            prefsEditor.putString("playbackwindow_show_favorites", Integer.toString(default_selection)).commit(); 		   		
                            MediaActions.logSettingToggle(MediaPlaybackActivity.this, "playbackwindow_show_favorites");
                        }
                   }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which)
                   {                            
                   }
                })
                .setSingleChoiceItems(items, default_selection, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int item)
                    {                            
                        dialogSelection=item;
			   		    prefsEditor.putString("playbackwindow_show_favorites", Integer.toString(item)).commit();		   		  
                        MediaActions.logSettingToggle(MediaPlaybackActivity.this, "playbackwindow_show_favorites");
                    }
                });            
        AlertDialog alert = builder.create();                            
        alert.show();        
    }
                                        
    //**************************************************************************************
    // show ui settings dialog
    //**************************************************************************************    
    private void showUiSettingsDialog()
    {                    
        // create ui settings lists
        List<CharSequence> items_list = new ArrayList<CharSequence>();
        items_list.add(getString(R.string.play_control_buttons));
        items_list.add(getString(R.string.jacc_progress_seekcontrol));
        items_list.add(getString(R.string.jacc_volcontrol_seekcontrol));

        final boolean[] checkedItems = new boolean[items_list.size()];
        final boolean[] default_settings = new boolean[items_list.size()];
            
        // arrays of preferences keys
        final int items_count=items_list.size(); 
        final String[] items_preference = new String[items_count];         
        items_preference[0] = "playbackwindow_hide_controls_FLAG";
        default_settings[0] = false;
        items_preference[1] = "playbackwindow_hide_progress_FLAG";
        default_settings[1] = false;
        items_preference[2] = "playbackwindow_hide_volume_FLAG";  	            
        default_settings[2] = true;
                
        // init the check box states
        for (int i=0; i<items_count; i++)
        {
            checkedItems[i] = !prefs.getBoolean(items_preference[i], default_settings[i]);
        }
                        
        // create dialog box
        CharSequence[] items=items_list.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.ui_settings_title)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() 
            {
               public void onClick(DialogInterface dialog, int which)
               {                              
               }
            })		       		       	    
            .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()                 
            {
               public void onClick(DialogInterface dialog, int which, boolean isChecked)
               {
                    if (which>=0 && which<items_preference.length)
                    {
                        prefs.edit().putBoolean(items_preference[which], !isChecked).commit();     
                        MediaActions.logSettingToggle(MediaPlaybackActivity.this, "HideControlsChange");            
                    }            
               }
            });
        AlertDialog alert = builder.create();                            
        alert.show();        
    }
    
    //**************************************************************************************
    // set visualization mode
    //**************************************************************************************          
    public final void setVisualizationEnabled(boolean enabled)
    {
        try
        {        
            visualizationEnabled = enabled;
            prefsEditor.putBoolean("playbackwindow_visualization_flag", enabled).commit();             
            
            updateVisualizationLayout();        
            adjustLayoutForOrientation();     
            updateVisualization(enabled,visualizationMode,isBluetoothOutput);
        } catch (Exception e) 
        {
            // Ignore errors
        }
    }       

    //**************************************************************************************
    // draw album art
    //**************************************************************************************        
    public final void drawAlbumArt(View aArtBackgroundView,Bitmap aAlbumArtBitmap,boolean aBlurEnabled,
                              float aBlurRadius,float aAlphaValue,int aReflectionSize,
                              int[] aGradientColor1,int aGradientColor2) 
    {
        String artKey=MediaActions.getCurrentTrackKey();      
        boolean artChanged=currentArtKey!=null && !currentArtKey.equals(artKey);
        if (currentArtKey==null || artChanged)
        {
            currentArtKey=artKey;
        } else
        {
            return;
        }                         
      
        if (AppSettings.isBlurSupported() && lifecycleState==3 && artChanged && !isVisualizationState())
        {
            BitmapBackground.applyBackgroundWithFade(this, aArtBackgroundView, aAlbumArtBitmap, aBlurEnabled, aReflectionSize, aBlurRadius, aAlphaValue, 0, aGradientColor1, aGradientColor2, ColorPalette.getBackgroundColor());            
        } else
        {
            BitmapBackground.applyBackground(this, aArtBackgroundView, aAlbumArtBitmap, aBlurEnabled, aReflectionSize, aBlurRadius, aAlphaValue, 0, aGradientColor1, aGradientColor2, ColorPalette.getBackgroundColor());
        }         
    }

    //**************************************************************************************
    // compute album art padding
    //**************************************************************************************
    public final int[] computeAlbumArtPadding() 
    {
        int paddingDP = getResources().getDimensionPixelSize(R.dimen.albumart_default_padding);
        int paddingDP_extra = getResources().getDimensionPixelSize(R.dimen.albumart_default_padding_extra);
        int paddingDP_vertical;
        
        if (albumArtMode==1)
        {
            paddingDP=getResources().getDimensionPixelSize(R.dimen.albumart_circular_padding_w);
            paddingDP_vertical=getResources().getDimensionPixelSize(R.dimen.albumart_circular_padding_h);
            if (getOrientation() != Configuration.ORIENTATION_PORTRAIT)
            {
                paddingDP = paddingDP_vertical;
            }
        } else
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) 
        {
            paddingDP = albumArtMode==2 ? 0 : paddingDP_extra;
            paddingDP_vertical = 0;
        } else 
        {
            paddingDP_vertical = paddingDP;
        }      
        
        return new int[]{paddingDP, paddingDP_vertical, paddingDP, paddingDP_vertical};              
    }     

    //**************************************************************************************
    // refresh album art
    //**************************************************************************************             
    public final void refreshAlbumArt()
    {
        if (backgroundMode==1)
        {
            applyBackground(albumArtBitmap,MediaActions.isBlurEnabled());
        } else
        if (backgroundMode==2)
        {
            applyBackground(backgroundBitmap,false);
        } else
        if (backgroundMode==3)
        {                                
            if (MediaActions.isBlurEnabled() || albumArtBitmap==null)
            {
                applyBackground(backgroundBitmap,false);
            } else
            {
                applyBackground(albumArtBitmap,MediaActions.isBlurEnabled());
            }
        } else
        {
            applyBackground(null, true);    
        }              
    }
    
    //**************************************************************************************
    // get theme preferences
    //**************************************************************************************    
    public final String getThemePreferencesName()
    {
        String aPreferencesName = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? "player_theme_preferences3" : "player_theme_preferences3_land";              
        return aPreferencesName;                               
    }
        
    //**************************************************************************************
    // draw album art, skipped while the art key is unchanged
    //**************************************************************************************             
    public final void drawAlbumArtCircular(View aArtBackgroundView,Bitmap aAlbumArtBitmap,boolean aBlurEnabled,
                                       int aPaddingLeft,int aPaddingTop,int aPaddingRight,int aPaddingBottom,
                                       int aMarginLeft,int aMarginRight)
    {
        String artKey=MediaActions.getCurrentTrackKey();      
        boolean artChanged=currentArtKey!=null && !currentArtKey.equals(artKey);
        if (currentArtKey==null || artChanged)
        {
            currentArtKey=artKey;
        } else
        {
            return;
        }                               
        
        BitmapBackground.drawReflection(this, aArtBackgroundView, aAlbumArtBitmap, aBlurEnabled, aPaddingLeft, aPaddingTop, 
                                        aPaddingRight, aPaddingBottom, aMarginLeft, aMarginRight);                    
    }   
    
    //**************************************************************************************
    // get visualization latency key
    //**************************************************************************************             
    public final String getVisualizationLatencyKey()
    {
        // get latency to use for the visualizer. Each bluetooth device gets its own latency setting.
        // it is saved as a different preferences key.
        String prefsKey = "player_visualization_latency_default";                
        if (getOutputDeviceType()==2)
        {
            prefsKey = "player_visualization_latency_bluetooth";                  
            
            try
            {
                // get latency key per device        
                String mDeviceName = playbackService.getConnectedDeviceName(); 
                if (!TextUtils.isEmpty(mDeviceName))
                {
                    mDeviceName = TextHelper.toSafeIdentifier(mDeviceName);
                    prefsKey = "player_visualization_latency_bluetooth"+"_"+mDeviceName;                  
                } 
                
                // log
                Logger.log("VIS: latency: bluetooth key: "+prefsKey);
            } catch (Exception e) 
            {    
                // Ignore errors
            }            
        } else
        {
            // log
            String mText = "VIS: latency: default key: ";
            mText+=prefsKey;
            Logger.log(mText);            
        }
        
        return prefsKey;
    }

    //**************************************************************************************
    // apply album art bitmap
    //**************************************************************************************         
    public final void applyAlbumArtBitmap(Bitmap aAlbumArtBitmap)
    {
        int[] paddings = computeAlbumArtPadding();  
        int paddingDP_left = paddings[0];
        int paddingDP_top = paddings[1];
        int paddingDP_right = paddings[2];
        int paddingDP_bottom = paddings[3];
  
        // Apply padding from computed values
        albumArtView2.setPadding(paddingDP_left, paddingDP_top, paddingDP_right, paddingDP_bottom);
        albumArtBackView.setPadding(paddingDP_left, paddingDP_top, paddingDP_right, paddingDP_bottom);
                        
        if (albumArtMode==1 && aAlbumArtBitmap!=null)
        {
            albumArtView2.setImageDrawable(new RoundedBitmapDrawable(aAlbumArtBitmap));
        } else
        if (albumArtMode==2)
        {
            albumArtView2.setImageBitmap(aAlbumArtBitmap);               
        } else
        {
            albumArtView2.setImageBitmap(aAlbumArtBitmap);            
        }
    }
      
    //**************************************************************************************
    // returns output device type for the visualizer
    //**************************************************************************************                  
    public final int getOutputDeviceType()
    {
        int mRouteType = -1;
        try
        {
            mRouteType = playbackService.getRouteType();
        } catch (Exception e) 
        {    
            // Ignore errors
        }        
        if (mRouteType == -1)
        {
            if (((AudioManager)getSystemService(Context.AUDIO_SERVICE)).isBluetoothA2dpOn())
            {
                mRouteType = 2;
            }
            else
            {
                mRouteType = 0;   
            }
        }       
        
        return mRouteType;
    }
        
    //**************************************************************************************
    // clear album art
    //**************************************************************************************       
    public final void clearAlbumArt()
    {        
        super.applyGrayscaleFilter(albumArtView2);
        super.applyGrayscaleFilter(albumArtBackView);
    }
    
    //**************************************************************************************
    // translate the touch position into the touched view's coordinates
    //**************************************************************************************        
    public final int[] getTouchOffset(MotionEvent aEvent)
    {
        int mTouchOffsetX=0;
        int mTouchOffsetY=0;
        int mX=(int) aEvent.getX();
        int mY=(int) aEvent.getY();
        if (touchedViewId==R.id.audio_player)
        {
           // offset of the album art view relative to the player view
           int[] viewLocation = new int[]{0,0};
           int[] artLocation = new int[]{0,0};
           audioPlayerView.getLocationOnScreen(viewLocation);           
           albumArtView2.getLocationOnScreen(artLocation);        
           
           mTouchOffsetX=artLocation[0]-viewLocation[0];
           mTouchOffsetY=artLocation[1]-viewLocation[1];        
        } else                 
        if (touchedViewId==R.id.albumart)
        {                      
        } else                  
        if (touchedViewId==R.id.lyricView)
        {
           mTouchOffsetY=lyricsScrollView.getScrollY();
        } else
        {
           mTouchOffsetX=-1;
           mTouchOffsetY=-1;
        }
        
        int[] mOffset=null;
        // Returns null when touchedViewId is none of the three handled areas.
        if (mTouchOffsetX>=0 && mTouchOffsetY>=0)
        {
           mOffset = new int[]{ mX-mTouchOffsetX , mY-mTouchOffsetY };
        }       
        return mOffset;
    }     
    
    //**************************************************************************************
    // get background picture from prefs
    //**************************************************************************************          
    public final void loadBackgroundPictureSetting()
    {
        backgroundMode = Integer.valueOf(prefs.getString("playbackwindow_background_picture_preferences3", "1"));                       
    }
    
    //**************************************************************************************
    // get speed resource image
    //**************************************************************************************              
    public final int getSpeedIconResource(String aSpeedValue, boolean isSelected)
    {
        int   mResId=-1;
        
        if (Integer.valueOf(aSpeedValue)>100)
        {
            if (isSelected)
            {
                mResId = R.drawable.fastspeed_none_selected;
            } else
            {
                mResId = R.drawable.fastspeed_none_normal;
            }
        } else       
        if (Integer.valueOf(aSpeedValue)<100)
        {
            if (isSelected)
            {
                mResId = R.drawable.slowspeed_none_selected;
            } else
            {
                mResId = R.drawable.slowspeed_none_normal;
            }
        }
        
        return mResId;     
    }
         
    //**************************************************************************************
    // set volume percent
    //**************************************************************************************         
    public final int setVolumePercent(int aPercent,boolean aPositive)    
    {
      int mUpdatedVolume=0;
      try
      {    
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int mVolume=Math.round((float)aPercent/100f*maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, aPositive ? mVolume : (int)currentVolume, 0);
        mUpdatedVolume=Math.round((float)mVolume/maxVolume*100f);
      } catch (Exception e) 
      {
        // Ignore errors
      }        
      return mUpdatedVolume;
    }

    //**************************************************************************************
    // get visualization view
    //**************************************************************************************        
    public final View getVisualizationView(boolean aIsFullscreen)
    {
       if (aIsFullscreen) return findViewById(R.id.visualization_fullscreen);
       return findViewById(R.id.visualization);        
    }
              
    //**************************************************************************************
    // reset speed
    //**************************************************************************************        
    public final void resetSpeed()
    {
        slowSpeedActive = false;
        fastSpeedActive = false;
        prefsEditor.putString("speed_option", "100");
        prefsEditor.commit();     
        showMessage("Speed", 100);
        updateSpeedButtons();
    }  
    
    //**************************************************************************************
    // get current volume in percent
    //**************************************************************************************        
    public final int getVolumePercent()
    {
        float mVolume=0;
        mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return Math.round(mVolume/(float)maxVolume*100f);                 
    }
        
    //**************************************************************************************
    // refresh favorite state from the service
    //**************************************************************************************         
    public final void refreshFavoriteState()
    {
        try
        {
            MediaPlaybackService mService = playbackService;
            if (mService==null) return;     
            // the play button's state (as the play-state receiver sets it)
            updateFavoriteButton(mService.isPlaying());
        } catch (Exception e) 
        {    
            // Ignore errors
        }         
    }

    //**************************************************************************************
    // album art display options
    //**************************************************************************************        
    public final void showAlbumArtModeDialog()
    {                    
        final int default_selection=albumArtMode;
        dialogSelection = default_selection;           
        final String[] items=MediaActions.getAlbumArtModeChoices(this);           
        final String prefsKey=getThemePreferencesName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.albumart_display_options_summary)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        if (dialogSelection!=default_selection)
                        {
                            prefsEditor.putString(prefsKey, Integer.toString(default_selection)).commit(); 
                            MediaActions.logSettingChange(MediaPlaybackActivity.this, "PlayerAlbumartModeChange", "mode", default_selection);
                        }
                   }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which)
                    {                            
                    }
                })
                .setSingleChoiceItems(items, default_selection, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int item)
                    {                            
                        dialogSelection=item;
                        prefsEditor.putString(prefsKey, Integer.toString(item)).commit();              
                        MediaActions.logSettingChange(MediaPlaybackActivity.this, "PlayerAlbumartModeChange", "mode", item);
                    }
                });            
        AlertDialog alert = builder.create();                            
        alert.show();
    }
        
    //**************************************************************************************
    // update favorites
    //**************************************************************************************             
    public final void updateFavoriteButton(boolean aIsFavorite)
    {
        MediaPlaybackService mService = playbackService;
        if (mService==null) return;     
        
        try
        {
            if (mService.getPlaybackState()!=4)
            {            
                if (aIsFavorite)
                {
                    playButton2.setSelected(false);
                } else
                {
                    playButton2.setSelected(true);                           
                }   
            }            
        } catch (Exception e) 
        {    
            // Ignore errors
        }        
    }

    public final void showVisualizationLatencyDialog() {
        String prefId = getVisualizationLatencyKey();
        String title = getString(R.string.visualization_latency_title);
        if (prefId.startsWith("player_visualization_latency_bluetooth")) {
            String btFamily = (this.playbackService != null) ? this.playbackService.getBluetoothCodecName() : "";
            if (!TextUtils.isEmpty(btFamily)) {
                title = title + " (BT/" + btFamily + ")";
            } else {
                title = title + " (" + getString(R.string.sfx_profile_bluetooth) + ")";
            }
        }
        SeekBarDialog dialog = new SeekBarDialog(this, title, prefId, new SeekBarDialog.OnValueListener() {
            @Override
            public void onTrackingStarted(int prev, int progress) {
                if (MediaPlaybackActivity.this.visualizer != null) {
                    MediaPlaybackActivity.this.visualizer
                            .setLatency(MediaPlaybackActivity.this.getOutputDeviceType(), progress);
                }
            }

            @Override
            public void onProgressChanged(int prev, int progress) {
                Logger.log("VIS: seekbar changed: " + prev + ", " + progress);
                if (MediaPlaybackActivity.this.visualizer != null) {
                    MediaPlaybackActivity.this.visualizer
                            .setLatency(MediaPlaybackActivity.this.getOutputDeviceType(), progress);
                }
            }

            @Override
            public void onTrackingStopped(int prev, int progress) {
                if (MediaPlaybackActivity.this.visualizer != null) {
                    MediaPlaybackActivity.this.visualizer
                            .setLatency(MediaPlaybackActivity.this.getOutputDeviceType(), progress);
                }
            }
        });
        dialog.setMax(100).setDefaultValue(50).setStep(10).setMin(50).setDisplayOffset(50).setShowValue(true).setUnit(getString(R.string.msec_unit), " ").setMessage(getString(R.string.visualization_latency_summary)).setResetButtonText(getString(R.string.setdefault));
        dialog.show();
    }

    public final void updatePrevButton(int buttonMode, boolean isFavorite) {
        if (this.prefs.getBoolean("use_new_button", true)) {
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

    public final void updateShuffleButton(int buttonMode, final boolean isFavorite) {
        try {
            int mode;
            if (this.playbackService != null) {
                mode = this.playbackService.getShuffleMode();
            } else {
                mode = this.prefs.getInt("shufflemode", 0);
                if (!(mode == 0 || mode == 2 || mode == 1)) {
                    mode = 0;
                }
            }
            if (this.prefs.getBoolean("use_new_button", true)) {
                int idx = isDarkTheme() ? 0 : 1;
                // buttonMode 2 turns this button into a favorites toggle, and isFavorite picks its
                // on (1) or off (0) icon.
                if (buttonMode == 2) {
                    this.shuffleButton.setContentDescription(getString(R.string.favorites));
                    this.shuffleButton.setImageResource(MediaActions.favoriteButtonIcons[idx][isFavorite ? 1 : 0]);
                    return;
                }
                this.shuffleButton.setContentDescription(getString(R.string.jacc_shuffle_button));
                this.shuffleButton.setImageResource(MediaActions.shuffleButtonIcons[idx][mode]);
                return;
            }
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

    public final void updateRepeatButton(int buttonMode, final boolean isFavorite) {
        try {
            int mode;
            if (this.playbackService != null) {
                mode = this.playbackService.getRepeatMode();
            } else {
                mode = this.prefs.getInt("repeatmode", 0);
                if (mode < 0 || mode >= 4) {
                    mode = 0;
                }
            }
            if (this.prefs.getBoolean("use_new_button", true)) {
                int idx = isDarkTheme() ? 0 : 1;
                // buttonMode 3 turns this button into a favorites toggle, and isFavorite picks its
                // on or off icon.
                if (buttonMode == 3) {
                    this.repeatButton.setContentDescription(getString(R.string.favorites));
                    int favoriteIconIndex = 0;
                    if (isFavorite) {
                        favoriteIconIndex = 1;
                    }
                    this.repeatButton.setImageResource(MediaActions.favoriteButtonIcons[idx][favoriteIconIndex]);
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
        backgroundDialog.setTitle(R.string.playbackwindow_background_picture_preference_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MediaPlaybackActivity.this.dialogSelection != old) {
                    MediaPlaybackActivity.this.prefsEditor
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaPlaybackActivity.this.dialogSelection = which;
                MediaPlaybackActivity.this.prefsEditor
                        .putString("playbackwindow_background_picture_preferences3", Integer.toString(which))
                        .commit();
                MediaActions.logEvent(MediaPlaybackActivity.this, "PlayerBackgroundModeChange");
            }
        });
        backgroundDialog.create().show();
    }

    public final void showThemeDialog() {
        this.dialogSelection = Integer.valueOf(this.prefs.getString("playbackwindow_background_preferences", "3"));
        final int old = this.dialogSelection;
        CharSequence[] themeValues = MediaActions.getPlayerBackgroundEntries(this, MediaActions.getPlayerBackgroundLabels(this));
        AlertDialog.Builder themeDialog = new AlertDialog.Builder(this);
        themeDialog.setTitle(R.string.layout_theme_preference_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MediaPlaybackActivity.this.dialogSelection != old) {
                    MediaPlaybackActivity.this.prefsEditor
                            .putString("playbackwindow_background_preferences", Integer.toString(MediaPlaybackActivity.this.dialogSelection))
                            .commit();
                    MediaPlaybackActivity activity = MediaPlaybackActivity.this;
                    MediaActions.logEventWithParams(activity, "PlayerThemeChange", "theme", activity.dialogSelection, "from", 1);
                }
            }
        }).setSingleChoiceItems(themeValues, old, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaPlaybackActivity.this.dialogSelection = which;
            }
        });
        themeDialog.create().show();
    }

    public final void updateToolbarIcons() {
        if (MediaActions.isTimerRunning(this)) {
            this.timerStep = (this.timerStep + 1) % 8;
            int i;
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
        this.touchedViewId = v.getId();
        boolean rslt = this.multiTouchListener.handleTouchEvent(event, v.getId());
        if (!rslt) {
            rslt = this.touchGestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == 1 || action == 3) {
            if (this.seeking) {
                try {
                    if (this.gestureSeekPosition >= 0) {
                        this.playbackService.seek(this.gestureSeekPosition, true);
                        showTimeMessage(false, 0);
                        this.uiHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                }
                this.gestureSeekPosition = -1;
                this.seeking = false;
            }
            if (this.volumeScrolling) {
                this.volumeScrolling = false;
                showVolumeMessage(false, -1);
            }
            this.scrollSumX = 0.0F;
            this.scrollSumY = 0.0F;
        }
        return rslt;
    }

    @Override
    public void updateStatusBarColor(boolean hasVisualization) {
        if (AndroidUtils.isStockInterface() && (hasVisualization || isNetworkBrowserActivity())) {
            if (this.statusBarBackground != null) {
                if (isNetworkBrowserActivity()) {
                    ViewGroup.LayoutParams params = this.statusBarBackground.getLayoutParams();
                    params.height = this.statusBarHeight;
                    this.statusBarBackground.setLayoutParams(params);
                    this.statusBarBackground.setVisibility(0);
                    if (this.extraInfoView != null) {
                        ViewGroup.LayoutParams params2 = this.extraInfoView.getLayoutParams();
                        params2.height = this.statusBarHeight;
                        this.extraInfoView.setLayoutParams(params2);
                        return;
                    }
                    return;
                }
                this.statusBarBackground.setVisibility(8);
            }
        }
    }

    @Override
    public void updateNavigationBar(boolean hasVisualization) {
        int rh = -1;
        if (AndroidUtils.isStockInterface() && (hasVisualization || isAdLoaded())) {
            View tempView = findViewById(R.id.navbar_check);
            if (tempView != null) {
                rh = tempView.getPaddingBottom();
            }
            if (getOrientation() != 2 || this.backgroundView2.getPaddingBottom() != 0) {
                if (rh != 0 || this.backgroundView2.getPaddingBottom() != 0) {
                    if (this.navBarBackground != null) {
                        if (isAdLoaded()) {
                            ViewGroup.LayoutParams params = this.navBarBackground.getLayoutParams();
                            params.height = (int) this.downY;
                            this.navBarBackground.setLayoutParams(params);
                            this.navBarBackground.setVisibility(0);
                            return;
                        }
                        this.navBarBackground.setVisibility(8);
                    }
                }
            }
        }
    }

    public final void updateSpeedIndicators(int availableBackground, int availableIcon, int playingIcon) {
        TextView newSpeedTextView = (TextView) findViewById(R.id.fastSpeedText);
        TextView oldSpeedTextView = (TextView) findViewById(R.id.slowSpeedText);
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
        if (playingIcon == R.drawable.fastspeed_none_normal || playingIcon == R.drawable.fastspeed_none_selected) {
            if (newSpeedTextView != null) {
                newSpeedTextView.setVisibility(0);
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
        updateSpeedIndicators(getSpeedIconResource(this.slowSpeedOption, this.slowSpeedActive), getSpeedIconResource(this.defaultLevelText, false), getSpeedIconResource(this.fastSpeedOption, this.fastSpeedActive));
    }

    public final void handleMediaSearchIntent(Intent intent) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
            this.pendingVoiceSearchExtras = intent.getExtras();
            handleVoiceSearchQuery();
        }
    }

    public final void updateProgress(boolean isFF) {
        try {
            int volume = getVolumePercent();
            // The volume bar is not updated while it is dragged, and neither is the second volume bar
            // while it is dragged.
            if (!this.volumeSeekBarTracking) {
                this.volumeSeekBar.setProgress(volume);
            }
            if (!this.volumeSeekBar2Tracking) {
                ProgressBar volumeSeekBar2 = this.volumeSeekBar2;
                if (volumeSeekBar2 != null) {
                    volumeSeekBar2.setProgress(volume);
                }
            }
            if (!this.volumeSeekBarTracking && !this.volumeSeekBar2Tracking && isFF) {
                showVolumeMessage(true, volume);
            }
        } catch (Exception ex) {
        }
    }

    public final void initGestureDetectors() {
        this.touchGestureDetector = new GestureDetector(this, this);
        this.multiTouchListener = new MultiTouchListener() {
            @Override
            public void onThreeFingerDoubleTap(MotionEvent event, int masked) {
                Logger.log("MT: onThreeFinger Double Tap");
                MediaPlaybackActivity.this.shufflePlaylist();
            }

            @Override
            public void onTwoFingerDoubleTap(MotionEvent event, int masked) {
                Logger.log("MT: onTwoFinger Double Tap");
                boolean handled = false;
                if (MediaPlaybackActivity.this.getTouchZone(event) > 0 && MediaPlaybackActivity.this.isVisualizerReady()) {
                    MediaPlaybackActivity.this.cycleVisualizationAutoChange(true);
                    handled = true;
                }
                if (!handled) {
                    MediaPlaybackActivity.this.showRepeatMode();
                }
            }
        };
    }

    public final void setLyricsVisible(boolean visible, boolean useAnim) {
        try {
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
                this.lyricTextView.setVisibility(4);
                this.lyricsScrollView.setVisibility(4);
                if (this.lyricsSearchButton != null) {
                    this.lyricsSearchButton.setVisibility(8);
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
                if (lyricsBuffer != null || !FileUtils.isNetworkPath(this.playbackService.getFilePath())) {
                    if (lyricsBuffer == null) {
                        lyricsBuffer = MediaActions.loadLyricsFile(this.playbackService.getFilePath());
                    }
                    if (lyricsBuffer != null) {
                        lyricsString = TextHelper.decodeWithFallback(lyricsBuffer, this.characterSet, false);
                    } else {
                        lyricsString = "";
                    }
                    if (TextUtils.isEmpty(lyricsString)) {
                        this.lyricTextView.setText(getString(R.string.no_lyrics));
                        if (this.lyricsSearchButton != null) {
                            this.lyricsSearchButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    this.lyricTextView.setTextSize((float) (this.prefs.getInt("LyricFontSize", this.lyricFontSizeDefault) + 10));
                    this.lyricTextView.setText(lyricsString.replace("\r\n", "\n").replace("\r", "\n"));
                    if (this.lyricsSearchButton != null) {
                        this.lyricsSearchButton.setVisibility(8);
                        return;
                    }
                    return;
                }
                this.lyricTextView.setText(getString(R.string.no_lyrics));
                if (this.lyricsSearchButton != null) {
                    this.lyricsSearchButton.setVisibility(View.VISIBLE);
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
        if (this.muted) {
            if (isTS) {
                showMessage(R.string.mute_on);
            }
        } else if (isSame) {
            showMessage(R.string.mute_off);
        }
    }

    public final void setMuted(boolean muted) {
        setAudioOption("mute", muted ? 1 : 0);
    }

    // Steps the first marker back by 300 ms; once both markers are set, clears them instead.
    public final void seekBackward() {
        if (this.playbackService != null) {
            try {
                long tot = this.playbackService.getAbRepeatStart();
                long cur = this.playbackService.getAbRepeatEnd();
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
                    if (tmpCur <= tot) {
                        this.playbackService.setAbRepeatStart(tmpCur);
                        updateAbMarkers();
                    } else {
                        this.playbackService.setAbRepeatEnd(tmpCur);
                        this.playbackService.seek(tot, false);
                        updateAbMarkers();
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    public final void loadSpeedOptions() {
        // Get preferences
        String playSpeed = prefs.getString("speed_option", "100");

        fastSpeedOption = prefs.getString("speed_fast_option","120");
        slowSpeedOption = prefs.getString("speed_slow_option","80");

        // Verify
        try {
            int t1 = Integer.valueOf(playSpeed).intValue();
            t1 = Integer.valueOf(fastSpeedOption).intValue();
            t1 = Integer.valueOf(slowSpeedOption).intValue();
        } catch (Exception e){
            fastSpeedOption = "120";
            slowSpeedOption = "80";
            playSpeed = "100";
            prefsEditor.putString("speed_option", playSpeed);
            prefsEditor.commit();
        }

        // change
        if (Integer.valueOf(playSpeed).intValue() > 100) {
            fastSpeedOption = playSpeed;
            fastSpeedActive = true;
            slowSpeedActive = false;
        }
        else if (Integer.valueOf(playSpeed).intValue() < 100) {
            slowSpeedOption = playSpeed;
            fastSpeedActive = false;
            slowSpeedActive = true;
        }
        else {
            fastSpeedActive = false;
            slowSpeedActive = false;
        }

        // Update buttons
        updateSpeedButtons();
    }

    public final void showControls(boolean isAnimate)
    {
        if (canAutoHideControls() && fullscreenHideTag) {
            updateControls(true, isAnimate);

            // delay to hide
            scheduleControlsHide(2);
        }
    }

    public final void setVisualizationTimer(int delayInSec) {
        // cancel timer
        uiHandler.removeMessages(20);

        // Set delay
        if (delayInSec > 0) {
            uiHandler.sendEmptyMessageDelayed(20, (delayInSec*1000));
            Logger.log("VIS: change timer to: " + delayInSec + " sec");
        }
    }

    // opens the now playing list above the player
    public final void showNowPlayingList(int showDir) {
        isSeekTracking = true;
        startActivity(new Intent(Intent.ACTION_EDIT).setClass(this, TrackBrowserActivity.class)
                .putExtra("playlist", "nowplaying").putExtra("slide_up_animation", true).putExtra("show_dir", showDir)
                .putExtra("parent_type", 2));
        if (showDir >= 0) {
            overridePendingTransition(R.anim.slide_top_down, R.anim.still);
        } else {
            overridePendingTransition(R.anim.slide_down_top_in, R.anim.still);
        }
    }

    public final void setRefreshTimer(int delayInSec) {
        uiHandler.removeMessages(21);
        if (delayInSec > 0) {
            uiHandler.sendEmptyMessageDelayed(21, delayInSec * 1000);
        }
    }

    // show or hide the time and seek bar
    public final void updateControlVisibility() {

        if (hideControls || canAutoHideControls()) {
            backgroundPanel.setVisibility(View.GONE);
        } else {
            backgroundPanel.setVisibility(View.VISIBLE);
        }

        if (hideProgress || canAutoHideControls()) {
            progressPanel.setVisibility(View.GONE);
         } else {
			if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (progressSlider != null) {
                progressSlider.setVisibility(View.VISIBLE);
            }

            currentTimeView.setVisibility(View.VISIBLE);
            remainingTimeView.setVisibility(View.VISIBLE);
            progressPanel.setVisibility(View.VISIBLE);
        }

		if (volumeControlLayout != null) {
            if (hideVolume || canAutoHideControls()) {
                volumeControlLayout.setVisibility(View.GONE);
            } else {
                volumeControlLayout.setVisibility(View.VISIBLE);
                if (hideControls) {
                    int paddingTop = getResources().getDimensionPixelSize(R.dimen.volume_controls_vert_padding);
                    volumeControlLayout.setPadding(volumeControlLayout.getPaddingLeft(), paddingTop, volumeControlLayout.getPaddingRight(), volumeControlLayout.getPaddingBottom());
                }
                else {
                    volumeControlLayout.setPadding(volumeControlLayout.getPaddingLeft(), 0, volumeControlLayout.getPaddingRight(), volumeControlLayout.getPaddingBottom());
                }
            }
        }
    }

    public final void resetAutoHide() {
        scheduleAutoHide(4);
    }

    public final void updateDividers() {

        if(getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            if (albumArtMode == -1) {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else if (albumArtMode == 0
					|| albumArtMode == 2
					|| albumArtMode == 1
					|| albumArtMode == 6)
            {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
        }
        else {
            if (albumArtMode == -1) {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else if (albumArtMode == 0
                    || albumArtMode == 2
                    || albumArtMode == 1
                    || albumArtMode == 6)
            {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else if (albumArtMode == 4) {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
        }
    }

    public final void scheduleAutoHide(int delayInSec) {
        uiHandler.removeMessages(22);
        uiHandler.removeMessages(23);

        if (delayInSec <= 0 || !canShowControls()) {
            return;
        }

        uiHandler.sendEmptyMessageDelayed(22, delayInSec * 1000);
    }

    public final void updateControls(boolean isOpen, boolean isAnimate) {
		
		boolean isSlideUp = !isOpen && fullscreenHideStatusBar;

        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            animateVisibility(audioPlayerView, isOpen, isAnimate);
        } else {
            if (extraInfoView != null) {
                animateVisibility(extraInfoView, !isSlideUp, isAnimate);
            }
        }
		
		// Set system ui flag
		setSystemUiFlag(isSlideUp, View.SYSTEM_UI_FLAG_FULLSCREEN);

    }

    public final void scheduleControlsHide(int delayInSec) {
        uiHandler.removeMessages(23);

        if (delayInSec <= 0 || !canShowControls()) {
            return;
        }

        uiHandler.sendEmptyMessageDelayed(23, delayInSec * 1000);
    }

    public final void setAllControlsVisible(final boolean visible, final boolean isAnimate) 
    {

        boolean linkVisible = visible;
        if(!visible) {
            linkVisible = !fullscreenHideControls;
        }

        try {
            animateVisibility(progressPanel, linkVisible && !hideProgress, isAnimate);
            animateVisibility(backgroundPanel, linkVisible && !hideControls, isAnimate);
            animateVisibility(albumArtContainer, linkVisible && this.podcastControlShown, isAnimate);
            animateVisibility(bottomPanel, linkVisible && control2LayoutOn, isAnimate);
            animateVisibility(volumeControlLayout, linkVisible && !hideVolume, isAnimate);
            animateVisibility(statusBarBackground, linkVisible, isAnimate);
            animateVisibility(navBarBackground, linkVisible, isAnimate);
            updateControls((visible || fullscreenHideTag) ? visible : true, isAnimate);
             
            View controlLayout = findViewById(R.id.visualization_control_layout);
            if (controlLayout != null) {
                animateVisibility(controlLayout, visible, isAnimate);
            }

            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                animateVisibility(audioPlayerView, visible, isAnimate);
            }

        } catch (Exception e ) {
   
        }
    }

    public final boolean isVisualizationState() {
        return albumArtMode == 3 ||
                albumArtMode == 4 ||
                albumArtMode == 5;
    }

    public final void animateVisibility(final View view, final boolean isShow, final boolean isAnimate)
    {
        try {
            view.animate().cancel();
            if (isShow) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    if (isAnimate) {
                        view.setAlpha(0);
                        view.animate().alpha(1).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    if (isAnimate) {
                        view.animate().alpha(0).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility(View.GONE);
                                view.setAlpha(1);
                            }
                        });
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isVisualizationAvailable() {
        if (isVisualizing()) {
            return ColorPalette.isEnabled();
        }
        return (ColorPalette.isEnabled() || albumArtMode == 3 || albumArtMode == 4);
    }

    public final void showBalanceMessage(boolean update, int balanceValue) {

        String title = getString(R.string.jacc_soundbalance_seekcontrol);
        showMessage(update, title + ": " + balanceValue + "%", true);
    }

    public boolean isVolumeAvailable() {
        if (isVisualizing()) {
            return ColorPalette.isEnabled();
        }

        return (ColorPalette.isEnabled() || albumArtMode == 4);
    }

    public final void showPopupMenu(View anchorView, Rect anchorCoordinates) {
        ItemMenu popupMenu = createPopupMenu((ViewGroup) rootLayout, true, true, true);

        if (FeatureFlags.isVisualizationSupported()) {
            popupMenu.addItem(new MenuActionItem(20, getString(R.string.visualization),
                    getResources().getDrawable(R.drawable.plugin_menu_visualization), false));
        }

        if(canShowControls()) {
            popupMenu.show(rootLayout, null);
        } else {
            if (anchorCoordinates!= null) {
                popupMenu.showAtRect(anchorView, anchorCoordinates, null);
            }
            else {
                popupMenu.show(anchorView, null);
            }
        }
    }

    public final int getTouchZone(MotionEvent e) {
        try {
            int[] touchOffset = getTouchOffset(e);
            if(touchOffset!= null) {

                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    int imgVwWidth = albumArtView2.getHeight();
                    int imgVwHeight = albumArtView2.getWidth();
                    if (imgVwHeight == 0) {
                        if (albumArtMode == 6 ||
                            albumArtMode == 4 ||
                            albumArtMode == 5 ) {
                            imgVwHeight = DisplayUtils.getScreenSize(this).x / 3;
                        }
                    }

                    if (touchOffset[0] >= 0 && touchOffset[0] < imgVwHeight && touchOffset[1] >= 0 && touchOffset[1] < imgVwWidth) {
                        int t3 = albumArtView2.getHeight() * 1 / 3;
                        if (touchOffset[1] < t3) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                }
                else {
                    // Calculate dimension
                    int t2 = albumArtView2.getHeight() / 3;

                    if (touchOffset[0] >= 0 && touchOffset[0] < albumArtView2.getWidth() && touchOffset[1] >= 0 && touchOffset[1] < t2) {
                        int t1 = albumArtView2.getWidth() * 2 / 3;
                        if (touchOffset[0] > t1) {
                            return 2;
                        }
                        else {
                            return 1;
                        }
                    }
                }
            }
        } catch (Exception e1 ) {
        }
        return 0;
    }

    public final void showTimeMessage(boolean update, long newPosition) {
        String info = SizeFormatter.formatDuration((int) newPosition, false);
        showMessage(update, info, false);
    }

    @Override
    public void updateMenuItems(ItemMenu menu) {
        super.updateMenuItems(menu);

        if (menu == null) {
            return;
        }

        try {

            if (FeatureFlags.isVisualizationSupported()) {
                View bon = menu.findItemView(20);
                if (bon != null) {
                    TextView itemTitle = ((TextView) bon.findViewById(R.id.tv_title));
                    String actionName = getString(R.string.visualization);
                    if (isVisualizerReady()) {
                        itemTitle.setText(actionName + "    \u2713");
                    }
                    else {
                        itemTitle.setText(actionName + "      ");
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    public final boolean isVisualizing() {
        return visualizationEnabled && isBluetoothOutput;
    }

    public final void showMessage(boolean update, String message, boolean centerAlign) {

        if (update) {

            if (infoTextView.getVisibility() != View.VISIBLE) {
                infoTextView.setVisibility(View.VISIBLE);
            }
            infoTextView.setText(message);
            uiHandler.removeMessages(3);

            if (centerAlign) {
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
        } else if (infoTextView.getVisibility() == View.VISIBLE){
            infoTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshFromIntent(Intent intent) {
        try {
            super.refreshFromIntent(intent);
            boolean isFavorite = JMediaContentProvider.isFavorite(this, MediaActions.getCurrentItem());
            favoriteButton.setSelected(isFavorite);

        } catch (Exception e) {

        }
    }

    public final boolean isVisualizerReady() {
        try {
            if (visualizerView != null  && visualizer != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void showSpeedAdjustHint() {
        int msgCounter = prefs.getInt("SpeedAdjustMsgCounter", 0);
        if (msgCounter < 4) {
            Resources r = getResources();
            showMessage(r.getString(R.string.speed_adjust_msg));
            msgCounter++;
            prefsEditor.putInt("SpeedAdjustMsgCounter", msgCounter);
            prefsEditor.commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        try {
            final int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN && !event.isAltPressed() && !event.isCtrlPressed()
                    && !event.isShiftPressed() && !event.isFunctionPressed() && !event.isMetaPressed()) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        // handle keyboard input
                        if (canShowControls()) {

                            boolean isHiddenState = canAutoHideControls();
                            resetAutoHide();
                            if (isHiddenState) {
                                playButton.requestFocus();
                                setAllControlsVisible(true, true);

                                return true;
                            }
                        }
                    }
                    break;


                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }

        return super.dispatchKeyEvent(event);
    }

    public final SubMenu createQuickSettingsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(0, 64, 0, (getString(R.string.quick_settings) + "..."));
        subMenu.setHeaderTitle(getResources().getString(R.string.quick_settings));
        subMenu.setIcon(getTabDrawable(R.drawable.ic_menu_quick_settings));

        if (AppSettings.isThemeSelectable()) {
            MenuItem anItem = subMenu.add(0, 75, 0, R.string.layout_theme_preference_title);
            anItem.setIcon(getTabDrawable(R.drawable.ic_menu_theme));
            anItem = subMenu.add(0, 67, 0, R.string.browser_accent_color_title);
            anItem.setIcon(getTabDrawable(R.drawable.ic_menu_empty));
        }


        subMenu.add(0, 69, 0, R.string.albumart_display_options_title).setIcon(getTabDrawable(R.drawable.ic_menu_albumart_mode));

        boolean allowBackground = (albumArtMode == -1 || albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1 || albumArtMode == 6);
        if (allowBackground) {
            subMenu.add(0, 68, 0, R.string.playbackwindow_background_picture_preference_title).setIcon(getTabDrawable(R.drawable.ic_menu_background_mode));
        }

        MenuItem favoriteVisibility = subMenu.add(0, 89, 0, getString(R.string.show_favorites_title)).setIcon(getTabDrawable(R.drawable.ic_menu_favorite_off));
        if (favoriteVisibility != null){
            favoriteVisibility.setEnabled(prefs.getBoolean("use_new_button", true));
        }
        subMenu.add(0, 84, 0, getString(R.string.ui_settings_title) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_ui_settings));
        if (FeatureFlags.isVisualizationSupported()) {
            subMenu.add(0, 95, 0, R.string.visualization_latency_menu_title).setIcon(getTabDrawable(R.drawable.ic_menu_visualization));
        }

        boolean hasSettingPermission = PermissionUtils.canWriteSettings(this);

        MenuItem colorMenuItem = menu.findItem(67);
        if (colorMenuItem != null) {
            colorMenuItem.setEnabled(hasSettingPermission);
        }

        return subMenu;
    }

    public final boolean canShowControls() {
        return (isVisualizerReady() && isBluetoothOutput);
    }

    public final void showVolumeMessage(boolean update, int volumeValue) {

        if (volumeValue < 0) {
            volumeValue = getVolumePercent();
        }

        String volumeTitle = getString(R.string.jacc_volcontrol_seekcontrol);
        showMessage(update, volumeTitle + ": " + volumeValue + "%", true);
    }

    public final void applyPlayerTheme() {
        // This is read before ColorPalette.applyTheme runs below. backgroundView and progressPanel
        // therefore get the panel colour that was in effect when this method was entered.
        int colorPanel = ColorPalette.getBackgroundColor();
        int orientation = getOrientation();

        // background panel
        try {
            if (isVisualizing()) {
                ColorPalette.applyTheme(this, VisualizerPresets.getEnabledFlag(visualizationMode) ? 6 : 4);
            } else {
                ColorPalette.applyTheme(this, ColorPalette.selectedTheme);
            }
            volumeControlLayout.setBackgroundColor(Color.TRANSPARENT);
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
                if ((albumArtContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                        && (getOrientation() == Configuration.ORIENTATION_PORTRAIT)) {

                    params = (ViewGroup.MarginLayoutParams) albumArtContainer
                            .getLayoutParams();
                }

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

                if (params != null) {
                    albumArtContainer.requestLayout();
                }
            } catch (Exception e) {
            }
        }

        // background panel and divider
        try {
            View backgroundView = findViewById(R.id.audio_player_center_background);
            if (backgroundView != null) {
                if (isVisualizing()) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                } else if (albumArtMode == -1) {
                    backgroundView.setBackgroundColor(colorPanel);
                } else {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            if (progressPanel != null) {
                if (isVisualizing()) {
                    progressPanel.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (albumArtMode == -1 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                        progressPanel.setBackgroundColor(colorPanel);
                    } else if (albumArtMode == 3) {
                        progressPanel.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        progressPanel.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (statusBarBackground != null) {
            try {
                // Change status bar color if support status bar tint
                if (AppSettings.supportsSystemBarColors()) {
                    if (albumArtMode == -1 && !isVisualizing()) {
                        statusBarBackground.setBackgroundColor(ColorPalette.getDividerColor());
                    } else {
                        statusBarBackground.setBackgroundColor(Color.TRANSPARENT);
                    }
                    final boolean statusBarColorAlbumart = isNetworkBrowserActivity()
                            && (orientation == Configuration.ORIENTATION_LANDSCAPE)
                            && albumArtMode == 3;

                    if (statusBarColorAlbumart) {
                        getWindow().setStatusBarColor(ColorPalette.getStatusBarColor(false));
                    } else {
                        if (AppSettings.supportsTranslucentBars()) {
                            if (!statusBarColorAlbumart) {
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
                    // Without status-bar tint, statusBarBackground changes only for mode -1 or, in a light
                    // theme, modes 0, 1, 2, 3 and 5. Mode 4 and the dark theme leave its
                    // background as is.
                    if (albumArtMode == -1) {
                        statusBarBackground.setBackgroundColor(ColorPalette.getDividerColor());
                    } else if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1
                            || albumArtMode == 3 || albumArtMode == 5) {
                        if (ColorPalette.isLightTheme())
                            statusBarBackground.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (navBarBackground != null) {
            try {
                if (isVisualizing()) {
                    navBarBackground.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (albumArtMode == -1) {
                        navBarBackground.setBackgroundColor(ColorPalette.getDividerColor());
                    } else if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1
                            || albumArtMode == 5) {
                        navBarBackground.setBackgroundColor(Color.TRANSPARENT);
                    } else if (albumArtMode == 3) {
                        navBarBackground.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } catch (Exception e) {
            }

            // The navigation-bar colours are set only inside the navBarBackground null check, so a
            // layout without navBarBackground never updates them here. They also change only when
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
                    if (albumArtMode != 3) {
                        albumArtAnimView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            if (isVisualizing()) {
                albumArtView2.setVisibility(View.INVISIBLE);
            } else {
                if ((albumArtMode == -1) || (albumArtMode == 0) || (albumArtMode == 2)
                        || (albumArtMode == 1)) {
                    albumArtView2.setVisibility(View.VISIBLE);
                } else {
                    albumArtView2.setVisibility(View.VISIBLE);
                    albumArtView2.setImageBitmap(null);
                }
            }

            if (FeatureFlags.isRoundedAlbumArtEnabled()) {
                // Set round corner to album art
                if (albumArtView2 instanceof JRoundedImageView) {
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
                artistNameView.setTypeface(null, Typeface.BOLD);
                albumNameView.setTypeface(null, Typeface.BOLD);
                queuePositionView.setTypeface(null, Typeface.BOLD);
                currentTimeView.setTypeface(null, Typeface.BOLD);
                remainingTimeView.setTypeface(null, Typeface.BOLD);

            } else if (ColorPalette.isLightTheme()
                    || (albumArtMode == 4 && orientation != Configuration.ORIENTATION_PORTRAIT)) {
                Logger.log("Typeface: NORMAL");
                artistNameView.setTypeface(null, Typeface.NORMAL);
                albumNameView.setTypeface(null, Typeface.NORMAL);
                queuePositionView.setTypeface(null, Typeface.NORMAL);
                currentTimeView.setTypeface(null, Typeface.NORMAL);
                remainingTimeView.setTypeface(null, Typeface.NORMAL);

            } else {
                Logger.log("Typeface: MEDIUM");
                artistNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                albumNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                queuePositionView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                currentTimeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                remainingTimeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        } catch (Exception e) {
        }

        try {
            // diff tag color by screen background
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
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
            topBlurView = (BlurView) findViewById(R.id.blurview_top);
            bottomBlurView = (BlurView) findViewById(R.id.blurview_bottom);
            if (topBlurView != null) {
                float radius = 10f;
                View playerView = this.findViewById(R.id.audio_player);

                topBlurView.setBlurTarget(((ViewGroup) playerView)).setBlurRadius(radius);
                topBlurView.setBlurAutoUpdate(false);
            }
            if (bottomBlurView != null) {
                float radius = 10f;
                View playerView = this.findViewById(R.id.audio_player);

                bottomBlurView.setBlurTarget(((ViewGroup) playerView)).setBlurRadius(radius);
                bottomBlurView.setBlurAutoUpdate(false);
            }

        } catch (Exception e) {
        }
        updateDividers();
        updateControlButtons();
        applyVolumeSeekBarTheme();
        tintVisualizationControls();
    }

    public final boolean canAutoHideControls() {
        return canShowControls() && !uiHandler.hasMessages(22);
    }

    public final void reloadPlaybackState() {
        if (playbackService == null) {
            return;
        }
        handleVoiceSearchQuery();
        handleIncomingPlaybackIntent();
        updateTrackInfo(true, false);
        scheduleDelayedUpdate(refreshProgress());
        this.muted = MediaActions.isMuted();
        updateMuteState(true, false);
        loadSpeedOptions();
    }

    @Override
    public void handlePreferenceChange(final String event, Intent intent) {
        super.handlePreferenceChange(event, intent);
        if (event.equalsIgnoreCase("CharacterSetChange")) {
            updateTrackInfo(false, false);
        } else if (event.equalsIgnoreCase("LyricFontSizeChange")) {
            lyricTextView.setTextSize(prefs.getInt("LyricFontSize", lyricFontSizeDefault) + 10);
        } else if (event.equalsIgnoreCase("PlayerThemeChange")) {
            int oldPlayerThemeId = Integer.valueOf(prefs.getString(getThemePreferencesName(), "1"));
            int newPlayerThemeId = ColorPalette.resolveThemeIndex(this, intent.getIntExtra("theme",
                    0));
            if (ColorPalette.isLightTheme() == ColorPalette.isLightThemeIndex(newPlayerThemeId)) {
                ColorPalette.applyPalette(this, newPlayerThemeId);
                ColorPalette.refreshPalette(this);
                albumArtMode = oldPlayerThemeId;
                applyPlayerTheme();
                updateAlbumArt(true);

                adjustLayoutForOrientation();

            } else {
                restartActivity(intent.getIntExtra("from", -1));
            }
        } else if (event.equalsIgnoreCase("PlayerAlbumartModeChange")) {
            albumArtMode = intent.getIntExtra("mode", 0);
            applyPlayerTheme();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaPlaybackActivity.this.updateAlbumArt(true);
                }
            }, 100);
            adjustLayoutForOrientation();
            updateNavigationBar(false);
        } else if (event.equalsIgnoreCase("PlayerBackgroundModeChange")) {
            loadBackgroundPictureSetting();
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
            displayAutoOffMode = Integer
                    .valueOf(prefs.getString("display_autooff_mode", "0"));
            MediaActions.applyDisplayAutoOff(getWindow(), displayAutoOffMode);
            applyWindowFlag();
        } else if (event.equalsIgnoreCase("playbackwindow_hide_curpos_FLAG")) {
            updateTrackInfo(true, false);
        } else if (event.equalsIgnoreCase("vis_fullscreen_hide_tag")) {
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

    public final void updateControlButtons() {
        try {
            String k;

            applyTintColors();
            boolean newButton = prefs.getBoolean("use_new_button", true);
            boolean isFavorite = false;
            if (newButton) {
                try {
                    favoritesMode = showFavoritesMode = Integer.valueOf(prefs.getString(
                            "playbackwindow_show_favorites", "0"));
                    if (showFavoritesMode > 0) {
                        isFavorite = JMediaContentProvider.isFavorite(getBaseContext(),
                                MediaActions.getCurrentItem());
                    }
                } catch (Exception e) {
                }
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    if (isVisualizationAvailable()) {
                        backToLibraryButton.setImageResource(R.drawable.main_backto_library_selector_new);
                        nowPlayingListButton.setImageResource(R.drawable.main_show_playlist_selector_new);
                    } else {
                        backToLibraryButton.setImageResource(R.drawable.main_backto_library_selector_new_light);
                        nowPlayingListButton.setImageResource(R.drawable.main_show_playlist_selector_new_light);
                    }
                }
                if (isVisualizationAvailable()) {
                    playButton2.setImageResource(R.drawable.widget_def_v3_btn_dark_play_selector);
                    nextButton.setImageResource(R.drawable.widget_def_v3_btn_dark_next_selector);
                    favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_dark_prev_selector);
                } else {
                    playButton2.setImageResource(R.drawable.widget_def_v3_btn_light_play_selector);
                    nextButton.setImageResource(R.drawable.widget_def_v3_btn_light_next_selector);
                    favPrevButton.setImageResource(R.drawable.widget_def_v3_btn_light_prev_selector);
                }
                updatePrevButton(showFavoritesMode, isFavorite);
                updateRepeatButton(showFavoritesMode, isFavorite);
                updateShuffleButton(showFavoritesMode, isFavorite);
            } else {

                favoritesMode = showFavoritesMode = 0;
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    backToLibraryButton.setImageResource(R.drawable.main_backto_library_selector);
                    nowPlayingListButton.setImageResource(R.drawable.main_show_playlist_selector);
                }
                playButton2.setImageResource(R.drawable.widget_def_v2_btn_play_selector);
                nextButton.setImageResource(R.drawable.widget_def_v2_btn_next_selector);
                favPrevButton.setImageResource(R.drawable.widget_def_v2_btn_prev_selector);

                updatePrevButton(0, false);
                updateRepeatButton(0, false);
                updateShuffleButton(0, false);
            }
            if (this.isVolumeAvailable()) {
                addToPlaylistButton.setImageResource(R.drawable.tb_add_control_selector);
                favoriteButton.setImageResource(R.drawable.tb_favorite_control_selector);
                sfxButton.setImageResource(R.drawable.tb_sfx_control_selector);
                lyricsButton.setImageResource(R.drawable.tb_lyrics_control_selector);
                timerButton.setImageResource(R.drawable.tb_timer_control_selector);
                wifiButton.setImageResource(R.drawable.tb_wifi_control_selector);
                preferenceButton.setImageResource(R.drawable.tb_preference_control_selector);
                panResetButton.setImageResource(R.drawable.tb_balance_reset_selector);
                controlBarFlipper.setImageResource(R.drawable.tb_control_bar_vflipper_selector);
            } else {
                addToPlaylistButton.setImageResource(R.drawable.tb_add_control_selector_light);
                favoriteButton.setImageResource(R.drawable.tb_favorite_control_selector_light);
                sfxButton.setImageResource(R.drawable.tb_sfx_control_selector_light);
                lyricsButton.setImageResource(R.drawable.tb_lyrics_control_selector_light);
                timerButton.setImageResource(R.drawable.tb_timer_control_selector_light);
                wifiButton.setImageResource(R.drawable.tb_wifi_control_selector_light);
                preferenceButton.setImageResource(R.drawable.tb_preference_control_selector_light);
                panResetButton.setImageResource(R.drawable.tb_balance_reset_selector_light);
                controlBarFlipper.setImageResource(R.drawable.tb_control_bar_vflipper_selector_light);
            }

            k = getResources().getString(R.string.add_to_playlist).replaceAll("\\.\\.\\.", "");
            addToPlaylistButton.setContentDescription(k);
            favoriteButton.setContentDescription(getResources().getText(R.string.favorites));
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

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
        prefsEditor.putBoolean("Control2LayoutOnOff", control2LayoutOn);
        prefsEditor.commit();
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            int[] padd = computeAlbumArtPadding();
            albumArtView2.setPadding(padd[0], padd[1], padd[2], padd[3]);
            albumArtBackView.setPadding(padd[0], padd[1], padd[2], padd[3]);
            if (control2LayoutOn) {
                volumeControlLayout.setVisibility(View.VISIBLE);
                if ((albumArtMode == 3) || (albumArtMode == 4)) {
                    volumeControlLayout.startAnimation(AnimationUtils.loadAnimation(this,
                            R.anim.fade_in_short));
                } else {
                    volumeControlLayout.startAnimation(AnimationUtils.loadAnimation(this,
                            R.anim.fade_in_short));
                }
            } else {
                volumeControlLayout.setVisibility(View.GONE);
            }
        } else {
            if (control2LayoutOn) {
                volumeControlLayout.setVisibility(View.VISIBLE);
                volumeControlLayout.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.push_top_down_for_control2));
            } else {
                volumeControlLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStyleChanged(int targetView, int level) {
        super.onStyleChanged(targetView, level);
        int newValue = prefs.getInt(MediaActions.getPanPreferenceKey(MediaPlaybackActivity.this),
                100);
        panSeekBar.setProgress(newValue);
    }

    /**
     * trackNameView and queuePositionView are cast to JOutlineTextView. If either cast fails, the
     * ClassCastException reaches the caller. extraInfoView is optional.
     */
    public final void applyTagColors(boolean lightTheme) {
        if (lightTheme) {
            trackNameView.setTextColor(getResources().getColor(R.color.player_tag_primary));
            ((JOutlineTextView) trackNameView).setStroke(getResources().getColor(
                    R.color.player_time_shadow));
            artistNameView.setTextColor(getResources().getColor(R.color.player_tag_secondary));
            ((JOutlineTextView) queuePositionView).setStroke(getResources().getColor(
                    R.color.player_time_shadow));
            albumNameView.setTextColor(getResources().getColor(R.color.player_tag_secondary));
            ((JOutlineTextView) queuePositionView).setStroke(getResources().getColor(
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
            artistNameView.setTextColor(getResources().getColor(R.color.player_tag_secondary_light));
            ((JOutlineTextView) queuePositionView).setStroke(getResources().getColor(
                    R.color.player_time_shadow_light));
            albumNameView.setTextColor(getResources()
                    .getColor(R.color.player_tag_secondary_light));
            ((JOutlineTextView) queuePositionView).setStroke(getResources().getColor(
                    R.color.player_time_shadow_light));

            if (extraInfoView != null) {
                extraInfoView.setTextColor(getResources().getColor(
                        R.color.player_tag_secondary_light));
            }
        }
    }

    public final void startAutoPlaybackSearch(int type) {
        try {
            String artistName = TextHelper.fixMojibakeTrimmed(playbackService.getArtistName(), characterSet);
            String albumName = TextHelper.fixMojibakeTrimmed(playbackService.getAlbumName(), characterSet);
            String trackName = TextHelper.fixMojibakeTrimmed(playbackService.getTrackName(), characterSet);
            String filePath = playbackService.getFilePath();
            if (!searchOnline(artistName, albumName, trackName, -1L, -1L, playbackService.getDuration(), filePath, type, null)) {
                Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
            } else if ((this.albumArtMode == 3) || (this.albumArtMode == 4) || (this.albumArtMode == 5)) {
                findViewById(R.id.albumart_downloader_background).setBackgroundColor(0xC0000000);
            }
        } catch (Exception ex) {

        }

    }

    public void playPlaylistWithDefaults() {
        try {
            toggleFavorite(MediaActions.getCurrentItem(), null);
        } catch (Exception ex) {
        }
    }

    public final void applyTimeTextTheme(boolean mode) {
        if (mode) {
            queuePositionView.setTextColor(getResources().getColor(R.color.player_curpos));
            ((JOutlineTextView) queuePositionView).setStroke(getResources().getColor(R.color.player_curpos_shadow));
            currentTimeView.setTextColor(getResources().getColor(R.color.player_time));
            ((JOutlineTextView) currentTimeView).setStroke(getResources().getColor(R.color.player_time_shadow));
            remainingTimeView.setTextColor(getResources().getColor(R.color.player_time));
            ((JOutlineTextView) remainingTimeView).setStroke(getResources().getColor(R.color.player_time_shadow));
        } else {
            queuePositionView.setTextColor(getResources().getColor(R.color.player_curpos_light));
            ((JOutlineTextView) queuePositionView).setStroke(getResources().getColor(R.color.player_curpos_shadow_light));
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
        prefsEditor.putBoolean("LyricViewOnOff", isLayoutFixed);
        prefsEditor.commit();

        adjustLayoutForOrientation();

    }

    public final void tintVisualizationControls() {
        try {
            int[] listSrc = {R.drawable.vis_auto_change_none, R.drawable.vis_auto_change_track, R.drawable.vis_auto_change_15, R.drawable.vis_auto_change_30, R.drawable.vis_auto_change_60};
            View vl = findViewById(R.id.visualization_control_layout);
            if (vl != null && AppSettings.isNewLayout()) {
                ColorStateList tint = trackNameView.getTextColors();

                ImageButton imgBtn = vl.findViewById(R.id.vis_stop);
                imgBtn.setOnClickListener(this);
                imgBtn.setImageTintList(tint);

                imgBtn = vl.findViewById(R.id.vis_fullscreen_toggle);
                imgBtn.setOnClickListener(this);
                imgBtn.setImageTintList(tint);

                imgBtn = vl.findViewById(R.id.vis_auto_change);
                imgBtn.setOnClickListener(this);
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
            intent.putExtra("query", this.getString(R.string.lyric_category_title) + " " + MediaActions.normalizeQuery(characterSet));
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public final void togglePodcastControl() {
        // Here podcastControlShown tracks whether the podcast control is showing. It flips on every call
        // and is saved as "PodCastControlOnOff2".
        if (!podcastControlShown) {
            podcastControlView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_down_top);
            podcastControlView.startAnimation(animation);
            podcastControlShown = !podcastControlShown;
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_down);
            podcastControlView.startAnimation(animation);
            podcastControlView.setVisibility(View.GONE);
            podcastControlShown = !podcastControlShown;
        }
        prefsEditor.putBoolean("PodCastControlOnOff2", podcastControlShown);
        prefsEditor.commit();

        adjustLayoutForOrientation();
    }

    public final void updateVisualizationLayout() {
        try {
            if (visualizationEnabled && isBluetoothOutput) {
                boolean uiTheme = ColorPalette.isDarkMode();
                if (!uiTheme && !VisualizerPresets.getEnabledFlag(this.visualizationMode) || uiTheme && VisualizerPresets.getEnabledFlag(this.visualizationMode)) {
                    applyPlayerTheme();
                }
                this.albumArtContainer.setBackgroundColor(0);
                this.albumArtAnimView.setBackgroundColor(0);
                this.albumArtView2.setVisibility(View.INVISIBLE);
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                    this.infoPanel.setVisibility(View.INVISIBLE);

            } else if (isBluetoothOutput != isVisualizerReady || (isBluetoothOutput && !visualizationEnabled)) {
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

        visualizationMode = VisualizerPresets.getSavedMode(MediaPlaybackActivity.this);

        JFilePlayer.visSetFlag(1);
        uiHandler.removeMessages(20);
        Intent intent = new Intent();
        intent.setClass(this, JVisStartDialog.class);
        intent.putExtra("isLightTheme", ThemeUtils.isLightTheme(MediaPlaybackActivity.this));
        intent.putExtra("vis_mode", visualizationMode);
        intent.putExtra("vis_flag", visualizationEnabled);
        intent.putExtra("vis_on", isVisualizerReady());
        if (FeatureFlags.isVisualizationSupported()) {
            JVisStartDialog.sourceActivity = MediaPlaybackActivity.this;
        }
        startActivityForResult(intent, 9100);
    }

    public final void shufflePlaylist() {
        if (playbackService == null) return;
        try {
            playbackService.cycleShuffle();
            int shuffleMode = playbackService.getShuffleMode();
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
                volumeSeekBar.setThumbOffset(volumeSeekBar.getPaddingLeft());

                panSeekBar.setBackgroundResource(R.drawable.vol_seekbar_bg);
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector));
                panSeekBar.setThumbOffset(panSeekBar.getPaddingLeft());

                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.vb_mute_control_selector));
                volumeSeekBar2.setBackgroundResource(R.drawable.vol_seekbar_bg);
                volumeSeekBar2.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector));
                volumeSeekBar2.setThumbOffset(volumeSeekBar2.getPaddingLeft());

            } else {
                muteButton2.setImageDrawable(getResources().getDrawable(R.drawable.tb_mute_control_selector_light));
                volumeSeekBar.setBackgroundResource(R.drawable.vol_seekbar_light_bg);

                volumeSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector_light));
                volumeSeekBar.setThumbOffset(volumeSeekBar.getPaddingLeft());

                panSeekBar.setBackgroundResource(R.drawable.vol_seekbar_light_bg);
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector_light));
                panSeekBar.setThumbOffset(panSeekBar.getPaddingLeft());

                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.vb_mute_control_selector_light));
                volumeSeekBar2.setBackgroundResource(R.drawable.vol_seekbar_light_bg);
                volumeSeekBar2.setThumb(getResources().getDrawable(R.drawable.vol_seekbar_thumb_selector_light));
                volumeSeekBar2.setThumbOffset(volumeSeekBar2.getPaddingLeft());

            }

        } catch (Exception ex) {

        }
    }

    public final void handleIncomingPlaybackIntent() {
        try {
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
            if (!Intent.ACTION_SEND.equals(action)
                    && !Intent.ACTION_SEND_MULTIPLE.equals(action)
                    && Intent.ACTION_VIEW.equals(action) && uri != null) {
                playFromUri(uri);
                setIntent(new Intent());
            }
        } catch (Exception ex) {

        }
    }

    public final void unregisterReceivers() {
        if (receiversRegistered) {
            uiHandler.removeMessages(1);
            Logger.unregisterReceiver(this, statusReceiver);
            Logger.unregisterReceiver(this, volumeReceiver);

            receiversRegistered = false;
        }
    }

    public final boolean canShowVisualization() {
        return FeatureFlags.isVisualizationSupported()
                && BitmapBackground.bitmaps[0] != null
                && !BitmapBackground.bitmapReady[0]
                && !MediaActions.isBlurEnabled()
                && this.backgroundMode != 2;
    }

    public final void playFromUri(Uri uri) {
        try {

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
                        if (TextUtils.isEmpty(fileName) && uri.getAuthority().equalsIgnoreCase("com.google.android.gms.fileprovider")) {
                            File file = new File(Environment.getExternalStorageDirectory(), uri.getPath());
                            fileName = file.getAbsolutePath();
                            Logger.log("FILE: Content Scheme: filename from provider: " + file.getAbsolutePath() + ", exists: " + file.exists());
                        }
                    } else {
                        fileName = uri.toString();
                        Logger.log("FILE: Uri Scheme: " + fileName + " -> " + uri.getPath());
                    }
                }
                File selectedFile = new File(fileName);
                if (selectedFile.exists()) {

                    int kind = FileTypeUtil.getMediaType(selectedFile.getName());
                    if (kind != 0) {
                        ArrayList<MediaItem> toAdd = new ArrayList<MediaItem>();
                        long id = MediaActions.findMediaIdByPath(this, fileName);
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
                if (prefs.getBoolean("use_new_button", true)) {
                    backToLibraryButton.setImageTintList(generaltint);
                    nowPlayingListButton.setImageTintList(generaltint);

                }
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
                // volumeSeekBar2 may be absent, while the volume and pan bars are used unchecked.
                if (volumeSeekBar2 != null) {
                    volumeSeekBar2.setProgressTintList(progressbartint);

                }
                panSeekBar.setProgressTintList(progressbartint);
                slowSpeedButton.setImageTintList(generaltint);
                fastSpeedButton.setImageTintList(generaltint);

            } else if (AppSettings.isClassicTheme()) {

                tint = AccentColors.getColors(MediaPlaybackActivity.this);
                if (tint != null) {
                    if (prefs.getBoolean("use_new_button", true)) {
                        backToLibraryButton.setColorFilter(tint[0]);
                        nowPlayingListButton.setColorFilter(tint[0]);

                    }
                    slowSpeedButton.setColorFilter(tint[0]);
                    fastSpeedButton.setColorFilter(tint[0]);
                } else {
                    if (prefs.getBoolean("use_new_button", true)) {
                        backToLibraryButton.setColorFilter(null);
                        nowPlayingListButton.setColorFilter(null);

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
                        progressBar.setThumb(seekDrawable);
                        progressBar.setThumbOffset(progressBar2.getPaddingLeft());
                    }
                }
                applyProgressTint(volumeSeekBar, tint);
                if (volumeSeekBar2 != null) {
                    applyProgressTint(volumeSeekBar2, tint);
                }
                applyProgressTint(panSeekBar, tint);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public final void updateVisualizationWindow(int mode) {
        try {
            if (visualizer != null) {
                int presetCount = VisualizerPresets.getPresetCount();
                if (mode < 0 || mode >= presetCount) {
                    mode = 0;
                }
                View vis = getVisualizationView(isBluetoothOutput);
                visualizer.setColorScheme(vis, mode);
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
                    pendingVoiceSearchExtras = null;
                }
            } catch (Exception ex) {

            }
        }
    }

    public final void applyProgressTint(ProgressBar progress_bar, int[] tint) {
        try {
            LayerDrawable progressDrawable = (LayerDrawable) progress_bar.getProgressDrawable();
            Drawable target = (ClipDrawable) progressDrawable.findDrawableByLayerId(android.R.id.progress);
            if (tint != null) {
                target.setColorFilter(tint[0], PorterDuff.Mode.SRC_IN);
            } else {
                target.setColorFilter(null);
            }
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
            if (presetCount > 0) {
                presetCount = VisualizerPresets.getPresetCount();
                if (automode < 0 || automode >= presetCount) {
                    automode = 0;
                }
                if (token == 2) {
                    automode = (int) (Math.random() * presetCount);
                    if (automode == this.visualizationMode) {
                        automode = (automode + 1) % presetCount;
                    }
                } else if (token > 0) {
                    automode = (automode + 1) % presetCount;
                } else if (token < 0) {
                    automode = (automode + presetCount - 1) % presetCount;
                }
            }
            if (this.visualizationMode != automode) {
                this.visualizationMode = automode;
                prefs.edit().putInt("playbackwindow_visualization_mode", automode).commit();
                Logger.log("VIS: change vis to " + this.visualizationMode);
                updateVisualizationWindow(this.visualizationMode);
                if (show_toast) {
                    String tmp = String.format(this.getResources().getString(R.string.visualization_changed_msg), VisualizerPresets.getTitle(automode));
                    showMessage(tmp);

                }
                updateVisualizationLayout();
            }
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
        Message msg = uiHandler.obtainMessage(10);
        uiHandler.removeMessages(10);
        uiHandler.sendMessageDelayed(msg, 1000);
    }

    public final void updateAlbumArt(boolean force) {
        View animView = null;
        if (force) {
            currentArtKey = null;
        }
        if (isVisualizing()) {
            albumArtContainer.setBackgroundColor(0);
            albumArtAnimDirection = 0;
            return;
        }
        if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true) && albumArtAnimDirection != 0) {
            View animTarget;
            if (albumArtMode == 3 || albumArtMode == 4 || albumArtMode == 5) {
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
                animTarget = null;
            }
            if (animView != null) {
                // A positive direction pairs slideLeftInAnimation with slideLeftOutAnimation, and a negative
                // one pairs slideRightInAnimation with slideRightOutAnimation.
                if (albumArtAnimDirection > 0) {
                    animTarget.startAnimation(slideLeftInAnimation);
                    animView.setVisibility(View.VISIBLE);
                    animView.startAnimation(slideLeftOutAnimation);
                } else if (albumArtAnimDirection < 0) {
                    animTarget.startAnimation(slideRightInAnimation);
                    animView.setVisibility(View.VISIBLE);
                    animView.startAnimation(slideRightOutAnimation);
                }
            }
            albumArtAnimDirection = 0;
        } else {
            if (albumArtMode == -1 || albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1) {
                applyAlbumArtBitmap(albumArtBitmap);
                refreshAlbumArt();
            } else if (albumArtMode == 6) {
                albumArtView2.setImageBitmap(null);
                refreshAlbumArt();
            } else {
                applyBackground(albumArtBitmap, MediaActions.isBlurEnabled());
            }
        }
    }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {
		        case 4:
		        	try {
                        if(resultCode == RESULT_OK) {
                            Uri uri = data.getData();
                            if(uri != null && MediaActions.getCurrentAudioId() >= 0) {
                                long[] ids = new long[1];
                                ids[0] = MediaActions.getCurrentAudioId();
                                MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), ids, false);
                            }
                        }
		        	}catch(Exception ex) {
		        		
		        	}
                    break;
  				case 10:
                    MediaActions.onDeleteResult(this, resultCode, false);
                    if(resultCode == RESULT_OK) {
    					try {
    						ImageLoader.evictFromMemory(FileUtils.normalizePath(MediaActions.getCurrentItem().getPath()));
    					}catch(Exception ex) {
    						
    					}
                    }
			       break;
  				case 9100:
					if(resultCode == RESULT_OK) {
						visualizationMode = VisualizerPresets.getSavedMode(this);
						isBluetoothOutput = prefs.getBoolean("player_visualization_fullscreen", true);
						String runKey = PermissionUtils.isPurchased() ? "playbackwindow_visualization_run_first_purchased" : "playbackwindow_visualization_run_first";
		         		int runCount = prefs.getInt(runKey, 0);
		         		
		         		// The hint dialog is shown only on the first two runs.
		         		if(runCount < 2) {
							String displayMesg = getString(R.string.visualization_adjust_latency_summary);
							if (PermissionUtils.isPurchased())
							{
								displayMesg +=  "\n\n" + getString(R.string.visualization_use_gesture_summary);		
							}
							
							new AlertDialog.Builder(this)
		         				.setTitle(getString(R.string.visualization))
		         				.setMessage(displayMesg)
		         				.setPositiveButton(getString(R.string.ok),null)
		         				.show();	
		         			prefsEditor.putInt(runKey, runCount + 1).commit();
  	        			}	
						setVisualizationEnabled(true);

					}else if(resultCode == 2) {
						setVisualizationEnabled(false);
					}else {
						JFilePlayer.visSetFlag(visualizationEnabled ? 1 : 0);
						changeVisualizationMode(0,false);
					}
			        break;
		    }
	    }

		@Override
		public void onAnimationEnd(Animation animation) {
			if(animation == slideLeftInAnimation || animation == slideRightInAnimation) {
				if(albumArtBackView != null) {
					albumArtBackView.setImageBitmap(null);
					albumArtBackView.setVisibility(View.INVISIBLE);				
				}
				if(albumArtBackgroundView != null) {
					albumArtBackgroundView.setBackgroundDrawable(null);
					albumArtBackgroundView.setVisibility(View.INVISIBLE);				
				}
				
		        if(canShowVisualization() == false && (albumArtMode == -1 || albumArtMode == 0 ||
						albumArtMode == 2 || albumArtMode == 1)) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								MediaPlaybackActivity.this.refreshAlbumArt();
							}catch(Exception ex) {
								
							}
						}
					}, 50L);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onBackPressed() {
            if (releaseAlbumArt()) {
                return;
            }
            if (isTaskRoot())
			{
				int activeTab = MediaActions.getIntPref(this, "active_tab_v2", 0);
				MediaActions.showBrowserTab(this, activeTab, true);
			}else {
				super.onBackPressed();
			}
		}

		@Override
        public void onClick(View v) {
            resetAutoHide();

       		switch (v.getId()) {
				
			    case R.id.slowSpeed:
	                slowSpeedActive = !slowSpeedActive;
	                fastSpeedActive = false;
	                if(slowSpeedActive == true) {
	                	showMessage("Speed",Integer.valueOf(slowSpeedOption));
	                	prefsEditor.putString("speed_option", slowSpeedOption);
	                	prefsEditor.commit();
	                } else {
	                	resetSpeed();
	                }
	                
	                updateSpeedButtons();
	                showSpeedAdjustHint();
	                
	                break;
			    case R.id.fastSpeed:
	                fastSpeedActive = !fastSpeedActive;
	                slowSpeedActive = false;
	                if(fastSpeedActive == true) {
	                	showMessage("Speed",Integer.valueOf(fastSpeedOption));
	                	prefsEditor.putString("speed_option", fastSpeedOption);
	                	prefsEditor.commit();
	                } else {
	                	resetSpeed();
	                }
	                
	                updateSpeedButtons();
	                showSpeedAdjustHint();
	                break;
	                
			    case R.id.ABSelect:
	                	seekBackward();
	                break;

			    case R.id.next2:
	           			scanForward(-1, -10000L);
	                break;
			    case R.id.prev2:
        			scanBack(-1, -10000L);
                break;
                case R.id.tb_mute:
                case R.id.tb_mute2:
                    muted = !muted;
                    setMuted(muted);
                    updateMuteState(true, true);
                break;
				case R.id.tb_vflipper:
					viewFlipper.showNext();
					break;
                case R.id.idbtngotolibrary:
                    onBackPressed();
		            break;
                case R.id.tb_addto:
                    openContextMenu(v);
                break;

                case R.id.tb_eq:
					playPlaylistWithDefaults();
                    break;
                case R.id.tb_wifi:
					if (FeatureFlags.isWebServerAllowed())
					{
						toggleWebServer();
        			}
                    break;
                case R.id.tb_sfx:
                	try {
                		if(getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        // Anchor the popup just below the button.
                        int[] locs = new int[2];
                        v.getLocationInWindow(locs);
                        Rect r = new Rect(locs[0],locs[1],locs[0]+v.getWidth(),
                        		          locs[1]+v.getHeight());
                        r.bottom += getResources().getDimensionPixelSize(R.dimen.action_popup_offset_y);
        	            showPopupMenu(v,r);
                		} else {
                	         showPopupMenu(audioPlayerView,null);
                		}
                	}catch(Exception ex)
                	{
                		
                	}
                    break;
                case R.id.listmenu:
    	           	showNowPlayingList(1);
                    break;
                case R.id.tb_timer:
                	if (FeatureFlags.needsUpgrade())
					{
						new UpgradeDialog(this).show();
                	}
                	else
					{
						Intent intent = new Intent();
                    intent.setClass(this,JTimerTaskDialog.class);
										intent.putExtra("isLightTheme", ThemeUtils.isLightTheme(this));
										intent.putExtra("vis_on",isVisualizerReady());
                    startActivity(intent);
                	}
                	break;
                case R.id.tb_lyrics:
	                    onLyricToggle();
	                break;
                case R.id.lyric_search:
		               	searchLyricsOnWeb();
		            break;

                case R.id.tb_preference:
               	 openContextMenu(v);
                    break;
                case R.id.tb_pan_reset:
                	{
	                	prefsEditor.putInt(MediaActions.getPanPreferenceKey(this), 100);
	                	prefsEditor.commit();
	
						showMessage("pan",0);			
						panSeekBar.setProgress(100);
						
	                	try {
	                		showMessage(String.format(getResources().getString(R.string.showCurrentPan),0));						
	                	}catch(Exception ex) {
	
	                	}
                	}
	
	                break;
	                
                case R.id.next:
		           	playNext();
                break;
                case R.id.prev:
           			// When favoritesMode is 1, 2 or 3, the prev, shuffle and repeat buttons
           			// respectively call playPlaylistWithDefaults instead of their usual action.
           			if(favoritesMode == 1) {
           				playPlaylistWithDefaults();
           			}else {
           				skipTrack(false);
           			}
                break;
                case R.id.pause:
           			togglePlayback();
                break;
                case R.id.shuffle:
           			if(favoritesMode == 2) {
           				playPlaylistWithDefaults();
           			}else {
           				shufflePlaylist();
           			}
                break;
                case R.id.repeat:
           			if(favoritesMode == 3) {
           				playPlaylistWithDefaults();
           			}else {
           				showRepeatMode();
           			}
                break;
                    
                case R.id.vis_fullscreen_toggle:
                	if(isVisualizerReady())
                	{
						scheduleAutoHide(0);
                		isBluetoothOutput = false;
						prefsEditor.putBoolean("player_visualization_fullscreen", false);
						prefsEditor.commit();
						setVisualizationEnabled(true);    	            
                	}
                    break;
                case R.id.vis_stop:
                	if(isVisualizerReady())
                	{
						scheduleAutoHide(0);
						setVisualizationEnabled(false);
                	}
                    break;		
                case R.id.vis_change_next:
       				changeVisualizationMode(1,true);
                    break;
                case R.id.vis_change_prev:
       				changeVisualizationMode(-1,false);
                    break;
                case R.id.vis_auto_change:
                	if (isVisualizerReady())
					{
						cycleVisualizationAutoChange(true);
                	}
                    break;
                default:
                    break;
                	}
        	}

		@Override
		public void onConfigurationChanged(Configuration config) {
			super.onConfigurationChanged(config);
		}

		@Override
	    public boolean onContextItemSelected(MenuItem aItem) {
            boolean handled = true;
			contextActionsEnabled = true;

	        if (super.onContextItemSelected(aItem)) {
		        return true;
	        }
		    
	        int menuitemclicked = aItem.getItemId();
			switch (menuitemclicked) {
				case 13:
					showPopupMenu(audioPlayerView, null);
					break;
				case 50:
					if (!FeatureFlags.isAlbumArtDownloadAllowed(this))
					{
						MediaActions.showToast(this, getString(R.string.action_item_download_albumart), 0);
					}
					else
					{
						startAutoPlaybackSearch(0);
					}
					break;
				case 51:
					startAutoPlaybackSearch(1);
					break;
				case 52:
					try {
						editTagsForSong(playbackService.getAudioId(), playbackService.getFilePath());
					}catch(Exception ex) {

					}
					break;
				case 53:
					openVisualizationSettings();
					break;
				case 54:
					checkPurchasePrompt(false);
					break;
				case 55:
					toggleLyricView();
					break;

				case 67:
					showAccentColorDialog2();
					break;
				case 68:
					showBackgroundPictureDialog();
					break;
				case 69:
					showAlbumArtModeDialog();
					break;

				case 75:
					showThemeDialog();
					break;
				case 84:
					showUiSettingsDialog();
					break;
				case 89:
					showFavoritesDialog2();
					break;
				case 95:
					showVisualizationLatencyDialog();
					break;

				default:
					handled = false;
					break;
			}

	        return handled;
		}

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	Logger.log("MAIN : onCreate");
			albumArtMode = Integer.valueOf(prefs.getString(this.getThemePreferencesName(),"1"));
			albumArtBw = prefs.getBoolean("player_albumart_bw", false);
				
			int colorIdx = Integer.valueOf(prefs.getString("playbackwindow_background_preferences", "3"));				
			ColorPalette.applyPalette(this, ColorPalette.resolveThemeIndex(this, colorIdx));
				
	        ColorPalette.refreshPalette(this);

			if (ColorPalette.isDarkMode())
			{
				if ( ColorPalette.selectedTheme == 1 )
				{
					setTheme(R.style.jetAudioTheme_Player_Dark_Light);					
				}
				else
				{
					setTheme(R.style.jetAudioTheme_Player_Dark);
				}
    		}
			else
			{
					setTheme(R.style.jetAudioTheme_Player_Light);
    		}
			loadBackgroundPictureSetting();
	        prefsEditor = prefs.edit();
			lyricFontSizeDefault = getResources().getInteger(R.integer.lyric_font_size_def);			

			hideControls = prefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
	        hideProgress = prefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
	        hideVolume = prefs.getBoolean("playbackwindow_hide_volume_FLAG", true);

	        initViews2();

			applyPlayerTheme();
			ColorPalette.refreshPalette(this);
			applyBackground(null, true);

			updateControlVisibility();

			initGestureDetectors();

			// Slide animations for switching album art.
	        slideLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	        slideLeftInAnimation.setAnimationListener(this);
	        slideRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	        slideRightInAnimation.setAnimationListener(this);

	        slideLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
	        slideLeftOutAnimation.setAnimationListener(this);
	        slideRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
	        slideRightOutAnimation.setAnimationListener(this);

			muted = MediaActions.isMuted();
			updateMuteState(true, false);

			Logger.registerReceiver(this, gapCountReceiver, new IntentFilter("com.selneria.jetaudioplut.gapCount"));
			Logger.registerReceiver(this, audioRouteReceiver, new IntentFilter("com.selneria.jetaudioplut.audioRouteChanged"));

			loadSpeedOptions();

			updateControlLayout();

			loadLyricSetting();

			initAdViews();

			updateSystemBars(false);

			// Register the context menus.
			registerForContextMenu(preferenceButton);
			registerForContextMenu(addToPlaylistButton);

			checkPurchasePrompt(true);

			updateControlVisibility2();

			loadBackgroundPicture();

			handleMediaSearchIntent(getIntent());
        
			try {
				if (FeatureFlags.hasEffectsPanel())
				{
					visualizationMode = VisualizerPresets.getSavedMode(this);
					visualizationEnabled = prefs.getBoolean("playbackwindow_visualization_flag",false);
					isBluetoothOutput = prefs.getBoolean("player_visualization_fullscreen", true);		
					visualizerReady = false;	
					fullscreenHideTag = prefs.getBoolean("vis_fullscreen_hide_tag", true);
					fullscreenHideStatusBar = prefs.getBoolean("vis_fullscreen_hide_status_bar", false);
					fullscreenHideControls = prefs.getBoolean("vis_fullscreen_hide_controls", true);
					displayAutoOffMode = Integer.valueOf(prefs.getString("display_autooff_mode", "0"));
					autoChangeMode     = Integer.valueOf(prefs.getString("player_visualization_auto_change", "0"));
					JFilePlayer.visSetFlag(visualizationEnabled ? 1 : 0);
				}
			}catch(Exception ex) {
				
			}
        	
        	updateTrackInfoFromCache(true);
	    }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
        		ContextMenu.ContextMenuInfo menuInfo) {
        	super.onCreateContextMenu(menu, v, menuInfo);
			try {
				MediaItem item = MediaActions.getCurrentItem();

				switch (v.getId()) {
					case R.id.tb_preference:
						final boolean isRemote5 = FeatureFlags.isPremium()
								? true
								: item.isLocalFile();
						if (JMediaContentProvider.isFavorite(this, item))
						{
							menu.add(0, 82, 0, R.string.remove_from_favorites).setEnabled(isRemote5);
						}
						else
						{
							menu.add(0, 82, 0, R.string.add_to_favorites).setEnabled(isRemote5);
						}

						menu.add(0, 1, 0, R.string.add_to_playlist).setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || item.isLocalFile());
						menu.add(1, 51, 0, R.string.action_item_youtube_search);

						if (!FileUtils.hasAlbumArt(item.getPath())) {
							menu.add(1, 50, 0, R.string.action_item_download_albumart);
						}

						if (FeatureFlags.isFileCopyEnabled() && FileUtils.canCopy(item.getPath()))
						{
							menu.add(2, 105, 0, getString(R.string.eq_copy) + "...").setIcon(R.drawable.ic_menu_file_copy)
							.setEnabled(FileUtils.canCopy(item.getPath()));
						}

						if (FileUtils.isDeletable(item.getPath(), true))
						{
							menu.add(2, 10, 0, R.string.delete_item).setEnabled(FileUtils.isDeletable(item.getPath(), true));
						}

						if (FileTypeUtil.isTagEditable(item.getPath()))
						{
							menu.add(2, 52, 0, R.string.action_item_edit_tag).setEnabled(FileTypeUtil.isTagEditable(item.getPath()));
						}

						if (item.isRemote())
						{
							menu.add(3, 59, 0, getString(R.string.download) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_download));
						}

						if (FeatureFlags.isShareEnabled())
						{
							menu.add(3, 19, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
						}

						menu.add(3, 15, 0, getString(R.string.search_title) + "...");
						if (FeatureFlags.isGotoEnabled() && item.isLocalFile())
						{
							menu.add(3, 102, 0, getString(R.string.goto_artist));
							menu.add(3, 103, 0, getString(R.string.goto_album));
						}

						menu.add(4, 27, 0, R.string.file_info);
						if (item.isLocalFile() && !MediaActions.isRingtoneBlocked(this, item.getId()))
						{
							if (MediaActions.isRingtone(this,item.getId()))
							{
								menu.add(4, 2, 0, R.string.ringtone_unset_menu);
							}
							else
							{
								menu.add(4, 2, 0, R.string.ringtone_menu_short);
							}
						}

						menu.add(5, 94, 0, R.string.save_nowplaying);
						menu.add(6, 14, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);

						final SubMenu menuSuper11 = createQuickSettingsMenu(menu);
						populateOptionsMenu(menuSuper11);

						menu.add(6, 29, 0, R.string.exit);
						menu.setHeaderTitle(MediaActions.getContextMenuTitle(characterSet));
						populateOptionsMenu(menu);
						break;

					case R.id.tb_addto:
						// Network items can only be added to playlists where the build allows it.
						if (!item.isLocalFile() && !FeatureFlags.canAddAnyItemToPlaylist())
						{
							Toast.makeText(this, R.string.network_file_playlist_not_supported, Toast.LENGTH_SHORT).show();
						}
						else
						{
							showTrackDialog(item);
						}
						break;

					case R.id.lyricView:
					case R.id.albumart:
						if (!FeatureFlags.isLyricsHidden())
						{
							if (FeatureFlags.isLyricsSupported(this))
							{
								menu.add(0, 55, 0, R.string.action_item_lyric_toggle).setIcon(R.drawable.ic_menu_lyric);
							}
						}

						final boolean isRemote6 = FeatureFlags.isPremium()
								? true
								: item.isLocalFile();
						if (isRemote6 && JMediaContentProvider.isFavorite(this, item)) {
							menu.add(1, 82, 0, R.string.remove_from_favorites).setEnabled(isRemote6);
						} else {
							menu.add(1, 82, 0, R.string.add_to_favorites).setEnabled(isRemote6);
						}
						menu.add(1, 1, 0, R.string.add_to_playlist).setEnabled(!FeatureFlags.canAddAnyItemToPlaylist() && !item.isLocalFile() ? false : true);
						menu.add(2, 51, 0, R.string.action_item_youtube_search);

						if (!FileUtils.hasAlbumArt(item.getPath())) {
							menu.add(2, 50, 0, R.string.action_item_download_albumart);
						}

						if (FileTypeUtil.isTagEditable(item.getPath()))
						{
							menu.add(3, 52, 0, R.string.action_item_edit_tag).setEnabled(FileTypeUtil.isTagEditable(item.getPath()));
						}

						if (item.isRemote())
						{
							menu.add(4, 59, 0, getString(R.string.download) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_download));
						}

						if (FeatureFlags.isShareEnabled())
						{
							menu.add(4, 19, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
						}

						menu.add(4, 15, 0, getString(R.string.search_title) + "...");
						if (FeatureFlags.isGotoEnabled())
						{
							menu.add(4, 102, 0, getString(R.string.goto_artist));
							menu.add(4, 103, 0, getString(R.string.goto_album));
						}

						menu.add(4, 27, 0, R.string.file_info);
						menu.add(5, 94, 0, R.string.save_nowplaying);

						if (FeatureFlags.hasEffectsPanel())
						{
							menu.add(5, 13, 0, getString(R.string.effectspanel2) + "...").setIcon(R.drawable.ic_menu_eq);
						}
						else
						{
							menu.add(5, 13, 0, getString(R.string.effectspanel) + "...").setIcon(R.drawable.ic_menu_eq);
						}

			            menu.add(6, 14, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
						final SubMenu menuSuper3 = createQuickSettingsMenu(menu);
			            populateOptionsMenu(menuSuper3);
						menu.setHeaderTitle(MediaActions.getContextMenuTitle(characterSet));

						populateOptionsMenu(menu);
						break;
				}
   			}catch(Exception ex)
   			{
   			}
        }
        
        @Override
        public boolean onCreateOptionsMenu(Menu aMenu) {
            super.onCreateOptionsMenu(aMenu);

			try {
		        MediaItem item = MediaActions.getCurrentItem();
		        	        
		        if (FeatureFlags.isPlayerEnabled(this))
			        {
	
			        }

		        aMenu.add(0, 1, 0, R.string.add_to_playlist)
	            .setIcon(getTabDrawable(R.drawable.ic_menu_add_playlist));

		        if (item.isLocalFile())
				{
					aMenu.add(0, 10, 0, R.string.delete_item).setIcon(getTabDrawable(R.drawable.ic_menu_delete))
					.setEnabled(FileUtils.isDeletable(item.getPath(), false));					
					if (MediaActions.isRingtoneBlocked(this,item.getId()) == false)
					{
						if (MediaActions.isRingtone(this,item.getId()))
						{
							aMenu.add(0, 2, 0, R.string.ringtone_unset_menu).setIcon(R.drawable.ic_menu_empty);
						}
						else
						{
							aMenu.add(0, 2, 0, R.string.ringtone_menu_short).setIcon(R.drawable.ic_menu_empty);
						}						
					}
				}
				
	            if (FeatureFlags.isShareEnabled())
				{
					aMenu.addSubMenu(0, 19, 0, R.string.share)
	            .setIcon(getTabDrawable(R.drawable.ic_menu_share));
				}

		        aMenu.add(0, 14, 0, R.string.settings).setIcon(getTabDrawable(R.drawable.ic_menu_preferences));

				createQuickSettingsMenu(aMenu);

		        aMenu.add(0, 13, 0, getString(R.string.effectspanel) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_eq));
				aMenu.add(0, 29, 0, R.string.exit).setIcon(R.drawable.ic_menu_empty);
			}catch(Exception ex) {
			}

	        return true;
	    }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
			Logger.log("MAIN : onDestroy");
			Logger.unregisterReceiver(this, gapCountReceiver);
			Logger.unregisterReceiver(this, audioRouteReceiver);
        }

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Only the dismissal of optionsDialog reloads the speed options, so the speed buttons
			// pick up values edited there.
			if(dialog == optionsDialog) {
				 loadSpeedOptions();
			}
		}

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Logger.log("MT: onDoubleTap: ");
        boolean handled = false;
        if (FeatureFlags.isVisualizerAvailable() || (FeatureFlags.isVisualizerOptional() && PermissionUtils.hasAudioPermission())) {
        try{
            int zone=getTouchZone(e);
            if(zone>0){
                setVisualizationEnabled(!isVisualizerReady());
                handled = true;
            }
        }catch(Exception e2){}
        }
        if (!handled) {
            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                int splitX = DisplayUtils.getScreenSize(this).x/5;
                int splitX2 = splitX*4;
                Logger.log("SCAN: " + splitX + ", " + splitX2 + ", " + e.getX());
                if (e.getX() < splitX) {
                    scanBack(-1 , -10000L);
                } else if (e.getX() > splitX2){
                    scanForward(-1 , -10000L);
                } else {
                    togglePlayback();
                }
            } else {
                togglePlayback();
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (playbackService == null){
            return false;
        }
        
        if(seeking || volumeScrolling){
            return false;
        }
        
        if(MIN_FLING_DISTANCE_PX == 0){
            float scale = getResources().getDisplayMetrics().density;
            MIN_FLING_DISTANCE_PX = (int)(30 * scale);
        }
        
        if(MIN_FLING_VELOCITY == 0){
            final ViewConfiguration vc = ViewConfiguration.get(this);
            MIN_FLING_VELOCITY = vc.getScaledMinimumFlingVelocity();
        }
        
        float dX = e2.getX() - e1.getX();
        float dY = e2.getY() - e1.getY();
        float x = Math.abs(dX);
        float y = Math.abs(dY);

        // 絶対方向の動きか、左右逆方向の動きか
        boolean reversed = prefs.getBoolean("playbackwindow_reverse_direction_FLAG", false);
        if (reversed) {
            dX = -dX;
        }

        boolean left=false;
        boolean right=false;
        boolean up=false;
        boolean down=false;
        try{
            if( x>=y && x>MIN_FLING_DISTANCE_PX && Math.abs(velocityX)>MIN_FLING_VELOCITY){
                left= (dX<0)?true:false;
                right = (dX>0)?true:false;
            }

            if(x<y && y>MIN_FLING_DISTANCE_PX && Math.abs(velocityY)>MIN_FLING_VELOCITY){
                up = (dY<0)?true:false;
                down = (dY>0)?true:false;
            }

            if(right || left){
                boolean touchOnImage=false;
                int[] touch1=getTouchOffset(e1);
                // Only the first touch point decides whether the second one is checked
                if(touch1!=null){
                    int touchablePlace=albumArtView2.getHeight()*1/3;

                    if(getOrientation()==Configuration.ORIENTATION_LANDSCAPE){
                        touchablePlace=albumArtView2.getHeight();
                    }
                    if(touch1[0]>=0 && touch1[0]<albumArtView2.getWidth() &&
                       touch1[1]>=0 && touch1[1]<touchablePlace){
                        touchOnImage=true;
                    }
                    if(!touchOnImage){
                        int[] touch2=getTouchOffset(e2);
                        if(touch2!=null){
                            if(touch2[0]>=0 && touch2[0]<albumArtView2.getWidth() &&
                               touch2[1]>=0 && touch2[1]<touchablePlace){
                                touchOnImage=true;
                            }
                        }
                    }
                }

                if(isVisualizerReady() && touchOnImage && prefs.getBoolean("player_visualization_use_gesture", true)){
                    if(right){
                        changeVisualizationMode( -1, true);
                    }else if(left){
                        changeVisualizationMode( 1, true);
                    }

                    return true;
                }
            }

            if(right){
                if(prefs.getBoolean("Fling_Flag", true)){
                    skipTrack(true);
                }
            }else if(left){
                if(prefs.getBoolean("Fling_Flag", true)){
                    playNext();
                }
            }else if(up || down){
                boolean bookFlag = !FeatureFlags.isSocialDisabled()
                        && prefs.getBoolean("twitter_use", false);

                if(up && bookFlag){
                    playbackService.postNowPlaying();
                }else{
                    if(prefs.getBoolean("Swip_up_down_Flag", true) && !isSeekTracking){
                        showNowPlayingList(up?-1:1);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        int repCnt = event.getRepeatCount();
        if(playbackService == null) return false;
      
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isCoverArtVisible()) {
                    scanBack(repCnt, event.getEventTime() - event.getDownTime());
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isCoverArtVisible()) {
                    scanForward(repCnt, event.getEventTime() - event.getDownTime());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_S:
                shufflePlaylist();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                 togglePlayback();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }
  
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(playbackService == null) return false;
        
        try{
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isCoverArtVisible()) {
                        scanBack(-1 , event.getEventTime() - event.getDownTime());
                        return true;
                    }
                    break;
    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isCoverArtVisible()) {
                        scanForward(-1 , event.getEventTime() - event.getDownTime());
                        return true;
                    }
                    break;
            }
        }catch(Exception e){}
        return super.onKeyUp(keyCode, event);
    }

    /** View.OnLongClickListener implementation */
    @Override
    public boolean onLongClick(View v) {

        if(playbackService == null) return false;
        
        switch (v.getId()) {
          case R.id.artistname:
              if(!searchMedia(34)){
                  Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
              }
              return true;

          case R.id.albumname:
              if(!searchMedia(35)){
                  Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
              }
              return true;

          case R.id.trackname:
              if(!searchMedia(36)){
                  Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
              }
              return true;

          case R.id.slowSpeed:
            showPrimaryDialog();
            return true;
            
          case R.id.pause:
            showGaplessDialog();
            return true;
            
          case R.id.fastSpeed:
            showSecondaryDialog();
            return true;
        }
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        Logger.log("MT: onLongPress: "+e.getPointerCount());
        if (playbackService == null){
            return;
        }
        if(e.getPointerCount()>1){
            return;
        }
        albumArtView2.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        registerForContextMenu(albumArtView2);
        openContextMenu(albumArtView2);
        unregisterForContextMenu(albumArtView2);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleMediaSearchIntent(getIntent());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(playbackService == null) return false;
        // Every known item counts as handled, even when it fails
        boolean handled=true;
        try{
        long idLong = MediaActions.getCurrentAudioId();
        String track = MediaActions.getCurrentTitle();
        String artist = MediaActions.getCurrentArtistName();
        MediaItem mi = MediaActions.getCurrentItem();
        switch (item.getItemId()) {
            case 1:
                showTrackDialog(mi);
                break;
            case 14:
                MediaActions.showPreferences(this);
                break;

        case 3:
            if(mi.hasMediaId()){
                long[] ids = {mi.getId()};
                MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0L), ids, false);
            }
            break;

        case 4:
            if(mi.hasMediaId()){
                Intent intent=new Intent();
                intent.putExtra("fromPlayer", 1);
                intent.setClass(this, CreatePlaylistDialog.class);
                this.startActivityForResult(intent,4);
            }
            break;
        case 22:
            if(mi.isValid()){
                String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
                MediaActions.shareAudioFile(this,  names[0],names[1], mi.getPath(), true);
            }
            break;
        case 21:
            if(mi.isValid()){
                String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
                new PlaylistTask(this, false, names[0], names[1], mi.getId(), idLong, mi.getPath()).execute(new Void[0]);
            }
            break;
            
        case 23:
            if(mi.isValid()){
                String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
                new PlaylistTask(this, true, names[0], names[1], mi.getId(), idLong, mi.getPath()).execute(new Void[0]);
            }
            break;
            
        case 20:
        {
            String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
            MediaActions.shareText(this, names[0],names[1]);
        }
            break;
            
        case 6:
        {
            Intent intent = new Intent();
            intent.setClass(this, MusicBrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
            break;
            
        case 2:
            if(mi.hasMediaId()){
                MediaActions.toggleRingtone(this, mi.getId());
            }
            break;

        case 8:
            showSoundEffects();
            break;

        case 89:
            showFavoritesDialog2();
            break;
            
        case 10:

            if (playbackService != null && mi.hasMediaId()) {
                long [] list = new long[1];
                list[0] = mi.getId();

                String trackname = TextHelper.fixMojibakeTrimmed(track, characterSet);
                String artistname = TextHelper.fixMojibakeTrimmed(artist, characterSet);
                String f = getString(R.string.delete_item) + " \"" + trackname + "\"?";
                try{
                  if(TextUtils.isEmpty(artistname)){
                      f = String.format(getString(R.string.delete_confirm_song),
                                    trackname);
                  }else{
                      f = getString(R.string.delete_confirm_song2);
                      f = f.replace("%t", trackname).replace("%a", artistname);
                  }
                }catch(Exception e){}
                
                MediaActions.deleteTracks(this, list, f, false, new MediaActions.ActionCallback(){
                    @Override
                    public void onComplete(boolean update) {
                        ImageLoader.evictFromMemory(FileUtils.normalizePath(mi.getPath()));
                    }
                    @Override
                    public void onCancel() {}
                });
          }
          break;

        case 75:
            showThemeDialog();
            break;
        case 29:
            finish();
            MediaActions.exitApp(this);
            break;
        case 84:
            showUiSettingsDialog();
            break;

        case 54:
            checkPurchasePrompt(false);
            break;

        case 13:
            showPopupMenu(audioPlayerView, null);
            break;

        case 68:
            showBackgroundPictureDialog();
            break;

        case 69:
            showAlbumArtModeDialog();
            break;

        case 67:
            showAccentColorDialog2();
            break;

        case 95:
            showVisualizationLatencyDialog();
            break;

        default:
            handled = false;
            break;
        }
        }catch(Exception e){}
        if (handled) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("MAIN : onPause\n");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(playbackService == null) return false;
        updateShuffleMenuItem(menu);
        
        try{
            MediaItem mi = MediaActions.getCurrentItem();
            MenuItem item = menu.findItem(1);
            if(item != null){
                    item.setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || mi.hasMediaId());
            }
    
            item = menu.findItem(10);
            if (item != null) {
                if(mi.hasMediaId()){
                    item.setVisible(true);
                }else{
                    item.setVisible(false);
                }
            }
            
            item = menu.findItem(19);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                subMenu.setHeaderTitle(getResources().getString(R.string.attachement_title));
                boolean flag = !FileUtils.isNetworkPath(mi.getPath());
                MediaActions.populateAttachmentMenu(this, subMenu, flag);
            }
            
            boolean storageFlag = PermissionUtils.hasStoragePermission(this);
            item = menu.findItem(67);
            if(item != null){
                item.setEnabled(storageFlag);
            }
            
            item = menu.findItem(89);
            if(item != null){
                item.setEnabled(prefs.getBoolean("use_new_button", true));
            }

            MediaActions.styleMenu(this, menu);

            item = menu.findItem(2);
            if(item != null){
                if(mi.hasMediaId()){
                    item.setVisible(true);
                    try{
                        boolean fav = JMediaContentProvider.isFavorite(this, mi);
                        if(fav){
                            item.setEnabled(false);
                        }else{
                            item.setEnabled(true);
                        }
                    }catch(Exception e2){
                        e2.printStackTrace();
                    }
                }else{
                    item.setVisible(false);
                }
            }

        }catch(Exception e){}
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
        try{
        switch(seekBar.getId()){
        case R.id.volume_seekbar:
        case R.id.volume_seekbar2:
            if(fromuser)showVolumeMessage(true, setVolumePercent(progress, fromuser));
            break;
        case R.id.pan_seekbar:
            showMessage("pan", seekBar.getProgress() - 100);
            if (fromuser) {
                showBalanceMessage(true, seekBar.getProgress() - 100);
            }
            break;
        }
        } catch (Exception e2){}
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.log("MAIN : onRestart\n");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("MAIN : onResume\n");
        isSeekTracking = false;
        isActivityStopped = false;
        refreshFavoriteState();
        
        panSeekBar.setProgress(prefs.getInt(MediaActions.getPanPreferenceKey(this), 100));
        
        try{
            // On the first run, click the button once after a short delay
            if (prefs.getInt("is_first_run_main_ver", 0) < 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(MediaPlaybackActivity.this.playButton2 != null){
                                    MediaPlaybackActivity.this.playButton2.performClick();
                            }
                        }catch(Exception e){}
                    }
                }, 50L);
                prefsEditor.putInt("is_first_run_main_ver", 1).commit();
                
            }
        }catch(Exception e){}
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(playbackService == null) return false;
        
        int fingerCount = e2.getPointerCount();

        if (fingerCount == 2) {
            try{
                // Decide once per gesture whether it seeks or changes the volume
                if (!seeking && !volumeScrolling) {
                    scrollSumX += distanceX;
                    scrollSumY += distanceY;
                    seekStartPosition = playbackService.getPosition();
                    durationMs = playbackService.getDuration();
                    
                    float dX = DisplayUtils.pxToDp(this, scrollSumX);
                    float dY = DisplayUtils.pxToDp(this, scrollSumY);
                    if (Math.abs(dX) > 5) {
                        seeking = true;
                        scrollSumX = -distanceX;
                        scrollSumY = 0;
                    } else if (Math.abs(dY) > 5) {
                        volumeScrolling = true;
                        scrollSumX = 0;
                        scrollSumY = -distanceY;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e){
                return false;
            }
        }
        
        if (seeking) {
            
            scrollSumX += distanceX;
            
            float dX = DisplayUtils.pxToDp(this, scrollSumX) * -1;
            float velocity = (1000*120)/(fingerCount == 1 ? 400 : (fingerCount == 3 ? 100 : 200));
            
            long diff = (long)(velocity * dX);

            if (Math.abs(diff) >= 500) {
                long now = gestureSeekPosition >= 0 ? gestureSeekPosition : seekStartPosition;
                long newPos = Math.min(Math.max(diff + now, 0), durationMs);

                if (Math.abs(now - newPos) > 500) {
                    showTimeMessage(true, newPos);
                    gestureSeekPosition = newPos;
                    refreshProgress();
                }
                scrollSumX = 0;
            }

            return true;
        
        } else if (volumeScrolling) {
            scrollSumY += distanceY;

            long diff = (long) (DisplayUtils.pxToDp(this, scrollSumY) / 30);
            
            if (Math.abs(diff) > 0) {
                float newVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + diff;
                newVolume = Math.min(newVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                newVolume = Math.max(newVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
                scrollSumY = 0;
            }
            return true;
        }
        
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// touchedViewId holds a view id here, compared against the player and lyric views to pick
		// how the tap position is offset.
		int viewType = touchedViewId;
		int x = (int)e.getX();
		int y = (int)e.getY();
		int w = coverImageView.getWidth();
		int h = coverImageView.getHeight();
		// Cover art frame
		if (w == 0 && getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			int lMode = albumArtMode;
			if (lMode == 6 || lMode == 4 || lMode == 5) {
				w = DisplayUtils.getScreenSize(this).x / 3;
			}
		}
		// Offset of the touched view
		int viewX = 0;
		int viewY = 0;
		if (viewType == R.id.audio_player) {
			// viewX receives the horizontal offset of the cover inside the player view, and
			// viewY the vertical one. If either location lookup throws, both stay 0 and the raw
			// tap position is used.
			try {
				int[] b1 = new int[]{0, 0};
				int[] b2 = new int[]{0, 0};
				audioPlayerView.getLocationOnScreen(b1);
				coverImageView.getLocationOnScreen(b2);
				viewX = b2[0] - b1[0];
				viewY = b2[1] - b1[1];
			}catch (Exception ex){
			}
		}
		else if (viewType == R.id.lyricView) {
			viewY = lyricsScrollView.getScrollY();
		}
		// Coordinates
		x = x - viewX;
		y = y - viewY;

		int min_bound = DisplayUtils.dpToPx(this, 150);
		min_bound = Math.min(min_bound, h / 4);

		if (!canAutoHideControls()) {
			if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				boolean b2 = (y > (h - min_bound) / 2) && (y < (min_bound + h) / 2);
				boolean b1 = (y >= 0) && (y < (h) / 2);
				if (b2) {
					toggleLyricView();
				} else if (b1) {
					toggleControl2Layout();
				} else if ((y >= h / 2) && (y <= h)) {
					togglePodcastControl();
				}
			} else {
				if (infoPanel != null) {
					int h2 = h;
					if (x >= 0 && x <= w) {
						boolean b1 = (y > 0) && (y < (h2 + min_bound * 1) / 2);
						if (b1) {
							toggleLyricView();
						} else {
							togglePodcastControl();
						}
					} else {
						int height = infoPanel.getBottom();
						boolean b2 = (y >= 0) && (y <= height);
						if (b2) {
							toggleControl2Layout();
						}
					}
				}
			}
		}

		if (canShowControls()) {
			// Toggle controls
			boolean autoHideControls = canAutoHideControls();
			y = (int)e.getY();

			if (getOrientation() == Configuration.ORIENTATION_PORTRAIT && y >= 0 && y < audioPlayerView.getHeight() / 5
					&& fullscreenHideTag && autoHideControls) {
				showControls(true);
			} else if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE && y >= 0 && y < (downX * 3)
					&& fullscreenHideTag && autoHideControls) {
				showControls(true);
			} else {
				resetAutoHide();
				if (autoHideControls) {
					setAllControlsVisible(true, true);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		Logger.log("MT: onSingleTapUp: " + e.getPointerCount());
		return false;
	}

	////////////////////////////////// Gesture Detection /////////////////////////////////////
	@Override
	public void onStart() {
		super.onStart();

		Logger.log("MAIN : onStart\n");

		isActivityStopped = false;
		// Bind to Service
		this.playbackBinding = MediaActions.bindToService(this, this.serviceConnection);

		registerReceivers();

		try {
			if (FeatureFlags.isVisualizationSupported() && visualizationEnabled) {
				setVisualizationEnabled(visualizationEnabled);
			}
		} catch (Exception ex) {
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Auto-hide is held off while a bar is being dragged. The flags mark that the volume or
		// second volume bar is under the user's finger until onStopTrackingTouch clears them.
		scheduleAutoHide(1000);

		switch (seekBar.getId()) {
			case R.id.volume_seekbar2: {
				volumeSeekBar2Tracking = true;
				break;
			}
			case R.id.volume_seekbar: {
				volumeSeekBarTracking = true;
				break;
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		Logger.log("MAIN : onStop\n");
		isActivityStopped = true;
		uiHandler.removeMessages(10);

		try {
			// Receivers
			this.unregisterReceivers();
			// Unbind from Media Service; onServiceConnected registers the screen again on start.
			if (this.playbackService != null) this.playbackService.unregisterClient(this.serviceListener);
			MediaActions.unbindFromService(this.playbackBinding);
			this.playbackBinding = null;
			this.playbackService = null;
		} catch (Exception ex) {
		}

		if (FeatureFlags.isVisualizationSupported()) {
			updateVisualization(false, 0, keepVisualizationState);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		resetAutoHide();

		try {
			switch (seekBar.getId()) {
				case R.id.volume_seekbar2: {
					volumeSeekBar2Tracking = false;
					updateProgress(false);
					showVolumeMessage(true, -1);
					break;
				}
				case R.id.volume_seekbar: {
					volumeSeekBarTracking = false;
					updateProgress(false);
					showVolumeMessage(true, -1);
					break;
				}
				case R.id.pan_seekbar: {
					prefsEditor.putInt(MediaActions.getPanPreferenceKey(this), seekBar.getProgress());
					prefsEditor.commit();

					setAudioOption("pan", seekBar.getProgress() - 100);
					showBalanceMessage(true, seekBar.getProgress() - 100);
					break;
				}
			}

		} catch (Exception ex) {
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && canAutoHideControls() && fullscreenHideTag && fullscreenHideStatusBar) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						MediaPlaybackActivity.this.setSystemUiFlag(true, 4);
					} catch (Exception ex) {
					}
				}
			}, 50L);
		}
	}

	public final void cycleVisualizationAutoChange(boolean announce) {
		try {
			int mode = this.autoChangeMode = (this.autoChangeMode + 1) % 5;
			this.prefsEditor.putString("player_visualization_auto_change", Integer.toString(mode)).commit();

			// Configure Visualization
			tintVisualizationControls();
			changeVisualizationMode(0, false);

			if (announce) {
				String s = getString(R.string.visualization_auto_change_title) + ": ";
				switch (autoChangeMode) {
					case 1: {
						s += getString(R.string.visualization_auto_change_mode_entry_1);
						break;
					}
					case 2: {
						s += String.format(getString(R.string.visualization_auto_change_mode_entry_2), Integer.valueOf(15));
						break;
					}
					case 3: {
						s += String.format(getString(R.string.visualization_auto_change_mode_entry_2), Integer.valueOf(30));
						break;
					}
					case 4: {
						s += String.format(getString(R.string.visualization_auto_change_mode_entry_2), Integer.valueOf(60));
						break;
					}
					case 0:
					default: { //static
						s += getResources().getStringArray(R.array.longpress_action_mode_options_entries)[0];
						break;
					}
				}
				showMessage(s);
			}

		} catch (Exception ex) {
		}
	}

	public final void scheduleDelayedUpdate(long delay) {
		// Updates are skipped entirely while stopped or seeking, so no message 1 is queued during
		// those states.
		if (MediaPlaybackActivity.this.isActivityStopped || MediaPlaybackActivity.this.seeking) {
			return;
		}

		Message message = MediaPlaybackActivity.this.uiHandler.obtainMessage(1);
		MediaPlaybackActivity.this.uiHandler.removeMessages(1);
		MediaPlaybackActivity.this.uiHandler.sendMessageDelayed(message, delay);
	}

	public final void refreshPlaybackControls(boolean forceRefresh)
	{
		boolean isFavorite = false;
			try {
				// The favorite lookup runs only when favoritesMode is positive. A failed lookup
				// leaves isFavorite false, and the buttons are still updated.
				if (this.favoritesMode > 0) {
					isFavorite = JMediaContentProvider.isFavorite(getBaseContext(), MediaActions.getCurrentItem());
				}
			} catch (Exception ex) {
			}

		this.updatePrevButton(this.favoritesMode, isFavorite);
		this.refreshFavoriteState();
		if (forceRefresh) {
			this.updateShuffleButton(this.favoritesMode, isFavorite);
			this.updateRepeatButton(this.favoritesMode, isFavorite);
		}
	}

	public final void updateControlVisibility2() {
		if (FeatureFlags.isBillingSupported()) {
			this.setShowMessages(false);
			this.setRestoring(false);
			this.initGoogleBilling();
		}
	}

	public final void loadBackgroundPicture() {
		if (this.backgroundMode == 2
				|| this.backgroundMode == 3) {
			try {
				String path = this.prefs.getString("playbackwindow_background_picture_path", "");
				Uri uri = Uri.parse(this.prefs.getString("playbackwindow_background_picture_uri", ""));
				if (new File(path).isFile()) {
					if (this.backgroundBitmap == null) {
						this.backgroundBitmap = BitmapCompressor.decodeFile(path, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 1);
					}
					if (this.backgroundBitmap == null) {
						this.backgroundBitmap = BitmapCompressor.decodeUri(this, uri, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 1);
					}
					if (this.backgroundBitmap == null) {
						this.backgroundBitmap = BitmapCompressor.loadFromPrefs(this, "playbackwindow_background_picture");
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	public final void adjustLayoutForOrientation() {
		// Save text size
		if (this.trackNameTextSize == 0) {
			this.trackNameTextSize = this.trackNameView.getTextSize();
			this.artistNameTextSize = this.artistNameView.getTextSize();
			this.albumNameTextSize = this.albumNameView.getTextSize();
			this.trackNumberTextSize = this.queuePositionView.getTextSize();
		}

		float ratio = 0.8f;
		float specialRatio = 1.3f;

		try {
			if (this.getOrientation() == 2) {
				View view = this.findViewById(R.id.layout_albumart_area);
				if (view != null) {
					LinearLayout.LayoutParams layoutparams =
							(LinearLayout.LayoutParams) view
									.getLayoutParams();
					// With zero weight, the album art area no longer takes extra space and the
					// text is enlarged. This applies only in modes 6, 4 and 5 while the layout is
					// not fixed and neither visualization nor podcast controls are showing.
					if ((this.albumArtMode == 6
							|| this.albumArtMode == 4
							|| this.albumArtMode == 5)
							&& !this.isLayoutFixed
							&& !this.visualizationEnabled
							&& !this.podcastControlShown) {
						layoutparams.weight = 0;
						view.setLayoutParams(layoutparams);
						this.trackNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNameTextSize * specialRatio);
						this.artistNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.artistNameTextSize * specialRatio);
						this.albumNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.albumNameTextSize * specialRatio);
						this.queuePositionView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNumberTextSize * 1.2f);
					} else {
						layoutparams.weight = ratio;
						view.setLayoutParams(layoutparams);
						this.trackNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNameTextSize);
						this.artistNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.artistNameTextSize);
						this.albumNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.albumNameTextSize);
						this.queuePositionView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNumberTextSize);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void initViews2() {
		try {
			setContentView(R.layout.audio_player);

			this.currentTimeView = (TextView) this.findViewById(R.id.currenttime);
			this.remainingTimeView = (TextView) this.findViewById(R.id.totaltime);
			this.progressBar = this.progressBar2 = (ProgressBar) this.findViewById(R.id.progress);
			this.progressSlider = (Slider) this.findViewById(R.id.slider);
			this.albumArtView2 = this.coverImageView = (ImageView) this.findViewById(R.id.albumart);
			this.albumArtBackView = (ImageView) this.findViewById(R.id.albumart_temp);

			this.albumArtContainer = this.findViewById(R.id.albumart_background);
			this.albumArtBackgroundView = this.findViewById(R.id.albumart_background_temp);
			this.clearAlbumArt();

			coverImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handleTouch(v, event);
					return true;
				}
			});

			this.artistNameView = (TextView) this.findViewById(R.id.artistname);
			this.albumNameView = (TextView) this.findViewById(R.id.albumname);
			this.trackNameView = (TextView) this.findViewById(R.id.trackname);
			this.extraInfoView = (TextView) this.findViewById(R.id.trackname_vis);
			this.queuePositionView = (TextView) this.findViewById(R.id.currentnumber);
			this.fileTypeIcon = (ImageView) this.findViewById(R.id.filetype_icon);
			this.trackNameView.setSelected(true);

			this.favPrevButton = (RepeatingImageButton) findViewById(R.id.prev);
			this.favPrevButton.setOnClickListener(MediaPlaybackActivity.this);
			this.favPrevButton.setRepeatListener(this.prevTrackListener, 500L);

			this.nextButton = (RepeatingImageButton) findViewById(R.id.next);
			this.nextButton.setOnClickListener(MediaPlaybackActivity.this);
			this.nextButton.setRepeatListener(this.nextTrackListener, 500L);

			this.playButton = this.playButton2 = (ImageButton) findViewById(R.id.pause);
			this.playButton2.requestFocus();
			this.playButton2.setOnClickListener(MediaPlaybackActivity.this);
			this.playButton2.setOnLongClickListener(MediaPlaybackActivity.this);

			this.seekBackButton = (RepeatingImageButton) findViewById(R.id.prev2);
			this.seekBackButton.setRepeatListener(this.rewindRepeatListener, 500L);
			this.seekBackButton.setOnClickListener(MediaPlaybackActivity.this);

			this.seekForwardButton = (RepeatingImageButton) findViewById(R.id.next2);
			this.seekForwardButton.setRepeatListener(this.fastForwardRepeatListener, 500L);
			this.seekForwardButton.setOnClickListener(MediaPlaybackActivity.this);

			this.backToLibraryButton = (ImageButton) findViewById(R.id.idbtngotolibrary);
			this.backToLibraryButton.setOnClickListener(MediaPlaybackActivity.this);

			this.nowPlayingListButton = (ImageButton) findViewById(R.id.listmenu);
			this.nowPlayingListButton.setOnClickListener(MediaPlaybackActivity.this);

			this.sfxButton = (ImageButton) findViewById(R.id.tb_sfx);
			this.sfxButton.setOnClickListener(MediaPlaybackActivity.this);

			this.addToPlaylistButton = (ImageButton) findViewById(R.id.tb_addto);
			this.addToPlaylistButton.setOnClickListener(MediaPlaybackActivity.this);

			this.favoriteButton = (ImageButton) findViewById(R.id.tb_eq);
			this.favoriteButton.setOnClickListener(MediaPlaybackActivity.this);

			this.controlBarFlipper = (ImageButton) findViewById(R.id.tb_vflipper);
			this.controlBarFlipper.setOnClickListener(MediaPlaybackActivity.this);

			this.preferenceButton = (ImageButton) findViewById(R.id.tb_preference);
			this.preferenceButton.setOnClickListener(MediaPlaybackActivity.this);

			this.timerButton = (ImageButton) findViewById(R.id.tb_timer);
			this.timerButton.setOnClickListener(MediaPlaybackActivity.this);

			this.wifiButton = (ImageButton) this.findViewById(R.id.tb_wifi);
			this.wifiButton.setOnClickListener(MediaPlaybackActivity.this);

			this.lyricsButton = (ImageButton) findViewById(R.id.tb_lyrics);
			this.lyricsButton.setOnClickListener(MediaPlaybackActivity.this);

			this.lyricTextView = (TextView) this.findViewById(R.id.lyricView);
			this.lyricTextView.setOnClickListener(MediaPlaybackActivity.this);
			this.lyricTextView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handleTouch(v, event);
					return true;
				}
			});

			this.lyricsScrollView = (ScrollView) this.findViewById(R.id.lyric_scroller);

			this.lyricsSearchButton = (ImageButton) findViewById(R.id.lyric_search);
			this.lyricsSearchButton.setOnClickListener(MediaPlaybackActivity.this);

			this.infoTextView = (TextView) this.findViewById(R.id.seek_time);

			if (FeatureFlags.isLyricsEnabled() || !FeatureFlags.isLyricsSupported(this)) {
				this.findViewById(R.id.tb_lyrics_layout).setVisibility(View.GONE);
			}

			if (FeatureFlags.isWifiButtonEnabled()) {
				this.findViewById(R.id.tb_wifi_layout).setVisibility(View.VISIBLE);
			}

			this.shuffleButton = ((ImageButton) findViewById(R.id.shuffle));
			this.shuffleButton.setOnClickListener(MediaPlaybackActivity.this);
			this.repeatButton = ((ImageButton) findViewById(R.id.repeat));
			this.repeatButton.setOnClickListener(MediaPlaybackActivity.this);

			if (this.progressBar2 != null) {
				if (this.progressBar2 instanceof SeekBar) {
					 SeekBar seeker = (SeekBar) this.progressBar2;
					 seeker.setOnSeekBarChangeListener(MediaPlaybackActivity.this.seekBarChangeListener);
				}
				this.progressBar2.setMax(1000);
			}

			if (this.progressSlider != null) {
				if (this.progressSlider != null) {
					this.progressSlider.setLabelFormatter(new SliderLabelFormatter() {
						@Override
						public String getFormattedValue(float f) {
							return SizeFormatter.formatDuration(MediaPlaybackActivity.this.pendingSeekPosition, false);
						}
					});
				}
				this.progressSlider.addOnSliderTouchListener(MediaPlaybackActivity.this.sliderTouchListener);
				this.progressSlider.addOnChangeListener(MediaPlaybackActivity.this.sliderChangeListener);
				this.progressSlider.setValueFrom(0);
				this.progressSlider.setValueTo(1000);
				this.progressSlider.setTrackHeight(DisplayUtils.dpToPx(this, 2));
				this.progressSlider.setTrackInactiveTintList(new ColorStateList(new int[][]{
					new int[]{}
				}, new int[]{
					0x80808080
				}));
				this.progressSlider.setTrackTintList(new ColorStateList(new int[][]{
					new int[]{}
				}, new int[]{
					0x80808080
				}));
			}

			this.rootLayout = this.audioPlayerView = this.findViewById(R.id.audio_player);
			this.playerRootView = this.backgroundView2 = this.findViewById(R.id.audio_player_background);

			this.audioPlayerView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handleTouch(v, event);
					return true;
				}
			});

			this.audioPlayerView
					.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {

							MediaPlaybackActivity.this.updateSystemBars(false);

							// Remove listener to prevent this event from firing again.
							MediaPlaybackActivity.this.audioPlayerView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							if (MediaPlaybackActivity.this.visualizationEnabled) {
								MediaPlaybackActivity.this.setAllControlsVisible(false, false);
							}
						}
					});

			this.infoPanel = this.findViewById(R.id.layout_nowplaying);
			this.controlsPanel = this.backgroundPanel = this.findViewById(R.id.control_layout);
			this.albumArtAnimView = this.podcastControlLayout = this.podcastControlView = this.findViewById(R.id.podcast_control_layout);
			this.bottomPanel = this.findViewById(R.id.audio_player_common_control2);
			this.progressPanel = this.findViewById(R.id.audio_player_progress_background);
			// Consume touches so they don't reach the player view behind
			this.progressPanel.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

			this.volumeControlLayout = this.findViewById(R.id.volume_control_layout);
			if (this.volumeControlLayout != null) {
				this.volumeControlLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

			this.volumeSeekBar = (SeekBar) this.findViewById(R.id.volume_seekbar);
			// The two volume bars run 0..100. The second one may be absent from a layout,
			// which is why it is null-checked each time.
			this.volumeSeekBar.setMax(100);
			this.volumeSeekBar2 = (SeekBar) this.findViewById(R.id.volume_seekbar2);
			if (this.volumeSeekBar2 != null) {
				this.volumeSeekBar2.setMax(100);
			}
			this.panSeekBar = (SeekBar) this.findViewById(R.id.pan_seekbar);
			this.panSeekBar.setMax(200);
			this.panSeekBar.setProgress(this.prefs.getInt(MediaActions.getPanPreferenceKey(this), 100));

			if (this.progressBar2 != null
					&& this.progressBar2 instanceof SeekBar) {
				SeekBar seeker = (SeekBar) this.progressBar2;
				seeker.setThumbOffset(seeker.getPaddingLeft());
			}
			this.volumeSeekBar.setThumbOffset(this.volumeSeekBar.getPaddingLeft());
			if (this.volumeSeekBar2 != null) {
				this.volumeSeekBar2.setThumbOffset(this.volumeSeekBar2.getPaddingLeft());
			}
			this.panSeekBar.setThumbOffset(this.panSeekBar.getPaddingLeft());

			this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			this.muteButton = (ImageButton) this.findViewById(R.id.tb_mute);
			this.muteButton2 = (ImageButton) this.findViewById(R.id.tb_mute2);

			this.viewFlipper = (JViewFlipper) this.findViewById(R.id.volume_other_controls_flipper);
			this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_top));
			this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_down));

			this.muteButton.setOnClickListener(MediaPlaybackActivity.this);
			if (this.muteButton2 != null) {
				this.muteButton2.setOnClickListener(MediaPlaybackActivity.this);
			}
			this.volumeSeekBar.setOnSeekBarChangeListener(MediaPlaybackActivity.this);
			if (this.volumeSeekBar2 != null) {
				this.volumeSeekBar2.setOnSeekBarChangeListener(MediaPlaybackActivity.this);
			}

			this.updateProgress(false);
			this.panSeekBar.setOnSeekBarChangeListener(this);

			// AB Loop
			this.findViewById(R.id.ABSelect).setOnClickListener(this);

			// Prev. Speed
			this.slowSpeedButton = (ImageButton) this.findViewById(R.id.slowSpeed);
			this.slowSpeedButton.setOnClickListener(this);
			this.slowSpeedButton.setOnLongClickListener(this);

			// Next Speed
			this.fastSpeedButton = (ImageButton) this.findViewById(R.id.fastSpeed);
			this.fastSpeedButton.setOnClickListener(this);
			this.fastSpeedButton.setOnLongClickListener(this);

			// Pan Reset
			this.panResetButton = (ImageButton) this.findViewById(R.id.tb_pan_reset);
			this.panResetButton.setOnClickListener(this);

			// Status bar / navigation bar backgrounds
			this.navBarBackground = this.findViewById(R.id.navbar_background);
			this.statusBarBackground = this.findViewById(R.id.statusbar_background);

			this.setupActionBar(false, -1);

			// Window / Display Options
			this.applyWindowSettings();

			if (this.getOrientation() == Configuration.ORIENTATION_PORTRAIT && AppSettings.isTabletLayout()) {
				Window win = this.getWindow();
				WindowManager.LayoutParams winParams = win.getAttributes();
				WindowFlags.applyFlag(winParams, 1);
			}
		} catch (Exception ex) {
		}
	}

    public final long refreshProgress() {
    	if (playbackService == null) return 500L;
    	try {
    		long currentPos;

    		if (gaplessRemaining >= 0L) {
    			currentPos = gaplessRemaining;
    			currentTimeView.setText(SizeFormatter.formatDuration((int) currentPos * -1, false));

    			durationMs = 0L;

    			remainingTimeView.setText(SizeFormatter.formatDuration(0L, false));
    			if (progressBar2 != null) {
    				progressBar2.setProgress(0);
    			}
    			if (progressSlider != null) {
    				progressSlider.setValue(0.0F);
    			}
    			if (hideProgress == false) {
    				if (seeking)
    					currentTimeView.setVisibility(View.VISIBLE);
    				else {
    					// Blink the current time
    					if (playbackService.getPlaybackState() != 2) {
    						int visibility = currentTimeView.getVisibility();
    						currentTimeView.setVisibility((visibility == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
    					}
    				}
    			}
    			return 500L;

    		} else {

    			if (durationMs == 0L) {			
    				durationMs = playbackService.getDuration();
    			}
    			if (this.pendingSeekPosition >= 0L) 
    				currentPos = pendingSeekPosition;
    			else
    				currentPos = playbackService.getPosition();    			

    			long nextuptime = 1000L - (currentPos % 1000L);
    			if (currentPos >= 0L && durationMs > 0L) {
    				currentTimeView.setText(SizeFormatter.formatDuration((int) currentPos, false));
    				currentTimeView.setContentDescription(getString(R.string.jacc_currenttime_textview) + MediaActions.formatTimeDescription(this, (int) currentPos));
    				remainingTimeView.setText(SizeFormatter.formatDuration((int) (currentPos - durationMs), false));
    				remainingTimeView.setContentDescription(getString(R.string.jacc_remaining_textview) + MediaActions.formatTimeDescription(this, (int) (currentPos - durationMs)));

    				if (playbackService.isPlaying()) {

    					if (hideProgress == false) {
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
    				} else {

    					if (hideProgress == false) {
    						if (seeking)
    							currentTimeView.setVisibility(View.VISIBLE);
    						else {
    							if (playbackService.getPlaybackState() != 2) {
    								int visibility = currentTimeView.getVisibility();
    								currentTimeView.setVisibility((visibility == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
    							}
    						}
    					}
    					nextuptime = 500L;
    				}
    				if (progressBar2 != null) {
    					progressBar2.setProgress(Math.min((int)(1000L * currentPos / durationMs), 1000));
    				}
    				if (progressSlider != null) {
    					progressSlider.setValue(Math.min(progressSlider.getValueTo(), (int) (currentPos * 1000.0F / durationMs)));
    				}
    			} else {
    				currentTimeView.setText("--:--");
    				if (progressBar2 != null) {
    					progressBar2.setProgress(0);
    				}
    				if (progressSlider != null) {
    					progressSlider.setValue(0.0F);
    				}
    			}
    			return nextuptime;
    		}
    	} catch (Exception ex) {
    	}
    	return 500L;
    }

    public final void updateTrackInfo(boolean loadAlbumArt, boolean allowNullArt) {
    	if (playbackService == null) return;
    	try {
    		String path = playbackService.getFilePath();

    		if (path == null) {
    			if (playbackStarted == false) {
    				finish();
    				Logger.log("FILE: Finish (updateTrackInfo) - no music playing");
    			}
    			return;
    		}
    		changeSearchBoxVisibility(false);
    		String artistName = playbackService.getArtistName();
    		artistName = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
    		artistNameView.setSelected(false);	
    		artistNameView.setText(artistName);
    		String albumName = playbackService.getAlbumName();
    		albumName = TextHelper.repairEncodingOrDefaultTrimmed(albumName, getString(R.string.unknown_album_name), characterSet);
    		String albumNameExt = playbackService.getAlbumExtraInfo();
    		if (!TextUtils.isEmpty(albumNameExt)) {
    			albumName = albumName + " (" + albumNameExt + ")";
    		}
    		albumNameView.setSelected(false);
    		albumNameView.setText(albumName);
    		String trackName = playbackService.getTrackName();
    		trackName = TextHelper.fixMojibakeTrimmed(trackName, characterSet);
    		trackNameView.setSelected(false); 
    		trackNameView.setText(trackName);
    		if (isLayoutFixed) loadLyrics();

    		if (extraInfoView != null) {
    			extraInfoView.setText(TextHelper.joinWithSlash(trackName, artistName));
    		}
    		// Start the marquee after a short delay
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				MediaPlaybackActivity.this.albumNameView.setSelected(true);
    				MediaPlaybackActivity.this.trackNameView.setSelected(true);
    				MediaPlaybackActivity.this.artistNameView.setSelected(true);
    			}
    		}, 2000L);

    		boolean hideElapsedTime = prefs.getBoolean("playbackwindow_hide_curpos_FLAG", false);
    		if (hideElapsedTime == false) { 
    			String currentPos = playbackService.getQueuePositionText();
    			queuePositionView.setVisibility(View.VISIBLE);
    			queuePositionView.setText(currentPos);
    			String currentPosAccessibility = MediaActions.describeTrackNumber(this, currentPos);
    			queuePositionView.setContentDescription(currentPosAccessibility);
    		} else {
    			queuePositionView.setVisibility(View.GONE);
    			queuePositionView.setContentDescription(null);
    		}
    		
    		// Show the source icon for network files
    		if (fileTypeIcon != null) {
    			boolean showCoverArt = false;

    			if (FileUtils.isNetworkPath(path) == true) {
    				showCoverArt = true;
    				FileUtils.UrlType urlType = FileUtils.getUrlType(path);
    				if (AppSettings.isLollipopOrLater() == true) {
    					Drawable drawable = null;
    					if (urlType == FileUtils.UrlType.URLTYPE_DBX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_dbx);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_MS) {
    						drawable = getResources().getDrawable(R.drawable.filetype_ms);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_BOX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_box);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_GD) {
    						drawable = getResources().getDrawable(R.drawable.filetype_gd);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_PC) {
    						drawable = getResources().getDrawable(R.drawable.filetype_pc);
    					} 
    					else {
    						boolean bDavUrl = FileUtils.isDavPath(path);
    						if (bDavUrl == true) {
    							drawable = getResources().getDrawable(R.drawable.filetype_dav);
    						}
    						else {
    							drawable = getResources().getDrawable(R.drawable.filetype_net);
    						}
    					}
    					if (drawable != null) {
    						drawable.setTint(ColorPalette.accentColor);
    						fileTypeIcon.setImageDrawable(drawable);
    					}
    				}
    				else {
    					Drawable drawable = null;
    					if (urlType == FileUtils.UrlType.URLTYPE_DBX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_dbx).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_MS) {
    						drawable = getResources().getDrawable(R.drawable.filetype_ms).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_BOX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_box).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_GD) {
    						drawable = getResources().getDrawable(R.drawable.filetype_gd).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_PC) {
    						drawable = getResources().getDrawable(R.drawable.filetype_pc).mutate();
    					} else {
    						boolean bDavUrl = FileUtils.isDavPath(path);
    						if (bDavUrl == true) {
    							drawable = getResources().getDrawable(R.drawable.filetype_dav).mutate();
    						}
    						else {
    							drawable = getResources().getDrawable(R.drawable.filetype_net).mutate();
    						}
    					}
    					if (drawable != null) {
    						drawable.setColorFilter(ColorPalette.accentColor, PorterDuff.Mode.SRC_IN);
    						fileTypeIcon.setImageDrawable(drawable);
    					}
    				}
    			}
    			else {
    				showCoverArt = false;
    			}
    			if (showCoverArt == true) {
    				fileTypeIcon.setVisibility(View.VISIBLE);
    			}
    			else {
    				fileTypeIcon.setVisibility(View.GONE);
    			}
    		}
    		
    		if (loadAlbumArt) {
    			Bitmap bm = MediaActions.getAlbumArt(ColorPalette.isDarkMode() ? 1 : 2);
    			if (bm != null) {
    				albumArtBitmap = bm;
    				Message msg = uiHandler.obtainMessage(2);
    				msg.arg1 = allowNullArt ? 1 : 0;
    				uiHandler.removeMessages(2);
    				uiHandler.sendMessage(msg);
    			}
    		}
    		favoriteButton.setSelected(JMediaContentProvider.isFavorite(this, MediaActions.getCurrentItem()));

    		durationMs = playbackService.getDuration();
    	} catch (Exception ex) {
    		finish();
    		Logger.log("FILE: Finish (updateTrackInfo) - exception");
    	}
    }

    public final void showRepeatMode() {
    	if (playbackService == null) return;
    	try {
    		playbackService.cycleRepeatMode();
    		int repeatMode = playbackService.getRepeatMode();
    		if (repeatMode == 2) {
    			showMessage(R.string.repeat_all_notif);
    		}
    		else if (repeatMode == 1) {
    			 showMessage(R.string.repeat_current_notif);
    		}
    		else if (repeatMode == 3) {
    			showMessage(R.string.repeat_stop_notif);
    		}
    		else {
    			showMessage(R.string.repeat_off_notif);
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void registerReceivers() {
    	if (!receiversRegistered) {
    		IntentFilter f = new IntentFilter();
    		f.addAction("com.selneria.jetaudioplut.playstatechanged");
    		f.addAction("com.selneria.jetaudioplut.metachanged");
    		f.addAction("com.selneria.jetaudioplut.queuechanged");
    		f.addAction("com.selneria.jetaudioplut.repeatabchanged");
    		f.addAction("com.selneria.jetaudioplut.timerChanged");
  			Logger.registerReceiver(this, statusReceiver, f);
    		IntentFilter recv = new IntentFilter();
    		recv.addAction("android.media.VOLUME_CHANGED_ACTION");
    		registerReceiver(volumeReceiver, recv);
    		receiversRegistered = true;
    	}
    }

    public final void updateTrackInfoFromCache(boolean applyDirectly) {
    	try {			
    		if (MediaActions.service == null) return;

    		String artistName = MediaActions.getCurrentArtistName();
    		artistName = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
    		artistNameView.setText(artistName);
    		String albumName = MediaActions.getAlbumName();
    		albumName = TextHelper.repairEncodingOrDefaultTrimmed(albumName, getString(R.string.unknown_album_name), characterSet);
    		String albumNameExt = MediaActions.getAlbumExtraInfo();
    		if (!TextUtils.isEmpty(albumNameExt)) {
    			albumName = albumName + " (" + albumNameExt + ")";
    		}
    		
			albumNameView.setText(albumName);
			String trackName = MediaActions.getCurrentTitle();
    		trackName = TextHelper.fixMojibakeTrimmed(trackName, characterSet);
			trackNameView.setText(trackName);
			if (extraInfoView != null) {
				extraInfoView.setText(TextHelper.joinWithSlash(trackName, artistName));
			}
			String currentTxt = MediaActions.getPositionText();
			queuePositionView.setText(currentTxt);

			if (!MediaActions.isAlbumArtDisabled()) {
				Bitmap bm2 = MediaActions.getAlbumArt(ColorPalette.isDarkMode() ? 1 : 2);
				if (bm2 != null) {
					albumArtBitmap = bm2;
					if (applyDirectly) {
						int mode = albumArtMode;
						if (mode == -1 || mode == 0 || mode == 2 || mode == 1) {
							applyAlbumArtBitmap(bm2);
						}
					} else {
						updateAlbumArt(true);
					}
				}
			}
    	} catch (Exception ex) {
    	}
    }

    @Override
    public void onMenuItemClicked(ItemMenu menu, int resId, int position, int event) {
    	if (event == 20) {
    		if (position == 0) {
    			openVisualizationSettings();
    		} else if (position == 1) {
    			// Toggle lyrics on/off
    			if (!isVisualizerReady()) {
    				setVisualizationEnabled(true);
    			}
    			else  {
    				setVisualizationEnabled(false);
    			}
    			updateMenuItems(menu);
    		}
    	}
    }
    
    public final void detachLyricView() {
		LinearLayout layout = (LinearLayout)visualizerView.getParent();
		if (layout != null) {
			layout.removeAllViews(); 
			layout.setVisibility(View.INVISIBLE);
		}
		if (visualizer != null) visualizer.release();
		visualizerView = null;
		visualizer = null;
		isVisualizerReady = false;
	}

	public final void loadLyricSetting() {
    	isLayoutFixed = prefs.getBoolean("LyricViewOnOff", false);
    	setLyricsVisible(isLayoutFixed, false);
    }
    
    public final void applyWindowFlag() {
    	int mode = this.displayAutoOffMode;
    	if (mode == 3) {
    		MediaActions.applyDisplayAutoOff(getWindow(), isVisualizerActive() ? 1 : 0);
    	} else if (mode == 4) {
    		MediaActions.applyDisplayAutoOff(getWindow(), isVisualizerActive() ? 1 : this.displayAutoOffMode);
    	}
    }
    
    public final void playNext() {
    	if (playbackService == null) return;

    	try {
    		if (playbackService.needsBackgroundNext() == true)
    		{
    			BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {

    				@Override
    				public boolean doInBackground() {
    					return MediaPlaybackActivity.this.playbackService.next(false, true);
    				}

    				@Override
    				public void onPostExecute(boolean success) {
    					if (MediaPlaybackActivity.this.prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    						MediaPlaybackActivity.this.updateTrackInfo(false, false);
    						MediaPlaybackActivity.this.albumArtAnimDirection = 1;
    					} else {
    						MediaPlaybackActivity.this.updateTrackInfo(true, false);
    						MediaPlaybackActivity.this.albumArtHidden = true;
    					}
    					if (FeatureFlags.isDebug()) {
    						MediaPlaybackActivity.this.showMessage("This version is debug build");
    					}
    					MediaPlaybackActivity.this.showControls(true);
    				}
    			});
    		}
    		else
    		{
    			playbackService.next(false, true);

    			if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    				updateTrackInfo(false, false);
    				albumArtAnimDirection = 1;
    			}
    			else {
    				updateTrackInfo(true, false);
    				albumArtHidden = true;
    			}

    			if (FeatureFlags.isDebug()) {
    				showMessage("This version is debug build");
    			}
    			showControls(true);
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void updateControlLayout() {
    	podcastControlShown = prefs.getBoolean("PodCastControlOnOff2", true);
    	control2LayoutOn = prefs.getBoolean("Control2LayoutOnOff", true);
    
    	// "PodCastControlOnOff2" shows or hides the podcast controls, and "Control2LayoutOnOff" the
    	// bottom panel. Layout mode 1 also re-pads both album art views.
    	if (podcastControlShown == true) {
    		podcastControlLayout.setVisibility(View.VISIBLE);
    	} else {
    		podcastControlLayout.setVisibility(View.GONE);
    	}
    	
    	if (getOrientation() != 1) { 
    		if (control2LayoutOn == true) {
    			bottomPanel.setVisibility(View.VISIBLE);
    		} else {
				bottomPanel.setVisibility(View.GONE);
    		}
    	} else {
    		int[] pads = computeAlbumArtPadding();
        	albumArtView2.setPadding(pads[0], pads[1], pads[2], pads[3]);
    		albumArtBackView.setPadding(pads[0], pads[1], pads[2], pads[3]);
    		
    		if (control2LayoutOn == true) {
    			bottomPanel.setVisibility(View.VISIBLE);
    		} else {
    			bottomPanel.setVisibility(View.GONE);
    		}
    	}
    }
    
    public final boolean isCoverArtVisible() {
    	return false;
    }
    
    public final void togglePlayback()
    {
		try {
			if (playbackService != null) {
				if (MediaActions.service.isPlaying() == false && MediaActions.service.needsBackgroundPlay()) {
	    			final boolean wasPlaying = MediaActions.service.isPlaying();

	    			BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {

	    				@Override
	    				public boolean doInBackground() {
	    					MediaActions.service.togglePause(false);
	    					return true;
	    				}

	    				@Override
	    				public void onPostExecute(boolean success) {
	    					if (wasPlaying) {
	    						MediaPlaybackActivity.this.updateFavoriteButton(false);
	    					}
	    					MediaPlaybackActivity.this.refreshProgress();
	    					if (FeatureFlags.isDebug()) {
	    						MediaPlaybackActivity.this.showMessage("This version is debug build");
	    					}
	    					MediaPlaybackActivity.this.showControls(true);
	    				}
	    			});

	    		} else {
	    		int status = playbackService.togglePause(false);
	    		// 3: paused
	    		if (status == 3) {
	    			updateFavoriteButton(false); 
	    			Logger.log("GAD: FullScreen Ad: music pause");
	    			AppFlags.onMusicPaused(this, true);
	    		}
	    		refreshProgress();
	    		if (FeatureFlags.isDebug()) {
	    			showMessage("This version is debug build");
	    		}
	    		if (status != 3)
	    			showControls(true);
	    		}
			}
		}
		catch (Exception ex) {
		}
    }

    public final void scanBack(int repcnt, long delta) {
    	if (playbackService == null) return;
    	Logger.log("scan: back: " + repcnt + ", " + delta);
    	try {
    		int scanoffset = prefs.getInt("rew_time_value", 8);
    		scanoffset = (scanoffset + 2) * 1000;

    		if (delta < 0L) { // single step
    			playbackService.seek(playbackService.getPosition() - scanoffset, false);
    			refreshProgress();
    		} else { 
    			if (repcnt >= 0) {
    				int curUp = repcnt;
    				long offset;
    				// Scan faster the longer the button is held
    				if (curUp < 6) {
    					offset = -scanoffset;
    				} else if (curUp < 18) {
    					offset = -scanoffset * 2;
    				} else {
    					offset = -scanoffset * 3;
    				}
    	
    				long newpos = playbackService.getPosition() + offset;

    				if (newpos < 0L) {
    					playbackService.previous(true, true);
    					newpos = playbackService.getDuration() + offset;
    				}

    				playbackService.seek(newpos, false);

    				pendingSeekPosition = newpos;
    				showTimeMessage(true, newpos);

    				refreshProgress();
    			} else {
    				pendingSeekPosition = -1L;
    				showTimeMessage(false, 0L);
    			}
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void skipTrack(boolean nexttrack)
    {
    	if (playbackService == null) return;
 
    	try {
    		if (playbackService.needsBackgroundPrevious() == true)
    		{
    			BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
   	    			@Override
    				public boolean doInBackground() {
    					return MediaPlaybackActivity.this.playbackService.previous(false, nexttrack);
    				}

    				@Override
    				public void onPostExecute(boolean success) {
    					if (success) {
    						if (MediaPlaybackActivity.this.prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    							MediaPlaybackActivity.this.updateTrackInfo(false, false);
    							MediaPlaybackActivity.this.albumArtAnimDirection = -1;
    						}
    						else {
    							MediaPlaybackActivity.this.updateTrackInfo(true, false);
    							MediaPlaybackActivity.this.albumArtHidden = true;
    						}
    						MediaPlaybackActivity.this.showControls(true);
    					}
    				}
    			});
    		}
    		else if (playbackService.previous(false, nexttrack) == true)
    		{
    			if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    				updateTrackInfo(false, false);
    				albumArtAnimDirection = -1;
    			}
    			else {
    				updateTrackInfo(true, false);
    				albumArtHidden = true;
    			}
    			showControls(true);
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void scanForward(int repcnt, long delta) {
    	if (playbackService == null) return;
    	Logger.log("scan: back: " + repcnt + ", " + delta);
    	try {
    		int scanoffset = prefs.getInt("ff_time_value", 8);
    		scanoffset = (scanoffset + 2) * 1000;
    		if (delta < 0L) { // single step
    			playbackService.seek(playbackService.getPosition() + scanoffset, false);
    			refreshProgress();
    		} else { 
    			if (repcnt >= 0) {
    				int curUp = repcnt;
    				// Scan faster the longer the button is held
    				if (curUp >= 6) {
    					if (curUp < 18) {
    						scanoffset *= 2;
    					} else {
    						scanoffset *= 3;
    					}
    				}
    				long offset = scanoffset;

    				long newpos = playbackService.getPosition() + offset;
    				if (newpos >= playbackService.getDuration()) {
    					playbackService.next(true, true);
    				} else {
    					playbackService.seek(newpos, false);
    					pendingSeekPosition = newpos;
    					showTimeMessage(true, newpos);

    					refreshProgress();
    				}
    			} else {
    				pendingSeekPosition = -1L;
    				showTimeMessage(false, 0L);
    			}
    		}
    	} catch (Exception ex) {
    	}
    }
 
    public final void showSecondaryDialog() {
    	// Only the latest dialog is kept in optionsDialog, and this activity receives its
    	// dismissal.
    	optionsDialog = new OptionsDialog(this, 1);
    	optionsDialog.setOnDismissListener(this);
    	optionsDialog.show();
    }

    public final void showMessage(String strText, int mode) {
    	MediaActions.showToast(this, strText, mode);
    }

    public final void showPrimaryDialog() {
    	optionsDialog = new OptionsDialog(this, 0);	
    	optionsDialog.setOnDismissListener(this);
    	optionsDialog.show();
    }
    
    public final void updateAbMarkers() {
    	if (playbackService == null) return;

    	try {
    		long positionA = playbackService.getAbRepeatStart();
    		long positionB = playbackService.getAbRepeatEnd();
    		int color = getResources().getColor(R.color.player_repeat_ab_color_selected);

    		TextView tvA = (TextView) findViewById(R.id.ABSelectA);
    		TextView tvB = (TextView) findViewById(R.id.ABSelectB);

    		if (positionA > 0L && positionB <= 0L) {
    			if (tvA != null)
    				tvA.setTextColor(color);
    		} else if (positionA > 0L && positionB > 0L) {
    			if (tvA != null)
    				tvA.setTextColor(color);
    			if (tvB != null)
    				tvB.setTextColor(color);
    		} else {
    			if (tvA != null)
    				tvA.setTextColor(getResources().getColor(R.color.player_speed_text));
    			if (tvB != null)	
    				tvB.setTextColor(getResources().getColor(R.color.player_speed_text));
    		}

    	} catch (Exception ec) {
    		ec.printStackTrace();
    	}
    }

	public final void updateVisualization(boolean isActive, int visualizationType, boolean fullscreen) {
		Logger.log("VIS: doVis: " + visualizationType);

		if (!FeatureFlags.isVisualizationSupported())
			return;

		try
		{
			LinearLayout v = (LinearLayout) getVisualizationView(fullscreen);
			if (v == null)
				return;

			if (isActive) {
				prefsEditor.putBoolean("playbackwindow_visualization_running", true).commit();
		        JFilePlayer.visSetFlag(1);

				if (visualizationType < 0 || visualizationType >= VisualizerPresets.getPresetCount())
					visualizationType = 0;

				boolean createNew = false;

				// remove old view (change small <-> full screen)
				if (visualizerView != null) {
					if (isVisualizerReady != fullscreen) {
						LinearLayout vo = (LinearLayout) getVisualizationView(isVisualizerReady);
                        if (vo != null) {
                            vo.removeAllViews();
                            vo.setVisibility(View.INVISIBLE);
                            createNew = true;
                        }
					}
				}

				// if surface is destroyed, create new one; it is added below because createNew = true
				if (visualizerView == null) {
					visualizerView = new TextureView(this);
					visualizer = new VisualizerRenderer(this, 384, visualizationType);
					visualizer.setLatency(getOutputDeviceType(), MediaActions.getLatency(prefs, getVisualizationLatencyKey()));

					visualizerView.setSurfaceTextureListener(visualizer);
					// pass the view's size to the renderer on every layout change
					visualizerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							if (visualizer != null)
								visualizer.onSurfaceTextureSizeChanged(null, v.getWidth(), v.getHeight());
						}
					});

					createNew = true;
				}

				// create and add new surface view
				if (createNew) {
					v.addView(visualizerView);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.MarginLayoutParams.MATCH_PARENT, LinearLayout.MarginLayoutParams.MATCH_PARENT);
					visualizerView.setLayoutParams(lp);
					v.setVisibility(View.VISIBLE);
					isVisualizerReady = fullscreen;
				}
				else {
					fullscreen = false;
				}

				// Visualization Window 시작
				updateVisualizationWindow(visualizationType);

				autoChangeMode = Integer.valueOf(prefs.getString("player_visualization_auto_change", "0"));
				tintVisualizationControls();
				changeVisualizationMode(0, false);

				Logger.log("VIS: doVis: AutoChange: " + autoChangeMode + ", AutoOff: " + displayAutoOffMode);

                if (!PermissionUtils.hideMenuImmediately())
                    setRefreshTimer(30);
                else
                    setRefreshTimer(0);

				// process mini controller on / off
				if (fullscreen)
					setAllControlsVisible(false, false);
			} else {
				prefsEditor.putBoolean("playbackwindow_visualization_running", false).commit();
		        JFilePlayer.visSetFlag(0);

		        detachLyricView();
		        setRefreshTimer(0);
                setVisualizationTimer(0);

				// Stop auto off timer
				scheduleAutoHide(0);
			}

			applyWindowFlag();
		}
		catch(Exception e)
		{
		}
	}

	public final void applyBackground(Bitmap backgroundBitmap, boolean portion) {
		try {
			int BG_TEXT_COLOR = ColorPalette.getBackgroundColor();
			int orientation = getOrientation();
			boolean enableBlur = true;

			if (backgroundBitmap == null)
				portion = true;

			View bgView = backgroundView2;
			View albumArtView = albumArtAnimView;

			if (bgView == null || albumArtView == null)
				return;

			if (albumArtMode != -1 && albumArtMode != 0 && albumArtMode != 2
					&& albumArtMode != 1 && albumArtMode != 6) {
				int secondaryColor = 0xFF404040;
				if (albumArtMode == 3) {
					bgView.setBackgroundColor(0);
					int randomAlbumColor = (int) (Math.random() * 2.0);
					int paletteType;
					if (orientation == 2) {
						paletteType = 1;
					} else {
						paletteType = 2;
					}
					int primaryColor;
					int shadeMode;
					switch (ColorPalette.currentTheme) {
						case 1:
							primaryColor = 0xFF707070;
							secondaryColor = 0xFF707070;
							shadeMode = 0;
							break;
						case 2:
						case 3: {
							int mixedColor;
							if (albumArtBitmap != null && !portion) {
								if (randomAlbumColor == 0) {
									int dominantColor = ColorUtils2.adjustLightness(
											BitmapColors.getDominantColor(albumArtBitmap, 0.0F, paletteType), 0.2F);
									if (ColorPalette.currentTheme != 2) {
										secondaryColor = ColorUtils2.clampBrightness(dominantColor, 0.5F);
										mixedColor = ColorUtils2.shiftBrightness(secondaryColor, -0.2F);
									} else {
										secondaryColor = ColorUtils2.clampBrightness(dominantColor, 0.5F);
										mixedColor = secondaryColor;
									}
								} else {
									int[] albumArtColors = BitmapColors.getPaletteColors(albumArtBitmap);
									if (ColorPalette.currentTheme != 2) {
										secondaryColor = ColorUtils2.clampBrightness(albumArtColors[0], 0.5F);
										mixedColor = ColorUtils2.clampBrightness(albumArtColors[1], 0.3F);
									} else {
										secondaryColor = ColorUtils2.clampBrightness(albumArtColors[0], 0.5F);
										mixedColor = secondaryColor;
									}
								}
							} else {
								mixedColor = 0xFF404040;
							}
							primaryColor = secondaryColor;
							if (ColorPalette.currentTheme == 3) {
								shadeMode = 3;
							} else {
								shadeMode = 0;
							}
							secondaryColor = mixedColor;
							break;
						}
						case 4:
							primaryColor = 0xFF000000;
							secondaryColor = 0xFF000000;
							shadeMode = 0;
							break;
						case 5:
							primaryColor = ColorPalette.accentColor;
							secondaryColor = primaryColor;
							shadeMode = 0;
							break;
						case 6:
							primaryColor = 0xFFF0F0F0;
							secondaryColor = 0xFFF0F0F0;
							shadeMode = 0;
							break;
						case 7:
						case 8: {
							if (albumArtBitmap != null && !portion) {
								int baseColor;
								int mixedColor;
								if (randomAlbumColor == 0) {
									int dominantColor = ColorUtils2.adjustBrightness(
											BitmapColors.getDominantColor(albumArtBitmap, 0.0F, paletteType), 0.9F);
									if (ColorPalette.currentTheme != 7) {
										baseColor = ColorUtils2.adjustBrightness(dominantColor, 0.9F);
										mixedColor = ColorUtils2.shiftBrightness(baseColor, -0.2F);
									} else {
										baseColor = ColorUtils2.adjustLightness(dominantColor, 0.9F);
										mixedColor = baseColor;
									}
								} else {
									int[] albumArtColors = BitmapColors.getPaletteColors(albumArtBitmap);
									if (ColorPalette.currentTheme != 7) {
										baseColor = ColorUtils2.adjustBrightness(albumArtColors[0], 0.9F);
										mixedColor = ColorUtils2.adjustBrightness(albumArtColors[1], 0.9F);
									} else {
										baseColor = ColorUtils2.adjustBrightness(albumArtColors[0], 0.9F);
										mixedColor = baseColor;
									}
								}
								primaryColor = ColorUtils2.adjustSaturation(baseColor, 0.2F);
								secondaryColor = ColorUtils2.adjustSaturation(mixedColor, 0.2F);
							} else {
								secondaryColor = 0xFFF0F0F0;
								primaryColor = 0xFFF0F0F0;
							}
							if (ColorPalette.currentTheme == 3) {
								shadeMode = 3;
								break;
							}
							shadeMode = 0;
							break;
						}
						default:
							primaryColor = 0xFF404040;
							shadeMode = 0;
							break;
					}

					if (orientation == 1) {
						int infoPanelHeight;
						if (infoPanel != null) {
							infoPanelHeight = infoPanel.getHeight();
						} else {
							infoPanelHeight = 0;
						}
						int topOffset = isStatusBarOverlaid() ? infoPanelHeight + statusBarHeight : infoPanelHeight;
						progressPanel.setBackgroundColor(ColorUtils2.withAlpha(primaryColor, 160));
						drawAlbumArtCircular(albumArtView, albumArtBitmap, portion, topOffset,
								primaryColor, secondaryColor, 0, shadeMode, ColorPalette.accentColor);
					} else {
						int albumArtWidth = albumArtBitmap != null ? albumArtView2.getWidth() : 0;
						drawAlbumArtCircular(albumArtView, albumArtBitmap, portion, 0,
								primaryColor, secondaryColor, albumArtWidth, shadeMode, ColorPalette.accentColor);
					}
					enableBlur = false;
				} else {
					float fullBlur = 1.0F;
					if (albumArtMode == 4) {
						bgView.setBackgroundColor(0);
						float blurAmount = lowPowerMode ? 0.0F : 1.0F;
						int[] paletteColors;
						if (albumArtBitmap != null && !portion) {
							int theme = ColorPalette.currentTheme;
							if (theme != 2 && theme != 3 && theme != 7 && theme != 8) {
								paletteColors = null;
							} else {
								paletteColors = BitmapColors.getPaletteColors(albumArtBitmap);
							}
						} else {
							paletteColors = new int[3];
							for (int i = 0; i < 3; i++) {
								paletteColors[i] = BG_TEXT_COLOR;
							}
						}
						bgView.setBackgroundColor(0);
						float dimLevel;
						if (orientation == 2) {
							dimLevel = 0.5F;
							blurAmount = 0.6F;
						} else {
							dimLevel = 1.0F;
						}
						int panelColor;
						switch (ColorPalette.currentTheme) {
							case 0:
								panelColor = ColorUtils2.withAlpha(0xFF404040, 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF404040);
								break;
							case 1:
								panelColor = ColorUtils2.withAlpha(0xFF808080, 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF707070);
								break;
							case 2:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.clampBrightness(
										ColorUtils2.adjustSaturation(paletteColors[0], 0.3F), 0.5F), 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF404040);
								break;
							case 3:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.clampBrightness(
										ColorUtils2.adjustSaturation(paletteColors[(int) (Math.random() * 3.0)], 0.3F), 0.5F), 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF404040);
								break;
							case 4:
								panelColor = ColorUtils2.withAlpha(0xFF000000, 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF202020);
								break;
							case 5:
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, ColorPalette.accentColor);
							default:
								panelColor = 0;
								break;
							case 6:
								panelColor = ColorUtils2.withAlpha(0xFFF0F0F0, 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null,
										portion ? 0xFFF0F0F0 : 0xD0F0F0F0);
								break;
							case 7:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.adjustSaturation(
										ColorUtils2.adjustBrightness(paletteColors[0], 0.8F), 0.3F), 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null,
										portion ? 0xFFF0F0F0 : 0xD0F0F0F0);
								break;
							case 8:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.adjustSaturation(
										ColorUtils2.adjustBrightness(paletteColors[(int) (Math.random() * 3.0)], 0.8F), 0.3F), 128);
								drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null,
										portion ? 0xFFF0F0F0 : 0xD0F0F0F0);
								break;
						}
						controlsPanel.setBackgroundColor(panelColor);
						if (orientation == 1) {
							if (statusBarBackground != null) {
								statusBarBackground.setBackgroundColor(panelColor);
							}
							bottomPanel.setBackgroundColor(panelColor);
							progressPanel.setBackgroundColor(panelColor);
							infoPanel.setBackgroundColor(panelColor);
							if (navBarBackground != null) {
								navBarBackground.setBackgroundColor(panelColor);
							}
							if (backgroundPanel != null) {
								backgroundPanel.setBackgroundColor(panelColor);
							}
						} else {
							progressPanel.setBackgroundColor(0);
							infoPanel.setBackgroundColor(0);
							if (backgroundPanel != null) {
								backgroundPanel.setBackgroundColor(panelColor);
							}
							enableBlur = false;
						}
					} else {
						float halfBlur = 0.5F;
						if (albumArtMode == 5) {
							if (lowPowerMode) {
								fullBlur = 0.0F;
							}
							int[] paletteColors;
							if (albumArtBitmap != null && !portion) {
								int theme = ColorPalette.currentTheme;
								if (theme != 2 && theme != 3 && theme != 7 && theme != 8) {
									paletteColors = null;
								} else {
									paletteColors = BitmapColors.getPaletteColors(albumArtBitmap);
								}
							} else {
								paletteColors = new int[3];
								for (int i = 0; i < 3; i++) {
									paletteColors[i] = BG_TEXT_COLOR;
								}
							}
							switch (ColorPalette.currentTheme) {
								case 0:
									bgView.setBackgroundColor(0xA0303030);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(0xA0303030, 255) : 0xA0303030);
									break;
								case 1:
									bgView.setBackgroundColor(0xA0707070);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(0xA0707070, 255) : 0xA0707070);
									break;
								case 2: {
									int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
											ColorUtils2.clampBrightness(paletteColors[0], 0.4F), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
									bgView.setBackgroundColor(overlayColor);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(overlayColor, 255) : overlayColor);
									break;
								}
								case 3:
									bgView.setBackgroundColor(0);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, paletteColors, 0x80010101);
									break;
								case 4:
									bgView.setBackgroundColor(0xA0000000);
									if (backgroundBitmap == null) {
										albumArtView.setBackgroundColor(0xFF000000);
										break;
									}
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null, 0x010101);
									break;
								case 5:
									if (lowPowerMode) {
										halfBlur = 0.0F;
									}
									bgView.setBackgroundColor(0);
									if (backgroundBitmap == null) {
										albumArtView.setBackgroundColor(BG_TEXT_COLOR);
										break;
									}
									drawAlbumArt(albumArtView, backgroundBitmap, portion, halfBlur, 0.4F, 0, null, 0x010101);
									break;
								case 6:
									bgView.setBackgroundColor(0xA0F0F0F0);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(0xA0F0F0F0, 255) : 0xA0F0F0F0);
									break;
								case 7: {
									int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
											ColorUtils2.clampBrightness(paletteColors[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xa0000000;
									bgView.setBackgroundColor(overlayColor);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(overlayColor, 255) : overlayColor);
									break;
								}
								case 8:
									bgView.setBackgroundColor(0);
									drawAlbumArt(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, paletteColors,
											portion ? ColorUtils2.withAlpha(0x80F0F0F0, 255) : 0x80F0F0F0);
									break;
								default:
									break;
							}
						}
						enableBlur = false;
					}
				}
			} else {
				int BG_ANIMATION_MODE = Integer.valueOf(prefs.getString(
						"playbackwindow_background_picture_display_mode", "2"));
				int animationMode = BG_ANIMATION_MODE == 1 ? 3 : BG_ANIMATION_MODE == 2 ? 5 : BG_ANIMATION_MODE == 3 ? 7 : 0;

				if (portion)
					animationMode = 0;

				int[] paletteColors;
				if (albumArtBitmap != null && !portion) {
					int theme = ColorPalette.currentTheme;
					if (theme != 2 && theme != 3 && theme != 7 && theme != 8) {
						paletteColors = null;
					} else {
						paletteColors = BitmapColors.getPaletteColors(albumArtBitmap);
					}
				} else {
					paletteColors = new int[3];
					for (int i = 0; i < 3; i++) {
						paletteColors[i] = BG_TEXT_COLOR;
					}
				}
				float dimLevel;
				if (this.backgroundBitmap != null) {
					dimLevel = albumArtMode == -1 ? 0.8F : 0.6F;
				} else {
					dimLevel = albumArtMode == -1 ? 0.5F : 0.3F;
				}
				float blurAmount;
				if (!AppSettings.isTabletLayout()) {
					blurAmount = 0.6F;
				} else {
					blurAmount = 0.5F;
				}
				if (animationMode > 0) {
					blurAmount += 0.3F;
				}
				if (lowPowerMode) {
					blurAmount = 0.0F;
				}
				switch (ColorPalette.currentTheme) {
					case 0: {
						int overlayColor;
						if (portion) {
							overlayColor = 0xFF303030;
						} else {
							overlayColor = 0x80303030;
						}
						if (albumArtMode == -1) {
							overlayColor = 0x80303030;
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					}
					case 1: {
						int overlayColor;
						if (portion) {
							overlayColor = 0xFF909090;
						} else {
							overlayColor = 0xA0909090;
						}
						if (albumArtMode == -1) {
							overlayColor = 0xA0FFFFFF;
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					}
					case 2: {
						float brightness = albumArtMode == -1 ? 0.5F : 0.4F;
						int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
								ColorUtils2.clampBrightness(paletteColors[0], brightness), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
						if (portion) {
							overlayColor = ColorUtils2.withAlpha(overlayColor, 255);
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					}
					case 3:
						bgView.setBackgroundColor(0);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, paletteColors, 0);
						break;
					case 4:
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(0x80000000, -64) : 0x80000000);
						if (backgroundBitmap == null) {
							albumArtView.setBackgroundColor(0xFF000000);
							break;
						}
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					case 5: {
						bgView.setBackgroundColor(0);
						float adjustedDim = dimLevel + 0.1F;
						if (backgroundBitmap == null) {
							albumArtView.setBackgroundColor(0xFF000000);
							break;
						}
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, adjustedDim, animationMode, null, 0);
						break;
					}
					case 6: {
						int overlayColor;
						if (albumArtMode == -1) {
							overlayColor = 0xD0F0F0F0;
						} else {
							overlayColor = 0xE0F0F0F0;
						}
						if (portion) {
							overlayColor = ColorUtils2.withAlpha(overlayColor, 255);
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, 1.0F, animationMode, null, 0);
						break;
					}
					case 7: {
						int mode = albumArtMode;
						int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
								ColorUtils2.clampBrightness(paletteColors[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xe0000000;
						if (portion) {
							overlayColor = ColorUtils2.withAlpha(overlayColor, 255);
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, 1.0F, animationMode, null, 0);
						break;
					}
					case 8: {
						int overlayColor;
						if (portion) {
							overlayColor = 0xFFF0F0F0;
						} else {
							overlayColor = 0xA0F0F0F0;
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawAlbumArt(albumArtView, backgroundBitmap, portion, blurAmount, 1.0F, animationMode, paletteColors, 0);
						break;
					}
					default:
						break;
				}
				enableBlur = false;
			}

			if (topBlurView != null) {
				topBlurView.setBlurEnabled(enableBlur);
			}

			if (bottomBlurView != null) {
				bottomBlurView.setBlurEnabled(enableBlur);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
