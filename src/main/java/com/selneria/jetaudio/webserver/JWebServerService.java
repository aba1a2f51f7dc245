/*
 * Foreground service that runs a file-sharing server on the device IP: HttpFileServer for mode 0,
 * DavHandler for any other mode. ACTION_START replaces any existing server using the root path,
 * port (default 8800) and mode extras, and starts it with a 10000 ms socket timeout. On success it
 * updates the ongoing notification with the URL and broadcasts the mode as server_status; on
 * failure it shows a toast and stops itself. ACTION_EXIT, also sent from the notification, stops
 * the server and the service and broadcasts -1. The server, root path and running flag are static
 * and guarded by lock, so getServerStatus can be queried from elsewhere.
 */
package com.selneria.jetaudio.webserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.selneria.jetaudio.networkBrowser.JNetworkUtils;
import com.selneria.jetaudioplut.R;

import org.nanohttpd.protocols.http.NanoHTTPD;

import java.io.IOException;

import unnamed.AppSettings;
import unnamed.DavHandler;
import unnamed.FeatureFlags;
import unnamed.HttpFileServer;
import unnamed.NotificationBuilders;
import unnamed.NotificationChannelFactory;
import unnamed.Logger;

public class JWebServerService extends Service {

  public static final String ACTION_EXIT
      = "com.selneria.jetaudioplut.webserverservicecommand.exit";
  public static final String ACTION_START
      = "com.selneria.jetaudioplut.webserverservicecommand.start";

  public static final String KEY_SERVER_MODE = "mode";
  public static final String KEY_ROOT_PATH = "root_path";
  public static final String KEY_PORT = "port";

  public static String rootPath = "";
  public static NanoHTTPD server;

  public static boolean serverRunning;
  /**
   * Guards server, rootPath and serverRunning in every read and write in this class.
   */
  public static Object lock = new Object();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.log("WEB: onCreate");
    resetState();
    synchronized (lock) {
      serverRunning = true;
    }
    // Enters the foreground at once with only the title, before any start command has been
    // handled.
    startForegroundNotification(getString(R.string.wifi_transfer), "");
  }

  @Override
  public void onDestroy() {
    Logger.log("WEB: onDestroy");
    stopForegroundCompat(true);
    try {
      synchronized (lock) {
        if (server != null) {
          server.stop();
        }
      }
    } catch (Exception e) {
    }
    resetState();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no action, so nothing is started.
    if (intent == null) {
      return START_NOT_STICKY;
    }

    try {
      Logger.log("WEB: onStartCommand: ============================================================");
      Logger.log("WEB: onStartCommand: " + intent.getAction());

      String action = intent.getAction();
      if (ACTION_EXIT.equals(action)) {
        stopForegroundCompat(true);
        synchronized (lock) {
          if (server != null) {
            server.stop();
          }
        }
        stopSelf();
        Logger.sendBroadcast(this,
            new Intent("com.selneria.jetaudioplut.webServerStatusChanged")
                .putExtra("server_status", -1));

      } else if (ACTION_START.equals(action)) {
        // The lock is held across stop, create and start, so status readers never see a replaced
        // but not yet started server.
        synchronized (lock) {
          if (server != null) {
            server.stop();
          }

          rootPath = intent.getStringExtra(KEY_ROOT_PATH);
          String deviceIp = JNetworkUtils.getDeviceIpAddress(this);
          // With no IP address the server stays null, and the failure branch below runs.
          if (!TextUtils.isEmpty(deviceIp)) {
            String ip = deviceIp;
            int port = intent.getIntExtra(KEY_PORT, 8800);
            int mode = intent.getIntExtra(KEY_SERVER_MODE, 0);
            if (mode == 0) {
              server = new HttpFileServer(this, ip, port, rootPath);
            } else {
              server = new DavHandler(this, ip, port, rootPath);
            }
            try {
              // A failed start, for example a port already in use, is only logged; isAlive then
              // decides between success and failure.
              server.start(10000);
            } catch (IOException e) {
              Logger.log("WEB: server start error: " + e.toString());
            }

            if (server.isAlive()) {
              String deviceUrl = "http://" + ip + ":" + port;
              String contentText = String.format(getString(R.string.wifi_transfer_webdav_started_msg), deviceUrl);
              // The localized message is split at its newlines: exactly two lines become the
              // notification text and subtext, and any other count is shown whole as the text.
              String [] strs = contentText.split("\n");
              if (strs != null && strs.length == 2) {
                startForegroundNotification(strs[0], strs[1]);
              } else {
                startForegroundNotification(contentText, "");
              }
              Logger.sendBroadcast(this,
                  new Intent("com.selneria.jetaudioplut.webServerStatusChanged")
                      .putExtra("server_status", mode));
            }
          }

          // The server is null when no IP was found and not alive when start failed; both cases
          // toast and stop the service.
          if (server == null || !server.isAlive()) {
            String errorMessage = getString(R.string.wifi_transfer_start_failed);
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
            if (server != null) {
              server.stop();
            }
            stopSelf();
          }
        }
      }
    } catch (Exception e) {
      Logger.log("DOWNLOAD: onHandleIntent error: " + e.toString());
    }
    return START_NOT_STICKY;
  }

  /**
   * Tapping the notification and its stop action both send ACTION_EXIT to this service. Any
   * exception gives null, which startForegroundNotification skips.
   */
  public final Notification createNotification(String title, String text) {
    try {
      Context context = this.getBaseContext();
      NotificationBuilders.Builder builder = new NotificationBuilders.Builder(context, "jetaudio_webserver_notification_channel");
      builder.setSmallIcon(R.drawable.stat_notify_webserver)
          .setPriority(1)
          .setDefaults(0)
          .setOngoing(true);

      builder.setContentTitle(getString(R.string.wifi_transfer));

      if (!TextUtils.isEmpty(title)) {
        builder.setContentText(title);
      }
      if (!TextUtils.isEmpty(text)) {
        builder.setSubText(text);
      }

      ComponentName service = new ComponentName(context, JWebServerService.class);
      Intent iPlay = new Intent(ACTION_EXIT);
      iPlay.setComponent(service);
      PendingIntent piP = createServicePendingIntent(context, iPlay);
      builder.setContentIntent(piP);

      iPlay = new Intent(ACTION_EXIT);
      iPlay.setComponent(service);
      // Both intents are equal and use request code 0, so they resolve to the same PendingIntent.
      PendingIntent piEx = createServicePendingIntent(context, iPlay);
      builder.addAction(R.drawable.ic_menu_cancel, context.getString(R.string.timer_stop),
          piEx);

      return builder.build();
    } catch (Exception e) {
      return null;
    }
  }

  public final void createNotificationChannel2() {
    // Creating the channel is repeated on every call; creating a channel that already exists does
    // not duplicate it.
    if (AppSettings.supportsNotificationChannels()) {
      NotificationChannel nc = NotificationChannelFactory.create("jetaudio_webserver_notification_channel",
          "WebServer Notification", NotificationManager.IMPORTANCE_DEFAULT);
      nc.setDescription("jetAudio WebServer Notification");
      nc.setShowBadge(false);
      nc.setSound(null, null);

      NotificationManager service = getSystemService(NotificationManager.class);
      service.createNotificationChannel(nc);
    }
  }

  public static PendingIntent createServicePendingIntent(Context context, Intent intent) {
    return PendingIntent.getService(context, 0, intent, FeatureFlags.getPendingIntentFlags());
  }

  public final void startForegroundNotification(String title, String text) {
    try {
      createNotificationChannel2();

      Notification notification = createNotification(title, text);
      if (notification != null) {
        // The fixed id 1 means each call replaces the same ongoing notification.
        startForeground(1, notification);
      }
    } catch (Exception e) {
    }
  }

  public final void stopForegroundCompat(boolean removeNotification) {
    Logger.log("WEB: stopForeground: " + removeNotification);
    super.stopForeground(removeNotification);
  }

  public void resetState() {
    synchronized (lock) {
      serverRunning = false;
      server = null;
      rootPath = "";
    }
  }

  /** Returns 0 for the plain web server, 1 for the other mode, -1 when not running. */
  public static int getServerStatus() {
    // The flag is checked first, then the server's liveness under the lock; status 1 covers any
    // server that is not an HttpFileServer.
    if (isServerRunning()) {
      synchronized (lock) {
        if (server != null && server.isAlive()) {
          return (server instanceof HttpFileServer) ? 0 : 1;
        }
      }
    }
    return -1;
  }

  public static boolean isServerRunning() {
    synchronized (lock) {
      return serverRunning;
    }
  }

}
