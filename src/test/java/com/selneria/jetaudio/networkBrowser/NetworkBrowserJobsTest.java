/*
 * Tests the network tab's server list in an activity built by Robolectric, with the playback
 * service's binder handed to its bind and one saved server put in place before each test. The
 * tests read the list through the activity's items and adapter. They drive changes through the add
 * dialog, swipe actions and multi-select mode, then check both the list and what NetworkShortcuts
 * loads back from storage.
 */
package com.selneria.jetaudio.networkBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.NetworkShortcuts;
import unnamed.TagReader;

/** The network tab's server list: saved servers, the add entry and the cloud drives; add, edit, move and delete. */
@RunWith(RobolectricTestRunner.class)
public class NetworkBrowserJobsTest {
    /**
     * The one server saved before each test; the edit test ends by checking that the server left
     * after its changes still turns back into exactly this URL.
     */
    private final String davUrl = "http://127.0.0.1:8/dav";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Any bindService to MediaPlaybackService gets the binder of a service instance created
        // here, so the activity can connect without a running device service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                Robolectric.buildService(MediaPlaybackService.class).create().get()
                        .onBind(new Intent(app, MediaPlaybackService.class)));
        ArrayList<TagReader> servers = new ArrayList<>();
        servers.add(new TagReader(davUrl, false));
        // Saving one server first fixes the rows: the saved server at 0, the add entry at 1, and
        // the cloud drives from 2 on.
        NetworkShortcuts.save(app, servers);
    }

    private JNetworkBrowserActivity start() {
        return Robolectric.buildActivity(JNetworkBrowserActivity.class).setup().get();
    }

    @Test
    public void serverListShowsSavedServersAddEntryAndCloudDrives() {
        JNetworkBrowserActivity a = start();
        // One saved server plus one add entry plus one row per cloud scheme; the adapter must
        // report the same count as the item list.
        assertEquals(1 + 1 + JNetworkBrowserActivity.CLOUD_SCHEMES.length, a.items.size());
        assertTrue(a.items.get(0).isServer());
        assertEquals(-1, a.items.get(1).getId());
        assertEquals("Dropbox", a.items.get(2).getName());
        assertEquals(a.items.size(), a.adapter.getCount());
    }

    @Test
    public void addEditMoveAndDeleteServers() {
        JNetworkBrowserActivity a = start();
        // Row 1 is the add entry (its id is -1, as the first test checks), so opening it shows the
        // add-server dialog filled in below.
        JNetworkBrowserActivity.openItemAt(a, 1, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.server_address)).setText("nas");
        ((EditText) dialog.findViewById(R.id.server_share)).setText("music");
        ((EditText) dialog.findViewById(R.id.server_user)).setText("me");
        ((EditText) dialog.findViewById(R.id.server_password)).setText("p@ss");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's button posted to the main thread before storage is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The new server is appended after the one saved in setUp, so it sits at index 1, both in
        // storage and in the list.
        ArrayList<TagReader> saved = NetworkShortcuts.load(app);
        assertEquals(2, saved.size());
        TagReader nas = saved.get(1);
        // An address typed without a scheme is stored as smb, and the share name gains a leading
        // slash as its path.
        assertEquals("smb", nas.getScheme());
        assertEquals("nas", nas.getHost());
        assertEquals("/music", nas.getPath());
        assertEquals("me", nas.getUser());
        assertTrue(a.items.get(1).isServer());

        // The checks after each swipe action show its effect: action 98 on row 1 puts that server
        // first in storage, and action 81 on row 0 removes it, leaving only the setUp server.
        a.performSwipeAction(98, 1, a.items.get(1));
        assertEquals("nas", NetworkShortcuts.load(app).get(0).getHost());
        a.performSwipeAction(81, 0, a.items.get(0));
        assertEquals(1, NetworkShortcuts.load(app).size());
        assertEquals(davUrl, NetworkShortcuts.toUrl(NetworkShortcuts.load(app).get(0)));
    }
    @Test
    public void gridCellLeavesSelectionModeAfterShowingTheAddEntry() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("layout_style_preferences_network", "5").commit(); // grid
        JNetworkBrowserActivity a = start();
        // In grid style, multi-select shows a back area on each cell; the same cell view is then
        // reused for the add entry and for row 0 again, as a grid does while scrolling.
        a.toggleMultiSelectMode();
        android.view.View cell = a.adapter.getView(0, null, a.gridView);
        assertEquals(android.view.View.VISIBLE, cell.findViewById(R.id.back_area).getVisibility());
        a.adapter.getView(1, cell, a.gridView); // the cell scrolls round to the add entry
        a.toggleMultiSelectMode();
        // Rebinding row 0 after leaving multi-select must hide the back area and re-enable the
        // context menu, even though the cell last showed the add entry.
        a.adapter.getView(0, cell, a.gridView);
        assertEquals(android.view.View.GONE, cell.findViewById(R.id.back_area).getVisibility());
        assertTrue(cell.findViewById(R.id.context_menu).isEnabled());
    }

    @Test
    public void multiSelectOffersOnlyWhatNetworkFilesAllow() {
        JNetworkBrowserActivity a = start();
        // Multi-select hides the edit-tag and share buttons, and its popup menu offers download
        // but leaves those two items out.
        a.toggleMultiSelectMode();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.idMultiSelect2_editTag).getVisibility());
        assertEquals(android.view.View.GONE, a.findViewById(R.id.idMultiSelect2_share).getVisibility());
        a.findViewById(R.id.idMultiSelect2_showMenu).performClick();
        android.view.Menu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(menu.findItem(R.id.idMultiSelect2_download) != null);
        assertTrue(menu.findItem(R.id.idMultiSelect2_editTag) == null && menu.findItem(R.id.idMultiSelect2_share) == null);
    }
}
