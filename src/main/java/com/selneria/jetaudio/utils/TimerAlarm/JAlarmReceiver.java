/*
 * Wakes the device when this broadcast arrives and sends the play-by-timer command to the media
 * playback service. A screen-dim wake lock that causes wakeup keeps the device awake while the
 * service starts. Any exception is logged and not thrown out of onReceive.
 */
package com.selneria.jetaudio.utils.TimerAlarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.MediaActions;

import unnamed.Logger;

public class JAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.log("ALARM: Alarm received: starting service..");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "jetAudio:alarm_wakelock");
            // The 60000 ms timeout lets the lock release itself, since nothing here releases it.
            wl.acquire(60000);

            ComponentName comp = new ComponentName(context, MediaPlaybackService.class);
            Intent i = new Intent(context, MediaPlaybackService.class);
            i.setAction("com.selneria.jetaudioplut.musicservicecommand.playbytimer");
            i.setComponent(comp);
            MediaActions.startServiceCompat(context, i);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }
}
