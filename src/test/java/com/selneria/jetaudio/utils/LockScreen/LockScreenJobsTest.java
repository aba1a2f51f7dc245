package com.selneria.jetaudio.utils.LockScreen;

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
        lock.findViewById(R.id.pause).performClick();
        idle(300);
        assertFalse(service.isPlaying());
        lock.findViewById(R.id.pause).performClick();
        idle(300);
        assertTrue(service.isPlaying());
        lock.findViewById(R.id.next).performClick();
        idle(500);
        assertEquals("Glass Harbour", service.getTrackName());
        assertEquals("Glass Harbour", text(lock, R.id.title));
        lock.findViewById(R.id.prev).performClick();
        idle(500);
        assertEquals("First Snow", text(lock, R.id.title));
    }
}
