package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selneria.jetaudioplut.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.MediaStoreStandIn;
import host.SampleMedia;

/** The search screen over the sample library: matches under their tabs, open/play/queue, the empty query. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaPlaybackService service;
    private QueryBrowserActivity search;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        // Storage and audio permissions are granted up front so the screen's library queries are
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
    }

    @After
    public void tearDown() {
        // Destroyed after each test so the player it created does not carry into the next.
        service.onDestroy();
    }

    private void settle() throws InterruptedException {
        // Ten rounds of 20 ms real sleep plus 20 ms of looper time, 200 ms of each in all: work
        // off the main thread gets wall-clock time, and what it posts back then runs.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private void open(String query) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        search = Robolectric.buildActivity(QueryBrowserActivity.class, intent).setup().get();
        settle();
    }

    private ListView list() {
        return (ListView) search.findViewById(R.id.list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            // Drops the trailing " | " (three characters) left by texts(); "Anna Vale | 2 albums,
            // 5 songs | " becomes "Anna Vale | 2 albums, 5 songs", and a row with no visible text
            // gives "".
            rows.add(sb.length() == 0 ? "" : sb.substring(0, sb.length() - 3));
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty TextViews are recorded; an empty one is neither appended nor a ViewGroup,
        // so it adds nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private void tab(int index) throws InterruptedException {
        TabLayout tabs = (TabLayout) search.findViewById(R.id.search_tab_layout);
        tabs.getTabAt(index).select();
        settle();
    }

    private int row(String start) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            // Requiring " |" after start ties it to a whole first cell, so "Low" does not match a
            // row beginning "Low Tide".
            if (rows.get(i).startsWith(start + " |")) {
                return i;
            }
        }
        throw new AssertionError("no row " + start + " in " + rows);
    }

    private void tap(String start) throws InterruptedException {
        // The click goes by list position, the same child index rows() used, so it holds only for
        // rows currently laid out.
        shadowOf(list()).performItemClick(row(start));
        settle();
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (unnamed.MediaItem item : MediaPlaybackService.getQueue(app)) {
            try (android.database.Cursor c = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"title"}, "_id=?", new String[] {String.valueOf(item.getId())}, null)) {
                // Each queued id is looked up for its title; an id with no store row gives null.
                titles.add(c.moveToFirst() ? c.getString(0) : null);
            }
        }
        return titles;
    }

    @Test
    public void matchesAreListedUnderTheirTabs() throws Exception {
        open("anna");
        List<String> all = rows();
        // Row 0 of each tab is a header, so tab 1's two rows are a header and one entry.
        assertEquals("Artists  (1 artist)", all.get(0));
        assertTrue(all.get(1), all.get(1).startsWith("Anna Vale | 2 albums, 5 songs"));
        tab(1);
        assertEquals(2, rows().size());
        tab(2);
        assertEquals("Albums  (2 albums)", rows().get(0));
        assertTrue(rows().get(2), rows().get(2).startsWith("Paper Boats | Anna Vale (2021)"));
        tab(5);
        assertEquals("Tracks  (5 tracks)", rows().get(0));
        // A title matches too, and only its track is listed.
        search.mQueryEditText.setText("glass");
        settle();
        assertEquals(2, rows().size());
        assertTrue(rows().get(1), rows().get(1).startsWith("Glass Harbour | Anna Vale"));
    }

    @Test
    public void resultsOpenPlayAndQueue() throws Exception {
        open("anna");
        tap("Northern Lights");
        Intent next = shadowOf(app).getNextStartedActivity();
        // Tapping may also start the playback service; those intents are skipped until the first
        // other start, which must be the album's track list with album_id "1".
        while (next != null && MediaPlaybackService.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(AlbumTracksBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("album_id"));

        tab(5);
        tap("Low Tide");
        // Play, keeping the search's track list: the queue starts at the track tapped.
        android.app.AlertDialog choice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(0);
        settle();
        // Play keeps all five results and places the queue position on the tapped track.
        assertEquals(5, queue().size());
        assertEquals("Low Tide", queue().get(service.getQueuePosition()));

        int low = row("Glass Harbour");
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(search);
        // The context menu is built by hand for the Glass Harbour row; its item with id 28 must
        // append that track as the sixth queue entry.
        search.createContextMenuItems(menu, R.id.list, low, list().getItemIdAtPosition(low));
        search.onContextItemSelected(menu.findItem(28));
        settle();
        assertEquals(6, queue().size());
        assertEquals("Glass Harbour", queue().get(5));
    }

    /** A track tapped after the search text changed plays the new results, from that track. */
    @Test
    public void aTrackTappedAfterANewSearchPlaysTheNewResults() throws Exception {
        open("anna");
        tab(5);
        tap("Low Tide");
        android.app.AlertDialog choice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(0);
        settle();
        search.mQueryEditText.setText("glass");
        settle();
        tap("Glass Harbour");
        choice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(0);
        settle();
        // Only the new search's single result is queued; a track kept from the first search would
        // lengthen the list.
        assertEquals(java.util.Arrays.asList("Glass Harbour"), queue());
    }

    @Test
    public void emptySearchShakesTheQueryField() throws Exception {
        open("");
        View query = search.findViewById(R.id.query);
        // Enter on the empty query field must start the shake animation.
        query.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        // R.anim.shake: a sideways move, the only one on a cycle interpolator.
        assertTrue(query.getAnimation() instanceof android.view.animation.TranslateAnimation);
        assertTrue(query.getAnimation().getInterpolator() instanceof android.view.animation.CycleInterpolator);
    }
}
