package com.selneria.jetaudio.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import host.MediaStoreStandIn;
import host.SampleMedia;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaItem;

/** Wi-Fi transfer: the service started by Intent, on a Wi-Fi address of 127.0.0.1 and a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreStandIn.Scanner.class)
public class JWebServerServiceTest {
    /**
     * Relative to root; request paths must encode its spaces as %20.
     */
    private static final String SONG = "Anna Vale/Northern Lights/01 First Snow.wav";

    private Application app;
    private File root;
    private int port;
    private ServiceController<JWebServerService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = SampleMedia.make(Files.createTempDirectory("music").toFile());
        MediaStoreStandIn.install(app, root);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = cm.getActiveNetwork();
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        shadowOf(cm).setLinkProperties(wifi, lp);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // Port 0 lets the system choose a free port; the socket closes at the end of the try so
        // the service can bind the same number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // Null when a test never built the service; destroying a running server releases its port
        // before the next test picks one.
        if (controller != null) {
            controller.destroy();
        }
    }

    private JWebServerService start(int mode) {
        Intent intent = new Intent(JWebServerService.ACTION_START).setClass(app, JWebServerService.class)
                .putExtra(JWebServerService.KEY_ROOT_PATH, root.getPath())
                .putExtra(JWebServerService.KEY_PORT, port)
                .putExtra(JWebServerService.KEY_SERVER_MODE, mode);
        // startCommand(0, 1) delivers the ACTION_START Intent with flags 0 and start id 1.
        controller = Robolectric.buildService(JWebServerService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Start shows the address in the notification and tells the app; exit stops it. */
    @Test
    public void startShowsAddressAndExitStops() throws Exception {
        JWebServerService service = start(0);
        // The static status holds the running mode, here 0 for plain HTTP, and -1 once the server
        // has stopped.
        assertEquals(0, JWebServerService.getServerStatus());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)).contains("http://127.0.0.1:" + port));
        assertEquals(0, lastStatusBroadcast());

        // withIntent swaps in ACTION_EXIT and delivers it as start id 2 to the same service
        // instance.
        controller.withIntent(new Intent(JWebServerService.ACTION_EXIT).setClass(app, JWebServerService.class)).startCommand(0, 2);
        assertEquals(-1, JWebServerService.getServerStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(-1, lastStatusBroadcast());
    }

    /** The player's web-server button starts the service on the music folder; once it runs, the button stops it. */
    @Test
    public void playerButtonStartsAndStopsTheServer() {
        MediaPlaybackService playback = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                playback.onBind(new Intent(app, MediaPlaybackService.class)));
        // The port is stored as a string preference; the root and port point the player's button
        // at this test's folder and free port.
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putInt("is_first_run_main_ver", 1)
                .putString("root_music_folder", root.getPath()).putString("wifi_transfer_port", String.valueOf(port)).commit();
        ArrayList<MediaItem> tracks = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, null, null, "title");
        while (c.moveToNext()) {
            tracks.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        playback.open(tracks, 0);
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        // Lets the player bind and settle; clearing the recorded starts leaves the button's start
        // as the next recorded one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(app).clearStartedServices();

        player.findViewById(R.id.tb_wifi).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JWebServerService.class.getName(), started.getComponent().getClassName());
        assertEquals(JWebServerService.ACTION_START, started.getAction());
        assertEquals(root.getPath(), started.getStringExtra(JWebServerService.KEY_ROOT_PATH));
        // Robolectric only records startService, so the recorded Intent is fed to a real service;
        // idling then lets its status reach the player, which marks the button selected.
        controller = Robolectric.buildService(JWebServerService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, JWebServerService.getServerStatus());
        assertTrue(player.findViewById(R.id.tb_wifi).isSelected());

        // A second click while the server runs asks it to exit instead of starting it again.
        player.findViewById(R.id.tb_wifi).performClick();
        assertEquals(JWebServerService.ACTION_EXIT, shadowOf(app).getNextStartedService().getAction());
    }

    /** The plain server's page lists the root; files come whole and by range; upload, delete, ".." refused. */
    @Test
    public void plainServerListsDownloadsUploadsAndDeletes() throws Exception {
        start(0);
        // The root listing links each artist folder with a percent-encoded, slash-terminated href.
        assertTrue(http("GET", "/", null, null).text().contains("href=\"Anna%20Vale/\""));

        byte[] song = Files.readAllBytes(new File(root, SONG).toPath());
        Reply r = http("GET", "/" + SONG.replace(" ", "%20"), null, null);
        assertEquals(200, r.status);
        assertArrayEquals(song, r.body);
        // An open-ended range: for a 1000-byte file the head reads "Content-Range: bytes
        // 100-999/1000" with status 206 and the body is the last 900 bytes.
        r = http("GET", "/" + SONG.replace(" ", "%20"), "Range: bytes=100-", null);
        assertEquals(206, r.status);
        assertTrue(r.head.contains("Content-Range: bytes 100-" + (song.length - 1) + "/" + song.length));
        assertArrayEquals(Arrays.copyOfRange(song, 100, song.length), r.body);

        // an uploaded song of a new artist joins the library under new artist and album ids
        File up = new File(root, "Anna Vale/up.wav"), glow = new File(Files.createTempDirectory("up").toFile(), "glow.wav");
        // The copy is retagged outside root, and jaudiotagger's commit writes the new artist and
        // album into the file before its bytes are PUT.
        Files.copy(new File(root, SONG).toPath(), glow.toPath());
        AudioFile af = AudioFileIO.read(glow);
        af.getTag().setField(FieldKey.ARTIST, "Nova Reed");
        af.getTag().setField(FieldKey.ALBUM, "Glow");
        af.commit();
        // 201 Created, and the stored file must match the sent bytes exactly.
        assertEquals(201, http("PUT", "/Anna%20Vale/up.wav", null, Files.readAllBytes(glow.toPath())).status);
        assertArrayEquals(Files.readAllBytes(glow.toPath()), Files.readAllBytes(up.toPath()));
        // Lets the library update started by the upload finish on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> artists = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[] {"artist", "number_of_albums", "number_of_tracks"}, null, null, null);
        while (c.moveToNext()) {
            artists.add(c.getString(0) + " " + c.getInt(1) + "/" + c.getInt(2));
        }
        c.close();
        // The upload sits in the Anna Vale folder, yet its tags count it under Nova Reed with one
        // album and one track, while Anna Vale stays at 2 albums and 5 tracks; the list is the
        // failure message.
        assertTrue(artists.toString(), artists.containsAll(Arrays.asList("Anna Vale 2/5", "Nova Reed 1/1")));
        assertEquals(204, http("DELETE", "/Anna%20Vale/up.wav", null, null).status);
        assertFalse(up.exists());

        // A path whose ".." segments climb above root gets 403.
        assertEquals(403, http("GET", "/Anna%20Vale/../../etc/passwd", null, null).status);
    }

    /** WebDAV mode. */
    @Test
    public void webDavFindsMakesPutsMovesAndDeletes() throws Exception {
        start(1);
        assertEquals(1, JWebServerService.getServerStatus());
        // PROPFIND with Depth 1 lists root's children in a 207 Multi-Status; collection hrefs here
        // have no trailing slash.
        Reply r = http("PROPFIND", "/", "Depth: 1", null);
        assertEquals(207, r.status);
        assertTrue(r.text().contains("<D:href>/Anna%20Vale</D:href>"));

        // MKCOL makes /Inbox, PUT writes a small file at root, and MOVE with an absolute
        // Destination URL relocates it into /Inbox.
        assertEquals(201, http("MKCOL", "/Inbox", null, null).status);
        assertEquals(201, http("PUT", "/up.wav", null, "RIFF....".getBytes(StandardCharsets.US_ASCII)).status);
        assertEquals(201, http("MOVE", "/up.wav", "Destination: http://127.0.0.1:" + port + "/Inbox/up.wav", null).status);
        assertFalse(new File(root, "up.wav").exists());
        assertTrue(new File(root, "Inbox/up.wav").exists());
        // /Inbox still holds the moved file, so the 204 shows a collection is deleted with its
        // contents.
        assertEquals(204, http("DELETE", "/Inbox", null, null).status);
        assertFalse(new File(root, "Inbox").exists());
        // a refused delete (hidden file) answers 403
        assertTrue(new File(root, ".keep").createNewFile());
        assertEquals(403, http("DELETE", "/.keep", null, null).status);
        assertTrue(new File(root, ".keep").exists());
    }

    /** A start on a port another program holds says so and stops the service. */
    @Test
    public void startOnAPortInUseFailsAndStops() throws Exception {
        // The socket holds the port for the whole start; try-with-resources releases it after the
        // checks.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            JWebServerService service = start(1);
            // A failed bind shows the wifi_transfer_start_failed toast and the service calls
            // stopSelf.
            assertEquals(app.getString(R.string.wifi_transfer_start_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    /** A player's range from byte 0 to the end gets the whole file; a client's indented LOCK is granted. */
    @Test
    public void webDavSendsOpenRangeFromZeroAndGrantsIndentedLock() throws Exception {
        start(1);
        byte[] song = Files.readAllBytes(new File(root, SONG).toPath());
        // A range starting at 0 with no end still answers 206, with the whole file as body.
        Reply r = http("GET", "/" + SONG.replace(" ", "%20"), "Range: bytes=0-", null);
        assertEquals(206, r.status);
        assertArrayEquals(song, r.body);

        // The lockinfo is indented with newlines and spaces; the reply must hold the compact
        // lockscope, so whitespace in the request does not stop the lock.
        String lock = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:lockinfo xmlns:D=\"DAV:\">\n"
                + "  <D:lockscope>\n    <D:exclusive/>\n  </D:lockscope>\n"
                + "  <D:locktype>\n    <D:write/>\n  </D:locktype>\n</D:lockinfo>\n";
        r = http("LOCK", "/" + SONG.replace(" ", "%20"), "Timeout: Second-3600", lock.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, r.status);
        assertTrue(r.text().contains("<D:lockscope><D:exclusive/></D:lockscope>"));
    }

    private int lastStatusBroadcast() {
        // Only the last broadcast is read; the default -2 makes a missing server_status extra
        // differ from both 0 and -1.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.selneria.jetaudioplut.webServerStatusChanged", last.getAction());
        return last.getIntExtra("server_status", -2);
    }

    /**
     * Parsed answer: status from the status line, head as the raw header text without the blank
     * line, body as bytes with chunks already joined.
     */
    private static class Reply {
        int status;
        String head;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One request on its own connection; a chunked body is joined. */
    private Reply http(String method, String path, String header, byte[] body) throws IOException {
        // Connection: close makes the server end the stream, so readAllBytes returns at end of
        // stream; the 10-second timeout fails a test instead of hanging it.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            // Content-Length is always sent, 0 when there is no body, so the server never waits
            // for body bytes.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n"
                    + (header != null ? header + "\r\n" : "")
                    + "Content-Length: " + (body != null ? body.length : 0) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            byte[] all = s.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so a string index equals a byte offset and
            // split applies to both text and all.
            String text = new String(all, StandardCharsets.ISO_8859_1);
            int split = text.indexOf("\r\n\r\n");
            Reply r = new Reply();
            r.head = text.substring(0, split);
            // From "HTTP/1.1 207 Multi-Status" the second space-separated token gives 207.
            r.status = Integer.parseInt(r.head.split(" ")[1]);
            r.body = Arrays.copyOfRange(all, split + 4, all.length);
            if (r.head.contains("Transfer-Encoding: chunked")) {
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                String rest = text.substring(split + 4);
                // Each chunk is a hex size line, CRLF, data, CRLF, and size 0 ends the loop: for
                // "5\r\nhello\r\n0\r\n\r\n", n = 5, i moves to 3, "hello" is taken, i becomes 10,
                // and the next size is 0.
                for (int i = 0, n; (n = Integer.parseInt(rest.substring(i, rest.indexOf("\r\n", i)), 16)) > 0; ) {
                    i = rest.indexOf("\r\n", i) + 2;
                    // Re-encoding with ISO-8859-1 turns the chars back into the original bytes.
                    joined.write(rest.substring(i, i + n).getBytes(StandardCharsets.ISO_8859_1));
                    i += n + 2;
                }
                r.body = joined.toByteArray();
            }
            return r;
        }
    }
}
