/*
 * Backs up playlists once a day from a repeating alarm. schedule sets an inexact daily alarm aimed
 * at this receiver, and onReceive runs backupPlaylists. backupPlaylists erases the old backup,
 * walks the playlist cursor, exports each eligible list and adds up the track counts the exports
 * return. Failures are only logged, and the cursor is closed whether or not the backup succeeds.
 */
package com.selneria.jetaudio.utils.TimerAlarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.selneria.jetaudio.PlaylistBrowserActivity;

import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PlaylistIds;
import unnamed.PlaylistUtils;

public class JBackupAlarmReceiver extends BroadcastReceiver {
    /** Sets the daily backup alarm unless it is already set (alarms do not outlive a reboot). */
    public static void schedule(Context context) {
        Intent intent = new Intent(context, JBackupAlarmReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means the alarm is already pending and nothing is set again. The request code 0 and the
        // intent must match those used in the getBroadcast call below.
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(context, 0, intent, FeatureFlags.getPendingIntentFlags()));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("PL: BACKUP: Alarm received\n");

        if (FeatureFlags.isDebug())
            Toast.makeText(context, "Playlist Backup Started", Toast.LENGTH_LONG).show();
        backupPlaylists(context);
    }

    public final void backupPlaylists(Context context) {
        Cursor cursor = null;
        try {
            Logger.log("PL: BACKUP: erase previous backup");
            // Any exception from here on ends the backup early, because the catch below only logs
            // it.
            PlaylistUtils.deleteBackups(context);
            PlaylistUtils.createNoMediaFile(context);

            int playlists = 0;
            int tracks = 0;

            cursor = PlaylistBrowserActivity.queryPlaylists(context, false, true, false, true);
            if (cursor != null) {
                final int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
                final int playlistNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);

                int count = cursor.getCount();
                cursor.moveToFirst();
                // The loop length is fixed by getCount before the first row is read. moveToNext
                // advances the row at the end of each pass, and playlists counts every row,
                // including the skipped built-in ones.
                for (int i = 0; i < count; i++) {
                    long mCurrentPlaylistId = cursor.getLong(idIndex);
                    String playlistName = cursor.getString(playlistNameIndex);
                    // negative ids are built-in lists; only favorites and real playlists are backed up
                    if (mCurrentPlaylistId != -1L
                            && mCurrentPlaylistId != -10L
                            && mCurrentPlaylistId != -11L) {
                        // Id -3 matches this branch and does nothing, so it is skipped like -1,
                        // -10 and -11. Id -12 is exported under the fixed name favorites instead
                        // of the name in its row.
                        if (mCurrentPlaylistId == -3L)
                            ;
                        else if (mCurrentPlaylistId == -12L) {
                            tracks += PlaylistUtils.exportBackup(context, mCurrentPlaylistId, "favorites");
                        } else if (PlaylistIds.isMediaStorePlaylist(mCurrentPlaylistId))
                            tracks += PlaylistUtils.exportBackup(context, mCurrentPlaylistId, playlistName);
                        else if (PlaylistIds.isFilePlaylist(mCurrentPlaylistId))
                            tracks += PlaylistUtils.exportBackup(context, mCurrentPlaylistId, playlistName);
                    }
                    cursor.moveToNext();
                    playlists++;
                }
                if (FeatureFlags.isDebug())
                    Toast.makeText(context, "Playlist Backup Finished: " + playlists + " playlists, " + tracks + " tracks", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.log("PL: BACKUP: failed: " + e + "\n");
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
