package tech.taltato.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.taltato.media.TestSupport.context;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SnatchNativeMuxerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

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
        assertTrue(SnatchNativeMuxer.mux(context(), video, new File(dir.getRoot(), "none.m4a"), out));
        assertFalse(video.exists());
        assertTrue(out.length() == 64);

        File trackless = file("a2.m4a", 64, null, null);
        assertTrue(SnatchNativeMuxer.mux(context(), file("v2.mp4", 32, MediaFormat.MIMETYPE_VIDEO_AVC, samples), trackless, out));
        assertTrue(out.length() == 32);

        assertFalse(SnatchNativeMuxer.mux(context(), file("v3.webm", 64, MediaFormat.MIMETYPE_VIDEO_VP9, samples),
                file("a3.m4a", 64, MediaFormat.MIMETYPE_AUDIO_AAC, samples), new File(dir.getRoot(), "vp9.mp4")));
        assertFalse(SnatchNativeMuxer.mux(context(), file("v4.mp4", 0, null, null),
                file("a4.m4a", 64, MediaFormat.MIMETYPE_AUDIO_AAC, samples), new File(dir.getRoot(), "empty.mp4")));
    }
}
