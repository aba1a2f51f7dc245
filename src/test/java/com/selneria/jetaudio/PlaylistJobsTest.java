/*
 * Drives the library screens through Robolectric against sample media. The helpers build
 * MediaStore playlists from track titles, read them back as titles, and find a playlist's row in
 * the playlists screen's cursor. Each test opens a screen and acts through menus, dialogs, drags,
 * keys or touches. It then checks the result in the MediaStore, in the list's adapter or in the
 * playback service's queue read by queueNames. Each action whose result is read next is followed
 * by settle(...). Tracks are named by title throughout, so the tests rely on titles being unique
 * in the sample set.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selneria.jetaudio.dialog.RenamePlaylistDialog;
import com.selneria.jetaudio.utils.TimerAlarm.JBackupAlarmReceiver;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.MediaItem;
import unnamed.PlaylistUtils;

/** The songs tab, playlists (made, renamed, reordered, played, M3U, backup), auto lists, now playing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest extends LibraryTestBase {

    /**
     * Looks up a track's MediaStore id by exact title and returns the first matching row's id. The
     * title must match a row, because column 0 is read right after moveToFirst.
     */
    private long trackId(String title) {
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                "title=?", new String[] {title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** A MediaStore playlist of these tracks, as the "new playlist" dialog and "add to playlist" make it. */
    private long playlist(String name, String... titles) {
        // createPlaylist returns the new playlist's Uri, whose last path segment is the numeric
        // id. The titles are then resolved in argument order and added in one call, so the order
        // given here becomes the playlist order the tests later assert.
        long id = Long.parseLong(MediaActions.createPlaylist(app, name, false).getLastPathSegment());
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) ids[i] = trackId(titles[i]);
        MediaActions.addToPlaylist(app, id, ids, false);
        return id;
    }

    /**
     * Reads a playlist back as titles, in the order getPlaylistItems returns them, with one title
     * query per song. An empty playlist gives an empty list.
     */
    private List<String> members(long id) {
        ArrayList<String> titles = new ArrayList<>();
        for (MediaItem item : MediaActions.getPlaylistItems(app, id, true)) {
            Cursor c = app.getContentResolver().query(MediaActions.getSongUri(item.getId()), new String[] {"title"}, null, null, null);
            c.moveToFirst();
            titles.add(c.getString(0));
            c.close();
        }
        return titles;
    }

    /**
     * Collects the title column of each data row the screen's adapter shows, in display order. For
     * those rows the adapter hands back a Cursor.
     */
    private static List<String> titles(Activity a) {
        ArrayList<String> values = new ArrayList<>();
        for (int r = 0; r < list(a).getAdapter().getCount(); r++) {
            Cursor c = (Cursor) list(a).getAdapter().getItem(r);
            if (c == null) continue; // header cells
            values.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        return values;
    }

    /**
     * Opens the track list for a playlist key. The tests pass either a playlist id as text or a
     * named list: recentlyadded, recentlyplayed, mostplayed or nowplaying.
     */
    private TrackBrowserActivity tracksOf(String playlistKey) throws Exception {
        return open(TrackBrowserActivity.class, new Intent(Intent.ACTION_PICK).putExtra("playlist", playlistKey));
    }

    /**
     * Scans the playlists screen's own cursor for the row whose first column equals the id, and
     * returns -1 when no row matches. It leaves that shared cursor positioned on the last row
     * visited.
     */
    private int rowOf(PlaylistBrowserActivity a, long id) {
        for (int r = 0; r < a.cursor.getCount(); r++) {
            a.cursor.moveToPosition(r);
            if (a.cursor.getLong(0) == id) return r;
        }
        return -1;
    }

    /**
     * Mimics a long-press followed by a pick: the row's context menu is built on a throwaway menu
     * first, then the action is chosen.
     */
    private void contextAction(PlaylistBrowserActivity a, long id, int action) {
        a.createContextMenuItems(new org.robolectric.fakes.RoboMenu(a), 0, rowOf(a, id), id);
        a.onContextItemSelected2(action);
    }

    @Test
    public void songsTabListsEveryTrackInTheChosenSort() throws Exception {
        // tab(2, 0) opens the songs tab. All 12 sample tracks are listed both before and after the
        // sort, so sorting reorders rows without filtering any out.
        TrackBrowserActivity a = open(TrackBrowserActivity.class, tab(2, 0));
        assertEquals(12, rows(a));
        // Menu item 33 opens the choice dialog that the next line picks up.
        shadowOf(a).clickMenuItem(33);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(4); // duration
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // ascending
        settle(a);
        assertEquals(12, rows(a));
        // Ascending duration puts the shortest tracks first, so the first three titles pin down
        // the new order.
        assertEquals(Arrays.asList("Wire Walker", "voice memo 01", "Aurora"), titles(a).subList(0, 3));
    }

    @Test
    public void playlistIsRenamedReorderedAndPlayed() throws Exception {
        long mix = playlist("Mix", "Rust", "Aurora", "Late Train");
        playlist("Night", "Neon Steps");
        PlaylistBrowserActivity a = open(PlaylistBrowserActivity.class, tab(3, 0));
        // Action 106 on Mix's row starts the rename dialog for a result, and that dialog is then
        // built from the same intent.
        contextAction(a, mix, 106);
        Intent rename = shadowOf(a).getNextStartedActivityForResult().intent;
        RenamePlaylistDialog d = Robolectric.buildActivity(RenamePlaylistDialog.class, rename).setup().get();
        EditText name = d.findViewById(R.id.playlist);
        Button ok = d.findViewById(R.id.create);
        name.setText("Night"); // a name another playlist has
        // OK stays disabled while the typed name equals another playlist's name.
        assertFalse(ok.isEnabled());
        name.setText("Road Mix");
        ok.performClick();
        assertTrue(d.isFinishing());
        // Once accepted, the dialog finishes and the MediaStore row carries the new name. The id
        // is unchanged, so mix still finds the playlist.
        assertEquals("Road Mix", MediaActions.getPlaylistName(app, mix));

        TrackBrowserActivity tracks = tracksOf(String.valueOf(mix));
        assertEquals(Arrays.asList("Rust", "Aurora", "Late Train"), titles(tracks));
        // Dropping row 0 at position 2 takes Rust out of [Rust, Aurora, Late Train] and reinserts
        // it at index 2, giving [Aurora, Late Train, Rust]. Both the stored playlist and the open
        // list must show that order.
        tracks.dragListener.drop(0, 2);
        settle(tracks);
        assertEquals(Arrays.asList("Aurora", "Late Train", "Rust"), members(mix));
        assertEquals(Arrays.asList("Aurora", "Late Train", "Rust"), titles(tracks));

        a.toggleMultiSelectMode(); // check the list and tap "play" on the multi-select toolbar
        // With multi-select on, this click marks Mix's row. Play then queues its tracks in the
        // reordered stored order.
        list(a).performItemClick(null, rowOf(a, mix), mix);
        a.findViewById(R.id.idMultiSelect2_play).performClick();
        settle(a);
        assertEquals(Arrays.asList("Aurora", "Late Train", "Rust"), queueNames());
    }

    @Test
    public void playlistIsExportedToM3uAndImportedBack() throws Exception {
        long mix = playlist("Mix", "Rust", "Aurora", "Late Train");
        TrackBrowserActivity a = tracksOf(String.valueOf(mix));
        // exportPlaylist starts a save dialog for a result, and its intent carries the target
        // folder in the dir extra. The test answers in the dialog's place by adding the chosen
        // file name and calling onActivityResult with request code 87.
        a.exportPlaylist(mix, "Mix");
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        File m3u = new File(save.getStringExtra("dir"), "Mix.m3u");
        a.onActivityResult(87, Activity.RESULT_OK, new Intent(save).putExtra("filename", m3u.getPath()));
        settle(a);
        assertTrue(m3u.exists());

        // The import goes into an empty playlist, so every member afterwards comes from the M3U
        // file.
        long back = playlist("Back");
        TrackBrowserActivity b = tracksOf(String.valueOf(back));
        // Request code 88 with the file's Uri as data reads the M3U back in. The tracks keep the
        // file's order, and the open list refreshes to three rows.
        b.onActivityResult(88, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(m3u)));
        settle(b);
        assertEquals(Arrays.asList("Rust", "Aurora", "Late Train"), members(back));
        assertEquals(3, rows(b));
    }

    @Test
    public void exportAfterTheSaveDialogIsTurnedWritesIntoTheMusicFolder() throws Exception {
        long mix = playlist("Mix", "Rust", "Aurora");
        TrackBrowserActivity a = tracksOf(String.valueOf(mix));
        a.exportPlaylist(mix, "Mix");
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<com.selneria.jetaudio.dialog.SaveFileDialog> dialog =
                Robolectric.buildActivity(com.selneria.jetaudio.dialog.SaveFileDialog.class, save).setup();
        // Recreation rebuilds the dialog from the same intent, so the folder and file name must
        // survive it for the result below to name the expected path.
        dialog.recreate(); // the phone is turned before the user saves
        dialog.get().findViewById(R.id.create).performClick();
        Intent result = shadowOf(dialog.get()).getResultIntent();
        File m3u = new File(save.getStringExtra("dir"), "Mix.m3u");
        // The dialog's reply holds the absolute path of dir plus Mix.m3u. That reply is then
        // handed to the activity as its save result.
        assertEquals(m3u.getAbsolutePath(), result.getStringExtra("filename"));
        a.onActivityResult(87, Activity.RESULT_OK, result);
        settle(a);
        assertTrue(m3u.exists());
    }

    @Test
    public void playlistsAreBackedUpAndRestored() throws Exception {
        long mix = playlist("Mix", "Rust", "Aurora");
        // Backs up the playlists before the MediaStore row is deleted, so only the backup can
        // bring Mix back.
        new JBackupAlarmReceiver().backupPlaylists(app);
        app.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id=?",
                new String[] {String.valueOf(mix)});
        // findPlaylistId returns -1 for a name with no playlist, which shows the delete took
        // effect.
        assertEquals(-1, MediaActions.findPlaylistId(app, "Mix"));
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // The restore runs with a plain activity as context and reports true. The restored
        // playlist's id comes from the MediaStore again, so it is found by name rather than by the
        // old id.
        assertTrue(PlaylistUtils.restoreBackup(settings, 0));
        settle(settings);
        assertEquals(Arrays.asList("Rust", "Aurora"), members(MediaActions.findPlaylistId(app, "Mix")));
    }

    @Test
    public void autoPlaylistsFillAsTracksAreAddedAndPlayed() throws Exception {
        // Every sample track counts as recently added, so this list holds all 12.
        assertEquals(12, rows(tracksOf("recentlyadded")));
        ArrayList<MediaItem> two = new ArrayList<>();
        two.add(new MediaItem(trackId("Rust")));
        two.add(new MediaItem(trackId("Aurora")));
        // Rust is opened once and Aurora twice, and these counts set the most-played order checked
        // below.
        service.open(two, 0);
        service.open(two, 1);
        service.open(two, 1);
        List<String> played = titles(tracksOf("recentlyplayed")); // all played within one second
        // Plays within the same second leave the recently-played order undetermined, so the titles
        // are sorted before comparing.
        java.util.Collections.sort(played);
        assertEquals(Arrays.asList("Aurora", "Rust"), played);
        // Aurora, with two plays, comes before Rust with one.
        assertEquals(Arrays.asList("Aurora", "Rust"), titles(tracksOf("mostplayed")));
    }

    @Test
    public void recentlyPlayedKeepsToTheWeeksPicked() throws Exception {
        ArrayList<MediaItem> two = new ArrayList<>();
        two.add(new MediaItem(trackId("Rust")));
        two.add(new MediaItem(trackId("Aurora")));
        service.open(two, 0);
        service.open(two, 1);
        android.content.ContentValues old = new android.content.ContentValues(); // Aurora was played three weeks ago
        // The test writes play_time in seconds. 21 days is 21 * 24 * 3600 = 1,814,400 s back from
        // now, outside a two-week window of 1,209,600 s but inside four weeks.
        old.put("play_time", System.currentTimeMillis() / 1000 - 21 * 24 * 3600);
        app.getContentResolver().update(com.selneria.jetaudio.media_library.JMediaContentProvider.contentUri, old,
                "media_id=?", new String[] {String.valueOf(trackId("Aurora"))});
        List<String> played = titles(tracksOf("recentlyplayed")); // 2 weeks unless the user picks others
        assertEquals(Arrays.asList("Rust"), played);
        // the playlists tab's "weeks" item (107) opens the picker for the list; the user picks 4 weeks
        com.selneria.jetaudio.dialog.WeekSelectorDialog picker = Robolectric.buildActivity(
                com.selneria.jetaudio.dialog.WeekSelectorDialog.class,
                new Intent(app, com.selneria.jetaudio.dialog.WeekSelectorDialog.class).putExtra("playlist_id", -10L)).setup().get();
        // Wheel position 3 is the four-week choice. Set stores it, and the next open of
        // recentlyplayed applies it.
        picker.weekWheel.setSelectedItemPosition(3, false);
        picker.findViewById(R.id.set).performClick();
        played = titles(tracksOf("recentlyplayed"));
        java.util.Collections.sort(played);
        // With 28 days allowed, Aurora's 21-day-old play counts again.
        assertEquals(Arrays.asList("Aurora", "Rust"), played);
    }

    @Test
    public void nowPlayingRowDraggedByItsGripLandsWhereItsCopyIs() throws Exception {
        ArrayList<MediaItem> three = new ArrayList<>();
        for (String t : new String[] {"Rust", "Aurora", "Late Train"}) three.add(new MediaItem(trackId(t)));
        open(TrackBrowserActivity.class, tab(2, 0));
        // The songs tab is opened first so the screens are bound to the service before the queue
        // is set.
        service.open(three, 0);
        // the player's "now playing" list, whose rows are dragged by their grip
        TrackBrowserActivity a = open(TrackBrowserActivity.class, new Intent(Intent.ACTION_EDIT).putExtra("playlist", "nowplaying"));
        android.widget.ListView list = (android.widget.ListView) list(a);
        // Child indices count only views on screen, so the header count minus the first visible
        // position gives the child holding the first track, Rust.
        View rust = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        // grabbed near the row's top, dragged down until its copy covers most of the next row
        int y = rust.getTop() + 2;
        // The drop point is 90% of a row below the grab point. For a 100-pixel row grabbed at top
        // + 2, the finger ends at top + 92, so the dragged copy covers mostly Aurora's row and
        // Rust lands in that slot.
        int to = y + rust.getHeight() * 9 / 10;
        long t = android.os.SystemClock.uptimeMillis();
        // Down, move and up share the down time t and are 100 ms apart, so they form one gesture.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 2, to, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 2, to, 0));
        settle(a);
        // Only the first two tracks swap, so the drop follows where the copy sits.
        assertEquals(Arrays.asList("Aurora", "Rust", "Late Train"), queueNames());
    }

    @Test
    public void nowPlayingListShowsTheQueueAndEditsReachTheService() throws Exception {
        ArrayList<MediaItem> three = new ArrayList<>();
        for (String t : new String[] {"Rust", "Aurora", "Late Train"}) three.add(new MediaItem(trackId(t)));
        open(TrackBrowserActivity.class, tab(2, 0)); // the app is running: its screens have the service
        service.open(three, 0);
        TrackBrowserActivity a = tracksOf("nowplaying");
        // The now-playing list mirrors the queue in order.
        assertEquals(Arrays.asList("Rust", "Aurora", "Late Train"), titles(a));
        a.dragListener.drop(0, 2);
        settle(a);
        // Moving row 0 to position 2 reorders the service's queue itself.
        assertEquals(Arrays.asList("Aurora", "Late Train", "Rust"), queueNames());
        // The playing track, Rust at index 0, moved with the drag, so the queue position follows
        // it to 2.
        assertEquals(2, service.getQueuePosition());
        long keep = playlist("Keep");
        assertTrue(shadowOf(a).clickMenuItem(85)); // save as playlist: Keep
        // Picking item 1 saves the queue into Keep, which starts empty, so its members equal the
        // queue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("Aurora", "Late Train", "Rust"), members(keep));
    }

    @Test
    public void playlistShortcutPlaysThePlaylist() throws Exception {
        long mix = playlist("Mix", "Rust", "Aurora");
        // A VIEW intent carrying a playlist id queues that playlist and starts playback.
        Robolectric.buildActivity(MusicBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("playlist", String.valueOf(mix))).setup();
        // A separate activity is settled so the shortcut's pending work finishes before the
        // checks.
        settle(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Arrays.asList("Rust", "Aurora"), queueNames());
        assertTrue(service.isPlaying());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Stores tab 1 as the last active tab, which the failed shortcut below falls back to.
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putInt("active_tab_v2", 1).commit();
        Activity start = Robolectric.buildActivity(MusicBrowserActivity.class, // a shortcut to a deleted playlist
                new Intent(Intent.ACTION_VIEW).putExtra("playlist", String.valueOf(mix + 100))).setup().get();
        settle(start);
        // An id with no playlist makes the launcher finish and open the saved tab instead. The
        // queue from the first shortcut stays as it was.
        assertTrue(start.isFinishing());
        assertTrue(follow() instanceof AlbumBrowserActivity); // the saved tab
        assertEquals(Arrays.asList("Rust", "Aurora"), queueNames());
    }
    @Test
    public void menusActOnWhatTheyShow() throws Exception {
        long keep = playlist("Keep", "Aurora");
        ArrayList<MediaItem> one = MediaActions.tracksFromCursor(app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title=?", new String[] {"Rust"}, null));
        PlaylistBrowserActivity a = open(PlaylistBrowserActivity.class, tab(3, 0));
        service.open(one, 0);
        // A row's context menu is built first, so the checks below show that the now-playing bar's
        // menu does not act on that row.
        a.createContextMenuItems(new org.robolectric.fakes.RoboMenu(a), 0, rowOf(a, keep), keep); // a row's menu, then
        assertTrue(a.findViewById(R.id.nowplaying).performLongClick()); // the now-playing bar's menu: delete
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The delete confirmation names the playing file's path and Keep still exists, so item 3
        // acted on the playing track.
        assertEquals(service.getFilePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(keep, MediaActions.findPlaylistId(app, "Keep")); // not the playlist
        View row = list(a).getAdapter().getView(rowOf(a, keep), null, list(a)); // Keep's swipe button: play
        row.findViewById(R.id.swipe_play).performClick();
        settle(a);
        assertEquals(Arrays.asList("Aurora"), queueNames());
        a.toggleMultiSelectMode(); // every list checked, their tracks shared
        a.findViewById(R.id.idMultiSelect2_selectAll).performClick();
        // Select-all checks one id per cursor row.
        assertEquals(a.cursor.getCount(), a.adapter.getCheckedIds().length);
        a.findViewById(R.id.idMultiSelect2_share).performClick();
        settle(a);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        TrackBrowserActivity t = open(TrackBrowserActivity.class, tab(2, 0)); // songs: select all, share
        t.toggleMultiSelectMode();
        t.findViewById(R.id.idMultiSelect2_selectAll).performClick();
        assertEquals(12, t.trackAdapter.getSelectedCount());
        // The share id is delivered through onMenuItemClick, as a toolbar tap would deliver it.
        t.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.idMultiSelect2_share));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One stream per selected track, so 12.
        assertEquals(12, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** A playlist's Play/Shuffle header row: a long-press, Alt+Up and Forward-Delete act on the selected song. */
    @Test
    public void playlistRowsUnderThePlayHeaderActOnThemselves() throws Exception {
        long mix = playlist("Mix", "Rust", "First Snow", "Aurora", "Late Train");
        TrackBrowserActivity a = tracksOf(String.valueOf(mix));
        android.widget.AbsListView grid = list(a);
        grid.requestFocus();
        // The song index goes through position(a, ...) because the list's positions include the
        // Play/Shuffle header row.
        grid.setSelection(position(a, 1)); // First Snow, selected by the keys
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The menu opens for the selected song and its title names First Snow, not the header.
        assertTrue(grid.showContextMenuForChild(grid.getSelectedView())); // long-press
        assertEquals("First Snow / Anna Vale", shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle());
        // Alt+Up moves the selected song up one place: First Snow goes from index 1 to 0.
        a.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_DPAD_UP, 0, android.view.KeyEvent.META_ALT_ON));
        settle(a);
        assertEquals(Arrays.asList("First Snow", "Rust", "Aurora", "Late Train"), members(mix));
        grid.setSelection(position(a, 2)); // Aurora
        // Forward-Delete removes the selected song, Aurora at index 2, from the playlist.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_FORWARD_DEL));
        settle(a);
        assertEquals(Arrays.asList("First Snow", "Rust", "Late Train"), members(mix));
    }
}
