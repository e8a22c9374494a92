/*
 * Tests the muxer that joins a video file and an audio file into one MP4. It uses Robolectric's
 * shadow MediaExtractor and MediaMuxer, which let a test attach a track with given sample bytes to
 * a file path. With the default shadows the output holds just the samples written, so its bytes
 * can be compared with the input samples. Two custom shadows record sample times and the chosen
 * container format, and can make stop fail. The cases cover a normal join, falling back to the
 * video alone, refused pairs, B-frame timestamps and a failed stop.
 */
package tech.taltato.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.taltato.media.TestSupport.context;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SnatchNativeMuxerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Gives samples the times a test queues, as a real file's index would. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Static because Robolectric creates the shadow instances; a test fills the queue before
         * muxing and each getSampleTime call consumes one entry.
         */
        static final ArrayDeque<Long> times = new ArrayDeque<>();

        @Implementation
        protected long getSampleTime() {
            // Queue order must match the order in which samples are read; once the queue is empty,
            // every sample reads time 0.
            return times.isEmpty() ? 0 : times.poll();
        }
    }

    /** Records the container and each sample's time; stop() fails when a test asks. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        /**
         * Static state shared across tests: the test that reads times clears it first, and
         * failStop is reset in a finally block so later tests are not affected.
         */
        static final List<Long> times = new ArrayList<>();
        static int outputFormat = -1;
        static boolean failStop;

        @Implementation
        protected void __constructor__(String path, int format) throws java.io.IOException {
            // Records the requested container format before delegating, so a test can check which
            // format the muxer chose.
            outputFormat = format;
            super.__constructor__(path, format);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            times.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            ShadowMediaMuxer.nativeStop(muxer);
            // The shadow is stopped first and the exception comes after, so the failure is
            // reported only once the shadow has stopped.
            if (failStop) throw new IllegalStateException("Failed to stop the muxer");
        }
    }

    /**
     * Writes size zero bytes as the file's content and, when a MIME type is given, registers one
     * track with those samples for its path. A video/ type gets a 640x360 video format, anything
     * else a 48 kHz stereo audio format; a null type leaves a file with no track.
     */
    private File file(String name, int size, String trackMime, byte[] samples) throws Exception {
        File f = dir.newFile(name);
        Files.write(f.toPath(), new byte[size]);
        if (trackMime != null) {
            MediaFormat format = trackMime.startsWith("video/")
                    ? MediaFormat.createVideoFormat(trackMime, 640, 360) : MediaFormat.createAudioFormat(trackMime, 48000, 2);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), format, samples);
        }
        return f;
    }

    @Test
    public void muxWritesTheVideoTrackThenTheAudioTrack() throws Exception {
        byte[] videoSamples = {1, 2, 3, 4, 5};
        byte[] audioSamples = {9, 8, 7};
        File out = new File(dir.getRoot(), "out.mp4");

        // Both inputs have tracks, so the mux succeeds and the output holds the video samples
        // followed by the audio samples.
        assertTrue(SnatchNativeMuxer.mux(context(), file("v.mp4", 100, MediaFormat.MIMETYPE_VIDEO_AVC, videoSamples),
                file("a.m4a", 100, MediaFormat.MIMETYPE_AUDIO_AAC, audioSamples), out));

        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(videoSamples);
        both.write(audioSamples);
        assertArrayEquals(both.toByteArray(), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void missingInputsFallBackToTheVideoAndBadPairsAreRefused() throws Exception {
        byte[] samples = {1, 2, 3};
        File out = new File(dir.getRoot(), "out.mp4");

        File video = file("v1.mp4", 64, MediaFormat.MIMETYPE_VIDEO_AVC, samples);
        // The audio file does not exist, yet mux returns true and the video itself becomes the
        // output: its source is gone and the output has its 64 bytes.
        assertTrue(SnatchNativeMuxer.mux(context(), video, new File(dir.getRoot(), "none.m4a"), out));
        assertFalse(video.exists());
        assertTrue(out.length() == 64);

        File trackless = file("a2.m4a", 64, null, null);
        // An audio file with bytes but no track also falls back, giving the 32-byte video as
        // output.
        assertTrue(SnatchNativeMuxer.mux(context(), file("v2.mp4", 32, MediaFormat.MIMETYPE_VIDEO_AVC, samples), trackless, out));
        assertTrue(out.length() == 32);

        // VP9 video with AAC audio is refused for an MP4 output, and so is a zero-byte video with
        // no track; both calls return false.
        assertFalse(SnatchNativeMuxer.mux(context(), file("v3.webm", 64, MediaFormat.MIMETYPE_VIDEO_VP9, samples),
                file("a3.m4a", 64, MediaFormat.MIMETYPE_AUDIO_AAC, samples), new File(dir.getRoot(), "vp9.mp4")));
        assertFalse(SnatchNativeMuxer.mux(context(), file("v4.mp4", 0, null, null),
                file("a4.m4a", 64, MediaFormat.MIMETYPE_AUDIO_AAC, samples), new File(dir.getRoot(), "empty.mp4")));
    }

    @Test
    @Config(shadows = {TimedExtractor.class, RecordingMuxer.class})
    public void bFramesKeepTheirTimesAndH264WithOpusGoesToMpeg4() throws Exception {
        // Four 2 MB samples in decode order: I, P and two B-frames shown between them.
        TimedExtractor.times.addAll(List.of(0L, 100_000L, 33_333L, 66_666L));
        RecordingMuxer.times.clear();
        // Three full 2 MB samples plus one byte give a fourth sample, matching the four queued
        // times.
        byte[] video = new byte[3 * 2 * 1024 * 1024 + 1];

        assertTrue(SnatchNativeMuxer.mux(context(), file("v.mp4", 100, MediaFormat.MIMETYPE_VIDEO_AVC, video),
                file("a.webm", 100, MediaFormat.MIMETYPE_AUDIO_OPUS, new byte[]{1}), new File(dir.getRoot(), "out.mp4")));

        // Times come out in decode order, not sorted, so the B-frames keep presentation times
        // earlier than the P-frame written before them; the first four entries are the video
        // samples.
        assertEquals(List.of(0L, 100_000L, 33_333L, 66_666L), RecordingMuxer.times.subList(0, 4));
        // H.264 with Opus audio still yields an MPEG-4 container.
        assertEquals(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, RecordingMuxer.outputFormat);
    }

    @Test
    @Config(shadows = RecordingMuxer.class)
    public void aMuxWhoseStopFailsIsAFailure() throws Exception {
        // Set before muxing and cleared in finally, because the flag is static and would otherwise
        // make later tests fail.
        RecordingMuxer.failStop = true;
        try {
            // All samples are written, but a stop that throws still turns the result into false.
            assertFalse(SnatchNativeMuxer.mux(context(), file("v.mp4", 100, MediaFormat.MIMETYPE_VIDEO_AVC, new byte[]{1, 2}),
                    file("a.m4a", 100, MediaFormat.MIMETYPE_AUDIO_AAC, new byte[]{3}), new File(dir.getRoot(), "out.mp4")));
        } finally {
            RecordingMuxer.failStop = false;
        }
    }
}
