/*
 * Drives JFolderBrowserWnd over the sample library written into the Music folder of the first
 * storage root that FileDeleter.getStorageRoots reports. Tests work as a user would: tapping grid
 * rows, long-press menus, dialog buttons and list picks. They check the visible row texts, the
 * service's queue, the files on disk and the library rows. setUp registers the playback service
 * for binding before building the window, then lets its first listing load. settle() follows every
 * action because listings and file jobs finish off the main thread. tearDown clears the static
 * settings service field and destroys the service.
 */
package com.selneria.jetaudio.folderBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.preferences.jetAudioSettingsActivity_v2;
import com.selneria.jetaudioplut.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.FileDeleter;
import unnamed.MediaItem;

/** The folder tab over the sample library in the storage's Music folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {
    private Application app;
    private File music;
    private MediaPlaybackService service;
    private JFolderBrowserWnd wnd;
    private MediaStoreStandIn store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The storage volume as the app finds it (Robolectric's external files dir).
        music = SampleMedia.make(new File(FileDeleter.getStorageRoots(app)[0], "Music"));
        store = MediaStoreStandIn.install(app, music);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        // The window is built only after the service binder is registered, and settled so rows
        // exist before any test reads them.
        wnd = Robolectric.buildActivity(JFolderBrowserWnd.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        // mService is static and outlives the test, so it is cleared before the service is
        // destroyed.
        jetAudioSettingsActivity_v2.mService = null;
        service.onDestroy();
    }

    private void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep and a main-looper idle, about 200 ms of real time, for
        // background work to post its results.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of each grid row as the user sees them. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only the grid's child views are read, so rows() shows what is laid out, not the whole
        // item list.
        for (int i = 0; i < wnd.gridView.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(wnd.gridView.getChildAt(i), sb);
            // Drops the trailing " | " (three characters): "Anna Vale | [2 folders] | " becomes
            // "Anna Vale | [2 folders]". A row with no text gives "".
            rows.add(sb.length() == 0 ? "" : sb.substring(0, sb.length() - 3));
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden view hides its whole subtree. Non-empty TextViews are added in depth-first
        // child order.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private int row(String name) {
        // Returns the first item with exactly this title. The index is also used as the grid
        // position, so items and grid order must match.
        for (int i = 0; i < wnd.items.size(); i++) {
            if (wnd.items.get(i).getTitle().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void tap(String name) throws InterruptedException {
        int pos = row(name);
        shadowOf(wnd.gridView).performItemClick(pos);
        settle();
    }

    /** Long-press menu of a row, then the item with that id (as the user picks it). */
    private void menu(String name, int id) throws InterruptedException {
        int pos = row(name);
        RoboMenu menu = new RoboMenu(wnd);
        // The row position is passed as both position and id. The item with the given id must
        // exist and be enabled before it is selected.
        assertNotNull(wnd.createContextMenuItems(menu, wnd.gridView.getId(), pos, pos));
        MenuItem item = menu.findItem(id);
        assertNotNull("menu item " + id, item);
        assertTrue(item.isEnabled());
        wnd.onContextItemSelected(item);
        settle();
    }

    private AlertDialog dialog() {
        // The latest dialog must still be showing, so a closed dialog is not pressed by mistake.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private void press(int which) throws InterruptedException {
        dialog().getButton(which).performClick();
        settle();
    }

    private List<String> queue() {
        List<String> names = new ArrayList<>();
        // File names in queue order, so order is part of the comparisons.
        for (MediaItem item : MediaPlaybackService.getQueue(app)) {
            names.add(new File(item.getPath()).getName());
        }
        return names;
    }

    private int storeCount(String path) {
        // Counts library rows whose _data equals the path exactly.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {path}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listsFoldersAndFilesWithTheirCounts() throws Exception {
        // The window opens at the Music folder.
        assertEquals(music.getCanonicalPath(), wnd.currentFolder.getCanonicalPath());
        List<String> rows = rows();
        // Row 0 is the parent entry, rows 1 to 4 are the four folders, and row 5 is the only file,
        // six rows in all.
        assertEquals("..", rows.get(0));
        assertEquals("Anna Vale | [2 folders]", rows.get(1));
        assertEquals("The Copper Lines | [1 folders]", rows.get(4));
        // The untagged file: numbered by its place among the files, with its length.
        assertTrue(rows.get(5), rows.get(5).startsWith("WAV | voice memo 01 | "));
        assertTrue(rows.get(5), rows.get(5).endsWith(" | 1 | 0:33"));
        assertEquals(6, rows.size());
        for (int i = 1; i < rows.size(); i++) { // no row's swipe offers the network tab's "shortcut"
            assertEquals(View.GONE, wnd.gridView.getChildAt(i).findViewById(R.id.swipe_create_shortcut).getVisibility());
        }
        // Music's subtitle counts only its own file and that file's length.
        assertEquals("[1 files, 0:33]", String.valueOf(wnd.getSupportActionBar().getSubtitle()));

        tap("Anna Vale");
        assertEquals("[2 folders]", String.valueOf(wnd.getSupportActionBar().getSubtitle()));
        // Anna Vale holds only folders, so its subtitle shows the folder count and each album row
        // shows its file count and total length.
        assertEquals("[.., Northern Lights | [3 files] | 7:24, Paper Boats | [2 files] | 6:02]", rows().toString());

        // Two ".." taps go from Anna Vale up to Music and then to Music's parent.
        tap("..");
        tap("..");
        assertEquals(music.getParentFile().getCanonicalPath(), wnd.currentFolder.getCanonicalPath());
        assertEquals("[1 folders]", String.valueOf(wnd.getSupportActionBar().getSubtitle()));
        // From the parent, the Music row sums its own file and its four sub-folders, with the
        // length of its one file.
        assertEquals("Music | [1 files, 4 folders] | 0:33", rows().get(1));
    }

    @Test
    public void folderPlaysWithOrWithoutItsSubFolders() throws Exception {
        tap("..");
        menu("Music", 28);
        // Music holds one file of its own and eleven in its sub-folders: the user is asked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[voice memo 01.wav]", queue().toString());
        menu("Music", 28);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(13, queue().size());
        assertTrue(queue().contains("01 First Snow.wav"));
    }

    @Test
    public void playAllFromThisStartsAtTheChosenFile() throws Exception {
        tap("Anna Vale");
        tap("Northern Lights");
        // Menu id 61 on the second file queues the whole folder in name order and makes that
        // second file current.
        menu("Glass Harbour", 61);
        assertEquals("[01 First Snow.wav, 02 Glass Harbour.wav, 03 Aurora.wav]", queue().toString());
        assertEquals("02 Glass Harbour.wav", new File(service.getCurrentItem().getPath()).getName());
    }

    @Test
    public void folderCopiesAndTheCopyIsScanned() throws Exception {
        File dest = new File(Environment.getExternalStorageDirectory(), "Copies");
        // Copies must exist before the chooser opens, or it is not listed.
        dest.mkdirs();
        tap("Anna Vale");
        menu("Paper Boats", 105);
        // The folder chooser opens at the external storage directory; the user opens Copies and takes it.
        AlertDialog chooser = dialog();
        int copies = -1;
        for (int i = 0; i < chooser.getListView().getCount(); i++) {
            if ("Copies".equals(chooser.getListView().getItemAtPosition(i))) {
                copies = i;
            }
        }
        shadowOf(chooser.getListView()).performItemClick(copies);
        settle();
        // Confirming takes the opened folder, so the copy lands in Copies/Paper Boats.
        press(DialogInterface.BUTTON_POSITIVE);
        File copy = new File(dest, "Paper Boats/02 Low Tide.wav");
        assertTrue(copy.isFile());
        assertEquals(new File(music, "Anna Vale/Paper Boats/02 Low Tide.wav").length(), copy.length());
        // Robolectric's scanner shadow records each path given to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getAbsolutePath()));
    }

    @Test
    public void fileDeletesAfterItsConfirmation() throws Exception {
        tap("Quiet Harbor");
        row("Driftwood");
        // This opens the Driftwood folder, whose file row is also titled Driftwood; the menu below
        // acts on that file.
        tap("Driftwood");
        File song = new File(music, "Quiet Harbor/Driftwood/01 Driftwood.wav");
        assertEquals(1, storeCount(song.getAbsolutePath()));
        menu("Driftwood", 10);
        // Choosing delete only asks; the file stays until the confirmation.
        assertTrue(song.exists());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(song.exists());
        // Confirming removes both the file and its library row.
        assertEquals(0, storeCount(song.getAbsolutePath()));
    }

    @Test
    public void deletingAnEmptySelectionDoesNothing() throws Exception {
        wnd.findViewById(R.id.multi_select).performClick();
        // Dialogs are reset so that a null latest dialog proves no confirmation was shown for the
        // empty selection.
        ShadowDialog.reset();
        wnd.performAction(R.id.idMultiSelect2_delete);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(6, wnd.items.size());
        assertTrue(new File(music, "voice memo 01.wav").exists());
    }

    private void choose(int item) throws InterruptedException {
        shadowOf(dialog().getListView()).performItemClick(item);
        settle();
    }

    @Test
    public void artworkChooserSetsClearsAndPicksAFolderPicture() throws Exception {
        tap("Anna Vale");
        String path = new File(music, "Anna Vale/Paper Boats").getCanonicalPath();
        // A 64×64 PNG, made with the JVM's own image classes, is written next to Music to serve as
        // the picked picture.
        File png = new File(music.getParentFile(), "cover.png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", png);

        // "Choose photo": the picker's answer becomes the folder's picture.
        menu("Paper Boats", 99);
        // The third choice starts an ACTION_PICK. The file uri returned for it becomes the
        // folder's picture, with the same byte length as the PNG.
        choose(2);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(wnd).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(wnd).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        settle();
        File picture = MediaActions.getAlbumArtFile(wnd, path, "folder_", false);
        assertEquals(png.length(), picture.length());

        // "None": an empty picture, shown as no picture.
        menu("Paper Boats", 99);
        // The second choice stores an empty picture: a custom cover exists, but loading it gives
        // null.
        choose(1);
        assertTrue(MediaActions.hasCustomCover(wnd, path, "folder_"));
        assertNull(MediaActions.loadCustomCover(wnd, path, "folder_"));

        // "Automatic": the folder's own art again.
        menu("Paper Boats", 99);
        // The first choice removes the custom cover altogether.
        choose(0);
        assertFalse(MediaActions.hasCustomCover(wnd, path, "folder_"));
    }

    /** A file copied into Music/New Arrivals, which the library has not scanned; the tab shows that folder. */
    private File newArrival() throws Exception {
        File song = new File(music, "New Arrivals/snowfall.wav");
        song.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(music, "Anna Vale/Northern Lights/01 First Snow.wav").toPath(), song.toPath());
        // Going up and back into Music reloads its listing, so the new folder appears.
        tap("..");
        tap("Music");
        tap("New Arrivals");
        return song;
    }

    @Test
    public void aFolderScanFromTheFolderTabAddsANewFileToTheLibrary() throws Exception {
        File song = newArrival();
        // Not in the library yet: the row shows the file name.
        assertEquals(0, storeCount(song.getAbsolutePath()));
        assertTrue(rows().get(1), rows().get(1).contains("snowfall.wav"));

        // The folder chooser below opens at this saved folder.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("media_scan_folder", music.getAbsolutePath()).commit();
        // The tab's options menu: Settings, its "Scan a folder" (on the misc page), confirmed.
        RoboMenu options = new RoboMenu(wnd);
        wnd.onCreateOptionsMenu(options);
        wnd.onOptionsItemSelected(options.findItem(14));
        // Options item 14 starts the settings screen. The extras open the misc page directly,
        // without headers.
        Intent intent = shadowOf(wnd).getNextStartedActivity()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, jetAudioSettingsActivity_v2.MiscSettingsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        jetAudioSettingsActivity_v2 settings = Robolectric.buildActivity(jetAudioSettingsActivity_v2.class, intent).setup().get();
        jetAudioSettingsActivity_v2.MiscSettingsFragment page =
                (jetAudioSettingsActivity_v2.MiscSettingsFragment) settings.getFragmentManager().getFragments().get(0);
        page.onPreferenceClick(page.findPreference("run_media_scanner_choose_folder"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The chooser opens at the folder scanned last time (Music): the user opens New Arrivals and takes it.
        choose(java.util.Arrays.asList(items()).indexOf("New Arrivals"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The system's scanner adds the file; the folder tab's media store watcher reloads the folder.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        settle();
        assertEquals(1, storeCount(song.getAbsolutePath()));
        // After the scan, the row shows the file's tags and length, not its file name.
        assertEquals("WAV | First Snow | Anna Vale    Northern Lights | 1 | 3:05", rows().get(1));
    }

    @Test
    public void aFileTheLibraryLacksIsSharedAsAUriOtherAppsMayOpen() throws Exception {
        File song = newArrival();
        menu("snowfall.wav", 19); // Share, then "audio file"
        choose(0);
        // The share intent is wrapped as EXTRA_INTENT in the chooser intent that was started.
        Intent send = shadowOf(wnd).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme()); // a file:// uri is refused from Android 7 on
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading the content uri must give the whole file, byte for byte in length.
            assertEquals(song.length(), in.readAllBytes().length);
        }
    }

    private String[] items() {
        // Each entry of the latest dialog's list becomes a string through String.valueOf.
        android.widget.ListAdapter list = dialog().getListView().getAdapter();
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(list.getItem(i));
        }
        return names;
    }
}
