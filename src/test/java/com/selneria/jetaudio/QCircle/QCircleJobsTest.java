/*
 * Runs the QuickCircle mini player against a real MediaPlaybackService under Robolectric. Setup
 * queues one album in track order and starts playing it. Each test then drives QCircleActivity
 * through cover events, clicks or swipes. It checks both the service's state and the titles the
 * activity shows. The main looper's clock is advanced after each action, so posted playback and
 * display work runs before the checks.
 */
package com.selneria.jetaudio.QCircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lge.qcircle.QuickCircleCover;
import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.MediaItem;

/** The mini player in the QuickCircle cover's window. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QCircleJobsTest {
    /**
     * Holds the sample media files, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Puts sample tracks in a Music folder so the MediaStore query below returns them.
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        // Any bind to this service then receives this instance's binder, so the activity and the
        // test share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, "album = 'Northern Lights'", null, "track");
        while (c.moveToNext()) {
            list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        service.open(list, 0);
        idle(500);
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms, running the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(QCircleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void coverCloseShowsTheMiniPlayerAndOpenHidesIt() {
        // Closing the cover starts QCircleActivity, and the test builds the activity from that
        // same intent.
        QuickCircleCover.close(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QCircleActivity.class.getName(), started.getComponent().getClassName());
        QCircleActivity circle = Robolectric.buildActivity(QCircleActivity.class, started).setup().get();
        idle(1000);
        View window = circle.findViewById(R.id.quickcircle_layout); // sized to the cover's circle, not 0 by 0
        assertTrue(window.getWidth() > 0);
        assertEquals(window.getWidth(), window.getHeight());
        assertEquals("First Snow", text(circle, R.id.title));
        // The pause button toggles playback: the first click stops it and the second resumes it,
        // before next skips a track.
        circle.findViewById(R.id.pause).performClick();
        idle(300);
        assertFalse(service.isPlaying());
        circle.findViewById(R.id.pause).performClick();
        circle.findViewById(R.id.next).performClick();
        idle(500);
        assertTrue(service.isPlaying());
        assertEquals("Glass Harbour", text(circle, R.id.title));
        // Opening the cover finishes the mini player and starts the full player.
        QuickCircleCover.open(app);
        idle(300);
        assertTrue(circle.isFinishing());
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), player.getComponent().getClassName());
    }

    private void swipe(View v, float fromX, float toX) {
        // All three events sit at y = 200, at times 0, 20 and 40 ms. The move passes through the
        // midpoint, for example 225 for a swipe from 400 to 50.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 200, 0));
        idle(500);
    }

    /** A swipe right-to-left skips forward, left-to-right goes back, the back button closes it. */
    @Test
    public void swipesSkipTracksAndBackCloses() {
        // Built with no intent, since the swipes need only the bound service.
        QCircleActivity circle = Robolectric.buildActivity(QCircleActivity.class).setup().get();
        idle(1000);
        View circleArea = circle.findViewById(R.id.quickcircle_layout);
        swipe(circleArea, 400, 50);
        assertEquals("Glass Harbour", service.getTrackName());
        assertEquals("Glass Harbour", text(circle, R.id.title));
        swipe(circleArea, 50, 400);
        assertEquals("First Snow", service.getTrackName());
        assertEquals("First Snow", text(circle, R.id.title));
        circle.findViewById(R.id.back_btn).performClick();
        assertTrue(circle.isFinishing());
    }
}
