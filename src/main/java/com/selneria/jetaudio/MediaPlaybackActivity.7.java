package com.selneria.jetaudio;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudio.utils.TimerAlarm.JTimerTaskDialog;
import com.selneria.jetaudioplut.R;

import unnamed.AlbumArtCache;
import unnamed.ColorPalette;
import unnamed.FeatureFlags;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;
import unnamed.ThemeUtils;
import unnamed.UpgradeDialog;
import unnamed.VisualizerPresets;

/**
 * This is the playback screen. It handles its own clicks, gestures, seek bar changes, dialog
 * dismissals and context menus, and it acts as the listener for the album art slide animations.
 */
public class MediaPlaybackActivity extends Activity_Base 
			implements View.OnClickListener, View.OnLongClickListener,
			GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener,
			DialogInterface.OnDismissListener,
			SeekBar.OnSeekBarChangeListener,View.OnCreateContextMenuListener
	{
	   public static int activeInstanceCount;

	   public View controlsContainerView;
	   public ImageView albumArtBackView;
	   public RepeatingImageButton nextButton3;
	   public ImageButton nextButton2;
	   public ImageButton preferenceButton;
	   public ImageButton abLoopButton;
	   public View albumArtBackgroundView;
	   public MediaActions.ServiceToken playbackBinding;
	   public SharedPreferences.Editor prefsEditor;
	   public Animation fadeInNextAnim, fadeAnimation2;
	   public Animation fadeInAnimation, fadeOutAnimation;
	   public AudioManager audioManager;
	   public JViewFlipper viewFlipper;
	   public SeekBar panSeekBar;
	   public View audioPlayerView;

	   public boolean muted = false;
	   public boolean hideControls = false;
	   public boolean hideProgress = false;
	   /**
	    * This default matches the default used when "playbackwindow_hide_volume_FLAG" is read in
	    * onCreate.
	    */
	   public boolean hideVolume = true;

	   public int currentRotation = 0;
	   public boolean slowSpeedActive = false, fastSpeedActive = false;
	   public int lyricFontSizeDefault = 3;

	   public Dialog activeDialog2 = null;
	   public int albumArtMode = 0;

	   /**
	    * These strings are parsed with Integer.valueOf when a speed button is pressed, so they
	    * must stay numeric.
	    */
	   public String fastSpeedOption = "120";
	   public String slowSpeedOption = "80";
	   public float lastVolumeY = 0.0F;

	   public boolean visualizationEnabled = false;
	   public int visualizationMode = 0;
	   public boolean isBluetoothOutput = false;
	   public boolean fullscreenHideTag = true, fullscreenHideStatusBar = false, fullscreenHideControls = true;
	   public int autoChangeMode = 0;
	   public int displayAutoOffMode = 0;
	   public boolean visualizerReady = false;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {
		        // The result carries a playlist URI, and its last path segment is parsed as the
		        // playlist id. A non-numeric segment or a null intent throws, the empty catch
		        // swallows it, and nothing is added.
		        case 4:
		        	try {
                        if(resultCode == RESULT_OK) {
                            Uri uri = data.getData();
                            // A negative current id is never added to a playlist.
                            if(uri != null && MediaActions.getCurrentAudioId() >= 0) {
                                long[] ids = new long[1];
                                ids[0] = MediaActions.getCurrentAudioId();
                                MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), ids, false);
                            }
                        }
		        	}catch(Exception ex) {
		        		
		        	}
                    break;
  				case 10:
                    MediaActions.onDeleteResult(this, resultCode, false);
                    if(resultCode == RESULT_OK) {
    					try {
    						// This drops the cached art for the current item's normalized path. A
    						// missing current item throws into the empty catch.
    						AlbumArtCache.invalidate(-1, FileUtils.normalizePath(MediaActions.getCurrentItem().getPath()));
    					}catch(Exception ex) {
    						
    					}
                    }
			       break;
  				// OK reloads the mode and fullscreen preference and then turns visualization on.
  				// Result code 2 turns it off. Any other result pushes the current flag back to the
  				// player and re-applies the mode with a step of 0.
  				case 9100:
					if(resultCode == RESULT_OK) {
						visualizationMode = VisualizerPresets.getSavedMode(this);
						isBluetoothOutput = prefs.getBoolean("player_visualization_fullscreen", true);
						// Purchased and unpurchased runs keep separate counters, so the longer
						// message that adds the gesture hint gets its own two showings.
						String runKey = PermissionUtils.isPurchased() ? "playbackwindow_visualization_run_first_purchased" : "playbackwindow_visualization_run_first";
		         		int runCount = prefs.getInt(runKey, 0);
		         		
		         		// The hint dialog is shown only on the first two runs.
		         		if(runCount < 2) {
							String displayMesg = getString(R.string.visualization_adjust_latency_summary);
							if (PermissionUtils.isPurchased())
							{
								displayMesg +=  "\n\n" + getString(R.string.visualization_use_gesture_summary);		
							}
							
							new AlertDialog.Builder(this)
		         				.setTitle(getString(R.string.visualization))
		         				.setMessage(displayMesg)
		         				.setPositiveButton(getString(R.string.ok),null)
		         				.show();	
		         			// The counter rises only when the hint is shown, so it stops at 2.
		         			prefsEditor.putInt(runKey, runCount + 1).commit();
  	        			}	
						setVisualizationEnabled(true);

					}else if(resultCode == 2) {
						setVisualizationEnabled(false);
					}else {
						JFilePlayer.visSetFlag(visualizationEnabled ? 1 : 0);
						changeVisualizationMode(0,false);
					}
			        break;
		    }
	    }

		@Override
		public void onAnimationEnd(Animation animation) {
			// All four slide animations report to this listener, but only the two incoming slides
			// clear the back view. That view is emptied and hidden once the new art has finished
			// sliding in.
			if(animation == fadeInNextAnim || animation == fadeAnimation2) {
				if(albumArtBackView != null) {
					albumArtBackView.setImageBitmap(null);
					albumArtBackView.setVisibility(View.INVISIBLE);				
				}
				if(albumArtBackgroundView != null) {
					albumArtBackgroundView.setBackgroundDrawable(null);
					albumArtBackgroundView.setVisibility(View.INVISIBLE);				
				}
				
		        // Only album art modes -1, 0, 1 and 2 refresh the art here, and only when no
		        // visualization can be shown. The 50 ms post lets the refresh run after this
		        // animation callback has returned, and any failure in it is swallowed.
		        if(canShowVisualization() == false && (albumArtMode == -1 || albumArtMode == 0 ||
						albumArtMode == 2 || albumArtMode == 1)) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								MediaPlaybackActivity.refreshAlbumArt(MediaPlaybackActivity.this);
							}catch(Exception ex) {
								
							}
						}
					}, 50L);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onBackPressed() {
            // Back is consumed when releaseAlbumArt reports that it handled it.
            if (releaseAlbumArt()) {
                return;
            }
            // When this activity is the root of its task, back opens the last active library tab
            // instead of finishing.
            if (isTaskRoot())
			{
				int activeTab = MediaActions.getIntPref(this, "active_tab_v2", 0);
				MediaActions.showBrowserTab(this, activeTab, true);
			}else {
				super.onBackPressed();
			}
		}

		@Override
        public void onClick(View v) {
            // Every click restarts the auto-hide timer, including clicks on ids the switch
            // ignores.
            resetAutoHide();

       		switch (v.getId()) {
				
			    case R.id.slowSpeed:
	                // The two speed buttons exclude each other: toggling one clears the other, and
	                // turning either off resets the speed. The option strings must parse as
	                // integers, since Integer.valueOf is not guarded here.
	                slowSpeedActive = !slowSpeedActive;
	                fastSpeedActive = false;
	                if(slowSpeedActive == true) {
	                	showMessage("Speed",Integer.valueOf(slowSpeedOption));
	                	prefsEditor.putString("speed_option", slowSpeedOption);
	                	prefsEditor.commit();
	                } else {
	                	resetSpeed();
	                }
	                
	                updateSpeedButtons();
	                showSpeedAdjustHint();
	                
	                break;
			    case R.id.fastSpeed:
	                fastSpeedActive = !fastSpeedActive;
	                slowSpeedActive = false;
	                if(fastSpeedActive == true) {
	                	showMessage("Speed",Integer.valueOf(fastSpeedOption));
	                	prefsEditor.putString("speed_option", fastSpeedOption);
	                	prefsEditor.commit();
	                } else {
	                	resetSpeed();
	                }
	                
	                updateSpeedButtons();
	                showSpeedAdjustHint();
	                break;
	                
			    case R.id.ABSelect:
	                	seekBackward();
	                break;

			    case R.id.next2:
	           			scanForward(-1, -10000L);
	                break;
			    case R.id.prev2:
        			scanBack(-1, -10000L);
                break;
                case R.id.tb_mute:
                case R.id.tb_mute2:
                    // The field is flipped first, and then the new state is applied and the mute
                    // buttons are refreshed.
                    muted = !muted;
                    setMuted(muted);
                    updateMuteState(true, true);
                break;
				case R.id.tb_vflipper:
					viewFlipper.showNext();
					break;
                case R.id.idbtngotolibrary:
                    onBackPressed();
		            break;
                case R.id.tb_addto:
                    openContextMenu(v);
                break;

                case R.id.tb_eq:
					playPlaylistWithDefaults();
                    break;
                case R.id.tb_wifi:
					if (FeatureFlags.isWebServerAllowed())
					{
						toggleWebServer();
        			}
                    break;
                case R.id.tb_sfx:
                	try {
                		// In portrait the popup is anchored to a rect around the button. In
                		// landscape it is anchored to the whole player view with no rect.
                		if(getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        // Anchor the popup just below the button.
                        int[] locs = new int[2];
                        v.getLocationInWindow(locs);
                        Rect r = new Rect(locs[0],locs[1],locs[0]+v.getWidth(),
                        		          locs[1]+v.getHeight());
                        // For example, a 96x96 button at window position (40, 900) gives the rect
                        // (40, 900, 136, 996), and only the bottom edge is pushed down by the
                        // offset.
                        r.bottom += getResources().getDimensionPixelSize(R.dimen.action_popup_offset_y);
        	            showPopupMenu(v,r);
                		} else {
                	         showPopupMenu(audioPlayerView,null);
                		}
                	}catch(Exception ex)
                	{
                		
                	}
                    break;
                case R.id.listmenu:
    	           	startTrackBrowser(1);
                    break;
                case R.id.tb_timer:
                	// Builds that need an upgrade get the upgrade dialog instead of the timer
                	// screen. Otherwise the timer screen receives the theme and the visualizer
                	// state as extras.
                	if (FeatureFlags.needsUpgrade())
					{
						new UpgradeDialog(this).show();
                	}
                	else
					{
						Intent intent = new Intent();
                    intent.setClass(this,JTimerTaskDialog.class);
										intent.putExtra("isLightTheme", ThemeUtils.isLightTheme(this));
										intent.putExtra("vis_on",isVisualizerReady());
                    startActivity(intent);
                	}
                	break;
                case R.id.tb_lyrics:
	                    onLyricToggle();
	                break;
                case R.id.lyric_search:
		               	searchLyricsOnWeb();
		            break;

                case R.id.tb_preference:
               	 openContextMenu(v);
                    break;
                case R.id.tb_pan_reset:
                	{
	                	// A stored pan of 100 is shown to the user as 0. The preference, the seek
	                	// bar and the status text are reset together so they agree.
	                	prefsEditor.putInt(MediaActions.getPanPreferenceKey(this), 100);
	                	prefsEditor.commit();
	
						showMessage("pan",0);			
						panSeekBar.setProgress(100);
						
	                	try {
	                		showMessage(String.format(getResources().getString(R.string.showCurrentPan),0));						
	                	}catch(Exception ex) {
	
	                	}
                	}
	
	                break;
	                
                case R.id.next:
		           	playNext();
                break;
                case R.id.prev:
           			// When currentRotation is 1, 2 or 3, the prev, shuffle and repeat buttons
           			// respectively call playPlaylistWithDefaults instead of their usual action.
           			if(currentRotation == 1) {
           				playPlaylistWithDefaults();
           			}else {
           				skipTrack(false);
           			}
                break;
                case R.id.pause:
           			togglePlayback();
                break;
                case R.id.shuffle:
           			if(currentRotation == 2) {
           				playPlaylistWithDefaults();
           			}else {
           				refreshControls();
           			}
                break;
                case R.id.repeat:
           			if(currentRotation == 3) {
           				playPlaylistWithDefaults();
           			}else {
           				showRepeatMode();
           			}
                break;
                    
                case R.id.vis_fullscreen_toggle:
                	// The visualization buttons do nothing until the visualizer is ready. Each one
                	// first calls scheduleAutoHide with 0.
                	if(isVisualizerReady())
                	{
						scheduleAutoHide(0);
                		// This field mirrors the "player_visualization_fullscreen" preference, so
                		// both are set to false before visualization is enabled.
                		isBluetoothOutput = false;
						prefsEditor.putBoolean("player_visualization_fullscreen", false);
						prefsEditor.commit();
						setVisualizationEnabled(true);    	            
                	}
                    break;
                case R.id.vis_stop:
                	if(isVisualizerReady())
                	{
						scheduleAutoHide(0);
						setVisualizationEnabled(false);
                	}
                    break;		
                case R.id.vis_change_next:
       				// Next passes true and previous passes false as the second argument.
       				changeVisualizationMode(1,true);
                    break;
                case R.id.vis_change_prev:
       				changeVisualizationMode(-1,false);
                    break;
                case R.id.vis_auto_change:
                	if (isVisualizerReady())
					{
						cycleVisualizationAutoChange(true);
                	}
                    break;
                default:
                    break;
                	}
        	}

		@Override
		public void onConfigurationChanged(Configuration config) {
			super.onConfigurationChanged(config);
		}

		@Override
	    public boolean onContextItemSelected(MenuItem aItem) {
            boolean handled = true;
			// The flag is set before the base class gets the first chance at the item. Only ids
			// not listed below return false.
			contextActionsEnabled = true;

	        if (super.onContextItemSelected(aItem)) {
		        return true;
	        }
		    
	        int menuitemclicked = aItem.getItemId();
			switch (menuitemclicked) {
				case 13:
					showPopupMenu(audioPlayerView, null);
					break;
				case 50:
					// Without network permission, download-album-art only shows a toast.
					if (!FeatureFlags.isAlbumArtDownloadAllowed(this))
					{
						MediaActions.showToast(this, getString(R.string.action_item_download_albumart), 0);
					}
					else
					{
						startAutoPlaybackSearch(0);
					}
					break;
				case 51:
					startAutoPlaybackSearch(1);
					break;
				case 52:
					try {
						// A missing playback service or current item is swallowed here.
						editTagsForSong(playbackService.getAudioId(), playbackService.getFilePath());
					}catch(Exception ex) {

					}
					break;
				case 53:
					openVisualizationSettings();
					break;
				case 54:
					checkPurchasePrompt(false);
					break;
				case 55:
					toggleLyricView();
					break;

				case 67:
					showAccentColorDialog2();
					break;
				case 68:
					showBackgroundPictureDialog();
					break;
				case 69:
					showAlbumArtModeDialog();
					break;

				case 75:
					showThemeDialog();
					break;
				case 84:
					showUiSettingsDialog();
					break;
				case 89:
					showFavoritesDialog2();
					break;
				case 95:
					showVisualizationLatencyDialog();
					break;

				default:
					handled = false;
					break;
			}

	        return handled;
		}

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	Logger.log("MAIN : onCreate");
			// These preference strings are parsed as integers, and a non-numeric value throws out
			// of onCreate. The palette and setTheme calls must run before initViews2 inflates any
			// view, or the views keep the old theme.
			albumArtMode = Integer.valueOf(prefs.getString(this.getThemePreferencesName(),"1"));
			albumArtBw = prefs.getBoolean("player_albumart_bw", false);
				
			int colorIdx = Integer.valueOf(prefs.getString("playbackwindow_background_preferences", "3"));				
			ColorPalette.applyPalette(this, ColorPalette.resolveThemeIndex(this, colorIdx));
				
	        ColorPalette.refreshPalette(this);

			// Dark mode with selectedTheme 1 uses the dark-light player style; other dark
			// selections use the plain dark style.
			if (ColorPalette.isDarkMode())
			{
				if ( ColorPalette.selectedTheme == 1 )
				{
					setTheme(R.style.jetAudioTheme_Player_Dark_Light);					
				}
				else
				{
					setTheme(R.style.jetAudioTheme_Player_Dark);
				}
    		}
			else
			{
					setTheme(R.style.jetAudioTheme_Player_Light);
    		}
			loadBackgroundPictureSetting();
	        // The editor is created here, before any click or result handler that commits through
	        // it can run.
	        prefsEditor = prefs.edit();
			lyricFontSizeDefault = getResources().getInteger(R.integer.lyric_font_size_def);			

			hideControls = prefs.getBoolean("playbackwindow_hide_controls_FLAG", false);
	        hideProgress = prefs.getBoolean("playbackwindow_hide_progress_FLAG", false);
	        hideVolume = prefs.getBoolean("playbackwindow_hide_volume_FLAG", true);

	        initViews2();

			applyPlayerTheme();
			ColorPalette.refreshPalette(this);
			applyBackground(null, true);

			updateControlVisibility();

			initGestureDetectors();

			// Slide animations for switching album art.
	        fadeInNextAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	        fadeInNextAnim.setAnimationListener(this);
	        fadeAnimation2 = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	        fadeAnimation2.setAnimationListener(this);

	        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
	        fadeInAnimation.setAnimationListener(this);
	        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
	        fadeOutAnimation.setAnimationListener(this);

			muted = MediaActions.isMuted();
			updateMuteState(true, false);

			// Both receivers are unregistered in onDestroy, and the two calls must stay paired.
			Logger.registerReceiver(this, gapReceiver, new IntentFilter("com.selneria.jetaudioplut.gapCount"));
			Logger.registerReceiver(this, audioRouteReceiver, new IntentFilter("com.selneria.jetaudioplut.audioRouteChanged"));

			loadSpeedOptions();

			updateControlLayout();

			loadLyricSetting();

			initAdViews();

			updateSystemBars(false);

			// Register the context menus.
			registerForContextMenu(preferenceButton);
			registerForContextMenu(abLoopButton);

			checkPurchasePrompt(true);

			updateControlVisibility2();

			loadBackgroundPicture();

			handleMediaSearchIntent(getIntent());
        
			// Visualization settings load only when the effects panel exists. A parse failure here
			// is swallowed and leaves the remaining fields at their initial values.
			try {
				if (FeatureFlags.hasEffectsPanel())
				{
					visualizationMode = VisualizerPresets.getSavedMode(this);
					visualizationEnabled = prefs.getBoolean("playbackwindow_visualization_flag",false);
					isBluetoothOutput = prefs.getBoolean("player_visualization_fullscreen", true);		
					visualizerReady = false;	
					fullscreenHideTag = prefs.getBoolean("vis_fullscreen_hide_tag", true);
					fullscreenHideStatusBar = prefs.getBoolean("vis_fullscreen_hide_status_bar", false);
					fullscreenHideControls = prefs.getBoolean("vis_fullscreen_hide_controls", true);
					displayAutoOffMode = Integer.valueOf(prefs.getString("display_autooff_mode", "0"));
					autoChangeMode     = Integer.valueOf(prefs.getString("player_visualization_auto_change", "0"));
					// The player's flag is synced with the stored visualization setting.
					JFilePlayer.visSetFlag(visualizationEnabled ? 1 : 0);
				}
			}catch(Exception ex) {
				
			}
        	
        	updateTrackInfoFromCache(true);
	    }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
        		ContextMenu.ContextMenuInfo menuInfo) {
        	super.onCreateContextMenu(menu, v, menuInfo);
			// Any exception, such as a missing current item, leaves the menu with the entries
			// added before it.
			try {
				MediaItem item = MediaActions.getCurrentItem();

				switch (v.getId()) {
					case R.id.tb_preference:
						// Premium builds enable the favorites entry for every item; other builds
						// enable it only for local files.
						final boolean isRemote5 = FeatureFlags.isPremium()
								? true
								: item.isLocalFile();
						if (JMediaContentProvider.isFavorite(this, item))
						{
							menu.add(0, 82, 0, R.string.remove_from_favorites).setEnabled(isRemote5);
						}
						else
						{
							menu.add(0, 82, 0, R.string.add_to_favorites).setEnabled(isRemote5);
						}

						menu.add(0, 1, 0, R.string.add_to_playlist).setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || item.isLocalFile());
						menu.add(1, 51, 0, R.string.action_item_youtube_search);

						if (!FileUtils.hasAlbumArt(item.getPath())) {
							menu.add(1, 50, 0, R.string.action_item_download_albumart);
						}

						if (FeatureFlags.isFileCopyEnabled() && FileUtils.canCopy(item.getPath()))
						{
							menu.add(2, 105, 0, getString(R.string.eq_copy) + "...").setIcon(R.drawable.ic_menu_file_copy)
							.setEnabled(FileUtils.canCopy(item.getPath()));
						}

						if (FileUtils.isDeletable(item.getPath(), true))
						{
							menu.add(2, 10, 0, R.string.delete_item).setEnabled(FileUtils.isDeletable(item.getPath(), true));
						}

						if (FileTypeUtil.isTagEditable(item.getPath()))
						{
							menu.add(2, 52, 0, R.string.action_item_edit_tag).setEnabled(FileTypeUtil.isTagEditable(item.getPath()));
						}

						if (item.isRemote())
						{
							menu.add(3, 59, 0, getString(R.string.download) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_download));
						}

						if (FeatureFlags.isShareEnabled())
						{
							menu.add(3, 19, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
						}

						menu.add(3, 15, 0, getString(R.string.search_title) + "...");
						if (FeatureFlags.isGotoEnabled() && item.isLocalFile())
						{
							menu.add(3, 102, 0, getString(R.string.goto_artist));
							menu.add(3, 103, 0, getString(R.string.goto_album));
						}

						menu.add(4, 27, 0, R.string.file_info);
						if (item.isLocalFile() && !MediaActions.isRingtoneBlocked(this, item.getId()))
						{
							if (MediaActions.isRingtone(this,item.getId()))
							{
								menu.add(4, 2, 0, R.string.ringtone_unset_menu);
							}
							else
							{
								menu.add(4, 2, 0, R.string.ringtone_menu_short);
							}
						}

						menu.add(5, 94, 0, R.string.save_nowplaying);
						menu.add(6, 14, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);

						// The quick settings submenu and the main menu are both passed to
						// populateOptionsMenu.
						final SubMenu menuSuper11 = createQuickSettingsMenu(menu);
						populateOptionsMenu(menuSuper11);

						menu.add(6, 29, 0, R.string.exit);
						menu.setHeaderTitle(MediaActions.getContextMenuTitle(characterSet));
						populateOptionsMenu(menu);
						break;

					case R.id.tb_addto:
						// Network items can only be added to playlists where the build allows it.
						if (!item.isLocalFile() && !FeatureFlags.canAddAnyItemToPlaylist())
						{
							Toast.makeText(this, R.string.network_file_playlist_not_supported, Toast.LENGTH_SHORT).show();
						}
						else
						{
							showTrackDialog(item);
						}
						break;

					case R.id.lyricView:
					case R.id.albumart:
						if (!FeatureFlags.isLyricsHidden())
						{
							if (FeatureFlags.isLyricsSupported(this))
							{
								menu.add(0, 55, 0, R.string.action_item_lyric_toggle).setIcon(R.drawable.ic_menu_lyric);
							}
						}

						final boolean isRemote6 = FeatureFlags.isPremium()
								? true
								: item.isLocalFile();
						// When isRemote6 is false, favorite status is not checked, and the entry
						// reads "add" but is disabled.
						if (isRemote6 && JMediaContentProvider.isFavorite(this, item)) {
							menu.add(1, 82, 0, R.string.remove_from_favorites).setEnabled(isRemote6);
						} else {
							menu.add(1, 82, 0, R.string.add_to_favorites).setEnabled(isRemote6);
						}
						// This is the same rule as the add-to-playlist entry in the preference
						// menu, written the other way round: it is disabled only for a network
						// item when network playlists are not allowed.
						menu.add(1, 1, 0, R.string.add_to_playlist).setEnabled(!FeatureFlags.canAddAnyItemToPlaylist() && !item.isLocalFile() ? false : true);
						menu.add(2, 51, 0, R.string.action_item_youtube_search);

						if (!FileUtils.hasAlbumArt(item.getPath())) {
							menu.add(2, 50, 0, R.string.action_item_download_albumart);
						}

						if (FileTypeUtil.isTagEditable(item.getPath()))
						{
							menu.add(3, 52, 0, R.string.action_item_edit_tag).setEnabled(FileTypeUtil.isTagEditable(item.getPath()));
						}

						if (item.isRemote())
						{
							menu.add(4, 59, 0, getString(R.string.download) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_download));
						}

						if (FeatureFlags.isShareEnabled())
						{
							menu.add(4, 19, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
						}

						menu.add(4, 15, 0, getString(R.string.search_title) + "...");
						if (FeatureFlags.isGotoEnabled())
						{
							menu.add(4, 102, 0, getString(R.string.goto_artist));
							menu.add(4, 103, 0, getString(R.string.goto_album));
						}

						menu.add(4, 27, 0, R.string.file_info);
						menu.add(5, 94, 0, R.string.save_nowplaying);

						if (FeatureFlags.hasEffectsPanel())
						{
							menu.add(5, 13, 0, getString(R.string.effectspanel2) + "...").setIcon(R.drawable.ic_menu_eq);
						}
						else
						{
							menu.add(5, 13, 0, getString(R.string.effectspanel) + "...").setIcon(R.drawable.ic_menu_eq);
						}

			            menu.add(6, 14, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
						final SubMenu menuSuper3 = createQuickSettingsMenu(menu);
			            populateOptionsMenu(menuSuper3);
						menu.setHeaderTitle(MediaActions.getContextMenuTitle(characterSet));

						populateOptionsMenu(menu);
						break;
				}
   			}catch(Exception ex)
   			{
   			}
        }
        
        @Override
        public boolean onCreateOptionsMenu(Menu aMenu) {
            super.onCreateOptionsMenu(aMenu);

			try {
		        MediaItem item = MediaActions.getCurrentItem();
		        	        
		        if (FeatureFlags.isPlayerEnabled(this))
			        {
	
			        }

		        aMenu.add(0, 1, 0, R.string.add_to_playlist)
	            .setIcon(getTabDrawable(R.drawable.ic_menu_add_playlist));

		        if (item.isLocalFile())
				{
					aMenu.add(0, 10, 0, R.string.delete_item).setIcon(getTabDrawable(R.drawable.ic_menu_delete))
					.setEnabled(FileUtils.isDeletable(item.getPath(), false));					
					if (MediaActions.isRingtoneBlocked(this,item.getId()) == false)
					{
						if (MediaActions.isRingtone(this,item.getId()))
						{
							aMenu.add(0, 2, 0, R.string.ringtone_menu_short).setIcon(R.drawable.ic_menu_empty);
						}
						else
						{
							aMenu.add(0, 2, 0, R.string.ringtone_menu_short).setIcon(R.drawable.ic_menu_empty);
						}						
					}
				}
				
	            if (FeatureFlags.isShareEnabled())
				{
					aMenu.addSubMenu(0, 19, 0, R.string.share)
	            .setIcon(getTabDrawable(R.drawable.ic_menu_share));
				}

		        aMenu.add(0, 14, 0, R.string.settings).setIcon(getTabDrawable(R.drawable.ic_menu_preferences));

				createQuickSettingsMenu(aMenu);

		        aMenu.add(0, 13, 0, getString(R.string.effectspanel) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_eq));
				aMenu.add(0, 29, 0, R.string.exit).setIcon(R.drawable.ic_menu_empty);
			}catch(Exception ex) {
			}

	        // This always returns true, so the menu is shown even if building it stopped partway.
	        return true;
	    }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
			Logger.log("MAIN : onDestroy");
			Logger.unregisterReceiver(this, gapReceiver);
			Logger.unregisterReceiver(this, audioRouteReceiver);
        }

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Only the dismissal of activeDialog2 reloads the speed options, so the speed buttons
			// pick up values edited there.
			if(dialog == activeDialog2) {
				 loadSpeedOptions();
			}
		}

	}
