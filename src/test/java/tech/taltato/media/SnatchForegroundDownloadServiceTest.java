/*
 * Drives the foreground download service under Robolectric. Start intents put it in the foreground
 * with an ongoing notification on its own channel. The static updateDirect and notifyComplete
 * calls rewrite the progress notification or add completion ones. Each completion notification
 * opens the saved file through a file-provider content URI, typed by the file's extension. The
 * last steps show that each start needs its own stop before the service stops itself.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SnatchForegroundDownloadServiceTest {
    /**
     * Every action intent carries the same file-name extra, so starts and stops all refer to
     * clip.mp4.
     */
    private static Intent action(String action) {
        return new Intent(action).putExtra(SnatchForegroundDownloadService.EXTRA_FILE_NAME, "clip.mp4");
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Finds a file's completion notification by its title and returns the intent its PendingIntent
     * would launch, or null when none matches.
     */
    private static Intent opening(NotificationManager nm, String fileName) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (("✓ Download Complete: " + fileName).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        return null;
    }

    @Test
    public void runsInTheForegroundWithProgressAndCompletionNotifications() throws Exception {
        File external = TestSupport.freshStart();
        ServiceController<SnatchForegroundDownloadService> controller = Robolectric.buildService(
                SnatchForegroundDownloadService.class, action(SnatchForegroundDownloadService.ACTION_START_DOWNLOAD));
        // create, then startCommand with start id 1, runs the start action once, which is what
        // puts the service in the foreground.
        SnatchForegroundDownloadService service = controller.create().startCommand(0, 1).get();
        NotificationManager nm = service.getSystemService(NotificationManager.class);

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(SnatchForegroundDownloadService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(SnatchForegroundDownloadService.CHANNEL_ID, ongoing.getChannelId());
        assertNotNull(nm.getNotificationChannel(SnatchForegroundDownloadService.CHANNEL_ID));
        // The ongoing flag keeps the progress notification from being swiped away while the
        // download runs.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Throttled to one update every 250 ms, except for 0 and 100.
        Thread.sleep(260);
        SnatchForegroundDownloadService.updateDirect(service, "clip.mp4", 42, "3 MB/s");
        SnatchForegroundDownloadService.updateDirect(service, "clip.mp4", 43, "3 MB/s");
        assertEquals("Downloading: 42% • 3 MB/s", text(shadowOf(nm).getNotification(SnatchForegroundDownloadService.NOTIFICATION_ID)));
        // 100 bypasses the throttle, so it shows even though it follows 43 within milliseconds.
        SnatchForegroundDownloadService.updateDirect(service, "clip.mp4", 100, "done");
        assertEquals("Downloading: 100% • done", text(shadowOf(nm).getNotification(SnatchForegroundDownloadService.NOTIFICATION_ID)));

        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4");
        File song = new File(external, "Music/song.mp3");
        // One file under the public Downloads dir and one under external Music. freshStart pointed
        // both at the same temp dir, and each file is written before notifyComplete so the call
        // refers to a real file.
        for (File f : new File[]{video, song}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
            SnatchForegroundDownloadService.notifyComplete(service, f.getName(), f.getAbsolutePath());
            // The pause makes the two completion calls happen at different milliseconds.
            Thread.sleep(2);
        }
        // Three notifications: the progress one plus one for each completed file.
        assertEquals(3, shadowOf(nm).size());
        Intent openVideo = opening(nm, "clip.mp4");
        Intent openSong = opening(nm, "song.mp3");
        // The URI places the file under the external root, so Download/clip.mp4 is relative to the
        // temp dir.
        assertEquals("content://tech.taltato.media.fileprovider/external/Download/clip.mp4", openVideo.getDataString());
        assertEquals("video/mp4", openVideo.getType());
        assertEquals("audio/mpeg", openSong.getType());
        // Read permission on the URI is what lets the app that handles the view intent open the
        // file.
        assertTrue((openVideo.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A second download needs its own stop before the service stops.
        controller.withIntent(action(SnatchForegroundDownloadService.ACTION_START_DOWNLOAD)).startCommand(0, 2);
        controller.withIntent(action(SnatchForegroundDownloadService.ACTION_STOP_SERVICE)).startCommand(0, 3);
        // After the first stop one download is still counted, so the service stays up.
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.withIntent(action(SnatchForegroundDownloadService.ACTION_STOP_SERVICE)).startCommand(0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
