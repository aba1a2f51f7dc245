package com.selneria.jetaudio;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudioplut.R;
import java.util.ArrayList;
import java.util.List;
import unnamed.TextHelper;
import unnamed.BitmapBackground;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.RoundedBitmapDrawable;
import unnamed.VisualizerRenderer;
import unnamed.AccentColors;
import unnamed.ColorPalette;

//
// player
//
public class MediaPlaybackActivity extends Activity_Base implements View.OnClickListener,
                                            View.OnLongClickListener,
                                            GestureDetector.OnGestureListener,
                                            GestureDetector.OnDoubleTapListener,                                        
                                            DialogInterface.OnDismissListener,                                                                       
                                            SeekBar.OnSeekBarChangeListener,
                                            View.OnCreateContextMenuListener
{
    public View audioPlayerView;
    public ImageView albumArtBackView;
    public ImageView albumArtView2;
    public TextView   trackNameView;
    public TextView   albumNameView;
    public TextView   albumLabel;
    public View       albumArtBackgroundView;
    public TextView   infoTextView;
    public SeekBar    panSeekBar;
    public ImageButton nextButton2;
    public ImageButton playButton2;
    public ImageButton shuffleButton;
    public ImageButton repeatButton;
    public ImageButton sfxButton;
    public ScrollView   lyricsScrollView;
    public SharedPreferences.Editor prefsEditor;
    public AudioManager  audioManager;
    public boolean albumArtHidden = false;
    public boolean playbackStarted = false;
    public long  durationMs;
    public boolean isPlaybackVisible=true;
    public Slider progressSlider;
    public int currentRotation = 0;
    public boolean slowSpeedActive = false;
    public boolean fastSpeedActive = false;
    public int albumArtAnimDirection = 0;
    public int albumArtMode = 0;
    public Bitmap albumArtBitmap = null;
    public Bitmap backgroundBitmap = null;
    public String currentArtKey = null;
    public int backgroundMode = 0; 
    public int currentSeekPosition = 0;
    public int dialogSelection = -1;
    public long gapStartTime = -1;
    public boolean isGapless = false;
    public int lastAudioRoute = -1;
    public boolean visualizationEnabled = false;
    public int visualizationMode = 0;
    public boolean isBluetoothOutput = false;
    public int autoChangeMode = 0;
    public VisualizerRenderer visualizer=null;
    
    //**************************************************************************************
    // show accent colors
    //**************************************************************************************
    private void showAccentColorDialog2()
    {                    
        // The chosen color is saved as each row is tapped, so the player previews it live. Cancel
        // restores the value that was stored when the dialog opened, and OK only closes the
        // dialog.
        final int default_selection=AccentColors.getSavedAccentIndex(MediaPlaybackActivity.this);
        dialogSelection = default_selection;           
        final CharSequence[] items=MediaActions.getAccentColorEntries(MediaPlaybackActivity.this, MediaActions.getAccentColorLabels(MediaPlaybackActivity.this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.browser_accent_color_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        // Nothing is written back unless a different row was tapped, which avoids
                        // a needless commit and change notification.
                        if (dialogSelection!=default_selection)
                        {
                            // The value is stored as a string, the same form the selection
                            // listener writes.
                            prefsEditor.putString("player_accent_color2", Integer.toString(default_selection)).commit(); 
                            AccentColors.applyPlayerAccentColor(-1);
                            MediaActions.logEventWithParams(MediaPlaybackActivity.this, "PlayerAccentColorChange", "mode", default_selection, null, 0);        
                        }
                   }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                    // Nothing to do here, because the selection listener has already committed the
                    // choice.
                    public void onClick(DialogInterface dialog, int which)
                    {                            
                    }
                })
                .setSingleChoiceItems(items, default_selection, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int item)
                    {                            
                        dialogSelection=item;
                        prefsEditor.putString("player_accent_color2", Integer.toString(item)).commit();              
                        AccentColors.applyPlayerAccentColor(-1);
                        MediaActions.logEventWithParams(MediaPlaybackActivity.this, "PlayerAccentColorChange", "mode", item, null, 0);
                    }
                });            
        AlertDialog alert = builder.create();                            
        alert.show();
    }
                        
    //**************************************************************************************
    // show favorites dialog
    //**************************************************************************************    
    private void showFavoritesDialog2()
    {                    
        // The row preselected on open and restored on cancel comes from currentRotation, not from
        // a stored preference.
        final int default_selection=currentRotation;
        dialogSelection = default_selection;           
        final String[] items=MediaActions.getFavoriteChoices(MediaPlaybackActivity.this,true,false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.show_favorites_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        // Only restore when the selection moved away from the starting row.
                        if (dialogSelection!=default_selection)
                        {
                            prefsEditor.putString("playbackwindow_show_favorites", Integer.toString(default_selection)).commit(); 		   		
                            MediaActions.logEvent(MediaPlaybackActivity.this, "playbackwindow_show_favorites");
                        }
                   }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which)
                   {                            
                   }
                })
                .setSingleChoiceItems(items, default_selection, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int item)
                    {                            
                        // The choice is committed right away, so Cancel must write
                        // default_selection back.
                        dialogSelection=item;
			   		    prefsEditor.putString("playbackwindow_show_favorites", Integer.toString(item)).commit();		   		  
                        MediaActions.logEvent(MediaPlaybackActivity.this, "playbackwindow_show_favorites");
                    }
                });            
        AlertDialog alert = builder.create();                            
        alert.show();        
    }
                                        
    //**************************************************************************************
    // show ui settings dialog
    //**************************************************************************************    
    private void showUiSettingsDialog()
    {                    
        // create ui settings lists
        List<CharSequence> items_list = new ArrayList<CharSequence>();
        items_list.add(getString(R.string.play_control_buttons));
        items_list.add(getString(R.string.jacc_progress_seekcontrol));
        items_list.add(getString(R.string.jacc_volcontrol_seekcontrol));

        // The checkbox and default arrays are sized from items_list, so a new row needs a matching
        // key and default below.
        final boolean[] checkedItems = new boolean[items_list.size()];
        final boolean[] default_settings = new boolean[items_list.size()];
            
        // arrays of preferences keys
        final int items_count=items_list.size(); 
        final String[] items_preference = new String[items_count];         
        // Keys line up with items_list by index, and index 0 is the first string added above.
        items_preference[0] = "playbackwindow_hide_controls_FLAG";
        default_settings[0] = false;
        items_preference[1] = "playbackwindow_hide_progress_FLAG";
        default_settings[1] = false;
        items_preference[2] = "playbackwindow_hide_volume_FLAG";  	            
        // The volume control is hidden unless the user turns it on, so its box starts unchecked.
        default_settings[2] = true;
                
        // init the check box states
        for (int i=0; i<items_count; i++)
        {
            // The preferences store "hide" flags and a checked box means "shown", so the stored
            // value is inverted.
            checkedItems[i] = !prefs.getBoolean(items_preference[i], default_settings[i]);
        }
                        
        // create dialog box
        CharSequence[] items=items_list.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.ui_settings_title)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() 
            {
               public void onClick(DialogInterface dialog, int which)
               {                              
               }
            })		       		       	    
            .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()                 
            {
               public void onClick(DialogInterface dialog, int which, boolean isChecked)
               {
                    // Bounds check so an index outside the key array never writes a preference.
                    if (which>=0 && which<items_preference.length)
                    {
                        // The inversion is reversed on write, so checking a box stores false and
                        // shows the control.
                        prefs.edit().putBoolean(items_preference[which], !isChecked).commit();     
                        MediaActions.logEvent(MediaPlaybackActivity.this, "HideControlsChange");            
                    }            
               }
            });
        AlertDialog alert = builder.create();                            
        alert.show();        
    }
    
    //**************************************************************************************
    // set visualization mode
    //**************************************************************************************          
    public final void setVisualizationEnabled(boolean enabled)
    {
        try
        {        
            // The field and the preference are set before any layout work, so they stay updated
            // even if a later call throws and is swallowed below.
            visualizationEnabled = enabled;
            prefsEditor.putBoolean("playbackwindow_visualization_flag", enabled).commit();             
            
            // Layout is rebuilt first and the renderer is updated last, with the new flag and the
            // current mode and output.
            updateVisualizationLayout();        
            adjustLayoutForOrientation();     
            updateVisualization(enabled,visualizationMode,isBluetoothOutput);
        } catch (Exception e) 
        {
            // Ignore errors
        }
    }       

    //**************************************************************************************
    // draw album art
    //**************************************************************************************        
    public final void drawAlbumArt(View aArtBackgroundView,Bitmap aAlbumArtBitmap,boolean aBlurEnabled,
                              float aBlurRadius,float aAlphaValue,int aReflectionSize,
                              int[] aGradientColor1,int aGradientColor2) 
    {
        String artKey=MediaActions.getCurrentTrackKey();      
        // The key is compared with the last one drawn. A first call, with currentArtKey null,
        // draws without counting as a change.
        boolean artChanged=currentArtKey!=null && !currentArtKey.equals(artKey);
        // currentArtKey is shared with drawAlbumArtCircular, so once either method draws for a
        // key, the other skips that same key until it changes. A null key never suppresses a
        // redraw.
        if (currentArtKey==null || artChanged)
        {
            currentArtKey=artKey;
        } else
        {
            return;
        }                         
      
        // The fade runs only when the art really changed, lifecycleState is 3 and no visualization
        // is showing. The first draw and all other cases set the background directly.
        if (AppSettings.isBlurSupported() && lifecycleState==3 && artChanged && !isVisualizationState())
        {
            BitmapBackground.applyBackgroundWithFade(this, aArtBackgroundView, aAlbumArtBitmap, aBlurEnabled, aReflectionSize, aBlurRadius, aAlphaValue, 0, aGradientColor1, aGradientColor2, ColorPalette.getBackgroundColor());            
        } else
        {
            BitmapBackground.applyBackground(this, aArtBackgroundView, aAlbumArtBitmap, aBlurEnabled, aReflectionSize, aBlurRadius, aAlphaValue, 0, aGradientColor1, aGradientColor2, ColorPalette.getBackgroundColor());
        }         
    }

    //**************************************************************************************
    // compute album art padding
    //**************************************************************************************
    public final int[] computeAlbumArtPadding() 
    {
        // These are pixel sizes from getDimensionPixelSize, despite the DP in the names.
        int paddingDP = getResources().getDimensionPixelSize(R.dimen.albumart_default_padding);
        int paddingDP_extra = getResources().getDimensionPixelSize(R.dimen.albumart_default_padding_extra);
        int paddingDP_vertical;
        
        // Mode 1 uses its own width and height padding. In landscape the height value is used on
        // all four sides.
        if (albumArtMode==1)
        {
            paddingDP=getResources().getDimensionPixelSize(R.dimen.albumart_circular_padding_w);
            paddingDP_vertical=getResources().getDimensionPixelSize(R.dimen.albumart_circular_padding_h);
            if (getOrientation() != Configuration.ORIENTATION_PORTRAIT)
            {
                paddingDP = paddingDP_vertical;
            }
        } else
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) 
        {
            // In portrait, mode 2 has no side padding, other modes use the extra padding, and top
            // and bottom are always 0.
            paddingDP = albumArtMode==2 ? 0 : paddingDP_extra;
            paddingDP_vertical = 0;
        } else 
        {
            // In landscape, modes other than 1 use the default padding on all sides.
            paddingDP_vertical = paddingDP;
        }      
        
        // The order is left, top, right, bottom, which is how applyAlbumArtBitmap unpacks it.
        return new int[]{paddingDP, paddingDP_vertical, paddingDP, paddingDP_vertical};              
    }     

    //**************************************************************************************
    // refresh album art
    //**************************************************************************************             
    public final void refreshAlbumArt()
    {
        // Mode 1 uses the album art with the blur setting, mode 2 uses the background picture
        // unblurred, and mode 3 chooses between them below.
        if (backgroundMode==1)
        {
            applyBackground(albumArtBitmap,MediaActions.isBlurEnabled());
        } else
        if (backgroundMode==2)
        {
            applyBackground(backgroundBitmap,false);
        } else
        if (backgroundMode==3)
        {                                
            // Mode 3 falls back to the background picture when blur is on or no album art is
            // loaded.
            if (MediaActions.isBlurEnabled() || albumArtBitmap==null)
            {
                applyBackground(backgroundBitmap,false);
            } else
            {
                applyBackground(albumArtBitmap,MediaActions.isBlurEnabled());
            }
        } else
        {
            // Any other mode, including 0, passes a null bitmap.
            applyBackground(null, true);    
        }              
    }
    
    //**************************************************************************************
    // get theme preferences
    //**************************************************************************************    
    public final String getThemePreferencesName()
    {
        // Portrait and landscape use separate keys, so the album art mode is stored per
        // orientation.
        String aPreferencesName = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? "player_theme_preferences3" : "player_theme_preferences3_land";              
        return aPreferencesName;                               
    }
        
    //**************************************************************************************
    // draw album art, skipped while the art key is unchanged
    //**************************************************************************************             
    public final void drawAlbumArtCircular(View aArtBackgroundView,Bitmap aAlbumArtBitmap,boolean aBlurEnabled,
                                       int aPaddingLeft,int aPaddingTop,int aPaddingRight,int aPaddingBottom,
                                       int aMarginLeft,int aMarginRight)
    {
        String artKey=MediaActions.getCurrentTrackKey();      
        boolean artChanged=currentArtKey!=null && !currentArtKey.equals(artKey);
        if (currentArtKey==null || artChanged)
        {
            currentArtKey=artKey;
        } else
        {
            return;
        }                               
        
        BitmapBackground.drawReflection(this, aArtBackgroundView, aAlbumArtBitmap, aBlurEnabled, aPaddingLeft, aPaddingTop, 
                                        aPaddingRight, aPaddingBottom, aMarginLeft, aMarginRight);                    
    }   
    
    //**************************************************************************************
    // get visualization latency key
    //**************************************************************************************             
    public final String getVisualizationLatencyKey()
    {
        // get latency to use for the visualizer. Each bluetooth device gets its own latency setting.
        // it is saved as a different preferences key.
        String prefsKey = "player_visualization_latency_default";                
        // Type 2 is the Bluetooth route as reported by getOutputDeviceType.
        if (getOutputDeviceType()==2)
        {
            prefsKey = "player_visualization_latency_bluetooth";                  
            
            // If the service call throws or returns an empty name, the shared Bluetooth key is
            // kept.
            try
            {
                // get latency key per device        
                String mDeviceName = playbackService.getConnectedDeviceName(); 
                if (!TextUtils.isEmpty(mDeviceName))
                {
                    // The name is turned into an identifier before it becomes part of a key. A
                    // device called "X" gives "player_visualization_latency_bluetooth_" plus the
                    // converted "X".
                    mDeviceName = TextHelper.toSafeIdentifier(mDeviceName);
                    prefsKey = "player_visualization_latency_bluetooth"+"_"+mDeviceName;                  
                } 
                
                // log
                Logger.log("VIS: latency: bluetooth key: "+prefsKey);
            } catch (Exception e) 
            {    
                // Ignore errors
            }            
        } else
        {
            // log
            String mText = "VIS: latency: default key: ";
            mText+=prefsKey;
            Logger.log(mText);            
        }
        
        return prefsKey;
    }

    //**************************************************************************************
    // apply album art bitmap
    //**************************************************************************************         
    public final void applyAlbumArtBitmap(Bitmap aAlbumArtBitmap)
    {
        int[] paddings = computeAlbumArtPadding();  
        int paddingDP_left = paddings[0];
        int paddingDP_top = paddings[1];
        int paddingDP_right = paddings[2];
        int paddingDP_bottom = paddings[3];
  
        // Apply padding from computed values
        albumArtView2.setPadding(paddingDP_left, paddingDP_top, paddingDP_right, paddingDP_bottom);
        // The back view gets the same padding so both images stay aligned.
        albumArtBackView.setPadding(paddingDP_left, paddingDP_top, paddingDP_right, paddingDP_bottom);
                        
        // With mode 1 and a null bitmap the last branch runs, so the view is cleared rather than
        // given an empty rounded drawable.
        if (albumArtMode==1 && aAlbumArtBitmap!=null)
        {
            albumArtView2.setImageDrawable(new RoundedBitmapDrawable(aAlbumArtBitmap));
        } else
        if (albumArtMode==2)
        {
            albumArtView2.setImageBitmap(aAlbumArtBitmap);               
        } else
        {
            albumArtView2.setImageBitmap(aAlbumArtBitmap);            
        }
    }
      
    //**************************************************************************************
    // returns output device type for the visualizer
    //**************************************************************************************                  
    public final int getOutputDeviceType()
    {
        // -1 means the route is unknown. This covers both a service answer of -1 and an exception.
        int mRouteType = -1;
        try
        {
            mRouteType = playbackService.getRouteType();
        } catch (Exception e) 
        {    
            // Ignore errors
        }        
        // With no route from the service, an active A2DP link counts as Bluetooth (2) and
        // everything else as 0, so this method never returns -1.
        if (mRouteType == -1)
        {
            if (((AudioManager)getSystemService(Context.AUDIO_SERVICE)).isBluetoothA2dpOn())
            {
                mRouteType = 2;
            }
            else
            {
                mRouteType = 0;   
            }
        }       
        
        return mRouteType;
    }
        
    //**************************************************************************************
    // clear album art
    //**************************************************************************************       
    public final void clearAlbumArt()
    {        
        // Both views get the same filter so the front and back images match.
        super.applyGrayscaleFilter(albumArtView2);
        super.applyGrayscaleFilter(albumArtBackView);
    }
    
    //**************************************************************************************
    // translate the touch position into the touched view's coordinates
    //**************************************************************************************        
    public final int[] getTouchOffset(MotionEvent aEvent)
    {
        // The offsets are subtracted from the raw touch point. A value of -1 marks an area this
        // method doesn't handle.
        int mTouchOffsetX=0;
        int mTouchOffsetY=0;
        int mX=(int) aEvent.getX();
        int mY=(int) aEvent.getY();
        // For the player area, the point is moved into album art coordinates. With art at screen x
        // 40 and the player at x 0, a touch at x 100 gives 60.
        if (lastAudioRoute==R.id.audio_player)
        {
           // offset of the album art view relative to the player view
           int[] viewLocation = new int[]{0,0};
           int[] artLocation = new int[]{0,0};
           audioPlayerView.getLocationOnScreen(viewLocation);           
           albumArtView2.getLocationOnScreen(artLocation);        
           
           // If the art sits left of or above the player view, an offset goes negative and the
           // method returns null.
           mTouchOffsetX=artLocation[0]-viewLocation[0];
           mTouchOffsetY=artLocation[1]-viewLocation[1];        
        } else                 
        if (lastAudioRoute==R.id.albumart)
        {                      
        } else                  
        if (lastAudioRoute==R.id.lyricView)
        {
           // For the lyrics area only the vertical scroll position is subtracted. X is used as is.
           mTouchOffsetY=lyricsScrollView.getScrollY();
        } else
        {
           mTouchOffsetX=-1;
           mTouchOffsetY=-1;
        }
        
        int[] mOffset=null;
        // Returns null when lastAudioRoute is none of the three handled areas.
        if (mTouchOffsetX>=0 && mTouchOffsetY>=0)
        {
           mOffset = new int[]{ mX-mTouchOffsetX , mY-mTouchOffsetY };
        }       
        return mOffset;
    }     
    
    //**************************************************************************************
    // get background picture from prefs
    //**************************************************************************************          
    public final void loadBackgroundPictureSetting()
    {
        // The setting is stored as a string and defaults to "1". A value that isn't numeric throws
        // NumberFormatException here.
        backgroundMode = Integer.valueOf(prefs.getString("playbackwindow_background_picture_preferences3", "1"));                       
    }
    
    //**************************************************************************************
    // get speed resource image
    //**************************************************************************************              
    public final int getSpeedIconResource(String aSpeedValue, boolean isSelected)
    {
        // Exactly 100 matches neither branch and returns -1, so callers must not treat the result
        // as a valid resource then.
        int   mResId=-1;
        
        // aSpeedValue must be a decimal integer string, or Integer.valueOf throws.
        if (Integer.valueOf(aSpeedValue)>100)
        {
            if (isSelected)
            {
                mResId = R.drawable.fastspeed_none_selected;
            } else
            {
                mResId = R.drawable.fastspeed_none_normal;
            }
        } else       
        if (Integer.valueOf(aSpeedValue)<100)
        {
            if (isSelected)
            {
                mResId = R.drawable.slowspeed_none_selected;
            } else
            {
                mResId = R.drawable.slowspeed_none_normal;
            }
        }
        
        return mResId;     
    }
         
    //**************************************************************************************
    // set volume percent
    //**************************************************************************************         
    public final int setVolumePercent(int aPercent,boolean aPositive)    
    {
      int mUpdatedVolume=0;
      try
      {    
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The percentage is scaled to the stream's step range and rounded. For 50% of a maximum of
        // 15, round(7.5) is 8.
        int mVolume=Math.round((float)aPercent/100f*maxVolume);
        // With aPositive false the current volume is written back unchanged. The returned
        // percentage still reflects the requested level. Flag 0 shows no system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, aPositive ? mVolume : (int)currentVolume, 0);
        // The value is turned back into a percentage from the rounded step, so it can differ from
        // aPercent. 8 of 15 gives 53.
        mUpdatedVolume=Math.round((float)mVolume/maxVolume*100f);
      } catch (Exception e) 
      {
        // Ignore errors
      }        
      // Returns 0 if any AudioManager call throws.
      return mUpdatedVolume;
    }

    //**************************************************************************************
    // get visualization view
    //**************************************************************************************        
    public final View getVisualizationView(boolean aIsFullscreen)
    {
       if (aIsFullscreen) return findViewById(R.id.visualization_fullscreen);
       return findViewById(R.id.visualization);        
    }
              
    //**************************************************************************************
    // reset speed
    //**************************************************************************************        
    public final void resetSpeed()
    {
        slowSpeedActive = false;
        fastSpeedActive = false;
        // "100" is the neutral speed, the one value getSpeedIconResource maps to no icon.
        prefsEditor.putString("speed_option", "100");
        // The value is committed before the buttons are refreshed so they read the reset speed.
        prefsEditor.commit();     
        showMessage("Speed", 100);
        updateSpeedButtons();
    }  
    
    //**************************************************************************************
    // get current volume in percent
    //**************************************************************************************        
    public final int getVolumePercent()
    {
        float mVolume=0;
        mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The result is rounded to a whole percent. A volume of 7 of 15 gives 47. Unlike
        // setVolumePercent, errors here are not caught.
        return Math.round((float)mVolume/(float)maxVolume*100f);                 
    }
        
    //**************************************************************************************
    // refresh favorite state from the service
    //**************************************************************************************         
    public final void refreshFavoriteState()
    {
        try
        {
            // The reference is copied to a local so one check covers the whole call.
            MediaPlaybackService mService = playbackService;
            if (mService==null) return;     
            updateFavoriteButton(mService.isFavorite());
        } catch (Exception e) 
        {    
            // Ignore errors
        }         
    }

    //**************************************************************************************
    // album art display options
    //**************************************************************************************        
    public final void showAlbumArtModeDialog()
    {                    
        final int default_selection=albumArtMode;
        dialogSelection = default_selection;           
        final String[] items=MediaActions.getAlbumArtModeChoices(this);           
        // The key is fixed when the dialog opens, so every write while it is open goes to that
        // orientation's preference.
        final String prefsKey=getThemePreferencesName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                
        builder.setTitle(R.string.albumart_display_options_summary)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        // The mode is written on each tap, so Cancel restores the starting mode
                        // only if it changed.
                        if (dialogSelection!=default_selection)
                        {
                            prefsEditor.putString(prefsKey, Integer.toString(default_selection)).commit(); 
                            MediaActions.logEventWithParams(MediaPlaybackActivity.this, "PlayerAlbumartModeChange", "mode", default_selection, null, 0);
                        }
                   }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which)
                    {                            
                    }
                })
                .setSingleChoiceItems(items, default_selection, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int item)
                    {                            
                        dialogSelection=item;
                        prefsEditor.putString(prefsKey, Integer.toString(item)).commit();              
                        MediaActions.logEventWithParams(MediaPlaybackActivity.this, "PlayerAlbumartModeChange", "mode", item, null, 0);
                    }
                });            
        AlertDialog alert = builder.create();                            
        alert.show();
    }
        
    //**************************************************************************************
    // update favorites
    //**************************************************************************************             
    public final void updateFavoriteButton(boolean aIsFavorite)
    {
        // With no service bound, the button keeps its current state.
        MediaPlaybackService mService = playbackService;
        if (mService==null) return;     
        
        try
        {
            // In playback state 4 the button is left untouched.
            if (mService.getPlaybackState()!=4)
            {            
                // The selected state is the inverse of aIsFavorite.
                if (aIsFavorite)
                {
                    playButton2.setSelected(false);
                } else
                {
                    playButton2.setSelected(true);                           
                }   
            }            
        } catch (Exception e) 
        {    
            // Ignore errors
        }        
    }      
}
