package com.selneria.jetaudio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudioplut.R;
import unnamed.ItemMenu;
import unnamed.SizeFormatter;
import unnamed.MultiTouchListener;
import unnamed.DisplayUtils;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.MenuActionItem;
import unnamed.VisualizerRenderer;
import unnamed.FeatureFlags;
import unnamed.PermissionUtils;
import unnamed.ColorPalette;

/**
 * Now-playing screen. Handler messages 20 to 23 and 3 drive the visualization, refresh, auto-hide,
 * controls-hide and message-clear timers.
 */
public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener {

    public static int activeInstanceCount;
    public View albumArtContainer;
    public View bottomPanel;
    public View centerPanel;
    public View controlsContainerView;
    public ImageView albumArtView2;
    public TextView currentTimeView;
    public RepeatingImageButton nextButton3;
    public TextView remainingTimeView;
    public ImageButton playButton;
    public TextView extraInfoView;
    public ImageButton optionsButton;
    public ImageButton favoriteButton;
    public ProgressBar progressBar;
    public Slider progressSlider;
    public View lyricsPanel;
    public View bottomDivider;
    public SharedPreferences.Editor prefsEditor;
    public MultiTouchListener multiTouchListener;
    public AudioManager audioManager;
    public TextView infoTextView;
    public View rootLayout;
    public View audioPlayerView;
    public View backgroundPanel;
    public boolean isLyricsShown                   =  false;
    public boolean control2LayoutOn                =  true;
    public boolean hideControls                    =  false;
    public boolean hideProgress                    =  false;
    public boolean hideVolume                      =  true;
    public boolean slowSpeedActive                 =  false;
    public boolean fastSpeedActive                 =  false;
    public int lyricFontSize                       =  3;
    public int albumArtMode                        =  0;
    public int backgroundMode                      =  0;
    public String fastSpeedOption                  =  "120";
    public String slowSpeedOption                  =  "80";
    public boolean isSeekTracking                  =  false;
    public long pendingSeekPosition                = -1L;
    public boolean visualizationEnabled            =  false;
    public boolean isBluetoothOutput               =  false;

    public boolean fullscreenHideTag               =  true;   // hide track info in fullscreen
    public boolean fullscreenHideStatusBar         =  false;   // hide status bar in fullscreen
    public boolean fullscreenHideControls          =  true;   // hide media control in fullscreen

    public TextureView visualizerView = null;
    public VisualizerRenderer visualizer = null;

    public final void loadSpeedOptions() {
        // Get preferences
        String playSpeed = prefs.getString("speed_option", "100");

        fastSpeedOption = prefs.getString("speed_fast_option","120");
        slowSpeedOption = prefs.getString("speed_slow_option","80");

        // Verify
        try {
            // Each value is parsed only to check it. If any one fails, all three fall back to the
            // defaults below.
            int t1 = Integer.valueOf(playSpeed).intValue();
            t1 = Integer.valueOf(fastSpeedOption).intValue();
            t1 = Integer.valueOf(slowSpeedOption).intValue();
        } catch (Exception e){
            fastSpeedOption = "120";
            slowSpeedOption = "80";
            playSpeed = "100";
            // Only speed_option is written back; the fast and slow defaults are not persisted.
            prefsEditor.putString("speed_option", playSpeed);
            prefsEditor.commit();
        }

        // change
        if (Integer.valueOf(playSpeed).intValue() > 100) {
            fastSpeedOption = playSpeed;
            fastSpeedActive = true;
            slowSpeedActive = false;
        }
        else if (Integer.valueOf(playSpeed).intValue() < 100) {
            slowSpeedOption = playSpeed;
            fastSpeedActive = false;
            slowSpeedActive = true;
        }
        else {
            fastSpeedActive = false;
            slowSpeedActive = false;
        }

        // Update buttons
        updateSpeedButtons();
    }

    public final void showControls(boolean isAnimate)
    {
        // Controls show only when auto-hide applies and fullscreenHideTag is set; they hide again
        // after 2 s.
        if (canAutoHideControls() && fullscreenHideTag) {
            updateControls(true, isAnimate);

            // delay to hide
            scheduleControlsHide(2);
        }
    }

    public final void setVisualizationTimer(int delayInSec) {
        // cancel timer
        uiHandler.removeMessages(20);

        // Set delay
        if (delayInSec > 0) {
            uiHandler.sendEmptyMessageDelayed(20, (delayInSec*1000));
            Logger.log("VIS: change timer to: " + delayInSec + " sec");
        }
    }

    // opens the now playing list above the player
    public final void showNowPlayingList(int showDir) {
        isSeekTracking = true;
        startActivity(new Intent(Intent.ACTION_EDIT).setClass(this, TrackBrowserActivity.class)
                .putExtra("playlist", "nowplaying").putExtra("slide_up_animation", true).putExtra("show_dir", showDir)
                .putExtra("parent_type", 2));
        // A non-negative direction slides the list in from the top, a negative one from the
        // bottom. This must follow startActivity to affect that transition.
        if (showDir >= 0) {
            overridePendingTransition(R.anim.slide_top_down, R.anim.still);
        } else {
            overridePendingTransition(R.anim.slide_down_top_in, R.anim.still);
        }
    }

    public final void setRefreshTimer(int delayInSec) {
        // Same pattern with message 21: the old one is cancelled, and a positive delay reschedules
        // it.
        uiHandler.removeMessages(21);
        if (delayInSec > 0) {
            uiHandler.sendEmptyMessageDelayed(21, delayInSec * 1000);
        }
    }

    // show or hide the time and seek bar
    public final void updateControlVisibility() {

        // Auto-hide state overrides the individual flags and hides each panel.
        if (hideControls || canAutoHideControls()) {
            backgroundPanel.setVisibility(View.GONE);
        } else {
            backgroundPanel.setVisibility(View.VISIBLE);
        }

        if (hideProgress || canAutoHideControls()) {
            centerPanel.setVisibility(View.GONE);
         } else {
			if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (progressSlider != null) {
                progressSlider.setVisibility(View.VISIBLE);
            }

            currentTimeView.setVisibility(View.VISIBLE);
            remainingTimeView.setVisibility(View.VISIBLE);
            centerPanel.setVisibility(View.VISIBLE);
        }

		if (controlsContainerView != null) {
            if (hideVolume || canAutoHideControls()) {
                controlsContainerView.setVisibility(View.GONE);
            } else {
                controlsContainerView.setVisibility(View.VISIBLE);
                // Extra top padding is applied only when the background panel above is hidden.
                if (hideControls) {
                    int paddingTop = getResources().getDimensionPixelSize(R.dimen.volume_controls_vert_padding);
                    controlsContainerView.setPadding(controlsContainerView.getPaddingLeft(), paddingTop, controlsContainerView.getPaddingRight(), controlsContainerView.getPaddingBottom());
                }
                else {
                    controlsContainerView.setPadding(controlsContainerView.getPaddingLeft(), 0, controlsContainerView.getPaddingRight(), controlsContainerView.getPaddingBottom());
                }
            }
        }
    }

    public final void resetAutoHide() {
        // Auto-hide uses a fixed 4 s delay.
        scheduleAutoHide(4);
    }

    public final void updateDividers() {

        // Every orientation and mode branch sets all four dividers to GONE.
        if(getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            if (albumArtMode == -1) {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else if (albumArtMode == 0
					|| albumArtMode == 2
					|| albumArtMode == 1
					|| albumArtMode == 6)
            {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
        }
        else {
            if (albumArtMode == -1) {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else if (albumArtMode == 0
                    || albumArtMode == 2
                    || albumArtMode == 1
                    || albumArtMode == 6)
            {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else if (albumArtMode == 4) {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
			else {
                findViewById(R.id.audio_player_upper_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_upper_divider2).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider1).setVisibility(View.GONE);
                findViewById(R.id.audio_player_lower_divider2).setVisibility(View.GONE);
            }
        }
    }

    public final void scheduleAutoHide(int delayInSec) {
        uiHandler.removeMessages(22);
        // Also drops a pending controls-hide (23), so a reset cancels both timers before
        // scheduling again.
        uiHandler.removeMessages(23);

        // A zero or negative delay, or a state where controls cannot show, leaves both timers
        // cancelled.
        if (delayInSec <= 0 || !canShowControls()) {
            return;
        }

        uiHandler.sendEmptyMessageDelayed(22, delayInSec * 1000);
    }

    public final void updateControls(boolean isOpen, boolean isAnimate) {
		
		// The status bar slides away only while closing and only if fullscreenHideStatusBar is
		// set.
		boolean isSlideUp = !isOpen && fullscreenHideStatusBar;

        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            animateVisibility(audioPlayerView, isOpen, isAnimate);
        } else {
            if (extraInfoView != null) {
                animateVisibility(extraInfoView, !isSlideUp, isAnimate);
            }
        }
		
		// Set system ui flag
		setSystemUiFlag(isSlideUp, View.SYSTEM_UI_FLAG_FULLSCREEN);

    }

    public final void scheduleControlsHide(int delayInSec) {
        // Only message 23 is replaced; a pending auto-hide (22) is kept.
        uiHandler.removeMessages(23);

        if (delayInSec <= 0 || !canShowControls()) {
            return;
        }

        uiHandler.sendEmptyMessageDelayed(23, delayInSec * 1000);
    }

    public final void setAllControlsVisible(final boolean visible, final boolean isAnimate) 
    {

        // On hide, the panels follow fullscreenHideControls. With that flag off, linkVisible stays
        // true and the panels remain shown.
        boolean linkVisible = visible;
        if(!visible) {
            linkVisible = !fullscreenHideControls;
        }

        // If any step throws, the remaining views keep their old state.
        try {
            animateVisibility(centerPanel, linkVisible && !hideProgress, isAnimate);
            animateVisibility(backgroundPanel, linkVisible && !hideControls, isAnimate);
            animateVisibility(albumArtContainer, linkVisible && this.isLyricsShown, isAnimate);
            animateVisibility(bottomPanel, linkVisible && control2LayoutOn, isAnimate);
            animateVisibility(controlsContainerView, linkVisible && !hideVolume, isAnimate);
            animateVisibility(lyricsPanel, linkVisible, isAnimate);
            animateVisibility(bottomDivider, linkVisible, isAnimate);
            // Showing always opens the track info. Hiding closes it only when fullscreenHideTag is
            // set; otherwise true keeps it open.
            updateControls((visible || fullscreenHideTag) ? visible : true, isAnimate);
             
            View controlLayout = findViewById(R.id.visualization_control_layout);
            if (controlLayout != null) {
                animateVisibility(controlLayout, visible, isAnimate);
            }

            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                animateVisibility(audioPlayerView, visible, isAnimate);
            }

        } catch (Exception e ) {
   
        }
    }

    public final boolean isVisualizationState() {
        // Album art modes 3, 4 and 5 are the visualization modes.
        return albumArtMode == 3 ||
                albumArtMode == 4 ||
                albumArtMode == 5;
    }

    public final void animateVisibility(final View view, final boolean isShow, final boolean isAnimate)
    {
        try {
            // Stops a running fade first so it cannot keep changing alpha against the new request.
            // A show during a fade-out finds the view still VISIBLE and skips the block below.
            view.animate().cancel();
            if (isShow) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    if (isAnimate) {
                        view.setAlpha(0);
                        // The animator from view.animate() keeps its listener between calls, so
                        // this no-op listener replaces any fade-out listener that would otherwise
                        // set the view GONE when this fade-in ends.
                        view.animate().alpha(1).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }
                }
            } else {
                // Only a VISIBLE view is hidden; an INVISIBLE one is left as it is.
                if (view.getVisibility() == View.VISIBLE) {
                    if (isAnimate) {
                        view.animate().alpha(0).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Alpha goes back to 1 after hiding so a later non-animated show
                                // draws the view opaque.
                                view.setVisibility(View.GONE);
                                view.setAlpha(1);
                            }
                        });
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * While visualizing, only the palette setting decides; otherwise modes 3 and 4 also allow it.
     */
    public boolean isVisualizationAvailable() {
        if (isVisualizing()) {
            return ColorPalette.isEnabled();
        }
        return (ColorPalette.isEnabled() || albumArtMode == 3 || albumArtMode == 4);
    }

    public final void showBalanceMessage(boolean update, int balanceValue) {

        String title = getString(R.string.jacc_soundbalance_seekcontrol);
        showMessage(update, title + ": " + balanceValue + "%", true);
    }

    /**
     * Same rule as visualization availability, but only mode 4 counts outside the visualizing
     * state.
     */
    public boolean isVolumeAvailable() {
        if (isVisualizing()) {
            return ColorPalette.isEnabled();
        }

        return (ColorPalette.isEnabled() || albumArtMode == 4);
    }

    public final void showPopupMenu(View anchorView, Rect anchorCoordinates) {
        ItemMenu popupMenu = createPopupMenu((ViewGroup) rootLayout, true, true, true);

        if (FeatureFlags.isVisualizationSupported()) {
            popupMenu.addItem(new MenuActionItem(20, getString(R.string.visualization),
                    getResources().getDrawable(R.drawable.plugin_menu_visualization), false));
        }

        if(canShowControls()) {
            popupMenu.show(rootLayout, null);
        } else {
            if (anchorCoordinates!= null) {
                popupMenu.showAtRect(anchorView, anchorCoordinates, null);
            }
            else {
                popupMenu.show(anchorView, null);
            }
        }
    }

    public final int getTouchZone(MotionEvent e) {
        try {
            int[] touchOffset = getTouchOffset(e);
            if(touchOffset!= null) {

                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the names are swapped: imgVwHeight holds the view width and
                    // imgVwWidth its height.
                    int imgVwWidth = albumArtView2.getHeight();
                    int imgVwHeight = albumArtView2.getWidth();
                    // A zero width in modes 6, 4 and 5 falls back to a third of the screen width,
                    // e.g. 1920 px gives 640.
                    if (imgVwHeight == 0) {
                        if (albumArtMode == 6 ||
                            albumArtMode == 4 ||
                            albumArtMode == 5 ) {
                            imgVwHeight = DisplayUtils.getScreenSize(this).x / 3;
                        }
                    }

                    if (touchOffset[0] >= 0 && touchOffset[0] < imgVwHeight && touchOffset[1] >= 0 && touchOffset[1] < imgVwWidth) {
                        // Top third of the view returns 2, the lower two thirds return 1.
                        int t3 = albumArtView2.getHeight() * 1 / 3;
                        if (touchOffset[1] < t3) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                }
                else {
                    // Calculate dimension
                    int t2 = albumArtView2.getHeight() / 3;

                    if (touchOffset[0] >= 0 && touchOffset[0] < albumArtView2.getWidth() && touchOffset[1] >= 0 && touchOffset[1] < t2) {
                        // For a 900 px wide view, x above 600 returns 2 and anything left of that
                        // returns 1.
                        int t1 = albumArtView2.getWidth() * 2 / 3;
                        if (touchOffset[0] > t1) {
                            return 2;
                        }
                        else {
                            return 1;
                        }
                    }
                }
            }
        } catch (Exception e1 ) {
        }
        // Outside the zones, with no offset, or on any exception, the result is 0.
        return 0;
    }

    public final void showTimeMessage(boolean update, long newPosition) {
        String info = SizeFormatter.formatDuration((int) newPosition, false);
        showMessage(update, info, false);
    }

    @Override
    public void updateMenuItems(ItemMenu menu) {
        super.updateMenuItems(menu);

        if (menu == null) {
            return;
        }

        try {

            if (FeatureFlags.isVisualizationSupported()) {
                View bon = menu.findItemView(20);
                if (bon != null) {
                    TextView itemTitle = ((TextView) bon.findViewById(R.id.tv_title));
                    String actionName = getString(R.string.visualization);
                    if (isVisualizerReady()) {
                        // The check mark marks an active visualizer; the unchecked title gets
                        // trailing spaces instead.
                        itemTitle.setText(actionName + "    \u2713");
                    }
                    else {
                        itemTitle.setText(actionName + "      ");
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    public final boolean isVisualizing() {
        // True only with visualization on and Bluetooth output.
        return visualizationEnabled && isBluetoothOutput;
    }

    public final void showMessage(boolean update, String message, boolean centerAlign) {

        if (update) {

            if (infoTextView.getVisibility() != View.VISIBLE) {
                infoTextView.setVisibility(View.VISIBLE);
            }
            infoTextView.setText(message);
            // Any pending clear (message 3) is dropped. Only centered messages schedule a new one
            // after 2 s, so others stay until the next call.
            uiHandler.removeMessages(3);

            if (centerAlign) {
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
        } else if (infoTextView.getVisibility() == View.VISIBLE){
            // INVISIBLE keeps the view's layout space, so surrounding views do not shift.
            infoTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshFromIntent(Intent intent) {
        try {
            super.refreshFromIntent(intent);
            // Any exception, including one from the superclass refresh, leaves the favorite button
            // unchanged.
            boolean isFavorite = JMediaContentProvider.isFavorite(this, MediaActions.getCurrentItem());
            favoriteButton.setSelected(isFavorite);

        } catch (Exception e) {

        }
    }

    public final boolean isVisualizerReady() {
        try {
            if (visualizerView != null  && visualizer != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void showSpeedAdjustHint() {
        int msgCounter = prefs.getInt("SpeedAdjustMsgCounter", 0);
        // The hint is shown at most four times in total, since the counter is stored in
        // preferences.
        if (msgCounter < 4) {
            Resources r = getResources();
            showMessage(r.getString(R.string.speed_adjust_msg));
            msgCounter++;
            prefsEditor.putInt("SpeedAdjustMsgCounter", msgCounter);
            // commit writes synchronously, so the count is saved before the method returns.
            prefsEditor.commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        try {
            final int action = event.getAction();

            // Only unmodified key-down events are intercepted; everything else goes straight to
            // the default dispatch.
            if (action == KeyEvent.ACTION_DOWN && !event.isAltPressed() && !event.isCtrlPressed()
                    && !event.isShiftPressed() && !event.isFunctionPressed() && !event.isMetaPressed()) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        // handle keyboard input
                        if (canShowControls()) {

                            // Read before resetAutoHide so it reflects whether controls were
                            // hidden when the key arrived.
                            boolean isHiddenState = canAutoHideControls();
                            resetAutoHide();
                            if (isHiddenState) {
                                playButton.requestFocus();
                                setAllControlsVisible(true, true);

                                // While the controls are hidden, the first key press only reveals
                                // them and focuses play. It is consumed so the focused control
                                // does not act on it.
                                return true;
                            }
                        }
                    }
                    break;


                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }

        return super.dispatchKeyEvent(event);
    }

    public final SubMenu createQuickSettingsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(0, 64, 0, (getString(R.string.quick_settings) + "..."));
        subMenu.setHeaderTitle(getResources().getString(R.string.quick_settings));
        subMenu.setIcon(getTabDrawable(R.drawable.ic_menu_quick_settings));

        if (AppSettings.isThemeSelectable()) {
            MenuItem anItem = subMenu.add(0, 75, 0, R.string.layout_theme_preference_title);
            anItem.setIcon(getTabDrawable(R.drawable.ic_menu_theme));
            anItem = subMenu.add(0, 67, 0, R.string.browser_accent_color_title);
            anItem.setIcon(getTabDrawable(R.drawable.ic_menu_empty));
        }


        subMenu.add(0, 69, 0, R.string.albumart_display_options_title).setIcon(getTabDrawable(R.drawable.ic_menu_albumart_mode));

        // The background picture option is offered only in album art modes -1, 0, 1, 2 and 6.
        boolean allowBackground = (albumArtMode == -1 || albumArtMode == 0 || albumArtMode == 2 || albumArtMode == 1 || albumArtMode == 6);
        if (allowBackground) {
            subMenu.add(0, 68, 0, R.string.playbackwindow_background_picture_preference_title).setIcon(getTabDrawable(R.drawable.ic_menu_background_mode));
        }

        MenuItem favoriteVisibility = subMenu.add(0, 89, 0, getString(R.string.show_favorites_title)).setIcon(getTabDrawable(R.drawable.ic_menu_favorite_off));
        if (favoriteVisibility != null){
            // The favorites option stays visible but is disabled when use_new_button is false.
            favoriteVisibility.setEnabled(prefs.getBoolean("use_new_button", true));
        }
        subMenu.add(0, 84, 0, getString(R.string.ui_settings_title) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_ui_settings));
        if (FeatureFlags.isVisualizationSupported()) {
            subMenu.add(0, 95, 0, R.string.visualization_latency_menu_title).setIcon(getTabDrawable(R.drawable.ic_menu_visualization));
        }

        boolean hasSettingPermission = PermissionUtils.canWriteSettings(this);

        // Looked up on the outer menu, not on subMenu where item 67 is added.
        MenuItem colorMenuItem = menu.findItem(67);
        if (colorMenuItem != null) {
            colorMenuItem.setEnabled(hasSettingPermission);
        }

        return subMenu;
    }

    public final boolean canShowControls() {
        // Requires both a ready visualizer and Bluetooth output.
        return (isVisualizerReady() && isBluetoothOutput);
    }

    public final void showVolumeMessage(boolean update, int volumeValue) {

        // A negative value means the current volume percentage is read instead.
        if (volumeValue < 0) {
            volumeValue = getVolumePercent();
        }

        String volumeTitle = getString(R.string.jacc_volcontrol_seekcontrol);
        showMessage(update, volumeTitle + ": " + volumeValue + "%", true);
    }
}
