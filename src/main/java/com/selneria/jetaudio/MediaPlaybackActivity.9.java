package com.selneria.jetaudio;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.ui_component.RepeatingImageButton;
import com.selneria.jetaudio.ui_component.blurview.BlurView;
import com.selneria.jetaudioplut.R;

import java.io.File;
import unnamed.DisplayUtils;
import unnamed.SizeFormatter;
import unnamed.SliderLabelFormatter;
import unnamed.AlbumArtLoader;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.BitmapCompressor;
import unnamed.WindowFlags;
import unnamed.FeatureFlags;

public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener
{
	public static int lastPlayerMode;
	// UI Elements
	public View albumArtAnimView;
	public View bottomPanel;
	public View centerPanel;
	public View controlsContainerView;
	public BlurView topBlurView;
	public ImageView coverImageView;
	public ImageView albumArtBackView;
	public RepeatingImageButton favPrevButton;
	public TextView currentTimeView;
	public RepeatingImageButton nextButton3;
	public TextView remainingTimeView;
	public RepeatingImageButton seekBackButton;
	public TextView albumLabel;
	public RepeatingImageButton seekForwardButton;
	public TextView albumNameView;
	public ImageButton playButton2;
	public TextView trackNameView;
	public ImageButton backToLibraryButton;
	public TextView extraInfoView;
	public ImageButton nextButton2;
	public TextView currentTimeText;
	public ImageButton sfxButton;
	public ImageView fileTypeIcon;
	public ImageButton favoriteButton;
	public boolean isActivityStopped;
	public ImageButton controlBarFlipper;
	public ImageButton preferenceButton;
	public ImageButton timerButton;
	public ImageButton lyricsButton;
	public ProgressBar progressBar2;
	public ImageButton abLoopButton;
	public Slider progressSlider;
	public ImageButton wifiButton;
	public View albumArtContainer;
	public ImageButton repeatButton;
	public View albumArtBackgroundView;
	public ImageButton shuffleButton;
	public View bottomDivider;
	public MediaActions.ServiceToken playbackBinding;
	public View lyricsPanel;
	public SharedPreferences.Editor prefsEditor;
	public ImageButton slowSpeedButton;
	public ImageButton fastSpeedButton;
	public AudioManager audioManager;
	public ImageButton muteButton;
	public ImageButton balanceResetButton;
	public TextView lyricTextView;
	public ImageButton muteButton2;
	public ScrollView lyricsScrollView;
	public ImageButton infoButton;
	public TextView infoTextView;
	public JViewFlipper viewFlipper;
	public SeekBar volumeSeekBar;
	public SeekBar panSeekBar;
	public SeekBar balanceSeekBar;
	public View audioPlayerView;
	public View backgroundView2;
	public View infoPanel;
	public View backgroundPanel;
	public boolean isLyricsShown = false;
	public boolean isLayoutFixed = false;
	public boolean isEqualizerShown = false;
	public boolean isInfoShown = false;
	public float trackNameTextSize = 0.0F;
	public float artistNameTextSize = 0.0F;
	public float albumNameTextSize = 0.0F;
	public float trackNumberTextSize = 0.0F;
	public int currentRotation = 0;
	// Config
	public int albumArtMode = 0;
	public Bitmap backgroundBitmap = null;
	public int backgroundMode = 0;
	// Seek buttons: step 10 seconds back / forward while held
	public RepeatingImageButton.RepeatListener rewindRepeatListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			// Seek buttons pass -1 as the count and a fixed -10000L, while the previous/next
			// listeners below pass the real repeat count and held duration.
			MediaPlaybackActivity.scanBackward(MediaPlaybackActivity.this, -1, -10000L);
		}
	};
	public RepeatingImageButton.RepeatListener fastForwardRepeatListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			MediaPlaybackActivity.scanForward(MediaPlaybackActivity.this, -1, -10000L);
		}
	};
	public RepeatingImageButton.RepeatListener prevTrackListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			MediaPlaybackActivity.scanBackward(MediaPlaybackActivity.this, repeatCount, duration);
		}
	};
	public RepeatingImageButton.RepeatListener nextTrackListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View view, long duration, int repeatCount) {
			MediaPlaybackActivity.scanForward(MediaPlaybackActivity.this, repeatCount, duration);
		}
	};
	public long pendingSeekTime = -1L;
	public boolean isGapless = false;
	public int lastAudioRoute = -1;
	public boolean visualizationEnabled = false;
	public boolean keepVisualizationState = false;
	public boolean fullscreenHideTag = true;
	public boolean fullscreenHideStatusBar = false;
	public int autoChangeMode = 0;

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// lastAudioRoute holds a view id here, compared against the player and lyric views to pick
		// how the tap position is offset.
		int viewType = lastAudioRoute;
		int x = (int)e.getX();
		int y = (int)e.getY();
		int w = coverImageView.getWidth();
		int h = coverImageView.getHeight();
		// Cover art frame
		if (w == 0 && getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			int lMode = albumArtMode;
			if (lMode == 6 || lMode == 4 || lMode == 5) {
				w = DisplayUtils.getScreenSize(this).x / 3;
			}
		}
		// Offset of the touched view
		int scrollY = 0;
		int viewY = 0;
		if (viewType == R.id.audio_player) {
			// scrollY receives the horizontal offset of the cover inside the player view, and
			// viewY the vertical one. If either location lookup throws, both stay 0 and the raw
			// tap position is used.
			try {
				int[] b1 = new int[]{0, 0};
				int[] b2 = new int[]{0, 0};
				audioPlayerView.getLocationOnScreen(b1);
				coverImageView.getLocationOnScreen(b2);
				scrollY = b2[0] - b1[0];
				viewY = b2[1] - b1[1];
			}catch (Exception ex){
			}
		}
		else if (viewType == R.id.lyricView) {
			// For the lyric view, the scroller's current scroll is subtracted, so y refers to the
			// visible area rather than the full lyric text.
			viewY = lyricsScrollView.getScrollY();
		}
		// Coordinates
		x = x - scrollY;
		y = y - viewY;

		// The band is capped at a quarter of the cover height. For example, 150dp at density 2
		// gives 300px, but h = 800 caps it at 200.
		int min_bound = DisplayUtils.dpToPx(this, 150);
		min_bound = Math.min(min_bound, h / 4);

		if (!canAutoHideControls()) {
			if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				// Tap zones are tested in this order because the middle band overlaps both halves.
				// With h = 800 and min_bound = 200, taps with 300 < y < 500 toggle lyrics, the
				// rest of the upper half (y < 400) toggles the second control layout, and y from
				// 400 to 800 toggles podcast controls.
				boolean b2 = (y > (h - min_bound) / 2) && (y < (min_bound + h) / 2);
				boolean b1 = (y >= 0) && (y < (h) / 2);
				if (b2) {
					toggleLyricView();
				} else if (b1) {
					toggleControl2Layout();
				} else if ((y >= h / 2) && (y <= h)) {
					togglePodcastControl();
				}
			} else {
				if (infoPanel != null) {
					int h2 = h;
					// In landscape, taps over the cover column toggle lyrics if they fall above (h
					// + min_bound) / 2, and podcast controls otherwise. Taps beside the cover
					// toggle the second control layout only down to the bottom of infoPanel.
					// Nothing happens in landscape while infoPanel is null.
					if (x >= 0 && x <= w) {
						boolean b1 = (y > 0) && (y < (h2 + min_bound * 1) / 2);
						if (b1) {
							toggleLyricView();
						} else {
							togglePodcastControl();
						}
					} else {
						int height = infoPanel.getBottom();
						boolean b2 = (y >= 0) && (y <= height);
						if (b2) {
							toggleControl2Layout();
						}
					}
				}
			}
		}

		if (canShowControls()) {
			// Toggle controls
			boolean autoHideControls = canAutoHideControls();
			// Re-read the raw y, because y was shifted by the view offset above and these tests
			// use the player view's own coordinates.
			y = (int)e.getY();

			// In portrait, only a tap in the top fifth of the player view, with auto-hide and the
			// fullscreen tag both active, goes to showControls. Every other tap restarts the
			// auto-hide timer and, when auto-hide is on, makes all controls visible again.
			if (getOrientation() == Configuration.ORIENTATION_PORTRAIT && y >= 0 && y < audioPlayerView.getHeight() / 5
					&& fullscreenHideTag && autoHideControls) {
				showControls(true);
			} else if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE && y >= 0 && y < (downX * 3)
					&& fullscreenHideTag && autoHideControls) {
				showControls(true);
			} else {
				resetAutoHide();
				if (autoHideControls) {
					setAllControlsVisible(true, true);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		Logger.log("MT: onSingleTapUp: " + e.getPointerCount());
		return false;
	}

	////////////////////////////////// Gesture Detection /////////////////////////////////////
	@Override
	public void onStart() {
		super.onStart();

		Logger.log("MAIN : onStart\n");

		isActivityStopped = false;
		// Bind to Service
		this.playbackBinding = MediaActions.bindToService(this, this.serviceConnection);

		registerReceivers();

		try {
			if (FeatureFlags.isVisualizationSupported() && visualizationEnabled) {
				setVisualizationEnabled(visualizationEnabled);
			}
		} catch (Exception ex) {
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Auto-hide is held off while a bar is being dragged. The flags mark that the volume or
		// balance bar is under the user's finger until onStopTrackingTouch clears them.
		postponeAutoHide(1000);

		switch (seekBar.getId()) {
			case R.id.volume_seekbar2: {
				isInfoShown = true;
				break;
			}
			case R.id.volume_seekbar: {
				isEqualizerShown = true;
				break;
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		Logger.log("MAIN : onStop\n");
		isActivityStopped = true;

		try {
			// Receivers
			this.unregisterReceivers();
			// Unbind from Media Service
			MediaActions.unbindFromService(this.playbackBinding);
			// The binding and service references are cleared after unbinding, so nothing uses the
			// released service until onStart binds again.
			this.playbackBinding = null;
			this.playbackService = null;
		} catch (Exception ex) {
		}

		if (FeatureFlags.isVisualizationSupported()) {
			updateVisualization(false, 0, keepVisualizationState);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		resetAutoHide();

		try {
			switch (seekBar.getId()) {
				case R.id.volume_seekbar2: {
					isInfoShown = false;
					updateProgress(false);
					showVolumeMessage(true, -1);
					break;
				}
				case R.id.volume_seekbar: {
					isEqualizerShown = false;
					updateProgress(false);
					showVolumeMessage(true, -1);
					break;
				}
				case R.id.pan_seekbar: {
					// The pan bar runs 0..200 with 100 as centre, so 100 is subtracted to get
					// -100..100. For example, progress 150 gives +50. The value is committed
					// before it is applied.
					prefsEditor.putInt(MediaActions.getPanPreferenceKey(this), seekBar.getProgress());
					prefsEditor.commit();

					setAudioOption("pan", seekBar.getProgress() - 100);
					showBalanceMessage(true, seekBar.getProgress() - 100);
					break;
				}
			}

		} catch (Exception ex) {
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && canAutoHideControls() && fullscreenHideTag && fullscreenHideStatusBar) {
			// The system UI flag is applied 50ms after focus returns, and only when auto-hide, the
			// fullscreen tag and status-bar hiding are all enabled. Any failure is ignored.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						MediaPlaybackActivity.this.setSystemUiFlag(true, 4);
					} catch (Exception ex) {
					}
				}
			}, 50L);
		}
	}

	public final void cycleVisualizationAutoChange(boolean announce) {
		try {
			// The mode cycles through 0..4 and wraps from 4 back to 0. It is stored as a string
			// under the preference key.
			int mode = this.autoChangeMode = (this.autoChangeMode + 1) % 5;
			this.prefsEditor.putString("player_visualization_auto_change", Integer.toString(mode));

			// Configure Visualization
			tintVisualizationControls();
			changeVisualizationMode(0, false);

			if (announce) {
				String s = getString(R.string.visualization_auto_change_title) + ": ";
				switch (autoChangeMode) {
					case 1: {
						s += getString(R.string.visualization_auto_change_mode_entry_1);
						break;
					}
					// Modes 2, 3 and 4 share one format string with intervals of 15, 30 and 60.
					// Keep these values in step with whatever reads the stored mode.
					case 2: {
						s += String.format(getString(R.string.visualization_auto_change_mode_entry_2), Integer.valueOf(15));
						break;
					}
					case 3: {
						s += String.format(getString(R.string.visualization_auto_change_mode_entry_2), Integer.valueOf(30));
						break;
					}
					case 4: {
						s += String.format(getString(R.string.visualization_auto_change_mode_entry_2), Integer.valueOf(60));
						break;
					}
					case 0:
					default: { //static
						// Mode 0 and any unexpected value reuse the first entry of the long-press
						// options array as their label.
						s += getResources().getStringArray(R.array.longpress_action_mode_options_entries)[0];
						break;
					}
				}
				showMessage(s);
			}

		} catch (Exception ex) {
		}
	}

	public final void scheduleDelayedUpdate(long delay) {
		// Updates are skipped entirely while stopped or gapless, so no message 1 is queued during
		// those states.
		if (MediaPlaybackActivity.this.isActivityStopped || MediaPlaybackActivity.this.isGapless) {
			return;
		}

		// The new message is obtained before removeMessages and is not yet queued, so it survives.
		// Clearing first keeps at most one pending message 1, and repeated calls push the update
		// later instead of stacking.
		Message message = MediaPlaybackActivity.this.uiHandler.obtainMessage(1);
		MediaPlaybackActivity.this.uiHandler.removeMessages(1);
		MediaPlaybackActivity.this.uiHandler.sendMessageDelayed(message, delay);
	}

	public final void refreshPlaybackControls(boolean forceRefresh)
	{
		boolean isFavorite = false;
			try {
				// The favorite lookup runs only when currentRotation is positive. A failed lookup
				// leaves isFavorite false, and the buttons are still updated.
				if (this.currentRotation > 0) {
					isFavorite = JMediaContentProvider.isFavorite(getBaseContext(), MediaActions.getCurrentItem());
				}
			} catch (Exception ex) {
			}

		this.updateFavPrevButton(this.currentRotation, isFavorite);
		this.refreshFavoriteState();
		// Shuffle and repeat buttons are refreshed only on a forced refresh. The previous/favorite
		// button and favorite state are refreshed on every call.
		if (forceRefresh) {
			this.updateShuffleButton(this.currentRotation, isFavorite);
			this.updateRepeatButton(this.currentRotation, isFavorite);
		}
	}

	public final void updateControlVisibility2() {
		if (FeatureFlags.isBillingSupported()) {
			this.setShowMessages(false);
			this.setRestoring(false);
			this.initGoogleBilling();
		}
	}

	public final void loadBackgroundPicture() {
		// Only background modes 2 and 3 use a picture, and only when the stored path names an
		// existing file.
		if (this.backgroundMode == 2
				|| this.backgroundMode == 3) {
			try {
				String path = this.prefs.getString("playbackwindow_background_picture_path", "");
				Uri uri = Uri.parse(this.prefs.getString("playbackwindow_background_picture_uri", ""));
				if (new File(path).isFile()) {
					// Sources are tried in order (file path, then URI, then the copy saved in
					// preferences), and the first non-null bitmap wins. A bitmap that is already
					// loaded is kept and never reloaded here.
					if (this.backgroundBitmap == null) {
						this.backgroundBitmap = BitmapCompressor.decodeFile(path, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 1);
					}
					if (this.backgroundBitmap == null) {
						this.backgroundBitmap = BitmapCompressor.decodeUri(this, uri, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 1);
					}
					if (this.backgroundBitmap == null) {
						this.backgroundBitmap = BitmapCompressor.loadFromPrefs(this, "playbackwindow_background_picture");
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	public final void adjustLayoutForOrientation() {
		// Save text size
		if (this.trackNameTextSize == 0) {
			this.trackNameTextSize = this.trackNameView.getTextSize();
			this.artistNameTextSize = this.albumLabel.getTextSize();
			this.albumNameTextSize = this.albumNameView.getTextSize();
			this.trackNumberTextSize = this.currentTimeText.getTextSize();
		}

		float ratio = 0.8f;
		float specialRatio = 1.3f;

		try {
			// 2 equals Configuration.ORIENTATION_LANDSCAPE, so portrait leaves weights and text
			// sizes untouched.
			if (this.getOrientation() == 2) {
				View view = this.findViewById(R.id.layout_albumart_area);
				if (view != null) {
					LinearLayout.LayoutParams layoutparams =
							(LinearLayout.LayoutParams) view
									.getLayoutParams();
					// With zero weight, the album art area no longer takes extra space and the
					// text is enlarged. This applies only in modes 6, 4 and 5 while the layout is
					// not fixed and neither visualization nor lyrics are showing.
					if ((this.albumArtMode == 6
							|| this.albumArtMode == 4
							|| this.albumArtMode == 5)
							&& !this.isLayoutFixed
							&& !this.visualizationEnabled
							&& !this.isLyricsShown) {
						layoutparams.weight = 0;
						view.setLayoutParams(layoutparams);
						this.trackNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNameTextSize * specialRatio);
						this.albumLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.artistNameTextSize * specialRatio);
						this.albumNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.albumNameTextSize * specialRatio);
						this.currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNumberTextSize * 1.2f);
					} else {
						// Every other case restores the 0.8 weight and the captured original
						// sizes, which undoes the enlargement above.
						layoutparams.weight = ratio;
						view.setLayoutParams(layoutparams);
						this.trackNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNameTextSize);
						this.albumLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.artistNameTextSize);
						this.albumNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.albumNameTextSize);
						this.currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX
								, this.trackNumberTextSize);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void initViews2() {
		try {
			setContentView(R.layout.audio_player);

			this.currentTimeView = (TextView) this.findViewById(R.id.currenttime);
			this.remainingTimeView = (TextView) this.findViewById(R.id.totaltime);
			this.progressBar2 = (ProgressBar) this.findViewById(R.id.progress);
			this.progressSlider = (Slider) this.findViewById(R.id.slider);
			this.coverImageView = (ImageView) this.findViewById(R.id.albumart);
			this.albumArtBackView = (ImageView) this.findViewById(R.id.albumart_temp);

			this.albumArtContainer = this.findViewById(R.id.albumart_background);
			this.albumArtBackgroundView = this.findViewById(R.id.albumart_background_temp);
			this.clearAlbumArt();

			coverImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handleTouch(MediaPlaybackActivity.this, v, event);
					// Returning true consumes every touch once handleTouch has seen it, so the
					// view's own touch handling does not run.
					return true;
				}
			});

			this.albumLabel = (TextView) this.findViewById(R.id.artistname);
			this.albumNameView = (TextView) this.findViewById(R.id.albumname);
			this.trackNameView = (TextView) this.findViewById(R.id.trackname);
			this.extraInfoView = (TextView) this.findViewById(R.id.trackname_vis);
			this.currentTimeText = (TextView) this.findViewById(R.id.currentnumber);
			this.fileTypeIcon = (ImageView) this.findViewById(R.id.filetype_icon);
			this.trackNameView.setSelected(true);

			this.favPrevButton = (RepeatingImageButton) findViewById(R.id.prev);
			this.favPrevButton.setOnClickListener(MediaPlaybackActivity.this);
			// The repeat listeners fire at 500ms intervals while the button is held. A short press
			// still goes through onClick.
			this.favPrevButton.setRepeatListener(this.prevTrackListener, 500L);

			this.nextButton3 = (RepeatingImageButton) findViewById(R.id.next);
			this.nextButton3.setOnClickListener(MediaPlaybackActivity.this);
			this.nextButton3.setRepeatListener(this.nextTrackListener, 500L);

			this.playButton2 = (ImageButton) findViewById(R.id.pause);
			this.playButton2.requestFocus();
			this.playButton2.setOnClickListener(MediaPlaybackActivity.this);
			this.playButton2.setOnLongClickListener(MediaPlaybackActivity.this);

			this.seekBackButton = (RepeatingImageButton) findViewById(R.id.prev2);
			this.seekBackButton.setRepeatListener(this.rewindRepeatListener, 500L);
			this.seekBackButton.setOnClickListener(MediaPlaybackActivity.this);

			this.seekForwardButton = (RepeatingImageButton) findViewById(R.id.next2);
			this.seekForwardButton.setRepeatListener(this.fastForwardRepeatListener, 500L);
			this.seekForwardButton.setOnClickListener(MediaPlaybackActivity.this);

			this.backToLibraryButton = (ImageButton) findViewById(R.id.idbtngotolibrary);
			this.backToLibraryButton.setOnClickListener(MediaPlaybackActivity.this);

			this.nextButton2 = (ImageButton) findViewById(R.id.listmenu);
			this.nextButton2.setOnClickListener(MediaPlaybackActivity.this);

			this.sfxButton = (ImageButton) findViewById(R.id.tb_sfx);
			this.sfxButton.setOnClickListener(MediaPlaybackActivity.this);

			this.abLoopButton = (ImageButton) findViewById(R.id.tb_addto);
			this.abLoopButton.setOnClickListener(MediaPlaybackActivity.this);

			this.favoriteButton = (ImageButton) findViewById(R.id.tb_eq);
			this.favoriteButton.setOnClickListener(MediaPlaybackActivity.this);

			this.controlBarFlipper = (ImageButton) findViewById(R.id.tb_vflipper);
			this.controlBarFlipper.setOnClickListener(MediaPlaybackActivity.this);

			this.preferenceButton = (ImageButton) findViewById(R.id.tb_preference);
			this.preferenceButton.setOnClickListener(MediaPlaybackActivity.this);

			this.timerButton = (ImageButton) findViewById(R.id.tb_timer);
			this.timerButton.setOnClickListener(MediaPlaybackActivity.this);

			this.wifiButton = (ImageButton) this.findViewById(R.id.tb_wifi);
			this.wifiButton.setOnClickListener(MediaPlaybackActivity.this);

			this.lyricsButton = (ImageButton) findViewById(R.id.tb_lyrics);
			this.lyricsButton.setOnClickListener(MediaPlaybackActivity.this);

			this.lyricTextView = (TextView) this.findViewById(R.id.lyricView);
			this.lyricTextView.setOnClickListener(MediaPlaybackActivity.this);
			this.lyricTextView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handleTouch(MediaPlaybackActivity.this, v, event);
					return true;
				}
			});

			this.lyricsScrollView = (ScrollView) this.findViewById(R.id.lyric_scroller);

			this.infoButton = (ImageButton) findViewById(R.id.lyric_search);
			this.infoButton.setOnClickListener(MediaPlaybackActivity.this);

			this.infoTextView = (TextView) this.findViewById(R.id.seek_time);

			if (FeatureFlags.isLyricsEnabled() || !FeatureFlags.isLyricsSupported(this)) {
				this.findViewById(R.id.tb_lyrics_layout).setVisibility(View.GONE);
			}

			if (FeatureFlags.isWifiButtonEnabled()) {
				this.findViewById(R.id.tb_wifi_layout).setVisibility(View.VISIBLE);
			}

			this.shuffleButton = ((ImageButton) findViewById(R.id.shuffle));
			this.shuffleButton.setOnClickListener(MediaPlaybackActivity.this);
			this.repeatButton = ((ImageButton) findViewById(R.id.repeat));
			this.repeatButton.setOnClickListener(MediaPlaybackActivity.this);

			if (this.progressBar2 != null) {
				if (this.progressBar2 instanceof SeekBar) {
					 SeekBar seeker = (SeekBar) this.progressBar2;
					 seeker.setOnSeekBarChangeListener(MediaPlaybackActivity.this.seekBarChangeListener);
				}
				// Both progress controls work on a 0..1000 scale, so positions map to a fraction
				// of the track and not to milliseconds.
				this.progressBar2.setMax(1000);
			}

			if (this.progressSlider != null) {
				if (this.progressSlider != null) {
					this.progressSlider.setLabelFormatter(new SliderLabelFormatter() {
						@Override
						public String getFormattedValue(float f) {
							// The label ignores the slider value f and always shows the last seek
							// time.
							return SizeFormatter.formatDuration(MediaPlaybackActivity.getLastSeekTime(MediaPlaybackActivity.this), false);
						}
					});
				}
				this.progressSlider.i(MediaPlaybackActivity.this.sliderTouchListener);
				this.progressSlider.h(MediaPlaybackActivity.this.sliderChangeListener);
				this.progressSlider.setValueFrom(0);
				this.progressSlider.setValueTo(1000);
				this.progressSlider.setTrackHeight(DisplayUtils.dpToPx(this, 2));
				this.progressSlider.setTrackInactiveTintList(new ColorStateList(new int[][]{
					new int[]{}
				}, new int[]{
					0x80808080
				}));
				this.progressSlider.setTrackTintList(new ColorStateList(new int[][]{
					new int[]{}
				}, new int[]{
					0x80808080
				}));
			}

			this.audioPlayerView = this.findViewById(R.id.audio_player);
			this.backgroundView2 = this.findViewById(R.id.audio_player_background);

			this.audioPlayerView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handleTouch(MediaPlaybackActivity.this, v, event);
					return true;
				}
			});

			this.audioPlayerView
					.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {

							// This one-shot listener runs after the first layout pass, when view
							// sizes are known. It removes itself so that later layouts do not
							// repeat the system bar update.
							MediaPlaybackActivity.this.updateSystemBars(false);

							// Remove listener to prevent this event from firing again.
							MediaPlaybackActivity.getAudioPlayerView(MediaPlaybackActivity.this).getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							if (MediaPlaybackActivity.isVisualizationEnabledState(MediaPlaybackActivity.this)) {
								MediaPlaybackActivity.setSpeedState(MediaPlaybackActivity.this, false);
							}
						}
					});

			this.infoPanel = this.findViewById(R.id.layout_nowplaying);
			this.backgroundPanel = this.findViewById(R.id.control_layout);
			this.albumArtAnimView = this.findViewById(R.id.podcast_control_layout);
			this.bottomPanel = this.findViewById(R.id.audio_player_common_control2);
			this.centerPanel = this.findViewById(R.id.audio_player_progress_background);
			// Consume touches so they don't reach the player view behind
			this.centerPanel.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

			this.controlsContainerView = this.findViewById(R.id.volume_control_layout);
			if (this.controlsContainerView != null) {
				this.controlsContainerView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

			this.volumeSeekBar = (SeekBar) this.findViewById(R.id.volume_seekbar);
			// The volume and balance bars run 0..100. The balance bar may be absent from a layout,
			// which is why it is null-checked each time.
			this.volumeSeekBar.setMax(100);
			this.balanceSeekBar = (SeekBar) this.findViewById(R.id.volume_seekbar2);
			if (this.balanceSeekBar != null) {
				this.balanceSeekBar.setMax(100);
			}
			this.panSeekBar = (SeekBar) this.findViewById(R.id.pan_seekbar);
			this.panSeekBar.setMax(200);
			// A missing pan preference starts at 100, the centre. The progress is restored before
			// the listener is attached, so restoring it does not trigger a pan change.
			this.panSeekBar.setProgress(this.prefs.getInt(MediaActions.getPanPreferenceKey(this), 100));

			if (this.progressBar2 != null
					&& this.progressBar2 instanceof SeekBar) {
				SeekBar seeker = (SeekBar) this.progressBar2;
				// Setting the thumb offset to the left padding keeps the thumb inside the bar's
				// padded track at both ends.
				seeker.setThumbOffset(seeker.getPaddingLeft());
			}
			this.volumeSeekBar.setThumbOffset(this.volumeSeekBar.getPaddingLeft());
			if (this.balanceSeekBar != null) {
				this.balanceSeekBar.setThumbOffset(this.balanceSeekBar.getPaddingLeft());
			}
			this.panSeekBar.setThumbOffset(this.panSeekBar.getPaddingLeft());

			this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			this.muteButton = (ImageButton) this.findViewById(R.id.tb_mute);
			this.muteButton2 = (ImageButton) this.findViewById(R.id.tb_mute2);

			this.viewFlipper = (JViewFlipper) this.findViewById(R.id.volume_other_controls_flipper);
			this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_top));
			this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_down));

			this.muteButton.setOnClickListener(MediaPlaybackActivity.this);
			if (this.muteButton2 != null) {
				this.muteButton2.setOnClickListener(MediaPlaybackActivity.this);
			}
			this.volumeSeekBar.setOnSeekBarChangeListener(MediaPlaybackActivity.this);
			if (this.balanceSeekBar != null) {
				this.balanceSeekBar.setOnSeekBarChangeListener(MediaPlaybackActivity.this);
			}

			this.updateProgress(false);
			this.panSeekBar.setOnSeekBarChangeListener(this);

			// AB Loop
			this.findViewById(R.id.ABSelect).setOnClickListener(this);

			// Prev. Speed
			this.slowSpeedButton = (ImageButton) this.findViewById(R.id.slowSpeed);
			this.slowSpeedButton.setOnClickListener(this);
			this.slowSpeedButton.setOnLongClickListener(this);

			// Next Speed
			this.fastSpeedButton = (ImageButton) this.findViewById(R.id.fastSpeed);
			this.fastSpeedButton.setOnClickListener(this);
			this.fastSpeedButton.setOnLongClickListener(this);

			// Pan Reset
			this.balanceResetButton = (ImageButton) this.findViewById(R.id.tb_pan_reset);
			this.balanceResetButton.setOnClickListener(this);

			// Status bar / navigation bar backgrounds
			this.bottomDivider = this.findViewById(R.id.statusbar_background);
			this.lyricsPanel = this.findViewById(R.id.navbar_background);

			this.setupActionBar(false, -1);

			// Window / Display Options
			this.applyWindowSettings();

			// The extra window flag is applied only to tablet layouts shown in portrait.
			if (this.getOrientation() == Configuration.ORIENTATION_PORTRAIT && AppSettings.isTabletLayout()) {
				Window win = this.getWindow();
				WindowManager.LayoutParams winParams = win.getAttributes();
				WindowFlags.applyFlag(winParams, 1);
			}
		} catch (Exception ex) {
		}
	}

}
