package tech.taltato.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start command, not a test: {@code mvn -q test -Dtest=Launch -Dlink=URL [-Dquality=4K]}.
 * It plays the host's part under Robolectric: shares the link with MainActivity, keeps the main
 * Looper running, creates the download service when the app starts it, and when the task ends
 * (or after two minutes) prints the download history and the notifications posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Path storage = Files.createTempDirectory("snatch-storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("link"));
        if (System.getProperty("quality") != null) send.putExtra("quality", System.getProperty("quality"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();

        ServiceController<SnatchForegroundDownloadService> service = null;
        boolean ended = false;
        for (long end = System.currentTimeMillis() + 120_000; !ended && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(SnatchForegroundDownloadService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
                ended |= SnatchForegroundDownloadService.ACTION_STOP_SERVICE.equals(started.getAction());
            }
        }

        ShadowLog.stream = null;
        System.out.println("Download history: " + SnatchDatabaseHelper.getInstance(activity).getAllTasksAsJson().toString(2));
        if (service == null) return;
        for (Notification n : shadowOf(service.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
