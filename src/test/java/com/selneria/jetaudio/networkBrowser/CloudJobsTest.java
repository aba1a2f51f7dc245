/*
 * Tests drive sign-in, token keeping and refresh, folder listing, playback and download against a
 * local HTTPS server started by CloudStandIn. setUp writes a small drive tree and starts the
 * server, then makes the JVM trust it and points CloudStorageBrowser at its address. It also
 * registers a browser so AppAuth can start a flow, then initialises JAuthManager; tearDown undoes
 * each step. signIn plays the whole OAuth round trip, ending in handleAuthResponse, whose callback
 * fills result and resultEx. Work that finishes on other threads posts back to the main looper, so
 * waitFor idles that looper while it polls.
 */
package com.selneria.jetaudio.networkBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.selneria.jetaudio.MediaPlaybackService;

import host.CloudStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import unnamed.CloudStorageBrowser;
import unnamed.ListResult;
import unnamed.NetworkItem;
import unnamed.TagReader;

/** Cloud sign-in, tokens and the drives' listings and files, against host.CloudStandIn over HTTPS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingPlayer.class)
public class CloudJobsTest {
    private CloudStandIn standIn;
    /**
     * Default socket factory saved before trustInThisJvm replaces it, so tearDown can put it back
     * for later tests.
     */
    private SSLSocketFactory jvmSockets;
    private File driveRoot;
    private Application app;
    private Activity activity;
    /**
     * Scheme, uid and index as strings, set by onAuthResult; signIn clears it and waits for it to
     * become non-null.
     */
    private String[] result;
    private Exception resultEx;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File work = Files.createTempDirectory("cloud").toFile();
        driveRoot = new File(work, "drive");
        // Creating Albums/Live makes Albums hold three entries (Live, one.mp3, two.wav) and the
        // root two (Albums, top.flac), the counts asserted later.
        new File(driveRoot, "Albums/Live").mkdirs();
        // File sizes 3, 2 and 1 bytes are what the length and download checks expect.
        Files.write(new File(driveRoot, "Albums/one.mp3").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(driveRoot, "Albums/two.wav").toPath(), new byte[] {4, 5});
        Files.write(new File(driveRoot, "top.flac").toPath(), new byte[] {6});
        standIn = CloudStandIn.start(driveRoot, work);
        jvmSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        standIn.trustInThisJvm();
        // Set before any sign-in so every request of CloudStorageBrowser goes to the local server.
        System.setProperty(CloudStorageBrowser.SERVER_PROPERTY, standIn.address());
        installBrowser();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JAuthManager.init(app);
    }

    @After
    public void tearDown() {
        JAuthManager.destroy();
        System.clearProperty(CloudStorageBrowser.SERVER_PROPERTY);
        standIn.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmSockets);
    }

    @Test
    public void signInThroughTheStandInKeepsTheToken() throws Exception {
        String uid = signIn("dbx://", 3);
        assertEquals("dbx", result[0]);
        assertEquals("dbx.dbidAAStandInAccount", uid);
        // The index given to signIn comes back unchanged through the whole flow.
        assertEquals("3", result[2]);
        assertTrue(JAuthManager.isAuthorized(uid));
        String token = JAuthManager.getAccessToken(uid);
        assertTrue(token.startsWith("at-"));

        // Destroy followed by init acts as a restart: the token must now come from kept state, not
        // memory.
        JAuthManager.destroy();
        JAuthManager.init(app);
        assertTrue(JAuthManager.isAuthorized(uid));
        assertEquals(token, JAuthManager.getAccessToken(uid));
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        // A short lifetime and then revoking the access tokens force the second getAccessToken to
        // get a new token through a refresh.
        standIn.expiresIn = 30;
        String uid = signIn("dbx://", 0);
        String first = JAuthManager.getAccessToken(uid);
        standIn.revokeAccessTokens();
        String second = JAuthManager.getAccessToken(uid);
        assertNotNull(second);
        assertNotEquals(first, second);
        assertFalse(JAuthManager.needAuthorization(uid));
    }

    @Test
    public void aDriveFolderIsListedFromTheReplacement() throws Exception {
        String uid = signIn("gd://", 1);
        assertEquals("gd." + CloudStandIn.GOOGLE_SUB, uid);

        ListResult root = JDavUtils.listFiles(app, new TagReader("gd://" + uid + "/", false), "Drive");
        assertEquals(0, root.errorCode);
        assertEquals(2, root.entries.length);
        NetworkItem albums = find(root.entries, "Albums");
        assertTrue(albums.isDirectory());
        NetworkItem top = find(root.entries, "top.flac");
        assertEquals(1, top.length());
        assertTrue(top.getPath().endsWith(".flac"));
        // The listing reports modification time in seconds, while File.lastModified gives
        // milliseconds, hence the division by 1000.
        assertEquals(new File(driveRoot, "top.flac").lastModified() / 1000, top.getModifiedTime());

        ListResult inner = JDavUtils.listFiles(app, new TagReader(albums.getPath(), false), "Drive/Albums");
        assertEquals(3, inner.entries.length);
        assertEquals(3, find(inner.entries, "one.mp3").length());
        // getRoot builds the shown path from the base passed to listFiles plus the names below it.
        assertEquals("Drive/Albums/two.wav", find(inner.entries, "two.wav").getRoot());
    }

    @Test
    public void oneDriveAndBoxSignInsNameTheAccountFromTheirUserInfo() throws Exception {
        assertEquals("ms." + CloudStandIn.USER_ID, signIn("ms://", 0));
        // Box is a confidential client: its code exchange and its refreshes (after a restart too) carry the secret
        standIn.expiresIn = 30;
        String box = signIn("box://", 1);
        assertEquals("box." + CloudStandIn.USER_ID, box);
        // After the restart the first token is not returned again, so the refresh after a restart
        // has worked.
        String first = JAuthManager.getAccessToken(box);
        JAuthManager.destroy();
        JAuthManager.init(app);
        String second = JAuthManager.getAccessToken(box);
        assertNotNull(second);
        assertNotEquals(first, second);
    }

    /** Each drive, signed in from the network tab, lists a folder, plays a file (its bytes read) and downloads one. */
    @Test
    public void aDriveFileFromTheNetworkTabPlaysAndDownloads() throws Exception {
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Hands this service instance to any bindService call for MediaPlaybackService, so the
        // activity plays through it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        // Gives every source a 1000 ms duration with no preparation delay, so the shadow player
        // can prepare any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String[][] drives = {{"Google Drive", "gd"}, {"Dropbox", "dbx"}, {"OneDrive", "ms"}, {"Box", "box"}, {"pCloud", "pc"}};
        for (String[] drive : drives) {
            JNetworkBrowserActivity a = Robolectric.buildActivity(JNetworkBrowserActivity.class).setup().get();
            // Sign-in starts by opening the drive's row in the activity; its authResult callback
            // gets the result too.
            String uid = signIn(a, () -> JNetworkBrowserActivity.openItemAt(a, indexOf(a, drive[0]), false), a.authResult);
            int server = 0;
            while (!a.items.get(server).getPath().startsWith(drive[1] + "://" + uid)) server++;
            JNetworkBrowserActivity.openItemAt(a, server, false);
            waitFor(() -> !a.busy);
            JNetworkBrowserActivity.openItemAt(a, indexOf(a, "Albums"), false);
            // Waits for the Albums listing, whose three rows are Live, one.mp3 and two.wav.
            waitFor(() -> !a.busy && a.items.size() == 3);

            NetworkItem one = a.items.get(indexOf(a, "one.mp3"));
            // Cleared so bytes read for an earlier drive cannot satisfy this drive's wait.
            ReadingPlayer.read = null;
            a.performSwipeAction(5, indexOf(a, "one.mp3"), one);
            waitFor(() -> service.isPlaying() && one.getPath().equals(service.getCurrentItem().getPath()) && ReadingPlayer.read != null);
            assertArrayEquals(drive[0], new byte[] {1, 2, 3}, ReadingPlayer.read);

            File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File got = new File(music, "two.wav");
            a.download(new Integer[] {indexOf(a, "two.wav")});
            waitFor(() -> !a.busy);
            // Other services may have been started first; skip them until the one for
            // JDownloadService turns up.
            Intent started = shadowOf(app).getNextStartedService();
            while (!JDownloadService.class.getName().equals(started.getComponent().getClassName()))
                started = shadowOf(app).getNextStartedService();
            // Robolectric does not run a started service by itself, so the test builds it from
            // that intent and starts it.
            Robolectric.buildService(JDownloadService.class, started).create().startCommand(0, 1);
            waitFor(() -> got.length() == 2);
            assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(got.toPath()));
            // Deleted so that, for the next drive, the length check can only pass after a fresh
            // download.
            assertTrue(got.delete());
        }
    }

    @Test
    public void signOutForgetsTheToken() throws Exception {
        String uid = signIn("dbx://", 0);
        JAuthManager.removeAuthState(app, uid);
        assertFalse(JAuthManager.isAuthorized(uid));
        assertTrue(JAuthManager.needAuthorization(uid));
        assertNull(JAuthManager.getAccessToken(uid));
        // After a restart the account stays signed out, so the removal reached the kept state too.
        JAuthManager.destroy();
        JAuthManager.init(app);
        assertFalse(JAuthManager.isAuthorized(uid));
    }

    @Test
    public void aCancelledSignInReportsTheCancel() throws Exception {
        JAuthManager.authorize(activity, "dbx://", 2);
        Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<AuthorizationManagementActivity> flow =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        // Resuming with no new intent makes the flow finish as cancelled.
        flow.pause().resume();  // back from the browser without a redirect
        Intent data = shadowOf(flow.get()).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(flow.get()).getResultCode());
        // The cancel is reported before this call returns, as the next line checks without
        // waiting.
        JAuthManager.handleAuthResponse(activity, data, this::onAuthResult);
        assertNotNull(result);
        assertNull(result[1]);
        assertEquals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, resultEx);
    }

    private void onAuthResult(String scheme, String uid, int index, Exception ex) {
        result = new String[] {scheme, uid, String.valueOf(index)};
        resultEx = ex;
    }

    private String signIn(String path, int index) throws Exception {
        // Signs in with the test's plain activity, calling authorize directly and passing no extra
        // callback.
        return signIn(activity, () -> JAuthManager.authorize(activity, path, index), null);
    }

    /**
     * Signs in like a user: pick starts it from the activity, the browser follows the authorization URL, the
     * redirect comes back through AppAuth; the activity's own callback, if any, gets the result too.
     */
    private String signIn(Activity from, Runnable pick, JAuthManager.AuthResultCallback callback) throws Exception {
        pick.run();
        // pick may start the flow later on the main looper, so the test waits for the started
        // activity.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(JAuthManager.REQUEST_CODE_AUTORIZE, started.requestCode);
        Intent start = started.intent;
        ActivityController<AuthorizationManagementActivity> flow =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        // The management activity starts the browser with the authorization URL, which must point
        // at the local server.
        Intent browser = shadowOf(flow.get()).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("https://" + standIn.address() + "/"));

        HttpURLConnection conn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302's Location, which is the app's redirect with the
        // result, can be handed back by hand.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        Uri redirect = Uri.parse(conn.getHeaderField("Location"));

        // Rebuilds the browser's return as a browsable VIEW intent; RedirectUriReceiverActivity
        // passes it on to the flow.
        Intent back = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, back).create().get();
        // The flow takes the redirect as a new intent and handles it when resumed, then finishes
        // with RESULT_OK.
        flow.newIntent(shadowOf(receiver).getNextStartedActivity()).pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(flow.get()).getResultCode());

        // Cleared so the wait below sees only this sign-in's result.
        result = null;
        JAuthManager.handleAuthResponse(from, shadowOf(flow.get()).getResultIntent(), (scheme, uid, index, ex) -> {
            // The activity's own callback runs before the test stores the result.
            if (callback != null) callback.onAuthResult(scheme, uid, index, ex);
            onAuthResult(scheme, uid, index, ex);
        });
        // Waits for the code exchange, which finishes on another thread.
        waitFor(() -> result != null);
        assertNull(resultEx);
        return result[1];
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of idling plus a 25 ms sleep, about 10 s before the final check.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle and an assert, so a timeout fails the test instead of returning quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first row whose name matches exactly; a missing name fails the test.
     */
    private static int indexOf(JNetworkBrowserActivity a, String name) {
        for (int i = 0; i < a.items.size(); i++) {
            if (a.items.get(i).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Like indexOf, but over a listing array, and the failure message prints every item.
     */
    private static NetworkItem find(NetworkItem[] items, String name) {
        for (NetworkItem item : items) {
            if (item.getName().equals(name)) return item;
        }
        throw new AssertionError(name + " not in " + Arrays.toString(items));
    }

    /** A browser app, which AppAuth looks for before it starts a sign-in. */
    private void installBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        // A signature is set because AppAuth's browser matching reads package signatures.
        info.signatures = new Signature[] {new Signature("0102")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName browser = new ComponentName(info.packageName, "org.example.browser.Main");
        // VIEW with BROWSABLE and DEFAULT for http and https, so an authorization URL resolves to
        // this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
