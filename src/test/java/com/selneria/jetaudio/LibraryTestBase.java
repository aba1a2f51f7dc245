package com.selneria.jetaudio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.MediaItem;

/** The sample library in the media store stand-in, the playback service bound for real, and screen helpers. */
public abstract class LibraryTestBase {
    static File samples;
    Application app;
    MediaStoreStandIn store;
    MediaPlaybackService service;

    @Before
    public void setUpLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (samples == null) {
            samples = SampleMedia.make(new File(System.getProperty("java.io.tmpdir"), "tlib-samples-" + System.nanoTime()));
        }
        store = MediaStoreStandIn.install(app, samples);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putBoolean("is_first_run", false).commit();
        MediaActions.service = null; // not the service of an earlier test
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
    }

    /** The service stops with its test, so that nothing it still plays reaches the next one. */
    @After
    public void stopService() {
        service.onDestroy();
    }

    /** Starts the screen as a tab or sub-browser intent does, and waits for its rows. */
    <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        intent.setClass(app, cls);
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle(a);
        return a;
    }

    /** Starts the activity the screen started last (following the user into it). */
    Activity follow() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, next).setup();
        settle(ctl.get());
        return ctl.get();
    }

    /** Runs the main looper (background queries run on real threads) until the list has rows or 3 s pass. */
    static void settle(Activity a) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AbsListView list = list(a);
            if (i > 4 && list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) break;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    static AbsListView list(Activity a) {
        return find(a.getWindow().getDecorView());
    }

    private static AbsListView find(View v) {
        if (v instanceof AbsListView && v.getVisibility() == View.VISIBLE) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The list's item rows: not the header cells of a grid, nor album and disc headings. */
    static int rows(Activity a) {
        ListAdapter ad = list(a).getAdapter();
        int n = 0;
        for (int r = 0; ad != null && r < ad.getCount(); r++) {
            Object item = ad.getItem(r);
            if (item != null && !(item instanceof AlbumTracksBrowserActivity.BrowserItem
                    && ((AlbumTracksBrowserActivity.BrowserItem) item).track == null)) n++;
        }
        return n;
    }

    /** Item position of the row at item index n (skipping header cells). */
    static int position(Activity a, int n) {
        ListAdapter ad = list(a).getAdapter();
        for (int r = 0; r < ad.getCount(); r++) {
            if (ad.getItem(r) != null && n-- == 0) return r;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    ArrayList<MediaItem> queue() throws Exception {
        Field f = MediaPlaybackService.class.getDeclaredField("queue");
        f.setAccessible(true);
        return (ArrayList<MediaItem>) f.get(service);
    }

    /** Titles of the service's queue, as the media store has them. */
    ArrayList<String> queueNames() throws Exception {
        ArrayList<String> names = new ArrayList<>();
        for (MediaItem item : queue()) {
            android.database.Cursor c = app.getContentResolver().query(MediaActions.getSongUri(item.getId()),
                    new String[] {"title"}, null, null, null);
            names.add(c != null && c.moveToFirst() ? c.getString(0) : item.getName());
            if (c != null) c.close();
        }
        return names;
    }

    static Intent tab(int index, int browseMode) {
        return new Intent(Intent.ACTION_PICK).putExtra("tabname", Activity_Base.tabIds[index]).putExtra("browse_mode", browseMode);
    }
}
