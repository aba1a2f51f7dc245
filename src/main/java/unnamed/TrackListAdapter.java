/*
 * Binds a list of BrowserEntry items, which are folders or tracks, to list or grid rows of a
 * folder browser screen run by JFolderBrowserWnd. newView inflates a layout chosen from the view
 * mode and the row's view type, caches its children in a ViewHolder, and sets up the expander,
 * context menu, checkbox and swipe drawer once per view. bindView then fills each recycled row in
 * a fixed order: swipe tags, sizes, visibility, text, background, checkbox, and finally an artwork
 * request sent to the AlbumArtCache held in styler. Checkbox clicks and toggles write the checked
 * flag back into the entries and report counts to the window. Swipe buttons store an action id and
 * a row index in two shared fields, and the drawer's onClose posts that pair to the window's
 * handleContextAction.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackListAdapter extends BaseSwipeItemAdapter {
    /**
     * Created by the setViewMode call in the constructor and restyled by later setViewMode calls,
     * so it is non-null once construction ends. It supplies the padding and text sizes that
     * applySizes reads, and it receives every artwork request that bindView builds.
     */
    private AlbumArtCache styler;

    private Activity activity;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Public and replaceable, so the counting methods treat null as empty, while bindView, getItem
     * and the swipe callbacks index it directly. Checkbox tags and the swipe row tag hold indexes
     * into whichever list is current when they are read.
     */
    public List<BrowserEntry> items = new ArrayList<BrowserEntry>();
    private boolean selectionMode = false;
    /**
     * Passed to TextHelper.fixMojibakeTrimmed for the artist, album and composer strings of track
     * rows; folder rows do not use it.
     */
    private String encoding = "8859_1";
    private boolean showArt = true;
    private boolean showTrackNumber = true;
    private boolean showExtraInfo = false;
    /**
     * Compared in bindView with 10, 11 and 12. On a match, the title view shows line1 (the artist,
     * or artist / album) and the info view shows the track title. The default 2 matches none of
     * them.
     */
    private int displayMode = 2;
    /**
     * MediaActions.getLayoutType(viewMode) decides the row kind everywhere: 0 selects list rows,
     * and 1 and 2 select the two grid layouts chosen in setViewMode.
     */
    private int viewMode = 0;
    /**
     * Layout for every row except list-mode folders, which newView swaps for folderbrowser_folder.
     */
    private int itemLayoutRes = R.layout.folderbrowser_item;
    /**
     * Row index whose folder expander is drawn selected when the now-playing path does not match
     * the row; -1 matches no row. setItems resets it, and setPlayingPosition does not refresh the
     * list by itself.
     */
    private int playingPosition = -1;
    private boolean swipeEnabled = true;
    /**
     * Path of one entry whose title is highlighted the next time it is bound. bindView clears it
     * after the first match, and setItems clears it too, so it must be set after the list it
     * refers to.
     */
    private String pendingKey = null;

    // Tag values for swipe action processing.
    private int swipePosition = -1;
    /**
     * swipePosition holds the action id and swipeTrackTag the row index. recordSwipe writes both,
     * and onClose reads them and resets both to -1. They are shared by all rows, so a second
     * button press before a close overwrites the first.
     */
    private int swipeTrackTag = -1;

    /**
     * Caches the child views of a row. It is stored as the row's tag in newView. Fields missing
     * from the inflated layout stay null, for example the list-only fields in grid mode and all
     * swipe buttons when swipe is off.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView info;
        public TextView fileExt;
        public TextView duration;
        public TextView trackNumber;
        public ImageView icon;
        public ImageView horzExpander;
        public ImageView contextMenu;
        /**
         * Last request started for this holder. bindView cancels it before binding a new entry, so
         * a recycled row drops the request made for the row it showed earlier.
         */
        public ArtworkRequest artworkRequest;
        public View backArea;
        public View backAreaBottom;
        public JRoundCheckBox checkBox;
        public View trackItem;
        public View gridItemLayout;
        public View infoArea;
        public View iconArea;
        public View infoAreaTag;

        // begin: swipe action
        public SwipeLayout swipeLayout;
        /**
         * Filled only by bindSwipeLayout, and only when swipe was enabled when the view was
         * created; otherwise these fields stay null.
         */
        public ImageButton playNextButton;
        public ImageButton addToNowPlayingButton;
        public ImageButton playButton;
        public ImageButton shuffleButton;
        public ImageButton renameButton;
        public ImageButton addToPlaylistButton;
        public ImageButton favoriteButton;
        public ImageButton deleteButton;
        public ImageButton copyButton;
        public ImageButton playAllButton;

        // end: swipe action
    }

    /**
     * Context and activity are the same object. The activity is later cast to JFolderBrowserWnd
     * for selection counts, context actions and the grayscale filter, and a failed cast is caught
     * and ignored. setViewMode here also creates styler.
     */
    public TrackListAdapter(Activity act, int vm) {
        super(act);
        this.context = activity = act;
        inflater = LayoutInflater.from(act);
        setViewMode(vm);
    }

    /**
     * Returns 0 for a null list instead of throwing.
     */
    public int getCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Only checkable entries are changed, and changed records whether any of them actually
     * flipped. With three checkable entries already checked, setAllChecked(true, true) leaves
     * changed false, so neither a refresh nor a count update happens. Passing bUpdate false lets a
     * caller change states without either.
     */
    public void setAllChecked(boolean bCheck, boolean bUpdate) {
        try {
            if (items != null) {
                boolean changed = false;
                for (BrowserEntry b : items) {
                    if (b.isCheckable()) {
                        if (b.isChecked() != bCheck) {
                            changed = true;
                        }
                        b.setChecked(bCheck);
                    }
                }
                if (changed && bUpdate) {
                    // The list is refreshed first, then the new checked and total counts go to the
                    // window. An activity that is not a JFolderBrowserWnd throws here, and the
                    // catch swallows it.
                    notifyDataSetChanged();
                    ((JFolderBrowserWnd) activity).updateSelectionCount(countChecked(), itemCount());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A refresh is requested only when the art flag or the track-number flag changes; changing
     * only the extra flag requests none.
     */
    public void setDisplayOptions(boolean artOn, boolean trackOn, boolean extra) {
        if (showArt != artOn || showTrackNumber != trackOn) {
            notifyDataSetChanged();
        }
        showArt = artOn;
        showTrackNumber = trackOn;
        showExtraInfo = extra;
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    public void setPendingKey(String key) {
        pendingKey = key;
    }

    /**
     * Two view types, matching the 0 and 1 returned by getItemViewType. In list mode, newView
     * inflates a separate folder layout for type 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Folders are type 1 and tracks type 0. A null list or an out-of-range position falls back to
     * 0 through the catch.
     */
    @Override
    public int getItemViewType(int position) {
        try{
            BrowserEntry e = items.get(position);
            if (e.isFolder())
                return 1;
            else
                return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (items != null)
            return items.get(position);
        else
            return null;
    }

    /**
     * Uses the position as the id, so ids change whenever the list is replaced or reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stops styler's outstanding requests before swapping the list, then resets playingPosition
     * and pendingKey because both refer to the old contents. The list is stored as given, not
     * copied, before refresh is called.
     */
    public void setItems(List<BrowserEntry> list) {
        styler.stopRequests();
        playingPosition = -1;
        items = list;
        pendingKey = null;
        refresh();
    }

    public boolean isSelectionMode(){
        return selectionMode;
    }

    /**
     * Requests a refresh only when the mode actually changes; bindCheckbox and bindVisibility read
     * the flag on the next bind.
     */
    public void setSelectionMode(boolean flag) {
        if (this.selectionMode != flag) {
            this.selectionMode = flag;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Counts checked folders whose id is 0 or more; checked tracks are not counted. With a checked
     * folder of id 3, a checked folder of id -1 and a checked track, the result is 1. Any
     * exception yields 0.
     */
    public int countPlayable() {
        try {
            int cnt = 0;
            if (items == null || items.size() == 0) {
                return 0;
            } else {
                for (BrowserEntry e : items) {
                    if (e.isChecked()) {
                        if (e.isFolder()) {
                            if (e.getId() >= 0)
                                cnt++;
                        }
                    }
                }
                return cnt;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null, not an empty array, for a null or empty list. It returns an empty array when
     * the list has entries but none is both checked and checkable. Indexes come out in ascending
     * order.
     */
    public Integer[] getCheckedPositions() {
        try {
            if (items == null || items.size() == 0) {
                return null;
            } else {
                List<Integer> indexList = new ArrayList<Integer>();
                for (int i = 0; i < items.size(); i++) {
                    BrowserEntry b = items.get(i);
                    if (b.isChecked()) {
                        if (b.isCheckable()){
                            indexList.add(i);
                        }
                    }
                }

                Integer[] checkedIndexes = indexList.toArray(new Integer[]{});
                return checkedIndexes;
            }
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Same result as getCount; used when counts are reported to the window.
     */
    public int itemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * An entry counts only when it is both checked and checkable, so a checked flag left on a
     * non-checkable entry is ignored; this matches getCheckedPositions.
     */
    public int countChecked() {
        try {
            int cnt = 0;
            if (items == null || items.size() == 0) {
                return 0;
            } else {
                Iterator it = items.iterator();
                for (BrowserEntry b : items) {
                    if (b.isChecked()) {
                        if (b.isCheckable()) {
                            cnt++;
                        }
                    }
                }
                return cnt;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Folders with a negative id cannot be toggled. Unlike the checkbox listener in newView, this
     * method does not consult isCheckable. After the flag flips, the list is refreshed and the
     * counts are reported; a bad index or a wrong activity type is swallowed by the catch.
     */
    public void toggleItem(int index) {
        try {
            if (items != null) {
                BrowserEntry e = items.get(index);

                if (e.isFolder() && e.getId() < 0)
                    return;

                boolean toggled = !e.isChecked();
                e.setChecked(toggled);
                notifyDataSetChanged();
                ((JFolderBrowserWnd) activity).updateSelectionCount(countChecked(), itemCount());
            }
        } catch (Exception e) {
        }
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    /**
     * Chooses the row layout from the layout type. It creates styler on the first call and only
     * restyles it on later calls. It requests no refresh itself.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
        if (MediaActions.getLayoutType(viewMode) == 1) {
            itemLayoutRes = R.layout.grid_item_common;
        } else if (MediaActions.getLayoutType(viewMode) == 2) {
            itemLayoutRes = R.layout.grid_item_common2;
        } else {
            itemLayoutRes = R.layout.folderbrowser_item;
        }
        if (styler == null) {
            styler = new AlbumArtCache(context, activity, viewMode);
        } else {
            styler.setLayoutStyle(context, activity, viewMode);
        }
    }

    /**
     * Only stored; it affects rows as they are next bound.
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public AlbumArtCache getStyler() {
        return styler;
    }

    /**
     * Storage permission overrides the argument, so passing true still leaves swipe off without
     * that permission. Drawers and button listeners are set up only in newView, so views created
     * while swipe was off stay without them.
     */
    public void setSwipeEnabled(boolean flag) {
        swipeEnabled = flag;
        if (!PermissionUtils.hasStoragePermission(context)) {
            swipeEnabled = false;
        }
    }

    public void onRefresh() {
    }

    /**
     * Only stops styler's requests; the holders' artworkRequest fields are not cleared.
     */
    public void clearArtwork() {
        styler.stopRequests();
    }

    /**
     * Does nothing when accent colors are unsupported. A checked icon takes the first accent color
     * as its filter; when unchecked, or when no accent colors are available, the filter is
     * cleared.
     */
    private void tintIcon(ImageView v, boolean bChecked) {
        if (!AppSettings.supportsAccentColors())
            return;
        if (!bChecked) {
            v.setColorFilter(null);
        } else {
            int[] colors = ColorUtils.getAccentColors(context);
            if (colors != null) {
                v.setColorFilter(colors[0]);
            } else {
                v.setColorFilter(null);
            }
        }
    }

    /**
     * Runs once per new row view. Listeners set here stay with the view through recycling, so they
     * read per-row data from tags that bindView refreshes rather than from a captured position.
     */
    @Override
    public View newView(int position, ViewGroup parent) {
        int layoutRes = itemLayoutRes;

        // in list mode, folders use their own layout
        if(MediaActions.getLayoutType(viewMode) == 0){
            // Only list mode swaps the layout for folders; the grid modes use itemLayoutRes for
            // both view types.
            if(getItemViewType(position) == 1){
                layoutRes = R.layout.folderbrowser_folder;
            }
        }

        // attachToRoot is false so the list can add the row itself; parent only supplies the
        // layout parameters.
        View view = inflater.inflate(layoutRes, parent, false);

        ViewHolder vh = new ViewHolder();

        // Any lookup may return null when the layout lacks that id. If a cast or a listener setup
        // throws, the rest of this block is skipped and the holder keeps its remaining fields
        // null.
        try {
            vh.trackItem = view.findViewById(R.id.track_list_item);
            vh.icon = (ImageView) view.findViewById(R.id.icon);
            vh.duration = (TextView) view.findViewById(R.id.duration);
            vh.trackNumber = (TextView) view.findViewById(R.id.currentnumber);
            vh.infoArea = view.findViewById(R.id.info_area);
            vh.iconArea = view.findViewById(R.id.icon_area);
            vh.backArea = view.findViewById(R.id.back_area);
            vh.backAreaBottom = view.findViewById(R.id.back_area_bottom);
            vh.checkBox = (JRoundCheckBox) view.findViewById(R.id.check);
            vh.contextMenu = (ImageView) view.findViewById(R.id.context_menu);
            // Grid layouts name the text views line1 and line2, and list layouts name them title
            // and info. fileExt and horzExpander are looked up in list mode only, and
            // gridItemLayout and infoAreaTag in grid mode only.
            if (MediaActions.getLayoutType(viewMode) != 0) {
                vh.title = (TextView) view.findViewById(R.id.line1);
                vh.info = (TextView) view.findViewById(R.id.line2);
                vh.gridItemLayout = view.findViewById(R.id.grid_item_layout);
                vh.infoAreaTag = view.findViewById(R.id.info_area_tag);
            } else {
                vh.title = (TextView) view.findViewById(R.id.title);
                vh.info = (TextView) view.findViewById(R.id.info);
                vh.fileExt = (TextView) view.findViewById(R.id.fileExt);
                vh.horzExpander = (ImageView) view.findViewById(R.id.horz_expander);
            }

            if(vh.horzExpander != null){
                // Opens the activity's context menu for the tapped expander; failures are ignored.
                vh.horzExpander.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            activity.openContextMenu(view);
                        }catch(Exception e){
                        }
                    }
                });
            }

            if(vh.contextMenu != null){
                // Gives the grid rows' context-menu icon the same behaviour.
                vh.contextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            activity.openContextMenu(view);
                        }catch(Exception e){
                        }
                    }
                });
            }

            if (vh.checkBox != null) {
                vh.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // toggle runs before the entry update, so isChecked below already
                            // returns the new state.
                            JRoundCheckBox cb = (JRoundCheckBox) view;
                            if (cb != null) {
                                cb.toggle();
                                // The position comes from the tag that bindCheckbox sets on each
                                // bind, so the click applies to the entry the row shows now. A
                                // missing tag fails unboxing and is caught.
                                int i = (int) cb.getTag();

                                // apply checked state to actual entry.
                                if (items != null) {
                                    // An out-of-range index leaves all entries alone, but the
                                    // counts below are still reported.
                                    if (i >= 0 && i < items.size()) {
                                        BrowserEntry e = items.get(i);
                                        if (e.isCheckable())        // avoid check status for non-file item.
                                            e.setChecked(cb.isChecked());
                                    }
                                }

                                ((JFolderBrowserWnd) activity).updateSelectionCount(countChecked(), itemCount());
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            // Applied once, when the view is created; an activity of another type throws and is
            // ignored.
            JFolderBrowserWnd wnd = (JFolderBrowserWnd) activity;
            wnd.applyGrayscaleFilter(vh.icon);
        }catch(Exception e){
        }

        // apply swipe layout, if enabled.
        bindSwipeLayout(view, vh);

        // Tagged after bindSwipeLayout, so the holder already carries the swipe buttons that
        // bindView uses.
        view.setTag(vh);

        return view;
    }

    /**
     * Because rows are recycled, state set for one entry must be undone for the next. This is why
     * most branches below set visibility, selection and backgrounds both ways rather than only on.
     */
    @Override
    public void bindView(final int position, View view) {
        // Assumes the view came from newView. A view without a ViewHolder tag would fail here.
        ViewHolder vfh = (ViewHolder) view.getTag();
        // Not guarded: a position outside the list throws out of bindView.
        BrowserEntry entry = items.get(position);

        // begin: bind swipe layout
        bindSwipeButtons(vfh, entry, position);
        // end: bind swipe layout

        int viewKind = MediaActions.getLayoutType(viewMode);

        applySizes(vfh, entry, viewKind);
        bindVisibility(vfh, entry, viewKind);

        // Defaults kept by folder rows, which skip the track branch: empty text, no span, and -1
        // for the ids and the date.
        String line1 = "";
        String line2 = "";
        CharSequence line3 = null;
        long dateAdded = -1;
        long albumId = -1;
        long artistId = -1;
        String albumName = null;
        String genreName = null;

        try {
            // set text
            if (entry.isFolder()) {
                // Folders hide the extension view. line1 takes the entry's file-extension field
                // and line2 its album-name field; these later fill the info and duration views.
                if (vfh.fileExt != null) {
                    vfh.fileExt.setVisibility(View.INVISIBLE);
                    vfh.fileExt.setText("");
                }
                line1 = entry.getFileExt();
                line2 = entry.getAlbumName();
                vfh.title.setText(entry.getTitle());
            } else {
                dateAdded = entry.getDateAdded();
                albumId = entry.getAlbumId();
                artistId = entry.getArtistId();
                // Artist, album and composer text are repaired with encoding and trimmed. The
                // composer text is kept in genreName and later sent as the request's artistName.
                String artistName = TextHelper.fixMojibakeTrimmed(entry.getArtist(), encoding);
                albumName = TextHelper.fixMojibakeTrimmed(entry.getAlbum(), encoding);
                genreName = TextHelper.fixMojibakeTrimmed(entry.getComposer(), encoding);
                line2 = entry.getAlbumName();

                // When either name is empty, line1 is the artist alone, which may itself be empty,
                // and no span is built.
                if (TextUtils.isEmpty(artistName) || TextUtils.isEmpty(albumName)) {
                    line1 = artistName;
                } else {
                    // With artist A and album B, line1 becomes "A / B". Outside grid layout 1,
                    // line3 becomes A, four spaces, B: six characters in all. The span from 6 - 1
                    // = 5 to 6 colours only B in the secondary text color.
                    line1 = artistName + " / " + albumName;
                    if (viewKind != 1) {
                        SpannableString ss = new SpannableString(artistName + "    " + albumName);
                        line3 = ss;

                        ss.setSpan(new ForegroundColorSpan(ThemeUtils.getSecondaryTextColor()),
                                ss.length() - albumName.length(),
                                ss.length(), 0);
                    }
                }
                if (vfh.fileExt != null) {
                    vfh.fileExt.setVisibility(View.VISIBLE);
                    vfh.fileExt.setText(entry.getFileExt());
                }
                if (vfh.trackNumber != null) {
                    vfh.trackNumber.setVisibility(View.VISIBLE);
                    // Shows the stored track number plus one, so a stored 0 is displayed as 1.
                    vfh.trackNumber.setText(String.format("%d", entry.trackNumber + 1));
                }

                // Mode 10 applies only to entries with artwork; modes 11 and 12 apply to all
                // tracks. The title view then shows line1, and line1 and line3 switch to the track
                // title, so the info view shows the title in place of the artist and album span.
                if((entry.hasArtwork() && displayMode == 10) ||
                    displayMode == 11 ||
                    displayMode == 12
                   ) {
                    vfh.title.setText(line1);

                    line1 = entry.getTitle();
                    SpannableString ssTitle = new SpannableString(line1);
                    line3 = ssTitle;
                }else {
                    vfh.title.setText(entry.getTitle());
                }
            }

            // pendingKey is compared with the path ignoring case, and it is cleared on the first
            // match, so at most one bind highlights it. This happens only while
            // FeatureFlags.isHighlightEnabled is true.
            if (FeatureFlags.isHighlightEnabled() &&
                    !TextUtils.isEmpty(pendingKey) &&
                    entry.getPath().equalsIgnoreCase(pendingKey)) {
                DisplayUtils.highlight(vfh.title);
                pendingKey = null;
            }
        } catch (Exception e) {
        }

        // key identifies the row to the artwork request, the text-view tags and bindBackground.
        // Tracks use their path, negative-id folders use the single character *, and other folders
        // use the path normalized by FileUtils when it is longer than one character.
        String key = entry.getPath();
        if(entry.isFolder()){
            // The one-character * key never passes the length check in bindBackground, so these
            // folders never get the now-playing styling.
            if(entry.getId() < 0){
                // folder
                key = "*";
            }else {
                // album / artist
                if(key.length() > 1) {
                    String sectionKey = FileUtils.normalizePath(key);
                    key = sectionKey;
                }
            }
        }

        // bind background and expander state.
        bindBackground(vfh, entry, view, position, viewKind, key);

        // bind checkbox
        bindCheckbox(context, vfh, entry, position, viewKind);

        // Stays null for a track that has artwork and a nonzero size while art is hidden, and for
        // any row when an exception is thrown before a request is built; then no request is sent.
        ArtworkRequest req = null;

        try {
            // The span takes precedence over plain line1 when one was built; the duration view
            // shows line2.
            if (line3 != null) {
                vfh.info.setText(line3);
            } else {
                vfh.info.setText(line1);
            }
            vfh.duration.setText(line2);
            vfh.info.setTag(key);
            vfh.duration.setTag(key);

            // Cancel pending artwork request, if any
            if (vfh.artworkRequest != null) {
                // Cancelled before anything new is requested, so an earlier request on this
                // recycled holder is dropped even when this bind builds none.
                vfh.artworkRequest.cancel();
                vfh.artworkRequest = null;
            }

            // Grid rows toggle the icon itself; list rows toggle the whole icon area.
            if (showArt) {
                if(viewKind != 0) {
                    vfh.icon.setVisibility(View.VISIBLE);
                }else {
                    vfh.iconArea.setVisibility(View.VISIBLE);
                }
                if (!entry.isFolder()) {
                    // track
                    if (entry.hasArtwork() && (entry.getSize() > 0)) {
                        // pass album and composer text along with the request.
                        req = new ArtworkRequest(0, key, vfh.icon, dateAdded, albumId, artistId, null, "", null, "");
                        if (!TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(genreName)) {
                            req.albumName = albumName;
                            req.artistName = genreName;
                            Logger.log("CACHE: start request: " + req.albumName + " / " + req.artistName);
                        }
                        req.backgroundView = vfh.iconArea;
                        req.mode = 1;
                    } else {
                        // Tracks without usable artwork pass the info and duration views along;
                        // grid layout 1 uses type 7, and the other layouts use type 6.
                        if(viewKind == 1) {
                            req = new ArtworkRequest(7, key, vfh.icon, dateAdded, albumId, artistId, vfh.info, "", vfh.duration, "");
                        }else{
                            req = new ArtworkRequest(6, key, vfh.icon, dateAdded, albumId, artistId, vfh.info, "", vfh.duration, "");

                        }
                    }
                } else {
                    // folder
                    boolean useSwipe = FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber);
                    // Folders use type 20 when FeatureFlags.isSwipeActionEnabled accepts the art
                    // and track-number flags, and type 5 otherwise. The info view is passed only
                    // when line1 is empty, and the date and ids are -1.
                    int reqType = useSwipe ? 20 : 5;
                    if (TextUtils.isEmpty(line1)) {
                        req = new ArtworkRequest(reqType, key, vfh.icon, -1, -1, -1, vfh.info, "", vfh.duration, "");
                    } else {
                        req = new ArtworkRequest(reqType, key, vfh.icon, -1, -1, -1, null, "", vfh.duration, "");
                    }
                }
            } else {
                // With art off, the icon or icon area is removed from the layout. Folders and
                // artless tracks still get text-only requests built without an image view.
                if (viewKind != 0) {
                    vfh.icon.setVisibility(View.GONE);
                }else {
                    vfh.iconArea.setVisibility(View.GONE);
                }
                if (entry.isFolder()) {
                    if (TextUtils.isEmpty(line1)) {
                        req = new ArtworkRequest(5, key, vfh.info, "", vfh.duration, "");
                    } else {
                        req = new ArtworkRequest(5, key, null, "", vfh.duration, "");
                    }
                } else {
                    // track
                    if (!entry.hasArtwork() || (entry.getSize() == 0)) {
                        if (viewKind == 1) {
                            req = new ArtworkRequest(7, key, vfh.info, "", vfh.duration, "");
                        }else {
                            req = new ArtworkRequest(6, key, vfh.info, "", vfh.duration, "");
                        }
                    }
                }
            }

            // The holder keeps the request so the next bind of this view can cancel it.
            if (req != null) {
                vfh.artworkRequest = req;
                styler.loadImageAsync(req);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the same swipe layout id for every position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    /**
     * Reads the row position stored under R.id.swipe_play. close() closes the drawer, and the
     * close is what later fires onClose.
     */
    private int readSwipeTag(ViewHolder vh) {
        // Throws if the tag is missing or is not an Integer; recordSwipe catches this.
        int idx = (Integer) vh.swipeLayout.getTag(R.id.swipe_play);
        vh.swipeLayout.close();
        return idx;
    }

    /**
     * Stores the action for onClose to run. The parameter v is unused. If the position tag is
     * missing, the exception is caught and nothing is recorded.
     */
    private void recordSwipe(View v, ViewHolder vh, final int actionId) {
        try {
            // If readSwipeTag throws, neither field is written.
            swipeTrackTag = readSwipeTag(vh);
            swipePosition = actionId;
        } catch (Exception e) {
        }
    }

    /**
     * Runs on every bind, unlike bindSwipeLayout, to point the row's drawer at the current
     * position and entry kind.
     */
    private void bindSwipeButtons(ViewHolder vfh, BrowserEntry entry, int position) {
        try {
            if (swipeEnabled && vfh.swipeLayout != null) {
                // onOpen and recordSwipe read the row position back from this tag.
                vfh.swipeLayout.setTag(R.id.swipe_play, position);

                // The add-to-playlist button also carries the position in its own tag.
                vfh.addToPlaylistButton.setTag(position);

                // Tracks show the favorite button and hide shuffle; folders do the reverse;
                // play-all shows for both. onOpen uses the favorite button's visibility to decide
                // whether to query the favorite state.
                if (!entry.isFolder()) {
                    vfh.shuffleButton.setVisibility(View.GONE);
                    vfh.favoriteButton.setVisibility(View.VISIBLE);
                    vfh.playAllButton.setVisibility(View.VISIBLE);
                } else {
                    vfh.shuffleButton.setVisibility(View.VISIBLE);
                    vfh.favoriteButton.setVisibility(View.GONE);
                    vfh.playAllButton.setVisibility(View.VISIBLE);
                }

                // The parent entry titled .. cannot be swiped. Every other row re-enables swipe,
                // because a recycled view may have shown .. before.
                if (entry.isFolder() && TextUtils.equals(entry.getTitle(), "..")) {
                    // disable swipe for ".."
                    vfh.swipeLayout.setSwipeEnabled(false);
                } else {
                    vfh.swipeLayout.setSwipeEnabled(true);
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * Negative-id folders lose their checkbox in every mode. For other rows, the position tag is
     * refreshed for the checkbox listener. In selection mode, list rows hide the info area,
     * duration and expander, while grid rows disable the context menu and show the back area.
     */
    private void bindCheckbox(Context context, ViewHolder vfh, BrowserEntry entry, int position, int viewKind) {
        try{
            if(entry.isFolder() && entry.getId() < 0){
                vfh.checkBox.setChecked(false);
                vfh.checkBox.setVisibility(View.GONE);
            }else {
                vfh.checkBox.setTag(position);
                if (selectionMode) {
                    if (viewKind == 0) {
                        vfh.infoArea.setVisibility(View.INVISIBLE);
                        vfh.duration.setVisibility(View.INVISIBLE);
                        vfh.horzExpander.setVisibility(View.INVISIBLE);
                        vfh.checkBox.setForListView(ThemeUtils.isDarkTheme());
                    } else {
                        vfh.contextMenu.setEnabled(false);
                        vfh.checkBox.setForGridView();
                        vfh.backArea.setVisibility(View.VISIBLE);
                    }
                    vfh.checkBox.setVisibility(View.VISIBLE);
                    if(AppSettings.supportsAccentColors()) {
                        int[] colors = ColorUtils.getAccentColors(activity);
                        if (colors != null) {
                            vfh.checkBox.setCheckedColor(colors[0]);
                        }
                    }
                    // The checkbox mirrors the entry, so the checked state survives scrolling and
                    // recycling.
                    vfh.checkBox.setChecked(entry.isChecked());
                } else {
                    // Restoration runs only when the checkbox is still visible, that is, when this
                    // view was last bound in selection mode; otherwise the row is left as
                    // bindVisibility set it.
                    if (vfh.checkBox.getVisibility() == View.VISIBLE) {
                        vfh.checkBox.setChecked(false);
                        vfh.checkBox.setVisibility(View.GONE);
                        if (viewKind == 0) {
                            vfh.infoArea.setVisibility(View.VISIBLE);
                            vfh.duration.setVisibility(View.VISIBLE);
                            vfh.horzExpander.setVisibility(View.VISIBLE);
                        } else {
                            vfh.contextMenu.setEnabled(true);
                            vfh.backArea.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * A row counts as current when the now-playing path contains its key as a substring and the
     * key is longer than one character; with a now-playing path /m/a/x and key /m/a, the row is
     * current. List rows then style the track number and expander, grid layout 1 the icon area and
     * bottom back area, and grid layout 2 the icon area and track number.
     */
    private void bindBackground(ViewHolder vfh, BrowserEntry entry, View view, int position, int viewKind, String key) {
        String nowPlayingGroup = MediaActions.getNowPlayingPath();
        try {
            if (nowPlayingGroup != null && nowPlayingGroup.contains(key) && key.length() > 1) {
                if(viewKind == 0) {
                    vfh.trackNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                    vfh.trackNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                    // A current folder in list mode gets a selected, accent-tinted expander. It
                    // gets the icon background only with the swipe flag on and an id of 0 or more,
                    // and a transparent one otherwise.
                    if(entry.isFolder()) { // folder
                        // draw border if same-folder
                        if(FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber) && entry.getId() >= 0) {
                            vfh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        }else{
                            vfh.iconArea.setBackgroundColor(Color.TRANSPARENT);
                        }
                        vfh.horzExpander.setSelected(true);
                        tintIcon(vfh.horzExpander, true);
                    }else{ // track
                        // draw border if same-album
                        vfh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        // Current tracks always get the icon background, and their expander is
                        // cleared.
                        vfh.horzExpander.setSelected(false);
                        tintIcon(vfh.horzExpander, false);
                    }
                } else if(viewKind == 1) {
                    // Grid layout 1 borders tracks, and folders with an id of 0 or more under the
                    // swipe flag; other folders get the transparent grid border.
                    if((entry.isFolder() && FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber) && entry.getId() >= 0) ||
                            (!entry.isFolder())) {
                        // draw border if same-folder
                        vfh.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                    }else{
                        vfh.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                    }
                    vfh.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
                } else {
                    // Grid layout 2 applies the same rule but also requires showArt.
                    if(showArt && (!entry.isFolder() ||
                            (FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber) && entry.getId() >= 0))) {
                        // draw border if same-album
                        vfh.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                    }else{
                        vfh.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                    }
                    vfh.trackNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                    vfh.trackNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                }
            } else {
                if(viewKind == 0) {
                    // Normal styling resets the track number to the default rounded background and
                    // number color, undoing any current styling left on a recycled row.
                    vfh.trackNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                    vfh.trackNumber.setTextColor(ThemeUtils.getNumberTextColor());
                    if(entry.isFolder()) {  // folder
                        if(FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber) && entry.getId() >= 0) {
                            vfh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        }else{
                            vfh.iconArea.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Outside the now-playing match, a list-mode folder still shows a selected
                        // expander when its position equals playingPosition.
                        if (position == playingPosition) {
                            vfh.horzExpander.setSelected(true);
                            tintIcon(vfh.horzExpander, true);
                        }else {
                            vfh.horzExpander.setSelected(false);
                            tintIcon(vfh.horzExpander, false);
                        }
                    }else {     // song
                        // draw border if same-album
                        vfh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        vfh.horzExpander.setSelected(false);
                        tintIcon(vfh.horzExpander, false);
                    }
                } else if(viewKind == 1) {
                    if((entry.isFolder() && FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber) && entry.getId() >= 0) ||
                            (!entry.isFolder())) {
                        // draw border if same-folder
                        vfh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                    }else{
                        vfh.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                    }
                    vfh.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
                } else {
                    if(showArt && (!entry.isFolder() ||
                            (FeatureFlags.isSwipeActionEnabled(showArt && showTrackNumber) && entry.getId() >= 0))) {
                        // draw border if same-album
                        vfh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                    }else{
                        vfh.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                    }
                    vfh.trackNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                    vfh.trackNumber.setTextColor(ThemeUtils.getNumberTextColor());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Apply dynamic sizing for main thumbnail icon, context menu action bar, track item height, and fonts.
     */
    private void applySizes(ViewHolder vfh, BrowserEntry entry, int viewKind) {
        try {
            // use left/right padding value from style, and top/bottom padding from layout.
            if (vfh.contextMenu != null) {
                // Horizontal padding comes from styler; vertical padding reuses the layout's top
                // value for both top and bottom.
                int icon_left_padding = styler.paddingLeft;
                int icon_right_padding = styler.paddingRight;
                int icon_top_padding = vfh.contextMenu.getPaddingTop();
                int icon_bottom_padding = icon_top_padding;
                vfh.contextMenu.setPadding(icon_left_padding, icon_top_padding, icon_right_padding, icon_bottom_padding);
            }
            // Selected is the state a TextView needs to marquee-scroll long text.
            vfh.title.setSelected(true);
            vfh.info.setSelected(true);
            if (viewKind != 0) {
                // Grid layout 1 sizes the whole grid item. With art it is an itemSize square;
                // otherwise it is itemSize wide and the no-art dimension tall.
                if (viewKind == 1) {
                    // Sizing is applied only when the width or height differs from the expected
                    // size, so a recycled view that is already sized skips the layout change and
                    // the text-size updates.
                    int grid1Height = showArt ? itemSize : context.getResources().getDimensionPixelSize(R.dimen.browser_grid1_item_no_albumart_height);
                    if (vfh.gridItemLayout.getLayoutParams().width != itemSize
                            || vfh.gridItemLayout.getLayoutParams().height != grid1Height) {
                        vfh.gridItemLayout.getLayoutParams().width = itemSize;
                        vfh.gridItemLayout.getLayoutParams().height = grid1Height;

                        // grid view mode 1, dynamic height adjustment
                        styler.applyGrid1InfoStyle(vfh.infoAreaTag);

                        // Text sizes follow styler.textSize in dip: the title is one larger, and
                        // info is equal.
                        vfh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styler.textSize + 1);
                        vfh.info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styler.textSize + 0);
                    }
                } else {
                    // Grid layout 2 sizes only the icon area, with the same art and no-art rule
                    // for its height.
                    int grid2Height = showArt ? itemSize : context.getResources().getDimensionPixelSize(R.dimen.browser_grid2_item_no_albumart_height);
                    if (vfh.iconArea.getLayoutParams().width != itemSize
                            || vfh.iconArea.getLayoutParams().height != grid2Height) {
                        vfh.iconArea.getLayoutParams().width = itemSize;
                        vfh.iconArea.getLayoutParams().height = grid2Height;

                        // grid view mode 2, dynamic height adjustment
                        styler.applyGrid2InfoStyle(vfh.infoAreaTag);

                        // With a styler.textSize of 14, the title becomes 15 dip, info 14,
                        // duration 12 and the track number 9.
                        vfh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styler.textSize + 1);
                        vfh.info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styler.textSize + 0);
                        vfh.duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styler.textSize - 2);
                        vfh.trackNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styler.textSize - 5);
                    }
                }
            } else {
                // track item height
                if (itemSize > 0 &&
                        vfh.trackItem.getLayoutParams().height != itemSize) {
                    // List rows take itemSize as their height only when it is positive and differs
                    // from the current height; the thumbnail size and the title line limit are
                    // updated with it.
                    vfh.trackItem.getLayoutParams().height = itemSize;

                    // adjust thumbnail size
                    int subMargin = context.getResources().getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
                    // The thumbnail is a square shrunk by twice the left-margin dimension:
                    // itemSize 100 with a margin of 8 pixels gives 84 by 84.
                    vfh.iconArea.getLayoutParams().width = itemSize - subMargin;
                    vfh.iconArea.getLayoutParams().height = itemSize - subMargin;

                    // multiLineTitles allows three title lines instead of two.
                    vfh.title.setMaxLines(multiLineTitles ? 3 : 2);
                }

                // List text sizes are in pixels and are applied only when the title size differs.
                // An itemSize or titleTextSize of 0 or less leaves the layout's own sizes.
                if (titleTextSize > 0 && vfh.title.getTextSize() != titleTextSize) {
                    // Sizes are applied in pixels, the unit that getTextSize reports, so the
                    // comparison above matches once they are set. The extension view uses the
                    // duration size.
                    vfh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                    vfh.info.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                    vfh.trackNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
                    vfh.fileExt.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                    vfh.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Folders show info and hide the track number. In list mode they use the folder menu icon,
     * with the expander visible only for ids of 0 or more outside selection mode; otherwise it is
     * INVISIBLE, so the row keeps its width. In grid mode they show the context menu only for ids
     * of 0 or more.
     */
    private void bindVisibility(ViewHolder vfh, BrowserEntry entry, int viewKind) {
        try {
            if (entry.isFolder()) {
                vfh.info.setVisibility(View.VISIBLE);
                if(viewKind != 0) {
                    if (vfh.contextMenu != null) {
                        if (entry.getId() >= 0) {
                            vfh.contextMenu.setVisibility(View.VISIBLE);
                        } else {
                            vfh.contextMenu.setVisibility(View.GONE);
                        }
                    }
                }else {
                    vfh.infoArea.setVisibility(View.VISIBLE);
                    vfh.horzExpander.setImageResource(ThemeUtils.getFolderMenuIcon());
                    if(entry.getId() >= 0 && !selectionMode) {
                        vfh.horzExpander.setVisibility(View.VISIBLE);
                    }else {
                        vfh.horzExpander.setVisibility(View.INVISIBLE);
                    }
                }
                if (vfh.trackNumber != null) {
                    vfh.trackNumber.setVisibility(View.GONE);
                }
            } else {
                // Tracks show the info area, info and context menu in every layout kind, and in
                // list mode also the expander with the track menu icon.
                vfh.infoArea.setVisibility(View.VISIBLE);
                vfh.info.setVisibility(View.VISIBLE);
                if(vfh.contextMenu != null) {
                    vfh.contextMenu.setVisibility(View.VISIBLE);
                }
                if(viewKind == 0) {
                    vfh.horzExpander.setVisibility(View.VISIBLE);
                    vfh.horzExpander.setImageResource(ThemeUtils.getTrackMenuIcon());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called once per view from newView. Without a swipe layout nothing happens. With swipe off,
     * the layout is kept but swiping is disabled, and no buttons or listeners are set up.
     */
    private void bindSwipeLayout(View view, ViewHolder vfh) {
        try {
            vfh.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);

            if (vfh.swipeLayout == null) {
                return;
            }

            if (!swipeEnabled) {
                vfh.swipeLayout.setSwipeEnabled(false);
                return;
            }

            // begin: swipe layout
            View rightDrawerView = vfh.swipeLayout.findViewById(R.id.swipe_button_right_layout);
            // The right and left button layouts are registered as drawers for their edges.
            vfh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rightDrawerView);
            View leftDrawerView = vfh.swipeLayout.findViewById(R.id.swipe_button_left_layout);
            vfh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, leftDrawerView);

            // add buttons
            vfh.playNextButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_play_next);
            // playNextButton, addToNowPlayingButton, playButton, shuffleButton,
            // addToPlaylistButton, favoriteButton and deleteButton are later used without null
            // checks, so the swipe layout needs all seven. A missing one throws, and the outer
            // catch skips the remaining listeners. copyButton and playAllButton are optional.
            vfh.addToNowPlayingButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_add_to_now_playing);
            vfh.playButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_play);
            vfh.shuffleButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_shuffle);

            // Rename, move-to-top and download buttons are hidden whenever present. Copy is shown
            // only when FeatureFlags.isFileCopyEnabled is true.
            vfh.renameButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_rename);
            if(vfh.renameButton != null){
                vfh.renameButton.setVisibility(View.GONE);
            }
            vfh.playAllButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_play_all);
            ImageButton moveTopView = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_move_top);
            if(moveTopView != null){
                moveTopView.setVisibility(View.GONE);
            }

            vfh.addToPlaylistButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_add_to_playlist);
            vfh.favoriteButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_add_to_favorites);
            vfh.deleteButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_delete);
            vfh.copyButton = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_copy);
            if(vfh.copyButton != null && FeatureFlags.isFileCopyEnabled()) {
                vfh.copyButton.setVisibility(View.VISIBLE);
            }
            ImageButton downloadView = (ImageButton) vfh.swipeLayout.findViewById(R.id.swipe_download);
            if(downloadView != null){
                downloadView.setVisibility(View.GONE);
            }

            // The listener captures this holder, so its callbacks read the row index from the
            // swipe layout's tag, which bindSwipeButtons refreshes on every bind.
            vfh.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    // change add-to-favorite icon for track
                    try {
                        // Only track rows show the favorite button, so folders skip the lookup.
                        // The icon is chosen from JMediaContentProvider.isFavorite on each open
                        // rather than cached.
                        if (vfh.favoriteButton.getVisibility() == View.VISIBLE) {
                            int index = (int) vfh.swipeLayout.getTag(R.id.swipe_play);
                            BrowserEntry e = items.get(index);
                            if (!e.isFolder()) {
                                MediaItem item = new MediaItem(e);
                                boolean isFavorite = JMediaContentProvider.isFavorite(context, item);
                                if (isFavorite) {
                                    vfh.favoriteButton.setImageResource(R.drawable.swipe_btn_remove_from_favorites);
                                } else {
                                    vfh.favoriteButton.setImageResource(R.drawable.swipe_btn_add_to_favorites);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    try {

                        // A close with no recorded action only resets the fields. With delete
                        // pressed on row 4, swipeTrackTag is 4 and swipePosition is 10, and the
                        // posted task calls handleContextAction(10, items.get(4)).
                        if (swipePosition >= 0) {
                            final int songTag = swipeTrackTag;
                            final int actionId = swipePosition;
                            // The action is posted through the window rather than run here. The
                            // entry is looked up only when the task runs, so it reads items as
                            // they are at that moment.
                            if (songTag >= 0) {
                                ((JFolderBrowserWnd) activity).postToView(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((JFolderBrowserWnd) activity).handleContextAction(actionId, items.get(songTag));
                                    }
                                });
                            }
                        }
                        // Reset whether or not an action ran, so the next plain close does not
                        // repeat it.
                        swipePosition = -1;
                        swipeTrackTag = -1;
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });

            // Play Next
            vfh.playNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button passes a fixed action id, which JFolderBrowserWnd.handleContextAction
                    // receives together with the row's entry after the drawer closes.
                    recordSwipe(view, vfh, 58);
                }
            });

            // Add to Now Playing
            vfh.addToNowPlayingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordSwipe(view, vfh, 28);
                }
            });

            // Play
            vfh.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordSwipe(view, vfh, 5);
                }
            });

            // Shuffle
            vfh.shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordSwipe(view, vfh, 60);
                }
            });

            // Add to playlist
            vfh.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        recordSwipe(view, vfh, 1);
                    }catch(Exception e){
                    }
                }
            });

            // Add to Favorites
            vfh.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordSwipe(view, vfh, 82);
                }
            });

            // Delete
            vfh.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordSwipe(view, vfh, 10);
                }
            });

            // Copy
            if(vfh.copyButton != null) {
                // Attached only when the layout has a copy button.
                vfh.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recordSwipe(view, vfh, 105);
                    }
                });
            }

            // PlayAll
            if(vfh.playAllButton != null) {
                // Play-all is optional here as well.
                vfh.playAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recordSwipe(view, vfh, 61);
                    }
                });
            }
            // end: swipe layout
        }catch(Exception e){
        }
    }
}
