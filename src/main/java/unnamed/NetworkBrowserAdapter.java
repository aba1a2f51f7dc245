/*
 * Binds network browser entries (folders, servers, special folders and tracks) to list or grid
 * rows. Each row keeps its child views in a TrackViewHolder, built once in newView and read back
 * from the view tag by bindView. bindView runs a fixed sequence: swipe buttons, sizes, icon area,
 * texts, now-playing background, check box, and finally an artwork request handed to the
 * AlbumArtCache, which also supplies the padding and text-size values used for sizing. Selection
 * lives in each NetworkItem's checked flag, and changes made through toggleItem, the check box
 * listener and setAllChecked with notify on are reported to the activity through
 * updateSelectionCount. A swipe button records an item position and an action code in two pending
 * fields, and the action is posted to the activity only when the swipe layout later reports that
 * it has closed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.networkBrowser.JNetworkBrowserActivity;
import com.selneria.jetaudio.networkBrowser.JNetworkUtils;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The caller picks list or grid through viewType, which also decides the inflated row layout and
 * how the image loader is styled.
 */
public class NetworkBrowserAdapter extends BaseSwipeItemAdapter 
{
    /**
     * Holds the child views of one row, found once so bindView avoids repeated lookups. Which
     * fields get filled depends on the layout: gridItemLayout and infoAreaTag only for grid
     * layouts, fileExt and expander only for the list layout, and the swipe buttons only when
     * swiping was enabled when the row was created. Fields that are not filled stay null, so code
     * that touches them either checks for null or runs inside a catch block.
     */
    public static class TrackViewHolder 
    {
        public View    itemLayout;


        public ImageView  icon;
        public TextView   title;
        public TextView   info;
        public View       infoArea;
        public View       iconArea;
        public View       backAreaBottom;


        public SwipeLayout     swipeLayout;


        public TextView   fileExt;
        public TextView   duration;
        public View       infoAreaTag;
        public ImageView  expander;
        public ImageView  contextMenu;

        public JRoundCheckBox  checkBox;
        public View            gridItemLayout;
        public View    	 	backArea;
 
        public TextView       number;
        
        public ImageButton 	btnPlayNext;
        public ImageButton 	btnAddToNowPlaying;
        public ImageButton 	btnPlay;
        public ImageButton 	btnShuffle;
        public ImageButton 	btnRename;
        public ImageButton 	btnMoveTop;
        public ImageButton 	btnAddToFavorites;
        public ImageButton 	btnDelete;
        public ImageButton 	btnCreateShortcut;
        public ImageButton 	btnDownload;
        public ImageButton 	btnAddToPlaylist;
        public ImageButton     btnPlayAll;
        /**
         * The artwork load last started for this row. bindView releases and drops it before
         * choosing a new one, so a recycled row holds at most one request.
         */
        public ArtworkRequest  artworkRequest;

    }



    public NetworkBrowserAdapter(JNetworkBrowserActivity browserActivity, int viewType)
    {
        super(browserActivity);

    	// context and activity must be assigned before setViewType below, because on this first
    	// call imageLoader is still null and setViewType constructs the AlbumArtCache from both of
    	// them.
    	context = browserActivity;
	    activity = browserActivity;
        inflater = LayoutInflater.from(browserActivity);
        
        setViewType(viewType);
	}



    /**
     * Counts items that are both checked and checkable, so a checked flag on a non-checkable item
     * never counts. Returns 0 for a null or empty list, and also when any exception escapes the
     * loop.
     */
    public int selectedCount()
    {
        try
        {
            if(items == null || items.size() == 0){
                return 0;
            }

            int nCount = 0;
            for(NetworkItem item : items){
                if(item.isChecked() && item.isCheckable()){
                    nCount++;
                }
            }

            return nCount;

        }catch (Exception e) {

        }

        return 0;
    }

    /**
     * Returns the same value as getCount, 0 when there is no list. It is sent to the activity
     * together with selectedCount.
     */
    public int totalCount(){

        if(items != null){
            return items.size();
        }

        return 0;
    }


    public boolean isInSelectionMode()
    {
        return inSelectionMode;
    }


    /**
     * Stops the pending artwork loads. setItems does the same before it swaps lists.
     */
    public void clearLoads()
    {
        imageLoader.stopRequests();
    }


    /**
     * Applies bChecked only to checkable items. bModified records whether any checkable item's
     * flag actually changed, so a call that changes nothing never redraws. A redraw and a
     * selection-count update happen only when something changed and bNotify is true; with bNotify
     * false the flags change silently. Example: three checkable items with one already checked,
     * setAllChecked(true, true) changes two flags, redraws, and reports 3 selected of 3.
     */
    public void setAllChecked(boolean bChecked, boolean bNotify)
    {
        try
        {
            if(items == null){
                return;
            }

         	boolean bModified = false;
            for(NetworkItem item : items)
            {
                if(item.isCheckable())
                {
                    if(item.isChecked() != bChecked)
                        bModified = true;

                    item.setChecked(bChecked);
                }
            }


        	if(bModified)
        	{
        		if(bNotify){
                    notifyDataSetChanged();
                    activity.updateSelectionCount(selectedCount(), totalCount());
                }
        	}


        }catch (Exception e) {
        }
    }



    /**
     * Only a change in icon visibility triggers a redraw. A change to showDetails alone is stored
     * without notifying.
     */
    public void setDisplayOptions(boolean bShowIcons, boolean bShowDetails)
    {
        if (iconsVisible != bShowIcons)
            notifyDataSetChanged();

        iconsVisible = bShowIcons;
        showDetails = bShowDetails;
    }




    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }


    /**
     * The path of an item to flash once. bindView compares it case-insensitively with each item's
     * path and clears it after the first match. setItems resets it to null, so it must be set
     * after the list is replaced.
     */
    public void setHighlightName(String name)
    {
        highlightName = name;
    }


    /**
     * Stops artwork loads meant for the old rows, clears the selected folder position and any
     * pending highlight, and then refreshes. The list reference is stored as given, so later
     * changes the caller makes to that list show up in the adapter.
     */
    public void setItems(List<NetworkItem> items)
    {
        imageLoader.stopRequests();
        selectedPosition = -1;
        this.items = items;
        this.highlightName = null;
        refresh();
    }


    /**
     * Redraws only on an actual change. bindView then shows or hides the check boxes through
     * updateCheckBox.
     */
    public void setSelectionMode(boolean selectionMode)
    {
        if (inSelectionMode == selectionMode)
            return;

        inSelectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * In the list layout, a folder row at this position shows a selected expander when it is not
     * the now-playing item. -1 means no row is selected.
     */
    public void setSelectedPosition(int pos) 
    {
        selectedPosition = pos;
    }



	public void onSelectionChanged(int change){

    }


    /**
     * The requested value is overridden to false whenever storage permission is missing.
     * bindSwipeButtons reads the flag once per new row and updateSwipeButtons reads it on every
     * bind, so the change affects only rows created or bound afterwards.
     */
    public void setSwipeEnabled(boolean bEnabled){

        swipeEnabled = bEnabled;

        if (!PermissionUtils.hasStoragePermission(context))
            swipeEnabled = false;
    }



    /**
     * Flips one item's checked flag and reports the new count. Folders with a negative id are
     * skipped; these are the same rows that updateCheckBox never gives a check box. isCheckable is
     * not tested here, but selectedCount still ignores non-checkable items. An out-of-range pos
     * throws inside the try and is ignored.
     */
    public void toggleItem(int pos)
    {
        try
        {
            if(items == null)
                return;

            NetworkItem item = items.get(pos);
	        
	        if (item.isFolder() && item.getId() < 0)
	        	return;

	        item.setChecked(!item.isChecked());
	        notifyDataSetChanged();
	        activity.updateSelectionCount(selectedCount(), totalCount());

	    }catch (Exception e) {
        }
    }


    /**
     * When accent colours are supported, tints the icon with the first accent colour while
     * playing. It clears the tint when not playing or when no colours come back. When accent
     * colours are unsupported, the existing filter is left unchanged.
     */
    public final void applyIconTint(ImageView icon, boolean isPlaying) 
    {
        if (!AppSettings.supportsAccentColors())
            return;
    
        if (!isPlaying) {
            icon.setColorFilter(null);
            return;
        }
    
        int[] currentColors = ColorUtils.getAccentColors(context);
        if (currentColors != null) {
            icon.setColorFilter(currentColors[0]);
        } else {
            icon.setColorFilter(null);
        }
    }

	
	
    /**
     * The helper calls come first because they set the visibility and sizes that the text and
     * artwork steps rely on. textInfo and durationText collect the two secondary texts. They are
     * written to the views only later, in the same block that builds the artwork request, which is
     * handed the same views and texts.
     */
    @Override
    public void bindView(final int pos, View view)
    {
        String textInfo = "";
        TrackViewHolder viewHolder = (TrackViewHolder)view.getTag();
        NetworkItem item = items.get(pos);
        // This also writes the row's position tag on the swipe layout, which the swipe listener
        // and the buttons read later.
        updateSwipeButtons(viewHolder, item, pos);

        int nViewType = MediaActions.getLayoutType(viewType);

        updateLayoutSizes(viewHolder, item, nViewType);

        updateIconArea(viewHolder, item, nViewType);


        ArtworkRequest request = null;
        String durationText = "";
        try
        {
            if(item.isFolder()){
                if(viewHolder.fileExt != null){
                    // Folders hide fileExt with INVISIBLE, so it keeps its space, and empty its
                    // text. Their info line is the display path at a root and the type label
                    // elsewhere.
                    viewHolder.fileExt.setVisibility(View.INVISIBLE);
                    viewHolder.fileExt.setText("");
                }

                if (FileUtils.isRootPath(item.getPath())) {
                    textInfo = item.displayPath;
                } else {
                    textInfo = item.getTypeLabel();
                    }

                viewHolder.title.setText(item.getName());

            }else{
                // For tracks whose metadata the activity cannot read, the file size takes the
                // duration slot.
                if(!activity.isMetadataReadable(item.getPath())){
                    durationText = AudioFormatUtil.formatSize(item.getSize());
                }
                if(viewHolder.fileExt != null){
                    viewHolder.fileExt.setVisibility(View.VISIBLE);
                    viewHolder.fileExt.setText(item.getTypeLabel());
                }


                if(viewHolder.number != null){
                    viewHolder.number.setVisibility(View.VISIBLE);
                    // Shows the item's own position field plus one, so the item at position 0
                    // reads "1".
                    viewHolder.number.setText(String.format("%d", item.position + 1));
                }

                viewHolder.title.setText(item.getName());
            }


            if(FeatureFlags.isHighlightEnabled()){
                if(!TextUtils.isEmpty(highlightName)){
                    if(item.getPath().equalsIgnoreCase(highlightName)){
                        DisplayUtils.highlight(viewHolder.title);
    					// Clearing the name after the first match keeps the flash from repeating
    					// when the row is rebound.
    					highlightName = null;
    				}
    			}
            }


        }catch (Exception e) {
        }


        // path serves as both the artwork key and the now-playing key. Every folder with a
        // negative id maps to "*", a one-character key that updateBackground never treats as
        // playing. Only paths longer than one character are normalised, so a one-character root
        // stays as it is.
        String path = item.getPath();
        if(item.isFolder()){
            if(item.getId() < 0){
                path = "*";
        	}else{
                if(path.length() > 1){
                    path = FileUtils.normalizePath(path);
        	    }

            }
        }


        updateBackground(viewHolder, item, view, pos, nViewType, path);

        updateCheckBox(context, viewHolder, item, pos, nViewType);


        try
        {
            viewHolder.info.setText(textInfo);
            viewHolder.duration.setText(durationText);
            viewHolder.info.setTag(path);
            viewHolder.duration.setTag(path);


            // The previous item's request is released and dropped before the new one is chosen, so
            // the holder never keeps a request for another item.
            if(viewHolder.artworkRequest != null){
                viewHolder.artworkRequest.release();
                viewHolder.artworkRequest = null;
        	}


            // request types: 10 root, 11 special folder, 12 folder, 13/14 track (list/grid), 15 server
            int reqId;
            if(iconsVisible)
            {
                // With icons shown, grid layouts reveal only the ImageView, while the list layout
                // reveals the whole icon area.
                if(nViewType != 0)
                    viewHolder.icon.setVisibility(View.VISIBLE);
                else
                    viewHolder.iconArea.setVisibility(View.VISIBLE);


                if(item.isFolder())
                {
                    // The type tests run in the order root, special, server. Folders with a
                    // negative id stay at 12 whatever their flags say.
                    reqId = 12;
                    if(item.getId() >= 0)
                    {
                        if (item.isRootFolder())
                            reqId = 10;
                        else if (item.isSpecialFolder())
                            reqId = 11;
                        else if (item.isServer())
                            reqId = 15;
                    }


                    // Server entries get a bundled default icon set directly. Remote folders, when
                    // remote scanning is off, get only a placeholder and no ArtworkRequest. Every
                    // other folder gets a full request.
                    if(reqId == 15){
                        loadDefaultIcon(context, reqId, viewHolder.icon, path);
                    }else{
                        if (!FeatureFlags.isRemoteScanEnabled() && JNetworkUtils.isRemotePath(item.getPath())) {
                            imageLoader.showPlaceholder(reqId, viewHolder.icon, path, -1L, -1L, -1L);
                        } else {
                            request = new ArtworkRequest(reqId, path, viewHolder.icon, -1L, -1L, -1L, viewHolder.info, textInfo, viewHolder.duration, "");
                        }
                    }

                }else{
                    // Tracks in layout 1 use 14, and tracks in other layouts use 13. Without
                    // readable metadata a default icon is set and no request is made; otherwise
                    // the request also carries the item's metadata.
                    reqId = (nViewType == 1) ? 14 : 13;
                    if(!activity.isMetadataReadable(item.getPath())){
                        loadDefaultIcon(context, reqId, viewHolder.icon, path);
                    }else{
                        request = new ArtworkRequest(reqId, path, viewHolder.icon, -1L, -1L, -1L, viewHolder.info, textInfo, viewHolder.duration, "", item.getMetadata());
                    }
                }
            }else{
                // With icons hidden, the same type is chosen, but requests are built without an
                // ImageView. Only the info and duration views and their texts are passed.
                if(nViewType != 0){
                    viewHolder.icon.setVisibility(View.GONE);
                }else{
                    viewHolder.iconArea.setVisibility(View.GONE);
                }



                if(item.isFolder())
                {
                    reqId = 12;
                    if(item.getId() >= 0)
                    {
                        if (item.isRootFolder())
                            reqId = 10;
                        else if (item.isSpecialFolder())
                            reqId = 11;
                        else if (item.isServer())
                            reqId = 15;
                    }


                    // This is the inverse of the icon branch's test: a request is made unless
                    // remote scanning is off and the path is remote.
                    if (FeatureFlags.isRemoteScanEnabled() || !JNetworkUtils.isRemotePath(item.getPath())) {
                        request = new ArtworkRequest(reqId, path, viewHolder.info, textInfo, viewHolder.duration, "");
                    }

                }else{
                    reqId = (nViewType == 1) ? 14 : 13;
    				// For tracks, the file's base name is passed in the info-text slot instead of
    				// textInfo.
    				String title = FileUtils.getBaseName(item.getName());
                    if(activity.isMetadataReadable(item.getPath())){
                        request = new ArtworkRequest(reqId, path, viewHolder.info, title, viewHolder.duration, "");
    				}

                }

            }

            // Only a request that was actually built is stored and started. The default-icon and
            // placeholder paths leave artworkRequest null.
            if(request != null){
                viewHolder.artworkRequest = request;
                imageLoader.loadImageAsync(request);
            }


        }catch (Exception e) {
        }
    }




    /**
     * Inflates the layout chosen by setViewType and fills a new holder. The view lookups and the
     * setupIconView call sit in separate try blocks, so a failed lookup still lets the icon be set
     * up. The swipe buttons are bound and the holder is tagged in every case.
     */
    @Override
    public View newView(int position, ViewGroup parent)
    {
        View view = inflater.inflate(itemLayoutRes, parent, false);

        TrackViewHolder viewHolder = new TrackViewHolder();

        try
        {
            viewHolder.itemLayout = view.findViewById(R.id.track_list_item);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.duration = (TextView) view.findViewById(R.id.duration);
            viewHolder.number = (TextView) view.findViewById(R.id.currentnumber);
            viewHolder.infoArea = view.findViewById(R.id.info_area);
            viewHolder.iconArea = view.findViewById(R.id.icon_area);
            viewHolder.backArea = view.findViewById(R.id.back_area);
            viewHolder.backAreaBottom = view.findViewById(R.id.back_area_bottom);
            viewHolder.checkBox = (JRoundCheckBox) view.findViewById(R.id.check);

            viewHolder.contextMenu = (ImageView) view.findViewById(R.id.context_menu);

            // Grid layouts name their text views line1 and line2 and have no fileExt or expander;
            // the list layout has the opposite set.
            if (MediaActions.getLayoutType(viewType) != 0)
            {
                viewHolder.title = (TextView)view.findViewById(R.id.line1);
                viewHolder.info = (TextView)view.findViewById(R.id.line2);
                viewHolder.gridItemLayout = view.findViewById(R.id.grid_item_layout);
                viewHolder.infoAreaTag = view.findViewById(R.id.info_area_tag);
            }
            else
            {
                viewHolder.title = (TextView)view.findViewById(R.id.title);
                viewHolder.info = (TextView)view.findViewById(R.id.info);
                viewHolder.fileExt = (TextView)view.findViewById(R.id.fileExt);
                viewHolder.expander = (ImageView) view.findViewById(R.id.horz_expander);
            }


            // Both the list expander and the grid context-menu button open the activity's context
            // menu anchored on the clicked view.
            if(viewHolder.expander != null) {
                viewHolder.expander.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        try
                        {
                            activityOf(NetworkBrowserAdapter.this).openContextMenu(v);
                    		
                        }
                        catch (Exception e){
                        }
                    }
                });
            }

            if(viewHolder.contextMenu != null) {
                viewHolder.contextMenu.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        try
                        {
                            activityOf(NetworkBrowserAdapter.this).openContextMenu(v);
                    		
                        }
                        catch (Exception e){
                        }
                    }
                });
            }


            if(viewHolder.checkBox != null){
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        try
                        {
                            JRoundCheckBox chk = (JRoundCheckBox)v;
                            if(chk != null){
                                chk.toggle();

                                // The tag holds the row position that updateCheckBox writes on
                                // every bind. The new state is copied to the item only when the
                                // position is in range and the item is checkable, yet the count is
                                // reported either way.
                                int nPosition = (Integer) chk.getTag();
                                if(items != null){
                                    if(nPosition >= 0 && nPosition < items.size()){
                                        NetworkItem item = items.get(nPosition);
                                        if(item.isCheckable()){
                                            item.setChecked(chk.isChecked());
                                       }
                                   }
                                }


        						activityOf(NetworkBrowserAdapter.this).updateSelectionCount(selectedCount(), totalCount());
                            }

                            
                        }catch (Exception e) {
                        }

                    }
                });
            }





        }catch (Exception e) {
        }


        try
        {
            // Runs in its own try, so a failure in the lookups above doesn't skip it.
            activity.setupIconView(viewHolder.icon);

		}catch (Exception e) {
        }



        bindSwipeButtons(view, viewHolder);


        // bindView reads the holder back from this tag, so every row must come from this method.
        view.setTag(viewHolder);


        return view;
    }



    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same swipe layout id is returned for every position.
        return R.id.swipe_layout;
    }


    @Override
    public int getCount()
    {
        if(items != null){
            return items.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        if(items != null){
            return items.get(position);
        }

        return null;
    }


    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change whenever the list changes.
        return position;
    }


    /**
     * Sets a bundled image for rows that get no artwork request. Track types 13 and 14 pick an SMB
     * image or a general one; type 15 picks an image by server URL type and theme. Any other
     * reqId, an unmatched server type, or an exception leaves the ImageView showing whatever it
     * had before.
     */
    public final void loadDefaultIcon(Context context, int reqId, ImageView imgView, String fullName)
    {
        try
        {
            Bitmap bitmap = null;
            FileUtils.UrlType uriType = FileUtils.getUrlType(fullName);

            if (reqId == 13 || reqId == 14)
            {
                switch (uriType)
                {
                    case URLTYPE_SMB:
                        // The two track bitmaps are decoded once and kept in fields. Later calls
                        // reuse the first bitmap decoded, whatever the theme is at that time.
                        if (defaultTrackIcon == null) {
                            int resId = ThemeUtils.isLightTheme() ? R.drawable.defimage_track_300_smb : R.drawable.defimage_track_300_white_smb;
                            defaultTrackIcon = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        bitmap = defaultTrackIcon;
                        break;

                    // Every URL type other than SMB, including unrecognised ones, uses the second
                    // track bitmap.
                    default:
                        if (defaultTrackIconAlt == null) {
                            int resId = ThemeUtils.isLightTheme() ? R.drawable.defimage_track_300_dav : R.drawable.defimage_track_300_white_dav;
                            defaultTrackIconAlt = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        bitmap = defaultTrackIconAlt;
                        break;
                }
            }
            else if (reqId == 15)
            {
                int resId;
                switch (uriType)
                {
                    case URLTYPE_SMB:
                        // SMB servers use the image loader's shared default for this type. The
                        // other server types decode a theme-specific drawable on each call.
                        bitmap = ImageLoader.getDefaultBitmap(context, reqId);
                        break;


                    case URLTYPE_HTTP:
                    case URLTYPE_HTTPS:
                    {
                        if(ThemeUtils.isLightTheme()){
                            resId = R.drawable.defimage_netfolder_300_dav;
                        }else{
                            resId = R.drawable.defimage_netfolder_300_white_dav;
                        }
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        break;


                    case URLTYPE_DBX:
                    {
                        if(ThemeUtils.isLightTheme()){
                            resId = R.drawable.defimage_netfolder_300_gray_dbx;
                        }else{
                            resId = R.drawable.defimage_netfolder_300_white_dbx;
                        }
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        break;


                    case URLTYPE_MS:
                    {
                        if(ThemeUtils.isLightTheme()){
                            resId = R.drawable.defimage_netfolder_300_gray_ms;
                        }else{
                            resId = R.drawable.defimage_netfolder_300_white_ms;
                        }
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        break;


                    case URLTYPE_BOX:
                    {
                        if(ThemeUtils.isLightTheme()){
                            resId = R.drawable.defimage_netfolder_300_gray_box;
                        }else{
                            resId = R.drawable.defimage_netfolder_300_white_box;
                        }
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        break;


                    case URLTYPE_GD:
                    {
                        if(ThemeUtils.isLightTheme()){
                            resId = R.drawable.defimage_netfolder_300_gray_gd;
                        }else{
                            resId = R.drawable.defimage_netfolder_300_white_gd;
                        }
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        break;


                    case URLTYPE_PC:
                    {
                        if(ThemeUtils.isLightTheme()){
                            resId = R.drawable.defimage_netfolder_300_gray_pc;
                        }else{
                            resId = R.drawable.defimage_netfolder_300_white_pc;
                        }
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                        }
                        break;

                    default:
                        bitmap = null;
                        break;
                }
            }


            if(bitmap != null){
                imgView.setImageBitmap(bitmap);
            }

        }catch (Exception e) {
        }
    }



    /**
     * Static accessors let the anonymous listeners below reach adapter state. The two setters
     * return the value they just stored.
     */
    public static JNetworkBrowserActivity activityOf(NetworkBrowserAdapter adapter){return adapter.activity;}
    public static List itemsOf(NetworkBrowserAdapter adapter){return adapter.items;}
    public static Context contextOf(NetworkBrowserAdapter adapter){return adapter.context;}

    public static int pendingSwipePositionOf(NetworkBrowserAdapter adapter){return adapter.pendingSwipePosition;}
    public static int setPendingSwipePositionOf(NetworkBrowserAdapter adapter, int nPos){return adapter.pendingSwipePosition = nPos;}
    public static int pendingSwipeIndexOf(NetworkBrowserAdapter adapter){return adapter.pendingSwipeIndex;}
    public static int setPendingSwipeIndexOf(NetworkBrowserAdapter adapter, int nPos){return adapter.pendingSwipeIndex = nPos;}

    /**
     * Every swipe button calls this entry point, which records the clicked row and the button's
     * code through rememberSwipe.
     */
    public static void dispatchSwipeAction(NetworkBrowserAdapter adapter, View v, TrackViewHolder holder, int nId){
        adapter.rememberSwipe(v, holder, nId);
    }


    public JNetworkBrowserActivity activity;
    public Context context;
    public LayoutInflater inflater;

	/**
	 * Only set through setEncoding. The default is Java's alias for ISO-8859-1.
	 */
	public String encoding = "8859_1";
    
	/**
	 * Starts as an empty list, not null. setItems may still store null, so readers guard against
	 * it.
	 */
	public List<NetworkItem> items = new ArrayList<>();
    public boolean inSelectionMode = false;

	/**
	 * Decides whether artwork goes to an ImageView or only the texts are filled, and changes the
	 * grid heights in updateLayoutSizes.
	 */
	public boolean  iconsVisible = true;
    public boolean showDetails = false;
    /**
     * The raw type; MediaActions.getLayoutType maps it to 0 for the list layout and to 1 or 2 for
     * the two grid layouts.
     */
    public int viewType = 0;
    public int itemLayoutRes = R.layout.folderbrowser_item;

    public int selectedPosition = -1;
    public AlbumArtCache imageLoader;


    public boolean swipeEnabled = true;


    public String highlightName = null;

    /**
     * Track bitmaps decoded on first use, the first for SMB paths and the second for all other
     * paths.
     */
    public Bitmap defaultTrackIcon = null;
    public Bitmap defaultTrackIconAlt = null;

    
    /**
     * pendingSwipePosition stores the operation code of the last swipe button pressed, and
     * pendingSwipeIndex stores the item position. Both are -1 when nothing is waiting, and onClose
     * resets both after every close.
     */
    public int pendingSwipePosition = -1;
    public int pendingSwipeIndex = -1;



    /**
     * A row is styled as now playing when the now-playing path contains imgKey as a substring and
     * the key is longer than one character. Example: key "/music/live" is contained in the
     * now-playing path "/music/live/a.mp3", so that folder row lights up, and so does the track
     * row whose key is the full path. Layout 1 restyles the icon area and the bottom back area.
     * The other layouts restyle the icon area and the number badge, and the list layout also sets
     * the expander's selected state and tint.
     */
    public final void updateBackground(TrackViewHolder viewHolder, NetworkItem item, View view, int pos, int nViewType, String imgKey)
    {
        String s = MediaActions.getNowPlayingPath();

        try
        {
            // A null now-playing path falls through to the normal styling in the else branch.
            if(s != null && s.contains(imgKey) && (imgKey.length() > 1))
            {
                if(nViewType != 0)
                {
                    if (nViewType == 1) {

                        if (!item.isFolder()) {
                            viewHolder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                        } else {
                            viewHolder.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                        }
                        viewHolder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());

                    }else{
                        if (!item.isFolder() && iconsVisible) {
                            viewHolder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                        } else {
                            viewHolder.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                        }
                        viewHolder.number.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                        viewHolder.number.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                    }


                }else{
                    viewHolder.number.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                    viewHolder.number.setTextColor(ThemeUtils.getCurrentNumberTextColor());

                    // While playing, a list folder row gets a selected, tinted expander and a
                    // track row gets an unselected one.
                    if(!item.isFolder()){
                        viewHolder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        viewHolder.expander.setSelected(false);
                        applyIconTint(viewHolder.expander, false);
                    }else{
                        viewHolder.iconArea.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.expander.setSelected(true);
                        applyIconTint(viewHolder.expander, true);
                    }
                }
            
            }else{
                if(nViewType != 0)
                {
                    if (nViewType == 1) {
                        if (item.isFolder()) {
                            viewHolder.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                        } else {
                            viewHolder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        }
                        viewHolder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());

                    }else{
                        if (!item.isFolder() && iconsVisible) {
                            viewHolder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        } else {
                            viewHolder.iconArea.setBackgroundResource(R.drawable.album_border_grid_transparent);
                        }
                        viewHolder.number.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                        viewHolder.number.setTextColor(ThemeUtils.getNumberTextColor());
                    }

                }else{

                    viewHolder.number.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                    viewHolder.number.setTextColor(ThemeUtils.getNumberTextColor());

                    if(!item.isFolder()){
                        viewHolder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        viewHolder.expander.setSelected(false);
                        applyIconTint(viewHolder.expander, false);
                    }else{	
                        viewHolder.iconArea.setBackgroundColor(Color.TRANSPARENT);
                        // Outside the playing state, a list folder row still shows a selected
                        // expander when it is at selectedPosition.
                        if(pos == selectedPosition){
                            viewHolder.expander.setSelected(true);
                            applyIconTint(viewHolder.expander, true);
                        }else{
                            viewHolder.expander.setSelected(false);
                            applyIconTint(viewHolder.expander, false);
    					}

                    }

                }
            }

        }catch (Exception e) {
        }
    }



    /**
     * Sizes views from the imageLoader's padding and text size and from the item size and
     * text-size values, and in the list layout also decides whether the info line shows. Each size
     * block runs only when the current size differs from its target, so recycled rows that already
     * match skip the relayout.
     */
    public final void updateLayoutSizes(TrackViewHolder holder, NetworkItem item, int nViewType)
    {
        try
        {
            if(holder.contextMenu != null){
                // The menu keeps its own top padding, takes its horizontal padding from the
                // loader, and gets a bottom padding equal to its top.
                int lfpadding = imageLoader.menuPaddingLeft;
                int rpadding = imageLoader.menuPaddingRight;
                int toppadding = holder.contextMenu.getPaddingTop();
                int bottompadding = toppadding;
                holder.contextMenu.setPadding(lfpadding, toppadding, rpadding, bottompadding);
    		}

    		// A TextView must be selected for marquee scrolling to run when its layout uses that
    		// ellipsize mode.
    		holder.title.setSelected(true);
    		holder.info.setSelected(true);

            if(nViewType != 0)
            {
                holder.info.setVisibility(View.VISIBLE);
                if(nViewType == 1)
                {
                    // Sizes are rewritten only when the width differs from itemSize, so the
                    // text sizes set in this block are also applied only then.
                    if(holder.gridItemLayout.getLayoutParams().width != itemSize)
                    {
                        holder.gridItemLayout.getLayoutParams().width = itemSize;
                        if(iconsVisible)
                            holder.gridItemLayout.getLayoutParams().height = itemSize;
                        else
                            holder.gridItemLayout.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.browser_grid1_item_no_albumart_height);

                        imageLoader.applyGrid1InfoStyle(holder.infoAreaTag);
                        // Unit 1 is TypedValue's dip unit; the list branch below uses unit 0, raw
                        // pixels.
                        holder.title.setTextSize(1, (imageLoader.textSize + 1));
                        holder.info.setTextSize(1, imageLoader.textSize);
                    }
                }
                else
                if(holder.iconArea.getLayoutParams().width != itemSize)
                {
                    holder.iconArea.getLayoutParams().width = itemSize;
                    if(iconsVisible)
                        holder.iconArea.getLayoutParams().height = itemSize;
                    else
                        holder.iconArea.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.browser_grid2_item_no_albumart_height);

                    imageLoader.applyGrid2InfoStyle(holder.infoAreaTag);
                    holder.title.setTextSize(1, (imageLoader.textSize + 1));
                    holder.info.setTextSize(1, imageLoader.textSize);
                    holder.duration.setTextSize(1, (imageLoader.textSize - 2));
                    holder.number.setTextSize(1, (imageLoader.textSize - 5));
                }
            }else{

                // The list layout hides the info line for remote plain folders when remote
                // scanning is off and for tracks without readable metadata. These are the cases
                // where bindView starts no request that would fill the info line.
                if(item.isFolder()){
                    if(item.isRootFolder() || item.isSpecialFolder() || item.isServer()){
                        holder.info.setVisibility(View.VISIBLE);
                    }else{
                        if(!FeatureFlags.isRemoteScanEnabled() && JNetworkUtils.isRemotePath(item.getPath())){
                            holder.info.setVisibility(View.GONE);
                        }else{
                            holder.info.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    if(!activity.isMetadataReadable(item.getPath())){
                        holder.info.setVisibility(View.GONE);
                    }else{
                        holder.info.setVisibility(View.VISIBLE);
                        }
                }




                // This is skipped while itemSize is zero or less. The row height is rewritten
                // only when it differs.
                if(itemSize > 0 && holder.itemLayout.getLayoutParams().height != itemSize){
                    holder.itemLayout.getLayoutParams().height = itemSize;
                    // The icon is inset by the margin on both sides: itemSize 72 with a margin
                    // of 8 gives a 56-pixel icon.
                    int iconSize = itemSize - context.getResources().getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
                    holder.iconArea.getLayoutParams().width = iconSize;
                    holder.iconArea.getLayoutParams().height = iconSize;
                    // multiLineTitles allows three title lines instead of two.
                    holder.title.setMaxLines(multiLineTitles ? 3 : 2);
                }


                // getTextSize returns pixels, so the check compares pixels with pixels, and unit 0
                // below sets raw pixels. fileExt and duration share durationTextSize.
                if(titleTextSize > 0 && holder.title.getTextSize() != titleTextSize)
                {
                    holder.title.setTextSize(0, titleTextSize);
                    holder.info.setTextSize(0, subtitleTextSize);
                    holder.number.setTextSize(0, numberTextSize);
                    holder.fileExt.setTextSize(0, durationTextSize);
                    holder.duration.setTextSize(0, durationTextSize);

                }
            }

        }catch (Exception e) {
        }
    }


    /**
     * Folders with a negative id never get a check box, and in grid layouts they keep the context
     * menu enabled and the back area hidden. Every other row gets its position as the check box
     * tag for the click listener. In selection mode, list rows hide the info area and expander
     * with INVISIBLE so their space is kept, while grid rows disable the menu and show the back
     * area.
     */
    public final void updateCheckBox(Context context, TrackViewHolder holder, NetworkItem item, int pos, int nViewType) {
        if (item.isFolder() && item.getId() < 0) {
            try {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.GONE);
                if (nViewType != 0) {
                    holder.contextMenu.setEnabled(true);
                    holder.backArea.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                holder.checkBox.setTag(pos);
                if (inSelectionMode) {
                    if (nViewType == 0) {
                        holder.infoArea.setVisibility(View.INVISIBLE);
                        holder.expander.setVisibility(View.INVISIBLE);
                        holder.checkBox.setForListView(ThemeUtils.isLightTheme());


                    } else {
                        holder.contextMenu.setEnabled(false);
						holder.checkBox.setForGridView();
                        holder.backArea.setVisibility(View.VISIBLE);

                    }

                    holder.checkBox.setVisibility(View.VISIBLE);

                    // The check box takes the first accent colour only when accent colours are
                    // supported and some are returned; otherwise its checked colour is left
                    // unchanged.
                    if (AppSettings.supportsAccentColors()) {
                        int[] currentColors = ColorUtils.getAccentColors(activity);
                        if (currentColors != null) {
                            holder.checkBox.setCheckedColor(currentColors[0]);
                        }
                    }

                    holder.checkBox.setChecked(item.isChecked());



                } else if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.GONE);

                    if (nViewType == 0) {
                        holder.infoArea.setVisibility(View.VISIBLE);
                        holder.expander.setVisibility(View.VISIBLE);

                    } else {
                        holder.contextMenu.setEnabled(true);
                        holder.backArea.setVisibility(View.GONE);

                    }

                }



            } catch (Exception e) {
            }
        }

    }



    /**
     * Chooses the buttons on the swipe panels by item kind, tested in this order: tracks, media
     * folders, servers, special folders, then all other folders. Nothing changes when swiping is
     * disabled or the row has no swipe layout. The position tag written first is the one that
     * takeSwipePosition and onStartOpen read.
     */
    public final void updateSwipeButtons(TrackViewHolder holder, NetworkItem item, int pos)
    {
        try
        {
            if(swipeEnabled)
            {
                if(holder.swipeLayout == null){
                    return;
    			}

                holder.swipeLayout.setTag(R.id.swipe_play, pos);
                if(!item.isFolder())
                {
    				holder.btnPlayNext.setVisibility(View.VISIBLE);
    				holder.btnAddToNowPlaying.setVisibility(View.VISIBLE);
    				holder.btnPlay.setVisibility(View.VISIBLE);
    				holder.btnShuffle.setVisibility(View.GONE);
    				holder.btnRename.setVisibility(View.GONE);
    				holder.btnMoveTop.setVisibility(View.GONE);
    				holder.btnCreateShortcut.setVisibility(View.GONE);


    				// Delete follows isDeletable for tracks and media folders. Servers always show
    				// it, and special and plain folders never do.
    				if(item.isDeletable()){
    					holder.btnDelete.setVisibility(View.VISIBLE);
    				}else{
    					holder.btnDelete.setVisibility(View.GONE);
    				}

    				holder.btnDownload.setVisibility(View.VISIBLE);

    				// The favourites button can appear only on tracks, and only when the feature
    				// flag allows it. Add-to-playlist follows its own flag for tracks and media
    				// folders.
    				if(FeatureFlags.canFavoriteAnyItem()){
    					holder.btnAddToFavorites.setVisibility(View.VISIBLE);
    				}else{
    					holder.btnAddToFavorites.setVisibility(View.GONE);
    				}

    				if(FeatureFlags.canAddAnyItemToPlaylist()){
    					holder.btnAddToPlaylist.setVisibility(View.VISIBLE);
    				}else{
    					holder.btnAddToPlaylist.setVisibility(View.GONE);
    				}

                    holder.btnPlayAll.setVisibility(View.VISIBLE);
    				holder.swipeLayout.setSwipeEnabled(true);


                }else{
                    if(item.isMediaFolder())
    		        {
                        holder.btnPlayNext.setVisibility(View.VISIBLE);
    				    holder.btnAddToNowPlaying.setVisibility(View.VISIBLE);
       				    holder.btnPlay.setVisibility(View.VISIBLE);
        			    holder.btnShuffle.setVisibility(View.VISIBLE);
        			    holder.btnRename.setVisibility(View.GONE);
        			    holder.btnMoveTop.setVisibility(View.GONE);
        			    holder.btnCreateShortcut.setVisibility(View.VISIBLE);


        			    if(item.isDeletable()){
        			    	holder.btnDelete.setVisibility(View.VISIBLE);
        			    }else{
        			    	holder.btnDelete.setVisibility(View.GONE);

        			    }

        			    holder.btnDownload.setVisibility(View.VISIBLE);
        			    holder.btnAddToFavorites.setVisibility(View.GONE);
        			    if(FeatureFlags.canAddAnyItemToPlaylist()){
        			    	holder.btnAddToPlaylist.setVisibility(View.VISIBLE);
        			    }else{
        			    	holder.btnAddToPlaylist.setVisibility(View.GONE);
        			    }


    					holder.btnPlayAll.setVisibility(View.VISIBLE);


    					// The ".." parent entry shows the media-folder buttons but cannot be
    					// swiped open.
    					if(TextUtils.equals(item.getName(), "..")){
                            holder.swipeLayout.setSwipeEnabled(false);
                        }else{
                            holder.swipeLayout.setSwipeEnabled(true);
                        }


    		        }else{
        		        if(item.isServer())
        		        {
            				holder.btnPlayNext.setVisibility(View.GONE);
            				holder.btnAddToNowPlaying.setVisibility(View.GONE);
            				holder.btnPlay.setVisibility(View.GONE);
            				holder.btnShuffle.setVisibility(View.GONE);
            				holder.btnRename.setVisibility(View.VISIBLE);
            				holder.btnMoveTop.setVisibility(View.VISIBLE);
            				holder.btnCreateShortcut.setVisibility(View.GONE);

            				holder.btnDelete.setVisibility(View.VISIBLE);
        					holder.btnDownload.setVisibility(View.GONE);
        					holder.btnAddToFavorites.setVisibility(View.GONE);

        					holder.btnAddToPlaylist.setVisibility(View.GONE);
        					holder.btnPlayAll.setVisibility(View.GONE);
                            holder.swipeLayout.setSwipeEnabled(true);

            		    }else{
                            if(item.isSpecialFolder()){
                                holder.btnPlayNext.setVisibility(View.GONE);
        				        holder.btnAddToNowPlaying.setVisibility(View.GONE);
        				        holder.btnPlay.setVisibility(View.GONE);
        				        holder.btnShuffle.setVisibility(View.GONE);
        				        holder.btnRename.setVisibility(View.VISIBLE);
        				        holder.btnMoveTop.setVisibility(View.GONE);
        				        holder.btnCreateShortcut.setVisibility(View.VISIBLE);

        				        holder.btnDelete.setVisibility(View.GONE);
        					    holder.btnDownload.setVisibility(View.GONE);
        					    holder.btnAddToFavorites.setVisibility(View.GONE);

        					    holder.btnAddToPlaylist.setVisibility(View.GONE);
        					    holder.btnPlayAll.setVisibility(View.GONE);
                                holder.swipeLayout.setSwipeEnabled(true);


                            }else{
                                // Plain folders hide every button and disable swiping entirely.
                                holder.btnPlayNext.setVisibility(View.GONE);
               			        holder.btnAddToNowPlaying.setVisibility(View.GONE);
       			                holder.btnPlay.setVisibility(View.GONE);
        			            holder.btnShuffle.setVisibility(View.GONE);
    			                holder.btnRename.setVisibility(View.GONE);
                                holder.btnMoveTop.setVisibility(View.GONE);
                                holder.btnCreateShortcut.setVisibility(View.GONE);
    				            holder.btnDelete.setVisibility(View.GONE);
    				            holder.btnDownload.setVisibility(View.GONE);
    				            holder.btnAddToFavorites.setVisibility(View.GONE);
    				            holder.btnAddToPlaylist.setVisibility(View.GONE);
    				            holder.btnPlayAll.setVisibility(View.GONE);
                                holder.swipeLayout.setSwipeEnabled(false);
                            }

                        }
                    }
    			}

            }

        }catch (Exception e) {
        }
    }


    /**
     * Folders hide the number badge. In grid layouts a folder's context menu shows only for a
     * non-negative id; in the list layout the expander gets the folder icon and shows only for a
     * non-negative id outside selection mode. Tracks show the info area and menu, list tracks get
     * the track menu icon, and duration is shown except in layout 1.
     */
    public final void updateIconArea(TrackViewHolder holder, NetworkItem item, int nViewType)
    {
        try
        {
            if(item.isFolder()){

                if (nViewType != 0) {
                    if (holder.contextMenu != null) {
                        if (item.getId() >= 0) {
                            holder.contextMenu.setVisibility(View.VISIBLE);
                        } else {
                            holder.contextMenu.setVisibility(View.GONE);

                        }
                    }
                } else {
                    holder.infoArea.setVisibility(View.VISIBLE);
                    holder.expander.setImageResource(ThemeUtils.getFolderMenuIcon());


                    if (item.getId() >= 0 && !inSelectionMode) {
                        holder.expander.setVisibility(View.VISIBLE);
                    } else {
                        holder.expander.setVisibility(View.INVISIBLE);
                    }
                }

                if (holder.number != null) {
                    holder.number.setVisibility(View.GONE);
                }


            }else{
                holder.infoArea.setVisibility(View.VISIBLE);

                if(holder.contextMenu != null){
                    holder.contextMenu.setVisibility(View.VISIBLE);
                }


                if(nViewType == 0){
                    holder.expander.setVisibility(View.VISIBLE);
                    holder.expander.setImageResource(ThemeUtils.getTrackMenuIcon());
                }


                if(nViewType != 1){
                    holder.duration.setVisibility(View.VISIBLE);
                }

            }


        }catch (Exception e) {
        }
    }



    public AlbumArtCache getImageLoader()
    {
        return imageLoader;
    }




    /**
     * Layout types 1 and 2 use the two grid layouts and every other value uses the list layout.
     * Only rows inflated after this call use the new layout. The first call creates the
     * AlbumArtCache, and later calls restyle the existing one.
     */
    public void setViewType(int viewType)
    {
        this.viewType = viewType;

        if(MediaActions.getLayoutType(viewType) == 1)
        	itemLayoutRes = R.layout.grid_item_common;
        else
		if(MediaActions.getLayoutType(this.viewType) == 2)
		{
            itemLayoutRes = R.layout.grid_item_common2;
		}else{
            itemLayoutRes = R.layout.folderbrowser_item;
    	}

        if(imageLoader == null) {
            imageLoader = new AlbumArtCache(context, activity, this.viewType);
        }else{
            imageLoader.setLayoutStyle(context, activity, this.viewType);
        }
    }



    /**
     * Returns positions of checked, checkable items in list order. Returns null for a null or
     * empty list or on an exception, and an empty array when nothing is checked, so callers must
     * handle both results.
     */
    public Integer[] getSelectedPositions()
    {
        try
        {
            if(items == null || items.size() == 0){
                return null;
            }

            List<Integer> selItems = new ArrayList<>();
            for(int i = 0; i < items.size(); i++){
                NetworkItem item = items.get(i);
                if(item.isChecked() && item.isCheckable()){
                    selItems.add(i);
                }
            }

            return selItems.toArray(new Integer[0]);

        }catch (Exception e) {
        }

        return null;
    }



    /**
     * Looks up the swipe layout once per new row. If swiping is off at that moment, the layout is
     * disabled and no buttons are looked up, which leaves those holder fields null. Otherwise both
     * drag edges are registered, and the optional buttons start hidden until updateSwipeButtons
     * shows them. Each button then gets a listener that passes its own code to
     * dispatchSwipeAction.
     */
    public final void bindSwipeButtons(View v, TrackViewHolder holder){

        try
        {
            holder.swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
            if(holder.swipeLayout == null){
                return;
            }

            if(!swipeEnabled){
                holder.swipeLayout.setSwipeEnabled(false);
                return;
        	}

            View swipe_right = holder.swipeLayout.findViewById(R.id.swipe_button_right_layout);
            // The right and left edges each reveal their own button panel.
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipe_right);

            View swipe_left = holder.swipeLayout.findViewById(R.id.swipe_button_left_layout);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipe_left);


            holder.btnPlayNext = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_play_next);
            holder.btnAddToNowPlaying = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_add_to_now_playing);
            holder.btnPlay = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_play);
            holder.btnShuffle = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_shuffle);
            holder.btnRename = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_rename);
            if(holder.btnRename != null){
                holder.btnRename.setVisibility(View.GONE);
    		}

            holder.btnPlayAll = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_play_all);				
            holder.btnMoveTop = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_move_top);
            if(holder.btnMoveTop != null){
                holder.btnMoveTop.setVisibility(View.GONE);
    		}

            holder.btnAddToPlaylist = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_playlist);
            holder.btnAddToFavorites = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_favorites);
            holder.btnDelete = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_delete);
            holder.btnDelete.setVisibility(View.GONE);

            holder.btnCreateShortcut = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_create_shortcut);
            holder.btnDownload = (ImageButton)holder.swipeLayout.findViewById(R.id.swipe_download);
            if(holder.btnDownload != null)
    			holder.btnDownload.setVisibility(View.GONE);

            if(holder.btnAddToPlaylist != null)
                holder.btnAddToPlaylist.setVisibility(View.GONE);

            if(holder.btnAddToFavorites != null)
                holder.btnAddToFavorites.setVisibility(View.GONE);


            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener(){

				@Override
				public void onStartOpen(SwipeLayout layout) {

                    if(holder.btnAddToFavorites.getVisibility() == View.VISIBLE){
                        // Before the panel opens, the favourites button switches between its add
                        // and remove images depending on whether the content provider already
                        // lists this track as a favourite. The position comes from the tag written
                        // on the latest bind, so it follows the item the row currently shows.
                        int nPosition = (int)holder.swipeLayout.getTag(R.id.swipe_play);
                        NetworkItem item = (NetworkItem)itemsOf(NetworkBrowserAdapter.this).get(nPosition);
                        if(!item.isFolder()){
                            MediaItem mediaItem = new MediaItem(item);
                            if(JMediaContentProvider.isFavorite(contextOf(NetworkBrowserAdapter.this), mediaItem)){
                                holder.btnAddToFavorites.setImageResource(R.drawable.swipe_btn_remove_from_favorites);
                            }else{
                                holder.btnAddToFavorites.setImageResource(R.drawable.swipe_btn_add_to_favorites);
                        	}
                    	}
                	}
                }


                @Override
                public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    try
                    {
                        // The action runs only after the row has closed. If a button recorded a
                        // code, the activity receives that code, the item position and the item,
                        // posted as a runnable. Both pending values are cleared after every close,
                        // whether or not an action was posted.
                        if(pendingSwipePositionOf(NetworkBrowserAdapter.this) >= 0)
                        {
                            final int index = pendingSwipeIndexOf(NetworkBrowserAdapter.this);
                            final int position = pendingSwipePositionOf(NetworkBrowserAdapter.this);
                            if(index >= 0){
                                activityOf(NetworkBrowserAdapter.this).postAction(new Runnable() {

                                    public void run()
                                    {
                                        try
                                        {
                                            // The item is looked up when the posted runnable runs,
                                            // not when the button was pressed. If the list changed
                                            // in between, this may be a different item or an
                                            // out-of-range index, which is caught.
                                            activityOf(NetworkBrowserAdapter.this).performSwipeAction(position, index, (NetworkItem)itemsOf(NetworkBrowserAdapter.this).get(index));
                                        }
                                        catch(Exception e) { }
                                    }
                                });
                            }
                        }
                        setPendingSwipePositionOf(NetworkBrowserAdapter.this, -1);
                        setPendingSwipeIndexOf(NetworkBrowserAdapter.this, -1);

					}catch (Exception e) {
                    }
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }
            });


            // Each button passes its own fixed code, which performSwipeAction receives as its
            // first argument.
            holder.btnPlayNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 58);
                }
            });


            holder.btnAddToNowPlaying.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 28);
                }
            });


            holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 5);
                }
            });


            holder.btnShuffle.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 60);
                }
            });

            holder.btnRename.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 80);
                }
            });


            holder.btnMoveTop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 98);
                }
            });


            holder.btnCreateShortcut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 79);
                }
            });


            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 81);
                }
            });


            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 59);
                }
            });


            holder.btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    try
    		        {
    					dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 1);
    
    		        } catch (Exception e) {
    		        }
                }
            });


            holder.btnAddToFavorites.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 82);
                }
            });


            // The play-all button is optional in the layout, so its listener is attached only when
            // the button is found.
            if(holder.btnPlayAll != null)
            {
                holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dispatchSwipeAction(NetworkBrowserAdapter.this, view, holder, 61);
                    }
                });
            }


        }catch (Exception e) {
        }
    }


    /**
     * Records the pair that onClose reads: the item position in pendingSwipeIndex and the
     * operation code in pendingSwipePosition. If reading the position tag throws, the exception is
     * swallowed and neither field changes.
     */
    public final void rememberSwipe(View view, TrackViewHolder holder, int operation){

        try
        {
            pendingSwipeIndex = takeSwipePosition(holder);
            pendingSwipePosition = operation;

		}catch (Exception e) {
        }
    }

    public final int takeSwipePosition(TrackViewHolder holder){

        // Reads the position tag written by updateSwipeButtons, starts closing the row's swipe
        // layout, and returns the position.
        int position = (Integer) holder.swipeLayout.getTag(R.id.swipe_play);
        holder.swipeLayout.close();
        return position;
    }
	
}
