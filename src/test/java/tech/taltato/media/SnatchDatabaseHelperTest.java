/*
 * Checks the download history database through its public write calls and the JSON it returns.
 * Each test starts from a reset singleton, writes a task with the upsert, progress, pause, fail or
 * completion calls, then reads the row back by task id. The first test follows one task to
 * completion. The second covers fallback values for null fields, status changes, newest-first
 * ordering, re-adding and deletion.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.taltato.media.TestSupport.context;
import static tech.taltato.media.TestSupport.task;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnatchDatabaseHelperTest {
    /**
     * The singleton helper, fetched only after freshStart has cleared its cached instance, so each
     * test gets a new helper rather than one left from an earlier test.
     */
    private SnatchDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance, or getInstance would hand back the helper cached by the
        // previous test.
        TestSupport.freshStart();
        db = SnatchDatabaseHelper.getInstance(context());
    }


    @Test
    public void aTaskIsRecordedFromStartToCompletion() throws Exception {
        // The arguments after the id are title, file name, quality, format, audio-only flag,
        // thumbnail URL and source URL, as the key checks below confirm.
        db.upsertTask("t1", "Title", "t.mp4", "4K", "mp4", false, "https://thumb", "https://src");
        // Percent 40, 400 of 1000 bytes and a speed label; the row afterwards shows
        // bytesDownloaded 400 and status DOWNLOADING.
        db.updateProgress("t1", 40, 400, 1000, "2.0 MB/s");
        assertEquals("DOWNLOADING", task("t1").getString("status"));
        assertEquals(400, task("t1").getLong("bytesDownloaded"));
        // Completion forces progress to 100 and speed to the text Complete, stores the path and
        // total, and keeps the source URL from the upsert.
        db.markCompleted("t1", "/sdcard/Download/t.mp4", 1000);

        JSONObject done = task("t1");
        assertEquals("COMPLETED", done.getString("status"));
        assertEquals(100, done.getInt("progress"));
        assertEquals("/sdcard/Download/t.mp4", done.getString("filePath"));
        assertEquals(1000, done.getLong("totalBytes"));
        assertEquals("Complete", done.getString("speed"));
        assertEquals("https://src", done.getString("originalUrl"));
        // Only presence is checked here, since these values come straight from the upsert or from
        // the creation time.
        for (String key : new String[]{"title", "fileName", "quality", "format", "isAudioOnly", "thumbnailUrl", "createdAt"}) {
            assertTrue(key, done.has(key));
        }
    }

    @Test
    public void historyRules() throws Exception {
        // An all-null upsert shows the fallback values: title Video, file video.mp4, quality HD,
        // format mp4 and an empty source URL, while the audio flag is kept as given.
        db.upsertTask("a", null, null, null, null, true, null, null);
        JSONObject defaults = task("a");
        assertEquals("Video", defaults.getString("title"));
        assertEquals("video.mp4", defaults.getString("fileName"));
        assertEquals("HD", defaults.getString("quality"));
        assertEquals("mp4", defaults.getString("format"));
        assertTrue(defaults.getBoolean("isAudioOnly"));
        assertEquals("", defaults.getString("originalUrl"));

        // A total of 0 keeps the stored one; a progress write after a pause is DOWNLOADING again.
        db.updateProgress("a", 10, 100, 5000, null);
        db.markPaused("a");
        assertEquals("PAUSED", task("a").getString("status"));
        db.updateProgress("a", 20, 200, 0, null);
        assertEquals(5000, task("a").getLong("totalBytes"));
        assertEquals("DOWNLOADING", task("a").getString("status"));
        db.markFailed("a", "boom");
        assertEquals("FAILED", task("a").getString("status"));
        // Failing keeps the last progress of 20 instead of resetting it.
        assertEquals(20, task("a").getInt("progress"));

        // The short sleeps give each upsert a later time, so the newest-first order cannot tie.
        Thread.sleep(5);
        db.upsertTask("b", "B", "b.mp4", null, null, false, null, null);
        // Index 0 is the most recently upserted task.
        assertEquals("b", db.getAllTasksAsJson().getJSONObject(0).getString("taskId"));
        // Re-adding resets the row and moves it back to the top.
        Thread.sleep(5);
        db.upsertTask("a", "A", "a.mp4", null, null, false, null, null);
        JSONObject again = db.getAllTasksAsJson().getJSONObject(0);
        assertEquals("a", again.getString("taskId"));
        assertEquals("DOWNLOADING", again.getString("status"));
        // A total of 0 shows the earlier 5000 did not survive the re-add.
        assertEquals(0, again.getLong("totalBytes"));

        db.deleteTask("a");
        // Deleting a leaves b in place.
        assertEquals(1, db.getAllTasksAsJson().length());
        assertFalse(task("b") == null);
    }
}
