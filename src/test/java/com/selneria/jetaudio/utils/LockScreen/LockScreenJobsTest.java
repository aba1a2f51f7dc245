package com.selneria.jetaudio.utils.LockScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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

/** The player over the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LockScreenJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        // The service's binder is registered for its component name, so a bindService call from
        // the activity is answered with this instance.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, "album = 'Northern Lights'", null, "track");
        while (c.moveToNext()) {
            list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        service.open(list, 0);
        // Lets the service's posted start-up work run before any activity is built.
        idle(500);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(LockScreenForNonICS a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlayingTrackAndDrivesTheService() {
        LockScreenForNonICS lock = Robolectric.buildActivity(LockScreenForNonICS.class).setup().get();
        idle(1000);
        assertEquals("First Snow", text(lock, R.id.title));
        assertTrue(text(lock, R.id.artist).contains("Anna Vale"));
        // The pause button toggles: the first click stops playback, the second resumes it.
        lock.findViewById(R.id.pause).performClick();
        idle(300);
        assertFalse(service.isPlaying());
        lock.findViewById(R.id.pause).performClick();
        idle(300);
        assertTrue(service.isPlaying());
        // Next then prev must move both the service and the title label forward and back by one
        // track.
        lock.findViewById(R.id.next).performClick();
        idle(500);
        assertEquals("Glass Harbour", service.getTrackName());
        assertEquals("Glass Harbour", text(lock, R.id.title));
        lock.findViewById(R.id.prev).performClick();
        idle(500);
        assertEquals("First Snow", text(lock, R.id.title));
    }

    /** A two-finger sideways drag on the art, lifted before any seek time showed: the time goes on running. */
    @Test
    public void shortTwoFingerDragLeavesTheTimeRunning() {
        LockScreenForNonICS lock = Robolectric.buildActivity(LockScreenForNonICS.class).setup().get();
        idle(1000);
        View art = lock.findViewById(R.id.albumart);
        long down = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action bits so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, 0));
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, 0));
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 2, 40));
        // The fingers stay down for two seconds after a 40-unit move before they lift.
        idle(2000);
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, 2, 40));
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1, 40));
        idle(1000);
        // The shown time is sampled and sampled again three seconds later; a change proves the
        // time display is running again.
        String shown = text(lock, R.id.currenttime);
        idle(3000);
        assertNotEquals(shown, text(lock, R.id.currenttime));
    }

    /** A two-finger drag 50 dp to the right seeks 30 s ahead (600 ms a dp). */
    @Test
    public void twoFingerDragSeeksSixHundredMsPerDp() {
        LockScreenForNonICS lock = Robolectric.buildActivity(LockScreenForNonICS.class).setup().get();
        idle(1000);
        View art = lock.findViewById(R.id.albumart);
        long start = service.getPosition();
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, 0));
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, 0));
        // Six moves carry both fingers from 40 to 90 units right of where they came down.
        for (int dx = 40; dx <= 90; dx += 10) {
            art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 2, dx));
        }
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, 2, 90));
        art.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1, 90));
        idle(100);
        // 50 × 600 ms = 30000 ms ahead of the start position, with 1 s of slack.
        assertEquals(start + 30000, service.getPosition(), 1000);
    }

    /**
     * Builds one event with the given number of fingers, ids 0 to n-1, all at x = 100 + dx and
     * stacked 100 apart in y (200, 300), so fingers move sideways together; the shared down time
     * ties every event to one gesture.
     */
    private static MotionEvent touch(long down, int action, int fingers, float dx) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + dx;
            coords[i].y = 200 + 100 * i;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
