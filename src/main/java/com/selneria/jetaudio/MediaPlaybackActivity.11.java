package com.selneria.jetaudio;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.selneria.jetaudio.ui_component.blurview.BlurView;
import unnamed.AppSettings;
import unnamed.BitmapColors;
import unnamed.ColorPalette;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.VisualizerPresets;
import unnamed.VisualizerRenderer;

public class MediaPlaybackActivity extends Activity_Base implements
		View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener,
		View.OnCreateContextMenuListener {

	public View centerPanel;
	public View bottomPanel;
	public View lyricsPanel;
	public BlurView topBlurView;
	public BlurView bottomBlurView;
	public ImageView albumArtView2;
	public ImageButton nextButton2;
	public View albumArtAnimView;
	public View bottomDivider;
	public View backgroundPanel;
	public SharedPreferences.Editor prefsEditor;
	public Animation fadeAnimation;
	public AudioManager audioManager;
	public View backgroundView2;
	public View infoPanel;
	public View controlsPanel;
	public int viewMode = 3;
	public int albumArtMode = 0;
	public Bitmap albumArtBitmap = null;
	public Bitmap backgroundBitmap = null;
	public int autoChangeMode = 0;
	public int displayAutoOffMode = 0;
	public TextureView visualizerView = null;
	public VisualizerRenderer visualizer = null;
	public boolean isVisualizerReady = false;

	/**
	 * Starts or stops the visualizer. isVisualizerReady holds the fullscreen flag of the container
	 * the TextureView was last added to. The view and renderer are reused across calls and rebuilt
	 * only when visualizerView is null.
	 */
	public final void updateVisualization(boolean isActive, int visualizationType, boolean fullscreen) {
		Logger.log("VIS: doVis: " + visualizationType);

		if (!FeatureFlags.isVisualizationSupported())
			return;

		// Any exception abandons the remaining steps silently, including applyWindowFlag.
		try
		{
			LinearLayout v = (LinearLayout) getVisualizationView(fullscreen);
			if (v == null)
				return;

			if (isActive) {
				// commit() writes synchronously, so the running flag is stored before the player
				// flag changes.
				prefsEditor.putBoolean("playbackwindow_visualization_running", true).commit();
		        JFilePlayer.visSetFlag(1);

				// An out-of-range type falls back to preset 0 rather than failing.
				if (visualizationType < 0 || visualizationType >= VisualizerPresets.getCount())
					visualizationType = 0;

				boolean createNew = false;

				// remove old view (change small <-> full screen)
				if (visualizerView != null) {
					// A mismatch means the view sits in the other container. It is detached there
					// and re-added to v below.
					if (isVisualizerReady != fullscreen) {
						LinearLayout vo = (LinearLayout) getVisualizationView(isVisualizerReady);
                        // If the old container cannot be found, createNew stays false and the view
                        // is not moved.
                        if (vo != null) {
                            vo.removeAllViews();
                            vo.setVisibility(View.INVISIBLE);
                            createNew = true;
                        }
					}
				}

				// if surface is destroyed, create new one; it is added below because createNew = true
				if (visualizerView == null) {
					visualizerView = new TextureView(this);
					visualizer = new VisualizerRenderer(this, 384, visualizationType);
					visualizer.setLatency(getOutputDeviceType(), MediaActions.getLatency(prefs, getVisualizationLatencyKey()));

					visualizerView.setSurfaceTextureListener(visualizer);
					// pass the view's size to the renderer on every layout change
					visualizerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// The handler state is looked up on each layout pass and may be null.
							// The texture argument is passed as null because only the size is
							// forwarded.
							if (getVisualizationHandlerState(MediaPlaybackActivity.this) != null)
								getVisualizationHandlerState(MediaPlaybackActivity.this).onSurfaceTextureSizeChanged(null, v.getWidth(), v.getHeight());
						}
					});

					createNew = true;
				}

				// create and add new surface view
				if (createNew) {
					// The view is attached before its layout params are set, and the container
					// becomes visible only after that.
					v.addView(visualizerView);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.MarginLayoutParams.MATCH_PARENT, LinearLayout.MarginLayoutParams.MATCH_PARENT);
					visualizerView.setLayoutParams(lp);
					v.setVisibility(View.VISIBLE);
					// Records which container now holds the view, for the move check on the next
					// call.
					isVisualizerReady = fullscreen;
				}
				else {
					// When the existing view is kept in place, the mini controller is left alone
					// even for a fullscreen request.
					fullscreen = false;
				}

				// Visualization Window 시작
				updateVisualizationWindow(visualizationType);

				// A non-numeric preference throws here, and the outer catch then skips hiding the
				// menu and applyWindowFlag.
				autoChangeMode = Integer.valueOf(prefs.getString("player_visualization_auto_change", "0"));
				tintVisualizationControls();
				changeVisualizationMode(0, false);

				Logger.log("VIS: doVis: AutoChange: " + autoChangeMode + ", AutoOff: " + displayAutoOffMode);

                // The menu hides after a delay of 30, or at once when hideMenuImmediately()
                // returns true.
                if (!PermissionUtils.hideMenuImmediately())
                    scheduleMenuHide(30);
                else
                    scheduleMenuHide(0);

				// process mini controller on / off
				if (fullscreen)
					setAllControlsVisible(false, false);
			} else {
				// Stopping keeps visualizerView and visualizer attached, so a later start reuses
				// them.
				prefsEditor.putBoolean("playbackwindow_visualization_running", false).commit();
		        JFilePlayer.visSetFlag(0);

		        detachLyricView();
		        scheduleMenuHide(0);
                setVisualizationTimer(0);

				// Stop auto off timer
				scheduleAutoHide(0);
			}

			// Runs after both start and stop, so window flags follow the new running state.
			applyWindowFlag();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Picks one of three looks from albumArtMode. Modes -1, 0, 1, 2 and 6 show the picture
	 * full-screen with optional animation. Mode 3 draws circular album art. Modes 4 and 5 draw a
	 * blurred background, and any other value draws nothing. Exceptions are printed and leave
	 * whatever was already applied in place.
	 */
	public final void applyBackground(Bitmap backgroundBitmap, boolean portion) {
		try {
			int BG_TEXT_COLOR = ColorPalette.getBackgroundColor();
			int orientation = getOrientation();
			boolean enableBlur = true;

			// A missing bitmap is treated like a partial one, so every branch below falls back to
			// fixed or default colors.
			if (backgroundBitmap == null)
				portion = true;

			View bgView = backgroundView2;
			View albumArtView = albumArtAnimView;

			// Returning here also leaves the blur views in their previous state.
			if (bgView == null || albumArtView == null)
				return;

			// Values outside -1, 0, 1, 2 and 6 land here, including unknown modes. Those match
			// neither 3, 4 nor 5 and only clear enableBlur.
			if (albumArtMode != -1 && albumArtMode != 0 && albumArtMode != 2
					&& albumArtMode != 1 && albumArtMode != 6) {
				int secondaryColor = 0xFF404040;
				if (albumArtMode == 3) {
					bgView.setBackgroundColor(0);
					// Yields 0 or 1, choosing per call between the dominant color and the first
					// two palette colors.
					int randomAlbumColor = (int) (Math.random() * 2.0);
					int paletteType;
					if (orientation == 2) {
						paletteType = 1;
					} else {
						paletteType = 2;
					}
					int primaryColor;
					int shadeMode;
					switch (ColorPalette.currentTheme) {
						case 1:
							primaryColor = 0xFF707070;
							secondaryColor = 0xFF707070;
							shadeMode = 0;
							break;
						case 2:
						case 3: {
							int mixedColor;
							if (albumArtBitmap != null && !portion) {
								if (randomAlbumColor == 0) {
									int dominantColor = ColorUtils2.adjustLightness(
											BitmapColors.getDominantColor(albumArtBitmap, 0.0F, paletteType), 0.2F);
									if (ColorPalette.currentTheme != 2) {
										secondaryColor = ColorUtils2.clampBrightness(dominantColor, 0.5F);
										mixedColor = ColorUtils2.shiftBrightness(secondaryColor, -0.2F);
									} else {
										secondaryColor = ColorUtils2.clampBrightness(dominantColor, 0.5F);
										mixedColor = secondaryColor;
									}
								} else {
									int[] albumArtColors = BitmapColors.getPaletteColors(albumArtBitmap);
									if (ColorPalette.currentTheme != 2) {
										secondaryColor = ColorUtils2.clampBrightness(albumArtColors[0], 0.5F);
										mixedColor = ColorUtils2.clampBrightness(albumArtColors[1], 0.3F);
									} else {
										secondaryColor = ColorUtils2.clampBrightness(albumArtColors[0], 0.5F);
										mixedColor = secondaryColor;
									}
								}
							} else {
								mixedColor = 0xFF404040;
							}
							// The first derived color becomes primary and the mixed one becomes
							// secondary.
							primaryColor = secondaryColor;
							if (ColorPalette.currentTheme == 3) {
								shadeMode = 3;
							} else {
								shadeMode = 0;
							}
							secondaryColor = mixedColor;
							break;
						}
						case 4:
							primaryColor = 0xFF000000;
							secondaryColor = 0xFF000000;
							shadeMode = 0;
							break;
						case 5:
							primaryColor = ColorPalette.accentColor;
							secondaryColor = primaryColor;
							shadeMode = 0;
							break;
						case 6:
							primaryColor = 0xFFF0F0F0;
							secondaryColor = 0xFFF0F0F0;
							shadeMode = 0;
							break;
						case 7:
						case 8: {
							if (albumArtBitmap != null && !portion) {
								int baseColor;
								int mixedColor;
								if (randomAlbumColor == 0) {
									int dominantColor = ColorUtils2.adjustBrightness(
											BitmapColors.getDominantColor(albumArtBitmap, 0.0F, paletteType), 0.9F);
									if (ColorPalette.currentTheme != 7) {
										baseColor = ColorUtils2.adjustBrightness(dominantColor, 0.9F);
										mixedColor = ColorUtils2.shiftBrightness(baseColor, -0.2F);
									} else {
										baseColor = ColorUtils2.adjustLightness(dominantColor, 0.9F);
										mixedColor = baseColor;
									}
								} else {
									int[] albumArtColors = BitmapColors.getPaletteColors(albumArtBitmap);
									if (ColorPalette.currentTheme != 7) {
										baseColor = ColorUtils2.adjustBrightness(albumArtColors[0], 0.9F);
										mixedColor = ColorUtils2.adjustBrightness(albumArtColors[1], 0.9F);
									} else {
										baseColor = ColorUtils2.adjustBrightness(albumArtColors[0], 0.9F);
										mixedColor = baseColor;
									}
								}
								primaryColor = ColorUtils2.adjustSaturation(baseColor, 0.2F);
								secondaryColor = ColorUtils2.adjustSaturation(mixedColor, 0.2F);
							} else {
								secondaryColor = 0xFFF0F0F0;
								primaryColor = 0xFFF0F0F0;
							}
							if (ColorPalette.currentTheme == 3) {
								shadeMode = 3;
								break;
							}
							shadeMode = 0;
							break;
						}
						// Unknown themes keep secondaryColor at its initial 0xFF404040.
						default:
							primaryColor = 0xFF404040;
							shadeMode = 0;
							break;
					}

					if (orientation == 1) {
						int infoPanelHeight;
						if (infoPanel != null) {
							infoPanelHeight = infoPanel.getHeight();
						} else {
							infoPanelHeight = 0;
						}
						// Example: a 200 px info panel under an overlaid 60 px status bar gives an
						// offset of 260.
						int topOffset = isStatusBarOverlaid() ? infoPanelHeight + statusBarHeight : infoPanelHeight;
						centerPanel.setBackgroundColor(ColorUtils2.withAlpha(primaryColor, 160));
						drawAlbumArtCircular(albumArtView, albumArtBitmap, portion, topOffset,
								primaryColor, secondaryColor, 0, shadeMode, ColorPalette.accentColor);
					} else {
						// Without a bitmap the width passed is 0.
						int albumArtWidth = albumArtBitmap != null ? albumArtView2.getWidth() : 0;
						drawAlbumArtCircular(albumArtView, albumArtBitmap, portion, 0,
								primaryColor, secondaryColor, albumArtWidth, shadeMode, ColorPalette.accentColor);
					}
					enableBlur = false;
				} else {
					float fullBlur = 1.0F;
					if (albumArtMode == 4) {
						bgView.setBackgroundColor(0);
						float blurAmount = lowPowerMode ? 0.0F : 1.0F;
						int[] paletteColors;
						if (albumArtBitmap != null && !portion) {
							int theme = ColorPalette.currentTheme;
							if (theme != 2 && theme != 3 && theme != 7 && theme != 8) {
								// paletteColors is null only when a bitmap is present and the
								// theme is not 2, 3, 7 or 8. Those four themes are the only switch
								// cases that index it.
								paletteColors = null;
							} else {
								paletteColors = BitmapColors.getPaletteColors(albumArtBitmap);
							}
						} else {
							// The fallback holds three entries so the random index 0..2 used by
							// themes 3 and 8 stays in range.
							paletteColors = new int[3];
							for (int i = 0; i < 3; i++) {
								paletteColors[i] = BG_TEXT_COLOR;
							}
						}
						bgView.setBackgroundColor(0);
						float dimLevel;
						if (orientation == 2) {
							dimLevel = 0.5F;
							// In orientation 2 this overrides the low-power value of 0, so
							// landscape always blurs at 0.6.
							blurAmount = 0.6F;
						} else {
							dimLevel = 1.0F;
						}
						int panelColor;
						switch (ColorPalette.currentTheme) {
							case 0:
								panelColor = ColorUtils2.withAlpha(0xFF404040, 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF404040);
								break;
							case 1:
								panelColor = ColorUtils2.withAlpha(0xFF808080, 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF707070);
								break;
							case 2:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.clampBrightness(
										ColorUtils2.adjustSaturation(paletteColors[0], 0.3F), 0.5F), 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF404040);
								break;
							case 3:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.clampBrightness(
										ColorUtils2.adjustSaturation(paletteColors[(int) (Math.random() * 3.0)], 0.3F), 0.5F), 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF404040);
								break;
							case 4:
								panelColor = ColorUtils2.withAlpha(0xFF000000, 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, 0xFF202020);
								break;
							// With no break, this falls through to default, so theme 5 leaves the
							// panels transparent after drawing.
							case 5:
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null, ColorPalette.accentColor);
							default:
								panelColor = 0;
								break;
							case 6:
								panelColor = ColorUtils2.withAlpha(0xFFF0F0F0, 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null,
										portion ? 0xFFF0F0F0 : 0xD0F0F0F0);
								break;
							case 7:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.adjustSaturation(
										ColorUtils2.adjustBrightness(paletteColors[0], 0.8F), 0.3F), 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null,
										portion ? 0xFFF0F0F0 : 0xD0F0F0F0);
								break;
							case 8:
								panelColor = ColorUtils2.withAlpha(ColorUtils2.adjustSaturation(
										ColorUtils2.adjustBrightness(paletteColors[(int) (Math.random() * 3.0)], 0.8F), 0.3F), 128);
								drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, 0, null,
										portion ? 0xFFF0F0F0 : 0xD0F0F0F0);
								break;
						}
						controlsPanel.setBackgroundColor(panelColor);
						if (orientation == 1) {
							if (lyricsPanel != null) {
								lyricsPanel.setBackgroundColor(panelColor);
							}
							bottomPanel.setBackgroundColor(panelColor);
							centerPanel.setBackgroundColor(panelColor);
							infoPanel.setBackgroundColor(panelColor);
							if (bottomDivider != null) {
								bottomDivider.setBackgroundColor(panelColor);
							}
							if (backgroundPanel != null) {
								backgroundPanel.setBackgroundColor(panelColor);
							}
						} else {
							centerPanel.setBackgroundColor(0);
							infoPanel.setBackgroundColor(0);
							if (backgroundPanel != null) {
								backgroundPanel.setBackgroundColor(panelColor);
							}
							enableBlur = false;
						}
					} else {
						float halfBlur = 0.5F;
						if (albumArtMode == 5) {
							if (lowPowerMode) {
								fullBlur = 0.0F;
							}
							int[] paletteColors;
							if (albumArtBitmap != null && !portion) {
								int theme = ColorPalette.currentTheme;
								if (theme != 2 && theme != 3 && theme != 7 && theme != 8) {
									paletteColors = null;
								} else {
									paletteColors = BitmapColors.getPaletteColors(albumArtBitmap);
								}
							} else {
								paletteColors = new int[3];
								for (int i = 0; i < 3; i++) {
									paletteColors[i] = BG_TEXT_COLOR;
								}
							}
							switch (ColorPalette.currentTheme) {
								case 0:
									bgView.setBackgroundColor(0xA0303030);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(0xA0303030, 255) : 0xA0303030);
									break;
								case 1:
									bgView.setBackgroundColor(0xA0707070);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(0xA0707070, 255) : 0xA0707070);
									break;
								case 2: {
									int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
											ColorUtils2.clampBrightness(paletteColors[0], 0.4F), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
									bgView.setBackgroundColor(overlayColor);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(overlayColor, 255) : overlayColor);
									break;
								}
								case 3:
									bgView.setBackgroundColor(0);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, paletteColors, 0x80010101);
									break;
								case 4:
									bgView.setBackgroundColor(0xA0000000);
									// Without a bitmap this paints solid black and skips drawing.
									if (backgroundBitmap == null) {
										albumArtView.setBackgroundColor(0xFF000000);
										break;
									}
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null, 0x010101);
									break;
								case 5:
									if (lowPowerMode) {
										halfBlur = 0.0F;
									}
									bgView.setBackgroundColor(0);
									if (backgroundBitmap == null) {
										albumArtView.setBackgroundColor(BG_TEXT_COLOR);
										break;
									}
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, halfBlur, 0.4F, 0, null, 0x010101);
									break;
								case 6:
									bgView.setBackgroundColor(0xA0F0F0F0);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(0xA0F0F0F0, 255) : 0xA0F0F0F0);
									break;
								case 7: {
									int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
											ColorUtils2.clampBrightness(paletteColors[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xa0000000;
									bgView.setBackgroundColor(overlayColor);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, null,
											portion ? ColorUtils2.withAlpha(overlayColor, 255) : overlayColor);
									break;
								}
								case 8:
									bgView.setBackgroundColor(0);
									drawBlurredBackground(albumArtView, backgroundBitmap, portion, fullBlur, 1.0F, 0, paletteColors,
											portion ? ColorUtils2.withAlpha(0x80F0F0F0, 255) : 0x80F0F0F0);
									break;
								default:
									break;
							}
						}
						enableBlur = false;
					}
				}
			} else {
				// A non-numeric preference makes Integer.valueOf throw, and the catch below then
				// skips the blur-view updates.
				int BG_ANIMATION_MODE = Integer.valueOf(prefs.getString(
						"playbackwindow_background_picture_display_mode", "2"));
				// Maps the stored setting to an animation mode: 1 gives 3, 2 gives 5, 3 gives 7,
				// and anything else gives 0. The default "2" therefore animates with mode 5.
				int animationMode = BG_ANIMATION_MODE == 1 ? 3 : BG_ANIMATION_MODE == 2 ? 5 : BG_ANIMATION_MODE == 3 ? 7 : 0;

				if (portion)
					animationMode = 0;

				int[] paletteColors;
				if (albumArtBitmap != null && !portion) {
					int theme = ColorPalette.currentTheme;
					if (theme != 2 && theme != 3 && theme != 7 && theme != 8) {
						paletteColors = null;
					} else {
						paletteColors = BitmapColors.getPaletteColors(albumArtBitmap);
					}
				} else {
					paletteColors = new int[3];
					for (int i = 0; i < 3; i++) {
						paletteColors[i] = BG_TEXT_COLOR;
					}
				}
				float dimLevel;
				// This reads the field, not the parameter, so the dimming follows the stored
				// background bitmap even when a different bitmap is passed in.
				if (this.backgroundBitmap != null) {
					dimLevel = albumArtMode == -1 ? 0.8F : 0.6F;
				} else {
					dimLevel = albumArtMode == -1 ? 0.5F : 0.3F;
				}
				float blurAmount;
				if (!AppSettings.isTabletLayout()) {
					blurAmount = 0.6F;
				} else {
					blurAmount = 0.5F;
				}
				// Example: a narrow layout with animation gets 0.6 + 0.3 = 0.9, and a wide one
				// gets 0.8. Low-power mode then resets either to 0.
				if (animationMode > 0) {
					blurAmount += 0.3F;
				}
				if (lowPowerMode) {
					blurAmount = 0.0F;
				}
				switch (ColorPalette.currentTheme) {
					case 0: {
						int overlayColor;
						if (portion) {
							overlayColor = 0xFF303030;
						} else {
							overlayColor = 0x80303030;
						}
						if (albumArtMode == -1) {
							overlayColor = 0x80303030;
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					}
					case 1: {
						int overlayColor;
						if (portion) {
							overlayColor = 0xFF909090;
						} else {
							overlayColor = 0xA0909090;
						}
						if (albumArtMode == -1) {
							overlayColor = 0xA0FFFFFF;
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					}
					case 2: {
						float brightness = albumArtMode == -1 ? 0.5F : 0.4F;
						int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
								ColorUtils2.clampBrightness(paletteColors[0], brightness), 0.2F), 0.6F) & 0xffffff | 0xa0000000;
						if (portion) {
							overlayColor = ColorUtils2.withAlpha(overlayColor, 255);
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					}
					case 3:
						bgView.setBackgroundColor(0);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, paletteColors, 0);
						break;
					case 4:
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(0x80000000, -64) : 0x80000000);
						if (backgroundBitmap == null) {
							albumArtView.setBackgroundColor(0xFF000000);
							break;
						}
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, dimLevel, animationMode, null, 0);
						break;
					case 5: {
						bgView.setBackgroundColor(0);
						float adjustedDim = dimLevel + 0.1F;
						if (backgroundBitmap == null) {
							albumArtView.setBackgroundColor(0xFF000000);
							break;
						}
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, adjustedDim, animationMode, null, 0);
						break;
					}
					case 6: {
						int overlayColor;
						if (albumArtMode == -1) {
							overlayColor = 0xD0F0F0F0;
						} else {
							overlayColor = 0xE0F0F0F0;
						}
						if (portion) {
							overlayColor = ColorUtils2.withAlpha(overlayColor, 255);
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, 1.0F, animationMode, null, 0);
						break;
					}
					case 7: {
						int mode = albumArtMode;
						int overlayColor = ColorUtils2.adjustSaturation(ColorUtils2.adjustLightness(
								ColorUtils2.clampBrightness(paletteColors[0], 0.9F), 0.9F), 0.05F) & 0xffffff | 0xe0000000;
						if (portion) {
							overlayColor = ColorUtils2.withAlpha(overlayColor, 255);
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, 1.0F, animationMode, null, 0);
						break;
					}
					case 8: {
						int overlayColor;
						if (portion) {
							overlayColor = 0xFFF0F0F0;
						} else {
							overlayColor = 0xA0F0F0F0;
						}
						bgView.setBackgroundColor(animationMode > 0 ? ColorUtils2.offsetAlpha(overlayColor, -64) : overlayColor);
						drawBlurredBackground(albumArtView, backgroundBitmap, portion, blurAmount, 1.0F, animationMode, paletteColors, 0);
						break;
					}
					default:
						break;
				}
				enableBlur = false;
			}

			// enableBlur stays true only for mode 4 in orientation 1, so that is the only path
			// that turns the blur views on.
			if (topBlurView != null) {
				topBlurView.setBlurEnabled(enableBlur);
			}

			if (bottomBlurView != null) {
				bottomBlurView.setBlurEnabled(enableBlur);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

} // end of Activity_Base
