/*
 * Builds and refreshes home-screen music widgets from MediaPlaybackService state and from
 * per-widget preferences keyed by widget id. Two paths feed the same helpers. onUpdate calls
 * updateWidgets to draw a not-playing placeholder and then broadcasts a command to the running
 * service. The service calls handleServiceBroadcast, which rebuilds every widget through
 * updateWidgetsFromService on metadata, play-state or queue changes, and only redraws progress
 * bars on progress changes. Each full rebuild fills text, album art, progress, button icons and
 * click intents into one RemoteViews, then hands it to pushWidgetUpdate, which paints the
 * background just before the update is sent.
 */
package com.selneria.jetaudio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.MusicBrowserActivity;
import com.selneria.jetaudio.PlayerLaunchActivity;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudioplut.R;

import unnamed.TrackInfo;
import unnamed.TextHelper;
import unnamed.MediaItem;
import unnamed.ColorUtils;
import unnamed.BitmapBackground;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.BitmapCompressor;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;
import unnamed.AccentColors;

/**
 * Preference keys read here are suffixed with the widget id, for example widget_layout_42, so each
 * placed widget keeps its own layout, colors, progress and button options. The non-final hooks
 * below return fixed defaults, while the icon and art setters are final.
 */
public class MediaAppWidgetProvider_Base extends AppWidgetProvider {
    /**
     * Takes a layout resource id, not a stored layout index. It is true for the 4x4 and 5x5
     * variants, which setAlbumArt serves with unscaled art instead of the scaled bitmap.
     */
    public static boolean isLargeLayout(int layout) {
        return (layout == R.layout.appwidget_4x4_v1) || (layout == R.layout.appwidget_4x4_v2)
                || (layout == R.layout.appwidget_4x4_v3)
                || (layout == R.layout.appwidget_5x5_v1) || (layout == R.layout.appwidget_5x5_v2)
                || (layout == R.layout.appwidget_5x5_v3);
    }

    /**
     * Every button intent is built through here. When AppSettings.supportsForegroundService()
     * holds, the service is started with getForegroundService, which on Android requires the
     * service to call startForeground soon after it starts. Request code 0 is shared by all calls,
     * so the intents stay distinct only through their differing actions.
     */
    public static PendingIntent getServicePendingIntent(Context context, Intent intent) {
        if (AppSettings.supportsForegroundService()) {
            return PendingIntent.getForegroundService(context, 0, intent, FeatureFlags.getPendingIntentFlags());
        } else {
            return PendingIntent.getService(context, 0, intent, FeatureFlags.getPendingIntentFlags());
        }
    }

    /**
     * Returns the album-art dimension in pixels for the five 4x1 and 4x2 layouts, and 0 for any
     * other, such as a 4x4 layout. setAlbumArt treats 0 as no custom radius and falls back to the
     * dimen resource.
     */
    public static float getAlbumArtSize(Context context, int layout) {
        if (layout == R.layout.appwidget_4x1_def) {
            return context.getResources().getDimension(R.dimen.widget_4x1_def_albumart_size);
        }
        if (layout == R.layout.appwidget_4x1_new) {
            return context.getResources().getDimension(R.dimen.widget_4x1_new_albumart_size);
        }
        if (layout == R.layout.appwidget_4x2_def) {
            return context.getResources().getDimension(R.dimen.widget_4x2_def_albumart_size);
        }
        if (layout == R.layout.appwidget_4x2_new) {
            return context.getResources().getDimension(R.dimen.widget_4x2_new_albumart_size);
        }
        if (layout == R.layout.appwidget_4x2_v3) {
            return context.getResources().getDimension(R.dimen.widget_4x2_v3_albumart_size);
        }

        return 0;
    }

    public int getWidgetType(int layout) {
        return 0;
    }

    /**
     * Command string put into the broadcast sent from onUpdate; empty by default.
     */
    public String getCommand() {
        return "";
    }

    /**
     * Looks up the placed instances of the concrete provider class at runtime, so each subclass
     * sees only its own widgets. The array can be empty when none are placed, and callers check
     * its length before working.
     */
    public int[] getWidgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, this.getClass());
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        return widgetIds;
    }

    /**
     * Maps the stored widget_layout_ value to a layout resource. The base ignores the argument and
     * returns appwidget_4x1_def, for which isLargeLayout is false.
     */
    public int getLayoutId(int layout) {
        return R.layout.appwidget_4x1_def;
    }

    /**
     * Prepended with a colon only when FeatureFlags.showTitlePrefix() holds; for example, prefix A
     * and title Song give A:Song.
     */
    public String getTitlePrefix() {
        return "";
    }

    /**
     * When false, updateWidgetsFromService leaves the album view untouched in both the empty and
     * the filled state.
     */
    public boolean isAlbumVisible(int layout) {
        return false;
    }

    /**
     * When false, the currentnumber view is neither hidden nor filled, whatever the hide-number
     * setting says.
     */
    public boolean isTrackNumberVisible(int layout) {
        return false;
    }

    /**
     * Gates the repeat and shuffle buttons together: their icons and click intents are set only
     * when this is true.
     */
    public boolean hasRepeatControls(int layout) {
        return false;
    }

    /**
     * showFavorites moves the favorite action into one button slot: 1 replaces previous, 2
     * replaces shuffle, and 3 replaces repeat. Any other value keeps every normal action.
     * setPlayControlIcons, setRepeatIcon and setShuffleIcon use the same mapping, so each icon
     * matches the action bound here.
     */
    public void setClickIntents(Context context, RemoteViews views, int layout, boolean playing, int showFavorites) {
        // All button intents are explicit to MediaPlaybackService, so they reach it by component,
        // and the action string only selects the command.
        ComponentName widgetComponent = new ComponentName(context, MediaPlaybackService.class);
        // Tap the widget background
        Intent intent = null;
        // While playing, a tap opens the now-playing screen at the top of a new task. Otherwise it
        // opens the browser as a launcher-style entry with ACTION_MAIN and CATEGORY_LAUNCHER.
        if (playing) { // show full player
            if (FeatureFlags.usePlayerLaunchActivity()) {
                intent = new Intent(context, PlayerLaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(context, MediaPlaybackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else {
            intent = new Intent(context, MusicBrowserActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                FeatureFlags.getPendingIntentFlags());
        views.setOnClickPendingIntent(android.R.id.background, pendingIntent);

        // Play button
        Intent playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.togglepause");
        playIntent.setComponent(widgetComponent);
        pendingIntent = getServicePendingIntent(context, playIntent);
        views.setOnClickPendingIntent(R.id.control_play, pendingIntent);

        getWidgetType(layout);

        // Next button
        playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.next");
        playIntent.setComponent(widgetComponent);
        pendingIntent = getServicePendingIntent(context, playIntent);
        views.setOnClickPendingIntent(R.id.control_next, pendingIntent);

        // Previous button
        if (showFavorites == 1) {
            playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.favorite");
        } else {
            playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.previous");
        }
        playIntent.setComponent(widgetComponent);
        pendingIntent = getServicePendingIntent(context, playIntent);
        views.setOnClickPendingIntent(R.id.control_prev, pendingIntent);

        // Repeat button
        if (hasRepeatControls(layout)) {
            if (showFavorites == 3) {
                playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.favorite");
            } else {
                playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.repeat");
            }
            playIntent.setComponent(widgetComponent);
            pendingIntent = getServicePendingIntent(context, playIntent);
            views.setOnClickPendingIntent(R.id.control_repeat, pendingIntent);
        }

        // Shuffle button
        if (hasRepeatControls(layout)) {
            if (showFavorites == 2) {
                playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.favorite");
            } else {
                playIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand.shuffle");
            }
            playIntent.setComponent(widgetComponent);
            pendingIntent = getServicePendingIntent(context, playIntent);
            views.setOnClickPendingIntent(R.id.control_shuffle, pendingIntent);
        }
    }

    /**
     * intent is the action string of the service's broadcast, and charset is passed through to the
     * text decoding. A metadata, play-state or queue change rebuilds all views. A progress change
     * passes null views, so updateProgress builds its own RemoteViews and applies them as a
     * partial update. Nothing happens when no widget of this class is placed.
     */
    public void handleServiceBroadcast(MediaPlaybackService service, String intent, String charset) {
        int[] widgetIds = getWidgetIds(service);
        if (widgetIds != null && widgetIds.length > 0) {
            if ("com.selneria.jetaudioplut.metachanged".equals(intent)
                    || "com.selneria.jetaudioplut.playstatechanged".equals(intent)
                    || "com.selneria.jetaudioplut.queuechanged".equals(intent)) {
                updateWidgetsFromService(service, widgetIds, charset);
            }
        }
        if (widgetIds != null && widgetIds.length > 0) {
            if ("com.selneria.jetaudioplut.progresschanged".equals(intent)) {
                for (int i = 0; i < widgetIds.length; i++) {
                    updateProgress(service, null, widgetIds[i]);
                }
            }
        }
    }

    /**
     * Each widget is rebuilt in a fresh RemoteViews, so every view that must show the current
     * state has to be set here. A failure in one widget is logged, and the loop moves on to the
     * next.
     */
    public void updateWidgetsFromService(MediaPlaybackService service, int[] appWidgetIds, String charset) {
        Resources res = service.getResources();
        SharedPreferences settings = service.getSharedPreferences(MediaActions.getPrefsName(service.getBaseContext()), 0);
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            int layout = settings.getInt("widget_layout_" + widgetId, 0);
            int albumArtMode = settings.getInt("widget_albumart_mode_" + widgetId, 0);
            // -1 means no per-widget choice is stored, so the global playback-window flag decides:
            // true gives 1 (hide) and false gives 0 (show).
            int hideCurrentNumberValue = settings.getInt("widget_hide_curpos_value_" + widgetId, -1);
            if (hideCurrentNumberValue < 0) {
                hideCurrentNumberValue = (settings.getBoolean("playbackwindow_hide_curpos_FLAG", false)) ? 1 : 0;
            }

            // Build the views for the configured layout
            int layoutId = getLayoutId(layout);
            RemoteViews views = new RemoteViews(service.getPackageName(), layoutId);
            try {
                // data for meta info
                TrackInfo trackInfo = null;
                MediaItem mediaItem = null;
                String emptyText = null;
                String title = service.getTrackName();
                String artist = service.getArtistName();
                String album = service.getAlbumName();
                String numberText = service.getQueuePositionText();
                mediaItem = service.getCurrentItem();
                // A null artist or album becomes empty text, and the MediaStore unknown marker is
                // replaced by a localized label.
                if (artist == null) {
                    artist = "";
                } else if (artist.equals(MediaStore.UNKNOWN_STRING)) {
                    artist = res.getString(R.string.unknown_artist_name);
                }
                if (album == null) {
                    album = "";
                } else if (album.equals(MediaStore.UNKNOWN_STRING)) {
                    album = res.getString(R.string.unknown_album_name);
                }

                // A null track name falls back to the service's TrackInfo. Only this path leaves
                // trackInfo non-null, and it is reset to null when invalid. A null trackInfo later
                // makes the album art and the background come from the service itself.
                if (title == null) {
                    trackInfo = service.getCurrentTrackInfo();
                    if ((trackInfo != null) && trackInfo.isValid()) {
                        title = trackInfo.getTitle();
                        artist = trackInfo.getArtist();
                        album = trackInfo.getAlbum();
                    } else {
                        emptyText = res.getString(R.string.emptyplaylist);
                        trackInfo = null;
                    }
                }

                // set meta info
                if (emptyText != null) {
                    // With nothing to play, the title, the art and the optional views are hidden,
                    // and the artist line carries the empty-playlist message instead.
                    views.setViewVisibility(R.id.title, View.GONE);
                    views.setViewVisibility(R.id.albumart, View.GONE);
                    if (isTrackNumberVisible(layout)) {
                        views.setViewVisibility(R.id.currentnumber, View.GONE);
                    }
                    if (isAlbumVisible(layout)) {
                        views.setViewVisibility(R.id.album, View.GONE);
                    }
                    views.setTextViewText(R.id.artist, emptyText);
                } else {
                    views.setViewVisibility(R.id.title, View.VISIBLE);
                    // Mode 1 hides the whole art area. Any other mode shows it, and setAlbumArt
                    // then picks the bitmap.
                    if (albumArtMode != 1) {
                        views.setViewVisibility(R.id.albumart, View.VISIBLE);
                        views.setViewVisibility(R.id.layout_albumart_area, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.albumart, View.GONE);
                        views.setViewVisibility(R.id.layout_albumart_area, View.GONE);
                    }
                    if (FeatureFlags.showTitlePrefix()) {
                        title = getTitlePrefix() + ":" + title;
                    }
                    // Title and artist go through TextHelper.fixMojibakeTrimmed with the charset
                    // handed in by the caller.
                    views.setTextViewText(R.id.title, TextHelper.fixMojibakeTrimmed(title, charset));
                    views.setTextViewText(R.id.artist, TextHelper.fixMojibakeTrimmed(artist, charset));
                    if (isTrackNumberVisible(layout)) {
                        // A value of 0 shows the queue position text; any other value hides it.
                        if (hideCurrentNumberValue == 0) {
                            views.setViewVisibility(R.id.currentnumber, View.VISIBLE);
                            views.setTextViewText(R.id.currentnumber, numberText);
                        } else {
                            views.setViewVisibility(R.id.currentnumber, View.GONE);
                        }
                    }
                    if (isAlbumVisible(layout)) {
                        views.setViewVisibility(R.id.album, View.VISIBLE);
                        views.setTextViewText(R.id.album, TextHelper.fixMojibakeTrimmed(album, charset));
                    }

                    // Set album art
                    setAlbumArt(views, layoutId, albumArtMode, trackInfo, service);
                }
                // Progress is written into the same views before they are pushed, so the bar
                // arrives together with the new track info.
                updateProgress(service, views, widgetId);

                boolean isPlaying = service.isPlaying();
                int showFavorites = 0;
                boolean isFavorite = false;
                // Reading the favorite state is wrapped, so a failed lookup shows the not-favorite
                // icon instead of aborting this widget. With showFavorites at 0, no lookup is
                // made.
                try {
                    showFavorites = settings.getInt("widget_show_favorites_" + widgetId, 0);
                    // The favorite slot is offered only with the new button set. Choosing the old
                    // buttons forces 0, so icons and click intents keep their normal actions.
                    if (settings.getBoolean("use_new_button", true) == false) {
                        showFavorites = 0; // disable the favorite when old button selected
                    }
                    isFavorite = (showFavorites > 0) ? JMediaContentProvider.isFavorite(service.getBaseContext(), mediaItem) : false;
                } catch (Exception e) {
                    isFavorite = false;
                }
                // Set correct drawable for pause state
                setPlayControlIcons(service, views, settings, isPlaying, showFavorites, isFavorite);

                if (hasRepeatControls(layout)) {
                    setRepeatIcon(views, settings, service.getRepeatMode(), showFavorites, isFavorite);
                    setShuffleIcon(views, settings, service.getShuffleMode(), showFavorites, isFavorite);
                }
                // Set correct click intent
                setClickIntents(service, views, layout, isPlaying, showFavorites);
                // With album-art backgrounds enabled, the background gets the TrackInfo art when
                // one was resolved above, and otherwise the service's default album art.
                // setBackground uses that bitmap only for color indices 6 and above.
                if (FeatureFlags.useAlbumArtBackground()) {
                    pushWidgetUpdate(service,
                            (trackInfo != null) ? trackInfo.getArt(0) : service.getDefaultAlbumArt(0),
                            widgetId, views);
                } else {
                    pushWidgetUpdate(service, null, widgetId, views);
                }
            } catch (Exception e) {
                Logger.error("Widget: Error: " + e.toString());
            }
        }
    }

    /**
     * Placeholder views are drawn first, so the widget is clickable even when no service answers.
     * The broadcast then goes only to receivers registered at runtime in this package, carrying
     * the widget ids as EXTRA_APPWIDGET_IDS and getCommand() as the command extra.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Send broadcast intent to any running MediaPlaybackService so it can
        // wrap around with an immediate update.
        updateWidgets(context, appWidgetIds);
        Intent updateIntent = new Intent("com.selneria.jetaudioplut.musicservicecommand");
        updateIntent.putExtra("command", getCommand());
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                appWidgetIds);
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        updateIntent.setPackage(context.getPackageName());
        context.sendBroadcast(updateIntent);
    }

    /**
     * Writes a not-playing state with no favorite and mode 0 for repeat and shuffle, but no text
     * or art. A null id array returns before any widget is touched.
     */
    public void updateWidgets(Context context, int[] appWidgetIds) {
        SharedPreferences settings = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        if (appWidgetIds == null) return;
        for (int i = 0; i < appWidgetIds.length; i++) {

            int layout = settings.getInt("widget_layout_" + appWidgetIds[i], 0);
            int layoutId = getLayoutId(layout);
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

            int showFavorites = settings.getInt("widget_show_favorites_" + appWidgetIds[i], 0);
            if (settings.getBoolean("use_new_button", true) == false) {
                showFavorites = 0;
                // disable the favorite when old button selected
            }
            setClickIntents(context, views, layout, false, showFavorites);
            // Initialize button images
            setPlayControlIcons(context, views, settings, false, showFavorites, false);
            // Initialize shuffle/repeat button images
            if (hasRepeatControls(layout)) {
                setRepeatIcon(views, settings, 0, showFavorites, false); // fake repeat mode
                setShuffleIcon(views, settings, 0, showFavorites, false); // fake shuffle mode
            }
            // Push the widget update
            pushWidgetUpdate(context, null, appWidgetIds[i], views);
        }
    }

    /**
     * Applies the widget background and pushes the views to the widget.
     */
    public void pushWidgetUpdate(Context context, Bitmap b, int appWidgetId,
                                 RemoteViews views) {
        // The background is set before updateAppWidget because the whole RemoteViews is sent in
        // that one call.
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        setBackground(context, b, appWidgetId, views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * A partial update merges only the actions recorded in views into the existing widget. When
     * AppSettings.supportsPartialUpdate() is false, nothing is sent.
     */
    public void partialUpdate(Context context, int appWidgetId, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        if (AppSettings.supportsPartialUpdate()) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    /**
     * albumArtMode 1 does nothing. Mode 2 requests art target 0. Other modes request target 1 when
     * rounded art is enabled, and -1 when it is not. When AppSettings.isAtLeastS() holds with
     * rounded art, the five 4x1 and 4x2 layouts are rounded by the view outline instead, so their
     * target goes back to -1.
     */
    public final void setAlbumArt(RemoteViews views, int layoutId, int albumArtMode, TrackInfo trackInfo, MediaPlaybackService service) {
        // Exceptions and OutOfMemoryError are swallowed here, leaving the art view as it was while
        // the rest of the widget still updates.
        try {
            if (albumArtMode != 1) {
                int albumArtTarget = -1;
                if (albumArtMode == 2) {
                    albumArtTarget = 0;
                } else if (FeatureFlags.isRoundedAlbumArtEnabled()) {
                    albumArtTarget = 1;
                } else {
                    albumArtTarget = -1;
                }

                float cornerRadius = 0f;
                boolean isRoundWidget = false;
                if (FeatureFlags.isRoundedAlbumArtEnabled() && AppSettings.isAtLeastS()) {
                    // Round Album Art UI
                    if ((layoutId == R.layout.appwidget_4x1_def)
                            || (layoutId == R.layout.appwidget_4x1_new)
                            || (layoutId == R.layout.appwidget_4x2_def)
                            || (layoutId == R.layout.appwidget_4x2_new)
                            || (layoutId == R.layout.appwidget_4x2_v3)) {
                        isRoundWidget = true;
                        albumArtTarget = -1;
                        if (albumArtMode == 2) {
                            // Mode 2 takes the art size as the radius source, and the radius is
                            // halved when applied: a 120 px size gives a 60 px corner. If the
                            // radius stays 0, the albumart_round_corner_radius dimen is used
                            // instead.
                            cornerRadius = getAlbumArtSize(service, layoutId);
                        }
                    }
                }

                Bitmap bm = null;
                // Art comes from the TrackInfo when one was resolved, and otherwise from the
                // service. Large layouts ask for the unscaled variant with the same target.
                if (trackInfo != null) {
                    if (!isLargeLayout(layoutId)) {
                        bm = trackInfo.getArtScaled(0, albumArtTarget);
                    } else {
                        bm = trackInfo.getArtWithOptions(0, false, albumArtTarget);
                    }
                } else if (service != null) {
                    if (!isLargeLayout(layoutId)) {
                        bm = service.getAlbumArtScaled(0, albumArtTarget);
                    } else {
                        bm = service.getAlbumArtWithOptions(0, false, albumArtTarget);
                    }
                }
                // When no art is found, the bundled placeholder drawable is used, so the image
                // view is still set.
                if (bm == null) {
                    bm = ((BitmapDrawable) service.getResources().getDrawable(R.drawable.defimage_widget_track)).getBitmap();
                }

                if (bm != null) {
                    if (AppSettings.isAtLeastS() && isRoundWidget) {
                        // Round Album Art UI
                        if (cornerRadius > 0f) {
                            views.setViewOutlinePreferredRadius(R.id.albumart, cornerRadius / 2, TypedValue.COMPLEX_UNIT_PX);
                        } else {
                            views.setViewOutlinePreferredRadiusDimen(R.id.albumart, R.dimen.albumart_round_corner_radius);
                        }
                        views.setBoolean(R.id.albumart, "setClipToOutline", true);
                    }
                    views.setImageViewBitmap(R.id.albumart, bm);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
        }
    }

    /**
     * Icons follow use_new_button, which defaults to true. The new set is the v3 dark set, where
     * showFavorites 1 swaps the previous icon for a favorite on or off icon. The old set is the v2
     * set, which has no favorite variant. isPlaying chooses between the play and pause selectors
     * for control_play.
     */
    public final void setPlayControlIcons(Context context, RemoteViews views, SharedPreferences settings, boolean isPlaying, int showFavorites, boolean isFavorite) {
        if (settings.getBoolean("use_new_button", true)) {
            if (isPlaying) {
                views.setInt(R.id.control_play, "setImageResource",
                        R.drawable.widget_def_v3_btn_dark_play_selector);
            } else {
                views.setInt(R.id.control_play, "setImageResource",
                        R.drawable.widget_def_v3_btn_dark_pause_selector);
            }
            views.setInt(R.id.control_next, "setImageResource",
                    R.drawable.widget_def_v3_btn_dark_next_selector);
            if (showFavorites == 1) {
                if (isFavorite) {
                    views.setInt(R.id.control_prev, "setImageResource",
                            R.drawable.widget_def_v3_btn_dark_fav_on_selector);
                } else {
                    views.setInt(R.id.control_prev, "setImageResource",
                            R.drawable.widget_def_v3_btn_dark_fav_off_selector);
                }
            } else {
                views.setInt(R.id.control_prev, "setImageResource",
                        R.drawable.widget_def_v3_btn_dark_prev_selector);
            }
        } else {
            if (isPlaying) {
                views.setInt(R.id.control_play, "setImageResource",
                        R.drawable.widget_def_v2_btn_play_selector);
            } else {
                views.setInt(R.id.control_play, "setImageResource",
                        R.drawable.widget_def_v2_btn_pause_selector);
            }
            views.setInt(R.id.control_next, "setImageResource",
                    R.drawable.widget_def_v2_btn_next_selector);
            views.setInt(R.id.control_prev, "setImageResource",
                    R.drawable.widget_def_v2_btn_prev_selector);
        }
    }

    /**
     * With new buttons, showFavorites 3 shows the favorite icon from favoriteButtonIcons, using
     * index 1 when the track is a favorite. Otherwise the icon is repeatButtonIcons indexed by
     * repeatMode, and an index outside that array throws and is swallowed, leaving the previous
     * icon. With old buttons, modes 1, 2 and 3 map to once, all and stop, and any other value maps
     * to off.
     */
    public final void setRepeatIcon(RemoteViews views, SharedPreferences sharedPreferences, int repeatMode, int showFavorites, boolean isFavorite) {
        try {
            if (sharedPreferences.getBoolean("use_new_button", true)) {
                if (showFavorites == 3) {
                    views.setInt(R.id.control_repeat, "setImageResource", MediaActions.favoriteButtonIcons[0][(isFavorite) ? 1 : 0]);
                } else {
                    views.setInt(R.id.control_repeat, "setImageResource", MediaActions.repeatButtonIcons[0][repeatMode]);
                }
            } else {
                switch (repeatMode) {
                    case 2:
                        views.setInt(R.id.control_repeat, "setImageResource",
                                R.drawable.widget_def_v2_btn_repeat_all_selector);
                        break;
                    case 1:
                        views.setInt(R.id.control_repeat, "setImageResource",
                                R.drawable.widget_def_v2_btn_repeat_once_selector);
                        break;
                    case 3:
                        views.setInt(R.id.control_repeat, "setImageResource",
                                R.drawable.widget_def_v2_btn_repeat_stop_selector);
                        break;
                    default:
                        views.setInt(R.id.control_repeat, "setImageResource",
                                R.drawable.widget_def_v2_btn_repeat_off_selector);
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same scheme as setRepeatIcon, with showFavorites 2. In the old button set, only mode 0 shows
     * the off icon; every other mode shows the on icon.
     */
    public final void setShuffleIcon(RemoteViews views, SharedPreferences sharedPreferences, int shuffleMode, int showFavorites, boolean isFavorite) {
        try {
            if (sharedPreferences.getBoolean("use_new_button", true)) {
                if (showFavorites == 2) {
                    views.setInt(R.id.control_shuffle, "setImageResource", MediaActions.favoriteButtonIcons[0][(isFavorite) ? 1 : 0]);
                } else {
                    views.setInt(R.id.control_shuffle, "setImageResource", MediaActions.shuffleButtonIcons[0][shuffleMode]);
                }
            } else {
                switch (shuffleMode) {
                    case 0:
                        views.setInt(R.id.control_shuffle, "setImageResource",
                                R.drawable.widget_def_v2_btn_shuffle_off_selector);
                        break;
                    case 1:
                        views.setInt(R.id.control_shuffle, "setImageResource",
                                R.drawable.widget_def_v2_btn_shuffle_on_selector);
                        break;
                    case 2:
                        views.setInt(R.id.control_shuffle, "setImageResource",
                                R.drawable.widget_def_v2_btn_shuffle_on_selector);
                        break;
                    default:
                        views.setInt(R.id.control_shuffle, "setImageResource",
                                R.drawable.widget_def_v2_btn_shuffle_on_selector);
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads two per-widget indices. Alpha defaults to 2 and is reset to 2 when outside
     * transparencyMasks. With album-art backgrounds enabled, color may range over 0 to 8 and is
     * reset to 5 otherwise. Indices 6 and up need art, so with none they fall back to alpha 4 and
     * color 1: a stored 7 with null art becomes 1. Without that feature, color must index
     * backgroundColors, or it becomes 1.
     */
    public void setBackground(Context context, Bitmap albumArt, int appWidgetId, RemoteViews views) {
        SharedPreferences settings = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        int alphaIndex = settings.getInt("widget_alpha_value_" + appWidgetId, 2);
        int colorIndex = settings.getInt("widget_background_color_" + appWidgetId, 1);

        if (alphaIndex < 0 || alphaIndex >= MediaAppWidgetSettingsActivity_Base.transparencyMasks.length) {
            alphaIndex = 2;
        }
        if (FeatureFlags.useAlbumArtBackground()) {
            if (colorIndex < 0 || colorIndex >= 9) {
                colorIndex = 5;
            }
            if (albumArt == null && colorIndex >= 6) {
                alphaIndex = 4;
                colorIndex = 1;
            }
        } else {
            if (colorIndex < 0 || colorIndex >= MediaAppWidgetSettingsActivity_Base.backgroundColors.length) {

                colorIndex = 1;
            }
        }
        Logger.log("Widget: " + appWidgetId + ", alpha value: " + alphaIndex + ", color value: " + colorIndex);

        // Indices 6 to 8 draw the art in background_image under a semi-transparent black color
        // filter. Index 6 uses the art as is, while 7 and 8 blur it, 8 at level 20 and 7 at level
        // 10, capped at 25. The view alpha is forced to full, since the filter does the darkening.
        if (colorIndex >= 6) {
            views.setInt(android.R.id.background, "setBackgroundColor", 0x00000000);
            views.setViewVisibility(R.id.background_image, View.VISIBLE);
            if (colorIndex == 6) {
                views.setInt(R.id.background_image, "setColorFilter", 0x70000000);
                views.setImageViewBitmap(R.id.background_image, albumArt);
            } else {
                views.setInt(R.id.background_image, "setColorFilter", 0x60000000);
                int blurRadius = BitmapBackground.getBlurRadius(albumArt);
                int blurLevel = (colorIndex == 8) ? 20 : 10;
                Bitmap mutableBmp = BitmapCompressor.blur(context, albumArt, Math.min(blurLevel, 25), blurRadius, true);
                views.setImageViewBitmap(R.id.background_image, mutableBmp);
            }
            views.setInt(R.id.background_image, "setImageAlpha", 255);
        } else {
            int color = MediaAppWidgetSettingsActivity_Base.backgroundColors[colorIndex];
            // Index 5 follows the system accent colors: the first accent is desaturated to 0.5 and
            // dimmed to 0.7. A zero accent falls back to backgroundColors[1], and a null array
            // keeps backgroundColors[5].
            if (colorIndex == 5) { // dynamic color
                int accentColor = 0x00000000;
                int[] colors = AccentColors.getColors(context);
                if (colors != null) {
                    accentColor = colors[0];
                    if (accentColor == 0) {
                        color = MediaAppWidgetSettingsActivity_Base.backgroundColors[1];
                    } else {
                        color = ColorUtils2.adjustSaturation(accentColor, 0.5f);
                        color = ColorUtils2.adjustBrightness(color, 0.7f);
                    }
                }
            } else if (colorIndex > 5) { // preset color
                int accentColor = ColorUtils.accentColors[colorIndex - 5][0][0];
                color = ColorUtils2.adjustSaturation(accentColor, 0.8f);
                color = ColorUtils2.adjustBrightness(color, 0.8f);
            }
            int alphaMask = MediaAppWidgetSettingsActivity_Base.transparencyMasks[alphaIndex];

            // When AppSettings.isAtLeastS() holds, the color is applied directly with its alpha
            // replaced by the mask: color 0xFF336699 with mask 0x80000000 gives 0x80336699.
            // Otherwise a white rect drawable is tinted by color filter, and its opacity comes
            // from the mask's top byte through setImageAlpha.
            if (AppSettings.isAtLeastS()) {
                views.setInt(android.R.id.background, "setBackgroundColor", (color & 0xffffff) | alphaMask);
                views.setViewVisibility(R.id.background_image, View.GONE);
            } else {
                views.setInt(android.R.id.background, "setBackgroundColor", 0x00000000);
                views.setViewVisibility(R.id.background_image, View.VISIBLE);
                views.setInt(R.id.background_image, "setImageResource", R.drawable.shape_rect_appwidget_bg_white);
                views.setInt(R.id.background_image, "setColorFilter", color);
                views.setInt(R.id.background_image, "setImageAlpha", (alphaMask >> 24));
            }
        }
    }

    /**
     * A non-null remoteViews means the caller will push them, so bars are only set on them. Null
     * means a progress-only refresh: a new RemoteViews is built for the stored layout and sent as
     * a partial update. The hide flag defaults to true. When it is set, or partial updates are
     * unsupported, supplied views get their progress area hidden and null views get nothing.
     */
    public void updateProgress(MediaPlaybackService service, RemoteViews remoteViews, int widgetId) {
        try {
            int max = 1000;
            int[] progresses = new int[]{
                    R.id.progress, R.id.progress_01, R.id.progress_02, R.id.progress_03,
                    R.id.progress_04, R.id.progress_05, R.id.progress_06, R.id.progress_07,
                    R.id.progress_08, R.id.progress_09, R.id.progress_10, R.id.progress_11,
                    R.id.progress_12, R.id.progress_13, R.id.progress_14, R.id.progress_15,
                    R.id.progress_16, R.id.progress_17, R.id.progress_18, R.id.progress_19,
                    R.id.progress_20, R.id.progress_21
            };
            SharedPreferences settings = service.getSharedPreferences(MediaActions.getPrefsName(service.getBaseContext()), 0);
            int colorIndex = settings.getInt("widget_background_color_" + widgetId, 1);
            boolean isHide = settings.getBoolean("widget_hide_progress_flag_" + widgetId, true);
            if (AppSettings.supportsPartialUpdate() && !isHide) {
                boolean newCreate = false;
                if (remoteViews != null) {
                    remoteViews.setViewVisibility(R.id.statusbar_progress_layout, View.VISIBLE);
                }
                int layout = settings.getInt("widget_layout_" + widgetId, 0);
                RemoteViews views = remoteViews != null ? remoteViews : new RemoteViews(service.getPackageName(), getLayoutId(layout));
                newCreate = (remoteViews != null) ? false : true;
                // The bar shown last is stored per widget, so that after a style change the old
                // bar is hidden; 0 means none is stored. The style index picks one of 22 bar views
                // and falls back to index 2 when out of range. The dynamic-color background (index
                // 5) always uses progress_21.
                int lastProgressId = settings.getInt("widget_progress_id_" + widgetId, 0);
                int progressColorId = AccentColors.getProgressStyleIndex(service);
                int currentProgressId;
                if (progressColorId >= 0 && progressColorId < progresses.length) {
                    currentProgressId = progresses[progressColorId];
                } else {
                    currentProgressId = progresses[2];
                }
                if (colorIndex == 5) {
                    currentProgressId = R.id.progress_21;
                }
                if (lastProgressId != currentProgressId && lastProgressId > 0) {
                    views.setViewVisibility(lastProgressId, View.GONE);
                }
                views.setViewVisibility(currentProgressId, View.VISIBLE);
                // commit writes synchronously, so the next progress tick already reads the new id.
                settings.edit().putInt("widget_progress_id_" + widgetId, currentProgressId).commit();
                int progress = 0;
                // Progress is scaled to a max of 1000: position 90000 of duration 180000 gives
                // 500. A duration of 0 or less, or a negative position, leaves it at 0.
                if (service.getDuration() > 0) {
                    if (service.getPosition() >= 0) {
                        progress = (int) ((service.getPosition() * 1000.0F) / service.getDuration());
                    }
                }
                views.setProgressBar(currentProgressId, max, progress, false);
                // The tint targets only progress_21. A gray theme uses tint list 4, the
                // dynamic-color background uses the accent progress tint, and any other case keeps
                // the layout's own tint.
                if (FeatureFlags.useProgressTint() && AppSettings.isAtLeastS()) {
                    ColorStateList colorStateList = null;
                    if (AccentColors.isGrayTheme()) {
                        colorStateList = AccentColors.getTintList(service, 4);
                    } else if (colorIndex == 5) {
                        colorStateList = AccentColors.progressTint(service);
                    }
                    if (colorStateList != null) {
                        views.setColorStateList(R.id.progress_21, "setProgressTintList", colorStateList);
                    }
                }
                if (newCreate) {
                    partialUpdate(service, widgetId, views);
                }
            } else {
                if (remoteViews != null) {
                    remoteViews.setViewVisibility(R.id.statusbar_progress_layout, View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }
}
