/*
 * Runs a lock-screen music player activity that shows the current track, a clock, playback
 * progress and transport buttons over the keyguard, and lets the user seek, change volume, skip
 * tracks, toggle favorites and unlock. onCreate starts a binding to the playback service, and the
 * code reads state from the static MediaActions.service, which may be null until
 * onServiceConnected fires, so most entry points check it first. Two broadcast receivers bring in
 * track, play-state and gapless-countdown changes. uiHandler runs a self-rescheduling progress
 * loop that pauses while the activity is stopped, a seek is in progress or progress is hidden.
 * Touches on the album art or wallpaper pass through a multi-touch listener and then a
 * GestureDetector, which drive fling skips, double-tap pause and two-finger seek or volume drags.
 */
package com.selneria.jetaudio.utils.LockScreen;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.roundedimageview.JRoundedImageView;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.AccentColors;
import unnamed.AddToPlaylistDialog;
import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.BitmapBackground;
import unnamed.ColorPalette;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MultiTouchListener;
import unnamed.RoundedBitmapDrawable;
import unnamed.SizeFormatter;
import unnamed.TextHelper;

/**
 * The activity is its own listener for clicks, the sliding tab, gestures, animations, the service
 * connection and context menus, so these callbacks work on the shared fields below directly and
 * need no state passed between them.
 */
public class LockScreenForNonICS extends AppCompatActivity implements
    View.OnClickListener, SlidingTab.OnTriggerListener, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener, Animation.AnimationListener, ServiceConnection,
    View.OnCreateContextMenuListener
{
    /**
     * Fling thresholds in pixels, held as statics and so shared by every instance; 0 means not
     * measured yet, and onFling fills each one once, from the display density and from
     * ViewConfiguration.
     */
    public static int minFlingDistance;
    public static int minFlingVelocity;

    public Button      unlockButton;
    /**
     * Track length in milliseconds, last read from the service. The seek listeners and refreshNow
     * scale the 0..1000 progress range against it. The gapless countdown sets it to 0 so that the
     * next normal refresh reads it again.
     */
    public long        duration;
    public View        audioPlayerView;
    /**
     * Set from onStop until the next onStart. While it is set, queueNextRefresh schedules nothing
     * and setBackgroundPicture skips its fade transition.
     */
    public boolean     stopped;
    public View        audioPlayerBackground;
    public ImageView   wallpaperView;
    public ImageView   albumArtView;
    /**
     * Second image stacked with albumArtView. It holds the outgoing cover while the new one slides
     * in, and onAnimationEnd empties and hides it again.
     */
    public ImageView   albumArtTempView;
    public View        albumArtArea;
    public ImageButton nextButton;
    public ImageButton pauseButton;
    public ImageButton prevButton;
    public TextView    artistView;
    public TextView    albumView;
    public TextView    titleView;
    public TextView    currentNumberView;
    public SharedPreferences prefs;
    /**
     * Character set name read once in onCreate and used for the context-menu title.
     * updateTrackInfo and toggleFavorite read the preference again each time instead of using this
     * copy.
     */
    public String      charSet;
    /**
     * Either of progressBar and slider may be null, depending on which layout was inflated. Both
     * use a 0..1000 per-mille scale, so code that touches progress checks each one separately.
     */
    public ProgressBar progressBar;
    public Slider      slider;
    public TextView    currentTimeView;
    public TextView    totalTimeView;
    public TextView    dateTimeView;
    public TextView    ampmView;
    public TextView    dateView;
    public TextView    dayOfWeekView;
    public ImageButton repeatButton;
    public ImageButton shuffleButton;
    /**
     * Last toast shown by showToast. It is kept so the next call can cancel it and rapid taps do
     * not queue messages.
     */
    public Toast       toast;
    public SlidingTab  slidingTab;
    public TextView    seekTimeView;
    public GestureDetector gestureDetector;
    public MultiTouchListener multiTouchListener;
    public Animation   slideLeftIn;
    public Animation   slideRightIn;
    public Animation   slideLeftOut;
    public Animation   slideRightOut;
    public AudioManager audioManager;

    /**
     * Drives the clock: clockUpdater reposts itself here, and onDestroy removes it.
     */
    public Handler clockHandler = new Handler();
    /**
     * Guards trackReceiver so it is registered at most once and unregistered only if it was
     * registered.
     */
    public boolean receiverRegistered = false;
    public boolean muted = false;
    public MediaActions.ServiceToken serviceToken = null;
    public boolean screenOn = false;
    public boolean fullScreen = false;

    public int     slideDirection = 0; // -1 => slide right, 0 => no slide, 1 => slide left
    /**
     * Set when a skip has already run the full updateTrackInfo(true) because album-art animation
     * is off. The next metachanged broadcast then skips repeating that full update and clears the
     * flag.
     */
    public boolean albumSlidePending = false;

    /**
     * Cover bitmap fetched by updateAlbumArt. refreshWallpaper treats null as no picture and falls
     * back to the system wallpaper.
     */
    public Bitmap  albumBitmap = null;
    /**
     * Track key seen on the previous background update. setBackgroundPicture compares against it
     * to decide on a fade. Null means unknown, so the next update counts as no change.
     */
    public String  lastTrackKey = null;
    /**
     * Cover layout chosen from preferences. Modes 0 to 2 show the cover in albumArtView, mode 3
     * hides it and mode 4 draws it as the full background (isWallpaperMode).
     */
    public int     albumArtMode = 0;
    /**
     * Background picture choice: 0 uses the system wallpaper, and 2, 3 and 4 use the cover blurred
     * by 3, 5 and 7. Any other positive value uses the cover without blur.
     */
    public int     backgroundPicturePref = 0;

    /**
     * Preview position in milliseconds while dragging a seek control or a two-finger seek. -1
     * means no preview, and refreshNow then asks the service for the real position.
     */
    public long    seekPosition = -1;
    /**
     * Milliseconds left in a gapless gap, taken from gapReceiver. While it is 0 or more,
     * refreshNow shows a countdown instead of the track time.
     */
    public long    gaplessRemaining = -1;
    /**
     * True during a slider, seek-bar or two-finger seek. It stops the refresh loop from
     * rescheduling and blocks flings and new two-finger sessions.
     */
    public boolean seeking = false;
    /**
     * Position when a two-finger scroll began. It is the base for seek offsets until seekPosition
     * holds a preview.
     */
    public long    seekStartPosition = 0;
    /**
     * True while a two-finger vertical drag changes the music volume. handleTouch clears it when
     * the finger lifts.
     */
    public boolean volumeScrolling = false;

    /**
     * Hide flags from preferences; updateControlsVisibility applies them, and hideProgress also
     * stops the refresh loop.
     */
    public boolean hideControls = false;
    public boolean hideProgress = false;

    /**
     * Which button, if any, is replaced by a favorite toggle: 1 the previous button, 2 shuffle, 3
     * repeat, 0 none. updatePrevButton, updateShuffleButton, updateRepeatButton and onClick all
     * use this numbering.
     */
    public int     favoritesMode = 0;

    /**
     * Receives the service's track and play-state broadcasts registered in onCreate. Any exception
     * is swallowed, so a broadcast that arrives while views are missing does nothing.
     */
    public BroadcastReceiver trackReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Logger.log("Lockscreen : TrackListener: " + action);
                // On a track change the full text and cover update runs unless a skip already did
                // it. The progress refresh is pulled forward to 10 ms, and only the previous and
                // play buttons are redrawn.
                if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                    if (!albumSlidePending) {
                        updateTrackInfo(true);
                    }
                    queueNextRefresh(10);
                    albumSlidePending = false;
                    updateButtons(false);
                }
                else if (action.equals("com.selneria.jetaudioplut.playstatechanged")) {
                    // A play-state change can come with a new length, so duration is read again
                    // before all four buttons are redrawn.
                    MediaPlaybackService service = MediaActions.service;
                    if (service != null) {
                        duration = service.getDuration();
                    }
                    updateButtons(true);
                }
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Album art paddings from the layout, in left, top, right, bottom order. They are captured
     * once by setAlbumArt before the first change, and -1 marks them as not yet captured.
     */
    public int[] paddingsBackup = {-1, -1, -1, -1};

    /**
     * Redraws the clock and date, then reposts itself every 10 seconds, so a minute change can
     * show up to 10 seconds late.
     */
    public Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            Calendar c = new GregorianCalendar();
            Date today = c.getTime();

            // In 12-hour mode the AM/PM marker goes to its own view. The 24-hour branch leaves
            // ampmView untouched.
            boolean use24HourFormat = prefs.getBoolean("lockscreen_use24HourFormat", false);
            String timeText;
            if (use24HourFormat) {
                timeText = DateFormat.format("kk:mm", today).toString();
            }
            else {
                timeText = DateFormat.format("h:mm", today).toString();
                String ampm = DateFormat.format("AA", today).toString();
                ampmView.setText(ampm);
            }
            dateTimeView.setText(timeText);

            String dateText;
            // Layouts with a separate weekday view get the weekday and the date apart; otherwise
            // both are formatted together into dateView.
            if (dayOfWeekView != null) {
                dateText = DateUtils.formatDateTime(LockScreenForNonICS.this, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
                String dateOfWeek = DateUtils.formatDateTime(LockScreenForNonICS.this, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);

                dayOfWeekView.setText(dateOfWeek);
                dateView.setText(dateText);
            }
            else {
                dateText = DateUtils.formatDateTime(LockScreenForNonICS.this, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
                dateView.setText(dateText);
            }

            clockHandler.postDelayed(this, 10000); // 10 seconds
        }
    };

    /**
     * Two-finger drag distances in pixels, summed from onScroll deltas. handleTouch resets them
     * when the finger lifts.
     */
    public float scrollX = 0, scrollY = 0;

    /**
     * Index picked last in whichever single-choice dialog is open. The Cancel handlers compare it
     * with the value the dialog opened with.
     */
    public int dialogSelection = -1;

    /**
     * Record whether setupStatusBar and setupNavigationBar took over the bars. The color updaters
     * skip untinted bars unless forced.
     */
    public boolean statusBarTinted = false, navBarTinted = false;

    /**
     * First slider value of the current drag. The seek-time bubble appears only once the value
     * moves more than 10 away from it.
     */
    public int sliderLastValue = 0;

    /**
     * Handles touch-drags on the material Slider. While a drag is in progress the refresh loop is
     * stopped, so the thumb does not jump back to the playing position.
     */
    public Slider.OnSliderTouchListener sliderTouchListener = new Slider.OnSliderTouchListener() {
        @Override
        public void onStartTrackingTouch(Slider slider) {
            seeking = true;
            uiHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(Slider slider) {
            try {
                // Converts the per-mille value to milliseconds. For example, a value of 250 on a
                // 240000 ms track seeks to 60000 ms.
                long newposition = (long) (duration * slider.getValue() / 1000.0f);

                MediaPlaybackService service = MediaActions.service;
                if (service != null && newposition >= 0) {
                    service.seek(newposition, true);
                }
            }
            catch (Exception ignored) {
            }
            // The order matters: seeking must be cleared before message 1 is sent, or
            // queueNextRefresh would not reschedule and the loop would stay dead.
            seekPosition = -1;
            seeking = false;
            sliderLastValue = 0;
            showSeekTime(false, 0);
            uiHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Previews the position under the thumb during a user drag. No seek happens here;
     * onStopTrackingTouch commits the seek.
     */
    public Slider.OnChangeListener sliderChangeListener = new Slider.OnChangeListener() {
        @Override
        public void onValueChange(Slider slider, float value, boolean fromUser) {
            if (fromUser && MediaActions.service != null) {
                if (value < 0) {
                    return;
                }
                // Stores the preview so that refreshNow shows this time instead of the service
                // position.
                seekPosition = (long) (duration * value / 1000.0f);
                refreshNow();

                // The first value records where the drag started. Later values show the seek
                // bubble once they are more than 10 per-mille (1% of the track) away, for example
                // 250 then 262.
                if (sliderLastValue == 0) {
                    sliderLastValue = (int) (value);
                }
                else if (fromUser) {
                    if (Math.abs(sliderLastValue - value) > 10) {
                        showSeekTime(true, seekPosition);
                    }
                }

                // Outside a touch drag the preview is drawn once and then cleared, so refreshNow
                // goes back to the service position on its next run.
                if (!seeking) {
                    refreshNow();
                    seekPosition = -1;
                }
            }
        }
    };

    /**
     * Same drag handling as the Slider listeners, for layouts whose progress view is a SeekBar.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Start value of the current drag, reset to 0 when the drag ends.
        public int lastValue = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && MediaActions.service != null) {
                if (progress < 0) {
                    return;
                }
                // Long arithmetic avoids overflow: 240000 ms × 250 = 60000000, divided by 1000
                // gives 60000 ms.
                seekPosition = duration * progress / 1000L;
                refreshNow();

                if (lastValue == 0) {
                    lastValue = progress;
                }
                else if (fromUser) {
                    if (Math.abs(lastValue - progress) > 10) {
                        showSeekTime(true, seekPosition);
                    }
                }

                if (!seeking) {
                    refreshNow();
                    seekPosition = -1;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            seeking = true;
            uiHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            try {
                long newposition = duration * bar.getProgress() / 1000L;
                MediaPlaybackService service = MediaActions.service;
                if (service != null && newposition >= 0) {
                    service.seek(newposition, true);
                }
            }
            catch (Exception ignored) {
            }
            seekPosition = -1;
            seeking = false;
            lastValue = 0;
            showSeekTime(false, 0);
            uiHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Tracks the gapless countdown. A broadcast without the extra stores -1, which ends the
     * countdown display in refreshNow.
     */
    public BroadcastReceiver gapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals("com.selneria.jetaudioplut.gapCount")) {
                long remaining = intent.getLongExtra("remaining_time", -1);
                gaplessRemaining = remaining;
                Logger.log("GAPLESS: " + remaining + " msec remaining");
            }
        }
    };

    // Message 1 refreshes the progress, message 5 hides the volume text
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 keeps the progress loop running: refreshNow returns the next delay and
            // queueNextRefresh posts message 1 again.
            int what = msg.what;
            if (what != 1) {
                if (what == 5 && seekTimeView != null) {
                    seekTimeView.setVisibility(View.INVISIBLE);
                }
            }
            else {
                long next = refreshNow();
                queueNextRefresh(next);
            }
        }
    };

    /**
     * Makes the navigation bar translucent or color-drawn and returns whether it was taken over.
     * Devices with a permanent menu key are always left alone.
     */
    public boolean setupNavigationBar() {
        if (AppSettings.supportsTranslucentBars()) {
            Window window = getWindow();

            boolean tintEnabled = getResources().getBoolean(R.bool.translucentNavBar);
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            if (hasMenuKey) {
                tintEnabled = false;
            }
            if (tintEnabled) {
                // When the bar can be colored, content is laid out behind it and
                // updateNavigationBarColor paints it later. Otherwise the platform's translucent
                // flag is used.
                if (canColorNavigationBar() && AppSettings.supportsSystemBarColors()) {
                    MediaActions.setSystemUiFlag(this, true, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                }
                else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                navBarTinted = true;
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                navBarTinted = false;
            }
        }
        return navBarTinted;
    }

    @Override
    public void onTrigger(View view, int whichHandle) {
        // 1 => unlock handle, 2 => mute handle
        if (whichHandle == 1) {
            unlock();
        }
        else if (whichHandle == 2) {
            // Sends the opposite of the cached muted state. updateMuteTab then reads the service's
            // Mute option back, so the tab shows what took effect.
            try {
                if (muted) {
                    MediaActions.service.setAudioOption("Mute", 0);
                }
                else {
                    MediaActions.service.setAudioOption("Mute", 1);
                }
                updateMuteTab();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Lets content draw under the status bar, either with an app-drawn color or with the
     * platform's translucent status flag, and records that the bar is tinted.
     */
    public final boolean setupStatusBar() {
        if (AppSettings.supportsTranslucentBars()) {
            Window window = getWindow();

            if (canColorStatusBar()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                MediaActions.setSystemUiFlag(this, true, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            statusBarTinted = true;
        }
        return statusBarTinted;
    }

    /**
     * Must run before updateSystemBarColors, because the color updaters check the tint flags and
     * window flags set here.
     */
    public final void setupSystemBars() {
        setupStatusBar();
        setupNavigationBar();
    }

    /**
     * State 2 is taken to mean the user is dragging the right handle. The mute state is read fresh
     * so the hint names the action the trigger would perform.
     */
    @Override
    public void onTabStateChanged(View view, int tabState) {
        if (tabState == 2) {
            muted = MediaActions.isMuted();
            slidingTab.setRightHintText(muted ? R.string.mute_off : R.string.mute_on);
        }
    }

    public final boolean isWallpaperMode() {
        return (albumArtMode == 4);
    }

    public boolean isNavBarTinted() {
        return navBarTinted;
    }

    public final boolean isStatusBarTinted() {
        return statusBarTinted;
    }

    /**
     * Removes any pending message 1 before posting, so only one refresh is ever queued. Does
     * nothing while progress is hidden, the activity is stopped or a seek drag is in progress.
     */
    public final void queueNextRefresh(long delay) {
        if (hideProgress) {
            return;
        }

        if (!stopped && !seeking) {
            Message message = uiHandler.obtainMessage(1);
            uiHandler.removeMessages(1);
            uiHandler.sendMessageDelayed(message, delay);
        }
    }

    // Updates time texts and progress, returns the delay until the next refresh
    public final long refreshNow()
    {
        // Returns 500 ms while the service is unbound or the time views are missing, so the loop
        // keeps polling until they are available.
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return 500;
        }

        if (currentTimeView == null || totalTimeView == null ||
                (progressBar == null && slider == null))
        {
            return 500;
        }

        try {
            // A gap is being counted down: the remaining time shows as a negative value, the total
            // shows zero and the bar is emptied. The 500 ms return gives the blink its rhythm.
            if (gaplessRemaining >= 0) {
                currentTimeView.setText(SizeFormatter.formatDuration((int) gaplessRemaining * -1, false));
                duration = 0;
                totalTimeView.setText(SizeFormatter.formatDuration(0L, false));

                if (progressBar != null) {
                    progressBar.setProgress(0);
                }

                if (slider != null) {
                    slider.setValue(0.0f);
                }

                if (!hideProgress) {
                    if (seeking) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else if (MediaActions.service.getPlaybackState() != 2) {
                        // Flips visibility on each call, so at 500 ms per call the time blinks
                        // once per second while playback state is not 2.
                        int iVisible = currentTimeView.getVisibility();
                        currentTimeView.setVisibility(iVisible == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    }
                }

                return 500;
            }

            // duration is 0 after a gapless countdown or before the first read, so it is fetched
            // lazily here.
            if (this.duration == 0) {
                this.duration = service.getDuration();
            }

            // A drag preview, when present, takes precedence over the playing position.
            long pos = seekPosition;
            if (pos < 0) {
                pos = MediaActions.service.getPosition();
            }

            // Delay to the next whole second, so the text changes on second boundaries. For
            // example, pos 12345 gives 1000 − 345 = 655 ms.
            long remaining = 1000L - (pos % 1000L);

            if ((pos >= 0) && (duration > 0))
            {
                currentTimeView.setText(SizeFormatter.formatDuration((int) pos, false));
                currentTimeView.setContentDescription(getResources().getText(R.string.jacc_currenttime_textview) + MediaActions.formatTimeDescription(this, (int) pos));
                // pos − duration is negative, so this view shows the time remaining. For example,
                // 60000 − 240000 is shown as −3:00.
                totalTimeView.setText(SizeFormatter.formatDuration((int) (pos - this.duration), false));
                totalTimeView.setContentDescription(getResources().getText(R.string.jacc_remaining_textview) + MediaActions.formatTimeDescription(this, (int) (pos - this.duration)));

                if (MediaActions.service.isPlaying()) {
                    if (!hideProgress) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // blink the current time while not playing
                    if (!hideProgress) {
                        if (seeking) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else if (MediaActions.service.getPlaybackState() != 2) {
                            int iVisible = currentTimeView.getVisibility();
                            currentTimeView.setVisibility(iVisible == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                    // When not playing, the refresh rate falls to 500 ms to drive the blink.
                    remaining = 500;
                }

                if (progressBar != null) {
                    // Per-mille progress: 1000 × 60000 / 240000 = 250.
                    progressBar.setProgress((int) (1000L * pos / this.duration));
                }

                if (slider != null) {
                    // Clamped to valueTo, because Slider throws when given a value above its
                    // range, which can happen if the position runs past duration.
                    slider.setValue(Math.min(slider.getValueTo(), (int) (pos * 1000.0f / this.duration)));
                }
            }
            else {
                // No usable position or length: shows placeholders and an empty bar. The returned
                // delay still keeps the loop running.
                currentTimeView.setText("--:--");

                if (progressBar != null) {
                    progressBar.setProgress(0);
                }

                if (slider != null) {
                    slider.setValue(0.0f);
                }
            }

            return remaining;
        }
        catch (Exception e) {
            return 500;
        }
    }

    /**
     * Chooses blur and tone for the album-art background from backgroundPicturePref and draws it
     * into wallpaperView. Only albumArtMode 0 to 3 are handled here; mode 4 paints its background
     * in updateAlbumArt.
     */
    public final void updateBackground(Bitmap bitmap) {
        boolean bBitmapNull = MediaActions.isAlbumArtDisabled() || bitmap == null;
        int albumArtBlurDegree = 0;

        // Blur radius table: preference 2 gives 3, 3 gives 5 and 4 gives 7, and every other value
        // gives 0.
        switch (backgroundPicturePref) {
            case 2:
                albumArtBlurDegree = 3;
                break;

            case 3:
                albumArtBlurDegree = 5;
                break;

            case 4:
                albumArtBlurDegree = 7;
                break;
        }

        // With no usable cover there is nothing to blur, so the background gets the unblurred tone
        // values.
        if (bBitmapNull) {
            albumArtBlurDegree = 0;
        }

        switch (albumArtMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                {
                    float fAlpha, fSaturation;
                    // A blurred picture gets alpha 0.9 and saturation 0.5; an unblurred or missing
                    // one is dimmed further, to 0.5 and 0.3.
                    if (albumArtBlurDegree > 0) {
                        fAlpha = 0.9f;
                        fSaturation = 0.5f;
                    }
                    else {
                        fAlpha = 0.5f;
                        fSaturation = 0.3f;
                    }
                    setBackgroundPicture(wallpaperView, bitmap, fAlpha, fSaturation, albumArtBlurDegree, null, 0);
                }
                break;
        }
    }

    /**
     * Draws a processed cover into v, fading from the old picture only on an actual track change.
     * It also updates lastTrackKey, so it must run once per displayed track.
     */
    public final void setBackgroundPicture(View v, Bitmap bitmap, float fAlpha, float fSaturation, int blurRadius, int[] colors, int mode) {
        boolean bBitmapNull = MediaActions.isAlbumArtDisabled() || bitmap == null;

        // Clear background picture
        if (v == wallpaperView) {
            // The image drawable is cleared first so that the background applied next is not
            // hidden behind a stale wallpaper image.
            wallpaperView.setImageDrawable(null);
        }

        String trackID = MediaActions.getCurrentTrackKey();
        boolean trackChanged = false;
        // A null lastTrackKey, as after onResume, counts as no change, so the first draw never
        // fades.
        if (lastTrackKey != null && !lastTrackKey.equals(trackID)) {
            trackChanged = true;
        }
        lastTrackKey = trackID;

        // The fade is skipped in wallpaper mode, where updateAlbumArt already slides the picture.
        if (AppSettings.supportsBackgroundTransition() && !stopped && trackChanged && !isWallpaperMode()) {
            BitmapBackground.applyBackgroundWithFade(this, v, bitmap, bBitmapNull, blurRadius, fAlpha, fSaturation, 10, colors, mode, ColorPalette.getBackgroundColor());
        }
        else {
            BitmapBackground.applyBackground(this, v, bitmap, bBitmapNull, blurRadius, fAlpha, fSaturation, 10, colors, mode, ColorPalette.getBackgroundColor());
        }
    }

    /**
     * Chooses between the processed cover and the system wallpaper for wallpaperView, using the
     * current preference and albumBitmap.
     */
    public final void refreshWallpaper() {
        // The preference is stored as a string, with "3" (medium blur) as default; it is parsed
        // each time, so dialog changes take effect on the next call.
        backgroundPicturePref = Integer.valueOf(prefs.getString("lockscreen_background_picture_preferences", "3"));

        if (!AppSettings.supportsBackgroundPicture()) {
            backgroundPicturePref = 0;
        }

        // Without a cover, or with covers turned off, the system wallpaper is shown whatever the
        // preference says.
        boolean bBitmapNull = MediaActions.isAlbumArtDisabled() || albumBitmap == null;
        if (bBitmapNull) {
            backgroundPicturePref = 0;
        }

        try {
            if (backgroundPicturePref > 0) {
                updateBackground(albumBitmap);
            }
            else {
                // getFastDrawable returns the system wallpaper as a drawable, without the
                // processing applied to the cover.
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Drawable drawable = wallpaperManager.getFastDrawable();
                wallpaperView.setImageDrawable(drawable);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Sets paddings for the cover mode and then the cover itself; mode 1 draws it through
     * RoundedBitmapDrawable.
     */
    public final void setAlbumArt(int mode, Bitmap bitmap)
    {
        // The layout's own paddings are saved before the first change, because later calls
        // overwrite them and getAlbumArtPaddings rebuilds modes other than 1 from this copy.
        if (paddingsBackup[0] < 0) {
            paddingsBackup[0] = albumArtView.getPaddingLeft();
            paddingsBackup[1] = albumArtView.getPaddingTop();
            paddingsBackup[2] = albumArtView.getPaddingRight();
            paddingsBackup[3] = albumArtView.getPaddingBottom();
        }

        // The temporary view gets the same paddings so the outgoing cover lines up with the
        // incoming one during a slide.
        int[] p = getAlbumArtPaddings(mode);

        albumArtView.setPadding(p[0], p[1], p[2], p[3]);
        albumArtTempView.setPadding(p[0], p[1], p[2], p[3]);

        // A null bitmap in mode 1 falls through to setImageBitmap(null), which clears the view.
        if ((mode == 1) && (bitmap != null)) {
            albumArtView.setImageDrawable(new RoundedBitmapDrawable(bitmap));
        }
        else if (mode == 2) {
            albumArtView.setImageBitmap(bitmap);
        }
        else {
            albumArtView.setImageBitmap(bitmap);
        }
    }

    /**
     * Marks the button selected while not playing, so its selector drawable shows the matching
     * icon. Exceptions from the service are ignored.
     */
    public final void updatePlayPauseButton() {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }

        try {
            if (service.isPlaying()) {
                pauseButton.setSelected(false);
            }
            else {
                pauseButton.setSelected(true);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * With the new button set and lockMode 1 the previous button becomes a favorite toggle whose
     * icon shows the current state. The old button set always shows a plain previous button.
     */
    public final void updatePrevButton(int lockMode, boolean favorite) {
        boolean bUseNewButton = prefs.getBoolean("use_new_button", true);

        if (bUseNewButton) {
            if (lockMode == 1) { // Favorites
                prevButton.setContentDescription(getString(R.string.favorites));
                if (favorite) {
                    prevButton.setBackgroundResource(R.drawable.widget_def_v3_btn_dark_fav_on_selector);
                }
                else {
                    prevButton.setBackgroundResource(R.drawable.widget_def_v3_btn_dark_fav_off_selector);
                }
            }
            else {
                prevButton.setContentDescription(getString(R.string.jacc_previous_button));
                prevButton.setBackgroundResource(R.drawable.widget_def_v3_btn_dark_prev_selector);
            }
        }
        else {
            prevButton.setContentDescription(getString(R.string.jacc_previous_button));
            prevButton.setBackgroundResource(R.drawable.widget_def_v2_btn_prev_selector);
        }
    }

    /**
     * Draws the repeat button from the service's repeat mode, or from the stored preference while
     * unbound. In favorites mode 3 it shows a favorite toggle instead.
     */
    public final void updateRepeatButton(int lockMode, boolean favorite) {
        try {
            int mode;
            if (MediaActions.service != null) {
                mode = MediaActions.service.getRepeatMode();
            }
            else {
                // A stored value outside 0..3 is reset to 0 so that it can index repeatButtonIcons
                // safely.
                mode = prefs.getInt("repeatmode", 0);
                if (mode < 0 || mode >= 4) {
                    mode = 0;
                }
            }

            boolean bUseNewButton = prefs.getBoolean("use_new_button", true);

            if (bUseNewButton) {
                // favoriteButtonIcons is indexed with 1 for favorite and 0 otherwise.
                if (lockMode == 3) { // Favorites
                    repeatButton.setContentDescription(getString(R.string.favorites));
                    repeatButton.setBackgroundResource(MediaActions.favoriteButtonIcons[0][favorite ? 1 : 0]);
                }
                else {
                    repeatButton.setContentDescription(getString(R.string.jacc_repeat_button));
                    repeatButton.setBackgroundResource(MediaActions.repeatButtonIcons[0][mode]);
                }
            }
            else {
                repeatButton.setContentDescription(getString(R.string.jacc_repeat_button));
                switch (mode) {
                    case 1:
                        repeatButton.setBackgroundResource(R.drawable.widget_def_v2_btn_repeat_once_selector);
                        break;
                    case 2:
                        repeatButton.setBackgroundResource(R.drawable.widget_def_v2_btn_repeat_all_selector);
                        break;
                    case 3:
                        repeatButton.setBackgroundResource(R.drawable.widget_def_v2_btn_repeat_stop_selector);
                        break;
                    default:
                        repeatButton.setBackgroundResource(R.drawable.widget_def_v2_btn_repeat_off_selector);
                        break;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws the shuffle button from the service's shuffle mode, or from the stored preference
     * while unbound. In favorites mode 2 it shows a favorite toggle instead.
     */
    public final void updateShuffleButton(int lockMode, boolean favorite) {
        try {
            int mode;
            if (MediaActions.service != null) {
                mode = MediaActions.service.getShuffleMode();
            }
            else {
                // Only 1 and 2 are kept from the preference; anything else becomes 0, which keeps
                // the shuffleButtonIcons index in range.
                mode = prefs.getInt("shufflemode", 0);
                if (mode != 2 && mode != 1) {
                    mode = 0;
                }
            }

            boolean bUseNewButton = prefs.getBoolean("use_new_button", true);

            if (bUseNewButton) {
                if (lockMode == 2) { // Favorites
                    shuffleButton.setContentDescription(getString(R.string.favorites));
                    shuffleButton.setBackgroundResource(MediaActions.favoriteButtonIcons[0][favorite ? 1 : 0]);
                }
                else {
                    shuffleButton.setContentDescription(getString(R.string.jacc_shuffle_button));
                    shuffleButton.setBackgroundResource(MediaActions.shuffleButtonIcons[0][mode]);
                }
            }
            else {
                shuffleButton.setContentDescription(getString(R.string.jacc_shuffle_button));
                // In the old button set, modes 1 and 2 share the same "on" icon.
                switch (mode) {
                    case 0:
                        shuffleButton.setBackgroundResource(R.drawable.widget_def_v2_btn_shuffle_off_selector);
                        break;
                    case 2:
                        shuffleButton.setBackgroundResource(R.drawable.widget_def_v2_btn_shuffle_on_selector);
                        break;
                    default:
                        shuffleButton.setBackgroundResource(R.drawable.widget_def_v2_btn_shuffle_on_selector);
                        break;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Navigation bar coloring is allowed only in portrait; in landscape setupNavigationBar falls
     * back to the translucent flag.
     */
    public boolean canColorNavigationBar() {
        return AppSettings.supportsSystemBarColors()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Unlike the navigation bar, status bar coloring does not depend on orientation.
     */
    public boolean canColorStatusBar() {
        if (AppSettings.supportsSystemBarColors()) {
            getResources().getConfiguration();
            return true;
        }
        return false;
    }

    /**
     * Full screen needs both the preference and translucent-bar support; on devices without that
     * support the preference has no effect.
     */
    public final boolean isFullScreen() {
        return (AppSettings.supportsTranslucentBars()
                    && fullScreen);
    }

    /**
     * Applies hideControls and hideProgress to the inflated layout. Views the layout lacks are
     * skipped.
     */
    public final void updateControlsVisibility() {
        int orientation = getResources().getConfiguration().orientation;

        View controlLayout = findViewById(R.id.control_layout);
        if (controlLayout != null) {
            if (hideControls) {
                controlLayout.setVisibility(View.GONE);
            }
            else {
                controlLayout.setVisibility(View.VISIBLE);
            }
        }

        View progressLayout = findViewById(R.id.audio_player_progress_background);
        if (progressLayout != null) {
            if (hideProgress) {
                // In portrait the individual progress views are hidden and their container stays.
                // In landscape the whole progress container goes.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (slider != null) {
                        slider.setVisibility(View.GONE);
                    }
                    currentTimeView.setVisibility(View.GONE);
                    totalTimeView.setVisibility(View.GONE);
                }
                else {
                    progressLayout.setVisibility(View.GONE);
                }
            }
            else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (slider != null) {
                    slider.setVisibility(View.VISIBLE);
                }
                currentTimeView.setVisibility(View.VISIBLE);
                totalTimeView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows or hides the seek-time bubble, changing visibility only when it differs. The bubble
     * shares seekTimeView with the volume readout.
     */
    public final void showSeekTime(boolean show, long seek) {
        if (show) {
            if (seekTimeView.getVisibility() != View.VISIBLE) {
                seekTimeView.setVisibility(View.VISIBLE);
            }
            seekTimeView.setText(SizeFormatter.formatDuration((int) seek, false));
        }
        else {
            if (seekTimeView.getVisibility() == View.VISIBLE) {
                seekTimeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cancels the previous toast first, so repeated shuffle or repeat taps show only the latest
     * state.
     */
    public final void showToast(int resid) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, resid, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reuses the seek-time view as a volume readout. A negative volume means the current music
     * stream percentage is computed here.
     */
    public final void showVolume(boolean show, int volume) {
        if (show) {
            if (seekTimeView.getVisibility() != View.VISIBLE) {
                seekTimeView.setVisibility(View.VISIBLE);
            }

            // For example, when onScroll passes −1, the percentage comes from getVolumePercent.
            if (volume < 0) {
                volume = getVolumePercent();
            }

            String seekText = getString(R.string.jacc_volcontrol_seekcontrol) + ": " + volume + "%";
            seekTimeView.setText(seekText);

            // Automatically hide the volume text after 2 seconds
            uiHandler.removeMessages(5);
            uiHandler.sendEmptyMessageDelayed(5, 2000);
        }
        else {
            if (seekTimeView.getVisibility() == View.VISIBLE) {
                seekTimeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Toggles the item in favorites through the service and reports the outcome. A negative result
     * means nothing changed, 0 means the item was removed and any other value means it was added.
     */
    public final void toggleFavorite(MediaItem mediaItem, String displayName) {
        try {
            int favoriteResult = MediaActions.service.toggleFavorite(mediaItem);
            if (favoriteResult < 0) {
                return;
            }

            // The name is repaired with the stored character set; an empty result suppresses the
            // toast.
            String title = TextHelper.fixMojibakeTrimmed(displayName, prefs.getString("CharacterSet_Flag", "8859_1"));
            if (!TextUtils.isEmpty(title)) {
                if (favoriteResult == 0) {
                    Toast.makeText(this, String.format(getString(R.string.remove_from_favorites_msg), title), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, String.format(getString(R.string.add_to_favorites_msg), title), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Moves the service to its next shuffle mode and toasts the new state. Modes other than 0 and
     * 1 get no toast.
     */
    public final void toggleShuffle() {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }

        try {
            int shufflemode = service.cycleShuffle();
            if (shufflemode == 1) {
                showToast(R.string.shuffle_on_notif);
            }
            else if (shufflemode == 0) {
                showToast(R.string.shuffle_off_notif);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Tints the progress control, seek thumb and unlock button with the player accent colors.
     * Newer platforms use tint lists, older ones use color filters, and any failure leaves the
     * default look.
     */
    public final void applyAccentColors() {
        try {
            AccentColors.applyPlayerAccentColor(-1);
            // The tint-list branch. Slider tints are applied only when both lists exist, because
            // passing null could remove its styling.
            if (AppSettings.supportsSystemBarColors()) {
                ColorStateList iconTint = AccentColors.primaryTint(this);
                ColorStateList progressTint = AccentColors.progressTint(this);
                try {
                    ColorStateList thumbTint = AccentColors.thumbTint(this);
                    if (progressBar != null) {
                        progressBar.setProgressTintList(progressTint);
                        if (progressBar instanceof SeekBar) {
                            ((SeekBar) progressBar).setThumbTintList(thumbTint);
                        }
                    }
                    if (slider != null && thumbTint != null && progressTint != null) {
                        slider.setThumbTintList(thumbTint);
                        slider.setHaloTintList(thumbTint);
                        slider.setTrackActiveTintList(progressTint);
                    }
                }
                catch (Exception ignored) {
                }
                if (unlockButton != null) {
                    int[] colors = AccentColors.getColors(this);
                    if (colors != null) {
                        // The unlock button uses the second accent color while pressed and black
                        // otherwise.
                        ColorStateList buttonTint = new ColorStateList(
                                new int[][]{{android.R.attr.state_pressed}, new int[0]},
                                new int[]{colors[1], Color.BLACK});
                        unlockButton.setBackgroundTintList(buttonTint);
                        if (AppSettings.supportsCompoundDrawableTint()) {
                            unlockButton.setCompoundDrawableTintList(iconTint);
                        }
                    }
                }
            }
            else if (AppSettings.supportsColorFilter()) {
                int[] colors = AccentColors.getColors(this);
                if (progressBar != null) {
                    tintProgressDrawable(progressBar, colors);
                    if (progressBar instanceof SeekBar) {
                        AbsSeekBar seekBar = (SeekBar) progressBar;
                        Drawable thumb = seekBar.getThumb();
                        if (colors != null) {
                            thumb.setColorFilter(colors[2], PorterDuff.Mode.SRC_ATOP);
                        }
                        else {
                            thumb.setColorFilter(null);
                        }
                        seekBar.setThumb(thumb);
                        // Setting the thumb again resets its offset, so the padding-based offset
                        // from onCreate is restored.
                        seekBar.setThumbOffset(progressBar.getPaddingLeft());
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Filters only the progress layer of the bar's LayerDrawable with the first accent color and
     * leaves the background layer as it is. Drawables that are not layered are skipped through the
     * caught exception.
     */
    public final void tintProgressDrawable(ProgressBar bar, int[] colors) {
        try {
            LayerDrawable progressDrawable = (LayerDrawable) bar.getProgressDrawable();
            Drawable drawable = (ClipDrawable) progressDrawable.findDrawableByLayerId(android.R.id.progress);
            if (colors != null) {
                drawable.setColorFilter(colors[0], PorterDuff.Mode.SRC_IN);
            }
            else {
                drawable.setColorFilter(null);
            }
            bar.setProgressDrawable(progressDrawable);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Fetches the cover and shows it according to albumArtMode, running a slide animation when a
     * skip set slideDirection. It also refreshes the background picture, and at the end it resets
     * slideDirection so each skip animates only once.
     */
    public void updateAlbumArt()
    {
        if (MediaActions.service == null) {
            return;
        }

        if (albumArtView == null) {
            return;
        }

        boolean bCurrentAnimation = true;

        try {
            // The bitmap is stored in albumBitmap because refreshWallpaper and
            // setBackgroundPicture read it from there.
            albumBitmap = MediaActions.getAlbumArt(1);

            switch (albumArtMode) {
                case 0:
                case 1:
                case 2:
                    albumArtView.setVisibility(View.VISIBLE);
                    albumArtTempView.setVisibility(View.VISIBLE);

                    if (albumArtArea != null) {
                        albumArtArea.setVisibility(View.VISIBLE);
                    }

                    // On a slide, the temporary view takes over the old drawable and animates out,
                    // while albumArtView animates in with the new cover set a few lines below.
                    if (slideDirection != 0) {
                        albumArtTempView.setImageDrawable(albumArtView.getDrawable());
                        albumArtTempView.setVisibility(View.VISIBLE);

                        if (slideDirection > 0) {
                            albumArtView.startAnimation(slideLeftIn);
                            albumArtTempView.startAnimation(slideLeftOut);
                        }
                        else if (slideDirection < 0) {
                            albumArtView.startAnimation(slideRightIn);
                            albumArtTempView.startAnimation(slideRightOut);
                        }

                        // The background is redrawn during the slide only if it can fade.
                        // Otherwise onAnimationEnd redraws it 50 ms after the slide finishes.
                        if (canAnimateBackground() && slideDirection != 0) {
                            refreshWallpaper();
                        }
                    }
                    else {
                        refreshWallpaper();
                    }
                    setAlbumArt(albumArtMode, albumBitmap);
                    break;

                // Mode 3 hides the cover entirely and only the background shows it, if the
                // preference allows.
                case 3:
                    albumArtView.setVisibility(View.GONE);
                    albumArtTempView.setVisibility(View.GONE);

                    if (albumArtArea != null) {
                        albumArtArea.setVisibility(View.GONE);
                    }

                    albumArtView.setImageBitmap(null);
                    refreshWallpaper();
                    break;

                // Wallpaper mode: the cover becomes the full-screen background, and wallpaper_temp
                // carries the previous background out during a slide.
                case 4:
                    {
                        View wallpaperTemp = findViewById(R.id.wallpaper_temp);
                        albumArtView.setVisibility(View.GONE);
                        albumArtTempView.setVisibility(View.GONE);

                        if (albumArtArea != null) {
                            albumArtArea.setVisibility(View.GONE);
                        }

                        audioPlayerView.setBackgroundColor(ColorPalette.getBackgroundColor());

                        if (wallpaperTemp != null && slideDirection != 0) {
                            // show the previous background picture while sliding in the new one
                            if (BitmapBackground.bitmaps[2] != null) {
                                // A copy of the previous background bitmap is used, so the
                                // outgoing layer stays intact while BitmapBackground replaces its
                                // shared slot.
                                BitmapDrawable drawable = new BitmapDrawable(BitmapBackground.bitmaps[2].copy(Bitmap.Config.RGB_565, false));
                                drawable.setAntiAlias(true);
                                drawable.setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
                                drawable.setTargetDensity(BitmapBackground.densities[2]);
                                wallpaperTemp.setBackgroundDrawable(drawable);
                            }
                            else {
                                wallpaperTemp.setBackgroundDrawable(null);
                            }

                            // The new background is drawn before the animations start, so
                            // wallpaperView slides in showing the new picture.
                            setBackgroundPicture(wallpaperView, albumBitmap, 0.6f, 0.4f, 0, null, 0);

                            if (slideDirection > 0) {
                                wallpaperView.startAnimation(slideLeftIn);
                                wallpaperTemp.setVisibility(View.VISIBLE);
                                wallpaperTemp.startAnimation(slideLeftOut);
                            }
                            else if (slideDirection < 0) {
                                wallpaperView.startAnimation(slideRightIn);
                                wallpaperTemp.setVisibility(View.VISIBLE);
                                wallpaperTemp.startAnimation(slideRightOut);
                            }
                            else {
                                bCurrentAnimation = false;
                            }
                        }
                        else {
                            bCurrentAnimation = false;
                        }

                        // Without a slide, the background is simply replaced.
                        if (!bCurrentAnimation) {
                            setBackgroundPicture(wallpaperView, albumBitmap, 0.6f, 0.4f, 0, null, 0);
                        }
                    }
                    break;
            }

            slideDirection = 0;
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Looks up the favorite state only when a favorites mode is active. Passing false redraws only
     * the previous and play buttons, as track changes do.
     */
    public final void updateButtons(boolean all) {
        boolean favorite = false;
        try {
            if (favoritesMode > 0) {
                favorite = JMediaContentProvider.isFavorite(getBaseContext(), MediaActions.getCurrentItem());
            }
        }
        catch (Exception ignored) {
        }
        updatePrevButton(favoritesMode, favorite);
        updatePlayPauseButton();
        if (all) {
            updateShuffleButton(favoritesMode, favorite);
            updateRepeatButton(favoritesMode, favorite);
        }
    }

    /**
     * Reads the service's Mute option and swaps all four right-tab drawables to match. On a read
     * failure the previous muted value is used.
     */
    public final void updateMuteTab() {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }
        if (slidingTab == null) {
            return;
        }

        try {
            muted = service.getOption("Mute") > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        slidingTab.setRightTabResources(
                muted ? R.drawable.ic_jog_dial_sound_on : R.drawable.ic_jog_dial_sound_off,
                muted ? R.drawable.jog_tab_target_yellow : R.drawable.jog_tab_target_gray,
                muted ? R.drawable.jog_tab_bar_right_sound_on : R.drawable.jog_tab_bar_right_sound_off,
                muted ? R.drawable.jog_tab_right_sound_on : R.drawable.jog_tab_right_sound_off);
    }

    /**
     * Fills title, artist, album and queue position from the service. With all set it also
     * refreshes the cover and accent colors. Text failures are swallowed, but the cover and color
     * step still runs.
     */
    public final void updateTrackInfo(boolean all) {
        if (MediaActions.service == null) {
            return;
        }

        // Tags are repaired with the stored character set. Missing artist and album fall back to
        // the "unknown" strings.
        String characterSet = prefs.getString("CharacterSet_Flag", "8859_1");
        try {
            String title = TextHelper.fixMojibakeTrimmed(MediaActions.service.getTrackName(), characterSet);
            // Deselecting stops the marquee. Reselecting 2 seconds later restarts it from the
            // start of the new text.
            titleView.setSelected(false);
            titleView.setText(title);

            String artist = TextHelper.repairEncodingOrDefaultTrimmed(MediaActions.service.getArtistName(), getString(R.string.unknown_artist_name), characterSet);
            artistView.setSelected(false);
            artistView.setText(artist);

            String album = TextHelper.repairEncodingOrDefaultTrimmed(MediaActions.service.getAlbumName(), getString(R.string.unknown_album_name), characterSet);
            String number = MediaActions.service.getAlbumExtraInfo();

            // Extra album info is appended in parentheses, for example "Album (2)".
            if (!TextUtils.isEmpty(number)) {
                album = album + " (" + number + ")";
            }

            albumView.setSelected(false);
            albumView.setText(album);

            // restart marquee scrolling after a while
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setSelected(true);
                    artistView.setSelected(true);
                    albumView.setSelected(true);
                }
            }, 2000);

            // Display song's number in a current playlist
            if (currentNumberView != null) {
                // When the preference hides the position, the view is removed and its
                // accessibility text cleared.
                if (!prefs.getBoolean("playbackwindow_hide_curpos_FLAG", false)) {
                    String currentNumber = MediaActions.service.getQueuePositionText();
                    currentNumberView.setText(currentNumber);
                    currentNumberView.setContentDescription(MediaActions.describeTrackNumber(this, currentNumber));
                }
                else {
                    currentNumberView.setVisibility(View.GONE);
                    currentNumberView.setContentDescription(null);
                }
            }

            // A new track has a new length, so duration is refreshed here for the progress loop.
            duration = MediaActions.service.getDuration();
        }
        catch (Exception e) {
        }

        // Skips pass false here and set slideDirection afterwards, so the cover update runs later
        // with the animation, when the metachanged broadcast arrives.
        if (all) {
            updateAlbumArt();
            try {
                AccentColors.applyPlayerAccentColor(-1);
                if (AccentColors.isEnabled()) {
                    applyAccentColors();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Adds the quick settings submenu with id 64. Its item ids match the cases handled in
     * onContextItemSelected.
     */
    public final void addQuickSettingsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(0, 64, 0, getString(R.string.quick_settings) + "...");
        subMenu.setHeaderTitle(getResources().getString(R.string.quick_settings));

        subMenu.setIcon(MediaActions.tintDrawable(this, getResources().getDrawable(R.drawable.ic_menu_quick_settings), 0, true));

        // The background picture option is hidden in wallpaper mode 4, where the cover always
        // fills the background.
        if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1 || albumArtMode == 3)
        {
            subMenu.add(0, 68, 0, R.string.playbackwindow_background_picture_preference_title);
        }

        subMenu.add(0, 69, 0, R.string.albumart_display_options_title);

        MenuItem item = subMenu.add(0, 89, 0, getString(R.string.show_favorites_title));
        if (item != null) {
            // The favorites option is enabled only with the new button set, because the old set
            // never shows favorite toggles.
            item.setEnabled(prefs.getBoolean("use_new_button", true));
        }

        subMenu.add(0, 84, 0, getString(R.string.ui_settings_title) + "...");
    }

    /**
     * Paints the navigation bar only when setupNavigationBar chose the colored layout, which it
     * marks with the hide-navigation layout flag. force skips the tint-flag check.
     */
    public void updateNavigationBarColor(boolean force) {
        if (AppSettings.supportsTranslucentBars()) {
            if (!force && !isNavBarTinted()) {
                return;
            }
            if (AppSettings.supportsSystemBarColors() && MediaActions.hasSystemUiFlag(this, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)) {
                getWindow().setNavigationBarColor(ColorPalette.getNavigationBarColor(getResources().getConfiguration().orientation));
            }
        }
    }

    /**
     * Paints the status bar with the palette color when it can be colored. force skips the
     * tint-flag check.
     */
    public void updateStatusBarColor(boolean force) {
        if (AppSettings.supportsTranslucentBars()) {
            if (!force && !isStatusBarTinted()) {
                return;
            }
            if (canColorStatusBar() && AppSettings.supportsSystemBarColors()) {
                getWindow().setStatusBarColor(ColorPalette.getStatusBarColor(true));
            }
        }
    }

    public final void updateSystemBarColors(boolean force) {
        updateStatusBarColor(force);
        updateNavigationBarColor(force);
    }

    /**
     * Applies accent colors and the button icon set, reloads favoritesMode from preferences and
     * redraws the previous, shuffle and repeat buttons. The favorites dialog calls this again
     * after each change.
     */
    public final void setupButtons() {
        try {
            applyAccentColors();
            boolean bUseNewButton = prefs.getBoolean("use_new_button", true);
            boolean favorite = false;
            if (bUseNewButton) {
                pauseButton.setBackgroundResource(R.drawable.widget_def_v3_btn_dark_play_selector);
                nextButton.setBackgroundResource(R.drawable.widget_def_v3_btn_dark_next_selector);
                try {
                    // A preference that fails to parse leaves favoritesMode unchanged, because the
                    // exception is caught before the button updates.
                    favoritesMode = Integer.valueOf(prefs.getString("lockscreen_show_favorites", "0"));
                    if (favoritesMode > 0) {
                        favorite = JMediaContentProvider.isFavorite(getBaseContext(), MediaActions.getCurrentItem());
                    }
                }
                catch (Exception ignored) {
                }
                updatePrevButton(favoritesMode, favorite);
                updateShuffleButton(favoritesMode, favorite);
                updateRepeatButton(favoritesMode, favorite);
            }
            else {
                // The old button set has no favorite icons, so favorites mode is forced off.
                favoritesMode = 0;
                updatePrevButton(0, false);
                updateShuffleButton(0, false);
                updateRepeatButton(0, false);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * True when the background can change during a slide: transitions are supported, a previous
     * background exists in the shared slot, covers are on and a cover background is chosen.
     */
    public final boolean canAnimateBackground()
    {
        return (AppSettings.supportsBackgroundTransition()
                    && (BitmapBackground.bitmaps[2] != null)
                    && !BitmapBackground.bitmapReady[2]
                    && !MediaActions.isAlbumArtDisabled()
                    && backgroundPicturePref > 0);
    }

    /**
     * Moves the service to its next repeat mode and toasts the result. Modes 2, 1 and 3 have their
     * own messages, and any other value is reported as off.
     */
    public final void toggleRepeat() {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }

        try {
            int mode = service.cycleRepeatMode();
            if (mode == 2) {
                showToast(R.string.repeat_all_notif);
            } else if (mode == 1) {
                showToast(R.string.repeat_current_notif);
            } else if (mode == 3) {
                showToast(R.string.repeat_stop_notif);
            } else {
                showToast(R.string.repeat_off_notif);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Skips forward, either directly or on a background task when the service asks for it. Then it
     * updates the text and sets up the slide the metachanged broadcast will run.
     */
    public final void playNext() {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }

        try {
            // The background path changes the UI in onPostExecute, after next has returned.
            if (service.needsBackgroundNext()) {
                BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                        @Override
                        public boolean doInBackground() {
                            return MediaActions.service.next(false, true);
                        }

                        @Override
                        public void onPostExecute(boolean success) {
                            // With animation on, only the text updates now and slideDirection is
                            // set to 1, so updateAlbumArt, run from the broadcast, slides left.
                            // With animation off, the full update runs at once and
                            // albumSlidePending stops the broadcast repeating it.
                            if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
                                updateTrackInfo(false);
                                slideDirection = 1;
                            }
                            else {
                                updateTrackInfo(true);
                                albumSlidePending = true;
                            }
                        }
                    });
            }
            else {
                MediaActions.service.next(false, true);

                if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
                    updateTrackInfo(false);
                    slideDirection = 1;
                }
                else {
                    updateTrackInfo(true);
                    albumSlidePending = true;
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Toggles play and pause. Starting playback may run on a background task when the service
     * requires it. The button is redrawn afterwards.
     */
    public final void togglePause() {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }

        try {
            // The background path is used only for starting playback; pausing always runs
            // directly.
            if (!service.isPlaying() && MediaActions.service.needsBackgroundPlay()) {
                final boolean isPlaying = MediaActions.service.isPlaying();
                BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                        @Override
                        public boolean doInBackground() {
                            MediaActions.service.togglePause(false);
                            return true;
                        }

                        @Override
                        public void onPostExecute(boolean success) {
                            if (!isPlaying) {
                                updatePlayPauseButton();
                            }
                        }
                    });
            }
            else if (MediaActions.service.togglePause(false) == 3) {
                // In the direct path the button is redrawn only when togglePause returns 3;
                // otherwise it relies on the playstatechanged broadcast.
                updatePlayPauseButton();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Completes "new playlist": CreatePlaylistDialog returns a Uri whose last segment is parsed as
     * the playlist id, and the current track is added to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 4 && resultCode == RESULT_OK) {
            try {
                Uri data = intent.getData();
                if (data != null) {
                    long[] ids = {MediaActions.getCurrentAudioId()};
                    MediaActions.addToPlaylist(this, Long.valueOf(data.getLastPathSegment()), ids, false);
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Only the incoming slide animations trigger cleanup. Both of them empty the temporary cover
     * and background layers once the new picture is in place.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Four animations share this listener, so the out-animations ending do nothing here.
        if (animation == slideLeftIn || animation == slideRightIn) {
            if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1)
            {
                if (albumArtTempView != null) {
                    albumArtTempView.setImageBitmap(null);
                    albumArtTempView.setVisibility(View.INVISIBLE);
                }
            }

            View wallpaperTemp = findViewById(R.id.wallpaper_temp);
            if (wallpaperTemp != null) {
                wallpaperTemp.setBackgroundDrawable(null);
                wallpaperTemp.setVisibility(View.INVISIBLE);
            }

            // A background that could not fade during the slide is redrawn now. The 50 ms delay
            // lets the finished animation settle before the heavier redraw.
            if (!canAnimateBackground()) {
                if (albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1)
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshWallpaper();
                            }
                            catch (Exception e) {
                            }
                        }
                    }, 50);
                }
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Back does nothing, so the lock screen closes only through the unlock paths, which call
     * finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Routes button clicks. In the matching favorites mode, the previous, repeat and shuffle
     * buttons toggle the current favorite instead of their usual action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                playNext();
                break;
            case R.id.pause:
                togglePause();
                break;
            case R.id.prev:
                // The break sits inside the if, so a favorite toggle never falls through to
                // playPrevious.
                if (favoritesMode == 1) { // Favorites
                    MediaPlaybackService service = MediaActions.service;
                    if (service != null) {
                        service.toggleCurrentFavorite();
                    }
                    break;
                }
                playPrevious(false);
                break;
            case R.id.repeat:
                if (favoritesMode == 3) { // Favorites
                    MediaPlaybackService service = MediaActions.service;
                    if (service != null) {
                        service.toggleCurrentFavorite();
                    }
                    break;
                }
                toggleRepeat();
                break;
            case R.id.shuffle:
                if (favoritesMode == 2) { // Favorites
                    MediaPlaybackService service = MediaActions.service;
                    if (service != null) {
                        service.toggleCurrentFavorite();
                    }
                    break;
                }
                toggleShuffle();
                break;
            case R.id.unlock_button:
                unlock();
                break;
            default:
                break;
        }
    }

    /**
     * Handles items from the album-art context menu and its quick settings submenu. Ids 3 and 4
     * come from playlist submenus, and any exception reports the item as not handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item.
        if (super.onContextItemSelected(item)) {
            return true;
        }

        boolean handled = false;
        try {
            MediaItem mediaItem = MediaActions.getCurrentItem();
            String title = MediaActions.getCurrentTitle();
            boolean result = true;
            switch (item.getItemId()) {
                case 1: // add to playlist
                    {
                        ArrayList<MediaItem> items = new ArrayList<>();
                        items.add(mediaItem);
                        new AddToPlaylistDialog(this, items, null, null, false).show();
                    }
                    break;

                case 82: // favorites
                    toggleFavorite(mediaItem, title);
                    break;

                case 84: // UI settings
                    showUiSettingsDialog();
                    break;

                case 89: // show favorites
                    showFavoritesModeDialog();
                    break;

                // The chosen playlist id travels in the item's intent extra "playlist".
                case 3: // playlist selected
                    if (mediaItem.hasMediaId()) {
                        long[] ids = {mediaItem.getId()};
                        MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0), ids, false);
                    }
                    break;

                // Opens the playlist creator for a result; onActivityResult adds the track when
                // request 4 returns OK.
                case 4: // new playlist
                    if (mediaItem.hasMediaId()) {
                        Intent intent = new Intent();
                        intent.setClass(this, CreatePlaylistDialog.class);
                        startActivityForResult(intent, 4);
                    }
                    break;

                case 68: // background picture
                    showBackgroundPictureDialog();
                    break;

                case 69: // album art display options
                    showAlbumArtModeDialog();
                    break;

                default:
                    result = false;
                    break;
            }
            handled = result;
        }
        catch (Exception ignored) {
        }
        return handled;
    }

    /**
     * Builds the lock screen. Window features and flags must be set before setContentView, the
     * layout depends on lockscreen_mode, and listeners, receivers and the refresh state are wired
     * up afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dark player theme is applied for this screen.
        setTheme(R.style.jetAudioTheme_Player_Dark);

        // setShowWhenLocked lets the activity appear over the keyguard.
        if (AppSettings.supportsShowWhenLocked())
        {
            setShowWhenLocked(true);
        }

        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

        // The binding result arrives later through onServiceConnected, so code up to that point
        // must cope with a null service.
        serviceToken = MediaActions.bindToService(this, this);

        prefs = MediaActions.getPreferences(this);
        charSet = prefs.getString("CharacterSet_Flag", "8859_1");
        // supportRequestWindowFeature must be called before setContentView, or AppCompat throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        fullScreen = prefs.getBoolean("full_screen_lockscreen_FLAG", false);

        MediaActions.setFullScreen(getWindow(), fullScreen);
        MediaActions.setWindowBackground(getWindow(), 1);

        // Immersive mode is applied now and again on every focus gain in onWindowFocusChanged,
        // because the system can bring the bars back.
        if (isFullScreen()) {
            hideSystemUi();
        }

        setupSystemBars();

        updateSystemBarColors(false);

        albumArtMode = Integer.valueOf(prefs.getString("albumart_mode_for_lockscreen2", "1"));
        backgroundPicturePref = Integer.valueOf(prefs.getString("lockscreen_background_picture_preferences", "3"));

        // Mode 4 uses the sliding-tab layout, with the left handle bound to unlock; mode 5 and all
        // other values pick the two other layouts.
        int mode = Integer.valueOf(prefs.getString("lockscreen_mode", "0"));
        if (mode == 4) {
            setContentView(R.layout.lockscreen1);

            slidingTab = (SlidingTab) findViewById(R.id.tab_selector);
            if (slidingTab != null) {
                slidingTab.setHoldAfterTrigger(true, false);
                slidingTab.setLeftTabResources(R.drawable.ic_jog_dial_unlock,
                    R.drawable.jog_tab_target_green,
                    R.drawable.jog_tab_bar_left_unlock,
                    R.drawable.jog_tab_left_unlock);
                slidingTab.setOnTriggerListener(this);
            }
        }
        else if (mode == 5) {
            setContentView(R.layout.lockscreen2);
        }
        else {
            setContentView(R.layout.lockscreen3);
        }

        if (!receiverRegistered) {
            IntentFilter f = new IntentFilter();
            f.addAction("com.selneria.jetaudioplut.metachanged");
            f.addAction("com.selneria.jetaudioplut.playstatechanged");

            Logger.registerReceiver(this, this.trackReceiver, f);
            receiverRegistered = true;
        }

        unlockButton = (Button) findViewById(R.id.unlock_button);
        if (unlockButton != null) {
            unlockButton.setContentDescription(getString(R.string.lockscreen_unlock));
            unlockButton.setOnClickListener(this);
        }

        audioPlayerView = findViewById(R.id.audio_player);
        audioPlayerBackground = findViewById(R.id.audio_player_background);

        // In full screen the background must not inset for the system bars, or a gap would remain
        // where the hidden bars were.
        if (isFullScreen()) {
            audioPlayerBackground.setFitsSystemWindows(false);
        }

        // Runs once after the first layout, when view sizes are known, and removes itself at once.
        audioPlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                audioPlayerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the cover is squared to the smaller of 40% of the wallpaper
                    // width and the area height. For example, width 1920 gives 768, and a height
                    // of 600 gives 600.
                    int albumArtHeight = albumArtArea.getHeight();

                    Logger.log("Albumart height (old) = " + albumArtHeight);

                    // Set size as 40% of wallpaper view
                    int size = Math.min(findViewById(R.id.wallpaper).getWidth() * 4 / 10, albumArtHeight);

                    Logger.log("Albumart height (new) = " + size);
                    albumArtView.getLayoutParams().width = size;
                    albumArtView.getLayoutParams().height = size;

                    albumArtTempView.getLayoutParams().width = size;
                    albumArtTempView.getLayoutParams().height = size;

                    albumArtArea.getLayoutParams().width = size;
                    albumArtArea.getLayoutParams().height = size;

                    albumArtArea.requestLayout();
                }
            }
        });

        try {
            wallpaperView = (ImageView) findViewById(R.id.wallpaper);
        }
        catch (Exception ignored) {
        }

        albumArtView = (ImageView) findViewById(R.id.albumart);
        albumArtTempView = (ImageView) findViewById(R.id.albumart_temp);
        albumArtArea = findViewById(R.id.layout_albumart_area);

        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        nextButton.setContentDescription(getString(R.string.jacc_next_button));

        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        pauseButton.setContentDescription(getString(R.string.jacc_playpause_button));

        prevButton = (ImageButton) findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        prevButton.setContentDescription(getString(R.string.jacc_previous_button));

        artistView = (TextView) findViewById(R.id.artist);
        albumView = (TextView) findViewById(R.id.album);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setSelected(true);

        currentNumberView = (TextView) findViewById(R.id.currentnumber);
        currentTimeView = (TextView) findViewById(R.id.currenttime);
        totalTimeView = (TextView) findViewById(R.id.totaltime);

        try {
            progressBar = (ProgressBar) findViewById(R.id.progress);
            if (progressBar != null) {
                if (progressBar instanceof SeekBar) {
                    SeekBar seeker = (SeekBar) progressBar;
                    seeker.setOnSeekBarChangeListener(seekBarListener);
                    seeker.setThumbOffset(progressBar.getPaddingLeft());
                }
                // Both controls use 0..1000, so one progress value works for either.
                progressBar.setMax(1000);
            }

            slider = (Slider) findViewById(R.id.slider);
            if (slider != null) {
                // The drag label shows seekPosition, the preview time in milliseconds, instead of
                // the raw per-mille value.
                slider.setLabelFormatter(new LabelFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return SizeFormatter.formatDuration(seekPosition, false);
                    }
                });
                slider.addOnSliderTouchListener(sliderTouchListener);
                slider.addOnChangeListener(sliderChangeListener);
                slider.setValueFrom(0.0f);
                slider.setValueTo(1000.0f);
                slider.setTrackHeight(DisplayUtils.dpToPx(this, 2));
                slider.setTrackInactiveTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{0x80808080}));
                slider.setTrackTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{0x80808080}));
            }
        }
        catch (Exception e) {
        }

        dateTimeView = (TextView) findViewById(R.id.datetime);
        if (dateTimeView != null) {
            ampmView = (TextView) findViewById(R.id.ampmtext);
            dateView = (TextView) findViewById(R.id.datetext);
            dayOfWeekView = (TextView) findViewById(R.id.dayofweektext);
            // The clock starts only in layouts that have a time view, 10 ms after creation, and
            // then ticks every 10 seconds.
            clockHandler.postDelayed(clockUpdater, 10);
        }

        shuffleButton = (ImageButton) findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(this);
        shuffleButton.setContentDescription(getString(R.string.jacc_shuffle_button));

        repeatButton = (ImageButton) findViewById(R.id.repeat);
        repeatButton.setOnClickListener(this);
        repeatButton.setContentDescription(getString(R.string.jacc_repeat_button));

        seekTimeView = (TextView) findViewById(R.id.seek_time);

        // The activity serves as both the gesture listener and the double-tap listener.
        gestureDetector = new GestureDetector(this, this);

        // Three-finger double tap cycles shuffle, two-finger double tap cycles repeat. handleTouch
        // asks this listener before the GestureDetector.
        multiTouchListener = new MultiTouchListener() {
            @Override
            public void onThreeFingerDoubleTap(MotionEvent event, int dragMode) {
                Logger.log("MT: onThreeFinger Double Tap");
                toggleShuffle();
            }

            @Override
            public void onTwoFingerDoubleTap(MotionEvent event, int dragMode) {
                Logger.log("MT: onTwoFinger Double Tap");
                toggleRepeat();
            }
        };

        // Returning true claims the whole touch stream, including the down event the detectors
        // need to recognise later gestures.
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                handleTouch(view, event);
                return true;
            }
        });

        // for full screen layout
        wallpaperView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                handleTouch(view, event);
                return true;
            }
        });

        // Each slide animation reports to this activity; onAnimationEnd clears the temporary
        // layers.
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftIn.setAnimationListener(this);

        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightIn.setAnimationListener(this);

        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideLeftOut.setAnimationListener(this);

        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        slideRightOut.setAnimationListener(this);

        updateAlbumArtCorners();

        hideControls = prefs.getBoolean("lockscreen_hide_controls_FLAG", false);
        hideProgress = prefs.getBoolean("lockscreen_hide_progress_FLAG", false);

        updateControlsVisibility();

        // Registered unconditionally and unregistered unconditionally in onDestroy.
        Logger.registerReceiver(this, gapReceiver, new IntentFilter("com.selneria.jetaudioplut.gapCount"));

        // Runs after the views are found, because it sets icons and tints on them.
        setupButtons();
    }

    /**
     * Builds the album-art context menu: favorite toggle, add to playlist and quick settings,
     * titled with the track name. The menu is opened only from onLongPress.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            if (v.getId() == R.id.albumart) {
                MediaItem mediaItem = MediaActions.getCurrentItem();

                // Items without a media id can be favorited only when the feature flag allows it;
                // otherwise the entry shows disabled.
                boolean canFavorite = (FeatureFlags.canFavoriteAnyItem() || mediaItem.hasMediaId());
                if (canFavorite && JMediaContentProvider.isFavorite(this, mediaItem)) {
                    menu.add(0, 82, 0, R.string.remove_from_favorites).setEnabled(canFavorite);
                }
                else {
                    menu.add(0, 82, 0, R.string.add_to_favorites).setEnabled(canFavorite);
                }

                menu.add(0, 1, 0, R.string.add_to_playlist).setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || mediaItem.hasMediaId());

                addQuickSettingsMenu(menu);

                menu.setHeaderTitle(MediaActions.getContextMenuTitle(charSet));
                MediaActions.styleMenu(this, menu);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds the add-to-playlist item; onPrepareOptionsMenu decides each time whether it is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        try {
            MediaActions.getCurrentItem();
            menu.add(0, 1, 0, R.string.add_to_playlist).setIcon(R.drawable.ic_menu_add_playlist);
        }
        catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Stops the clock, unregisters both receivers and unbinds, in that order, before the activity
     * is torn down.
     */
    @Override
    public void onDestroy() {
        clockHandler.removeCallbacks(clockUpdater);

        if (receiverRegistered) {
            Logger.unregisterReceiver(this, trackReceiver);
            receiverRegistered = false;
        }
        Logger.unregisterReceiver(this, gapReceiver);

        if (serviceToken != null) {
            MediaActions.unbindFromService(serviceToken);
        }
        serviceToken = null;

        // Clears the shared previous-background slot so that a later screen does not slide from
        // this screen's picture.
        BitmapBackground.bitmaps[2] = null;

        super.onDestroy();
    }

    /**
     * A double tap with one finger on the cover or wallpaper toggles play and pause.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Logger.log("MT: onDoubleTap: ");
        togglePause();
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

    /**
     * Horizontal flings skip tracks and an upward fling unlocks. A drag in progress returns false
     * and does nothing.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Logger.log("MT: onFling " + e1.getPointerCount() + ", " + e2.getPointerCount());

        if (!seeking && !volumeScrolling) {
            if (minFlingDistance == 0) {
                // 30 dp converted to pixels; for example, at density 3 a fling must travel more
                // than 90 px.
                minFlingDistance = (int) (getResources().getDisplayMetrics().density * 30.0f);  // 30dp
            }

            if (minFlingVelocity == 0) {
                minFlingVelocity = ViewConfiguration.get(this).getScaledMinimumFlingVelocity();
            }

            float dx = Math.abs(e2.getX() - e1.getX());
            float dy = Math.abs(e2.getY() - e1.getY());

            try {
                // The dominant axis decides: a fling with dx ≥ dy is horizontal even if it also
                // moves vertically.
                boolean horz = (dx >= dy);

                // Right to left goes to the next track, left to right to the previous one (marked
                // as a gesture). Both need more than the minimum distance and the minimum speed
                // along x.
                if (horz && ((e1.getX() - e2.getX()) > minFlingDistance) && (Math.abs(velocityX) > minFlingVelocity))
                {
                    try {
                        playNext();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else if (horz && ((e2.getX() - e1.getX()) > minFlingDistance) && (Math.abs(velocityX) > minFlingVelocity))
                {
                    try {
                        playPrevious(true);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else if (!horz && ((e1.getY() - e2.getY()) > minFlingDistance) && (Math.abs(velocityY) > minFlingVelocity))
                {
                    // fling up unlocks the screen
                    unlock();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        Logger.log("MT: onFling: MultiTouch detected");
        return false;
    }

    /**
     * Opens the album-art context menu on a one-finger long press, after haptic feedback.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        // Do nothing when multitouch
        if (e.getPointerCount() > 1) {
            return;
        }

        albumArtView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // The view is registered only while openContextMenu runs, so it has no context-menu
        // listener of its own the rest of the time.
        registerForContextMenu(albumArtView);
        openContextMenu(albumArtView);
        unregisterForContextMenu(albumArtView);
    }

    /**
     * Handles the options-menu items. An exception counts as handled, so the item is not passed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        try {
            MediaItem mediaItem = MediaActions.getCurrentItem();
            switch (item.getItemId()) {
                case 1: // add to playlist
                    {
                        ArrayList<MediaItem> items = new ArrayList<>();
                        items.add(mediaItem);
                        new AddToPlaylistDialog(this, items, null, null, false).show();
                    }
                    handled = true;
                    break;

                case 3: // playlist selected
                    if (mediaItem.hasMediaId()) {
                        long[] ids = {mediaItem.getId()};
                        MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0), ids, false);
                    }
                    handled = true;
                    break;

                case 4: // new playlist
                    if (mediaItem.hasMediaId()) {
                        Intent intent = new Intent();
                        intent.setClass(this, CreatePlaylistDialog.class);
                        startActivityForResult(intent, 4);
                    }
                    handled = true;
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        catch (Exception ignored) {
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("Lockscreen : onPause\n");
    }

    /**
     * Enables add-to-playlist only for items that can be added, as onCreateContextMenu does.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            MediaItem mediaItem = MediaActions.getCurrentItem();
            MenuItem item = menu.findItem(1);
            if (item != null) {
                item.setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || mediaItem.hasMediaId());
            }
        }
        catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Records the screen state reported by the service when the activity comes back from being
     * stopped.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        try {
            screenOn = MediaActions.service.isScreenOn();
            Logger.log("Lockscreen : onRestart : " + (screenOn ? "true" : "false"));
        }
        catch (Exception e) {
        }
    }

    /**
     * Clears stopped and refreshes everything, so the screen shows the current track after coming
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.log("Lockscreen : onResume\n");
        stopped = false;
        // Clearing lastTrackKey makes the first background drawn after resume appear without a
        // fade.
        lastTrackKey = null;
        updateTrackInfo(true);
    }

    /**
     * Two-finger drags: the first clear movement picks seek (horizontal) or volume (vertical), and
     * later events keep going in that mode until handleTouch ends it.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            if (MediaActions.service == null) {
                return false;
            }

            // Until a mode is chosen, deltas accumulate and the start position and duration are
            // read afresh on each event.
            if (e2.getPointerCount() == 2) {
                if (!seeking && !volumeScrolling) {
                    scrollX += distanceX;
                    scrollY += distanceY;

                    // Initialise two finger scrolling session
                    seekStartPosition = MediaActions.service.getPosition();
                    duration = MediaActions.service.getDuration();

                    float sx = DisplayUtils.pxToDp(this, scrollX);
                    float sy = DisplayUtils.pxToDp(this, scrollY);

                    // More than 2 dp horizontally starts a seek. Setting scrollX to −distanceX
                    // makes the seek block below add this event's delta back to zero, so measuring
                    // starts from here.
                    if (Math.abs(sx) > 2.0f) {
                        seeking = true;
                        scrollX = -distanceX;
                        scrollY = 0;
                    }
                    else if (Math.abs(sy) > 2.0f) {
                        // The vertical counterpart sets scrollY to −distanceY for the same reason.
                        volumeScrolling = true;
                        scrollX = 0;
                        scrollY = -distanceY;
                    }
                }
            }

            if (seeking)
            {
                scrollX += distanceX;
                // −600 ms per dp: dragging right makes distanceX negative. For example, if pxToDp
                // gives −10, the result is +6000 ms.
                long seekTime = (long) (DisplayUtils.pxToDp(this, scrollX) * -1000.0f * 120.0f / 200.0f);

                // Wait until seek time reaches 0.5 sec
                if (Math.abs(seekTime) >= 500) {
                    long position = seekPosition;
                    if (position < 0) {
                        position = seekStartPosition;
                    }
                    // The target is clamped to 0..duration. For example, 200000 + 60000 on a
                    // 240000 ms track gives 240000.
                    long moved = Math.min(Math.max(seekTime + position, 0L), duration);

                    // Small changes of 500 ms or less are not previewed, but scrollX still resets
                    // below, so those drags add nothing.
                    if (Math.abs(position - moved) > 500) {
                        showSeekTime(true, moved);
                        seekPosition = moved;
                        refreshNow();
                    }
                    scrollX = 0;
                }
                return true;
            }

            if (volumeScrolling)
            {
                // Translate pixels to volume steps
                scrollY += distanceY;
                // One volume step per 20 dp, truncated. For example, 45 dp gives 2 steps, and
                // upward drags raise the volume.
                long step = (long) (DisplayUtils.pxToDp(this, scrollY) / 20.0f);

                if (Math.abs(step) > 0) {
                    float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    Logger.log("MT: onMultiTouchScrollY: " + volume + ", " + maxVolume);
                    // Clamped to 0..max. For example, 7 + 2 on a 15-step stream gives 9.
                    float newVolume = Math.max(Math.min(volume + step, maxVolume), 0.0f);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
                    showVolume(true, -1);
                    // The leftover distance is dropped after each step, so each step needs another
                    // 20 dp.
                    scrollY = 0;
                }
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The service is available from here, so the mute tab, buttons and track text are filled in
     * now.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        updateMuteTab();
        updateButtons(true);
        // onResume ran before the binding existed: the track is shown now.
        updateTrackInfo(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Clears stopped, lets the service prepare for the lock screen and restarts the progress loop
     * with an immediate refresh.
     */
    @Override
    public void onStart() {
        super.onStart();

        Logger.log("Lockscreen : onStart\n");
        stopped = false;

        MediaActions.prepareLockScreen(this);

        if (!hideProgress) {
            queueNextRefresh(refreshNow());
        }
    }

    /**
     * Setting stopped halts the progress loop at its next reschedule. The screen state is recorded
     * for later.
     */
    @Override
    public void onStop() {
        super.onStop();

        Logger.log("Lockscreen : onStop\n");
        stopped = true;

        try {
            PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
            screenOn = powerManager.isScreenOn();
        }
        catch (Exception e) {
        }
    }

    /**
     * Immersive flags are reapplied on each focus gain before the superclass is told.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (isFullScreen()) {
                hideSystemUi();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Goes to the previous track, directly or on a background task. Unlike playNext, it updates
     * the UI only when previous reports success. fromGesture tells the service whether a fling
     * triggered it.
     */
    public final void playPrevious(boolean fromGesture) {
        MediaPlaybackService service = MediaActions.service;
        if (service == null) {
            return;
        }

        try {
            if (service.needsBackgroundPrevious()) {
                BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                        @Override
                        public boolean doInBackground() {
                            return MediaActions.service.previous(false, fromGesture);
                        }

                        @Override
                        public void onPostExecute(boolean success) {
                            // Sets slideDirection to −1 so that updateAlbumArt slides right, or,
                            // with animation off, does the full update now and marks
                            // albumSlidePending.
                            if (success) {
                                if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
                                    updateTrackInfo(false);
                                    slideDirection = -1;
                                }
                                else {
                                    updateTrackInfo(true);
                                    albumSlidePending = true;
                                }
                            }
                        }
                    });
            }
            else if (MediaActions.service.previous(false, fromGesture)) {
                if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
                    updateTrackInfo(false);
                    slideDirection = -1;
                }
                else {
                    updateTrackInfo(true);
                    albumSlidePending = true;
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Asks the platform to dismiss the keyguard where supported. The activity finishes on success
     * or error and stays open if the user cancels.
     */
    public final void unlock() {
        if (AppSettings.supportsKeyguardDismiss()) {
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                    .requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissCancelled() {
                    super.onDismissCancelled();
                }

                @Override
                public void onDismissError() {
                    super.onDismissError();
                    finish();
                }

                @Override
                public void onDismissSucceeded() {
                    // On success, the activity closes with the slide-down exit animation.
                    super.onDismissSucceeded();
                    finish();
                    overridePendingTransition(0, R.anim.slide_down_top);
                }
            });
        }
        else {
            // Without keyguard dismissal support, the activity simply closes with the same exit
            // animation.
            finish();
            overridePendingTransition(0, R.anim.slide_down_top);
        }
    }

    // Returns left, top, right and bottom paddings of the album art for the given mode
    public final int[] getAlbumArtPaddings(int mode) {
        // The right padding starts as the default extra padding. Mode 1 replaces all four values
        // with the circular paddings.
        int right = getResources().getDimensionPixelSize(R.dimen.albumart_default_padding_extra);
        int left;
        int bottom;
        int top;
        // Mode 1: landscape uses the circular height padding on all four sides; portrait uses the
        // width padding left and right and the height padding top and bottom.
        if (mode == 1) {
            left = getResources().getDimensionPixelSize(R.dimen.albumart_circular_padding_w);
            right = getResources().getDimensionPixelSize(R.dimen.albumart_circular_padding_h);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                left = right;
                bottom = left;
                top = bottom;
            }
            else {
                bottom = right;
                top = bottom;
                right = left;
            }
        }
        else {
            // Other modes rebuild from the saved layout paddings, and all four are zero if nothing
            // has been saved yet.
            left = paddingsBackup[0];
            if (left < 0) {
                left = 0;
                right = 0;
                bottom = 0;
                top = 0;
            }
            else {
                top = paddingsBackup[1];
                int backupRight = paddingsBackup[2];
                bottom = paddingsBackup[3];
                // Portrait: left and right both become the default extra padding, or 0 in mode 2,
                // and top and bottom come from the layout. Landscape restores all four saved
                // values.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (mode == 2) {
                        right = 0;
                    }
                    left = right;
                }
                else {
                    right = backupRight;
                }
            }
        }
        return new int[]{left, top, right, bottom};
    }

    /**
     * Music volume as a rounded percentage. For example, 7 of 15 gives 46.67, shown as 47.
     */
    public final int getVolumePercent() {
        return Math.round((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0f);
    }

    /**
     * Single-choice dialog for the cover mode. Each choice is saved and applied at once as a live
     * preview, and the list index is used as the mode value.
     */
    public final void showAlbumArtModeDialog() {
        final int previous = albumArtMode;
        dialogSelection = previous;
        String[] items = MediaActions.getAlbumArtModeChoices(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.albumart_display_options_summary)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // restore the previous mode
                if (dialogSelection != previous) {
                    prefs.edit().putString("albumart_mode_for_lockscreen2", Integer.toString(previous)).commit();
                    albumArtMode = previous;
                    updateAlbumArt();
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // OK only closes the dialog, because every choice has already been saved and applied.
            @Override
            public void onClick(DialogInterface di, int which) {
            }
        }).setSingleChoiceItems(items, previous, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The choice is committed to preferences and applied immediately, so Cancel has to
                // write the old value back.
                dialogSelection = which;
                prefs.edit().putString("albumart_mode_for_lockscreen2", Integer.toString(which)).commit();
                albumArtMode = which;
                updateAlbumArt();
            }
        });
        builder.create().show();
    }

    /**
     * Same preview-and-restore pattern for the background picture preference. The list index is
     * stored as the preference value and the cover is redrawn.
     */
    public final void showBackgroundPictureDialog() {
        final int previous = backgroundPicturePref;
        dialogSelection = previous;
        String[] items = getResources().getStringArray(R.array.lockscreen_background_picture_preference_entries);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.playbackwindow_background_picture_preference_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // restore the previous preference
                if (dialogSelection != previous) {
                    prefs.edit().putString("lockscreen_background_picture_preferences", Integer.toString(previous)).commit();
                    backgroundPicturePref = previous;
                    updateAlbumArt();
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
            }
        }).setSingleChoiceItems(items, previous, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialogSelection = which;
                prefs.edit().putString("lockscreen_background_picture_preferences", Integer.toString(which)).commit();
                backgroundPicturePref = which;
                updateAlbumArt();
            }
        });
        builder.create().show();
    }

    /**
     * Same preview-and-restore pattern for the favorites mode. setupButtons reads the saved value
     * back into favoritesMode.
     */
    public final void showFavoritesModeDialog() {
        final int previous = favoritesMode;
        dialogSelection = previous;
        String[] items = MediaActions.getFavoriteChoices(this, true, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.show_favorites_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // restore the previous mode
                if (dialogSelection != previous) {
                    prefs.edit().putString("lockscreen_show_favorites", Integer.toString(previous)).commit();
                    setupButtons();
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
            }
        }).setSingleChoiceItems(items, previous, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialogSelection = which;
                prefs.edit().putString("lockscreen_show_favorites", Integer.toString(which)).commit();
                setupButtons();
            }
        });
        builder.create().show();
    }

    /**
     * Multi-choice dialog that toggles the control buttons and progress views. Changes apply at
     * once, and Close keeps them.
     */
    public final void showUiSettingsDialog() {
        List<CharSequence> items = new ArrayList<>();
        items.add(getString(R.string.play_control_buttons));
        items.add(getString(R.string.jacc_progress_seekcontrol));
        boolean[] checked = new boolean[items.size()];
        boolean[] defaults = new boolean[items.size()];
        int size = items.size();
        final String[] keys = new String[size];
        keys[0] = "lockscreen_hide_controls_FLAG";
        defaults[0] = false;
        keys[1] = "lockscreen_hide_progress_FLAG";
        defaults[1] = false;
        // checked means shown, while the preferences store hidden flags
        for (int i = 0; i < size; i++) {
            checked[i] = !prefs.getBoolean(keys[i], defaults[i]);
        }
        CharSequence[] labels = items.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ui_settings_title)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
            }
        }).setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface di, int which, boolean isChecked) {
                // Each toggle writes the inverted flag, reloads both flags and reapplies
                // visibility.
                if (which >= 0 && which < keys.length) {
                    prefs.edit().putBoolean(keys[which], !isChecked).commit();
                    hideControls = prefs.getBoolean("lockscreen_hide_controls_FLAG", false);
                    hideProgress = prefs.getBoolean("lockscreen_hide_progress_FLAG", false);
                    updateControlsVisibility();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Feeds touch events from the cover and wallpaper into the multi-touch listener first and the
     * GestureDetector second. It also ends seek and volume drags when the finger lifts.
     */
    public final boolean handleTouch(View view, MotionEvent event) {
        boolean eventConsumed = multiTouchListener.handleTouchEvent(event, view.getId());
        if (!eventConsumed) {
            eventConsumed = gestureDetector.onTouchEvent(event);
        }

        int maskedAction = event.getActionMasked();
        if (maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_CANCEL) {
            // On finger up or cancel, a two-finger seek is committed and the refresh loop
            // restarted. A drag that never reached a preview, with seekPosition -1, commits no
            // seek.
            if (seeking) {
                try {
                    if (seekPosition >= 0) {
                        MediaActions.service.seek(seekPosition, true);
                    }
                }
                catch (Exception ignored) {
                }

                seekPosition = -1;
                seeking = false;
                showSeekTime(false, 0);
                uiHandler.sendEmptyMessage(1);
            }

            if (volumeScrolling) {
                volumeScrolling = false;
                showVolume(false, -1);
            }

            // reset drag value
            scrollX = 0;
            scrollY = 0;
        }
        return eventConsumed;
    }

    /**
     * Hides both system bars with sticky immersive flags. Content stays laid out as if the bars
     * were absent, so the layout does not jump when the bars reappear.
     */
    public final void hideSystemUi() {
        if (AppSettings.supportsTranslucentBars()) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(systemUiVisibility);
            }
        }
    }

    /**
     * With rounded covers enabled, mode 2 gets square corners and the other modes the main corner
     * radius. Both cover views get the same radius so slides line up.
     */
    public final void updateAlbumArtCorners() {
        try {
            if (FeatureFlags.isRoundedAlbumArtEnabled()) {
                if (albumArtView instanceof JRoundedImageView) {
                    if (albumArtMode == 2) {
                        ((JRoundedImageView) albumArtView).setCornerRadius(0.0f);
                        ((JRoundedImageView) albumArtTempView).setCornerRadius(0.0f);
                    }
                    else {
                        ((JRoundedImageView) albumArtView).setCornerRadius(getResources().getDimensionPixelSize(R.dimen.albumart_round_corner_radius_main));
                        ((JRoundedImageView) albumArtTempView).setCornerRadius(getResources().getDimensionPixelSize(R.dimen.albumart_round_corner_radius_main));
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
    }
}
