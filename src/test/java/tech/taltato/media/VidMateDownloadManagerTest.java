/*
 * Runs the download manager end to end against a MockWebServer that serves byte arrays by path.
 * Each test starts a plain or a muxed video-plus-audio download. It then waits on the main Looper
 * until the task asks the foreground service to stop. Afterwards it checks the saved file, the
 * listener callbacks, the history row, the request count and that no temp files for the task
 * remain in the cache dir. Cases cover ranged parts fetched in parallel, falling back to one
 * stream, servers without ranges, errors, muxing, too-small audio, and pausing and cancelling.
 */
package tech.taltato.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.taltato.media.TestSupport.await;
import static tech.taltato.media.TestSupport.context;
import static tech.taltato.media.TestSupport.status;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VidMateDownloadManagerTest {
    /**
     * A new server for each test instance, shut down in tearDown. files collects every path served
     * so far, because each serve call replaces the dispatcher with one built from the whole map.
     */
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Recorder listener = new Recorder();
    /**
     * A process-wide singleton shared by all tests; each test uses its own task ids.
     */
    private final VidMateDownloadManager manager = VidMateDownloadManager.getInstance();

    static class Recorder implements VidMateDownloadManager.DownloadListener {
        /**
         * The test thread polls these values while callbacks may come from download threads, hence
         * the copy-on-write list and the volatile fields.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile String completedPath;
        volatile String error;

        @Override
        public void onProgress(String taskId, int progressPct, long downloaded, long total, String speed) {
            // Only the percentage is kept; the tests only check that some progress was reported.
            progress.add(progressPct);
        }

        @Override
        public void onComplete(String taskId, String path, String fileName, long fileSize) {
            completedPath = path;
        }

        @Override
        public void onError(String taskId, String errorMessage) {
            error = errorMessage;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Because the dispatcher is rebuilt from the shared map, paths added earlier are served with
     * the newest range and throttle settings too.
     */
    private String serve(String path, byte[] body, boolean ranges, long bytesPerSecond) {
        files.put(path, body);
        server.setDispatcher(TestSupport.files(files, ranges, bytesPerSecond));
        return server.url(path).toString();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable for a given length.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private File[] leftovers(String taskId) {
        // Temp files are matched by task id in their names, as temp_vid_ and temp_aud_ files are.
        return context().getCacheDir().listFiles((dir, name) -> name.contains(taskId));
    }

    @Test
    public void largeFileIsFetchedInParallelPartsAndRecorded() throws Exception {
        // A created service lets the test read the progress notification afterwards; it is
        // destroyed at the end.
        SnatchForegroundDownloadService service = Robolectric.buildService(SnatchForegroundDownloadService.class,
                new Intent(SnatchForegroundDownloadService.ACTION_START_DOWNLOAD)).create().get();
        // 2 MB plus 77 bytes, so the file is split into parts and the last part is shorter than
        // the rest.
        byte[] video = random(2 * 1024 * 1024 + 77);
        String url = serve("/v.mp4", video, true, 0);

        // The colon in the file name becomes an underscore in the saved name, as the expected file
        // below shows.
        manager.startDownload(context(), "big", url, "My clip: 1.mp4", "video/mp4", "1080p", "https://site/page", listener);

        assertTrue(await(TestSupport::taskEnded, 20000));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "My clip_ 1.mp4");
        assertEquals(saved.getAbsolutePath(), listener.completedPath);
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        // The 1-byte probe, then one request a part.
        assertTrue(server.getRequestCount() >= 4);
        assertFalse(listener.progress.isEmpty());
        JSONObject row = SnatchDatabaseHelper.getInstance(context()).getAllTasksAsJson().getJSONObject(0);
        assertEquals("COMPLETED", row.getString("status"));
        assertEquals(saved.getAbsolutePath(), row.getString("filePath"));
        assertEquals(video.length, row.getLong("totalBytes"));
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        String text = shadowOf(nm).getNotification(SnatchForegroundDownloadService.NOTIFICATION_ID)
                .extras.getString("android.text");
        // The last progress text ends with a speed in MB/s.
        assertTrue(text, text.endsWith("MB/s"));
        // No part files for this task remain in the cache once the file is assembled.
        assertEquals(0, leftovers("big").length);
        service.onDestroy();
    }

    @Test
    public void partsAnsweredWithTheWholeFileFallBackToOneStream() throws Exception {
        byte[] video = random(1024 * 1024);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The probe is answered as asked; every part gets a plain 200 with the whole file.
                boolean probe = "bytes=0-0".equals(request.getHeader("Range"));
                // Content-Range always claims only byte 0, but the parts get a plain 200 with the
                // whole body; the saved file must still match the original exactly.
                return new MockResponse().setResponseCode(probe ? 206 : 200)
                        .setHeader("Content-Range", "bytes 0-0/" + video.length)
                        .setBody(probe ? new Buffer().write(video, 0, 1) : new Buffer().write(video));
            }
        });

        manager.startDownload(context(), "whole", server.url("/whole.mp4").toString(), "whole.mp4", "video/mp4", null, null, listener);

        assertTrue(await(TestSupport::taskEnded, 20000));
        assertArrayEquals(video, Files.readAllBytes(new File(listener.completedPath).toPath()));
    }

    @Test
    public void serverWithoutRangesGoesThroughOneStreamAndMp3LandsInMusic() throws Exception {
        byte[] song = random(600 * 1024);
        // Without range support and throttled to 800 KB/s, the 600 KB body takes under a second.
        String url = serve("/song", song, false, 800 * 1024);

        manager.startDownload(context(), "song", url, "tune.mp3", "audio/mpeg", null, null, listener);

        assertTrue(await(TestSupport::taskEnded, 20000));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tune.mp3");
        assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
        assertFalse(listener.progress.isEmpty());
        // Exactly two requests: the range probe and the single full stream.
        assertEquals(2, server.getRequestCount());
        assertEquals("COMPLETED", status("song"));
        // The audio MIME type sends the mp3 to the public Music dir and marks the history row as
        // audio-only.
        assertTrue(SnatchDatabaseHelper.getInstance(context()).getAllTasksAsJson().getJSONObject(0).getBoolean("isAudioOnly"));
    }

    @Test
    public void failingAndEmptyUrlsEndInErrors() throws Exception {
        // The path is not in the map, so the dispatcher answers 404.
        manager.startDownload(context(), "missing", server.url("/gone.mp4").toString(), "gone.mp4", "video/mp4", null, null, listener);
        assertTrue(await(TestSupport::taskEnded, 20000));
        assertNotNull(listener.error);
        assertEquals("FAILED", status("missing"));

        Recorder refused = new Recorder();
        // An empty URL is refused before startDownload returns: the error is already set and no
        // history row is written.
        manager.startDownload(context(), "empty", "", "x.mp4", "video/mp4", null, null, refused);
        assertEquals("Invalid stream URL", refused.error);
        assertNull(status("empty"));
    }

    /**
     * Registers tracks under the cache temp paths the manager downloads into, so the shadow
     * extractor finds them when muxing; this is done before the download starts.
     */
    private void registerTracks(String taskId, byte[] videoSamples, byte[] audioSamples) {
        File cache = context().getCacheDir();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(cache, "temp_vid_" + taskId + ".mp4").getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), videoSamples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(cache, "temp_aud_" + taskId + ".m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), audioSamples);
    }

    @Test
    public void muxedDownloadJoinsVideoAndAudioTracks() throws Exception {
        byte[] videoSamples = random(3000);
        byte[] audioSamples = random(1000);
        registerTracks("mux", videoSamples, audioSamples);
        String video = serve("/video", random(40000), true, 0);
        String audio = serve("/audio", random(9000), true, 0);

        manager.startMuxedDownload(context(), "mux", video, audio, "both.mp4", "video/mp4", "4K", "https://yt", listener);

        assertTrue(await(TestSupport::taskEnded, 20000));
        assertNull(listener.error);
        File saved = new File(listener.completedPath);
        // With the default muxer shadow the output is the raw samples, so its size is the two
        // sample sizes added together, not the downloaded sizes.
        assertEquals(videoSamples.length + audioSamples.length, saved.length());
        assertEquals("COMPLETED", status("mux"));
        assertEquals(0, leftovers("mux").length);
    }

    @Test
    public void muxedDownloadFailsWhenAudioIsTooSmall() throws Exception {
        registerTracks("thin", random(3000), random(1000));
        String video = serve("/video", random(40000), true, 0);
        // 4000 bytes of audio, against 9000 in the passing case, makes the task fail.
        String audio = serve("/audio", random(4000), true, 0);

        manager.startMuxedDownload(context(), "thin", video, audio, "thin.mp4", "video/mp4", null, null, listener);

        assertTrue(await(TestSupport::taskEnded, 20000));
        assertNotNull(listener.error);
        assertNull(listener.completedPath);
        assertEquals("FAILED", status("thin"));
        // Even on failure the temp video and audio files are removed.
        assertEquals(0, leftovers("thin").length);
    }

    @Test
    public void pauseAndCancelStopARunningTaskAndRemoveItsData() throws Exception {
        // At 300 KB/s the 2 MB file takes several seconds, which leaves time to pause or cancel it
        // mid-download.
        String url = serve("/slow.mp4", random(2 * 1024 * 1024), true, 300 * 1024);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        manager.startDownload(context(), "paused", url, "paused.mp4", "video/mp4", null, null, listener);
        // Pausing waits until progress shows that the task is running.
        assertTrue(await(() -> !listener.progress.isEmpty(), 20000));
        manager.pauseDownload(context(), "paused");
        assertTrue(await(TestSupport::taskEnded, 20000));
        // The row stays PAUSED, though the partial data is gone, as checked below.
        assertEquals("PAUSED", status("paused"));

        manager.startDownload(context(), "cancelled", url, "cancelled.mp4", "video/mp4", null, null, listener);
        // Cancelling waits until a temp file exists, so there is data to clean up.
        assertTrue(await(() -> leftovers("cancelled").length > 0, 20000));
        manager.cancelDownload("cancelled");
        assertTrue(await(TestSupport::taskEnded, 20000));

        // The extra time lets any late callback or cleanup from the stopped tasks land before the
        // checks.
        Thread.sleep(500);
        assertNull(listener.error);
        assertNull(listener.completedPath);
        assertEquals(0, leftovers("paused").length);
        assertEquals(0, leftovers("cancelled").length);
        assertFalse(new File(downloads, "paused.mp4").exists());
        assertFalse(new File(downloads, "cancelled.mp4").exists());

        // A muxed task paused while its video downloads, after its audio has finished.
        String audio = serve("/audio", random(9000), true, 300 * 1024);
        manager.startMuxedDownload(context(), "muxed", url, audio, "muxed.mp4", "video/mp4", null, null, listener);
        File audioTemp = new File(context().getCacheDir(), "temp_aud_muxed.m4a");
        // Waiting for the full 9000-byte audio temp file places the pause during the video
        // download.
        assertTrue(await(() -> audioTemp.length() == 9000, 20000));
        manager.pauseDownload(context(), "muxed");
        assertTrue(await(TestSupport::taskEnded, 20000));
        assertEquals("PAUSED", status("muxed"));
        assertEquals(0, leftovers("muxed").length);

        // A task that has a row but is not running is still marked PAUSED, with no wait.
        SnatchDatabaseHelper.getInstance(context()).upsertTask("idle", null, null, null, null, false, null, null);
        manager.pauseDownload(context(), "idle");
        assertEquals("PAUSED", status("idle"));
    }
}
