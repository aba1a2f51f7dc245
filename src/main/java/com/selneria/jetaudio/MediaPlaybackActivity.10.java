package com.selneria.jetaudio;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudioplut.R;
import unnamed.AppFlags;
import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.ColorPalette;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.ItemMenu;
import unnamed.Logger;
import unnamed.OptionsDialog;
import unnamed.TextHelper;
import unnamed.Time2;
import unnamed.VisualizerRenderer;

public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener,
        View.OnLongClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener {

    public static int minFlingDistancePx;
    public static int activeInstanceCount;

    public ImageButton     coverArtButton;
    public ImageView     coverImageView;
    
    public ImageButton     favoriteButton;

    public ImageButton     backToLibraryButton;
    public ImageButton     nextButton;
    public ImageButton     prevButton;
    
    public boolean         albumArtHidden = false; 
    public boolean         playbackStarted = false; 

    public ProgressBar     progressBar2;
    public ImageView       albumArtView2;
    public ImageView       albumArtBackView;
    public View container;
    public View bottomPanel;
    public Slider progressSlider;

    public SeekBar         volumeSeekBar;
    public SeekBar         speedSeekBar;
    
    public TextView     currentTimeView;
    public TextView     currentTimeText;

    public TextView     remainingTimeView;
    public TextView        albumLabel;
    public TextView        albumNameView;
    public TextView        trackNameView;

    public TextView        extraInfoView;
    
    public boolean         receiversRegistered = false;

    public boolean         isLyricsShown = false;
    
    public boolean			control2LayoutOn = true;
    public boolean			isLayoutFixed = false;
    public boolean 		hideProgress = false;
    public boolean			hideVolume = true;

    public long        	durationMs; 
    public int         	albumArtAnimDirection = 0;
    
    public Dialog			pendingDialog2 = null;  
    public int albumArtMode = 0;
    public Bitmap albumArtBitmap = null;

    public String currentArtKey = null;

    // Position shown while scanning; -1 when not scanning
    public long pendingSeekPosition = -1L;
    // When set, shown as a negative time instead of the playback position
    public long gapStartTime = -1L;
    public boolean isGapless = false;
    public int  displayAutoOffMode = 0;
    public TextureView visualizerView = null;
    public VisualizerRenderer visualizer = null;
    public boolean isVisualizerReady = false;

    /**
     * Redraws elapsed, remaining and progress and returns the delay in ms before it should be
     * called again. Any failure, or no service, falls back to 500 ms.
     */
    public final long refreshProgress() {
    	if (playbackService == null) return 500L;
    	try {
    		long currentPos;

    		// While a gap is pending, its start is shown as a negative elapsed time and the bars
    		// stay at zero. durationMs is reset so the first normal tick afterwards reloads the
    		// duration.
    		if (gapStartTime >= 0L) {
    			currentPos = gapStartTime;
    			currentTimeView.setText(Time2.format((int) currentPos * -1, false));

    			durationMs = 0L;

    			remainingTimeView.setText(Time2.format(0L, false));
    			if (progressBar2 != null) {
    				progressBar2.setProgress(0);
    			}
    			if (progressSlider != null) {
    				progressSlider.setValue(0.0F);
    			}
    			if (hideProgress == false) {
    				if (isGapless)
    					currentTimeView.setVisibility(View.VISIBLE);
    				else {
    					// Blink the current time
    					if (playbackService.getPlaybackState() != 2) {
    						int visibility = currentTimeView.getVisibility();
    						currentTimeView.setVisibility((visibility == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
    					}
    				}
    			}
    			return 500L;

    		} else {

    			// Duration is fetched only while it is zero, so the gap branch and updateTrackInfo
    			// decide when it is refreshed.
    			if (durationMs == 0L) {			
    				durationMs = playbackService.getDuration();
    			}
    			// During a held scan the target position is shown rather than the service
    			// position, so the display does not jump back between seeks.
    			if (this.pendingSeekPosition >= 0L) 
    				currentPos = pendingSeekPosition;
    			else
    				currentPos = playbackService.getPosition();    			

    			// Returns the delay until the next refresh so ticks land on whole-second changes
    			// of the clock; at position 12,340 ms the next call comes in 660 ms.
    			long nextuptime = 1000L - (currentPos % 1000L);
    			// A negative position or an unknown duration shows placeholders instead of
    			// dividing by zero.
    			if (currentPos >= 0L && durationMs > 0L) {
    				currentTimeView.setText(Time2.format((int) currentPos, false));
    				currentTimeView.setContentDescription(getString(R.string.jacc_currenttime_textview) + MediaActions.formatTimeDescription(this, (int) currentPos));
    				// Remaining time is shown as a negative value, for example 60,000 - 240,000 =
    				// -180,000 ms.
    				remainingTimeView.setText(Time2.format((int) (currentPos - durationMs), false));
    				remainingTimeView.setContentDescription(getString(R.string.jacc_remaining_textview) + MediaActions.formatTimeDescription(this, (int) (currentPos - durationMs)));

    				if (playbackService.isPlaying()) {

    					if (hideProgress == false) {
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
    				} else {

    					if (hideProgress == false) {
    						if (isGapless)
    							currentTimeView.setVisibility(View.VISIBLE);
    						else {
    							if (playbackService.getPlaybackState() != 2) {
    								int visibility = currentTimeView.getVisibility();
    								currentTimeView.setVisibility((visibility == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
    							}
    						}
    					}
    					// When paused, ticks come every 500 ms so the blinking elapsed time
    					// toggles twice a second.
    					nextuptime = 500L;
    				}
    				if (progressBar2 != null) {
    					// Progress is scaled to 0..1000 and capped, so a position past the
    					// reported duration still shows a full bar; 30,000 of 240,000 ms gives
    					// 125.
    					progressBar2.setProgress(Math.min((int)(1000L * currentPos / durationMs), 1000));
    				}
    				if (progressSlider != null) {
    					progressSlider.setValue(Math.min(progressSlider.getValueTo(), (int) (currentPos * 1000.0F / durationMs)));
    				}
    			} else {
    				currentTimeView.setText("--:--");
    				if (progressBar2 != null) {
    					progressBar2.setProgress(0);
    				}
    				if (progressSlider != null) {
    					progressSlider.setValue(0.0F);
    				}
    			}
    			return nextuptime;
    		}
    	} catch (Exception ex) {
    	}
    	return 500L;
    }

    /**
     * Fills titles, position text, network source icon, favourite state and, if requested, album
     * art from the service.
     */
    public final void updateTrackInfo(boolean loadAlbumArt, boolean allowNullArt) {
    	if (playbackService == null) return;
    	try {
    		String path = playbackService.getFilePath();

    		// With no path, the activity closes only if playback was never started here; otherwise
    		// the screen stays as it is.
    		if (path == null) {
    			if (playbackStarted == false) {
    				finish();
    				Logger.log("FILE: Finish (updateTrackInfo) - no music playing");
    			}
    			return;
    		}
    		changeSearchBoxVisibility(false);
    		String artistName = playbackService.getArtistName();
    		artistName = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
    		// Marquees are switched off while the text changes and re-enabled by the delayed task,
    		// which restarts the scroll from the beginning.
    		albumLabel.setSelected(false);	
    		albumLabel.setText(artistName);
    		String albumName = playbackService.getAlbumName();
    		albumName = TextHelper.repairEncodingOrDefaultTrimmed(albumName, getString(R.string.unknown_album_name), characterSet);
    		String albumNameExt = playbackService.getAlbumExtraInfo();
    		if (!TextUtils.isEmpty(albumNameExt)) {
    			albumName = albumName + " (" + albumNameExt + ")";
    		}
    		albumNameView.setSelected(false);
    		albumNameView.setText(albumName);
    		String trackName = playbackService.getTrackName();
    		trackName = TextHelper.fixMojibakeTrimmed(trackName, characterSet);
    		trackNameView.setSelected(false); 
    		trackNameView.setText(trackName);

    		if (extraInfoView != null) {
    			extraInfoView.setText(TextHelper.joinWithSlash(trackName, artistName));
    		}
    		// Start the marquee after a short delay
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				MediaPlaybackActivity.getAlbumView(MediaPlaybackActivity.this).setSelected(true);
    				MediaPlaybackActivity.getTitleView(MediaPlaybackActivity.this).setSelected(true);
    				MediaPlaybackActivity.getArtistView(MediaPlaybackActivity.this).setSelected(true);
    			}
    		}, 2000L);

    		boolean hideElapsedTime = prefs.getBoolean("playbackwindow_hide_curpos_FLAG", false);
    		if (hideElapsedTime == false) { 
    			String currentPos = playbackService.getQueuePositionText();
    			currentTimeText.setVisibility(View.VISIBLE);
    			currentTimeText.setText(currentPos);
    			String currentPosAccessibility = MediaActions.describeTrackNumber(this, currentPos);
    			currentTimeText.setContentDescription(currentPosAccessibility);
    		} else {
    			currentTimeText.setVisibility(View.GONE);
    			currentTimeText.setContentDescription(null);
    		}
    		
    		// Show the source icon for network files
    		if (coverImageView != null) {
    			boolean showCoverArt = false;

    			if (FileUtils.isNetworkPath(path) == true) {
    				showCoverArt = true;
    				FileUtils.UrlType urlType = FileUtils.getUrlType(path);
    				// From Lollipop setTint is available. Older versions mutate the drawable first
    				// so the colour filter does not alter the shared drawable state used
    				// elsewhere.
    				if (AppSettings.isLollipopOrLater() == true) {
    					Drawable drawable = null;
    					if (urlType == FileUtils.UrlType.URLTYPE_DBX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_dbx);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_MS) {
    						drawable = getResources().getDrawable(R.drawable.filetype_ms);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_BOX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_box);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_GD) {
    						drawable = getResources().getDrawable(R.drawable.filetype_gd);
    					} else if (urlType == FileUtils.UrlType.URLTYPE_PC) {
    						drawable = getResources().getDrawable(R.drawable.filetype_pc);
    					} 
    					else {
    						// Remote URLs of no listed service get the WebDAV icon if they match,
    						// or else a generic network icon.
    						boolean bDavUrl = FileUtils.isDavPath(path);
    						if (bDavUrl == true) {
    							drawable = getResources().getDrawable(R.drawable.filetype_dav);
    						}
    						else {
    							drawable = getResources().getDrawable(R.drawable.filetype_net);
    						}
    					}
    					if (drawable != null) {
    						drawable.setTint(ColorPalette.accentColor);
    						coverImageView.setImageDrawable(drawable);
    					}
    				}
    				else {
    					Drawable drawable = null;
    					if (urlType == FileUtils.UrlType.URLTYPE_DBX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_dbx).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_MS) {
    						drawable = getResources().getDrawable(R.drawable.filetype_ms).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_BOX) {
    						drawable = getResources().getDrawable(R.drawable.filetype_box).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_GD) {
    						drawable = getResources().getDrawable(R.drawable.filetype_gd).mutate();
    					} else if (urlType == FileUtils.UrlType.URLTYPE_PC) {
    						drawable = getResources().getDrawable(R.drawable.filetype_pc).mutate();
    					} else {
    						boolean bDavUrl = FileUtils.isDavPath(path);
    						if (bDavUrl == true) {
    							drawable = getResources().getDrawable(R.drawable.filetype_dav).mutate();
    						}
    						else {
    							drawable = getResources().getDrawable(R.drawable.filetype_net).mutate();
    						}
    					}
    					if (drawable != null) {
    						drawable.setColorFilter(ColorPalette.accentColor, PorterDuff.Mode.SRC_IN);
    						coverImageView.setImageDrawable(drawable);
    					}
    				}
    			}
    			else {
    				showCoverArt = false;
    			}
    			if (showCoverArt == true) {
    				coverImageView.setVisibility(View.VISIBLE);
    			}
    			else {
    				coverImageView.setVisibility(View.GONE);
    			}
    		}
    		
    		if (loadAlbumArt) {
    			Bitmap bm = MediaActions.getAlbumArt(ColorPalette.isDarkMode() ? 1 : 2);
    			if (bm != null) {
    				albumArtBitmap = bm;
    				// Only the newest album-art request is kept queued; arg1 carries allowNullArt
    				// to the handler.
    				Message msg = uiHandler.obtainMessage(2);
    				msg.arg1 = allowNullArt ? 1 : 0;
    				uiHandler.removeMessages(2);
    				uiHandler.sendMessage(msg);
    			}
    		}
    		favoriteButton.setSelected(JMediaContentProvider.isFavorite(this, MediaActions.getCurrentItem()));

    		// The duration is re-read last so refreshProgress uses the new track's length.
    		durationMs = playbackService.getDuration();
    	} catch (Exception ex) {
    		finish();
    		Logger.log("FILE: Finish (updateTrackInfo) - exception");
    	}
    }

    public final void showRepeatMode() {
    	if (playbackService == null) return;
    	try {
    		// The mode is cycled first and then read back, so the message names the new mode: 2
    		// all, 1 current, 3 stop, anything else off.
    		playbackService.cycleRepeatMode();
    		int repeatMode = playbackService.getRepeatMode();
    		if (repeatMode == 2) {
    			showMessage(R.string.repeat_all_notif);
    		}
    		else if (repeatMode == 1) {
    			 showMessage(R.string.repeat_current_notif);
    		}
    		else if (repeatMode == 3) {
    			showMessage(R.string.repeat_stop_notif);
    		}
    		else {
    			showMessage(R.string.repeat_off_notif);
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void registerReceivers() {
    	// The flag prevents registering the same receivers twice.
    	if (!receiversRegistered) {
    		IntentFilter f = new IntentFilter();
    		f.addAction("com.selneria.jetaudioplut.playstatechanged");
    		f.addAction("com.selneria.jetaudioplut.metachanged");
    		f.addAction("com.selneria.jetaudioplut.queuechanged");
    		f.addAction("com.selneria.jetaudioplut.repeatabchanged");
    		f.addAction("com.selneria.jetaudioplut.timerChanged");
  			Logger.registerReceiver(this, mStatusListener, f);
    		IntentFilter recv = new IntentFilter();
    		recv.addAction("android.media.VOLUME_CHANGED_ACTION");
    		registerReceiver(mVolumeReceiver, recv);
    		receiversRegistered = true;
    	}
    }

    /**
     * Same fields as updateTrackInfo but read through MediaActions. It does not close the activity
     * on failure and does not touch the source icon or favourite state.
     */
    public final void updateTrackInfoFromCache(boolean applyDirectly) {
    	try {			
    		if (MediaActions.service == null) return;

    		String artistName = MediaActions.getCurrentArtistName();
    		artistName = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
    		albumLabel.setText(artistName);
    		String albumName = MediaActions.getAlbumName();
    		albumName = TextHelper.repairEncodingOrDefaultTrimmed(albumName, getString(R.string.unknown_album_name), characterSet);
    		String albumNameExt = MediaActions.getAlbumExtraInfo();
    		if (!TextUtils.isEmpty(albumNameExt)) {
    			albumName = albumName + " (" + albumNameExt + ")";
    		}
    		
			albumNameView.setText(albumName);
			String trackName = MediaActions.getCurrentTitle();
    		trackName = TextHelper.fixMojibakeTrimmed(trackName, characterSet);
			trackNameView.setText(trackName);
			if (extraInfoView != null) {
				extraInfoView.setText(TextHelper.joinWithSlash(trackName, artistName));
			}
			String currentTxt = MediaActions.getPositionText();
			currentTimeText.setText(currentTxt);

			if (!isAlbumArtDisabled()) {
				Bitmap bm2 = MediaActions.getAlbumArt(ColorPalette.isDarkMode() ? 1 : 2);
				if (bm2 != null) {
					albumArtBitmap = bm2;
					// Applying directly only happens for albumArtMode -1, 0, 1 or 2; the other
					// path goes through updateAlbumArt.
					if (applyDirectly) {
						int mode = albumArtMode;
						if (mode == -1 || mode == 0 || mode == 2 || mode == 1) {
							applyAlbumArtBitmap(bm2);
						}
					} else {
						updateAlbumArt(true);
					}
				}
			}
    	} catch (Exception ex) {
    	}
    }

    @Override
    public void onMenuItemClicked(ItemMenu menu, int resId, int position, int event) {
    	// Only event 20 is handled; position 0 opens visualization settings and position 1 toggles
    	// the lyric view and refreshes the menu.
    	if (event == 20) {
    		if (position == 0) {
    			openVisualizationSettings();
    		} else if (position == 1) {
    			// Toggle lyrics on/off
    			if (!isLyricOn()) {
    				setVisualizationEnabled(true);
    			}
    			else  {
    				setVisualizationEnabled(false);
    			}
    			updateMenuItems(menu);
    		}
    	}
    }
    
    public final void detachLyricView() {
		// Expects visualizerView to be set; the whole parent layout is emptied and hidden, not
		// just this view.
		LinearLayout layout = (LinearLayout)visualizerView.getParent();
		if (layout != null) {
			layout.removeAllViews(); 
			layout.setVisibility(View.INVISIBLE);
		}
		if (visualizer != null) visualizer.release();
		visualizerView = null;
		visualizer = null;
		isVisualizerReady = false;
	}

	public final void loadLyricSetting() {
    	isLyricsShown = prefs.getBoolean("LyricViewOnOff", false);
    	updateLyricView();
    }
    
    public final void applyWindowFlag() {
    	int mode = this.displayAutoOffMode;
    	// Only modes 3 and 4 change the window; with the visualizer active both pass 1, otherwise
    	// mode 3 passes 0 and mode 4 passes its own value.
    	if (mode == 3) {
    		MediaActions.applyDisplayAutoOff(getWindow(), isVisualizerActive() ? 1 : 0);
    	} else if (mode == 4) {
    		MediaActions.applyDisplayAutoOff(getWindow(), isVisualizerActive() ? 1 : this.displayAutoOffMode);
    	}
    }
    
    public final void playNext() {
    	if (playbackService == null) return;

    	try {
    		// When the service needs it, the skip runs as a background task and the view state is
    		// updated in onFinished instead of here.
    		if (playbackService.needsBackgroundNext() == true)
    		{
    			BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {

    				@Override
    				public boolean doInBackground() {
    					return MediaPlaybackActivity.this.playbackService.next(false, true);
    				}

    				@Override
    				public void onPostExecute(boolean success) {
    					if (MediaPlaybackActivity.this.prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    						MediaPlaybackActivity.setRepeatFlags(MediaPlaybackActivity.this, false, false);
    						MediaPlaybackActivity.setAlbumArtMode(MediaPlaybackActivity.this, 1);
    					} else {
    						MediaPlaybackActivity.setRepeatFlags(MediaPlaybackActivity.this, true, false);
    						MediaPlaybackActivity.setPlaybackActiveState(MediaPlaybackActivity.this, true);
    					}
    					if (FeatureFlags.isDebug()) {
    						MediaPlaybackActivity.this.showMessage("This version is debug build");
    					}
    					MediaPlaybackActivity.setSpeedFlag(MediaPlaybackActivity.this, true);
    				}
    			});
    		}
    		else
    		{
    			playbackService.next(false, true);

    			// With animation on, only text is updated now and the art slides in direction 1;
    			// without it, art loads at once.
    			if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    				updateTrackInfo(false, false);
    				albumArtAnimDirection = 1;
    			}
    			else {
    				updateTrackInfo(true, false);
    				albumArtHidden = true;
    			}

    			if (FeatureFlags.isDebug()) {
    				showMessage("This version is debug build");
    			}
    			showControls(true);
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void updateControlLayout() {
    	isLayoutFixed = prefs.getBoolean("PodCastControlOnOff2", true);
    	control2LayoutOn = prefs.getBoolean("Control2LayoutOnOff", true);
    
    	// "PodCastControlOnOff2" shows or hides the container, and "Control2LayoutOnOff" the
    	// bottom panel. Layout mode 1 also re-pads both album art views.
    	if (isLayoutFixed == true) {
    		container.setVisibility(View.VISIBLE);
    	} else {
    		container.setVisibility(View.GONE);
    	}
    	
    	if (getLayoutMode() != 1) { 
    		if (control2LayoutOn == true) {
    			bottomPanel.setVisibility(View.VISIBLE);
    		} else {
				bottomPanel.setVisibility(View.GONE);
    		}
    	} else {
    		int[] pads = computeAlbumArtPadding();
        	albumArtView2.setPadding(pads[0], pads[1], pads[2], pads[3]);
    		albumArtBackView.setPadding(pads[0], pads[1], pads[2], pads[3]);
    		
    		if (control2LayoutOn == true) {
    			bottomPanel.setVisibility(View.VISIBLE);
    		} else {
    			bottomPanel.setVisibility(View.GONE);
    		}
    	}
    }
    
    public final boolean isCoverArtVisible() {
    	return false;
    }
    
    public final void togglePlayback()
    {
		try {
			if (playbackService != null) {
				// Starting playback from a stopped state may run in the background. Pausing, or a
				// service that does not need it, toggles directly.
				if (MediaActions.service.isPlaying() == false && MediaActions.service.needsBackgroundPlay()) {
	    			// Captured before the task runs; since this branch requires not playing, it is
	    			// false here.
	    			final boolean wasPlaying = MediaActions.service.isPlaying();

	    			BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {

	    				@Override
	    				public boolean doInBackground() {
	    					MediaActions.service.togglePause(false);
	    					return true;
	    				}

	    				@Override
	    				public void onPostExecute(boolean success) {
	    					if (wasPlaying) {
	    						MediaPlaybackActivity.setFavoriteState(MediaPlaybackActivity.this, false);
	    					}
	    					MediaPlaybackActivity.getCurrentPosition(MediaPlaybackActivity.this);
	    					if (FeatureFlags.isDebug()) {
	    						MediaPlaybackActivity.this.showMessage("This version is debug build");
	    					}
	    					MediaPlaybackActivity.setSpeedFlag(MediaPlaybackActivity.this, true);
	    				}
	    			});

	    		} else {
	    		int status = playbackService.togglePause(false);
	    		// 3: paused
	    		if (status == 3) {
	    			updateFavoriteButton(false); 
	    			Logger.log("GAD: FullScreen Ad: music pause");
	    			AppFlags.onMusicPaused(this, true);
	    		}
	    		refreshProgress();
	    		if (FeatureFlags.isDebug()) {
	    			showMessage("This version is debug build");
	    		}
	    		if (status != 3)
	    			showControls(true);
	    		}
			}
		}
		catch (Exception ex) {
		}
    }

    public final void scanBack(int repcnt, long delta) {
    	if (playbackService == null) return;
    	Logger.log("scan: back: " + repcnt + ", " + delta);
    	try {
    		int scanoffset = prefs.getInt("rew_time_value", 8);
    		// The stored value is in seconds and offset by 2, so the default of 8 scans 10,000 ms
    		// per step.
    		scanoffset = (scanoffset + 2) * 1000;

    		// A negative delta means a single tap, which seeks once and leaves pendingSeekPosition
    		// unchanged.
    		if (delta < 0L) { // single step
    			playbackService.seek(playbackService.getPosition() - scanoffset, false);
    			refreshProgress();
    		} else { 
    			if (repcnt >= 0) {
    				int curUp = repcnt;
    				long offset;
    				// Scan faster the longer the button is held
    				if (curUp < 6) {
    					offset = -scanoffset;
    				} else if (curUp < 18) {
    					offset = -scanoffset * 2;
    				} else {
    					offset = -scanoffset * 3;
    				}
    	
    				long newpos = playbackService.getPosition() + offset;

    				// Scanning back past the start moves to the previous track and seeks to the
    				// same offset from its end; from 4,000 ms with a 10,000 ms step that is the
    				// previous duration minus 10,000.
    				if (newpos < 0L) {
    					playbackService.previous(true, true);
    					newpos = playbackService.getDuration() + offset;
    				}

    				playbackService.seek(newpos, false);

    				pendingSeekPosition = newpos;
    				showTimeMessage(true, newpos);

    				refreshProgress();
    			} else {
    				pendingSeekPosition = -1L;
    				showTimeMessage(false, 0L);
    			}
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void skipTrack(boolean nexttrack)
    {
    	if (playbackService == null) return;
 
    	try {
    		// The background path updates the view only when previous() reports success.
    		if (playbackService.needsBackgroundPrevious() == true)
    		{
    			BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
   	    			@Override
    				public boolean doInBackground() {
    					return MediaPlaybackActivity.this.playbackService.previous(false, nexttrack);
    				}

    				@Override
    				public void onPostExecute(boolean success) {
    					if (success) {
    						if (MediaPlaybackActivity.this.prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    							MediaPlaybackActivity.setRepeatFlags(MediaPlaybackActivity.this, false, false);
    							MediaPlaybackActivity.setAlbumArtMode(MediaPlaybackActivity.this, -1);
    						}
    						else {
    							MediaPlaybackActivity.setRepeatFlags(MediaPlaybackActivity.this, true, false);
    							MediaPlaybackActivity.setPlaybackActiveState(MediaPlaybackActivity.this, true);
    						}
    						MediaPlaybackActivity.setSpeedFlag(MediaPlaybackActivity.this, true);
    					}
    				}
    			});
    		}
    		else if (playbackService.previous(false, nexttrack) == true)
    		{
    			if (prefs.getBoolean("playbackwindow_albumart_animation_FLAG", true)) {
    				updateTrackInfo(false, false);
    				// Direction -1 slides the art the opposite way from playNext.
    				albumArtAnimDirection = -1;
    			}
    			else {
    				updateTrackInfo(true, false);
    				albumArtHidden = true;
    			}
    			showControls(true);
    		}
    	} catch (Exception ex) {
    	}
    }

    public final void scanForward(int repcnt, long delta) {
    	if (playbackService == null) return;
    	Logger.log("scan: back: " + repcnt + ", " + delta);
    	try {
    		int scanoffset = prefs.getInt("ff_time_value", 8);
    		scanoffset = (scanoffset + 2) * 1000;
    		if (delta < 0L) { // single step
    			playbackService.seek(playbackService.getPosition() + scanoffset, false);
    			refreshProgress();
    		} else { 
    			if (repcnt >= 0) {
    				int curUp = repcnt;
    				// Scan faster the longer the button is held
    				if (curUp >= 6) {
    					if (curUp < 18) {
    						scanoffset *= 2;
    					} else {
    						scanoffset *= 3;
    					}
    				}
    				// Same repeat thresholds as scanBack, applied to the fast-forward step from
    				// "ff_time_value".
    				long offset = scanoffset;

    				long newpos = playbackService.getPosition() + offset;
    				// Reaching the end advances to the next track instead of seeking, and
    				// pendingSeekPosition is left unchanged here.
    				if (newpos >= playbackService.getDuration()) {
    					playbackService.next(true, true);
    				} else {
    					playbackService.seek(newpos, false);
    					pendingSeekPosition = newpos;
    					showTimeMessage(true, newpos);

    					refreshProgress();
    				}
    			} else {
    				pendingSeekPosition = -1L;
    				showTimeMessage(false, 0L);
    			}
    		}
    	} catch (Exception ex) {
    	}
    }
 
    public final void showSecondaryDialog() {
    	// Only the latest dialog is kept in pendingDialog2, and this activity receives its
    	// dismissal.
    	pendingDialog2 = new OptionsDialog(this, 1);
    	pendingDialog2.setOnDismissListener(this);
    	pendingDialog2.show();
    }

    public final void showMessage(String strText, int mode) {
    	MediaActions.showToast(this, strText, mode);
    }

    public final void showPrimaryDialog() {
    	pendingDialog2 = new OptionsDialog(this, 0);	
    	pendingDialog2.setOnDismissListener(this);
    	pendingDialog2.show();
    }
    
    public final void updateAbMarkers() {
    	if (playbackService == null) return;

    	try {
    		long positionA = playbackService.getAbRepeatStart();
    		long positionB = playbackService.getAbRepeatEnd();
    		int color = getResources().getColor(R.color.player_repeat_ab_color_selected);

    		TextView tvA = (TextView) findViewById(R.id.ABSelectA);
    		TextView tvB = (TextView) findViewById(R.id.ABSelectB);

    		// A position of zero or less counts as unset. Only A set highlights A; both set
    		// highlights both; any other case restores the default colour to both.
    		if (positionA > 0L && positionB <= 0L) {
    			if (tvA != null)
    				tvA.setTextColor(color);
    		} else if (positionA > 0L && positionB > 0L) {
    			if (tvA != null)
    				tvA.setTextColor(color);
    			if (tvB != null)
    				tvB.setTextColor(color);
    		} else {
    			if (tvA != null)
    				tvA.setTextColor(getResources().getColor(R.color.player_speed_text));
    			if (tvB != null)	
    				tvB.setTextColor(getResources().getColor(R.color.player_speed_text));
    		}

    	} catch (Exception ec) {
    		ec.printStackTrace();
    	}
    }
}
