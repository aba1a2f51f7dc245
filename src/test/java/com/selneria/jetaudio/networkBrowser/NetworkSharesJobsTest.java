/*
 * Runs the network browser end to end against three loopback servers (SMB1 only, SMB2/3 and
 * WebDAV) that all serve one shared folder of sample media. The servers start once for the class;
 * each test gets a fresh service and activity. Helpers add a server through the dialog, open
 * folders, and poll the main looper until the activity's busy flag clears or the service plays a
 * given path. Playback is checked through ReadingPlayer, whose static read field holds the bytes
 * of the last stream handed to a player, so tests reset it to null before each play they check.
 */
package com.selneria.jetaudio.networkBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import host.SampleMedia;
import unnamed.MediaItem;
import unnamed.NetworkItem;

/** The network browser against real servers on loopback: smbd (SMB1 only, and SMB2/3) and nginx WebDAV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingPlayer.class)
public class NetworkSharesJobsTest {

    /**
     * Static because the servers run for the whole class and are started before the first test.
     */
    private static LoopbackServers servers;
    private static File share;
    private static int smb1Port, smb2Port, davPort;

    private Application app;
    private MediaPlaybackService service;

    @BeforeClass
    public static void startServers() throws Exception {
        // The shared folder sits inside the WebDAV root as "dav", so the WebDAV server and both
        // SMB servers list the same files; the SMB tests reach it as the share "music".
        File tmp = Files.createTempDirectory("netjobs").toFile();
        servers = new LoopbackServers(tmp);
        File davRoot = new File(tmp, "www");
        share = new File(davRoot, "dav");
        SampleMedia.make(share);
        // A file that is not a song, so the play test can check that the queue takes only the
        // folder's songs and leaves it out.
        Files.write(new File(share, "liner notes.txt").toPath(), "notes".getBytes("UTF-8"));
        smb1Port = servers.startSamba("smb1", share, "NT1");
        smb2Port = servers.startSamba("smb2", share, null);
        davPort = servers.startDav(davRoot);
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can ask the very service the activity binds to what it is playing and what
        // it has queued.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        // The host's player takes any stream the service hands it (a second of audio).
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    private JNetworkBrowserActivity start() {
        return Robolectric.buildActivity(JNetworkBrowserActivity.class).setup().get();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps (about 6 s), draining the main looper each pass
     * because background results are posted there; the final idle runs whatever was posted as busy
     * cleared.
     */
    private static void waitIdle(JNetworkBrowserActivity a) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!a.busy)
                break;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("still busy", a.busy);
    }

    /**
     * Looks up rows by name, since the order of a server listing isn't fixed; on a miss it fails
     * with the current path and every listed name.
     */
    private static int indexOf(JNetworkBrowserActivity a, String name) {
        for (int i = 0; i < a.items.size(); i++) {
            if (a.items.get(i).getName().equals(name))
                return i;
        }
        ArrayList<String> names = new ArrayList<>();
        for (NetworkItem item : a.items)
            names.add(item.getName());
        throw new AssertionError(name + " not listed in " + a.currentPath + ": " + names);
    }

    /** The user adds a server with the dialog, then opens it. */
    private JNetworkBrowserActivity addAndOpen(String address, String folder, String password) throws Exception {
        JNetworkBrowserActivity a = start();
        // The add entry is found by its label because its row moves down by one for each server
        // added earlier in the same test.
        JNetworkBrowserActivity.openItemAt(a, indexOf(a, app.getString(R.string.network_add_server)), false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.server_address)).setText(address);
        ((EditText) dialog.findViewById(R.id.server_share)).setText(folder);
        ((EditText) dialog.findViewById(R.id.server_user)).setText(LoopbackServers.USER);
        ((EditText) dialog.findViewById(R.id.server_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A newly added server lands just above the add entry.
        int added = indexOf(a, app.getString(R.string.network_add_server)) - 1;
        assertTrue(a.items.get(added).isServer());
        JNetworkBrowserActivity.openItemAt(a, added, false);
        waitIdle(a);
        return a;
    }

    /** Into Artist 1/Album 1 (sub-folders of the share), as the user taps them. */
    private void openFolder(JNetworkBrowserActivity a, String name) throws Exception {
        JNetworkBrowserActivity.openItemAt(a, indexOf(a, name), false);
        waitIdle(a);
        // The path is decoded because folder names with spaces can appear encoded in it, and a
        // trailing slash is allowed.
        String path = android.net.Uri.decode(a.currentPath);
        assertTrue(path, path.endsWith(name) || path.endsWith(name + "/"));
    }

    /**
     * Takes the first sub-folder and then the first folder inside it; the test only needs some
     * two-level path that exists in the share.
     */
    private static String[] sampleFolder() {
        File artist = share.listFiles(File::isDirectory)[0];
        File album = artist.listFiles(File::isDirectory)[0];
        return new String[]{artist.getName(), album.getName()};
    }

    /** Waits for the service to play the file at path, whose stream the player has read. */
    private void waitPlaying(String path) throws Exception {
        // Waits up to 500 rounds of 20 ms for three things at once: the service is playing, its
        // current item is this path, and the player has read a stream, which only counts because
        // read was reset before the play.
        for (int i = 0; i < 500 && !(service.isPlaying() && path.equals(service.getCurrentItem().getPath()) && ReadingPlayer.read != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(path, service.getCurrentItem().getPath());
        assertTrue(service.isPlaying());
    }

    /**
     * A tapped song plays with the folder's other songs queued (not its other files), its bytes reaching the
     * player; browse into a sub-folder, play one file, then the whole folder.
     */
    private void browseAndPlay(String address, String folder) throws Exception {
        String[] sub = sampleFolder();
        JNetworkBrowserActivity a = addAndOpen(address, folder, LoopbackServers.PASSWORD);
        // On failure, the message shows the latest toast, which carries any connection error.
        assertTrue(ShadowToast.getTextOfLatestToast(), a.currentPath != null && a.currentPath.contains(folder));
        NetworkItem memo = a.items.get(indexOf(a, "voice memo 01.wav"));
        ReadingPlayer.read = null;
        JNetworkBrowserActivity.openItemAt(a, memo.position, false);
        waitIdle(a);
        waitPlaying(memo.getPath());
        // The bytes the player read must equal the local file byte for byte, so the stream carried
        // the whole file from the server.
        assertArrayEquals(Files.readAllBytes(new File(share, "voice memo 01.wav").toPath()), ReadingPlayer.read);
        for (MediaItem m : MediaPlaybackService.getQueue(app))
            assertTrue(m.getPath(), m.getPath().endsWith(".wav"));
        openFolder(a, sub[0]);
        openFolder(a, sub[1]);
        File[] local = new File(share, sub[0] + "/" + sub[1]).listFiles();
        // The album listing has exactly as many rows as the local folder has entries.
        assertEquals(local.length, a.items.size());

        NetworkItem file = a.items.get(1);
        ReadingPlayer.read = null;
        // Swipe action 5 on the file at row 1 ends with that file playing, as the waits below
        // check.
        a.performSwipeAction(5, 1, file);
        waitIdle(a);
        // The play itself runs on a task of its own after the listing: wait for the service.
        waitPlaying(file.getPath());
        assertArrayEquals(Files.readAllBytes(new File(share, sub[0] + "/" + sub[1] + "/" + file.getName()).toPath()), ReadingPlayer.read);

        // The folder goes after the file playing, and plays from its first file.
        a.onBackPressed();
        NetworkItem album = a.items.get(indexOf(a, sub[1]));
        // Swipe action 200 on the album row; the queue is then polled until it holds the file
        // already playing plus every file of the album, which is local.length + 1 entries.
        a.performSwipeAction(200, album.position, album);
        waitIdle(a);
        ArrayList<String> queued = new ArrayList<>();
        for (int i = 0; i < 500 && queued.size() < local.length + 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            queued.clear();
            for (MediaItem m : MediaPlaybackService.getQueue(app))
                queued.add(android.net.Uri.decode(m.getPath()));
        }
        for (File f : local)
            assertTrue(f.getName(), queued.contains(android.net.Uri.decode(album.getPath()).replaceAll("/$", "") + "/" + f.getName()));
        assertTrue(service.getCurrentItem().getPath().startsWith(album.getPath()));
        assertTrue(service.isPlaying());
    }

    @Test
    public void smb1ShareBrowsesAndPlays() throws Exception {
        browseAndPlay("localhost:" + smb1Port, "music");
    }

    @Test
    public void smb2ShareBrowsesAndPlays() throws Exception {
        browseAndPlay("127.0.0.1:" + smb2Port, "music");
    }

    @Test
    public void webDavFolderBrowsesAndPlays() throws Exception {
        browseAndPlay("http://127.0.0.1:" + davPort, "dav");
    }

    /** Address and folder of the three servers as the user types them: SMB1 only, SMB2/3, WebDAV. */
    private static String[][] servers() {
        return new String[][]{{"localhost:" + smb1Port, "music"}, {"127.0.0.1:" + smb2Port, "music"},
                {"http://127.0.0.1:" + davPort, "dav"}};
    }

    @Test
    public void selectedFilesDownloadIntoTheMusicFolder() throws Exception {
        String[] sub = sampleFolder();
        // Downloads go to the public Music directory, into a sub-folder named after the downloaded
        // folder.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        for (String[] server : servers()) {
            JNetworkBrowserActivity a = addAndOpen(server[0], server[1], LoopbackServers.PASSWORD);
            openFolder(a, sub[0]);
            // Downloads the album folder as a whole from its parent artist folder.
            a.download(new Integer[]{indexOf(a, sub[1])});
            waitIdle(a);
            // Other started services, such as the playback service, are skipped until the download
            // service's intent is found.
            Intent started = shadowOf(app).getNextStartedService();
            while (started != null && !JDownloadService.class.getName().equals(started.getComponent().getClassName()))
                started = shadowOf(app).getNextStartedService();
            assertNotNull(server[0], started);
            // Robolectric records started services without running them, so the download service
            // is built from the recorded intent and given its start command here.
            JDownloadService downloads = Robolectric.buildService(JDownloadService.class, started).create().startCommand(0, 1).get();
            // Waits for the notification with id 3, which the assertion that follows takes as the
            // result notification.
            for (int i = 0; i < 500 && shadowOf(nm).getNotification(3) == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("result notification", shadowOf(nm).getNotification(3));
            Notification progress = shadowOf(downloads).getLastForegroundNotification();
            assertNotNull(progress);
            // The progress notification must carry a positive maximum, so the download knew its
            // total.
            assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);

            for (File f : new File(share, sub[0] + "/" + sub[1]).listFiles()) {
                File got = new File(music, sub[1] + "/" + f.getName());
                assertTrue(server[0] + ": " + got + " " + ShadowToast.getTextOfLatestToast(), got.isFile());
                assertEquals(f.length(), got.length());
                assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(got.getAbsolutePath()));
                // Deleting each copy lets the next server's download be checked against an empty
                // folder, rather than files left behind by the previous server.
                assertTrue(got.delete());
            }
            // Clears notification 3 so the next server's wait doesn't end on this round's result.
            nm.cancelAll();
        }
    }

    @Test
    public void deleteRemovesTheFileFromTheShare() throws Exception {
        for (String[] server : servers()) {
            // Recreated for each server because each round deletes it from the share.
            File doomed = new File(share, "doomed.wav");
            Files.copy(new File(share, "voice memo 01.wav").toPath(), doomed.toPath());
            JNetworkBrowserActivity a = addAndOpen(server[0], server[1], LoopbackServers.PASSWORD);
            int row = indexOf(a, "doomed.wav");
            a.performSwipeAction(81, row, a.items.get(row));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitIdle(a);
            // The local file backs all three servers, so its absence shows the server itself
            // deleted it; the listing must drop it too.
            assertFalse(server[0], doomed.exists());
            for (NetworkItem item : a.items)
                assertFalse(item.getName().equals("doomed.wav"));
        }
    }

    @Test
    public void tagsOfNetworkFilesAreReadWhenTheBrowserSettingSaysSo() throws Exception {
        JNetworkBrowserActivity a = addAndOpen("http://127.0.0.1:" + davPort, "dav", LoopbackServers.PASSWORD);
        int row = indexOf(a, "voice memo 01.wav");
        String size = unnamed.AudioFormatUtil.formatSize(a.items.get(row).getSize());
        // unread, a file's row shows its size where a song's duration goes
        android.widget.TextView duration = a.adapter.getView(row, null, a.gridView).findViewById(R.id.duration);
        assertEquals(size, duration.getText().toString());
        // Opens the browser settings screen on its own and turns on tag reading for network files,
        // as the user would.
        android.preference.PreferenceFragment browserSettings = (android.preference.PreferenceFragment) Robolectric.buildActivity(
                com.selneria.jetaudio.preferences.jetAudioSettingsActivity_v2.class, new Intent()
                        .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                "com.selneria.jetaudio.preferences.jetAudioSettingsActivity_v2$BrowserSettingsFragment")
                        .putExtra(android.preference.PreferenceActivity.EXTRA_NO_HEADERS, true))
                .setup().get().getFragmentManager().getFragments().get(0);
        ((android.preference.SwitchPreference) browserSettings.findPreference("show_tag_external_network2")).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        duration = a.adapter.getView(row, null, a.gridView).findViewById(R.id.duration);
        // Once the setting is on, the rebuilt row no longer shows the size.
        assertFalse(size.equals(duration.getText().toString()));
    }

    @Test
    public void aSecondPlayComesFromTheMusicCache() throws Exception {
        // A copy made for this test, so deleting it from the share doesn't disturb the other
        // tests.
        File song = new File(share, "cached.wav");
        Files.copy(new File(share, "voice memo 01.wav").toPath(), song.toPath());
        byte[] bytes = Files.readAllBytes(song.toPath());
        JNetworkBrowserActivity a = addAndOpen("http://127.0.0.1:" + davPort, "dav", LoopbackServers.PASSWORD);
        NetworkItem item = a.items.get(indexOf(a, "cached.wav"));
        ReadingPlayer.read = null;
        JNetworkBrowserActivity.openItemAt(a, item.position, false);
        waitIdle(a);
        waitPlaying(item.getPath());
        // gone from the server: the second play can only come from the cache
        assertTrue(song.delete());
        // Stops the first play so that the second open starts a new stream, which must match the
        // original bytes although the server no longer has the file.
        service.stop();
        ReadingPlayer.read = null;
        JNetworkBrowserActivity.openItemAt(a, item.position, false);
        waitIdle(a);
        waitPlaying(item.getPath());
        assertArrayEquals(bytes, ReadingPlayer.read);
    }

    /**
     * Runs a play, then a download, then a delete in one SMB2/3 session, and checks that the
     * delete still completes after the first two.
     */
    @Test
    public void smb2DeleteAfterPlayAndDownloadFinishes() throws Exception {
        File doomed = new File(share, "doomed2.wav");
        Files.copy(new File(share, "voice memo 01.wav").toPath(), doomed.toPath());
        JNetworkBrowserActivity a = addAndOpen("127.0.0.1:" + smb2Port, "music", LoopbackServers.PASSWORD);
        NetworkItem song = a.items.get(indexOf(a, "voice memo 01.wav"));
        ReadingPlayer.read = null;
        a.performSwipeAction(5, song.position, song);
        waitIdle(a);
        waitPlaying(song.getPath());
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "voice memo 01.wav");
        a.download(new Integer[]{song.position});
        waitIdle(a);
        Intent started = shadowOf(app).getNextStartedService();
        while (!JDownloadService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(JDownloadService.class, started).create().startCommand(0, 1);
        // Waits up to 500 rounds of 20 ms for the downloaded file to reach the listed size.
        for (int i = 0; i < 500 && got.length() != song.length(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(got.delete());
        int row = indexOf(a, "doomed2.wav");
        a.performSwipeAction(81, row, a.items.get(row));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle(a);
        assertFalse(doomed.exists());
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        for (String[] server : servers()) {
            JNetworkBrowserActivity a = addAndOpen(server[0], server[1], "wrong");
            // With a wrong password the browser stays on the server list (no current path), and
            // the toast must name the host.
            assertEquals(null, a.currentPath);
            assertTrue(a.items.get(0).isServer());
            String host = server[0].replace("http://", "");
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(host));
            // Clears toasts so the next server's check can't pass on this round's message.
            ShadowToast.reset();
        }
    }
}
