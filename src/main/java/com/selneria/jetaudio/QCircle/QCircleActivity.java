/*
 * Shows the current track in a small circular cover window, with title, artist, dimmed album art
 * and prev, play, next, volume and back buttons. A horizontal fling skips tracks and a double tap
 * toggles play/pause. onCreate binds to the playback service and registers one receiver for cover
 * events and one for metadata and play-state broadcasts; the bind callback and those broadcasts
 * call refreshTrackInfo and updatePlayButton. A skip started here sets pendingDirection so
 * updateAlbumArt slides the new art over previousArt, and onAnimationEnd releases previousArt.
 * Opening the cover starts a full-screen activity and finishes this one.
 */
package com.selneria.jetaudio.QCircle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.MusicBrowserActivity;
import com.selneria.jetaudioplut.R;

import unnamed.Logger;
import unnamed.TextHelper;

public class QCircleActivity extends Activity
    implements View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
    Animation.AnimationListener, ServiceConnection {
    /**
     * Fling thresholds in pixels and pixels per second; they are computed on the first fling and
     * then shared by every instance because they are static.
     */
    public static int minFlingDistance = 0, minFlingVelocity = 0;

    public ImageButton nextButton, pauseButton, prevButton, backButton = null;
    public ImageButton volumeButton = null;
    public ImageView albumArt, albumArtTemp;
    public TextView artistView, titleView;

    public GestureDetector gestureDetector;
    public Animation slideLeftInAnim, slideRightInAnim, slideLeftOutAnim, slideRightOutAnim;

    /**
     * accessoryCoverReceiver is created and registered in setupAccessoryCover. metaReceiver is
     * created in onCreate, and recvRegFlag records whether it was registered so onDestroy
     * unregisters it only then.
     */
    public BroadcastReceiver accessoryCoverReceiver = null, metaReceiver = null;
    public boolean recvRegFlag = false;
    public MediaActions.ServiceToken serviceConnection;
    public SharedPreferences prefs;

    /**
     * pendingDirection is set by a skip started here (1 next, -1 previous) and consumed by
     * updateAlbumArt, which picks the slide direction from it and resets it to 0;
     * animationDisabled marks a change that was already redrawn here.
     */
    public int pendingDirection = 0;
    public boolean animationDisabled = false;
    /**
     * currentArt is the dimmed copy shown in albumArt; previousArt holds the replaced copy only
     * until the slide animation ends.
     */
    public Bitmap currentArt = null, previousArt = null;
    public boolean recycleOldArt = false;

    @Override
    public void onAnimationEnd(Animation arg0) {
        // The slide animation is done, so hide the previous track's image
        if (albumArtTemp != null) {
            // Free up the image for the GC to collect
            albumArtTemp.setImageBitmap(null);
            albumArtTemp.setVisibility(View.INVISIBLE);
        }
        if (previousArt != null) {
            // Release the bitmap of the previous track's art
            if (recycleOldArt)
                previousArt.recycle();
            previousArt = null;
            recycleOldArt = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {}

    @Override
    public void onAnimationStart(Animation arg0) {}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn:
            finish();
            break;
        case R.id.next:
            playNext();
            break;
        case R.id.pause:
            togglePlayPause();
            break;
        case R.id.prev:
            skipTrack(false);
            break;
        case R.id.volume:
            // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for the music stream
            // without changing the level.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                    AudioManager.FLAG_SHOW_UI);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.serviceConnection = MediaActions.bindToService(this, this);
        prefs = MediaActions.getPreferences(this);

        setContentView(R.layout.qcircle_main);

        View quickcircleLayout = findViewById(R.id.quickcircle_layout);

        setupAccessoryCover();
        QuickCoverHelper.setWindowFlags(this);

        albumArt = (ImageView) findViewById(R.id.albumart);
        albumArtTemp = (ImageView) findViewById(R.id.albumart_temp);
        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        artistView = (TextView) findViewById(R.id.artist);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setSelected(true);
        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        volumeButton = (ImageButton) findViewById(R.id.volume);
        volumeButton.setOnClickListener(this);

        QuickCoverHelper.applyCircleLayout(this, quickcircleLayout);

        try {
            // If registration throws, the empty catch below leaves recvRegFlag false, so onDestroy
            // won't unregister metaReceiver or unbind the service.
            if (!recvRegFlag) {
                IntentFilter movieFilter = new IntentFilter();
                movieFilter.addAction("com.selneria.jetaudioplut.metachanged");
                movieFilter.addAction("com.selneria.jetaudioplut.playstatechanged");

                metaReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            String action = intent.getAction();
                            // With animation on, or for a change made elsewhere, animationDisabled
                            // is false, so this redraw loads the new art and runs any slide set by
                            // pendingDirection.
                            if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                                // Update display for next/prev actions
                                if (!animationDisabled)
                                    refreshTrackInfo(true);
                                // When playNext or skipTrack already redrew with animation off,
                                // the flag skipped the redraw above once; clearing it lets the
                                // next change redraw.
                                animationDisabled = false;

                                updatePlayButton(-1);
                            }
                            else if (action.equals("com.selneria.jetaudioplut.playstatechanged")) {
                                updatePlayButton(-1);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Logger.registerReceiver(this, metaReceiver, movieFilter);
                recvRegFlag = true;
            }
        }
        catch (Exception ex) {}

        // The activity is passed as the listener, and because it also implements
        // OnDoubleTapListener the detector sends double taps to onDoubleTap.
        gestureDetector = new GestureDetector(this);

        // Every touch on the circle layout goes to the detector; returning true consumes the down
        // event so the layout keeps receiving the moves and the up that make a fling.
        quickcircleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                gestureDetector.onTouchEvent(arg1);
                return true;
            }
        });

        // Load the playback animations
        slideLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        // Registering this activity on all four animations lets onAnimationEnd release the old art
        // whichever direction ran.
        slideLeftInAnim.setAnimationListener(this);
        slideRightInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightInAnim.setAnimationListener(this);
        slideLeftOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideLeftOutAnim.setAnimationListener(this);
        slideRightOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        slideRightOutAnim.setAnimationListener(this);

        // Hide the control buttons if the preference is set
        if (prefs.getBoolean("playbackwindow_hide_controls_FLAG", false)) {
            View controlLayout = findViewById(R.id.control_layout);

            if (controlLayout != null)
                controlLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.unregisterReceiver(this, accessoryCoverReceiver);

        try {
            if (recvRegFlag) {
                Logger.unregisterReceiver(this, metaReceiver);
                recvRegFlag = false;
                if (this.serviceConnection != null)
                    MediaActions.unbindFromService(serviceConnection);
                this.serviceConnection = null;
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double-tap toggles play/pause
        togglePlayPause();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Don't care
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Don't care
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Calculate some of the necessary "magic" constants
        if (minFlingDistance == 0)
            minFlingDistance = (int) (30.0f * getResources().getDisplayMetrics().density);

        if (minFlingVelocity == 0)
            minFlingVelocity = ViewConfiguration.get(getApplicationContext()).getScaledMinimumFlingVelocity();

        float deltaX = Math.abs(e2.getX() - e1.getX()), deltaY = Math.abs(e2.getY() - e1.getY());

        try {
            // A fling counts as horizontal when it moved at least as far across as down, e.g. 100
            // pixels across and 40 down; vertical flings do nothing.
            boolean horizontalFling = (deltaX >= deltaY);

            // Next needs the finger to move left by more than minFlingDistance, e.g. from x 300 to
            // 200 at density 2.0 (100 > 60), plus a horizontal speed above minFlingVelocity in
            // either sign.
            if (horizontalFling && (e1.getX() - e2.getX()) > minFlingDistance && Math.abs(velocityX) > minFlingVelocity) {
                // Right-to-left = next track
                try {
                    playNext();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (horizontalFling && ((e2.getX() - e1.getX()) > minFlingDistance)
                    && (Math.abs(velocityX) > minFlingVelocity)) {
                // Left-to-right = previous track
                try {
                    skipTrack(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The fling is reported as handled whether or not it matched a direction.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Don't care

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Don't care
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Force a track info refresh
        refreshTrackInfo(true);
        updatePlayButton(-1);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Don't care

    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Don't care

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Don't care
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Don't care
        return false;
    }

    /**
     * Skips forward. With animation on, it updates only the text and leaves the art to the
     * metachanged handler, which animates right to left because pendingDirection is 1. With
     * animation off, it redraws everything now and sets animationDisabled so that handler skips
     * one redraw.
     */
    public final void playNext() {
        // Nothing to do without the playback service
        if (MediaActions.service == null)
            return;

        try {
            MediaActions.service.next(false, true);

            boolean animFlag = prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true);

            if (animFlag) {
                refreshTrackInfo(false);
                pendingDirection = 1;
            }
            else {
                refreshTrackInfo(true);
                animationDisabled = true;
            }

        }
        catch (Exception e) {}
    }

    /**
     * With no current track it starts playback instead of toggling; either way the play button is
     * then refreshed.
     */
    public final void togglePlayPause() {
        int playState;

        // Nothing to do without the playback service
        if (MediaActions.service == null)
            return;

        try {
            if (!MediaActions.hasTrack()) {
                MediaActions.service.play();
                playState = 3;
            }
            else {
                playState = MediaActions.service.togglePause(false);
            }

            updatePlayButton(playState);
        }
        catch (Exception e) {}
    }

    /**
     * Same display handling as playNext, but only when service.previous returns true;
     * pendingDirection -1 makes updateAlbumArt slide left to right.
     */
    public final void skipTrack(boolean fromFling) {
        // Nothing to do without the playback service
        if (MediaActions.service == null)
            return;

        try {
            boolean result = MediaActions.service.previous(false, fromFling);

            if (result) {
                boolean animFlag = prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true);

                if (animFlag) {
                    refreshTrackInfo(false);
                    pendingDirection = -1;
                }
                else {
                    refreshTrackInfo(true);
                    animationDisabled = true;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Opening the cover (state 0, cover off the screen) opens the playback screen if music is
     * playing, or the music browser otherwise, and then finishes this activity.
     */
    public final void setupAccessoryCover() {
        accessoryCoverReceiver = QuickCoverHelper.createCoverReceiver(new QuickCoverHelper.CoverStateListener() {
            @Override
            public void onQuickCoverOn() {}

            @Override
            public void onQuickCoverOff() {
                // Leave the circle view for the full-screen activity
                try {
                    // A null service counts as not playing, so the browser is opened.
                    boolean playingFlag = MediaActions.service != null && MediaActions.service.isPlaying();
                    Intent resumeIntent = new Intent();

                    if (playingFlag) // Open the expanded playback view
                    {
                        resumeIntent.setClass(QCircleActivity.this, MediaPlaybackActivity.class);
                        // If a playback screen is already in the task, the activities above it are
                        // closed so it ends up on top.
                        resumeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(resumeIntent);
                    }
                    else  // Go back to the music browser
                    {
                        resumeIntent.setClass(QCircleActivity.this, MusicBrowserActivity.class);
                        startActivity(resumeIntent);
                    }
                    // The circle view closes on every cover-off event that gets this far without
                    // an exception, whichever screen was opened.
                    finish();
                }
                catch (Exception ex) {}
            }
        });

        // The helper-built receiver hears only this cover event action; it is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        Logger.registerReceiver(this, accessoryCoverReceiver, filter);
    }

    /**
     * The button's selected state is read back from service.isPlaying at call time, so callers
     * need not know the new state.
     */
    public final void updatePlayButton(int playingTrack) {
        // Nothing to do without the playback service
        if (MediaActions.service == null)
            return;

        try {
            if (MediaActions.service.isPlaying()) {
                pauseButton.setSelected(false);
            }
            else {
                // If a track isn't playing, show the play button
                pauseButton.setSelected(true);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Saves the shown art as previousArt, draws the new track's art into a dimmed copy and, if
     * pendingDirection is set, slides the new art in over the old.
     */
    public void updateAlbumArt() {
        // Nothing to do without the playback service
        if (MediaActions.service == null)
            return;

        if (albumArt != null) {
            try {
                Bitmap origArt = null, newArt = null;

                previousArt = currentArt;
                // With recycleOldArt false, onAnimationEnd drops previousArt without recycling it.
                recycleOldArt = false;

                if (MediaActions.hasTrack()) {
                    origArt = MediaActions.getAlbumArt(1);
                }
                else {
                    // No track: clear the view and both art references and cancel any pending
                    // slide, leaving nothing for onAnimationEnd to release.
                    currentArt = null;
                    albumArt.setImageBitmap(null);
                    previousArt = null;
                    pendingDirection = 0;
                    return;
                }

                // Dim and desaturate the bitmap before displaying it
                currentArt = Bitmap.createBitmap(origArt.getWidth(), origArt.getHeight(), origArt.getConfig());
                Paint paint = new Paint();

                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0.6f);

                ColorMatrix matrixA = new ColorMatrix();
                // Saturation 0.6 moves colors 40% toward gray, then the scale multiplies red,
                // green and blue by 0.6 and leaves alpha, so a channel at 200 after desaturation
                // ends at 120.
                matrixA.setScale(0.6f, 0.6f, 0.6f, 1.0f);
                colorMatrix.postConcat(matrixA);

                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

                // Drawing through the filtered paint onto a canvas over the new bitmap leaves the
                // original art unchanged.
                Canvas canvas = new Canvas(currentArt);
                canvas.drawBitmap(origArt, 0, 0, paint);
                origArt = null;

                albumArt.setImageBitmap(currentArt);

                if (origArt != newArt)
                    origArt.recycle();

                // The slide needs both a direction from a skip started here and an old image to
                // slide out; otherwise the old reference is dropped at once.
                if ((pendingDirection != 0) && previousArt != null) {
                    // Set up and start the animation
                    albumArtTemp.setImageBitmap(previousArt);
                    albumArtTemp.setVisibility(View.VISIBLE);

                    if (pendingDirection > 0) // Animate next track right to left
                    {
                        albumArt.startAnimation(slideLeftInAnim);
                        albumArtTemp.startAnimation(slideLeftOutAnim);
                    }
                    else if (pendingDirection < 0) // Animate prev track left to right
                    {
                        albumArt.startAnimation(slideRightInAnim);
                        albumArtTemp.startAnimation(slideRightOutAnim);
                    }
                }
                else
                    previousArt = null; // release the old album art if the animation didn't run
                // Cleared whether or not the slide ran, so a later metachanged or service refresh
                // won't animate.
                pendingDirection = 0;
            }
            catch (Exception e) {}
        }
    }

    /**
     * Updates title and artist from the service, repairing their text with the saved character
     * set, and then updates the art if refreshArt is set.
     */
    public final void refreshTrackInfo(boolean refreshArt) {
        // Nothing to do without the playback service
        if (MediaActions.service == null)
            return;

        // Get the encoding currently in use
        String encoding = prefs.getString("CharacterSet_Flag", "8859_1");

        try {
            if (!MediaActions.hasTrack()) {
                // With no track, the title falls back to the app name and the artist is blanked.
                titleView.setText(getString(R.string.strAppName));
                artistView.setText("");
            }
            else {
                String trackName = MediaActions.service.getTrackName();
                // Null names become empty so the fix-up and equals calls below get a string; the
                // literal <unknown> artist is replaced by the localized text.
                if (trackName == null)
                    trackName = "";

                String artistName = MediaActions.service.getArtistName();
                if (artistName == null)
                    artistName = "";
                else if (artistName.equals("<unknown>"))
                    artistName = getString(R.string.unknown_artist_name);

                String albumName = MediaActions.service.getAlbumName();
                if (albumName != null && albumName.equals("<unknown>"))
                    albumName = getString(R.string.unknown_album_name);

                // Clean up any mojibake in the text coming from the service
                trackName = TextHelper.fixMojibakeTrimmed(trackName, encoding);
                artistName = TextHelper.fixMojibakeTrimmed(artistName, encoding);

                // Briefly change the selected state of the onscreen title text, to kick off marquee
                if (!trackName.equals(titleView.getText())) {
                    titleView.setSelected(false);
                    titleView.setText(trackName);

                    // After 2 seconds the title is selected again, which restarts its marquee with
                    // the new text.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setSelected(true);
                        }
                    }, 2000);
                }

                if (!artistName.equals(artistView.getText()))
                    artistView.setText(artistName);
            }
        }
        catch (Exception e) {}

        // The art refresh sits outside the try, so it still runs if the text update threw.
        if (refreshArt)
            updateAlbumArt();
    }
}
