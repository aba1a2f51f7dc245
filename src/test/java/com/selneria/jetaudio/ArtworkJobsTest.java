package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudioplut.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;

import com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd;
import host.ArtworkServices;
import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.AlbumArtLoader;
import unnamed.ImageLoader;
import unnamed.PermissionUtils;

/** Album art: library and online art in the rows, the album-art downloader against the artwork services stand-in, the art chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkJobsTest {
    @ClassRule
    public static TemporaryFolder pictures = new TemporaryFolder();
    /**
     * Started once for the class; its requests list is locked while it is copied and cleared.
     */
    private static ArtworkServices services;

    /**
     * A fresh folder for each test, so files a test adds to the music tree do not carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File music;
    private MediaPlaybackService service;
    private AlbumBrowserActivity albums;

    @BeforeClass
    public static void startServices() throws Exception {
        services = ArtworkServices.install(pictures.newFolder("art"));
    }

    @AfterClass
    public static void stopServices() {
        services.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        music = SampleMedia.make(folder.newFolder("Music"));
        MediaStoreStandIn.install(app, music);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        // Without this mapping, Robolectric's bindService would not hand this service's binder to
        // the activity.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        settle(10);
    }

    /**
     * Copies and then clears the recorded paths under the list's lock. Each call returns only the
     * requests made since the previous call, so calling it before an action discards earlier ones.
     */
    private List<String> takeRequests() {
        synchronized (services.requests) {
            List<String> list = new ArrayList<>(services.requests);
            services.requests.clear();
            return list;
        }
    }

    /**
     * Returns the icon bitmap of the laid-out row whose first line equals the album name, or null
     * when the icon is not a BitmapDrawable. Only current grid children are searched, so an album
     * scrolled out of view ends in an AssertionError.
     */
    private Bitmap icon(String album) {
        GridView grid = albums.gridView;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.line1);
            if (t != null && album.equals(String.valueOf(t.getText()))) {
                Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable();
                return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            }
        }
        throw new AssertionError("no album row " + album);
    }

    @After
    public void tearDown() {
        // Clears the ownership that the downloader tests grant, so the next test starts as an
        // unpaid user.
        PermissionUtils.setOwnedProducts(Collections.<String>emptyList());
        service.onDestroy();
    }

    /**
     * Each round sleeps 30 ms of wall time for background threads, then runs the main looper 30 ms
     * ahead, so posted results and delayed tasks can land. For example, settle(10) gives about 300
     * ms of each.
     */
    private void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /** Long-press menu of the album row showing name, then the item with that id. */
    private void albumMenu(String name, int id) throws InterruptedException {
        GridView grid = albums.gridView;
        int pos = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.line1);
            if (t != null && name.equals(String.valueOf(t.getText()))) {
                // An adapter position rather than a child index: the first visible position plus
                // i. If the name appears twice, the last match wins.
                pos = grid.getFirstVisiblePosition() + i;
            }
        }
        assertTrue("no album row " + name, pos >= 0);
        RoboMenu menu = new RoboMenu(albums);
        // Builds the menu a long press would build for that position and row id, then selects the
        // item directly.
        assertNotNull(albums.createContextMenuItems(menu, grid.getId(), pos, grid.getItemIdAtPosition(pos)));
        MenuItem item = menu.findItem(id);
        albums.onContextItemSelected(item);
        settle(5);
    }

    /** Red, green and blue of a pixel each within 12 of the other's. */
    private static boolean sameColour(int a, int b) {
        // Compares the blue, green and red bytes in turn (shifts 0, 8 and 16), ignoring alpha. For
        // example, 0xff102030 and 0xff1a2030 differ by 10 in red, so they count as the same
        // colour.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from empty caches with three albums: one with an embedded cover, one the services
     * know, and one they do not. It checks which albums are looked up online and what each row
     * shows, then reopens the screen and checks that nothing is asked.
     */
    @Test
    public void rowsShowLibraryAndOnlineArtAndRememberAMiss() throws Exception {
        // An album the artwork services do not know.
        File demo = new File(music, "Demos/01 Demo.wav");
        demo.getParentFile().mkdirs();
        // Copies an existing track and retags the copy's album, giving an album name that the
        // services have no picture for.
        java.nio.file.Files.copy(new File(music, "Quiet Harbor/Driftwood/01 Driftwood.wav").toPath(), demo.toPath());
        AudioFile af = AudioFileIO.read(demo);
        af.getTag().setField(FieldKey.ALBUM, "Attic Demos");
        af.commit();
        MediaStoreStandIn.install(app, music);
        // From empty caches (as after the settings' cache clearing).
        albums.finish();
        settle(10);
        // Both the disk and memory caches are emptied, so every row has to load its art afresh.
        ImageLoader.clearCache(app);
        ImageLoader.clearMemoryCache();
        // Discards the requests made while the earlier screen loaded.
        takeRequests();
        albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        String asked = "";
        // Runs at least 30 rounds, and up to 100 while the unknown album has not been asked for
        // yet. The lists are appended as text, so the checks below are substring searches.
        for (int i = 0; i < 30 || i < 100 && !asked.contains("Attic+Demos"); i++) {
            settle(1);
            asked += takeRequests();
        }
        settle(10);
        assertTrue(asked, asked.contains("album:\"Night+Market\""));
        assertTrue(asked, asked.contains("album:\"Attic+Demos\""));
        // Northern Lights has its cover in its first file: the library's picture, not the service's.
        assertFalse(asked, asked.contains("album:\"Northern+Lights\""));
        assertEquals(0xff14285a, icon("Northern Lights").getPixel(5, 5));
        // The served picture's colour at the same pixel, compared with a tolerance rather than
        // exactly.
        int served = javax.imageio.ImageIO.read(new File(pictures.getRoot(), "art/album_night_market.png")).getRGB(5, 5);
        assertTrue(Integer.toHexString(icon("Night Market").getPixel(5, 5)), sameColour(served, icon("Night Market").getPixel(5, 5)));
        // Kept only for its width, which must match after the screen is reopened.
        Bitmap none = icon("Attic Demos");

        // Opened again, covers come from the cache and the miss is not asked again.
        albums.finish();
        albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            settle(1);
        }
        // An empty list rather than just no match, so neither album triggers any request on the
        // second opening.
        assertEquals(Collections.emptyList(), takeRequests());
        assertTrue(sameColour(served, icon("Night Market").getPixel(5, 5)));
        assertEquals(none.getWidth(), icon("Attic Demos").getWidth());
    }

    /**
     * Moves the artist's picture out of the served folder and opens the album list filtered to
     * that artist. Over 60 rounds, exactly one search for the artist's name may be made.
     */
    @Test
    public void artistPictureThatFailsToDownloadIsNotSearchedAgainAndAgain() throws Exception {
        // The service finds the artist, but its picture cannot be downloaded.
        File picture = new File(pictures.getRoot(), "art/artist_miro_sato.png");
        File aside = new File(pictures.getRoot(), "artist_miro_sato.png");
        // renameTo reports failure by returning false; the assert stops the test before anything
        // relies on the picture being gone.
        assertTrue(picture.renameTo(aside));
        try {
            albums.finish();
            settle(10);
            ImageLoader.clearCache(app);
            ImageLoader.clearMemoryCache();
            android.database.Cursor c = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"artist_id"}, "artist=?", new String[] {"Miro Sato"}, null);
            assertTrue(c.moveToFirst());
            long artistId = c.getLong(0);
            c.close();
            takeRequests();
            albums = Robolectric.buildActivity(AlbumBrowserActivity.class, new Intent(app, AlbumBrowserActivity.class)
                    .putExtra("artist_id", String.valueOf(artistId)).putExtra("artist_name", "Miro Sato")).setup().get();
            List<String> asked = new ArrayList<>();
            for (int i = 0; i < 60; i++) {
                settle(1);
                asked.addAll(takeRequests());
            }
            int searches = 0;
            for (String r : asked) {
                // Only searches for this artist count; every other request path is ignored.
                if (r.startsWith("/search?q=\"Miro+Sato\"")) {
                    searches++;
                }
            }
            assertEquals(asked.toString(), 1, searches);
        } finally {
            // Runs in finally so the shared picture is back for later tests even when an assertion
            // fails. The rename is asserted too.
            assertTrue(aside.renameTo(picture));
        }
    }

    /**
     * Writes a Cover.png into the album's folder after setUp, then empties the caches and reopens
     * the screen so the row must load its art anew.
     */
    @Test
    public void rowsShowTheAlbumFoldersPicture() throws Exception {
        java.awt.image.BufferedImage blue = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = blue.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 64, 64);
        javax.imageio.ImageIO.write(blue, "png", new File(music, "Miro Sato/Night Market/Cover.png"));
        albums.finish();
        settle(10);
        ImageLoader.clearCache(app);
        ImageLoader.clearMemoryCache();
        takeRequests();
        albums = Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            settle(1);
        }
        // The folder's picture, and no online look-up for it.
        assertTrue(sameColour(blue.getRGB(5, 5), icon("Night Market").getPixel(5, 5)));
        // Only requests made since the reopening are seen, because takeRequests was called just
        // before it.
        assertFalse(takeRequests().toString().contains("Night+Market"));
    }

    /**
     * Menu item 50 on an album row, as an unpaid user, must show the upgrade message and send
     * nothing to the services.
     */
    @Test
    public void downloaderIsRefusedForUnpaidUsers() throws Exception {
        takeRequests();
        albumMenu("Northern Lights", 50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.feature_for_plus_only),
                String.valueOf(shadowOf(dialog).getMessage()));
        // Read directly rather than through takeRequests, since the list was emptied at the start
        // of the test.
        assertTrue(services.requests.isEmpty());
    }

    /**
     * With plus_unlock owned, item 50 searches and fills the downloader's grid. Clicking the first
     * result then writes the download file for the album's cache key.
     */
    @Test
    public void downloaderFindsAndSavesACover() throws Exception {
        PermissionUtils.setOwnedProducts(Collections.singletonList("plus_unlock"));
        takeRequests();
        albumMenu("Northern Lights", 50);
        GridView results = albums.albumArtDownloader.gridView;
        // Waits up to 100 rounds for an adapter with at least one result.
        for (int i = 0; i < 100 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
            settle(1);
        }
        assertTrue(results.getAdapter().getCount() > 0);
        assertTrue(services.requests.get(0), services.requests.get(0).startsWith("/search?q="));
        // The download file for the cache key these arguments build. It must be absent before the
        // click, so its appearance proves the save.
        File saved = AlbumArtLoader.getDownloadedArtFile(app, AlbumArtLoader.buildCacheKey(-1, 1, -1, null));
        assertFalse(saved.exists());
        shadowOf(results).performItemClick(0);
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            settle(1);
        }
        assertTrue(saved.exists());
        android.graphics.Bitmap cover = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        // Decoded from disk, which also checks that the saved file is a readable picture.
        assertEquals(300, cover.getWidth());
    }
    /** Waits for the picker's results; true when some arrived. */
    private boolean pickerResults(Activity_Base screen) throws InterruptedException {
        GridView results = screen.albumArtDownloader.gridView;
        // Returns false instead of failing when nothing arrives, so each caller makes its own
        // assertion.
        for (int i = 0; i < 100 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
            settle(1);
        }
        return results.getAdapter() != null && results.getAdapter().getCount() > 0;
    }

    /** The folder browser's long-press menu of its first song row, then the item with that id. */
    private void songMenu(JFolderBrowserWnd wnd, int id) throws InterruptedException {
        // Skips folder rows to reach the first song row. The position is also passed as the row
        // id. If there are no song rows, get throws once pos passes the end.
        int pos = 0;
        while (wnd.items.get(pos).isFolder()) pos++;
        RoboMenu menu = new RoboMenu(wnd);
        assertNotNull(wnd.createContextMenuItems(menu, wnd.gridView.getId(), pos, pos));
        wnd.onContextItemSelected(menu.findItem(id));
        settle(5);
    }

    /**
     * Opens the folder browser in an album folder and finds covers. It then closes the picker,
     * goes up a folder, enters the album again and expects the picker to find covers a second
     * time.
     */
    @Test
    public void downloaderFindsCoversAgainAfterTheUserWentUpAFolder() throws Exception {
        PermissionUtils.setOwnedProducts(Collections.singletonList("plus_unlock"));
        File album = new File(music, "Quiet Harbor/Driftwood");
        // Written with commit before the activity is built, so the browser opens in the album
        // folder.
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putString("last_path", album.getPath()).commit();
        JFolderBrowserWnd wnd = Robolectric.buildActivity(JFolderBrowserWnd.class).setup().get();
        settle(10);
        songMenu(wnd, 50);
        assertTrue(pickerResults(wnd));
        wnd.onBackPressed(); // the picker closes
        wnd.onBackPressed(); // up to Quiet Harbor
        settle(10);
        // Index of the Driftwood folder row after going up; get throws if that row is absent.
        int driftwood = 0;
        while (!"Driftwood".equals(wnd.items.get(driftwood).getName())) driftwood++;
        shadowOf(wnd.gridView).performItemClick(driftwood);
        settle(10);
        songMenu(wnd, 50); // the picker again
        assertTrue(pickerResults(wnd));
    }

    /**
     * Checks by its title that the latest dialog is the album art chooser, then clicks the entry
     * at that index. The test below uses 0 for automatic, 1 for none, 2 to choose a photo and 3 to
     * download.
     */
    private void choose(int item) throws InterruptedException {
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.albumart), String.valueOf(shadowOf(chooser).getTitle()));
        shadowOf(chooser.getListView()).performItemClick(item);
        settle(3);
    }

    /**
     * Walks one album through the chooser's four entries in order, checking the stored cover and
     * the row after each. Finally it checks that the player uses the downloaded cover for the
     * album's tracks.
     */
    @Test
    public void artworkChooserSetsClearsAndPicksAnAlbumPicture() throws Exception {
        File png = new File(folder.getRoot(), "cover.png");
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        red.getGraphics().fillRect(0, 0, 64, 64);
        // A 64 by 64 picture filled with the graphics' default colour; its pixel is read back from
        // the image for comparisons.
        javax.imageio.ImageIO.write(red, "png", png);
        // The row's pixel before any change, used later to recognise the album's own art.
        int own = icon("Northern Lights").getPixel(5, 5);

        // "Choose photo": the picker's answer becomes the album's picture, on its row too.
        albumMenu("Northern Lights", 99);
        // Read after the menu opens, so it is the id of the album the menu was opened on.
        String album = String.valueOf(albums.selectedAlbumId);
        choose(2);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick request as the system would, with the PNG file's URI.
        shadowOf(albums).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        settle(10);
        // The stored picture has the same length as the picked PNG, and it loads at its 64 pixel
        // width.
        assertEquals(png.length(), MediaActions.getAlbumArtFile(albums, album, "album_", false).length());
        assertEquals(64, MediaActions.loadCustomCover(albums, album, "album_").getWidth());
        assertTrue(sameColour(red.getRGB(5, 5), icon("Northern Lights").getPixel(5, 5)));

        // "None": an empty picture file; the row shows the default picture.
        albumMenu("Northern Lights", 99);
        choose(1);
        // None leaves a custom cover entry that loads as null, which is how it differs from
        // automatic.
        assertTrue(MediaActions.hasCustomCover(albums, album, "album_"));
        assertEquals(null, MediaActions.loadCustomCover(albums, album, "album_"));
        settle(10);
        // The row then shows neither the album's own art nor the picked picture.
        assertFalse(sameColour(own, icon("Northern Lights").getPixel(5, 5)));
        assertFalse(sameColour(red.getRGB(5, 5), icon("Northern Lights").getPixel(5, 5)));

        // "Automatic": the album's own art again.
        albumMenu("Northern Lights", 99);
        choose(0);
        settle(10);
        assertFalse(MediaActions.hasCustomCover(albums, album, "album_"));
        // Exact pixel equality, so the row is back to the very art it showed before.
        assertEquals(own, icon("Northern Lights").getPixel(5, 5));

        // "Download": the picker searches the album's name and saves the cover picked as its picture.
        PermissionUtils.setOwnedProducts(Collections.singletonList("plus_unlock"));
        takeRequests();
        albumMenu("Northern Lights", 99);
        choose(3);
        GridView results = albums.albumArtDownloader.gridView;
        for (int i = 0; i < 100 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
            settle(1);
        }
        assertTrue(takeRequests().get(0).startsWith("/search?q=\"Northern+Lights\""));
        shadowOf(results).performItemClick(0);
        // Polls up to 100 rounds until the clicked cover is saved; the settle afterwards lets the
        // row pick it up.
        for (int i = 0; i < 100 && !MediaActions.hasCustomCover(albums, album, "album_"); i++) {
            settle(1);
        }
        settle(10);
        int saved = MediaActions.loadCustomCover(albums, album, "album_").getPixel(5, 5);
        assertTrue(sameColour(saved, icon("Northern Lights").getPixel(5, 5)));
        // The saved cover differs from the album's own art, so the row match above shows that the
        // row changed.
        assertFalse(sameColour(own, saved));
        // The player shows it for the album's tracks (before their own embedded cover).
        albumMenu("Northern Lights", 5);
        // Polls MediaActions.getAlbumArt(2) for up to 100 rounds until it is not null.
        for (int i = 0; i < 100 && MediaActions.getAlbumArt(2) == null; i++) {
            settle(1);
        }
        assertTrue(sameColour(saved, MediaActions.getAlbumArt(2).getPixel(5, 5)));
    }
}
