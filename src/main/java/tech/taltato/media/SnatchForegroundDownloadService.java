/*
 * Runs a started Android service in the foreground while downloads are active, and counts start
 * and stop requests to decide when to shut down. The static helpers send start and stop intents.
 * Progress and completion calls skip intents and reach the running instance through a volatile
 * static field, so they do nothing before onCreate or after onDestroy. onCreate creates the
 * channel, takes a partial wake lock capped at 30 minutes and promotes the service with an
 * indeterminate notification. updateNotification replaces that same notification with throttling,
 * and showComplete posts separate tappable notices.
 */
package tech.taltato.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/*
 * Foreground service that keeps downloads alive in the background and shows
 * an ongoing progress notification, plus a completion notification per file.
 */
public class SnatchForegroundDownloadService extends Service {
    
    private static final String TAG = "SNATCH_SERVICE";
    public static final String CHANNEL_ID = "snatch_download_channel";
    /**
     * Shared by startForeground and updateNotification, so each progress update replaces the
     * foreground notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 8801;
    public static final int COMPLETE_NOTIFICATION_ID = 8802;

    public static final String ACTION_START_DOWNLOAD = "ACTION_START_DOWNLOAD";
    public static final String ACTION_UPDATE_PROGRESS = "ACTION_UPDATE_PROGRESS";
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
    public static final String EXTRA_SPEED = "EXTRA_SPEED";
    public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";

    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Raised by each start intent and lowered by each stop intent; the service stops once it
     * reaches zero or below.
     */
    private int activeDownloadCount = 0;
    /**
     * Wall-clock millis of the last posted progress notification, read and written only inside the
     * synchronized updateNotification.
     */
    private long lastNotificationUpdate = 0;

    // Running instance, used by the static helpers
    private static volatile SnatchForegroundDownloadService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the notification setup so the static helpers can reach this instance even if
        // the later steps throw.
        instance = this;
        
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The manager must be assigned first, because createNotificationChannel skips channel
            // creation when it is null.
            createNotificationChannel();

            // Acquire WakeLock to prevent OS from killing downloads when screen turns off
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "snatch:download_wakelock");
                    // 30 * 60 * 1000 = 1,800,000 ms; the lock releases itself after that, and
                    // onDestroy releases it sooner if it is still held.
                    wakeLock.acquire(30 * 60 * 1000L); // Hold for up to 30 minutes
                    Log.d(TAG, "✅ Download WakeLock acquired");
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not acquire WakeLock: " + e.getMessage());
            }
            
            // Show initial status
            Notification notif = buildNotification("SNATCH Engine Active", 0, "4-Segment Turbo Speed");
            // From Q onward the three-argument overload declares the data-sync foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notif);
            }
        } catch (Exception e) {
            Log.e(TAG, "Foreground service start catch: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // We use standalone start/stop helper pattern
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (ACTION_START_DOWNLOAD.equals(action)) {
                activeDownloadCount++;
                String name = intent.getStringExtra(EXTRA_FILE_NAME);
                // Each new download resets the notification to the indeterminate state, with a
                // default title when no file name was passed.
                updateNotification(name != null ? name : "Downloading Video", 0, "Starting 4-segment stream...");
            } else if (ACTION_STOP_SERVICE.equals(action)) {
                activeDownloadCount--;
                // Example: two starts then two stops give counts 2, 1, 0, so only the second stop
                // ends the service.
                if (activeDownloadCount <= 0) {
                    try {
                        stopForeground(true);
                        stopSelf();
                    } catch (Exception e) {
                        // Ignore exception on exit
                    }
                }
            }
        }
        return START_NOT_STICKY; // Do not restart after being killed
    }

    /**
     * Updates the ongoing progress notification.
     */
    public synchronized void updateNotification(String fileName, int percent, String speedStr) {
        long now = System.currentTimeMillis();
        // Throttle intermediate progress updates to at most one every 250 ms
        if ((now - lastNotificationUpdate) < 250 && percent > 0 && percent < 100) {
            return;
        }
        // Only posts that pass the throttle reset the clock. 0% and 100% bypass it: if the last
        // post was at t=1000, a 40% call at t=1200 is dropped but a 100% call at t=1200 is shown.
        lastNotificationUpdate = now;

        try {
            if (notificationManager != null) {
                Notification notif = buildNotification(fileName, percent, speedStr);
                notificationManager.notify(NOTIFICATION_ID, notif);
            }
        } catch (Exception e) {
            // Silent on notification errors
        }
    }

    public void showComplete(String fileName, String filePath) {
        try {
            if (notificationManager == null) {
                // Refetched here because onCreate may have failed before assigning the manager,
                // and the channel is recreated for the same reason.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            createNotificationChannel();
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read-grant flag lets the viewing app open the FileProvider content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    // getUriForFile throws when the file lies outside the paths configured for
                    // this authority; the catch below then drops the notification.
                    Uri uri = FileProvider.getUriForFile(
                            this, getPackageName() + ".fileprovider", file);
                    // Only a path ending in .mp3 gets audio/mpeg; every other existing file is
                    // typed video/mp4.
                    String mime = filePath.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
                    intent.setDataAndType(uri, mime);
                }
            }
            
            // The time-based request code gives each completion its own PendingIntent instead of
            // reusing one. FLAG_IMMUTABLE meets the mutability-flag requirement of newer Android
            // releases.
            PendingIntent pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), 
                    intent, PendingIntent.FLAG_IMMUTABLE);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("✓ Download Complete: " + fileName)
                .setContentText("Tap to open • Saved to Gallery/Downloads")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
                
            // The time-based id keeps each completion as a separate notification; two calls in the
            // same millisecond share an id, and the second replaces the first.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } catch (Exception e) {
            Log.w(TAG, "Show complete notification error: " + e.getMessage());
        }
    }

    private Notification buildNotification(String title, int progress, String speed) {
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another
        // copy.
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, openIntent, 
                PendingIntent.FLAG_IMMUTABLE);

        // Example: progress 42 with speed "1.2 MB/s" gives "Downloading: 42% • 1.2 MB/s"; progress
        // 0 or below shows the engine label instead.
        String progText = progress > 0 ? "Downloading: " + progress + "% • " + (speed != null ? speed : "") : 
                          "4-Segment Turbo Engine • " + (speed != null ? speed : "");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(progText)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW);

        // 1 to 99 draws a determinate bar and 0 draws an indeterminate one; 100 and negative
        // values set no bar.
        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false);
        } else if (progress == 0) {
            builder.setProgress(100, 0, true); // Indeterminate
        }

        return builder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // IMPORTANCE_LOW keeps progress updates silent; creating a channel whose id
                // already exists does not duplicate it.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "SNATCH Turbo Downloads", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Background download progress notifications for SNATCH");
                channel.enableVibration(false);
                channel.setShowBadge(false);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so updateDirect and notifyComplete stop reaching a service that is being
        // destroyed.
        instance = null;
        // isHeld is checked because the timed lock may already have expired, and releasing an
        // unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    // ── Static Helpers ──
    public static void start(Context context, String fileName) {
        try {
            Intent intent = new Intent(context, SnatchForegroundDownloadService.class);
            intent.setAction(ACTION_START_DOWNLOAD);
            intent.putExtra(EXTRA_FILE_NAME, fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O onward startForegroundService requires startForeground to be called soon
                // after, which onCreate does.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "Foreground service start ignored: " + e.getMessage());
        }
    }

    public static void updateDirect(Context context, String fileName, int percent, String speed) {
        // Reads the volatile field once so the null check and the call use the same reference.
        SnatchForegroundDownloadService service = instance;
        if (service != null) {
            service.updateNotification(fileName, percent, speed);
        }
    }

    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, SnatchForegroundDownloadService.class);
            intent.setAction(ACTION_STOP_SERVICE);
            // Sent through startService rather than stopService so the stop passes through
            // onStartCommand and the download count.
            context.startService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing when no instance exists, so callers must report completion before the stop that
     * ends the service.
     */
    public static void notifyComplete(Context context, String fileName, String filePath) {
        SnatchForegroundDownloadService service = instance;
        if (service != null) {
            service.showComplete(fileName, filePath);
        }
    }
}
