/*
 * Drives MainActivity end to end under Robolectric: a shared link is resolved against a
 * MockWebServer, downloaded, and checked in the task database and on disk. share launches the
 * activity with an ACTION_SEND intent, as a share sheet would, and onlyTask requires that exactly
 * one task was recorded. Resolving runs on MainActivity's own thread, so each test polls with
 * TestSupport.await until TestSupport.taskEnded reports the end.
 */
package tech.taltato.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tech.taltato.media.TestSupport.await;
import static tech.taltato.media.TestSupport.context;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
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
public class MainActivityTest {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> pages = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Runs before each test. onlyTask later requires the database to hold exactly one task.
        TestSupport.freshStart();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MainActivity share(String link) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        return Robolectric.buildActivity(MainActivity.class, send).setup().get();
    }

    private static JSONObject onlyTask() throws Exception {
        JSONArray tasks = SnatchDatabaseHelper.getInstance(context()).getAllTasksAsJson();
        assertEquals(1, tasks.length());
        return tasks.getJSONObject(0);
    }

    @Test
    public void sharedInstagramLinkIsSavedInDownloads() throws Exception {
        // A launch without extras finds no link, so the activity comes up and starts no work.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());

        byte[] video = new byte[70000];
        // The embed page has no stream, so the resolver falls back to the og:video meta, which
        // points at the local /cdn/reel.mp4.
        pages.put("/instagram.com/reel/ABC123/embed/captioned/", "<html>no video here</html>".getBytes());
        pages.put("/instagram.com/reel/ABC123/", ("<meta property=\"og:video\" content=\""
                + server.url("/cdn/reel.mp4") + "\">").getBytes());
        pages.put("/cdn/reel.mp4", video);
        server.setDispatcher(TestSupport.files(pages, true, 0));

        // No quality extra means 1080p, which needs no ad, so the download starts right after
        // resolving.
        share(server.url("/instagram.com/reel/ABC123/?igsh=x").toString());

        assertTrue(await(() -> TestSupport.taskEnded(), 30000));
        JSONObject task = onlyTask();
        assertEquals("COMPLETED", task.getString("status"));
        // The expected name shows the title's # turned into _ for the file, saved in the public
        // Downloads folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Instagram Reel _ABC123.mp4");
        assertEquals(saved.getAbsolutePath(), task.getString("filePath"));
        // Compares all 70000 bytes, so a copy that is cut short or changed fails.
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sharedYouTubeLinkEndsInAMuxedDownload() throws Exception {
        // Only adaptive streams, a 1080p video and an m4a audio, so the default 1080p tier and the
        // muxed path are taken.
        pages.put("/youtube.com/watch?v=abc", NewPipeYouTubeResolverTest.watchPage(new JSONArray(), new JSONArray()
                .put(NewPipeYouTubeResolverTest.stream(server.url("/v1080").toString(), "video/mp4", "1080p"))
                .put(NewPipeYouTubeResolverTest.stream(server.url("/a.m4a").toString(), "audio/mp4", null))).getBytes());
        pages.put("/v1080", new byte[12000]);
        pages.put("/a.m4a", new byte[9000]);
        // The audio comes slowly, so the test can give the temp files their tracks before the mux.
        server.setDispatcher(TestSupport.files(pages, false, 6000));

        share(server.url("/youtube.com/watch?v=abc").toString());

        File[] videoTemp = new File[1];
        // Polls for the video temp file in the cache directory, since its name carries the task id
        // needed below.
        assertTrue(await(() -> (videoTemp[0] = firstTemp()) != null, 30000));
        // Strips temp_vid_ and .mp4 to get the task id, which also names the audio temp file
        // temp_aud_<id>.m4a.
        String taskId = videoTemp[0].getName().replace("temp_vid_", "").replace(".mp4", "");
        // ShadowMediaExtractor reads only the tracks registered for a path, so each temp file gets
        // one: a 1920x1080 AVC track with 2 sample bytes and a stereo 44.1 kHz AAC track with 1.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(videoTemp[0].getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), new byte[]{1, 2});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(context().getCacheDir(), "temp_aud_" + taskId + ".m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[]{3});

        assertTrue(await(() -> TestSupport.taskEnded(), 30000));
        JSONObject task = onlyTask();
        assertEquals("COMPLETED", task.getString("status"));
        assertEquals("Test Clip.mp4", task.getString("fileName"));
        // 3 bytes is the 2 video bytes plus the 1 audio byte registered above.
        assertEquals(3, new File(task.getString("filePath")).length());
    }

    private static File firstTemp() {
        // Returns null both when the directory can't be listed and when no temp file exists yet,
        // so await keeps polling.
        File[] temps = context().getCacheDir().listFiles((dir, name) -> name.startsWith("temp_vid_"));
        return temps == null || temps.length == 0 ? null : temps[0];
    }
}
