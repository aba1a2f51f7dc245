/*
 * Drives the library browser screens over the sample library that LibraryTestBase installs, then
 * checks row counts, dialog items, the bound service's queue, media store rows and files, and
 * dialog visibility. The tests click rows, menus, dialogs, tab buttons and multi-select toolbars
 * to do this. Each test starts a screen with open(cls, tab(index, mode)) or builds the activity
 * the previous screen started with follow(). After every action it calls settle, so that
 * background loads and posted work finish before the next assertion. The click helper turns an
 * item index into an adapter position that skips null header cells, so the row numbers used in the
 * tests count only item rows.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;

import java.io.File;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudioplut.R;
import host.MediaStoreStandIn;
import java.util.ArrayList;
import java.util.List;

/** The library tabs on the sample library (4 artists + the untagged file, 5 albums + its folder, 3 genres). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest extends LibraryTestBase {

    /**
     * The row view is built fresh from the adapter with no convertView, and performItemClick then
     * reaches the list's item click listener with that position and its id, as a tap would.
     */
    private static void click(Activity a, int position) {
        AbsListView l = list(a);
        position = position(a, position);
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
    }

    /**
     * The Albums screen is tab index 1 in Activity_Base.tabIds with browse mode 0. It is settled
     * before it is returned, so callers can read its rows at once.
     */
    private AlbumBrowserActivity albums() throws Exception {
        return open(AlbumBrowserActivity.class, tab(1, 0));
    }

    @Test
    public void eachTabShowsItsRows() throws Exception {
        // MusicBrowserActivity is used only to launch a tab; follow() then builds the screen it
        // started, which must be the artists browser.
        Robolectric.buildActivity(MusicBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Activity artists = follow();
        assertTrue(artists instanceof ArtistBrowserActivity);
        assertEquals(5, rows(artists));
        // The array is indexed by tab number, and only entries 1, 4, 6 and 7 are read by the loop.
        // For example, tab 1 must show 6 item rows.
        int[] expected = {-1, 6, -1, -1, 3, -1, 4, 1};
        Activity current = artists;
        for (int i : new int[] {1, 4, 6, 7}) {
            current.findViewById(Activity_Base.tabIds[i]).performClick(); // the tab bar
            current = follow();
            assertEquals("tab " + i, expected[i], rows(current));
            // The info2 text must begin with the same count in brackets followed by a space, for
            // example "[6 " on tab 1.
            assertTrue(((TextView) current.findViewById(R.id.info2)).getText().toString().startsWith("[" + expected[i] + " "));
        }
        // The network tab button leads to a different browser class, which follow() must build.
        current.findViewById(R.id.networktab).performClick();
        assertTrue(follow() instanceof com.selneria.jetaudio.networkBrowser.JNetworkBrowserActivity);
    }

    @Test
    public void artistOpensItsAlbumsAndAnAlbumItsTracks() throws Exception {
        ArtistBrowserActivity artists = open(ArtistBrowserActivity.class, tab(0, 0));
        click(artists, 1); // Anna Vale: her two albums, or their tracks ...
        ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the artist's dialog is "Show albums", as artistAndGenreChoicesOpenWhatTheySay
        // asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity albums = follow();
        assertTrue(albums instanceof AlbumBrowserActivity);
        assertEquals(2, rows(albums));
        // above them, the large header names the artist
        TextView name = (TextView) ((AlbumBrowserActivity) albums).getAlbumHeaderView(2).findViewById(R.id.albuminfo_line1);
        assertEquals("Anna Vale", name.getText().toString());
        click(albums, 0); // Northern Lights
        Activity tracks = follow();
        assertTrue(tracks instanceof AlbumTracksBrowserActivity);
        assertEquals(3, rows(tracks));
    }

    /** Files tagged as a compilation of two discs: the compilation tab shows the album, its tracks both disc headings in order. */
    @Test
    public void compilationAndItsDiscs() throws Exception {
        // The same sample WAV is copied three times and retagged with jaudiotagger. All copies get
        // the same album and compilation flag, while the artist, track and disc differ, so only
        // the tags set the order.
        File dir = java.nio.file.Files.createTempDirectory("discs").toFile();
        // Each row holds the artist, track number, disc number and title, and the title also names
        // the file.
        String[][] tags = {{"Ola Brisk", "1", "1", "Hallway"}, {"Pim Vos", "2", "1", "Stairwell"}, {"Ola Brisk", "1", "2", "Attic"}};
        for (String[] t : tags) {
            File f = new File(dir, t[3] + ".wav");
            java.nio.file.Files.copy(new File(samples, "voice memo 01.wav").toPath(), f.toPath());
            AudioFile af = AudioFileIO.read(f);
            Tag tag = af.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.ARTIST, t[0]);
            tag.setField(FieldKey.ALBUM, "Summer Mix");
            tag.setField(FieldKey.TRACK, t[1]);
            tag.setField(FieldKey.DISC_NO, t[2]);
            tag.setField(FieldKey.TITLE, t[3]);
            tag.setField(FieldKey.IS_COMPILATION, "1");
            af.commit();
        }
        // The store is installed again over the temporary folder, so these three copies form the
        // library this test browses.
        store = MediaStoreStandIn.install(app, dir);
        // Tab 8 in browse mode 1 must show exactly one item row, the shared album.
        Activity compilations = open(AlbumBrowserActivity.class, tab(8, 1));
        assertEquals(1, rows(compilations));
        click(compilations, 0);
        List<String> shown = new ArrayList<>();
        for (AlbumTracksBrowserActivity.BrowserItem item : ((AlbumTracksBrowserActivity) follow()).items) {
            // Each browser item becomes a label: "disc N" for a disc heading, the title for a
            // track, or "album" for an item with neither.
            shown.add(item.disc != null ? "disc " + item.disc.discNumber : item.track != null ? item.track.title : "album");
        }
        // Hallway and Stairwell are disc 1, tracks 1 and 2, by different artists, and Attic is
        // disc 2. The album heading comes first and each disc heading comes before its tracks.
        assertEquals(Arrays.asList("album", "disc 1", "Hallway", "Stairwell", "disc 2", "Attic"), shown);
    }

    /** The artist and genre choices are labelled as what they open. */
    @Test
    public void artistAndGenreChoicesOpenWhatTheySay() throws Exception {
        ArtistBrowserActivity artists = open(ArtistBrowserActivity.class, tab(0, 0));
        click(artists, 1); // Anna Vale
        // Artist rows offer three choices, while genre rows offer two, so "Show songs" is item 2
        // here and item 1 for a genre.
        assertEquals(Arrays.asList("Show albums", "Show albums and songs", "Show songs"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(follow() instanceof AlbumTracksBrowserActivity);
        // The same artists screen is clicked again, and the next dialog is read fresh after the
        // click.
        click(artists, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Activity songs = follow();
        assertTrue(songs instanceof TrackBrowserActivity);
        // "Show songs" lists five rows for the artist.
        assertEquals(5, rows(songs));
        ArtistBrowserActivity genres = open(ArtistBrowserActivity.class, tab(4, 1));
        click(genres, 0);
        assertEquals(Arrays.asList("Show albums", "Show songs"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(follow() instanceof TrackBrowserActivity);
    }

    @Test
    public void playPlayNextAddAndShuffleReachTheService() throws Exception {
        AlbumBrowserActivity a = albums();
        a.handleContextAction(5, 3); // play Northern Lights
        settle(a);
        assertEquals(Arrays.asList("First Snow", "Glass Harbour", "Aurora"), queueNames());
        // The queue is replaced and playback starts at position 0.
        assertEquals(0, service.getQueuePosition());
        a.handleContextAction(58, 1); // play Driftwood next
        settle(a);
        // Play next puts Driftwood right after the current track, and add puts Paper Boats's
        // tracks at the end. That gives the six-title order asserted next.
        a.handleContextAction(28, 4); // add Paper Boats to now playing
        settle(a);
        assertEquals(Arrays.asList("First Snow", "Driftwood", "Glass Harbour", "Aurora", "Paper Boats", "Low Tide"),
                queueNames());
        shadowOf(a).clickMenuItem(60); // shuffle all, replacing the queue
        // Item 1 of the dialog that menu 60 raises is chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle(a);
        // All 12 tracks of the sample library are queued.
        assertEquals(12, queue().size());
        // Either shuffle mode is on, or the queue does not begin with Brass & Wire's three tracks
        // in album order.
        assertTrue(service.getShuffleMode() != 0 || !queueNames().subList(0, 3).equals(
                Arrays.asList("Engine Room", "Rust", "Wire Walker")));
        // the browser's swipe play action "Play now" chooses without asking
        MediaActions.getPreferences(app).edit().putString("browser_swipe_play_action", "2").commit();
        // The latest dialog is kept, so that the identity check below proves the play action
        // raised no new dialog.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        a.handleContextAction(5, 3);
        settle(a);
        assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("First Snow", "Glass Harbour", "Aurora"), queueNames());
    }

    /**
     * Reads one named column from each item row's cursor, using r directly as the adapter
     * position. The list must therefore have no null header cells before its rows, or the Cursor
     * read fails.
     */
    private static List<String> column(Activity a, String name) {
        ArrayList<String> values = new ArrayList<>();
        for (int r = 0; r < rows(a); r++) {
            Cursor c = (Cursor) list(a).getAdapter().getItem(r);
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    @Test
    public void sortModesReorderTheAlbums() throws Exception {
        AlbumBrowserActivity a = albums();
        // In the default order, Brass & Wire comes first.
        assertEquals("Brass & Wire", column(a, "album").get(0));
        // Menu item 33 opens the dialog that is read on the next line.
        shadowOf(a).clickMenuItem(33);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(3); // year
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // descending
        settle(a);
        // Only the first five rows are compared after the descending year sort.
        assertEquals(Arrays.asList("Paper Boats", "Night Market", "Northern Lights", "Driftwood", "Brass & Wire"),
                column(a, "album").subList(0, 5));
    }

    @Test
    public void multiSelectActsOnTheCheckedRows() throws Exception {
        AlbumBrowserActivity a = albums();
        // Both values are read before multi-select starts. The toolbar must then have a non-zero
        // height, and the list's top padding must grow by exactly that height.
        int top = list(a).getPaddingTop(), bar = a.findViewById(R.id.multiselect_toolbar2).getHeight();
        a.toggleMultiSelectMode();
        assertTrue(bar > 0 && list(a).getPaddingTop() == top + bar); // the rows start below the toolbar
        click(a, 0); // Brass & Wire
        click(a, 2); // Night Market
        // The toolbar's play button queues the checked albums in list order: Brass & Wire's three
        // tracks, then Night Market's two.
        a.findViewById(R.id.idMultiSelect2_play).performClick();
        settle(a);
        assertEquals(Arrays.asList("Engine Room", "Rust", "Wire Walker", "Neon Steps", "Late Train"), queueNames());
        a.toggleMultiSelectMode();
        // Leaving the mode gives back the padding measured before.
        assertEquals(top, list(a).getPaddingTop());
    }

    /** Play all from the menu in multi-select mode leaves the user's checks as they were. */
    @Test
    public void playAllKeepsTheCheckedAlbums() throws Exception {
        AlbumBrowserActivity a = albums();
        a.toggleMultiSelectMode();
        click(a, 0); // Brass & Wire
        click(a, 2); // Night Market
        shadowOf(a).clickMenuItem(61); // play all
        settle(a);
        // Play all replaces the queue with all 12 tracks.
        assertEquals(12, queue().size());
        // The toolbar's add button still acts on the two albums checked before play all. Their
        // five tracks follow at queue positions 12 and on.
        a.findViewById(R.id.idMultiSelect2_addToNowPlaying).performClick();
        settle(a);
        assertEquals(Arrays.asList("Engine Room", "Rust", "Wire Walker", "Neon Steps", "Late Train"),
                queueNames().subList(12, queueNames().size()));
    }

    /** A media store change while an album's tracks still load leaves no spinner on screen. */
    @Test
    public void aChangeDuringTheFirstLoadLeavesNoSpinner() throws Exception {
        click(albums(), 0); // Brass & Wire
        // The intent the row click started is taken by hand instead of through follow(), so the
        // activity is built only after the AsyncTask executor is swapped.
        Intent open = shadowOf(app).getNextStartedActivity();
        List<Runnable> held = new ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add); // the first load is still running
        AlbumTracksBrowserActivity a = Robolectric.buildActivity(AlbumTracksBrowserActivity.class, open).setup().get();
        // The content refresh arrives while the first load's task is still held in the list.
        a.onContentRefresh();
        // Only now do the held tasks run, in the order they were handed over.
        for (Runnable r : held) r.run();
        settle(a);
        assertEquals(3, rows(a));
        android.app.Dialog hud = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Either no dialog was ever made or the latest one is hidden, and both count as no
        // spinner.
        assertTrue(hud == null || !hud.isShowing());
    }

    @Test
    public void deletingATrackAfterItsConfirmationRemovesItFromStoreAndList() throws Exception {
        AlbumBrowserActivity albums = albums();
        click(albums, 1); // Driftwood
        AlbumTracksBrowserActivity a = (AlbumTracksBrowserActivity) follow();
        // The Driftwood album screen shows a single track row.
        assertEquals(1, rows(a));
        int track = 0;
        while (a.items.get(track).track == null) track++;
        // The context action raises the confirmation dialog that is read below.
        a.runContextAction(10, track);
        File file = new File(samples, "Quiet Harbor/Driftwood/01 Driftwood.wav");
        // The file's bytes are kept so it can be written back after the delete. samples is a
        // static folder made once and shared by every test in the class.
        byte[] keep = java.nio.file.Files.readAllBytes(file.toPath());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text fills %t with the title and %a with Quiet Harbor, the folder above the
        // album in the file's path.
        assertEquals(a.getString(R.string.delete_confirm_song2).replace("%t", "Driftwood").replace("%a", "Quiet Harbor"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
        assertTrue(!file.exists());
        // The file is written back before the store check, so later tests find the sample library
        // whole.
        java.nio.file.Files.write(file.toPath(), keep);
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.TITLE + "=?", new String[] {"Driftwood"}, null);
        // No media store row with the title Driftwood remains.
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(0, rows(a));
        // The toast is the quantity string for one deleted track.
        assertEquals(app.getResources().getQuantityString(R.plurals.NNNtracksdeleted, 1, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToANewPlaylistAndItsEmptyName() throws Exception {
        AlbumBrowserActivity a = albums();
        a.handleContextAction(1, 2); // Night Market -> add to playlist
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // new playlist
        // The new-playlist screen is started for a result, and the test builds it from that intent
        // itself.
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        CreatePlaylistDialog d = Robolectric.buildActivity(CreatePlaylistDialog.class, create).setup().get();
        EditText name = d.findViewById(R.id.playlist);
        Button ok = d.findViewById(R.id.create);
        name.setText("  ");
        // A name of only spaces disables the create button, and calling create() directly also
        // leaves the screen open.
        assertTrue(!ok.isEnabled());
        d.create();
        assertTrue(!d.isFinishing());
        name.setText("Night");
        ok.performClick();
        assertTrue(d.isFinishing());
        // The finished screen's result is handed back to the albums screen by hand, because
        // separately built activities do not pass results to each other.
        shadowOf(a).receiveResult(create, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        settle(a);
        long id = MediaActions.findPlaylistId(a, "Night");
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                null, null, null, "play_order");
        // The playlist holds Night Market's two tracks.
        assertEquals(2, c.getCount());
        c.close();
    }
    @Test
    public void partyShuffleAndGenreShareAct() throws Exception {
        AlbumBrowserActivity a = albums();
        shadowOf(a).clickMenuItem(8); // party shuffle
        assertTrue(service.getShuffleMode() != 0);
        // The same menu item turns party shuffle off again, so it toggles.
        shadowOf(a).clickMenuItem(8);
        assertEquals(0, service.getShuffleMode());

        GenreBrowserActivity g = open(GenreBrowserActivity.class, tab(6, 0));
        g.toggleMultiSelectMode();
        click(g, 0);
        // Share is reached through onMenuItemClick with a RoboMenuItem that carries the toolbar
        // button's id.
        g.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.idMultiSelect2_share));
        settle(g);
        // The started activity carries the real send intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() > 0);
    }

    /** Genres left within two seconds of a root music folder change: its delayed refresh does not run on the closed screen. */
    @Test
    public void genresClosedRightAfterARootFolderChange() throws Exception {
        org.robolectric.android.controller.ActivityController<GenreBrowserActivity> g =
                Robolectric.buildActivity(GenreBrowserActivity.class, tab(6, 0).setClass(app, GenreBrowserActivity.class)).setup();
        settle(g.get());
        // The settings-change broadcast with command root_music_folder is sent while the genres
        // screen is resumed.
        unnamed.Logger.sendBroadcast(app, new Intent("com.selneria.jetaudioplut.settingsChange").putExtra("command", "root_music_folder"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen is torn down before the delay runs out. The test passes if the 3 s of idling
        // afterwards throws nothing.
        g.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }
    @Test
    public void afterTheNowPlayingMenuARowButtonActsOnItsRow() throws Exception {
        AlbumBrowserActivity a = albums();
        a.handleContextAction(5, 3); // play Northern Lights
        settle(a);
        assertTrue(a.findViewById(R.id.nowplaying).performLongClick()); // the now-playing bar's menu, left unused
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        settle(a);
        a.handleContextAction(10, 2); // a row's swipe button: delete Night Market
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message names Night Market, the row the action was given, and not the track that was
        // playing when the now-playing menu opened.
        assertTrue(message, message.contains("Night Market"));
    }
    @Test
    public void onlyButtonsThatActAreShown() throws Exception {
        GenreBrowserActivity g = open(GenreBrowserActivity.class, tab(6, 0)); // genres have no sort, rows no "remove"
        assertEquals(android.view.View.GONE, g.findViewById(R.id.do_sort).getVisibility());
        g.toggleMultiSelectMode();
        assertEquals(android.view.View.GONE, g.findViewById(R.id.idMultiSelect2_remove).getVisibility());
        assertEquals(android.view.View.GONE, g.findViewById(R.id.idMultiSelect2_download).getVisibility());
        // position() skips possible header cells of the genre grid, while the songs list below
        // uses row 0 directly.
        android.view.View row = list(g).getAdapter().getView(position(g, 0), null, list(g));
        assertEquals(android.view.View.GONE, row.findViewById(R.id.swipe_remove).getVisibility());
        assertEquals(android.view.View.GONE, row.findViewById(R.id.swipe_move_top).getVisibility());
        for (int id : new int[] {R.id.swipe_copy, R.id.swipe_download, R.id.swipe_rename}) {
            assertEquals(android.view.View.GONE, row.findViewById(id).getVisibility());
        }
        TrackBrowserActivity t = open(TrackBrowserActivity.class, tab(2, 0)); // a local song: copy, no download
        row = list(t).getAdapter().getView(0, null, list(t));
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.swipe_copy).getVisibility());
        assertEquals(android.view.View.GONE, row.findViewById(R.id.swipe_download).getVisibility());
        AlbumBrowserActivity a = albums();
        // On the albums screen the sort button is visible and opens a dialog when clicked.
        a.findViewById(R.id.do_sort).performClick();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.do_sort).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Find in list (Albums, a song playing) scrolls to its hit, so that finding again moves on to the next one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void findInListMovesOnToTheNextHit() throws Exception {
        AlbumBrowserActivity a = albums();
        a.handleContextAction(5, 0); // play Brass & Wire
        settle(a);
        // "anna" is searched twice in a row. The first search must land on Northern Lights and the
        // second on Paper Boats, so each search starts past the previous hit.
        for (String album : new String[] {"Northern Lights", "Paper Boats"}) {
            shadowOf(a).clickMenuItem(63);
            AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(find).getView()).setText("anna");
            find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(a);
            // findPosition indexes the same rows that column() reads, and the hit must also be
            // scrolled into view.
            assertEquals(album, column(a, "album").get(a.findPosition));
            assertTrue(list(a).getLastVisiblePosition() >= a.findPosition);
        }
    }

    /** Songs tab, "Go to current song" scrolls the list to the playing song. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void goToCurrentSongScrollsToIt() throws Exception {
        TrackBrowserActivity t = open(TrackBrowserActivity.class, tab(2, 0));
        List<String> titles = column(t, "title");
        for (String title : new String[] {"Wire Walker", "Aurora"}) {
            ArrayList<unnamed.MediaItem> song = new ArrayList<>();
            // titles.indexOf(title) is used as an adapter position, so this relies on the Songs
            // list having no header rows, as column() does.
            Cursor c = (Cursor) list(t).getAdapter().getItem(titles.indexOf(title));
            song.add(new unnamed.MediaItem(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("_data")), title));
            service.open(song, 0);
            settle(t);
            // Menu item 37 must bring the playing song's row between the first and last visible
            // positions.
            shadowOf(t).clickMenuItem(37);
            settle(t);
            int row = titles.indexOf(title);
            assertTrue(title, list(t).getFirstVisiblePosition() <= row && row <= list(t).getLastVisiblePosition());
        }
    }

    /** Album artists tab: a second letter typed into the search replaces the running load, and no progress overlay stays. */
    @Test
    public void searchTypedQuicklyLeavesNoProgressOverlay() throws Exception {
        ArtistBrowserActivity a = open(ArtistBrowserActivity.class, tab(0, 2));
        a.changeSearchBoxVisibility(true);
        // The second query is set before any settling, while the first load may still be running.
        a.setSearchQuery("A", false);
        a.setSearchQuery("An", false);
        settle(a);
        assertTrue(rows(a) > 0);
        // Every dialog shown during the test must be hidden by the end.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }
}
