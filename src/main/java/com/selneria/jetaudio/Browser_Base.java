/*
 * Base activity for the media browser screens: it sets up the list or grid that a subclass passes
 * to setListView and manages the shared UI around it, namely a fast-scroll policy, a multi-select
 * toolbar, two album header variants, a download progress toolbar and album art replacement. The
 * list view also serves as the Handler for every delayed runnable, so setListView has to run
 * before content observing or refresh posting can do anything. Media store changes reach a
 * ContentChangeObserver, which restarts a delayed contentChangedRunnable that finally calls the
 * onContentRefresh hook. Download progress arrives through a DownloadReceiver registered with
 * JDownloadService and is drawn into a toolbar that is looked up on first use. Toolbar and menu
 * clicks end in performAction, which subclasses override to act on the selection.
 */
package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selneria.jetaudio.common.JAlbumartDownloader;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.networkBrowser.JDownloadService;
import com.selneria.jetaudio.ui_component.JHeaderGridView;
import com.selneria.jetaudio.ui_component.JHeaderListView;
import com.selneria.jetaudio.ui_component.circularprogressindicator.CircularProgressIndicator;
import com.selneria.jetaudioplut.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.AudioFormatUtil;
import unnamed.TextHelper;
import unnamed.ItemMenu;
import unnamed.ThemeUtils;
import unnamed.MediaItem;
import unnamed.DownloadItem;
import unnamed.ColorUtils;
import unnamed.ImageLoader;
import unnamed.PopupMenuHelper;
import unnamed.FileTypeUtil;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.FileDeleter;
import unnamed.FileUtils;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;

/**
 * Listens for clicks on the multi-select buttons, the status bar's multi-select button and the
 * download cancel button, and for items of the multi-select popup menu; both paths end in
 * performAction with the clicked id.
 */
public class Browser_Base extends Activity_Base
    implements View.OnClickListener,
    PopupMenuHelper.OnMenuItemClickListener
{
    // buttons of the multi-select toolbar; the last two (select all, close) stay enabled without a selection
    public static final int multiSelectIds[] = {
        R.id.idMultiSelect2_showMenu,
        R.id.idMultiSelect2_playNext,
        R.id.idMultiSelect2_addToNowPlaying,
        R.id.idMultiSelect2_play,
        R.id.idMultiSelect2_shuffle,
        R.id.idMultiSelect2_addToPlaylist,
        R.id.idMultiSelect2_delete,
        R.id.idMultiSelect2_remove,
        R.id.idMultiSelect2_editTag,
        R.id.idMultiSelect2_download,
        R.id.idMultiSelect2_share,
        R.id.idMultiSelect2_selectAll,
        R.id.idMultiSelect2_close
    };
    public View topStatusBar;
    public TextView titleText;
    public TextView subtitleText;
    public ImageButton tabIconButton;
    public ImageButton multiSelectButton;
    public ItemMenu contextMenu;
    public View multiSelectToolbar;
    public ImageButton selectAllButton;
    /**
     * Number of selected items last passed to updateSelectionCount; the album header buttons read
     * it to choose between acting on the selection and acting on the whole list.
     */
    public int selectedCount;
    /**
     * Album art key and item id stored when the user chooses to pick a photo; saveAlbumArtFromUri
     * reads them when the picker returns, because the activity result carries only the image uri.
     */
    public String pendingKey;
    public String pendingName;
    public ImageView downloadIcon;
    public TextView downloadTitle;
    public TextView downloadStatus;
    public ProgressBar downloadProgressBar;
    public ImageButton downloadCancelButton;
    public CircularProgressIndicator downloadCircularProgress;
    public AbsListView browserListView;
    /**
     * Time and item id of the previous tap, used by isDoubleTap; the id starts at -1, so the first
     * tap can never match.
     */
    public long lastTapTime;
    public long lastTapId;
    /**
     * Last scroll state reported to onScrollStateChanged (0 idle, 1 touch scrolling, 2 fling); the
     * touch listener reads it to tell whether the list is already at rest.
     */
    public int scrollState;
    /**
     * Last masked touch action seen by the list's touch listener; onScrollStateChanged schedules
     * hiding the fast scroller on idle only when this is 1 (ACTION_UP).
     */
    public int touchAction;
    /**
     * Both delays are in milliseconds: fastScrollDelay is how long the fast scroller stays after
     * scrolling stops, and fastScrollDelayAfterScroll is the sampling interval of the distance
     * check in onScroll.
     */
    public int fastScrollDelay;
    public int fastScrollDelayAfterScroll;
    /**
     * Copied from the flag given to setListView; while it is false, onScroll returns at once and
     * the fast scroller is never turned on.
     */
    public boolean canFastScroll;
    /**
     * Posted on the list view to hide the fast scroller after a delay. Any new touch scroll or
     * fling removes it first, so the scroller disappears only once scrolling has paused for the
     * full delay.
     */
    public final Runnable fastScrollDisabler = new Runnable() {

        @Override
        public void run()
        {
            Logger.log("FastScroll: fastscroll disabled: delayed");
            if (browserListView != null)
                browserListView.setFastScrollEnabled(false);
        }
    };
    /**
     * Turns the fast scroller on only while the user moves quickly through the list, using one of
     * two rules chosen by FeatureFlags: the distance covered per sampling interval, or simply
     * being in the fling state.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Sample of the first visible position and the time it was taken, used by the distance
        // rule; a time of 0 means no sample yet, so the next onScroll call only records one.
        private int lastFirstVisible = 0;
        private long lastTimeMillis = 0L;

        private void reset()
        {
            lastFirstVisible = 0;
            lastTimeMillis = 0L;
        }

        @Override
        public void onScroll(AbsListView abslistview, int i, int j, int k)
        {
            if (!canFastScroll)
                return;
            try
            {
                if (FeatureFlags.fastScrollByDistance())
                {
                    long l = System.currentTimeMillis();
                    if (lastTimeMillis == 0L)
                    {
                        lastTimeMillis = l;
                        lastFirstVisible = i;
                    } else
                    if (l - lastTimeMillis > (long)fastScrollDelayAfterScroll)
                    {
                        // a jump of more than one screen within the interval turns the fast scroller on
                        if (Math.abs(i - lastFirstVisible) > j)
                        {
                            abslistview.removeCallbacks(fastScrollDisabler);
                            if (!abslistview.isFastScrollEnabled())
                                abslistview.setFastScrollEnabled(true);
                        }
                        lastTimeMillis = l;
                        lastFirstVisible = i;
                    }
                } else
                if (scrollState == 2)
                {
                    abslistview.removeCallbacks(fastScrollDisabler);
                    if (!abslistview.isFastScrollEnabled())
                        abslistview.setFastScrollEnabled(true);
                }
            }
            catch (Exception exception)
            {
                Logger.error(exception.toString());
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView abslistview, int i)
        {
            if (i == 0 && touchAction == 1)
            {
                abslistview.postDelayed(fastScrollDisabler, fastScrollDelay);
                reset();
            } else
            if (i == 1)
            {
                reset();
                if (abslistview.isFastScrollEnabled())
                    abslistview.removeCallbacks(fastScrollDisabler);
                try
                {
                    if (isSearchViewShown())
                        searchView.clearFocus();
                }
                catch (Exception exception) { }
            }
            // Recorded last, so the touch listener can later see whether the list has come to
            // rest.
            scrollState = i;
        }
    };
    public boolean contextMenuShown;
    /**
     * Holders for the two header variants: index 0 serves header mode 1 (the layout with buttons)
     * and index 1 serves mode 2. getAlbumHeaderView maps a mode to its index by subtracting one.
     */
    public AlbumHeaderHolder albumHeaders[];
    /**
     * Current header mode, where 0 means no album header; createAlbumHeader and setHeaderMode set
     * it.
     */
    public int headerMode;
    public final long shortDelay = 500L;
    public final long mediumDelay = 1000L;
    public final long longDelay = 2000L;
    public final long veryLongDelay = 5000L;
    /**
     * Null while no observer is registered. observeContentUriWithDelay registers only when it is
     * null, and stopContentObserver sets it back to null so a later call registers again.
     */
    public ContentChangeObserver contentObserver;
    /**
     * Set to true by observeContentUriWithDelay and reported by isContentObserving;
     * stopContentObserver does not change it.
     */
    public boolean contentChanged;
    public Uri contentUri;
    /**
     * contentDelay is the wait in milliseconds before a refresh runs after a change. pendingDelay,
     * when not negative, replaces contentDelay once the next refresh has been posted. Example:
     * with contentDelay 1000 and pendingDelay 5000, the next refresh is posted after 1000 ms, then
     * contentDelay becomes 5000 and pendingDelay -1.
     */
    public long contentDelay;
    public long pendingDelay;
    /**
     * Runs the onContentRefresh hook from the list view's message queue, but only while
     * lifecycleState is not 0 and a playbackService is bound; otherwise the change is dropped.
     */
    public final Runnable contentChangedRunnable;
    /**
     * Found on first use by initDownloadToolbar and null before that, so every download method
     * checks it. Its tag holds the toolbar state: 0 while a download reports progress, -10 after
     * an error.
     */
    public View downloadToolbar;
    public DownloadReceiver downloadReceiver2;

    /**
     * Starts with no list, no previous tap, idle scrolling, fast scrolling allowed, 300 ms scroll
     * delays, no header, no observer, a 1000 ms refresh delay and no pending delay.
     */
    public Browser_Base()
    {
        browserListView = null;
        lastTapTime = 0L;
        lastTapId = -1L;
        scrollState = 0;
        touchAction = 0;
        fastScrollDelay = 300;
        fastScrollDelayAfterScroll = 300;
        canFastScroll = true;
        contextMenuShown = false;
        albumHeaders = new AlbumHeaderHolder[2];
        headerMode = 0;
        contentObserver = null;
        contentChanged = false;
        contentUri = null;
        contentDelay = 1000L;
        pendingDelay = -1L;
        contentChangedRunnable = new Runnable() {

            @Override
            public void run()
            {
                if (lifecycleState != 0 && playbackService != null)
                    onContentRefresh();
            }
        };
        downloadToolbar = null;
        downloadReceiver2 = null;
    }

    /**
     * Static accessors and forwarders that the anonymous listeners and inner classes use to reach
     * this activity's fields and methods. Each one only reads, writes or forwards, and each setter
     * returns the value it stored.
     */
    public static AbsListView getListView(Browser_Base browser_base)
    {
        return browser_base.browserListView;
    }

    public static int getTouchAction(Browser_Base browser_base)
    {
        return browser_base.touchAction;
    }

    public static int setTouchAction(Browser_Base browser_base, int i)
    {
        browser_base.touchAction = i;
        return i;
    }

    public static int getSelectedCount(Browser_Base browser_base)
    {
        return browser_base.selectedCount;
    }

    public static Runnable getContentChangedRunnable(Browser_Base browser_base)
    {
        return browser_base.contentChangedRunnable;
    }

    public static long getContentDelay(Browser_Base browser_base)
    {
        return browser_base.contentDelay;
    }

    public static long setContentDelay(Browser_Base browser_base, long l)
    {
        browser_base.contentDelay = l;
        return l;
    }

    public static long getPendingDelay(Browser_Base browser_base)
    {
        return browser_base.pendingDelay;
    }

    public static long setPendingDelay(Browser_Base browser_base, long l)
    {
        browser_base.pendingDelay = l;
        return l;
    }

    /**
     * Called from the album art download callback with the item id and type captured when the
     * option was chosen.
     */
    public static void onAlbumArtSaved(Browser_Base browser_base, String itemId, String itemType)
    {
        browser_base.onAlbumArtChanged(itemId, itemType);
    }

    public static void initDownloadToolbarStatic(Browser_Base browser_base)
    {
        browser_base.initDownloadToolbar();
    }

    public static void updateDownloadProgressStatic(Browser_Base browser_base, String fileName, int fileIndex, int fileCount, int filePercent, long bytesDone, long bytesTotal)
    {
        browser_base.updateDownloadProgress(fileName, fileIndex, fileCount, filePercent, bytesDone, bytesTotal);
    }

    public static void setDownloadToolbarVisibleStatic(Browser_Base browser_base, boolean flag)
    {
        browser_base.setDownloadToolbarVisible(flag);
    }

    public static void showDownloadErrorStatic(Browser_Base browser_base, String title, String message)
    {
        browser_base.showDownloadError(title, message);
    }

    public static Runnable getFastScrollDisabler(Browser_Base browser_base)
    {
        return browser_base.fastScrollDisabler;
    }

    public static int getFastScrollDelay(Browser_Base browser_base)
    {
        return browser_base.fastScrollDelay;
    }

    public static int getScrollState(Browser_Base browser_base)
    {
        return browser_base.scrollState;
    }

    public static int setScrollState(Browser_Base browser_base, int i)
    {
        browser_base.scrollState = i;
        return i;
    }

    public static boolean canFastScrollStatic(Browser_Base browser_base)
    {
        return browser_base.canFastScroll;
    }

    public static int getFastScrollDelayAfterScroll(Browser_Base browser_base)
    {
        return browser_base.fastScrollDelayAfterScroll;
    }

    /**
     * The multi-select toolbar background follows the theme background whenever the base class
     * reapplies it; setMultiSelectToolbarColor does nothing if the toolbar has not been set up.
     */
    @Override
    public void applyBackgroundColor()
    {
        super.applyBackgroundColor();
        setMultiSelectToolbarColor(ThemeUtils.getBackgroundColor());
    }

    /**
     * Hook for subclasses to add their own items to the multi-select popup menu; onClick calls it
     * after the built-in items and before the menu is styled.
     */
    public void addMultiSelectMenuItems(Menu menu)
    {
    }

    /**
     * Must run after the layout is set, because it looks up the toolbar and its buttons. The
     * layout must contain every id in multiSelectIds: a missing button throws, the catch ends
     * setup there, and later buttons are left without a listener.
     */
    public void initMultiSelectToolbar()
    {
        try
        {
            View stubview = findViewById(R.id.multiselect_toolbar2);
            multiSelectToolbar = stubview;
            // The toolbar consumes every touch, so taps on its empty areas do not fall through to
            // the list beneath it.
            if (stubview != null)
                stubview.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionevent)
                    {
                        // keep touches from reaching the views below the toolbar
                        return true;
                    }
                });
            selectAllButton = (ImageButton)multiSelectToolbar.findViewById(R.id.idMultiSelect2_selectAll);
            for (int i = 0; i < multiSelectIds.length; i++)
            {
                ImageButton imagebutton = (ImageButton)multiSelectToolbar.findViewById(multiSelectIds[i]);
                imagebutton.setOnClickListener(this);
            }

            onMultiSelectToolbarCreated(multiSelectToolbar);
            // -16777216 is 0xff000000, opaque black, and -1 is opaque white: dark buttons on a
            // light theme, light buttons on a dark theme.
            if (ThemeUtils.isLightTheme())
                setMultiSelectButtonColor(-16777216);
            else
                setMultiSelectButtonColor(-1);
            selectedCount = 0;
        }
        catch (Exception exception) { }
    }

    /**
     * The download toolbar can take its background from the now-playing views, so it is recoloured
     * whenever their colour changes. Errors here are ignored because only colours are affected.
     */
    @Override
    public void onNowPlayingColorChanged()
    {
        super.onNowPlayingColorChanged();
        try
        {
            updateDownloadToolbarColors();
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    public void onMultiSelectToolbarCreated(View view)
    {
    }

    /**
     * Shows the top status bar and wires its optional buttons: the tab icon acts as back,
     * show_menu opens the options menu, do_sort calls the onSortClicked hook, show_sfx opens sound
     * effects and show_pref opens preferences. Only buttons present in the layout are wired. info1
     * must exist, because setting its ellipsize otherwise throws and the catch skips the rest of
     * the setup.
     */
    public void initTopStatusBar()
    {
        try
        {
            View stubview = findViewById(R.id.top_statusbar);
            topStatusBar = stubview;
            if (stubview != null)
            {
                stubview.setVisibility(0);
                titleText = (TextView)topStatusBar.findViewById(R.id.info1);
                // Ellipsizing at the start keeps the end of a long title visible.
                titleText.setEllipsize(TextUtils.TruncateAt.START);
                subtitleText = (TextView)topStatusBar.findViewById(R.id.info2);
                multiSelectButton = (ImageButton)topStatusBar.findViewById(R.id.multi_select);
                if (multiSelectButton != null)
                {
                    multiSelectButton.setVisibility(0);
                    multiSelectButton.setOnClickListener(this);
                }
                tabIconButton = (ImageButton)topStatusBar.findViewById(R.id.current_tab_icon);
                if (tabIconButton != null)
                    tabIconButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view)
                        {
                            onBackPressed();
                        }
                    });
                View view = topStatusBar.findViewById(R.id.show_menu);
                if (view != null)
                {
                    view.setVisibility(0);
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view1)
                        {
                            openOptionsMenu();
                        }
                    });
                }
                View view1 = topStatusBar.findViewById(R.id.do_sort);
                if (view1 != null)
                    view1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view2)
                        {
                            onSortClicked();
                        }
                    });
                View view2 = topStatusBar.findViewById(R.id.show_sfx);
                if (view2 != null)
                {
                    view2.setVisibility(0);
                    view2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view3)
                        {
                            showSoundEffects();
                        }
                    });
                }
                View view3 = topStatusBar.findViewById(R.id.show_pref);
                if (view3 != null)
                    view3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view4)
                        {
                            MediaActions.showPreferences(Browser_Base.this);
                        }
                    });
            }
        }
        catch (Exception exception) { }
    }

    @Override
    public void updateLayout()
    {
        super.updateLayout();
    }

    /**
     * A tap counts as a double tap when it hits the same id as the previous tap within 1200 ms.
     * Every call records its own tap, so with taps on id 5 at 1000, 2100 and 2500 ms the second
     * and third return true (1100 and 400 ms apart), while a tap on another id starts the chain
     * again.
     */
    public boolean isDoubleTap(int i)
    {
        long l = System.currentTimeMillis();
        boolean flag;
        if (lastTapId == (long)i && l - lastTapTime < 1200L)
            flag = true;
        else
            flag = false;
        lastTapTime = l;
        lastTapId = i;
        return flag;
    }

    /**
     * Select-all is tracked only as the selected state of its button; false is returned when the
     * toolbar was never set up.
     */
    public boolean isAllSelected()
    {
        try
        {
            return selectAllButton.isSelected();
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Reports the download toolbar's height only while it is visible (0), so callers leave room
     * for it only when it is on screen.
     */
    @Override
    public int getBottomBarHeight()
    {
        View view = downloadToolbar;
        if (view != null && view.getVisibility() == 0)
            return getResources().getDimensionPixelSize(R.dimen.download_toolbar_height);
        return 0;
    }

    /**
     * Only a VISIBLE (0) toolbar counts. The hidden toolbar is INVISIBLE, and an uninitialised
     * toolbar throws into the catch; both give false.
     */
    public boolean isMultiSelectMode()
    {
        boolean flag = false;
        try
        {
            if (multiSelectToolbar.getVisibility() == 0)
                flag = true;
        }
        catch (Exception exception) { }
        return flag;
    }

    /**
     * Hook that ContentChangeObserver calls just before it posts a delayed refresh, while the
     * activity is active.
     */
    public void onContentChangePending()
    {
    }

    /**
     * Hook that performs the actual reload; contentChangedRunnable calls it after the delay.
     */
    public void onContentRefresh()
    {
    }

    /**
     * A non-negative argument is a one-off delay in milliseconds; a negative one uses
     * contentDelay. Removing the runnable first keeps at most one refresh pending, so repeated
     * calls push the refresh back instead of stacking. The log always prints contentDelay, even
     * when the argument was used. Needs browserListView; if it is null, the catch absorbs the call
     * and nothing is posted.
     */
    public void postContentChangedRunnable(int i)
    {
        try
        {
            browserListView.removeCallbacks(contentChangedRunnable);
            if (i >= 0)
                browserListView.postDelayed(contentChangedRunnable, i);
            else
                browserListView.postDelayed(contentChangedRunnable, contentDelay);
            Logger.log((new StringBuilder()).append("CONTENT: Activity_Base: postContentChangedRunnable: ").append(contentDelay).toString());
            // A pending delay becomes the regular delay only after this post, so it takes effect
            // from the next change on.
            if (pendingDelay >= 0L)
            {
                contentDelay = pendingDelay;
                pendingDelay = -1L;
            }
        }
        catch (Exception exception) { }
    }

    /**
     * The flag decides whether the fast scroller may appear at all. The list gets the theme
     * background, the chosen context-menu style, the scroll listener and a touch listener; if an
     * exception occurs partway, the remaining steps are skipped.
     */
    @Override
    public void setListView(final AbsListView abslistview, boolean flag)
    {
        super.setListView(abslistview, flag);
        try
        {
            browserListView = abslistview;
            canFastScroll = flag;
            if (!FeatureFlags.useFastScroll())
                browserListView.setFastScrollEnabled(false);
            browserListView.setBackgroundColor(ThemeUtils.getBackgroundColor());
            // A cache colour hint of 0 makes the list draw its rows over the background set just
            // above.
            browserListView.setCacheColorHint(0);
            // Uses either the platform context menu, built in onCreateContextMenu, or, with the
            // flag on, a long click that opens the ItemMenu sheet through showItemContextMenu.
            if (!FeatureFlags.useLongClickContextMenu())
                browserListView.setOnCreateContextMenuListener(this);
            else
                browserListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterview, View view, int i, long l)
                    {
                        showItemContextMenu(view, i, l);
                        return true;
                    }
                });
            // The fast scroller always starts hidden; the scroll listener shows it only during
            // fast movement.
            browserListView.setFastScrollEnabled(false);
            browserListView.setOnScrollListener(scrollListener);
            // Moving a finger (2, ACTION_MOVE) hides the soft keyboard. Lifting it (1, ACTION_UP)
            // while the list is already idle and the scroller is shown schedules the hide, because
            // no later idle state change would do so. Returning false lets the list handle the
            // touch as usual.
            browserListView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionevent)
                {
                    boolean flag = false;
                    int i = motionevent.getActionMasked();
                    if (i != 1)
                    {
                        if (i == 2)
                            hideSoftKeyboard();
                    } else
                    if (getScrollState(Browser_Base.this) == 0 && abslistview.isFastScrollEnabled())
                    {
                        Logger.log("FastScroll: fastscroll disabled: 2");
                        getListView(Browser_Base.this).postDelayed(getFastScrollDisabler(Browser_Base.this), getFastScrollDelay(Browser_Base.this));
                    }
                    // Recorded after the checks, so onScrollStateChanged knows whether the finger
                    // is up when the list comes to rest.
                    setTouchAction(Browser_Base.this, i);
                    return flag;
                }
            });
        }
        catch (Exception exception) { }
    }

    /**
     * Swaps in a new adapter and can keep the scroll position: the state is saved while the old
     * adapter is still attached, and restored only when the flag is set and a state was saved. On
     * failure the list stays as far as the steps got.
     */
    public void resetAdapter(AbsListView abslistview, BaseAdapter baseadapter, boolean flag)
    {
        try
        {
            Parcelable parcelable = abslistview.onSaveInstanceState();
            abslistview.setAdapter(null);
            abslistview.setAdapter(baseadapter);
            if (parcelable != null && flag)
                abslistview.onRestoreInstanceState(parcelable);
        }
        catch (Exception exception) { }
    }

    /**
     * Watches the external audio media store with the default one-second delay.
     */
    public void observeMediaContent()
    {
        observeContentUri(Uri.parse("content://media/external/audio"));
    }

    public void observeContentUri(Uri uri)
    {
        observeContentUriWithDelay(uri, 1000L);
    }

    /**
     * Each call updates the uri and delay, but the observer is registered only when none exists. A
     * later call with another uri therefore keeps listening to the first one until
     * stopContentObserver runs. Changes under descendant uris also count (true).
     */
    public void observeContentUriWithDelay(Uri uri, long l)
    {
        contentUri = uri;
        contentDelay = l;
        contentChanged = true;
        if (contentObserver == null)
        {
            contentObserver = new ContentChangeObserver(new Handler());
            getContentResolver().registerContentObserver(uri, true, contentObserver);
            Logger.log((new StringBuilder()).append("CONTENT: contentObserver registered: ").append(uri.toString()).append(", delay: ").append(l).toString());
        }
    }

    /**
     * Detaches from the download service and hides the toolbar; with no receiver registered it
     * only hides the toolbar.
     */
    public void unregisterDownloadReceiver()
    {
        if (downloadReceiver2 != null)
            JDownloadService.removeResultReceiver(downloadReceiver2);
        downloadReceiver2 = null;
        setDownloadToolbarVisible(false);
    }

    /**
     * Only cancels a pending refresh and leaves the observer registered; nothing happens when no
     * observer exists.
     */
    public void resetContentObserver()
    {
        Logger.log("CONTENT: Activity_Base: resetContentObserver");
        if (contentObserver != null && browserListView != null)
            browserListView.removeCallbacks(contentChangedRunnable);
    }

    // copies the picked image into the album art file for the pending item
    public final void saveAlbumArtFromUri(Uri uri)
    {
        // Relies on pendingKey and pendingName, which onAlbumArtOptionSelected set before the
        // picker opened. The image is copied into the album art file for that key, created if
        // needed. onAlbumArtChanged then runs with pendingName as the item id and pendingKey as
        // the type, so the type prefixes are tested against the key. Any failure is absorbed and
        // no refresh happens.
        InputStream inputstream = null;
        BufferedInputStream bufferedinputstream = null;
        FileOutputStream fileoutputstream = null;
        OutputStream outputstream = null;
        try
        {
            inputstream = getContentResolver().openInputStream(uri);
            bufferedinputstream = new BufferedInputStream(inputstream);
            File file = MediaActions.getAlbumArtFileByKey(this, pendingKey, true);
            fileoutputstream = new FileOutputStream(file);
            outputstream = new BufferedOutputStream(fileoutputstream);
            FileDeleter.copyStream(bufferedinputstream, outputstream);
            Logger.log((new StringBuilder()).append("USERAA: save: ").append(pendingKey).append(", ").append(pendingName).toString());
            onAlbumArtChanged(pendingName, pendingKey);
        }
        catch (Exception exception) { }
        finally
        {
            // Buffered streams are closed before the streams they wrap; if one close fails, the
            // shared catch skips the rest.
            try
            {
                if (bufferedinputstream != null)
                    bufferedinputstream.close();
                if (inputstream != null)
                    inputstream.close();
                if (outputstream != null)
                    outputstream.close();
                if (fileoutputstream != null)
                    fileoutputstream.close();
            }
            catch (Exception exception1) { }
        }
    }

    public void setMultiSelectToolbarColor(int i)
    {
        try
        {
            multiSelectToolbar.setBackgroundColor(i);
        }
        catch (Exception exception) { }
    }

    /**
     * Marks the toolbar as failed with tag -10, switches to the error icon and appends the title
     * to the current status line, so "3/5 (...)" becomes "3/5 (...) - title". The -10 tag makes
     * the colour update give the ring its inactive colour, and makes the next progress update
     * restore the download icon.
     */
    public final void showDownloadError(String title, String message)
    {
        try
        {
            if (downloadToolbar == null)
                return;
            downloadToolbar.setTag(Integer.valueOf(-10));
            downloadIcon.setImageResource(R.drawable.swipe_btn_error);
            updateDownloadToolbarColors();
            String statusText = (new StringBuilder()).append(downloadStatus.getText().toString()).append(" - ").append(title).toString();
            downloadStatus.setText(statusText);
        }
        catch (Exception exception) { }
    }

    /**
     * Acts only on a real change of visibility, so repeated calls with the same flag never add or
     * remove the padding twice. Showing adds the toolbar height to the list's bottom padding so
     * the last rows can scroll above the toolbar; hiding it (8, GONE) removes the same amount.
     * Colours are updated before showing, so the toolbar appears with current ones.
     */
    public final void setDownloadToolbarVisible(boolean flag)
    {
        try
        {
            if (downloadToolbar == null)
                return;
            int i = getResources().getDimensionPixelSize(R.dimen.download_toolbar_height);
            if (flag && downloadToolbar.getVisibility() != 0)
            {
                updateDownloadToolbarColors();
                downloadToolbar.setVisibility(0);
                browserListView.setPadding(browserListView.getPaddingLeft(), browserListView.getPaddingTop(), browserListView.getPaddingRight(), browserListView.getPaddingBottom() + i);
            } else
            if (!flag && downloadToolbar.getVisibility() == 0)
            {
                downloadToolbar.setVisibility(8);
                browserListView.setPadding(browserListView.getPaddingLeft(), browserListView.getPaddingTop(), browserListView.getPaddingRight(), browserListView.getPaddingBottom() - i);
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Like the download toolbar, this changes only on a real visibility change and shifts the
     * list's top padding by the toolbar height. Hiding uses INVISIBLE (4) rather than GONE, so the
     * toolbar keeps its measured height and the padding removed equals the padding added.
     */
    public final void setMultiSelectToolbarVisible(boolean flag)
    {
        try
        {
            if (flag && multiSelectToolbar.getVisibility() != 0)
            {
                updateMultiSelectToolbarColors();
                multiSelectToolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_down_for_control2));
                multiSelectToolbar.setVisibility(0);
                if (browserListView != null)
                    browserListView.setPadding(browserListView.getPaddingLeft(), browserListView.getPaddingTop() + multiSelectToolbar.getHeight(), browserListView.getPaddingRight(), browserListView.getPaddingBottom());
            } else
            if (!flag && multiSelectToolbar.getVisibility() == 0)
            {
                multiSelectToolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_top_for_control2));
                multiSelectToolbar.setVisibility(4);
                if (browserListView != null)
                    browserListView.setPadding(browserListView.getPaddingLeft(), browserListView.getPaddingTop() - multiSelectToolbar.getHeight(), browserListView.getPaddingRight(), browserListView.getPaddingBottom());
            }
        }
        catch (Exception exception) { }
    }

    // adds (flag true) or removes the album header of the given mode; only one of the two modes is attached
    public void updateAlbumHeader(AbsListView abslistview, int i, boolean flag)
    {
        try
        {
            // Header mode 1 or 2 selects the variant; with album info headers disabled, nothing is
            // added or removed.
            if (!FeatureFlags.isAlbumInfoHeaderEnabled())
                return;
            if (abslistview instanceof JHeaderGridView)
            {
                JHeaderGridView jheadergridview = (JHeaderGridView)abslistview;
                if (flag)
                {
                    // createAlbumHeader also stores i as the header mode and inflates each mode's
                    // header view only once.
                    createAlbumHeader(abslistview, i);
                    // The other variant is removed before the requested one is added, so the two
                    // are not attached together.
                    if (jheadergridview.getHeaderViewCount() > 0)
                    {
                        if (i == 1 && getAlbumHeaderView(2) != null)
                            jheadergridview.removeHeaderView(getAlbumHeaderView(2));
                        else
                        if (i == 2 && getAlbumHeaderView(1) != null)
                            jheadergridview.removeHeaderView(getAlbumHeaderView(1));
                    }
                    jheadergridview.addHeaderView(getAlbumHeaderView(i));
                } else
                if (!flag && jheadergridview.getHeaderViewCount() > 0 && getAlbumHeaderView(i) != null)
                    jheadergridview.removeHeaderView(getAlbumHeaderView(i));
            } else
            if (abslistview instanceof JHeaderListView)
            {
                // Same steps as for the grid, using the list's getHeaderViewsCount.
                JHeaderListView jheaderlistview = (JHeaderListView)abslistview;
                if (flag)
                {
                    createAlbumHeader(abslistview, i);
                    if (jheaderlistview.getHeaderViewsCount() > 0)
                    {
                        if (i == 1 && getAlbumHeaderView(2) != null)
                            jheaderlistview.removeHeaderView(getAlbumHeaderView(2));
                        else
                        if (i == 2 && getAlbumHeaderView(1) != null)
                            jheaderlistview.removeHeaderView(getAlbumHeaderView(1));
                    }
                    jheaderlistview.addHeaderView(getAlbumHeaderView(i));
                } else
                if (!flag && jheaderlistview.getHeaderViewsCount() > 0 && getAlbumHeaderView(i) != null)
                    jheaderlistview.removeHeaderView(getAlbumHeaderView(i));
            }
        }
        catch (Exception exception)
        {
            Logger.error(exception.toString());
        }
    }

    /**
     * Acts on the header of the current mode: its divider is shown (0) or removed from the layout
     * (8, GONE). Without a header or a divider, nothing changes.
     */
    public void setHeaderDividerVisible(boolean flag)
    {
        try
        {
            View view = getAlbumHeaderView(getHeaderMode());
            if (view != null)
            {
                View view1 = view.findViewById(R.id.browser_divider);
                if (view1 != null)
                {
                    int i;
                    if (flag)
                        i = 0;
                    else
                        i = 8;
                    view1.setVisibility(i);
                }
            }
        }
        catch (Exception exception) { }
    }

    /**
     * prepareForNewIntent runs first, so handleIntent starts loading the new intent's content from
     * a reset state.
     */
    public void reloadWithIntent(Intent intent)
    {
        prepareForNewIntent();
        handleIntent(intent);
    }

    /**
     * Entering the mode resets the count to zero, which disables every action button, before the
     * toolbar slides in, so it does not open with buttons left enabled from an earlier selection.
     */
    public void toggleMultiSelectMode()
    {
        try
        {
            if (isMultiSelectMode())
                exitMultiSelectMode();
            else
            {
                hideSoftKeyboard();
                updateSelectionCount(0, 0);
                setMultiSelectToolbarVisible(true);
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Back is handled in order: first the base class, then an open item menu, which is dismissed
     * and consumes the press. Otherwise multi-select mode is left but false is still returned, so
     * the same press also continues to the default back handling.
     */
    @Override
    public boolean handleBackPressed()
    {
        if (super.handleBackPressed())
            return true;
        try
        {
            if (contextMenu == null || !contextMenu.isShowing())
            {
                contextMenuShown = false;
                if (isMultiSelectMode())
                    exitMultiSelectMode();
                return false;
            }
            contextMenuShown = false;
            contextMenu.dismiss();
            return true;
        }
        catch (Exception exception) { }
        return false;
    }

    /**
     * Builds the item menu sheet over browser_background_layout, with a blurred or opaque layout
     * depending on style, and seven columns. A PopupMenuHelper supplies the Menu that collects the
     * items. Views with the nowplaying or tag_area id get the now-playing menu; any other view
     * gets createContextMenuItems for its position and id. A title is set only when two strings
     * come back. Clicks go to onContextItemSelected2 with the item id.
     */
    @Override
    public void showItemContextMenu(View view, int i, long l)
    {
        try
        {
            View view1 = findViewById(R.id.browser_background_layout);
            if (AppSettings.isModernStyle())
                contextMenu = new ItemMenu(this, (ViewGroup)view1, R.layout.action_item_context_menu, R.layout.action_popup_sheet_blur);
            else
                contextMenu = new ItemMenu(this, (ViewGroup)view1, R.layout.action_item_context_menu, R.layout.action_popup_sheet_opaque);
            contextMenu.setColumnCount(7);
            Menu menu = (new PopupMenuHelper(this, view)).getMenu();
            hideSoftKeyboard();
            if (view.getId() != R.id.nowplaying && view.getId() != R.id.tag_area)
            {
                isNowPlayingMenu = false;
                String as1[] = createContextMenuItems(menu, view.getId(), i, l);
                if (as1 != null && as1.length == 2)
                    contextMenu.setTitle(as1[0], as1[1]);
            } else
            {
                isNowPlayingMenu = true;
                String as[] = buildNowPlayingMenu(menu);
                if (as != null && as.length == 2)
                    contextMenu.setTitle(as[0], as[1]);
            }
            contextMenu.setMenu(menu);
            contextMenu.setOnItemClickListener(new ItemMenu.OnItemClickListener() {

                @Override
                public void onItemHighlighted(ItemMenu itemmenu, int j, int k)
                {
                }

                @Override
                public void onItemClick(ItemMenu itemmenu, int j, int k)
                {
                    onContextItemSelected2(k);
                }
            });
            contextMenu.showAt(view1, null);
            contextMenuShown = true;
        }
        catch (Exception exception) { }
    }

    /**
     * Cancels any pending refresh before unregistering, then sets the observer to null so
     * observeContentUri can register again later.
     */
    public void stopContentObserver()
    {
        if (contentObserver != null)
        {
            resetContentObserver();
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    /**
     * Updates the text and the ring from one progress report. The status shows the file number out
     * of the count and the bytes done, plus the total when it is known. For index 2 of 5 it starts
     * "3/5"; the number is capped at the count, so index 5 of 5 also shows "5/5".
     */
    public final void updateDownloadProgress(String fileName, int fileIndex, int fileCount, int filePercent, long bytesDone, long bytesTotal)
    {
        View view;
        try
        {
            view = downloadToolbar;
            if (view == null)
                return;
        }
        catch (Exception exception)
        {
            Logger.log(exception.toString());
            return;
        }
        // The previous tag tells whether the toolbar is coming out of another state. A missing tag
        // or a failed cast counts as such, and the icon and colours are then reset for a running
        // download.
        Integer integer = null;
        try
        {
            try
            {
                integer = (Integer)view.getTag();
            }
            catch (Exception exception) { }
            downloadToolbar.setTag(Integer.valueOf(0));
            if (integer == null || integer.intValue() != 0)
            {
                downloadIcon.setImageResource(R.drawable.swipe_btn_download);
                updateDownloadToolbarColors();
            }
            downloadTitle.setText(fileName);
            String statusText;
            if (bytesTotal > 0L)
                statusText = String.format("%,d/%,d (%s/%s)", Integer.valueOf(Math.min(fileIndex + 1, fileCount)), Integer.valueOf(fileCount), AudioFormatUtil.formatSize(bytesDone), AudioFormatUtil.formatSize(bytesTotal));
            else
                statusText = String.format("%,d/%,d (%s)", Integer.valueOf(Math.min(fileIndex + 1, fileCount)), Integer.valueOf(fileCount), AudioFormatUtil.formatSize(bytesDone));
            downloadStatus.setText(statusText);
            if (downloadCircularProgress != null)
            {
                // byte progress in KiB when known, otherwise file count with per-file percentage
                if (bytesDone >= 0L && bytesTotal > 0L)
                {
                    // Example: 3,145,728 of 10,485,760 bytes sets 3072 of 10240. Otherwise the
                    // third file (index 2) at 40 % of 5 files sets 240 of 500. When neither case
                    // applies, the ring keeps its last values.
                    downloadCircularProgress.setMaxProgress((int)(bytesTotal / 1024L));
                    downloadCircularProgress.setCurrentProgress((int)(bytesDone / 1024L));
                    return;
                }
                if (fileIndex >= 0 && fileCount > 0)
                {
                    downloadCircularProgress.setMaxProgress(fileCount * 100);
                    downloadCircularProgress.setCurrentProgress(fileIndex * 100 + filePercent);
                }
            }
        }
        catch (Exception exception1)
        {
            Logger.log(exception1.toString());
        }
    }

    /**
     * i is the selected count and j the total item count. Every button except select-all and close
     * is enabled only when i > 0. The select-all button is cleared when nothing is selected, and
     * set when j > 0 and i equals j; a partial selection leaves it as it was. Example: 3 of 3 sets
     * it, 2 of 3 keeps its state.
     */
    public void updateSelectionCount(int i, int j)
    {
        try
        {
            boolean flag;
            if (i > 0)
                flag = true;
            else
                flag = false;
            selectedCount = i;
            for (int k = 0; k < multiSelectIds.length - 2; k++)
            {
                ImageButton imagebutton = (ImageButton)multiSelectToolbar.findViewById(multiSelectIds[k]);
                imagebutton.setEnabled(flag);
            }

            if (!flag)
                selectAllButton.setSelected(flag);
            else
            if (j > 0)
                if (i == 0)
                    selectAllButton.setSelected(false);
                else
                if (j == i)
                    selectAllButton.setSelected(true);
            // In classic style, button colours are fixed colour filters chosen from each button's
            // enabled state, so they must be recoloured after the enabled states change above.
            if (!AppSettings.isModernStyle())
                updateMultiSelectToolbarColors();
            TextView textview = (TextView)multiSelectToolbar.findViewById(R.id.idMultiSelect2_msg);
            if (textview != null)
            {
                // The count label shows the number, or stays empty at zero.
                if (i > 0)
                    textview.setText((new StringBuilder()).append("").append(i).toString());
                else
                    textview.setText("");
            }
        }
        catch (Exception exception) { }
    }

    /**
     * itemType is the item key or type and itemId the item id. A key starting with "pls" or "album_" needs itemId
     * to parse as a long. browserListView must already be set.
     */
    public final void onAlbumArtChanged(String itemId, String itemType)
    {
        // Playlists ("pls") have their art refreshed by id. Folders and albums only lose their
        // cached image, keyed by the id for folders and by the built album art url for albums. Any
        // other type is only redrawn.
        if (itemType.startsWith("pls"))
            MediaActions.refreshPlaylistArt(this, Long.parseLong(itemId));
        else
        if (itemType.startsWith("folder"))
            ImageLoader.evictFromMemory(itemId);
        else
        if (itemType.startsWith("album_"))
            ImageLoader.evictFromMemory(ImageLoader.buildArtUrl(null, 1, -1L, Long.parseLong(itemId), -1L));
        // Redraws the visible rows so they load the new or removed art.
        browserListView.invalidateViews();
    }

    /**
     * Reports the flag set by observeContentUriWithDelay, not whether an observer is currently
     * registered.
     */
    public boolean isContentObserving()
    {
        return contentChanged;
    }

    /**
     * The receiver is attached first, so it is in place before the base class starts the download.
     */
    @Override
    public void startDownload(ArrayList<DownloadItem> arraylist, String s)
    {
        registerDownloadReceiver();
        super.startDownload(arraylist, s);
    }

    /**
     * One receiver object is reused across downloads; it is created only when none exists and is
     * then handed to the service again.
     */
    public void registerDownloadReceiver()
    {
        if (downloadReceiver2 == null)
            downloadReceiver2 = new DownloadReceiver(new Handler());
        JDownloadService.addResultReceiver(downloadReceiver2);
    }

    /**
     * Applies the theme button background to the play and shuffle buttons of both header variants,
     * skipping any variant that was never created.
     */
    public void updateAlbumHeaderColors()
    {
        try
        {
            for (AlbumHeaderHolder albumheaderholder : albumHeaders)
            {
                if (albumheaderholder != null)
                {
                    if (AlbumHeaderHolder.getPlayButton(albumheaderholder) != null)
                        AlbumHeaderHolder.getPlayButton(albumheaderholder).setBackgroundColor(ThemeUtils.getButtonBackgroundColor());
                    if (AlbumHeaderHolder.getShuffleButton(albumheaderholder) != null)
                        AlbumHeaderHolder.getShuffleButton(albumheaderholder).setBackgroundColor(ThemeUtils.getButtonBackgroundColor());
                }
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Chooses the toolbar colours in one of two schemes. With tinting on, the background is the
     * album art accent (the first accent colour blended with 0x20ffffff), or else the theme
     * accent, or else the theme background with black or white text; the status, icon and ring
     * colours come from the text colour through ColorUtils2.withAlpha. Without tinting, the
     * background follows the now-playing views and the icons use theme colours.
     */
    public final void updateDownloadToolbarColors()
    {
        try
        {
            if (downloadToolbar == null)
                return;
            if (FeatureFlags.tintedDownloadToolbar())
            {
                int ai[] = ColorUtils.getAccentColors(this);
                int statusColor;
                if (ai != null && isColoredToolbar() && isAlbumArtColorMode())
                {
                    int j = ColorUtils2.blend(ai[0], 0x20ffffff);
                    downloadToolbar.setBackgroundColor(j);
                    int k = getToolbarForegroundColor();
                    downloadTitle.setTextColor(k);
                    statusColor = ColorUtils2.withAlpha(k, 192);
                    downloadStatus.setTextColor(statusColor);
                } else
                if (isColoredToolbar())
                {
                    downloadToolbar.setBackgroundColor(ThemeUtils.getAccentColor());
                    int k = getToolbarForegroundColor();
                    downloadTitle.setTextColor(k);
                    statusColor = ColorUtils2.withAlpha(k, 192);
                    downloadStatus.setTextColor(statusColor);
                } else
                {
                    downloadToolbar.setBackgroundColor(ThemeUtils.getBackgroundColor());
                    int k;
                    if (ThemeUtils.isLightTheme())
                        k = 0xff000000;
                    else
                        k = -1;
                    downloadTitle.setTextColor(k);
                    statusColor = ColorUtils2.withAlpha(k, 192);
                    downloadStatus.setTextColor(statusColor);
                }
                int iconColor = ColorUtils2.withAlpha(statusColor, 192);
                if (AppSettings.isModernStyle())
                {
                    downloadCancelButton.setImageResource(R.drawable.ic_menu_cancel);
                    ColorStateList colorstatelist = ColorStateList.valueOf(iconColor);
                    downloadIcon.setImageTintList(colorstatelist);
                    downloadCancelButton.setImageTintList(colorstatelist);
                } else
                {
                    downloadIcon.setColorFilter(iconColor);
                    downloadCancelButton.setColorFilter(iconColor);
                }
                if (downloadCircularProgress != null)
                {
                    int progressColor = ColorUtils2.withAlpha(iconColor, 192);
                    try
                    {
                        // the tag is 0 while a download runs; other states get a dimmer ring
                        if (((Integer)downloadToolbar.getTag()).intValue() != 0)
                            progressColor = ColorUtils2.withAlpha(progressColor, 128);
                    }
                    catch (Exception exception) { }
                    downloadCircularProgress.setProgressColor(progressColor);
                    int backgroundColor = ColorUtils2.withAlpha(progressColor, 96);
                    downloadCircularProgress.setProgressBackgroundColor(backgroundColor);
                }
            } else
            {
                // With blur on, the toolbar copies the now-playing background colour. Otherwise it
                // blends the now-playing bar with its background, but only when both colours are
                // non-zero, and keeps the theme background if not. A background that is not a
                // ColorDrawable throws in the cast, and the theme background stays.
                int l = ThemeUtils.getBackgroundColor();
                if (blurEnabled)
                {
                    try
                    {
                        View view1 = findViewById(R.id.nowplaying_background);
                        if (view1 != null)
                        {
                            ColorDrawable colordrawable = (ColorDrawable)view1.getBackground();
                            if (colordrawable != null)
                                l = colordrawable.getColor();
                        }
                    }
                    catch (Exception exception) { }
                    downloadToolbar.setBackgroundColor(l);
                } else
                {
                    try
                    {
                        View view2 = findViewById(R.id.nowplaying);
                        ColorDrawable colordrawable1;
                        int j;
                        if (view2 != null && (colordrawable1 = (ColorDrawable)view2.getBackground()) != null)
                            j = colordrawable1.getColor();
                        else
                            j = 0;
                        int j2 = 0;
                        View view3 = findViewById(R.id.nowplaying_background);
                        if (view3 != null)
                        {
                            ColorDrawable colordrawable2 = (ColorDrawable)view3.getBackground();
                            if (colordrawable2 != null)
                                j2 = colordrawable2.getColor();
                        }
                        if (j != 0 && j2 != 0)
                            l = ColorUtils2.blend(j, j2);
                    }
                    catch (Exception exception) { }
                    downloadToolbar.setBackgroundColor(l);
                }
                int j3 = ThemeUtils.getIconColor();
                if (AppSettings.isModernStyle())
                {
                    ColorStateList colorstatelist1 = ColorStateList.valueOf(j3);
                    downloadIcon.setImageTintList(colorstatelist1);
                    ColorStateList colorstatelist2 = ColorStateList.valueOf(ThemeUtils.getSecondaryIconColor());
                    downloadCancelButton.setImageTintList(colorstatelist2);
                } else
                {
                    downloadIcon.setColorFilter(j3);
                    downloadCancelButton.setColorFilter(j3);
                }
                int k3 = ThemeUtils.getProgressColor();
                try
                {
                    // Outside a running download (tag not 0), the ring uses the icon colour
                    // instead of the progress colour; a missing tag throws into the catch and
                    // keeps the progress colour.
                    if (((Integer)downloadToolbar.getTag()).intValue() != 0)
                        k3 = ThemeUtils.getIconColor();
                }
                catch (Exception exception) { }
                if (downloadCircularProgress != null)
                {
                    downloadCircularProgress.setProgressColor(k3);
                    downloadCircularProgress.setProgressBackgroundColor(ThemeUtils.getProgressBackgroundColor());
                }
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Uses the same three cases as the tinted download toolbar: album art accent, theme accent, or
     * theme background with black or white buttons. setMultiSelectButtonColor then derives the
     * button colours.
     */
    public final void updateMultiSelectToolbarColors()
    {
        try
        {
            int ai[] = ColorUtils.getAccentColors(this);
            if (ai != null && isColoredToolbar() && isAlbumArtColorMode())
            {
                setMultiSelectToolbarColor(ai[0]);
                setMultiSelectButtonColor(getToolbarForegroundColor());
            } else
            if (isColoredToolbar())
            {
                setMultiSelectToolbarColor(ThemeUtils.getAccentColor());
                setMultiSelectButtonColor(getToolbarForegroundColor());
            } else
            {
                setMultiSelectToolbarColor(ThemeUtils.getBackgroundColor());
                if (ThemeUtils.isLightTheme())
                    setMultiSelectButtonColor(-16777216);
                else
                    setMultiSelectButtonColor(-1);
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Builds a colour list where enabled buttons use the first colour and all others the second.
     * The enabled entry must come first, because the empty state set matches everything. Modern
     * style uses 192 alpha for enabled and 64 for disabled; classic style uses the full colour for
     * enabled and 192 alpha for disabled. Classic style sets a fixed colour filter from each
     * button's current enabled state, so a later change to enabled states needs another call.
     */
    public final void setMultiSelectButtonColor(int i)
    {
        try
        {
            int j = ColorUtils2.withAlpha(i, 192);
            int k = ColorUtils2.withAlpha(i, 64);
            if (!AppSettings.isModernStyle())
                k = ColorUtils2.withAlpha(i, 192);
            else
                i = j;
            int ai[][] = new int[2][];
            ai[0] = new int[] {
                android.R.attr.state_enabled
            };
            ai[1] = new int[0];
            int ai1[] = {
                i, k
            };
            ColorStateList colorstatelist = new ColorStateList(ai, ai1);
            for (int i1 = 0; i1 < multiSelectIds.length; i1++)
            {
                ImageButton imagebutton = (ImageButton)multiSelectToolbar.findViewById(multiSelectIds[i1]);
                if (AppSettings.isModernStyle())
                    imagebutton.setImageTintList(colorstatelist);
                else
                    imagebutton.setColorFilter(imagebutton.isEnabled() ? i : k);
            }

            TextView textview = (TextView)multiSelectToolbar.findViewById(R.id.idMultiSelect2_msg);
            if (textview != null)
                textview.setTextColor(colorstatelist);
        }
        catch (Exception exception) { }
    }

    /**
     * Clears select-all, resets the count so the action buttons are disabled, then slides the
     * toolbar away. The soft keyboard is hidden even if those steps fail.
     */
    public void exitMultiSelectMode()
    {
        hideSoftKeyboard();
        try
        {
            selectAllButton.setSelected(false);
            updateSelectionCount(0, 0);
            setMultiSelectToolbarVisible(false);
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * Nothing happens when the mode is unchanged. Mode 1 or 2 removes the other variant and
     * attaches the requested one; any other mode, including 0, is only recorded and leaves
     * attached headers in place.
     */
    public void setHeaderMode(AbsListView abslistview, int i)
    {
        if (headerMode == i)
            return;
        try
        {
            headerMode = i;
            if (i == 1)
            {
                updateAlbumHeader(abslistview, 2, false);
                updateAlbumHeader(abslistview, 1, true);
            } else
            if (i == 2)
            {
                updateAlbumHeader(abslistview, 1, false);
                updateAlbumHeader(abslistview, 2, true);
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Offers choices whose positions onAlbumArtOptionSelected relies on: 0 automatic art, 1 the
     * second entry of the lock screen art mode array, 2 choose a photo, and 3 download, shown only
     * when album art download is allowed. The optional entry is last, so the first three always
     * keep their positions. key is passed through for the download choice.
     */
    public void showAlbumArtOptions(final String itemId, final String itemType, final String key)
    {
        try
        {
            ArrayList arraylist = new ArrayList();
            String as[] = getResources().getStringArray(R.array.albumart_mode_for_lockscreen_entries);
            arraylist.add(MediaActions.makeMenuItem(this, getString(R.string.notification_background_color_auto), R.drawable.ic_menu_layout_grid1));
            arraylist.add(MediaActions.makeMenuItem(this, as[1], R.drawable.ic_menu_empty));
            arraylist.add(MediaActions.makeMenuItem(this, (new StringBuilder()).append(getString(R.string.choose_photo)).append("...").toString(), R.drawable.ic_menu_background_mode));
            if (FeatureFlags.isAlbumArtDownloadAllowed(this))
                arraylist.add(MediaActions.makeMenuItem(this, (new StringBuilder()).append(getString(R.string.download)).append("...").toString(), R.drawable.ic_menu_download));
            CharSequence acharsequence[] = (CharSequence[])arraylist.toArray(new CharSequence[arraylist.size()]);
            Logger.log((new StringBuilder()).append("USERAA: ").append(itemId).append(", ").append(itemType).toString());
            (new AlertDialog.Builder(this)).setTitle(R.string.albumart).setItems(acharsequence, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    onAlbumArtOptionSelected(i, itemId, itemType, key);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int i)
                {
                }
            }).show();
        }
        catch (Exception exception) { }
    }

    // fills the menu for the now playing item and returns its title and artist lines
    public final String[] buildNowPlayingMenu(Menu menu)
    {
        try
        {
            // If getCurrentItem returns null, the first call on the item throws and the method
            // returns null.
            MediaItem mediaitem = MediaActions.getCurrentItem();
            isNowPlayingMenu = true;
            boolean flag;
            // Favourites are offered for any item when the flag allows it, otherwise only for
            // local files. The label depends on whether the item is already a favourite; both
            // labels use id 82.
            if (FeatureFlags.canFavoriteAnyItem())
                flag = true;
            else
                flag = mediaitem.isLocalFile();
            if (flag)
            {
                if (JMediaContentProvider.isFavorite(this, mediaitem))
                    menu.add(0, 82, 0, R.string.remove_from_favorites).setEnabled(flag);
                else
                    menu.add(0, 82, 0, R.string.add_to_favorites).setEnabled(flag);
            }
            // Menu groups 0 to 4 order the items: favourites and playlist first, then file actions
            // (copy, delete, tag editing), then download, search and share, then navigation and
            // file info, and last the now-playing list actions.
            menu.add(0, 1, 0, R.string.add_to_playlist).setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || mediaitem.isLocalFile());
            if (FeatureFlags.isFileCopyEnabled() && FileUtils.canCopy(mediaitem.getPath()))
                menu.add(1, 105, 0, (new StringBuilder()).append(getString(R.string.eq_copy)).append("...").toString()).setIcon(R.drawable.ic_menu_file_copy).setEnabled(FileUtils.canCopy(mediaitem.getPath()));
            if (FileUtils.isDeletable(mediaitem.getPath(), true))
                menu.add(1, 10, 0, R.string.delete_item).setEnabled(FileUtils.isDeletable(mediaitem.getPath(), true));
            if (FileTypeUtil.isTagEditable(mediaitem.getPath()))
                menu.add(1, 52, 0, R.string.action_item_edit_tag).setEnabled(FileTypeUtil.isTagEditable(mediaitem.getPath()));
            if (mediaitem.isRemote())
                menu.add(2, 59, 0, (new StringBuilder()).append(getString(R.string.download)).append("...").toString()).setIcon(getTabDrawable(R.drawable.ic_menu_download));
            menu.add(2, 51, 0, R.string.action_item_youtube_search);
            if (FeatureFlags.isShareEnabled())
                menu.add(2, 19, 0, (new StringBuilder()).append(getString(R.string.share)).append("...").toString()).setIcon(R.drawable.ic_menu_share);
            menu.add(2, 15, 0, (new StringBuilder()).append(getString(R.string.search_title)).append("...").toString());
            if (FeatureFlags.isGotoEnabled() && mediaitem.isLocalFile())
            {
                menu.add(2, 102, 0, getString(R.string.goto_artist));
                menu.add(2, 103, 0, getString(R.string.goto_album));
            }
            // Going to the current song is offered only at the root of the back stack, for local
            // files, and when the display mode override is between 0 and 3.
            if (mediaitem.isLocalFile() && backStackDepth == 0)
            {
                int i = Activity_Base.sDisplayModeOverride;
                if (i >= 0 && i <= 3)
                    menu.add(3, 37, 0, R.string.goto_current_song);
            }
            menu.add(3, 27, 0, R.string.file_info);
            menu.add(4, 24, 0, R.string.clear_nowplaying).setIcon(R.drawable.ic_menu_cancel);
            menu.add(4, 94, 0, R.string.save_nowplaying);
            // The second line stays null when the artist is blank or unknown. Both lines pass
            // through fixMojibakeTrimmed with the chosen character set.
            String as[] = new String[2];
            as[0] = TextHelper.fixMojibakeTrimmed(MediaActions.getCurrentTitle(), characterSet);
            String s = MediaActions.getCurrentArtistName();
            if (!TextHelper.isBlankOrUnknown(s))
                as[1] = TextHelper.fixMojibakeTrimmed(s, characterSet);
            return as;
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
        // Only the photo picker started with request code 99 is handled here, and only on
        // RESULT_OK (-1) with data.
        if (i == 99 && j == -1 && intent != null)
            saveAlbumArtFromUri(intent.getData());
    }

    /**
     * The switch handles effects local to the toolbar, and performAction runs afterwards for every
     * clicked id. Subclasses therefore act on the selection, and the download cancel button
     * reaches cancelDownloads. Select-all only flips its button here; selecting the items is left
     * to performAction.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.idMultiSelect2_close:
            exitMultiSelectMode();
            break;

        case R.id.idMultiSelect2_selectAll:
            if (!isAllSelected())
                selectAllButton.setSelected(true);
            else
                selectAllButton.setSelected(false);
            break;

        case R.id.idMultiSelect2_showMenu:
        {
            // The popup repeats the toolbar actions under the toolbar's own ids, so
            // onMenuItemClick can pass them to performAction just like button clicks. The order
            // values group them: playback 0-3, playlist 10, delete and tag editing 20-21, share
            // 30.
            PopupMenuHelper popupmenuhelper = new PopupMenuHelper(this, view);
            popupmenuhelper.setOnMenuItemClickListener(this);
            Menu menu = popupmenuhelper.getMenu();
            FeatureFlags.prepareMenu(menu);
            menu.add(0, R.id.idMultiSelect2_playNext, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, R.id.idMultiSelect2_addToNowPlaying, 1, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, R.id.idMultiSelect2_play, 2, R.string.play_selection);
            menu.add(0, R.id.idMultiSelect2_shuffle, 3, R.string.play_shuffle);
            menu.add(1, R.id.idMultiSelect2_addToPlaylist, 10, R.string.add_to_playlist);
            menu.add(2, R.id.idMultiSelect2_delete, 20, R.string.delete_item);
            menu.add(2, R.id.idMultiSelect2_editTag, 21, R.string.action_item_edit_tag);
            if (FeatureFlags.multiShareEnabled())
                menu.add(3, R.id.idMultiSelect2_share, 30, R.string.share);
            addMultiSelectMenuItems(menu);
            MediaActions.styleMenu(this, menu);
            popupmenuhelper.show();
            break;
        }

        case R.id.multi_select:
            toggleMultiSelectMode();
            break;

        default:
            break;
        }
        performAction(view.getId());
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        // The platform menu is used when long-click menus are off. Only the now-playing view gets
        // items here: its header title joins both lines with joinWithSlash, and the options menu
        // items follow.
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        isNowPlayingMenu = false;
        try
        {
            if (view.getId() == R.id.nowplaying)
            {
                String as[] = buildNowPlayingMenu(contextmenu);
                if (as != null)
                {
                    contextmenu.setHeaderTitle(TextHelper.joinWithSlash(as[0], as[1]));
                    populateOptionsMenu(contextmenu);
                }
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Pending fast scroll and refresh callbacks are removed, and the download service lets go of
     * this activity's receiver, so nothing runs after the activity is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (browserListView != null)
            browserListView.removeCallbacks(fastScrollDisabler);
        stopContentObserver();
        unregisterDownloadReceiver();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuitem)
    {
        // Items come from the multi-select popup and carry toolbar ids, which performAction
        // handles.
        Logger.log((new StringBuilder()).append("MULSEL: onMenuItemClicK: title:").append(menuitem.getTitle()).toString());
        return performAction(menuitem.getItemId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if (super.onOptionsItemSelected(menuitem))
            return true;
        // Id 32 or action_select toggles multi-select mode, once the base class has had its
        // chance.
        int i = menuitem.getItemId();
        if (i == 32 || i == R.id.action_select)
        {
            toggleMultiSelectMode();
            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void onSortClicked()
    {
    }

    /**
     * Asks the download service to exit through an explicit intent carrying its command action;
     * start failures are ignored.
     */
    public void cancelDownloads()
    {
        try
        {
            Intent intent = new Intent(this, JDownloadService.class);
            intent.setAction("com.selneria.jetaudioplut.downloadservicecommand.exit");
            startService(intent);
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    public int getHeaderMode()
    {
        return headerMode;
    }

    /**
     * Maps mode 1 to slot 0 and mode 2 to slot 1. Mode 0 or below returns null, as does a mode
     * above 2 (its index fails and is caught) or a slot that was never created.
     */
    public View getAlbumHeaderView(int i)
    {
        int j = i - 1;
        if (j < 0)
            return null;
        try
        {
            AlbumHeaderHolder albumheaderholder = albumHeaders[j];
            if (albumheaderholder != null)
                return AlbumHeaderHolder.getHeaderView(albumheaderholder);
        }
        catch (Exception exception) { }
        return null;
    }

    /**
     * Gives 0 outside multi-select mode, so callers can add it to offsets unconditionally.
     */
    public int getMultiSelectToolbarHeight()
    {
        int i = 0;
        try
        {
            if (isMultiSelectMode())
                i = multiSelectToolbar.getHeight();
        }
        catch (Exception exception) { }
        return i;
    }

    /**
     * Unregisters the observer and schedules a refresh after contentDelay; no further changes are
     * seen until observeContentUri is called again.
     */
    public void handleContentChanged()
    {
        try
        {
            Logger.log("CONTENT: Activity_Base: onContentChanged");
            stopContentObserver();
            postContentChangedRunnable(-1);
        }
        catch (Exception exception) { }
    }

    /**
     * Base action handling covers only the download cancel button; every other id returns false
     * and is left to subclass overrides.
     */
    public boolean performAction(int i)
    {
        if (i == R.id.download_progress_cancel)
        {
            cancelDownloads();
            return true;
        } else
        {
            return false;
        }
    }

    public void onAlbumArtOptionSelected(int i, final String itemId, final String itemType, String key)
    {
        // Automatic art (0) deletes the custom file, looked up without creating it; the refresh
        // runs only if no exception occurs first.
        if (i == 0)
        {
            try
            {
                File file2 = MediaActions.getAlbumArtFile(this, itemId, itemType, false);
                if (file2.exists())
                    file2.delete();
                onAlbumArtChanged(itemId, itemType);
            }
            catch (Exception exception) { }
        } else
        if (i == 1)
        {
            // The refresh runs in its own try, so it still happens if writing the empty file
            // failed.
            try
            {
                // replaces the album art with an empty file
                File file1 = MediaActions.getAlbumArtFile(this, itemId, itemType, true);
                if (file1.exists())
                    file1.delete();
                file1.createNewFile();
            }
            catch (Exception exception) { }
            try
            {
                onAlbumArtChanged(itemId, itemType);
            }
            catch (Exception exception) { }
        } else
        {
            try
            {
                if (i == 2)
                {
                    // The key and id are kept in fields because the picker's result comes back
                    // later through onActivityResult, which calls saveAlbumArtFromUri.
                    pendingKey = MediaActions.getAlbumArtKey(this, itemId, itemType);
                    pendingName = itemId;
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("image/*");
                    startActivityForResult(intent, 99);
                } else
                if (i == 3)
                {
                    // The downloader writes to the file from getTargetFile, created if needed, and
                    // onImageSaved refreshes the item with the id and type captured here.
                    downloadAlbumArt(key, "", new JAlbumartDownloader.AlbumArtTarget() {

                        @Override
                        public void onImageSaved(File file)
                        {
                            onAlbumArtSaved(Browser_Base.this, itemId, itemType);
                        }

                        @Override
                        public File getTargetFile()
                        {
                            return MediaActions.getAlbumArtFile(Browser_Base.this, itemId, itemType, true);
                        }
                    });
                }
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Records the mode, including 0, then creates both holders on first use and inflates the view
     * for mode 1 or 2 only once. Mode 1 uses the layout with buttons. Mode 2 uses the other layout
     * and enlarges its first and third lines to 1.2 times the list's line-one and duration sizes,
     * in pixels (unit 0). Example: a 20 px line-one size gives 24 px.
     */
    public void createAlbumHeader(AbsListView abslistview, int i)
    {
        try
        {
            headerMode = i;
            if (i == 0)
                return;
            for (int j = 0; j < albumHeaders.length; j++)
            {
                if (albumHeaders[j] == null)
                    albumHeaders[j] = new AlbumHeaderHolder();
            }

            int k = i - 1;
            if (i == 1)
            {
                if (AlbumHeaderHolder.getHeaderView(albumHeaders[k]) == null)
                {
                    View view = getLayoutInflater().inflate(R.layout.albuminfo_header_layout_button, null);
                    AlbumHeaderHolder.setHeaderView(albumHeaders[k], view);
                    initAlbumHeaderButtons(albumHeaders[k]);
                }
                return;
            }
            if (i == 2 && AlbumHeaderHolder.getHeaderView(albumHeaders[k]) == null)
            {
                View view1 = getLayoutInflater().inflate(R.layout.albuminfo_header_layout, null);
                AlbumHeaderHolder.setHeaderView(albumHeaders[k], view1);
                initAlbumHeaderButtons(albumHeaders[k]);
                int l = getResources().getDimensionPixelSize(R.dimen.browser_item_list_line1_text_size_normal);
                getResources().getDimensionPixelSize(R.dimen.browser_item_list_line2_text_size_normal);
                int i1 = getResources().getDimensionPixelSize(R.dimen.browser_item_list_duration_text_size_normal);
                TextView textview = (TextView)view1.findViewById(R.id.albuminfo_line1);
                float f = (float)l * 1.2F;
                textview.setTextSize(0, f);
                textview = (TextView)view1.findViewById(R.id.albuminfo_line3);
                textview.setTextSize(0, (float)i1 * 1.2F);
            }
        }
        catch (Exception exception)
        {
            Logger.error(exception.toString());
        }
    }

    /**
     * Looks up the play and shuffle buttons and sets up each one only when present. In classic
     * style they get a faint translucent background that depends on the theme. A click acts on the
     * selection when something is selected; otherwise it calls onExtraMenuItem with 61 for play or
     * 60 for shuffle.
     */
    public final void initAlbumHeaderButtons(AlbumHeaderHolder albumheaderholder)
    {
        try
        {
            if (albumheaderholder == null || AlbumHeaderHolder.getHeaderView(albumheaderholder) == null)
                return;
            AlbumHeaderHolder.setPlayButton(albumheaderholder, (Button)AlbumHeaderHolder.getHeaderView(albumheaderholder).findViewById(R.id.albuminfo_play));
            if (AlbumHeaderHolder.getPlayButton(albumheaderholder) != null)
            {
                if (!AppSettings.isModernStyle())
                    if (ThemeUtils.isLightTheme())
                        AlbumHeaderHolder.getPlayButton(albumheaderholder).setBackgroundColor(0x10000000);
                    else
                        AlbumHeaderHolder.getPlayButton(albumheaderholder).setBackgroundColor(0x10ffffff);
                AlbumHeaderHolder.getPlayButton(albumheaderholder).setText(MediaActions.makeIconText(this, ThemeUtils.isLightTheme(), (new StringBuilder()).append(getString(R.string.play_selection)).append("  ").toString(), getResources().getDrawable(R.drawable.ic_btn_play), 0, true));
                AlbumHeaderHolder.getPlayButton(albumheaderholder).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        if (getSelectedCount(Browser_Base.this) > 0)
                            performAction(R.id.idMultiSelect2_play);
                        else
                            onExtraMenuItem(61);
                    }
                });
            }
            AlbumHeaderHolder.setShuffleButton(albumheaderholder, (Button)AlbumHeaderHolder.getHeaderView(albumheaderholder).findViewById(R.id.albuminfo_shuffle));
            if (AlbumHeaderHolder.getShuffleButton(albumheaderholder) != null)
            {
                if (!AppSettings.isModernStyle())
                    if (ThemeUtils.isLightTheme())
                        AlbumHeaderHolder.getShuffleButton(albumheaderholder).setBackgroundColor(0x10000000);
                    else
                        AlbumHeaderHolder.getShuffleButton(albumheaderholder).setBackgroundColor(0x10ffffff);
                AlbumHeaderHolder.getShuffleButton(albumheaderholder).setText(MediaActions.makeIconText(this, ThemeUtils.isLightTheme(), (new StringBuilder()).append(getString(R.string.play_shuffle)).append("  ").toString(), getResources().getDrawable(R.drawable.ic_btn_shuffle), 0, true));
                AlbumHeaderHolder.getShuffleButton(albumheaderholder).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        if (getSelectedCount(Browser_Base.this) > 0)
                            performAction(R.id.idMultiSelect2_shuffle);
                        else
                            onExtraMenuItem(60);
                    }
                });
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Multi-select colours are refreshed only while the toolbar is shown, since
     * setMultiSelectToolbarVisible recolours it each time it opens; the header buttons are always
     * recoloured.
     */
    @Override
    public void onThemeModeChanged(boolean flag)
    {
        super.onThemeModeChanged(flag);
        if (isMultiSelectMode())
            updateMultiSelectToolbarColors();
        updateAlbumHeaderColors();
    }

    /**
     * Looks up the toolbar and its parts once, and later calls return at once. The cancel button
     * goes through onClick and performAction to cancelDownloads. If the toolbar view is missing,
     * downloadToolbar stays null and the next call tries again.
     */
    public final void initDownloadToolbar()
    {
        try
        {
            if (downloadToolbar != null)
                return;
            downloadToolbar = findViewById(R.id.download_progress_toolbar);
            downloadCancelButton = (ImageButton)downloadToolbar.findViewById(R.id.download_progress_cancel);
            downloadCancelButton.setOnClickListener(this);
            downloadIcon = (ImageView)downloadToolbar.findViewById(R.id.download_progress_icon);
            downloadTitle = (TextView)downloadToolbar.findViewById(R.id.download_progress_title);
            downloadStatus = (TextView)downloadToolbar.findViewById(R.id.download_progress_status);
            downloadProgressBar = (ProgressBar)downloadToolbar.findViewById(R.id.download_progress_bar);
            downloadCircularProgress = (CircularProgressIndicator)downloadToolbar.findViewById(R.id.download_progress_circular);
        }
        catch (Exception exception) { }
    }

    /**
     * Holds one header variant's view and its two buttons; its static accessors only read or write
     * these fields.
     */
    public static class AlbumHeaderHolder
    {
        public Button playButton;
        public Button shuffleButton;
        public View headerView;

        public AlbumHeaderHolder()
        {
        }

        public static Button getShuffleButton(AlbumHeaderHolder albumheaderholder)
        {
            return albumheaderholder.shuffleButton;
        }

        public static Button setShuffleButton(AlbumHeaderHolder albumheaderholder, Button button)
        {
            albumheaderholder.shuffleButton = button;
            return button;
        }

        public static View getHeaderView(AlbumHeaderHolder albumheaderholder)
        {
            return albumheaderholder.headerView;
        }

        public static View setHeaderView(AlbumHeaderHolder albumheaderholder, View view)
        {
            albumheaderholder.headerView = view;
            return view;
        }

        public static Button getPlayButton(AlbumHeaderHolder albumheaderholder)
        {
            return albumheaderholder.playButton;
        }

        public static Button setPlayButton(AlbumHeaderHolder albumheaderholder, Button button)
        {
            albumheaderholder.playButton = button;
            return button;
        }
    }

    /**
     * Registered by observeContentUriWithDelay. While the activity is inactive or no playback
     * service is bound, a change only cancels the pending refresh and posts nothing. Otherwise the
     * refresh is posted after contentDelay, and pendingDelay is promoted just as in
     * postContentChangedRunnable.
     */
    public class ContentChangeObserver extends ContentObserver
    {
        public ContentChangeObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean flag)
        {
            // The one-argument form forwards with a null uri, so both platform callbacks share one
            // path.
            onChange(flag, null);
        }

        @Override
        public void onChange(boolean flag, Uri uri)
        {
            Logger.log((new StringBuilder()).append("CONTENT: ActivityBase: ContentObserver onChange: ").append(uri).toString());
            try
            {
                // restart the delayed refresh so bursts of changes trigger only one reload
                getListView(Browser_Base.this).removeCallbacks(getContentChangedRunnable(Browser_Base.this));
                Browser_Base browser_base = Browser_Base.this;
                if (browser_base.lifecycleState != 0 && browser_base.playbackService != null)
                {
                    browser_base.onContentChangePending();
                    getListView(Browser_Base.this).postDelayed(getContentChangedRunnable(Browser_Base.this), getContentDelay(Browser_Base.this));
                    Logger.log((new StringBuilder()).append("CONTENT: Activity_Base: ContentObserver onChange: postDelayed: ").append(getContentDelay(Browser_Base.this)).toString());
                    if (getPendingDelay(Browser_Base.this) >= 0L)
                    {
                        Browser_Base browser_base1 = Browser_Base.this;
                        setContentDelay(browser_base1, getPendingDelay(browser_base1));
                        setPendingDelay(Browser_Base.this, -1L);
                    }
                }
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Receives download service results through the Handler given at construction. Result code 1
     * carries progress fields and 2 the final outcome; any other code only makes sure the toolbar
     * views are found.
     */
    public class DownloadReceiver extends ResultReceiver
    {
        public DownloadReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle bundle)
        {
            super.onReceiveResult(resultCode, bundle);
            try
            {
                // Looked up on every result, which does nothing after the first time, so the
                // toolbar exists before the first progress update is drawn.
                initDownloadToolbarStatic(Browser_Base.this);
                if (resultCode == 1)
                {
                    // progress update
                    String fileName = bundle.getString("cur_filename");
                    int fileIndex = bundle.getInt("cur_pos");
                    int fileCount = bundle.getInt("max_pos");
                    int filePercent = bundle.getInt("cur_pos_progress");
                    long bytesDone = bundle.getLong("cur_progress");
                    long bytesTotal = bundle.getLong("max_progress");
                    updateDownloadProgressStatic(Browser_Base.this, fileName, fileIndex, fileCount, filePercent, bytesDone, bytesTotal);
                    setDownloadToolbarVisibleStatic(Browser_Base.this, true);
                } else
                if (resultCode == 2)
                {
                    // final result; codes of -10 and below are errors
                    int downloadResult = bundle.getInt("result_code");
                    String title = bundle.getString("result_title");
                    String message = bundle.getString("result_msg");
                    Logger.log(String.format("DOWNLOAD: result: (%d) %s - %s", Integer.valueOf(downloadResult), title, message));
                    // An error result leaves the toolbar on screen in its error state; any other
                    // final result hides it.
                    if (downloadResult <= -10)
                        showDownloadErrorStatic(Browser_Base.this, title, message);
                    else
                        setDownloadToolbarVisibleStatic(Browser_Base.this, false);
                }
            }
            catch (Exception exception) { }
        }
    }
}
