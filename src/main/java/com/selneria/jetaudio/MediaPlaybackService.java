package com.selneria.jetaudio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.selneria.jetaudio.auto.JMusicBrowserService;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.utils.TimerAlarm.JAlarmReceiver;
import com.selneria.jetaudio.utils.TimerAlarm.JBackupAlarmReceiver;
import com.selneria.jetaudio.utils.LockScreen.LockScreenForNonICS;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_2x2;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_2x3;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_3x3;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_4x1;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_4x2;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_4x3;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_4x4;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_5x5;
import com.selneria.jetaudio.widget.MediaAppWidgetProvider_Base;
import com.selneria.jetaudio.networkBrowser.JMusicDiskCacheManager;
import com.selneria.jetaudio.networkBrowser.JSmbFile;
import com.selneria.jetaudioplut.R;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import unnamed.BackgroundTask;
import unnamed.Logger;
import unnamed.MediaIds;
import unnamed.MediaItem;
import unnamed.NetworkStream;
import unnamed.TrackInfo;
import unnamed.TwitterHelper;

/**
 * The player. It holds the play queue (kept in the app preferences with the position, so it
 * survives restarts), plays it through android.media.MediaPlayer with audio focus, a media session
 * and a notification, and tells screens and widgets what changed through the app's broadcasts.
 * Screens bind to it in process (LocalBinder); widgets, the notification, media buttons and the
 * timer alarm send it commands ("...musicservicecommand.togglepause" and the like).
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREFIX = "com.selneria.jetaudioplut.";
    private static final String SERVICECMD = PREFIX + "musicservicecommand";
    private static final String META_CHANGED = PREFIX + "metachanged";
    private static final String PLAYSTATE_CHANGED = PREFIX + "playstatechanged";
    private static final String QUEUE_CHANGED = PREFIX + "queuechanged";
    private static final String PROGRESS_CHANGED = PREFIX + "progresschanged";
    private static final String REPEATAB_CHANGED = PREFIX + "repeatabchanged";
    private static final String TIMER_CHANGED = PREFIX + "timerChanged";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 100;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_AB_REPEAT = 2;
    private static final int MSG_SLEEP_TIMER = 3;
    private static final int MSG_CROSSFADE = 4;
    private static final int MSG_FADE_STEP = 5;
    private static final int MSG_GAP = 6;
    private static final int MSG_SHAKE = 7;
    /** The repeat mode that follows each mode: off, all, current, stop after the track, off. */
    private static final int[] NEXT_REPEAT_MODE = {2, 3, 1, 0};
    /** Sound-effect options that the screens store under the current effect profile's key prefix. */
    private static final String[] SFX_PREF_KEYS = {"Wide_Flag", "Wide_Depth", "XWide_Mode", "XBass_Flag",
            "XBass_Depth", "XBass_Mode", "Reverb_Flag", "Reverb_Depth", "Reverb_Mode", "AGC_Flag", "AGC_Gain",
            "Pitch_Flag", "Pitch_Mode", "XTAL_Flag", "XTAL_Depth", "XTAL_Mode", "AM3D_Flag", "AM3D_Bass_Flag",
            "AM3D_Bass_Depth", "AM3D_Treble_Flag", "AM3D_Treble_Depth", "AM3D_Wide_Flag", "AM3D_Wide_Depth",
            "AM3D_Volume_Flag", "AM3D_Bass_Mode", "AM3D_Treble_Mode", "AM3D_Wide_Mode"};

    /** In-process binder: screens call the service directly. */
    public static class LocalBinder extends Binder {
        private final MediaPlaybackService service;

        public LocalBinder(MediaPlaybackService service) {
            this.service = service;
        }

        public MediaPlaybackService getService() {
            return service;
        }
    }

    /** A bound screen that is told when the service goes away (registerClient). */
    public interface ServiceListener {
        void onServiceStopped();
    }

    /** Tags of a track that is played as a stream (TrackInfo, AlbumArtLoader). */
    public interface TagSource {
        boolean isStreaming();

        byte[] getBinary(String key);

        long getDuration();

        String getString(String key, String encoding);
    }

    /** The tags of an http(s) stream, read by MediaMetadataRetriever. */
    private static class StreamTags implements TagSource {
        private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        StreamTags(String url) {
            try {
                retriever.setDataSource(url, new HashMap<String, String>());
            } catch (RuntimeException e) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                throw e;
            }
        }

        public boolean isStreaming() {
            return true;
        }

        public byte[] getBinary(String key) {
            return "AlbumArt".equals(key) ? retriever.getEmbeddedPicture() : null;
        }

        public long getDuration() {
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        }

        public String getString(String key, String encoding) {
            int metadataKey = "Title".equals(key) ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : "Artist".equals(key) ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : "Album".equals(key) ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : MediaMetadataRetriever.METADATA_KEY_YEAR;
            return retriever.extractMetadata(metadataKey);
        }
    }

    private final IBinder binder = new LocalBinder(this);
    private final ArrayList<MediaItem> queue = new ArrayList<>();
    private final ArrayList<ServiceListener> clients = new ArrayList<>();
    private final SoundEffects effects = new SoundEffects();
    private final Random random = new Random();
    private int queuePos = -1;
    private int[] shuffleOrder;
    private int repeatMode;
    private int shuffleMode;
    /** 0 nothing to play, 2 playing, 3 paused, 4 stopped. */
    private int playState;
    private boolean prepared;
    private boolean pausedByFocus;
    private boolean currentRemoved;
    private boolean autoConnected;
    /** The art the session publishes, made from sessionArtSource with blur sessionArtBlur. */
    private android.graphics.Bitmap sessionArt, sessionArtSource;
    private int sessionArtBlur = -1;
    private long pendingSeek;
    private long abStart;
    private long abEnd;
    private long timerEnd;
    private int routeType = -1;
    private String routeName = "";
    private MediaPlayer player;
    /** The item after the current one (nextPos), opened ahead on the same audio session for the hand-over. */
    private MediaPlayer nextPlayer;
    private MediaItem nextItem;
    private int nextPos = -1;
    /** The ending track of a cross-fade, ramped down from its own ReplayGain (fadingGain). */
    private MediaPlayer fadingPlayer;
    private float fadingGain = 1f;
    private long fadeStart;
    private long fadeLength;
    /** With gapless off: the ms still to wait in the gap between songs (Gap_Time_Value), -1 outside one. */
    private long gapLeft = -1;
    /** Volume factors: audio focus ducking and the current track's ReplayGain. */
    private float focusVolume = 1f;
    private float trackGain = 1f;
    private TrackInfo trackInfo;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    private AudioFocusRequestCompat focusRequest;
    private MediaSessionCompat session;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS && isPlaying()) {
                notifyChange(PROGRESS_CHANGED);
                effects.applyLicensed(player);
                sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
            } else if (msg.what == MSG_AB_REPEAT) {
                if (abEnd > abStart && getPosition() >= abEnd - 20) {
                    seek(abStart, true);
                } else {
                    scheduleAbRepeat();
                }
            } else if (msg.what == MSG_SLEEP_TIMER) {
                timerEnd = 0;
                pause();
                notifyChange(TIMER_CHANGED);
            } else if (msg.what == MSG_CROSSFADE) {
                startCrossFade();
            } else if (msg.what == MSG_FADE_STEP) {
                fadeStep();
            } else if (msg.what == MSG_GAP) {
                gapLeft = Math.max(0, gapLeft - 1000);
                if (gapLeft > 0) {
                    gapCount();
                } else {
                    onCompletion(player);
                }
            } else if (msg.what == MSG_SHAKE) {
                shakeAction("shake_action_mode_once", "1");
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                pause();
            } else if ((PREFIX + "soundSettingsUpdate").equals(action)) {
                onSoundSettings(intent);
            } else if (SERVICECMD.equals(action)) {
                // a widget asks to be drawn from the service's state
                String command = intent.getStringExtra("command");
                int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                for (MediaAppWidgetProvider_Base widget : widgets()) {
                    if (widget.getCommand().equals(command) && ids != null) {
                        widget.updateWidgetsFromService(MediaPlaybackService.this, ids, getCharset());
                    }
                }
            } else if ("Shake".equals(intent.getStringExtra("command"))) {
                setShake(intent.getBooleanExtra("flag", false));
            } else if ("NotificationStyleChange".equals(intent.getStringExtra("command"))
                    || "NotificationShowModeChange".equals(intent.getStringExtra("command"))
                    || "LockscreenModeChange".equals(intent.getStringExtra("command"))) {
                updateSession();
                updateNotification();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action) && isPlaying()) {
                // lock-screen modes 4-6 put the app's player over the keyguard
                int mode = Integer.valueOf(prefs.getString("lockscreen_mode", "0"));
                if (mode >= 4 && mode <= 6) {
                    startActivity(new Intent(context, LockScreenForNonICS.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    };

    private Object deviceCallback;
    private long lastShake;

    /** Shake control: a shake above the threshold (shown +5, m/s2 beyond gravity) runs the "once" action; a second within a second, the "twice" one. */
    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] v = event.values;
            double force = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH;
            long now = SystemClock.uptimeMillis();
            if (force < prefs.getInt("shake_threshold", 3) + 5 || now - lastShake < 300) return;
            lastShake = now;
            if (handler.hasMessages(MSG_SHAKE)) {
                handler.removeMessages(MSG_SHAKE);
                shakeAction("shake_action_mode_twice", "0");
            } else {
                handler.sendEmptyMessageDelayed(MSG_SHAKE, 1000);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // ---------------------------------------------------------------- service life

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(MediaActions.getPrefsName(this), 0);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        player = newPlayer();
        readPrefOptions();
        if (effects.get("ExtSfx", 0) != 0) announceEffectSession(true);
        JBackupAlarmReceiver.schedule(this);

        session = new MediaSessionCompat(this, "MediaPlaybackService");
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onSkipToNext() {
                next(false, true);
            }

            @Override
            public void onSkipToPrevious() {
                previous(false, false);
            }

            @Override
            public void onSeekTo(long pos) {
                seek(pos, true);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                playFromVoiceSearch(query, extras);
            }

            /** A car browser item: its list's tracks from the chosen one, read off the main thread. */
            @Override
            public void onPlayFromMediaId(final String mediaId, Bundle extras) {
                final int[] start = new int[1];
                BackgroundTask.execute(false, new BackgroundTask.TaskCallback() {
                    private ArrayList<MediaItem> list;

                    @Override
                    public boolean doInBackground() {
                        list = JMusicBrowserService.loadPlayItems(MediaPlaybackService.this, mediaId, start);
                        return true;
                    }

                    @Override
                    public void onPostExecute(boolean result) {
                        open(list, start[0]);
                    }
                });
            }

            @Override
            public void onSkipToQueueItem(long id) {
                if (isInQueue((int) id)) {
                    queuePos = (int) id;
                    pendingSeek = 0;
                    openCurrent(true, 1);
                }
            }
        });

        IntentFilter filter = new IntentFilter(SERVICECMD);
        filter.addAction(PREFIX + "soundSettingsUpdate");
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(PREFIX + "settingsChange");
        Logger.registerReceiver(this, receiver, filter);
        setShake(prefs.getBoolean("shake_use_FLAG", false));
        prefs.registerOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceCallback callback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                    updateRoute();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    updateRoute();
                }
            };
            audioManager.registerAudioDeviceCallback(callback, handler);
            deviceCallback = callback;
        }
        updateRoute();

        // the saved queue comes back paused at the saved position; the file opens on play
        queue.addAll(getQueue(this));
        repeatMode = prefs.getInt("repeatmode", 0);
        shuffleMode = prefs.getInt("shufflemode", 0);
        queuePos = Math.min(Math.max(prefs.getInt("curpos", 0), 0), queue.size() - 1);
        if (queuePos >= 0) {
            pendingSeek = prefs.getLong("seekpos", 0);
            playState = 3;
            loadTrackInfo();
        }
        updateSessionQueue();
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        return mp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService promises a foreground notification at once.
        startForegroundNotification();
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            MediaButtonReceiver.handleIntent(session, intent);
        } else if (intent != null && intent.getAction() != null && intent.getAction().startsWith(SERVICECMD + ".")) {
            String command = intent.getAction().substring(SERVICECMD.length() + 1);
            if (command.equals("togglepause")) {
                togglePause(true);
            } else if (command.equals("next")) {
                next(false, true);
            } else if (command.equals("previous")) {
                previous(false, false);
            } else if (command.equals("repeat")) {
                cycleRepeatMode();
            } else if (command.equals("shuffle")) {
                cycleShuffle();
            } else if (command.equals("favorite")) {
                toggleCurrentFavorite();
            } else if (command.equals("close")) {
                stop(true, true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                stopSelf();
                return START_NOT_STICKY;
            } else if (command.equals("playbytimer")) {
                timerEnd = 0;
                play();
                notifyChange(TIMER_CHANGED);
            }
        }
        updateNotification();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (!isPlaying()) {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        saveState(false);
        handler.removeCallbacksAndMessages(null);
        Logger.unregisterReceiver(this, receiver);
        setShake(false);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT >= 23 && deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback((AudioDeviceCallback) deviceCallback);
        }
        abandonFocus();
        releaseNext();
        endFade();
        effects.release();
        player.release();
        JFilePlayer.setPlayerState(0, 0);
        session.release();
        stopForeground(true);
        for (ServiceListener client : new ArrayList<>(clients)) {
            client.onServiceStopped();
        }
        super.onDestroy();
    }

    public void registerClient(ServiceListener client) {
        if (client != null && !clients.contains(client)) {
            clients.add(client);
        }
    }

    public void unregisterClient(ServiceListener client) {
        clients.remove(client);
    }

    public MediaSessionCompat.Token getSessionToken() {
        return session.getSessionToken();
    }

    /** The car browser is connected: its screen shows the session's track. */
    public void setAutoConnected(boolean connected) {
        autoConnected = connected;
        updateSession();
    }

    // ---------------------------------------------------------------- saved queue

    /** The queue saved by the service (preferences "queue" and "curpos"), read without it. */
    public static ArrayList<MediaItem> getQueue(Context context) {
        ArrayList<MediaItem> list = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        try {
            JSONArray items = new JSONArray(sp.getString("queue", "[]"));
            for (int i = 0; i < items.length(); i++) {
                JSONArray item = items.getJSONArray(i);
                String path = item.getString(1);
                String name = item.getString(2);
                list.add(new MediaItem(item.getLong(0), path.isEmpty() ? null : path, name.isEmpty() ? null : name));
            }
        } catch (Exception e) {
            Logger.error("MPS: saved queue: " + e);
        }
        return list;
    }

    /** Saves a queue and its current position, as getQueue and refreshQueue read them. */
    public static void saveQueue(Context context, ArrayList<MediaItem> list, int position) {
        JSONArray items = new JSONArray();
        for (MediaItem item : list) {
            items.put(new JSONArray().put(item.getId())
                    .put(item.getPath() != null ? item.getPath() : "")
                    .put(item.getName() != null ? item.getName() : ""));
        }
        context.getSharedPreferences(MediaActions.getPrefsName(context), 0).edit()
                .putString("queue", items.toString()).putInt("curpos", position).apply();
    }

    private void saveState(boolean withQueue) {
        if (withQueue) {
            saveQueue(this, queue, queuePos);
        }
        prefs.edit().putInt("curpos", queuePos).putLong("seekpos", getPosition())
                .putInt("repeatmode", repeatMode).putInt("shufflemode", shuffleMode).apply();
    }

    // ---------------------------------------------------------------- queue

    /** Replaces the queue and plays it from position (-1: the first item, or a random one in shuffle). */
    public boolean open(ArrayList<MediaItem> list, int position) {
        if (list == null || list.isEmpty()) return false;
        queue.clear();
        queue.addAll(list);
        shuffleOrder = null;
        if (position < 0 || position >= list.size()) {
            position = shuffleMode != 0 ? random.nextInt(list.size()) : 0;
        }
        queuePos = position;
        pendingSeek = 0;
        notifyChange(QUEUE_CHANGED);
        return openCurrent(true, 1);
    }

    /** action 1: after the current item, playing the first of them; 2: after the current item; 3: at the end. */
    public boolean enqueue(ArrayList<MediaItem> list, int action) {
        if (list == null || list.isEmpty()) return false;
        boolean wasEmpty = queuePos < 0;
        int at = action == 3 || wasEmpty ? queue.size() : queuePos + 1;
        queue.addAll(at, list);
        shuffleOrder = null;
        notifyChange(QUEUE_CHANGED);
        if (action == 1 || wasEmpty) {
            queuePos = at;
            pendingSeek = 0;
            reloadCurrent(action == 1);
        }
        return true;
    }

    public void clearQueue() {
        stop(true, false);
        queue.clear();
        queuePos = -1;
        reloadCurrent(false);
        notifyChange(QUEUE_CHANGED);
    }

    public boolean hasQueue() {
        return !queue.isEmpty();
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public boolean isInQueue(int index) {
        return index >= 0 && index < queue.size();
    }

    public int getQueuePosition() {
        return queuePos;
    }

    public String getQueuePositionText() {
        return queuePos < 0 ? "" : (queuePos + 1) + " / " + queue.size();
    }

    /** Removes queue entry index; a removed current item gives way to the next one. */
    public void removeItem(int index) {
        if (!isInQueue(index)) return;
        if (removeAt(index)) {
            reloadCurrent(isPlaying());
        }
        notifyChange(QUEUE_CHANGED);
    }

    /** Removes every entry that is item, without touching playback (see onItemsRemoved); the count. */
    public int removeFromQueue(MediaItem item) {
        int count = 0;
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i).isSameItem(item)) {
                currentRemoved |= removeAt(i);
                count++;
            }
        }
        return count;
    }

    /** After removeFromQueue: goes on with the item now current if the playing one went. */
    public void onItemsRemoved(int count, boolean wasPlaying, boolean notify) {
        if (currentRemoved) {
            currentRemoved = false;
            reloadCurrent(wasPlaying);
        } else if (wasPlaying && !isPlaying()) {
            play();
        }
        if (notify && count > 0) {
            notifyChange(QUEUE_CHANGED);
        }
    }

    /** Reads the queue back after another part of the app saved it (saveQueue). */
    public void refreshQueue(boolean wasPlaying) {
        MediaItem current = getCurrentItem();
        queue.clear();
        queue.addAll(getQueue(this));
        shuffleOrder = null;
        queuePos = Math.min(Math.max(prefs.getInt("curpos", 0), 0), queue.size() - 1);
        if (current == null || !current.isSameItem(getCurrentItem())) {
            pendingSeek = 0;
            reloadCurrent(wasPlaying);
        }
        notifyChange(QUEUE_CHANGED);
    }

    /** True when the removed entry was the current one. */
    private boolean removeAt(int index) {
        queue.remove(index);
        shuffleOrder = null;
        if (index < queuePos) {
            queuePos--;
            return false;
        }
        if (index > queuePos) return false;
        if (queuePos >= queue.size()) queuePos = queue.size() - 1;
        return true;
    }

    /** The queue index step entries away in play order (shuffled or not); -1 past an end without wrap. */
    private int stepIndex(int step, boolean wrap) {
        int n = queue.size();
        if (n == 0) return -1;
        int pos = queuePos;
        if (shuffleMode != 0) {
            if (shuffleOrder == null || shuffleOrder.length != n) {
                ArrayList<Integer> order = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if (i != queuePos) order.add(i);
                }
                Collections.shuffle(order, random);
                if (queuePos >= 0) order.add(0, queuePos);
                shuffleOrder = new int[n];
                for (int i = 0; i < n; i++) shuffleOrder[i] = order.get(i);
            }
            for (int i = 0; i < n; i++) {
                if (shuffleOrder[i] == queuePos) pos = i;
            }
        }
        pos += step;
        if (pos < 0 || pos >= n) {
            if (!wrap) return -1;
            pos = (pos + n) % n;
        }
        return shuffleMode != 0 ? shuffleOrder[pos] : pos;
    }

    // ---------------------------------------------------------------- transport

    /** Opens the current item, skipping (in the step's direction) the ones that cannot be played. */
    private boolean openCurrent(boolean play, int step) {
        for (int tries = 0; tries < queue.size(); tries++) {
            if (openItem(queue.get(queuePos), play)) return true;
            int index = stepIndex(step, true);
            if (index < 0) break;
            queuePos = index;
            pendingSeek = 0;
        }
        stop(false, true);
        return false;
    }

    private boolean openItem(MediaItem item, boolean play) {
        endGap();
        player.reset();
        prepared = false;
        abStart = abEnd = 0;
        try {
            setSource(player, item);
            playState = play ? 2 : 3;
            loadTrackInfo();
            if (item.isRemote()) {
                player.prepareAsync();
            } else {
                player.prepare();
                onPrepared(player);
            }
        } catch (Exception e) {
            Logger.error("MPS: cannot play " + item.getPath() + ": " + e);
            player.reset();
            return false;
        }
        if (play) {
            JMediaContentProvider.updatePlayedInfo(this, item);
        }
        notifyChange(META_CHANGED);
        return true;
    }

    private void setSource(MediaPlayer mp, MediaItem item) throws Exception {
        String path = item.getPath();
        if (item.hasMediaId()) {
            mp.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.getId()));
        } else if (path.startsWith("content:") || path.startsWith("file:")) {
            mp.setDataSource(this, Uri.parse(path));
        } else if (item.isRemote() && !path.matches("(?i)https?://[^/@]*(/.*)?")) {
            // shares, cloud drives and http(s) paths with a login are read through the app's own network stream
            mp.setDataSource(new NetworkDataSource(this, path));
        } else {
            mp.setDataSource(path);
        }
    }

    /** Makes the item at queuePos current: played now, or shown paused with its file not yet open. */
    private void reloadCurrent(boolean play) {
        if (play && queuePos >= 0) {
            openCurrent(true, 1);
            return;
        }
        endGap();
        player.reset();
        prepared = false;
        abStart = abEnd = 0;
        playState = queuePos >= 0 ? 3 : 0;
        loadTrackInfo();
        notifyChange(META_CHANGED);
    }

    private void loadTrackInfo() {
        MediaItem item = getCurrentItem();
        if (item == null) {
            trackInfo = null;
            return;
        }
        boolean networkOk = Looper.myLooper() != Looper.getMainLooper();
        StreamTags tags = null;
        try {
            if (networkOk && item.getPath() != null && item.getPath().matches("(?i)https?:.*")) {
                tags = new StreamTags(item.getPath());
            }
        } catch (Exception e) {
            Logger.error("MPS: stream tags: " + e);
        }
        trackInfo = new TrackInfo(this, tags, item, networkOk);
        if (tags != null) {
            try {
                tags.retriever.release();
            } catch (Exception ignored) {
            }
        }
        trackGain = replayGain(getFilePath());
        effects.duck = focusVolume * trackGain;
    }

    /**
     * The volume factor of a file's REPLAYGAIN_TRACK_GAIN tag plus the pre-amp, with ReplayGain on
     * (ReplayGain_Flag and ReplayGain_Gain as sent, else the settings replaygain_flag and
     * replaygain_gain); 1 without a tag. A player's volume only goes down, so gains above 0 dB give 1.
     */
    private float replayGain(String path) {
        if (effects.get("ReplayGain_Flag", prefs.getBoolean("replaygain_flag", false) ? 1 : 0) == 0) return 1f;
        int handle = JFilePlayer.getTag_Init(path);
        if (handle < 0) return 1f;
        String gain = JFilePlayer.getTag_String(handle, "REPLAYGAIN_TRACK_GAIN", null);
        JFilePlayer.getTag_Done(handle);
        if (gain == null) return 1f;
        try {
            float db = Float.parseFloat(gain.replaceAll("(?i)\\s*dB\\s*$", ""))
                    + effects.get("ReplayGain_Gain", prefs.getInt("replaygain_gain", 12) - 12);
            return (float) Math.min(1.0, Math.pow(10, db / 20));
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // a synchronous prepare() is followed here at once, and its own callback then finds it done
        if (prepared || mp != player) return;
        prepared = true;
        effects.apply(mp);
        if (pendingSeek > 0) {
            mp.seekTo((int) pendingSeek);
        }
        pendingSeek = 0;
        if (playState == 2) {
            startPlayback();
        } else {
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private void startPlayback() {
        if (AudioManagerCompat.requestAudioFocus(audioManager, getFocusRequest()) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playState = 3;
            notifyChange(PLAYSTATE_CHANGED);
            return;
        }
        player.start();
        playState = 2;
        effects.applyParams(player);
        handler.removeMessages(MSG_PROGRESS);
        handler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
        scheduleAbRepeat();
        notifyChange(PLAYSTATE_CHANGED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int gap = prefs.getInt("Gap_Time_Value", 2);
        if (mp == fadingPlayer) {
            endFade();
        } else if (mp == player && nextPlayer != null) {
            handOver(1f).release();
        } else if (mp == player && gapLeft < 0 && getCrossFade() < 0 && gap > 0 && nextIndex() >= 0) {
            // gapless off: the next track follows after the gap between songs
            gapLeft = gap * 1000L;
            gapCount();
        } else if (mp == player && !next(true, false)) {
            // the queue has ended: the next play (and a restart) starts the track again
            prepared = false;
            pendingSeek = 0;
            stop(false, true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("MPS: player error " + what + ", " + extra);
        if (mp == nextPlayer) {
            releaseNext();
        } else if (mp == fadingPlayer) {
            endFade();
        } else if (!next(true, true)) {
            stop(false, true);
        }
        return true;
    }

    // ---------------------------------------------------------------- gapless and cross-fade

    /** The queue index playback goes on with at the track's end (repeat and shuffle modes); -1 for none. */
    private int nextIndex() {
        if (repeatMode == 1) return queuePos;
        return repeatMode == 3 ? -1 : stepIndex(1, repeatMode == 2);
    }

    /**
     * With gapless playback on (Gapless_Flag as sent, else as stored), the cross-fade in ms
     * (XFade_Time as sent, else the setting xFade_Time_Value), 0 for a plain gapless hand-over; -1 off.
     */
    private int getCrossFade() {
        if (effects.get("Gapless_Flag", Integer.parseInt(prefs.getString("Gapless_Flag", "1"))) == 0) return -1;
        return effects.get("XFade_Time", prefs.getInt("xFade_Time_Value", 5)) * 1000;
    }

    /**
     * While playing with gapless on, keeps the next local item opened ahead in a second player on
     * the same audio session (so the effects and the visualizer stay on); a pause or stop ends a
     * cross-fade.
     */
    private void updateNext() {
        if (!isPlaying()) endFade();
        openNext(isPlaying() && getCrossFade() >= 0 ? nextIndex() : -1);
        scheduleHandOver();
    }

    /** Opens the item at index (-1: none) ahead in nextPlayer, unless it is open already. */
    private void openNext(int index) {
        if (index != nextPos || (index >= 0 && queue.get(index) != nextItem)) {
            releaseNext();
            nextPos = index;
            nextItem = index >= 0 ? queue.get(index) : null;
            if (nextItem != null && !nextItem.isRemote()) {
                try {
                    nextPlayer = newPlayer();
                    nextPlayer.setAudioSessionId(player.getAudioSessionId());
                    setSource(nextPlayer, nextItem);
                    nextPlayer.prepare();
                } catch (Exception e) {
                    Logger.error("MPS: cannot open the next item " + nextItem.getPath() + ": " + e);
                    releaseNext();
                }
            }
        }
    }

    private void releaseNext() {
        if (nextPlayer == null) return;
        if (prepared) player.setNextMediaPlayer(null);
        nextPlayer.release();
        nextPlayer = null;
    }

    /** Without a cross-fade the player starts the next one itself at its end; with one, a wake-up when it is due. */
    private void scheduleHandOver() {
        handler.removeMessages(MSG_CROSSFADE);
        if (nextPlayer == null || !prepared) return;
        int fade = getCrossFade();
        player.setNextMediaPlayer(fade == 0 ? nextPlayer : null);
        if (fade > 0 && isPlaying()) {
            long due = (long) ((getDuration() - getPosition() - fade) / effects.getSpeed());
            handler.sendEmptyMessageDelayed(MSG_CROSSFADE, Math.max(0, due));
        }
    }

    /** The next item's player becomes the current one, playing at volume (of its ReplayGain); the old player. */
    private MediaPlayer handOver(float volume) {
        MediaPlayer old = player;
        player = nextPlayer;
        nextPlayer = null;
        queuePos = nextPos;
        nextPos = -1;
        nextItem = null;
        abStart = abEnd = 0;
        loadTrackInfo();
        effects.duck = focusVolume * trackGain * volume;
        effects.apply(player);
        player.start();
        effects.applyParams(player);
        JMediaContentProvider.updatePlayedInfo(this, getCurrentItem());
        notifyChange(META_CHANGED);
        return old;
    }

    /** Starts the next item under the ending one and ramps the two over the rest of the track. */
    private void startCrossFade() {
        long left = (long) ((getDuration() - getPosition()) / effects.getSpeed());
        if (nextPlayer == null || left > getCrossFade() + 100) {
            scheduleHandOver();
            return;
        }
        crossFade(left);
    }

    /** The opened next item starts under the current one and the two are ramped over length ms. */
    private void crossFade(long length) {
        endFade();
        fadingGain = trackGain;
        fadeStart = SystemClock.uptimeMillis();
        fadeLength = Math.max(1, length);
        fadingPlayer = handOver(0f);
        fadeStep();
    }

    /** A skip while cross-fading is on and xfade_skip_options is 1: the chosen local item fades in. */
    private boolean skipFade(int index) {
        if (!isPlaying() || getCrossFade() <= 0 || prefs.getString("xfade_skip_options", "1").equals("0")) return false;
        openNext(index);
        if (nextPlayer == null) return false;
        crossFade(getCrossFade());
        return true;
    }

    /** Tells the player screens the gap's ms left ("gapCount", -1 after it) and counts on while playing. */
    private void gapCount() {
        handler.removeMessages(MSG_GAP);
        Logger.sendBroadcast(this, new Intent(PREFIX + "gapCount").putExtra("remaining_time", gapLeft));
        if (gapLeft > 0 && isPlaying()) handler.sendEmptyMessageDelayed(MSG_GAP, 1000);
    }

    private void endGap() {
        if (gapLeft < 0) return;
        gapLeft = -1;
        gapCount();
    }

    private void fadeStep() {
        if (fadingPlayer == null) return;
        float f = Math.min(1f, (SystemClock.uptimeMillis() - fadeStart) / (float) fadeLength);
        setVolume(fadingPlayer, fadingGain * (1 - f));
        setVolume(player, trackGain * f);
        if (f < 1) {
            handler.sendEmptyMessageDelayed(MSG_FADE_STEP, 50);
        } else {
            endFade();
        }
    }

    private void endFade() {
        if (fadingPlayer == null) return;
        handler.removeMessages(MSG_FADE_STEP);
        fadingPlayer.release();
        fadingPlayer = null;
        setVolume(player, trackGain);
    }

    /** A player's volume (through SoundEffects, with balance and mute): factor times the focus ducking. */
    private void setVolume(MediaPlayer mp, float factor) {
        effects.duck = focusVolume * factor;
        effects.applyVolume(mp);
    }

    public void play() {
        if (queuePos < 0) return;
        if (!prepared) {
            openCurrent(true, 1);
        } else if (gapLeft > 0 && !isPlaying()) {
            // paused in the gap between songs: the countdown goes on
            playState = 2;
            gapCount();
            notifyChange(PLAYSTATE_CHANGED);
        } else if (!isPlaying()) {
            playState = 2;
            startPlayback();
        }
    }

    public void pause() {
        pausedByFocus = false;
        if (!isPlaying()) return;
        player.pause();
        playState = 3;
        handler.removeMessages(MSG_GAP);
        handler.removeMessages(MSG_PROGRESS);
        handler.removeMessages(MSG_AB_REPEAT);
        notifyChange(PLAYSTATE_CHANGED);
    }

    /** Pauses or plays; the new state (2 playing, 3 paused). */
    public int togglePause(boolean fromUser) {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
        return playState;
    }

    public void stop() {
        stop(true, true);
    }

    /** Stops and closes the file (the position is kept for the next play). */
    public void stop(boolean removeNotification, boolean notify) {
        if (prepared) {
            pendingSeek = getPosition();
        }
        endGap();
        player.reset();
        prepared = false;
        playState = queuePos >= 0 ? 4 : 0;
        handler.removeMessages(MSG_PROGRESS);
        handler.removeMessages(MSG_AB_REPEAT);
        abandonFocus();
        if (removeNotification) {
            stopForeground(true);
        }
        if (notify) {
            notifyChange(PLAYSTATE_CHANGED);
        } else {
            saveState(false);
        }
    }

    /**
     * To the next item. auto: the step comes from playback (track end, scanning), so the repeat mode
     * decides, and the queue end stops unless everything repeats; force: always a new track.
     */
    public boolean next(boolean auto, boolean force) {
        if (queue.isEmpty()) return false;
        int index = auto && !force ? nextIndex() : stepIndex(1, !auto || repeatMode == 2);
        if (index < 0) return false;
        if (!auto && skipFade(index)) return true;
        queuePos = index;
        pendingSeek = 0;
        return openCurrent(true, 1);
    }

    /** To the previous item; without force, a track played for more than 3 s starts again instead. */
    public boolean previous(boolean auto, boolean force) {
        if (queue.isEmpty()) return false;
        if (!force && prepared && getPosition() > 3000) {
            seek(0, true);
            return true;
        }
        int index = stepIndex(-1, !auto || repeatMode == 2);
        if (index < 0) return false;
        if (!auto && skipFade(index)) return true;
        queuePos = index;
        pendingSeek = 0;
        return openCurrent(true, -1);
    }

    /** precise: to the exact ms; otherwise to the nearest sync point before it (fast, for scanning). */
    public void seek(long ms, boolean precise) {
        long duration = getDuration();
        ms = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        if (!prepared) {
            pendingSeek = ms;
        } else if (Build.VERSION.SDK_INT >= 26) {
            player.seekTo(ms, precise ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
        } else {
            player.seekTo((int) ms);
        }
        scheduleAbRepeat();
        updateSession();
    }

    /** The position is known again: a cross-fade is due from there. */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) scheduleHandOver();
    }

    /** A remote current item is opened over the network: callers do it off the UI thread. */
    public boolean needsBackgroundPlay() {
        return !prepared && isRemoteAt(queuePos);
    }

    public boolean needsBackgroundNext() {
        return isRemoteAt(stepIndex(1, true));
    }

    public boolean needsBackgroundPrevious() {
        return isRemoteAt(stepIndex(-1, true));
    }

    private boolean isRemoteAt(int index) {
        return isInQueue(index) && queue.get(index).isRemote();
    }

    /** Plays the library tracks whose title, artist or album contains query (all music, shuffled, for none). */
    public void playFromVoiceSearch(String query, Bundle extras) {
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        String[] args = null;
        if (!TextUtils.isEmpty(query)) {
            where += " AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST
                    + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)";
            String like = "%" + query + "%";
            args = new String[]{like, like, like};
        }
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, where, args, null);
        if (c != null) {
            while (c.moveToNext()) {
                list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
            }
            c.close();
        }
        if (TextUtils.isEmpty(query)) {
            Collections.shuffle(list, random);
        }
        open(list, 0);
    }

    /** Posts "title - artist" to the social network with the stored sign-in. */
    public void postNowPlaying() {
        if (getCurrentItem() == null) return;
        TwitterHelper.post(this, getTrackName() + " - " + getArtistName());
    }

    // ---------------------------------------------------------------- state

    public boolean isPlaying() {
        return prepared && playState == 2;
    }

    public boolean isPaused() {
        return playState == 3;
    }

    public boolean isPlaybackActive() {
        return playState == 2 || playState == 3;
    }

    /** 0 nothing to play, 2 playing (also while a stream opens), 3 paused, 4 stopped. */
    public int getPlaybackState() {
        return playState;
    }

    /** The output file is open. */
    public boolean isAudioActive() {
        return prepared;
    }

    public long getPosition() {
        return prepared ? player.getCurrentPosition() : pendingSeek;
    }

    public long getDuration() {
        if (prepared) return player.getDuration();
        return trackInfo != null ? trackInfo.getDuration() : 0;
    }

    public boolean isScreenOn() {
        return ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
    }

    /** 0 headphones, 1 speaker, 2 bluetooth, 4 usb (the sound-effect profiles' routes); -1 unknown. */
    public int getRouteType() {
        return routeType;
    }

    public String getConnectedDeviceName() {
        return routeName;
    }

    /** Android gives apps no codec of the bluetooth link; "" lets the caller name bluetooth alone. */
    public String getBluetoothCodecName() {
        return "";
    }

    private void updateRoute() {
        if (Build.VERSION.SDK_INT < 23) return;
        int route = 1;
        String name = "";
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                route = 2;
                name = String.valueOf(device.getProductName());
                break;
            } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                route = 0;
            } else if ((type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_HEADSET) && route == 1) {
                route = 4;
            }
        }
        if (route != routeType || !name.equals(routeName)) {
            // "Start playback when a Bluetooth headset connects" (not for one there when the service starts)
            boolean connected = route == 2 && routeType >= 0 && routeType != 2;
            routeType = route;
            routeName = name;
            prefs.edit().putInt("sfx_audio_route_current", route).putString("sfx_audio_route_current_name", name).apply();
            Logger.sendBroadcast(this, new Intent(PREFIX + "audioRouteChanged").putExtra("cur_audio_route", route));
            if (connected && prefs.getBoolean("headset_insert_detect_use_bluetooth", false)) play();
        }
    }

    // ---------------------------------------------------------------- current item

    public MediaItem getCurrentItem() {
        return isInQueue(queuePos) ? queue.get(queuePos) : null;
    }

    public TrackInfo getCurrentTrackInfo() {
        return trackInfo;
    }

    /** The MediaStore id, -1 for none. */
    public long getAudioId() {
        MediaItem item = getCurrentItem();
        return item != null && item.hasMediaId() ? item.getId() : -1;
    }

    public long getAlbumId() {
        return trackInfo != null ? trackInfo.getAlbumId() : -1;
    }

    public long getArtistId() {
        return trackInfo != null ? trackInfo.getArtistId() : -1;
    }

    /** The file path or URL. */
    public String getFilePath() {
        if (trackInfo != null && trackInfo.getFilePath() != null) return trackInfo.getFilePath();
        MediaItem item = getCurrentItem();
        return item != null ? item.getPath() : null;
    }

    public String getTrackName() {
        if (trackInfo != null && !TextUtils.isEmpty(trackInfo.getTitle())) return trackInfo.getTitle();
        MediaItem item = getCurrentItem();
        return item != null ? item.getDisplayName() : null;
    }

    public String getArtistName() {
        return trackInfo != null ? trackInfo.getArtist() : null;
    }

    public String getAlbumName() {
        return trackInfo != null ? trackInfo.getAlbum() : null;
    }

    /** The year, shown after the album name. */
    public String getAlbumExtraInfo() {
        return trackInfo != null ? trackInfo.getYear() : null;
    }

    public byte[] getEmbeddedLyrics() {
        if (trackInfo == null) return null;
        if (trackInfo.getLyrics() != null) return trackInfo.getLyrics();
        int handle = JFilePlayer.getTag_Init(trackInfo.getFilePath());
        if (handle < 0) return null;
        byte[] lyrics = JFilePlayer.getTag_Binary(handle, "Lyric");
        JFilePlayer.getTag_Done(handle);
        return lyrics;
    }

    public android.graphics.Bitmap getAlbumArtScaled(int fallbackType, int effectType) {
        return trackInfo != null ? trackInfo.getArtScaled(fallbackType, effectType) : null;
    }

    public android.graphics.Bitmap getAlbumArtWithOptions(int fallbackType, boolean exact, int effectType) {
        return trackInfo != null ? trackInfo.getArtWithOptions(fallbackType, exact, effectType) : null;
    }

    public android.graphics.Bitmap getDefaultAlbumArt(int fallbackType) {
        return trackInfo != null ? trackInfo.getDefaultArt(fallbackType) : null;
    }

    // ---------------------------------------------------------------- modes, favourites, A-B

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /** Off, all, current, stop after the track, off...; the new mode. */
    public int cycleRepeatMode() {
        repeatMode = NEXT_REPEAT_MODE[repeatMode];
        notifyChange(PLAYSTATE_CHANGED);
        return repeatMode;
    }

    public int cycleShuffle() {
        shuffleMode = shuffleMode == 0 ? 1 : 0;
        shuffleOrder = null;
        notifyChange(PLAYSTATE_CHANGED);
        return shuffleMode;
    }

    public boolean isFavorite() {
        MediaItem item = getCurrentItem();
        return item != null && JMediaContentProvider.isFavorite(this, item);
    }

    /** The new rating (0 not a favourite, 5 a favourite), -1 on failure. */
    public int toggleFavorite(MediaItem item) {
        if (item == null) return -1;
        int rating = JMediaContentProvider.toggleRating(this, item);
        Logger.sendBroadcast(this, new Intent(PREFIX + "favoritechanged"));
        notifyChange(PLAYSTATE_CHANGED);
        return rating;
    }

    public void toggleCurrentFavorite() {
        toggleFavorite(getCurrentItem());
    }

    /** Marks the items as favourites (a favourites backup being restored). */
    public void addFavorites(MediaItem[] items) {
        for (MediaItem item : items) {
            if (!JMediaContentProvider.isFavorite(this, item)) {
                JMediaContentProvider.toggleRating(this, item);
            }
        }
        Logger.sendBroadcast(this, new Intent(PREFIX + "favoritechanged"));
        notifyChange(PLAYSTATE_CHANGED);
    }

    public long getAbRepeatStart() {
        return abStart;
    }

    public long getAbRepeatEnd() {
        return abEnd;
    }

    public void setAbRepeatStart(long ms) {
        abStart = ms;
        notifyChange(REPEATAB_CHANGED);
    }

    public void setAbRepeatEnd(long ms) {
        abEnd = ms;
        scheduleAbRepeat();
        notifyChange(REPEATAB_CHANGED);
    }

    public void clearAbRepeat() {
        abStart = abEnd = 0;
        handler.removeMessages(MSG_AB_REPEAT);
        notifyChange(REPEATAB_CHANGED);
    }

    /** Wakes when playback reaches B (at the current speed) to jump back to A. */
    private void scheduleAbRepeat() {
        handler.removeMessages(MSG_AB_REPEAT);
        if (abEnd > abStart && isPlaying()) {
            long delay = (long) ((abEnd - getPosition()) / effects.getSpeed());
            handler.sendEmptyMessageDelayed(MSG_AB_REPEAT, Math.max(10, delay));
        }
    }

    // ---------------------------------------------------------------- sleep timer

    /** behavior 0: pause playback after seconds; 1: start playing then (an alarm, JAlarmReceiver). */
    public void startTimer(int seconds, int behavior) {
        cancelTimer();
        timerEnd = System.currentTimeMillis() + seconds * 1000L;
        if (behavior == 1) {
            AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timerEnd, getTimerIntent());
            } else {
                alarms.setExact(AlarmManager.RTC_WAKEUP, timerEnd, getTimerIntent());
            }
        } else {
            handler.sendEmptyMessageDelayed(MSG_SLEEP_TIMER, seconds * 1000L);
        }
        notifyChange(TIMER_CHANGED);
    }

    public void cancelTimer() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(getTimerIntent());
        handler.removeMessages(MSG_SLEEP_TIMER);
        timerEnd = 0;
        notifyChange(TIMER_CHANGED);
    }

    public boolean isTimerRunning() {
        return timerEnd > System.currentTimeMillis();
    }

    /** ms left. */
    public long getTimerRemaining() {
        return Math.max(0, timerEnd - System.currentTimeMillis());
    }

    private PendingIntent getTimerIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, JAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------------------------------------------------------------- sound options

    /**
     * A named option from the settings and sound-effect screens ("Mute", "pan", "ExtSfx",
     * "Pitch_Correction", "Wide_Depth", "AM3D_...", ...), applied to the output at once.
     */
    public void setAudioOption(String name, int value) {
        effects.set(name, value);
        applyEffects();
        if (name.equals("ExtSfx")) {
            announceEffectSession(value != 0);
        }
    }

    /** A text parameter of a sound-effect engine (the BGV profile). */
    public void setAudioOption(String name, String value) {
        effects.set(name, value);
    }

    public int getOption(String name) {
        return effects.get(name, 0);
    }

    /** Opens the output again after an output or effect change: the current item, paused where it was. */
    public void restartAudio(boolean reopen) {
        effects.release();
        if (reopen && queuePos >= 0 && !prepared) {
            openCurrent(false, 1);
        } else {
            applyEffects();
        }
    }

    private void applyEffects() {
        if (!prepared) return;
        effects.apply(player);
        // in the gap between songs the ended track is not started again
        if (isPlaying() && gapLeft < 0) {
            effects.applyParams(player);
            scheduleAbRepeat();
        }
    }

    /** With external effects on, the system's equalizer apps are told the player's session. */
    private void announceEffectSession(boolean open) {
        Intent intent = new Intent(open ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        sendBroadcast(intent);
    }

    private void onSoundSettings(Intent intent) {
        String command = intent.getStringExtra("command");
        int[] values = intent.getIntArrayExtra("VALUES");
        String[] keys = "SFXCHANGE_ALL".equals(command) ? SoundEffects.SLOT_KEYS
                : "AM3DCHANGE".equals(command) ? SoundEffects.AM3D_KEYS : new String[0];
        for (int i = 0; values != null && i < values.length && i < keys.length; i++) {
            if (keys[i] != null) effects.set(keys[i], values[i]);
        }
        if ("XTALCHANGE".equals(command)) {
            effects.set("XTAL_Depth", intent.getIntExtra("Depth", 50));
            effects.set("XTAL_Mode", intent.getIntExtra("Mode", 0));
        }
        applyEffects();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        String prefix = MediaActions.getPrefPrefix(this);
        boolean option = "speed_option".equals(key) || "sfx_profile_current".equals(key);
        for (String name : SFX_PREF_KEYS) {
            option |= (prefix + name).equals(key);
        }
        if (option) {
            readPrefOptions();
            applyEffects();
        }
    }

    /** The stored options: the player's speed, balance, pitch correction and external effects, and the current profile's sound effects. */
    private void readPrefOptions() {
        Map<String, ?> stored = prefs.getAll();
        String prefix = MediaActions.getPrefPrefix(this);
        setStoredOption("speed_option", stored.get("speed_option"));
        setStoredOption("pan", prefs.getInt(MediaActions.getPanPreferenceKey(this), 100) - 100);
        setStoredOption("Pitch_Correction", stored.get("pitch_correction_FLAG"));
        setStoredOption("ExtSfx", stored.get("ext_sfx_FLAG"));
        for (String name : SFX_PREF_KEYS) {
            setStoredOption(name, stored.get(prefix + name));
        }
    }

    /** A stored int, boolean or numeric string into the effects; none stored: the default. */
    private void setStoredOption(String name, Object value) {
        try {
            if (value == null) effects.options.remove(name);
            if (value instanceof Integer) effects.set(name, (Integer) value);
            if (value instanceof Boolean) effects.set(name, (Boolean) value ? 1 : 0);
            if (value instanceof String) effects.set(name, Integer.parseInt((String) value));
        } catch (NumberFormatException e) {
            Logger.error("MPS: option " + name + ": " + value);
        }
    }

    private void setShake(boolean on) {
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors.unregisterListener(shakeListener);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (on && accelerometer != null) {
            sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /** A shake action (shake_action_mode_options_entries): 1 next, 2 previous, 3 play/pause, 4 shuffle. */
    private void shakeAction(String key, String def) {
        int action = Integer.valueOf(prefs.getString(key, def));
        if (action == 1) {
            next(false, true);
        } else if (action == 2) {
            previous(false, false);
        } else if (action == 3) {
            togglePause(true);
        } else if (action == 4) {
            cycleShuffle();
        }
    }

    // ---------------------------------------------------------------- focus

    private AudioFocusRequestCompat getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_MEDIA)
                            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(this).build();
        }
        return focusRequest;
    }

    private void abandonFocus() {
        if (focusRequest != null) {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest);
        }
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // a ringing phone: "interrupt_by_ring" off keeps playing
            if (isPlaying() && prefs.getBoolean("interrupt_by_ring", true)) {
                pause();
                pausedByFocus = true;
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // a notification sound: "interrupt_by_notification" off keeps the full volume
            focusVolume = prefs.getBoolean("interrupt_by_notification", true) ? 0.2f : 1f;
            setVolume(player, trackGain);
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focusVolume = 1f;
            setVolume(player, trackGain);
            if (pausedByFocus) {
                pausedByFocus = false;
                play();
            }
        }
    }

    // ---------------------------------------------------------------- telling the others

    private static MediaAppWidgetProvider_Base[] widgets() {
        return new MediaAppWidgetProvider_Base[]{MediaAppWidgetProvider_2x2.getInstance(),
                MediaAppWidgetProvider_2x3.getInstance(), MediaAppWidgetProvider_3x3.getInstance(),
                MediaAppWidgetProvider_4x1.getInstance(), MediaAppWidgetProvider_4x2.getInstance(),
                MediaAppWidgetProvider_4x3.getInstance(), MediaAppWidgetProvider_4x4.getInstance(),
                MediaAppWidgetProvider_5x5.getInstance()};
    }

    private String getCharset() {
        return prefs.getString("CharacterSet_Flag", "8859_1");
    }

    /** Tells the scrobbler app chosen in select_lastfm_scrobber2 (1 Simple Last.fm Scrobbler, 2 Scrobble Droid) what plays, through its public broadcast. */
    private void scrobble() {
        String app = prefs.getString("select_lastfm_scrobber2", "0");
        MediaItem item = getCurrentItem();
        if ("0".equals(app) || item == null) return;
        Intent intent = "1".equals(app) ? new Intent("com.adam.aslfms.notify.playstatechanged")
                .putExtra("state", isPlaying() ? 0 : 2).putExtra("app-name", getString(R.string.app_name))
                .putExtra("app-package", getPackageName())
                : new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS").putExtra("playing", isPlaying());
        sendBroadcast(intent.putExtra("track", getTrackName()).putExtra("artist", getArtistName())
                .putExtra("album", getAlbumName()).putExtra("duration", (int) (getDuration() / 1000))
                .putExtra("secs", (int) (getDuration() / 1000)));
    }

    private void notifyChange(String what) {
        Logger.sendBroadcast(this, new Intent(what));
        if (what.equals(META_CHANGED) || what.equals(PLAYSTATE_CHANGED) || what.equals(QUEUE_CHANGED)
                || what.equals(PROGRESS_CHANGED)) {
            for (MediaAppWidgetProvider_Base widget : widgets()) {
                widget.handleServiceBroadcast(this, what, getCharset());
            }
        }
        if (what.equals(META_CHANGED) || what.equals(PLAYSTATE_CHANGED) || what.equals(QUEUE_CHANGED)) {
            updateNext();
        }
        if (what.equals(META_CHANGED) || what.equals(PLAYSTATE_CHANGED)) {
            scrobble();
            JFilePlayer.setPlayerState(isPlaying() ? 2 : 0, player.getAudioSessionId());
            updateSession();
            updateNotification();
            saveState(false);
        } else if (what.equals(QUEUE_CHANGED)) {
            saveState(true);
            updateSessionQueue();
        }
    }

    /** The play task's thread and the main thread both publish the session: one at a time. */
    private synchronized void updateSession() {
        MediaItem item = getCurrentItem();
        int state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING
                : item != null ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_NONE;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)
                .setActiveQueueItemId(queuePos)
                .setState(state, getPosition(), isPlaying() ? effects.getSpeed() : 0f).build());
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTrackName())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
                // without a duration the system's media notification shows no progress bar
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        prefs.getBoolean("notification_hide_progress_FLAG", false) ? -1 : getDuration());
        if (trackInfo != null) {
            // the system lock screen (lockscreen_mode 0) shows this art: lockscreen_background_picture_preferences2
            // 0 as it is, 1 and 2 blurred (radius 3 and 5, as the player lock screen's choices 2 and 3)
            int blur = "0".equals(prefs.getString("lockscreen_mode", "0"))
                    ? Integer.valueOf(prefs.getString("lockscreen_background_picture_preferences2", "2")) : 0;
            android.graphics.Bitmap art = trackInfo.getArt(0);
            if (art != sessionArtSource || blur != sessionArtBlur) {
                // blurred once per picture and choice, not on every seek or state change
                sessionArt = blur > 0 ? unnamed.BitmapCompressor.blur(this, art, 2 * blur + 1, 250, false) : art;
                sessionArtSource = art;
                sessionArtBlur = blur;
            }
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, sessionArt);
        }
        session.setMetadata(metadata.build());
        session.setActive(item != null || autoConnected);
    }

    /** The queue as a car head unit lists it: item id = queue position (onSkipToQueueItem), media id as the recent entry's. */
    private void updateSessionQueue() {
        ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            items.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIds.encodeWithParent("$" + i, MediaIds.encode("__BY_PLAYLIST__", "-4")))
                    .setTitle(queue.get(i).getDisplayName()).build(), i));
        }
        session.setQueue(items);
        session.setQueueTitle(getString(R.string.nowplaying_title));
        updateSession();
    }

    private PendingIntent commandIntent(String command) {
        Intent intent = new Intent(SERVICECMD + "." + command).setComponent(new ComponentName(this, MediaPlaybackService.class));
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MediaPlaybackActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        boolean playing = isPlaying();
        // favorite_button_entries: 1 instead of previous; 2, 3 (instead of shuffle / repeat, which the notification lacks) after next
        int favorites = Integer.valueOf(prefs.getString("notification_show_favorites", "0"));
        NotificationCompat.Action favorite = favorites == 0 ? null : new NotificationCompat.Action(isFavorite() ? R.drawable.widget_def_v3_btn_dark_fav_on_selector
                : R.drawable.widget_def_v3_btn_dark_fav_off_selector, getString(R.string.favorites), commandIntent("favorite"));
        String artMode = prefs.getString("notification_albumart_mode", "0");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getCurrentItem() != null ? getTrackName() : getString(R.string.app_name))
                .setContentText(getArtistName())
                .setSubText(getAlbumName())
                // notification_albumart_mode (as the widgets' album-art mode): 1 no art, 2 large art
                .setLargeIcon(trackInfo == null || "1".equals(artMode) ? null : "2".equals(artMode) ? trackInfo.getDefaultArt(0) : trackInfo.getArt(0))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(favorites == 1 ? favorite : new NotificationCompat.Action(android.R.drawable.ic_media_previous,
                        getString(R.string.jacc_previous_button), commandIntent("previous")))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(R.string.jacc_playpause_button), commandIntent("togglepause"))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.jacc_next_button), commandIntent("next"));
        if (favorites > 1) builder.addAction(favorite);
        // notification_style 1: the system's media notification; 0: the player's own, expandable
        // (notification_use_expanded_FLAG) to its buttons or, with expanded style 1, to the large album art
        if ("1".equals(prefs.getString("notification_style", "0"))) {
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        } else if (!prefs.getBoolean("notification_use_expanded_FLAG", true)) {
            builder.mActions.clear();
        } else if ("1".equals(prefs.getString("notification_expanded_style", "0")) && trackInfo != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(trackInfo.getDefaultArt(0)));
        }
        if (!"0".equals(prefs.getString("notification_show_close", "0"))) {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), commandIntent("close"));
        }
        return builder.build();
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Foreground with the notification while playing; otherwise a plain notification, none without a track. */
    private void updateNotification() {
        if (isPlaying()) {
            startForegroundNotification();
            return;
        }
        stopForeground(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // "notification_icon_show_always_FLAG": a stopped track keeps its notification too
        if (getCurrentItem() != null && (playState != 4 || prefs.getBoolean("notification_icon_show_always_FLAG", false))) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * A remote file (SMB, WebDAV, cloud drive) handed to the player through JSmbFile, or from its copy
     * in the music disk cache; the bytes the player reads in order from the start fill that copy.
     */
    private static class NetworkDataSource extends MediaDataSource {
        private final NetworkStream stream = new JSmbFile();
        private byte[] chunk = new byte[0];
        private final String path;
        private RandomAccessFile cached;
        private File part;
        private FileOutputStream partOut;
        private long written;

        NetworkDataSource(Context context, String path) throws IOException {
            this.path = path;
            JMusicDiskCacheManager.initRootDir(context);
            String copy = JMusicDiskCacheManager.get(path);
            if (copy != null) {
                cached = new RandomAccessFile(copy, "r");
                return;
            }
            if (!stream.open(path)) throw new IOException("cannot open " + path);
            part = new File(JMusicDiskCacheManager.getRootDir(), JMusicDiskCacheManager.getKeyFromPath(path) + ".part");
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            if (cached != null) {
                cached.seek(position);
                return cached.read(buffer, offset, size);
            }
            if (position >= stream.length()) return -1;
            if (chunk.length < size) chunk = new byte[size];
            int n = stream.seek(position, 0) ? stream.read(chunk, size) : -1;
            if (n < 0) throw new IOException("read failed at " + position);
            System.arraycopy(chunk, 0, buffer, offset, n);
            if (part != null && position == written && n > 0) keep(n);
            return n == 0 ? -1 : n;
        }

        /** Appends the bytes just read to the copy; the whole file read goes into the cache. */
        private void keep(int n) {
            try {
                if (partOut == null) {
                    // the system may have cleared the app's cache folder meanwhile
                    part.getParentFile().mkdirs();
                    partOut = new FileOutputStream(part);
                }
                partOut.write(chunk, 0, n);
                written += n;
                if (written == stream.length()) {
                    partOut.close();
                    partOut = null;
                    if (part.renameTo(new File(part.getParent(), JMusicDiskCacheManager.getKeyFromPath(path))))
                        JMusicDiskCacheManager.put(path, written);
                    part = null;
                }
            } catch (IOException e) {
                drop();
            }
        }

        private void drop() {
            try {
                if (partOut != null) partOut.close();
            } catch (IOException ignored) {
            }
            partOut = null;
            if (part != null) part.delete();
            part = null;
        }

        @Override
        public long getSize() {
            try {
                return cached != null ? cached.length() : stream.length();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public synchronized void close() {
            drop();
            try {
                if (cached != null) cached.close();
            } catch (IOException ignored) {
            }
            stream.close();
        }
    }
}
