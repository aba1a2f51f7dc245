// Pending: moves to src/test/java once JNetworkBrowserActivity joins the Maven build (it waits on the Browser_Base / MediaActions cycle).
package com.selneria.jetaudio.networkBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selneria.jetaudioplut.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.MediaItem;
import unnamed.NetworkItem;
import unnamed.NetworkShortcuts;
import unnamed.TagReader;

/** The network tab (J1, J2, J5-J7) against a loopback WebDAV folder answering PROPFIND. */
@RunWith(RobolectricTestRunner.class)
public class NetworkBrowserJobsTest {
    private HttpServer dav;
    private String davUrl;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dav.createContext("/dav", this::answer);
        dav.start();
        davUrl = "http://127.0.0.1:" + dav.getAddress().getPort() + "/dav";
        ArrayList<TagReader> servers = new ArrayList<>();
        servers.add(new TagReader(davUrl, false));
        NetworkShortcuts.save(app, servers);
    }

    @After
    public void tearDown() {
        dav.stop(0);
    }

    /** /dav holds one.mp3, two.flac, notes.txt and the folder Live. */
    private void answer(HttpExchange ex) throws java.io.IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">");
        sb.append(entry("/dav/", true, 0));
        if (ex.getRequestURI().getPath().replaceAll("/+$", "").equals("/dav")) {
            sb.append(entry("/dav/one.mp3", false, 3)).append(entry("/dav/two.flac", false, 2))
                    .append(entry("/dav/notes.txt", false, 1)).append(entry("/dav/Live/", true, 0));
        }
        byte[] body = sb.append("</D:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders("PROPFIND".equals(ex.getRequestMethod()) ? 207 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String entry(String href, boolean dir, int size) {
        return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:resourcetype>"
                + (dir ? "<D:collection/>" : "") + "</D:resourcetype><D:getcontentlength>" + size
                + "</D:getcontentlength></D:prop></D:propstat></D:response>";
    }

    private JNetworkBrowserActivity start() {
        return Robolectric.buildActivity(JNetworkBrowserActivity.class).setup().get();
    }

    /** Runs the main looper until the activity is no longer busy (background tasks run on real threads). */
    private static void waitIdle(JNetworkBrowserActivity a) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!a.busy)
                return;
            Thread.sleep(50);
        }
    }

    private static int indexOf(JNetworkBrowserActivity a, String name) {
        for (int i = 0; i < a.items.size(); i++) {
            if (a.items.get(i).getName().equals(name))
                return i;
        }
        return -1;
    }

    @Test
    public void serverListShowsSavedServersAddEntryAndCloudDrives() {
        JNetworkBrowserActivity a = start();
        assertEquals(1 + 1 + JNetworkBrowserActivity.CLOUD_SCHEMES.length, a.items.size());
        assertTrue(a.items.get(0).isServer());
        assertEquals(-1, a.items.get(1).getId());
        assertEquals("Dropbox", a.items.get(2).getName());
        assertEquals(a.items.size(), a.adapter.getCount());
    }

    @Test
    public void addEditMoveAndDeleteServers() {
        JNetworkBrowserActivity a = start();
        JNetworkBrowserActivity.openItemAt(a, 1, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.server_address)).setText("nas");
        ((EditText) dialog.findViewById(R.id.server_share)).setText("music");
        ((EditText) dialog.findViewById(R.id.server_user)).setText("me");
        ((EditText) dialog.findViewById(R.id.server_password)).setText("p@ss");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<TagReader> saved = NetworkShortcuts.load(app);
        assertEquals(2, saved.size());
        TagReader nas = saved.get(1);
        assertEquals("smb", nas.getScheme());
        assertEquals("nas", nas.getHost());
        assertEquals("/music", nas.getPath());
        assertEquals("me", nas.getUser());
        assertTrue(a.items.get(1).isServer());

        a.performSwipeAction(98, 1, a.items.get(1));
        assertEquals("nas", NetworkShortcuts.load(app).get(0).getHost());
        a.performSwipeAction(81, 0, a.items.get(0));
        assertEquals(1, NetworkShortcuts.load(app).size());
        assertEquals(davUrl, NetworkShortcuts.toUrl(NetworkShortcuts.load(app).get(0)));
    }

    @Test
    public void browsesPlaysAndGoesBack() throws Exception {
        JNetworkBrowserActivity a = start();
        JNetworkBrowserActivity.openItemAt(a, 0, false);
        waitIdle(a);
        assertEquals(davUrl, a.currentPath);
        assertEquals(4, a.items.size());
        assertEquals("Live", a.items.get(0).getName()); // folders first
        assertTrue(a.items.get(0).isMediaFolder());

        // The files of the folder load as playable items (media files only inside folders).
        final ArrayList<MediaItem> loaded = new ArrayList<>();
        a.loadItems(a.filePositions(), true, 0, false, new JNetworkBrowserActivity.ListResultCallback() {
            @Override
            public void onResult(ArrayList<MediaItem> items) {
                loaded.addAll(items);
            }
        });
        waitIdle(a);
        assertEquals(3, loaded.size());
        assertTrue(loaded.get(0).getPath().startsWith(davUrl));

        a.onBackPressed();
        assertEquals(null, a.currentPath);
        assertTrue(a.items.get(0).isServer());
    }

    @Test
    public void downloadQueuesTheSelectionAndStartsTheService() throws Exception {
        JNetworkBrowserActivity a = start();
        JNetworkBrowserActivity.openItemAt(a, 0, false);
        waitIdle(a);
        int one = indexOf(a, "one.mp3");
        NetworkItem item = a.items.get(one);
        a.performSwipeAction(59, one, item);
        waitIdle(a);
        Intent started;
        Intent download = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("com.selneria.jetaudioplut.downloadservicecommand.start".equals(started.getAction()))
                download = started;
        }
        assertNotNull(download);
        assertEquals(1, download.getIntExtra("num_downloads", 0));
        assertEquals(davUrl, download.getStringExtra("cur_path"));
    }

    @Test
    public void cloudEntryStartsTheSignIn() {
        JNetworkBrowserActivity a = start();
        int dbx = indexOf(a, "Dropbox");
        JNetworkBrowserActivity.openItemAt(a, dbx, false);
        assertEquals(JAuthManager.REQUEST_CODE_AUTORIZE, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }
}
