package com.selneria.jetaudio.networkBrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.selneria.jetaudio.Browser_Base;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudioplut.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import unnamed.AddToPlaylistDialog;
import unnamed.BackgroundTask;
import unnamed.FeatureFlags;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.NetworkBrowserAdapter;
import unnamed.NetworkItem;
import unnamed.NetworkShortcuts;
import unnamed.PlaylistIds;
import unnamed.RemoteFile;
import unnamed.TagReader;
import unnamed.TextHelper;
import unnamed.ThemeUtils;

/**
 * The network tab: the saved servers (SMB, WebDAV) and the cloud drives, then the shares and
 * folders of the one opened. Entries are played, downloaded to the music folder or deleted; a
 * listing runs on a background task through a ListingHandler, which reports back here.
 */
public class JNetworkBrowserActivity extends Browser_Base {

    /** Receives the playable items a ListLoadTask gathered. */
    public interface ListResultCallback {
        void onResult(ArrayList<MediaItem> items);
    }

    /** Lists one path off the UI thread, then reports the outcome. */
    public interface ListingHandler {
        ListResult list(TagReader remotePath, String path);

        void onSuccess(String path);

        void onError(String path, String message);
    }

    /**
     * Folders before files; sort mode 2 (the folder browser's file name order) compares names
     * with the localized collator, other modes the change times. Order 1 reverses.
     */
    public static class FileComparator implements Comparator<RemoteFile> {
        public final int mode;
        public final int order;
        public Collator collator = MediaActions.getCollator();

        public FileComparator(int mode, int order) {
            this.mode = mode;
            this.order = order;
        }

        @Override
        public int compare(RemoteFile f1, RemoteFile f2) {
            if (f1.isDirectory() != f2.isDirectory())
                return f1.isDirectory() ? -1 : 1;
            int result;
            if (mode == 2)
                result = TextHelper.compareLocalized(f1.getName(), f2.getName(), collator);
            else
                result = Long.compare(f1.getModifiedTime(), f2.getModifiedTime());
            return order == 1 ? -result : result;
        }
    }

    /** The cloud drives that can be added by signing in; their entries are listed after the servers. */
    public static final String[] CLOUD_SCHEMES = {"dbx", "ms", "box", "gd", "pc"};

    public NetworkBrowserAdapter adapter;
    public GridView gridView;
    /** The rows shown: the servers, or the entries of currentPath. */
    public ArrayList<NetworkItem> items = new ArrayList<NetworkItem>();
    /** The folder shown; null for the server list. */
    public String currentPath = null;
    /** The folders opened above the current one, with their rows, for back. */
    public ArrayList<String> pathStack = new ArrayList<String>();
    public ArrayList<ArrayList<NetworkItem>> itemStack = new ArrayList<ArrayList<NetworkItem>>();
    /** The listing a background task has just made, until a success runnable opens it. */
    public ListResult pendingListing;
    public boolean busy = false;
    /** Row of the last context menu. */
    public int selectedPosition = -1;
    public int layoutStyle;
    public int textSize;

    // ---------------------------------------------------------------- called by the tasks

    public static ArrayList<NetworkItem> getItemList(JNetworkBrowserActivity activity) {
        return activity.items;
    }

    public static JNetworkBrowserActivity getSelectionHelper(JNetworkBrowserActivity activity) {
        return activity;
    }

    /** The download toolbar follows the service from now on. */
    public static void notifyDownloadQueued(JNetworkBrowserActivity activity) {
        activity.registerDownloadReceiver();
        activity.setDownloadToolbarVisible(true);
    }

    /** The listing of path is over; a failed one is reported and the list shown stays as it was. */
    public static void setListingStatus(JNetworkBrowserActivity activity, String path, boolean ok) {
        activity.setBusy(false);
        if (!ok) {
            activity.pendingListing = null;
            Toast.makeText(activity, activity.getString(R.string.network_list_failed_msg, new TagReader(path, false).getDisplayName()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * listed: the listing of the entry at index is ready and is shown; otherwise the entry is
     * opened: a folder or server is listed, a file plays within its folder, a cloud drive that is
     * not signed in asks for the sign-in.
     */
    public static void openItemAt(JNetworkBrowserActivity activity, int index, boolean listed) {
        if (index < 0 || index >= activity.items.size())
            return;
        NetworkItem item = activity.items.get(index);
        if (listed) {
            activity.showListing(item.getPath());
        } else if (item.getId() == -1) {
            activity.showServerDialog(-1);
        } else if (item.getId() < -1) {
            JAuthManager.authorize(activity, item.getPath(), index);
        } else if (item.isFolder()) {
            if (FileUtils.isDavPath(item.getPath()))
                activity.listPath(item.getPath(), activity.displayPathOf(item), new DavListingCallback(activity, index));
            else
                activity.listPath(item.getPath(), item.getPath(), smbHandler(activity, true, index));
        } else {
            activity.loadItems(activity.filePositions(), true, 0, false, new PlayFromListCallback(activity, item, true));
        }
    }

    /** The SMB listing handler, listing through listSmb. */
    public static SmbListingCallback smbHandler(JNetworkBrowserActivity activity, boolean byIndex, int index) {
        return new SmbListingCallback(activity, byIndex, index) {
            @Override
            public ListResult list(TagReader remotePath, String path) {
                return listSmb(path);
            }
        };
    }

    /**
     * An SMB folder or a server's shares, by the version the host answered before (as the load
     * and download tasks do): SMB2 first, then SMB1; the version that lists is kept for the host.
     */
    public static ListResult listSmb(String path) {
        String host = new TagReader(path, false).getHost();
        int version = JNetworkUtils.findServerVersionForHost(host);
        ListResult result = null;
        if (version != 1) {
            result = JSmb2Utils.listSharesOrFiles(path);
            if (result != null && result.entries != null) {
                if (version == 0)
                    JNetworkUtils.saveServerVersionForHost(host, 2);
                return result;
            }
        }
        result = JSmb1Utils.listSharesOrFiles(path);
        if (result != null && result.entries != null && version == 0)
            JNetworkUtils.saveServerVersionForHost(host, 1);
        return result;
    }

    /** Shows the listing just made for path, or lists path first. pos: row to scroll to, -1 none. */
    public static void openPath(JNetworkBrowserActivity activity, String path, int pos) {
        if (activity.pendingListing == null) {
            activity.listPath(path, path, smbHandler(activity, false, -1));
            return;
        }
        activity.showListing(path);
        if (pos >= 0)
            activity.gridView.setSelection(pos);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        MediaActions.setBusyIndicator(this, busy);
    }

    /** Tags are read from local files and from remote ones when remote scanning or "Read tags of network files" is on. */
    public boolean isMetadataReadable(String path) {
        return !JNetworkUtils.isRemotePath(path) || FeatureFlags.isRemoteScanEnabled()
                || prefs.getBoolean("show_tag_external_network2", false);
    }

    @Override
    public void handlePreferenceChange(String key, Intent intent) {
        super.handlePreferenceChange(key, intent);
        if (key.equalsIgnoreCase("show_tag_external_network2") && adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setupIconView(ImageView view) {
        applyGrayscaleFilter(view);
    }

    public void postAction(Runnable action) {
        gridView.post(action);
    }

    /** Unchecks every row; exitMode also leaves the multi-select mode. */
    public void clearSelection(boolean notify, boolean exitMode) {
        if (exitMode)
            exitMultiSelectMode();
        else
            adapter.setAllChecked(false, notify);
    }

    /** A swipe button or a context menu entry on the row at index (op codes as the adapter sends them). */
    public void performSwipeAction(int op, int index, NetworkItem item) {
        if (item == null || item.getId() < 0)
            return;
        Integer[] one = new Integer[]{index};
        switch (op) {
            case 58: // play next
                loadItems(one, false, 2, false, null);
                break;
            case 28: // add to now playing
                loadItems(one, false, 3, false, null);
                break;
            case 5: // play
                if (item.isFolder())
                    loadItems(one, false, 1, false, null);
                else
                    loadItems(one, true, 0, false, new PlaySelectedCallback(this, item, true));
                break;
            case 200: // play a folder
                loadItems(one, false, 1, false, null);
                break;
            case 60: // shuffle
                loadItems(one, false, 1, true, null);
                break;
            case 61: // play all from this
                loadItems(allPositions(), false, 0, false, new PlayAllCallback(this, item, true));
                break;
            case 59: // download
                download(one);
                break;
            case 1: // add to a playlist
                addToPlaylist(one);
                break;
            case 82: // add to / remove from the favourites
                toggleFavorite(new MediaItem(item), item.getName());
                break;
            case 80: // rename (edit) a server
                if (item.isServer())
                    showServerDialog(index);
                break;
            case 98: // move a server to the top
                moveServerToTop(index);
                break;
            case 79: // a folder becomes a saved server
                addServer(new TagReader(item.getPath(), false), -1);
                break;
            case 81: // delete
                if (item.isServer())
                    removeServer(index);
                else
                    confirmDelete(one);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- screen

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("NetworkBrowser : onCreate()\n");
        this.playbackController = MediaActions.bindToService(this, this);
        JAuthManager.init(getApplicationContext());

        layoutStyle = Integer.valueOf(prefs.getString("layout_style_preferences_network", "1"));
        textSize = Integer.valueOf(prefs.getString("layout_textsize", "0"));
        applyDisplayMode(Integer.valueOf(prefs.getString("layout_theme_preferences", "0")), layoutStyle);

        adapter = new NetworkBrowserAdapter(this, layoutStyle);
        setContentView(R.layout.media_picker_activity_grid);
        ThemeUtils.applyTheme(this);

        gridView = (GridView) findViewById(R.id.list);
        gridView.setNumColumns(MediaActions.getLayoutType(layoutStyle) == 0 ? 1 : GridView.AUTO_FIT);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (busy)
                    return;
                if (adapter.isInSelectionMode())
                    adapter.toggleItem(position);
                else
                    openItemAt(JNetworkBrowserActivity.this, position, false);
            }
        });
        setListView(gridView, true);
        initTopStatusBar();
        initMultiSelectToolbar();
        setupLayout(false, 0);
        setupTabBar(R.id.networktab);
        setTitleFromResource(R.string.network_menu);

        adapter.setEncoding(characterSet);
        adapter.setDisplayOptions(prefs.getBoolean("ShowAlbumartOnNetworkTab", true), true);
        adapter.setSwipeEnabled(prefs.getBoolean("browser_use_swipe_buttons", true));
        gridView.setAdapter(adapter);
        // Columns and rows are sized once the list has its width.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                applyBottomInset();
            }
        });
        showServers();
        // Sign-in results handed back in the starting intent (the service-less AppAuth path).
        handleAuthIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        if (adapter != null)
            adapter.clearLoads();
        super.onDestroy();
    }

    @Override
    public boolean isNetworkBrowserActivity() {
        return true;
    }

    /** The column width (grid) or row height (list) and text sizes the rows are drawn with. */
    @Override
    public boolean applyBottomInset() {
        super.applyBottomInset();
        if (adapter == null || gridView == null)
            return false;
        if (MediaActions.getLayoutType(layoutStyle) != 0) {
            int padding = adapter.getImageLoader().gridMargin;
            int colWidth = adapter.getImageLoader().calculateColumnWidth(gridView.getWidth() - padding * 2, padding);
            adapter.setItemSize(colWidth, false);
            gridView.setColumnWidth(colWidth);
            gridView.setPadding(padding, getMultiSelectToolbarHeight() + padding, padding, getContentBottomOffset() + padding);
        } else {
            adapter.setItemSize(MediaActions.getItemHeight(this, layoutStyle, textSize), MediaActions.isWideLayout(this, layoutStyle));
            adapter.setLayoutAndTextSize(layoutStyle, textSize);
            gridView.setPadding(0, getMultiSelectToolbarHeight(), 0, getContentBottomOffset());
        }
        return true;
    }

    /** The sign-in's result when it comes back to this (singleTop) activity. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAuthIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == JAuthManager.REQUEST_CODE_AUTORIZE && data != null)
            JAuthManager.handleAuthResponse(this, data, authResult);
    }

    public final void handleAuthIntent(Intent intent) {
        if (intent != null && (AuthorizationResponse.fromIntent(intent) != null
                || AuthorizationException.fromIntent(intent) != null))
            JAuthManager.handleAuthResponse(this, intent, authResult);
    }

    /** A signed-in drive is saved as a server "scheme://uid/". */
    public JAuthManager.AuthResultCallback authResult = new JAuthManager.AuthResultCallback() {
        @Override
        public void onAuthResult(String scheme, String uid, int index, Exception ex) {
            if (ex != null || TextUtils.isEmpty(uid)) {
                Toast.makeText(JNetworkBrowserActivity.this, R.string.network_sign_in_failed_msg, Toast.LENGTH_LONG).show();
                return;
            }
            addServer(new TagReader(scheme + "://" + uid + "/", false), -1);
        }
    };

    @Override
    public void onBackPressed() {
        if (handleBackPressed())
            return;
        if (pathStack.isEmpty()) {
            super.onBackPressed();
            return;
        }
        int last = pathStack.size() - 1;
        currentPath = pathStack.remove(last);
        setItems(itemStack.remove(last));
    }

    @Override
    public void toggleMultiSelectMode() {
        super.toggleMultiSelectMode();
        if (isMultiSelectMode())
            adapter.setSelectionMode(true);
    }

    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        if (adapter != null) {
            adapter.setAllChecked(false, true);
            adapter.setSelectionMode(false);
        }
    }

    @Override
    public void addMultiSelectMenuItems(Menu menu) {
        menu.add(2, R.id.idMultiSelect2_download, 19, R.string.download);
        menu.removeItem(R.id.idMultiSelect2_editTag); // network files: no tags to edit here, no file to attach
        menu.removeItem(R.id.idMultiSelect2_share);
    }

    @Override
    public void onMultiSelectToolbarCreated(View root) {
        root.findViewById(R.id.idMultiSelect2_editTag).setVisibility(View.GONE);
        root.findViewById(R.id.idMultiSelect2_share).setVisibility(View.GONE);
    }

    @Override
    public boolean performAction(int id) {
        Integer[] selected = adapter.getSelectedPositions();
        switch (id) {
            case R.id.idMultiSelect2_play:
                loadItems(selected, false, 1, false, null);
                break;
            case R.id.idMultiSelect2_shuffle:
                loadItems(selected, false, 1, true, null);
                break;
            case R.id.idMultiSelect2_playNext:
                loadItems(selected, false, 2, false, null);
                break;
            case R.id.idMultiSelect2_addToNowPlaying:
                loadItems(selected, false, 3, false, null);
                break;
            case R.id.idMultiSelect2_addToPlaylist:
                addToPlaylist(selected);
                break;
            case R.id.idMultiSelect2_download:
                download(selected);
                break;
            case R.id.idMultiSelect2_delete:
                confirmDelete(selected);
                break;
            case R.id.idMultiSelect2_selectAll:
                adapter.setAllChecked(isAllSelected(), true);
                break;
            default:
                return super.performAction(id);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String[] title = createContextMenuItems(menu, v.getId(), info.position, info.id);
            if (title != null)
                menu.setHeaderTitle(title[0]);
        } catch (Exception e) {
        }
    }

    /** The entries of the swipe buttons, by the same op codes. */
    @Override
    public String[] createContextMenuItems(Menu menu, int id, int position, long itemId) {
        if (position < 0 || position >= items.size())
            return null;
        selectedPosition = position;
        NetworkItem item = items.get(position);
        if (item.getId() < 0)
            return null;
        if (item.isServer()) {
            menu.add(0, 80, 0, R.string.network_edit_server);
            menu.add(0, 98, 0, R.string.network_move_top);
            menu.add(0, 81, 0, R.string.delete_item);
        } else {
            menu.add(0, 61, 0, R.string.play_all_from_this);
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, 5, 0, R.string.play_selection);
            if (item.isFolder()) {
                menu.add(0, 60, 0, R.string.play_shuffle);
                menu.add(1, 79, 0, R.string.network_save_server);
            }
            menu.add(1, 1, 0, R.string.add_to_playlist);
            if (!item.isFolder())
                menu.add(1, 82, 0, JMediaContentProvider.isFavorite(this, new MediaItem(item)) ? R.string.remove_from_favorites : R.string.add_to_favorites);
            menu.add(1, 59, 0, R.string.download);
            menu.add(2, 81, 0, R.string.delete_item);
        }
        return new String[]{item.getName(), ""};
    }

    @Override
    public boolean onContextItemSelected2(int id) {
        if (selectedPosition < 0 || selectedPosition >= items.size())
            return false;
        performSwipeAction(id, selectedPosition, items.get(selectedPosition));
        return true;
    }

    // ---------------------------------------------------------------- listing

    public final void setItems(ArrayList<NetworkItem> list) {
        items = list;
        for (int i = 0; i < items.size(); i++)
            items.get(i).position = i;
        adapter.setItems(items);
        setActionBarSubtitle(currentPath == null ? " " : new TagReader(currentPath, false).getDisplayName());
    }

    /** The saved servers, then an entry to add a server and one per cloud drive. */
    public final void showServers() {
        currentPath = null;
        pathStack.clear();
        itemStack.clear();
        ArrayList<NetworkItem> list = new ArrayList<NetworkItem>();
        for (TagReader server : NetworkShortcuts.load(this))
            list.add(new NetworkItem(server));
        list.add(new NetworkItem("", getString(R.string.network_add_server), -1));
        for (int i = 0; i < CLOUD_SCHEMES.length; i++)
            list.add(new NetworkItem(CLOUD_SCHEMES[i] + "://", TagReader.getProviderName(CLOUD_SCHEMES[i]), -2 - i));
        setItems(list);
    }

    /**
     * Lists url on a background task; the handler then reports success or failure for path (the
     * URL for SMB, the folder as shown for WebDAV and the cloud drives).
     */
    public final void listPath(final String url, final String path, final ListingHandler handler) {
        setBusy(true);
        new BackgroundTask<Void, Void, ListResult>() {
            @Override
            public ListResult doInBackground(Void... params) {
                return handler.list(new TagReader(url, false), path);
            }

            @Override
            public void onPostExecute(ListResult result) {
                if (result != null && result.errorCode == 0 && result.entries != null) {
                    pendingListing = result;
                    handler.onSuccess(path);
                } else {
                    // An unreachable server is named by its path (shown as "unknown host").
                    setBusy(false);
                    handler.onError(path, result == null || result.errorCode == -1 ? path : getString(R.string.network_list_failed_msg, new TagReader(path, false).getDisplayName()));
                }
            }
        }.execute();
    }

    /**
     * The folder as shown, which WebDAV and cloud listings go by: an entry's display path, a
     * server's host and path, or a cloud drive's name.
     */
    public final String displayPathOf(NetworkItem item) {
        if (item.getRoot() != null)
            return item.getRoot();
        TagReader server = new TagReader(item.getPath(), false);
        if (FileUtils.needsAuthorization(item.getPath()))
            return TagReader.getProviderName(server.getScheme());
        return FileUtils.toDisplayPath(server.getHostAndPath());
    }

    /** The listing just made becomes the list shown, sorted; the list left is kept for back. */
    public final void showListing(String path) {
        ListResult result = pendingListing;
        pendingListing = null;
        setBusy(false);
        if (result == null || result.entries == null)
            return;
        if (!TextUtils.equals(path, currentPath)) {
            pathStack.add(currentPath);
            itemStack.add(items);
        }
        currentPath = path;
        ArrayList<NetworkItem> list = new ArrayList<NetworkItem>(Arrays.asList(result.entries));
        try {
            Collections.sort(list, new FileComparator(2, 0));
        } catch (Exception e) {
            Logger.logWarning("SORT: " + e.toString());
        }
        setItems(list);
    }

    public final Integer[] allPositions() {
        Integer[] all = new Integer[items.size()];
        for (int i = 0; i < all.length; i++)
            all[i] = i;
        return all;
    }

    /** The songs of the folder shown (as the folder listing counts them), not its folders or other files. */
    public final Integer[] filePositions() {
        ArrayList<Integer> files = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isFolder() && FileTypeUtil.getMediaType(items.get(i).getName()) != 0)
                files.add(i);
        }
        return files.toArray(new Integer[files.size()]);
    }

    /** actionMode as ListLoadTask takes it: 1 play, 2 play next, 3 add to now playing, 0 to callback. */
    public final void loadItems(Integer[] indices, boolean shallow, int actionMode, boolean shuffle, ListResultCallback callback) {
        if (indices == null || indices.length == 0 || currentPath == null)
            return;
        setBusy(true);
        new ListLoadTask(this, this, indices, shallow, actionMode, shuffle, false, callback).execute();
    }

    /** The entries' media files go to the playlist picked. */
    public final void addToPlaylist(final Integer[] indices) {
        new AddToPlaylistDialog(this, false, new AddToPlaylistDialog.Listener() {
            @Override
            public void onSelected(final PlaylistIds playlist, final boolean addToTop) {
                loadItems(indices, false, 0, false, new ListResultCallback() {
                    @Override
                    public void onResult(ArrayList<MediaItem> list) {
                        MediaActions.addToPlaylist(JNetworkBrowserActivity.this, playlist.getId(), list, addToTop);
                    }
                });
            }
        }, false).show();
    }

    /** The entries go to the music folder, keeping their folders below the one shown. */
    public final void download(Integer[] indices) {
        if (indices == null || indices.length == 0 || currentPath == null)
            return;
        String dstPath = prefs.getString("network_download_folder",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        setBusy(true);
        new DownloadTask(this, this, indices, currentPath, dstPath).execute();
        exitMultiSelectMode();
    }

    public final void confirmDelete(final Integer[] indices) {
        if (indices == null || indices.length == 0 || currentPath == null)
            return;
        new AlertDialog.Builder(this).setTitle(R.string.delete_item)
                .setMessage(getString(R.string.network_delete_confirm_msg, indices.length))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItems(indices);
                    }
                }).show();
    }

    /** Deletes on the server (all entries are on the one shown), then drops the deleted rows. */
    public final void deleteItems(Integer[] indices) {
        final ArrayList<MediaItem> input = new ArrayList<MediaItem>();
        final ArrayList<NetworkItem> rows = new ArrayList<NetworkItem>();
        for (Integer index : indices) {
            rows.add(items.get(index));
            input.add(new MediaItem(items.get(index)));
        }
        final ArrayList<MediaItem> deleted = new ArrayList<MediaItem>();
        setBusy(true);
        BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
            @Override
            public boolean doInBackground() {
                TagReader path = new TagReader(currentPath, false);
                if (FileUtils.isDavProtocol(path.getScheme()))
                    return JDavUtils.deleteFiles(input, deleted) > 0;
                if (JNetworkUtils.findServerVersionForHost(path.getHost()) == 1)
                    return JSmb1Utils.deleteFiles(input, deleted) > 0;
                return JSmb2Utils.deleteFiles(input, deleted) > 0 || JSmb1Utils.deleteFiles(input, deleted) > 0;
            }

            @Override
            public void onPostExecute(boolean result) {
                setBusy(false);
                ArrayList<NetworkItem> left = new ArrayList<NetworkItem>(items);
                for (int i = 0; i < rows.size(); i++) {
                    for (MediaItem done : deleted) {
                        if (TextUtils.equals(done.getPath(), input.get(i).getPath()))
                            left.remove(rows.get(i));
                    }
                }
                exitMultiSelectMode();
                setItems(left);
            }
        });
    }

    // ---------------------------------------------------------------- saved servers

    /** Adds a server (index -1) or replaces the saved one at index; the server list is shown again. */
    public final void addServer(TagReader server, int index) {
        ArrayList<TagReader> servers = NetworkShortcuts.load(this);
        if (index >= 0 && index < servers.size())
            servers.set(index, server);
        else
            servers.add(server);
        NetworkShortcuts.save(this, servers);
        showServers();
    }

    public final void removeServer(int index) {
        ArrayList<TagReader> servers = NetworkShortcuts.load(this);
        if (index < servers.size()) {
            servers.remove(index);
            NetworkShortcuts.save(this, servers);
        }
        showServers();
    }

    public final void moveServerToTop(int index) {
        ArrayList<TagReader> servers = NetworkShortcuts.load(this);
        if (index > 0 && index < servers.size()) {
            servers.add(0, servers.remove(index));
            NetworkShortcuts.save(this, servers);
        }
        showServers();
    }

    /**
     * Address ("nas", "smb://nas", "https://host/dav"; SMB when no protocol is given), share or
     * folder, user and password of the saved server at index, or of a new one (index -1).
     */
    public final void showServerDialog(final int index) {
        final View view = getLayoutInflater().inflate(R.layout.network_server_dialog, null);
        final EditText address = (EditText) view.findViewById(R.id.server_address);
        final EditText share = (EditText) view.findViewById(R.id.server_share);
        final EditText user = (EditText) view.findViewById(R.id.server_user);
        final EditText password = (EditText) view.findViewById(R.id.server_password);
        ArrayList<TagReader> servers = NetworkShortcuts.load(this);
        if (index >= 0 && index < servers.size()) {
            TagReader server = servers.get(index);
            address.setText(server.getProtocol() + server.getHost());
            share.setText(FileUtils.trimSeparator(server.getPath(), "/"));
            user.setText(server.getUser());
            password.setText(server.getPassword());
        }
        new AlertDialog.Builder(this).setTitle(index >= 0 ? R.string.network_edit_server : R.string.network_add_server)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String host = address.getText().toString().trim();
                        if (host.isEmpty())
                            return;
                        if (!host.contains("://"))
                            host = "smb://" + host;
                        String path = share.getText().toString().trim();
                        TagReader server = new TagReader(FileUtils.joinPath(host, path), false);
                        server.setUser(Uri.encode(user.getText().toString().trim()));
                        server.setPassword(Uri.encode(password.getText().toString()));
                        addServer(server, index);
                    }
                }).show();
    }
}
