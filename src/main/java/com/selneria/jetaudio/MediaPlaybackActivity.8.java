package com.selneria.jetaudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudioplut.R;
import unnamed.AlbumArtCache;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;
import unnamed.PlaylistTask;
import unnamed.TextHelper;

public class MediaPlaybackActivity extends Activity_Base
implements View.OnClickListener,
                View.OnLongClickListener,
                GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
                DialogInterface.OnDismissListener,
                SeekBar.OnSeekBarChangeListener, View.OnCreateContextMenuListener
{
    
    
    public int lyricFontSizeDefault = 3;
    public String                  currentArtKey     = null;
    
    public SeekBar panSeekBar;
    public boolean isSeekTracking = false;
    
    public ImageButton nextButton2;
    
    /**albumArtView*/
	public ImageView albumArtView2;
	public int outMode = 0;

    public float lastVolumeX = 0;
    public float lastVolumeY = 0;
    /** オーディオマネージャ */
    public AudioManager audioManager;
    
 // フリック移動
    public static int MIN_FLING_DISTANCE_PX = 0;
    /**
     * A value of 0 means not yet measured. The value is worked out on the first fling.
     */
    public static int MIN_FLING_VELOCITY = 0;
    public View audioPlayerView;
    public TextureView visualizerView = null;
    public boolean isGapless = false;      
    /**
     * -1 means no seek target has been chosen yet in the current gesture.
     */
    public long gapStartTime = -1;
    public int displayAutoOffMode = 0;
    public long lastUpdateTime = 0;
    public long durationMs;
    public boolean isTrackChangePending = false;
    public ImageButton fastSpeedButton;
    public Animation fadeAnimation2;
    public boolean isActivityStopped = false;
    public SharedPreferences.Editor prefsEditor;

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Logger.log("MT: onDoubleTap: ");
        boolean handled = false;
        // When a visualizer can be shown, a double tap in a zone above 0 toggles it and skips the
        // scan and play actions below.
        if (FeatureFlags.isVisualizerAvailable() || (FeatureFlags.isVisualizerOptional() && PermissionUtils.hasAudioPermission())) {
        try{
            int zone=getTouchZone(e);
            if(zone>0){
                setVisualizationEnabled(!isVisualizerReady());
                handled = true;
            }
        }catch(Exception e2){}
        }
        if (!handled) {
            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the outer fifths scan and the middle toggles playback. For example,
                // at 1080 px wide, x below 216 scans back and x above 864 scans forward.
                int splitX = DisplayUtils.getScreenSize(this).x/5;
                int splitX2 = splitX*4;
                Logger.log("SCAN: " + splitX + ", " + splitX2 + ", " + e.getX());
                if (e.getX() < splitX) {
                    scanBack(-1 , -10000L);
                } else if (e.getX() > splitX2){
                    scanForward(-1 , -10000L);
                } else {
                    togglePlayback();
                }
            } else {
                togglePlayback();
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (playbackService == null){
            return false;
        }
        
        // A fling is ignored while a two-finger seek or volume gesture is running, so the two
        // never act at once.
        if(isGapless || isTrackChangePending){
            return false;
        }
        
        // A value of 0 means not yet measured. It is then worked out once and shared by every
        // instance through the static field. For example, 30 dp at density 3.0 is 90 px.
        if(MIN_FLING_DISTANCE_PX == 0){
            float scale = getResources().getDisplayMetrics().density;
            MIN_FLING_DISTANCE_PX = (int)(30 * scale);
        }
        
        if(MIN_FLING_VELOCITY == 0){
            final ViewConfiguration vc = ViewConfiguration.get(this);
            MIN_FLING_VELOCITY = vc.getScaledMinimumFlingVelocity();
        }
        
        float dX = e2.getX() - e1.getX();
        float dY = e2.getY() - e1.getY();
        float x = Math.abs(dX);
        float y = Math.abs(dY);

        // 絶対方向の動きか、左右逆方向の動きか
        boolean reversed = prefs.getBoolean("playbackwindow_reverse_direction_FLAG", false);
        // Only the sideways direction is flipped. Up and down keep their meaning.
        if (reversed) {
            dX = -dX;
        }

        boolean left=false;
        boolean right=false;
        boolean up=false;
        boolean down=false;
        try{
            // A fling counts as sideways only when its horizontal travel is at least as large as
            // its vertical travel, so a move can never be both sideways and up or down.
            if( x>=y && x>MIN_FLING_DISTANCE_PX && Math.abs(velocityX)>MIN_FLING_VELOCITY){
                left= (dX<0)?true:false;
                right = (dX>0)?true:false;
            }

            if(x<y && y>MIN_FLING_DISTANCE_PX && Math.abs(velocityY)>MIN_FLING_VELOCITY){
                up = (dY<0)?true:false;
                down = (dY>0)?true:false;
            }

            if(right || left){
                boolean touchOnImage=false;
                int[] touch1=getTouchOffset(e1);
                // Only the first touch point decides whether the second one is checked
                if(touch1!=null){
                    // In portrait only the top third of the album art takes visualizer gestures.
                    // For example, a 900 px tall view gives 300 px. In landscape the whole height
                    // does.
                    int touchablePlace=(int)(albumArtView2.getHeight()*1/3);

                    if(getOrientation()==Configuration.ORIENTATION_LANDSCAPE){
                        touchablePlace=(int)albumArtView2.getHeight();
                    }
                    if(touch1[0]>=0 && touch1[0]<albumArtView2.getWidth() &&
                       touch1[1]>=0 && touch1[1]<touchablePlace){
                        touchOnImage=true;
                    }
                    if(!touchOnImage){
                        int[] touch2=getTouchOffset(e2);
                        if(touch2!=null){
                            if(touch2[0]>=0 && touch2[0]<albumArtView2.getWidth() &&
                               touch2[1]>=0 && touch2[1]<touchablePlace){
                                touchOnImage=true;
                            }
                        }
                    }
                }

                // A sideways fling on the image changes the visualizer mode and takes the place of
                // track skipping.
                if(isVisualizerReady() && touchOnImage && prefs.getBoolean("player_visualization_use_gesture", true)){
                    if(right){
                        changeVisualizationMode( -1, true);
                    }else if(left){
                        changeVisualizationMode( 1, true);
                    }

                    return true;
                }
            }

            if(right){
                if(prefs.getBoolean("Fling_Flag", true)){
                    skipTrack(true);
                }
            }else if(left){
                if(prefs.getBoolean("Fling_Flag", true)){
                    playNext();
                }
            }else if(up || down){
                boolean bookFlag = !FeatureFlags.isSocialDisabled()
                        && prefs.getBoolean("twitter_use", false);

                // When social posting is on, an upward fling posts now-playing and never opens the
                // track browser. A downward fling still opens it.
                if(up && bookFlag){
                    playbackService.postNowPlaying();
                }else{
                    if(prefs.getBoolean("Swip_up_down_Flag", true) && !isSeekTracking){
                        startTrackBrowser(up?-1:1);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Any fling that gets past the checks above counts as handled, even when no action
        // matched.
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        int repCnt = event.getRepeatCount();
        if(playbackService == null) return false;
      
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isCoverArtVisible()) {
                    scanBack(repCnt, event.getEventTime() - event.getDownTime());
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isCoverArtVisible()) {
                    scanForward(repCnt, event.getEventTime() - event.getDownTime());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_S:
                refreshControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                 togglePlayback();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }
  
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(playbackService == null) return false;
        
        try{
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isCoverArtVisible()) {
                        // On release the repeat count is passed as -1 together with how long the
                        // key was held, in place of the repeat count that key-down passes.
                        scanBack(-1 , event.getEventTime() - event.getDownTime());
                        return true;
                    }
                    break;
    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isCoverArtVisible()) {
                        scanForward(-1 , event.getEventTime() - event.getDownTime());
                        return true;
                    }
                    break;
            }
        }catch(Exception e){}
        return super.onKeyUp(keyCode, event);
    }

    /** View.OnLongClickListener implementation */
    @Override
    public boolean onLongClick(View v) {

        if(playbackService == null) return false;
        
        switch (v.getId()) {
          case R.id.artistname:
              if(!searchMedia(34)){
                  Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
              }
              return true;

          case R.id.albumname:
              if(!searchMedia(35)){
                  Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
              }
              return true;

          case R.id.trackname:
              if(!searchMedia(36)){
                  Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
              }
              return true;

          case R.id.slowSpeed:
            showPrimaryDialog();
            return true;
            
          case R.id.pause:
            showGaplessDialog();
            return true;
            
          case R.id.fastSpeed:
            showSecondaryDialog();
            return true;
        }
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        Logger.log("MT: onLongPress: "+e.getPointerCount());
        if (playbackService == null){
            return;
        }
        if(e.getPointerCount()>1){
            return;
        }
        albumArtView2.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The context menu is registered only while it opens, so other long presses on the image
        // do not open it.
        registerForContextMenu(albumArtView2);
        openContextMenu(albumArtView2);
        unregisterForContextMenu(albumArtView2);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first, so the search handler reads this intent and not the one
        // that started the activity.
        setIntent(intent);
        handleMediaSearchIntent(getIntent());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(playbackService == null) return false;
        // Every known item counts as handled, even when it fails
        boolean handled=true;
        try{
        // These values are read before the switch. If any read or action throws, the exception is
        // swallowed and handled stays true, so the item never reaches super.
        long idLong = MediaActions.getCurrentAudioId();
        String track = MediaActions.getCurrentTitle();
        String artist = MediaActions.getCurrentArtistName();
        MediaItem mi = MediaActions.getCurrentItem();
        switch (item.getItemId()) {
            case 1:
                showTrackDialog(mi);
                break;
            case 14:
                MediaActions.showPreferences(this);
                break;

        case 3:
            if(mi.hasMediaId()){
                long[] ids = {mi.getId()};
                MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0L), ids, false);
            }
            break;

        case 4:
            if(mi.hasMediaId()){
                Intent intent=new Intent();
                intent.putExtra("fromPlayer", 1);
                intent.setClass(this, CreatePlaylistDialog.class);
                this.startActivityForResult(intent,4);
            }
            break;
        case 22:
            if(mi.isValid()){
                String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
                MediaActions.shareAudioFile(this,  names[0],names[1], mi.getPath(), true);
            }
            break;
        case 21:
            if(mi.isValid()){
                String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
                new PlaylistTask(this, false, names[0], names[1], mi.getId(), idLong, mi.getPath()).execute(new Void[0]);
            }
            break;
            
        case 23:
            if(mi.isValid()){
                String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
                new PlaylistTask(this, true, names[0], names[1], mi.getId(), idLong, mi.getPath()).execute(new Void[0]);
            }
            break;
            
        case 20:
        {
            String[] names = MediaActions.decodeNames(this, track, artist, characterSet);
            MediaActions.shareText(this, names[0],names[1]);
        }
            break;
            
        case 6:
        {
            Intent intent = new Intent();
            intent.setClass(this, MusicBrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
            break;
            
        case 2:
            if(mi.hasMediaId()){
                MediaActions.showTrackDetails(this, mi.getId());
            }
            break;

        case 8:
            showSoundEffects();
            break;

        case 89:
            showFavoritesDialog2();
            break;
            
        case 10:

            if (playbackService != null && mi.hasMediaId()) {
                long [] list = new long[1];
                list[0] = mi.getId();

                String trackname = TextHelper.decode(track, characterSet);
                String artistname = TextHelper.decode(artist, characterSet);
                // This plain prompt is built first and is kept if building the formatted prompt
                // below throws.
                String f = getString(R.string.delete_item) + " \"" + trackname + "\"?";
                try{
                  if(TextHelper.isEmpty(artistname)){
                      f = String.format(getString(R.string.delete_confirm_song),
                                    trackname);
                  }else{
                      f = getString(R.string.delete_confirm_song2);
                      f = f.replace("%t", trackname).replace("%a", artistname);
                  }
                }catch(Exception e){}
                
                MediaActions.deleteTracks(this, list, f, false, new MediaActions.ActionCallback(){
                    @Override
                    public void onComplete(boolean update) {
                        // After a confirmed delete, the cached art for the file's path is dropped.
                        AlbumArtCache.invalidate(-1, FileUtils.normalizePath(mi.getPath()));
                    }
                    @Override
                    public void onCancel() {}
                });
          }
          break;

        case 75:
            showThemeDialog();
            break;
        case 29:
            // The activity is finished before the app-wide exit runs.
            finish();
            MediaActions.exitApp(this);
            break;
        case 84:
            showUiSettingsDialog();
            break;

        case 54:
            checkPurchasePrompt(false);
            break;

        case 13:
            showPopupMenu(audioPlayerView, null);
            break;

        case 68:
            showBackgroundPictureDialog();
            break;

        case 69:
            showAlbumArtModeDialog();
            break;

        case 67:
            showAccentColorDialog2();
            break;

        default:
            handled = false;
            break;
        }
        }catch(Exception e){}
        if (handled) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("MAIN : onPause\n");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false here means the options menu is not shown while there is no service.
        if(playbackService == null) return false;
        updateShuffleMenuItem(menu);
        
        try{
            MediaItem mi = MediaActions.getCurrentItem();
            MenuItem item = menu.findItem(1);
            if(item != null){
                    item.setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || mi.hasMediaId());
            }
    
            item = menu.findItem(10);
            if (item != null) {
                if(mi.hasMediaId()){
                    item.setVisible(true);
                }else{
                    item.setVisible(false);
                }
            }
            
            item = menu.findItem(19);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                subMenu.setHeaderTitle(getResources().getString(R.string.attachement_title));
                boolean flag = !FileUtils.isNetworkPath(mi.getPath());
                MediaActions.populateAttachmentMenu(this, subMenu, flag);
            }
            
            boolean storageFlag = PermissionUtils.hasStoragePermission(this);
            item = menu.findItem(67);
            if(item != null){
                item.setEnabled(storageFlag);
            }
            
            item = menu.findItem(89);
            if(item != null){
                item.setEnabled(prefs.getBoolean("use_new_button", true));
            }

            MediaActions.styleMenu(this, menu);

            item = menu.findItem(2);
            if(item != null){
                if(mi.hasMediaId()){
                    item.setVisible(true);
                    try{
                        // The item is disabled when the track is already a favorite. A failed
                        // check leaves its earlier state.
                        boolean fav = JMediaContentProvider.isFavorite(this, mi);
                        if(fav){
                            item.setEnabled(false);
                        }else{
                            item.setEnabled(true);
                        }
                    }catch(Exception e2){
                        e2.printStackTrace();
                    }
                }else{
                    item.setVisible(false);
                }
            }

        }catch(Exception e){}
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
        try{
        switch(seekBar.getId()){
        case R.id.volume_seekbar:
        case R.id.volume_seekbar2:
            if(fromuser)showVolumeMessage(true, setVolumePercent(progress, fromuser));
            break;
        case R.id.pan_seekbar:
            // Pan is stored as progress offset by 100, so 100 is centered. For example, 130 shows
            // +30 and 70 shows -30.
            showMessage("pan", seekBar.getProgress() - 100);
            if (fromuser) {
                showBalanceMessage(true, seekBar.getProgress() - 100);
            }
            break;
        }
        } catch (Exception e2){}
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.log("MAIN : onRestart\n");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("MAIN : onResume\n");
        isSeekTracking = false;
        isActivityStopped = false;
        refreshFavoriteState();
        
        // With no saved value the default is 100, which is the centered position.
        panSeekBar.setProgress(prefs.getInt(MediaActions.getPanPreferenceKey(this), 100));
        
        try{
            // On the first run, click the button once after a short delay
            if (prefs.getInt("is_first_run_main_ver", 0) < 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(MediaPlaybackActivity.getPlayButton(MediaPlaybackActivity.this) != null){
                                    MediaPlaybackActivity.getPlayButton(MediaPlaybackActivity.this).performClick();
                            }
                        }catch(Exception e){}
                    }
                }, 50L);
                prefsEditor.putInt("is_first_run_main_ver", 1).commit();
                
            }
        }catch(Exception e){}
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(playbackService == null) return false;
        
        int fingerCount = e2.getPointerCount();

        if (fingerCount == 2) {
            try{
                lastVolumeX += distanceX;
                lastVolumeY += distanceY;

                // Decide once per gesture whether it seeks or changes the volume
                if (!isGapless && !isTrackChangePending) {
                    // The position and duration are taken here, before any mode is chosen, so the
                    // seek below is measured from where playback stood when the gesture began.
                    lastUpdateTime = playbackService.getPosition();
                    durationMs = playbackService.getDuration();
                    
                    float dX = DisplayUtils.pxToDp(this, lastVolumeX);
                    float dY = DisplayUtils.pxToDp(this, lastVolumeY);
                    // A two-finger gesture becomes a seek once the summed movement passes 5 dp
                    // sideways, or a volume change once it passes 5 dp up or down. Sideways is
                    // checked first, so a diagonal move seeks. While neither flag is set, the sums
                    // keep growing over the events.
                    if (Math.abs(dX) > 5) {
                        isGapless = true;
                        // Setting the sum to minus the deciding step makes the += below bring it
                        // back to zero, so seeking starts counting from this event on. For
                        // example, distanceX 12 gives -12, then -12 + 12 = 0.
                        lastVolumeX = -distanceX;
                        lastVolumeY = 0;
                    } else if (Math.abs(dY) > 5) {
                        isTrackChangePending = true;
                        lastVolumeX = 0;
                        lastVolumeY = -distanceY;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e){
                return false;
            }
        }
        
        if (isGapless) {
            
            lastVolumeX += distanceX;
            
            float dX = DisplayUtils.pxToDp(this, lastVolumeX) * -1;
            // This is integer division giving milliseconds per dp: 2 fingers give 120000/200 =
            // 600, 3 fingers give 1200 and 1 finger gives 300. Only a gesture already in seek mode
            // gets here with 1 or 3 fingers.
            float velocity = (1000*120)/(fingerCount == 1 ? 400 : (fingerCount == 3 ? 100 : 200));
            
            long diff = (long)(velocity * dX);

            // Nothing happens until the pending jump reaches half a second. At 600 ms per dp that
            // is under 1 dp of travel.
            if (Math.abs(diff) >= 500) {
                // The first step counts from the position read at the start of the gesture, and
                // later steps count from the last target shown, so steps add up. For example,
                // 60000 plus a 3000 step gives 63000.
                long now = gapStartTime >= 0 ? gapStartTime : lastUpdateTime;
                // The target is kept within 0 to durationMs. Once it is pinned at an end, the move
                // is under 500 ms, so no new time is shown.
                long newPos = Math.min(Math.max(diff + now, 0), durationMs);

                if (Math.abs(now - newPos) > 500) {
                    showTimeMessage(true, newPos);
                    gapStartTime = newPos;
                    refreshProgress();
                }
                // The sum is cleared even when the target did not move, so movement past an end is
                // thrown away rather than saved up.
                lastVolumeX = 0;
            }

            return true;
        
        } else if (isTrackChangePending) {
            lastVolumeY += distanceY;

            // Every 30 dp of travel is one volume step, cut toward zero. Moving the finger up
            // gives a positive distanceY, so it raises the volume.
            long diff = (long) (DisplayUtils.pxToDp(this, lastVolumeY) / 30);
            
            if (Math.abs(diff) > 0) {
                // The new level is kept between 0 and the stream's maximum. The flags argument 0
                // changes the volume without the system's volume panel.
                float newVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + diff;
                newVolume = Math.min(newVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                newVolume = Math.max(newVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
                lastVolumeY = 0;
            }
            return true;
        }
        
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

}
