/*
 * Drives YouTubeHeadlessExtractor under Robolectric, with RecordingWebView recording each WebView
 * it builds. Each test starts an extraction, takes that WebView, and feeds its client fake network
 * requests or its JavaScript bridge a player JSON. The test then advances the main Looper so the
 * extractor's delayed callbacks run. Every result arrives through the callback into the shared
 * results list, so assertions read results by the order extractions finished.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.taltato.media.TestSupport.context;
import static tech.taltato.media.TestSupport.request;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class YouTubeHeadlessExtractorTest {
    /**
     * Shared by every extraction in one test, so index 0 and 1 follow finishing order; the second
     * test removes each entry to keep index 0 current.
     */
    private final List<YouTubeHeadlessExtractor.ExtractedMedia> results = new ArrayList<>();

    /**
     * Ends in "itag=" so each call appends a format number; the assertions expect "range=0-1000"
     * stripped while id and itag stay.
     */
    private static final String PLAYBACK = "https://rr1---sn.googlevideo.com/videoplayback?id=v1&range=0-1000&itag=";

    private WebView extract(String link) {
        // Cleared first so the returned view is the one this call made; this relies on
        // extractAsync creating its WebView before it returns.
        RecordingWebView.last = null;
        YouTubeHeadlessExtractor.extractAsync(context(), link, results::add);
        return RecordingWebView.last;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sniffedPlaybackRequestsFillTheQualitiesOnce() {
        WebView view = extract("https://youtu.be/abcdefghijk?t=3");
        // The short link's "t=3" is dropped and the ID is loaded on the mobile watch page.
        assertEquals("https://m.youtube.com/watch?v=abcdefghijk", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The assertions below tie these to slots: 22 to 720p, 18 to 360p, 137 to 1080p and 140 to
        // audio.
        for (String itag : new String[]{"137", "140", "18", "22"}) {
            client.shouldInterceptRequest(view, request(PLAYBACK + itag));
        }
        // A non-playback request, which must leave the result unchanged.
        client.shouldInterceptRequest(view, request("https://i.ytimg.com/vi/abc/hq.jpg"));
        idleFor(500);
        // Arrives after the first 500 ms idle has delivered a result, and the size check below
        // proves it adds no second one.
        client.shouldInterceptRequest(view, request(PLAYBACK + "18"));
        idleFor(500);

        assertEquals(1, results.size());
        YouTubeHeadlessExtractor.ExtractedMedia media = results.get(0);
        assertTrue(media.success);
        assertEquals("https://rr1---sn.googlevideo.com/videoplayback?id=v1&itag=22", media.videoUrl720p);
        // With both muxed formats seen, the 720p one is chosen as best.
        assertEquals(media.videoUrl720p, media.bestMuxedUrl);
        assertEquals("https://rr1---sn.googlevideo.com/videoplayback?id=v1&itag=18", media.videoUrl360p);
        assertTrue(media.videoUrl1080p.endsWith("itag=137"));
        assertTrue(media.audioUrl.endsWith("itag=140"));
        // The WebView must be torn down once a result is delivered.
        assertTrue(shadowOf(view).wasDestroyCalled());

        // A video-only 720p stream (itag 136) requested first is no muxed stream.
        view = extract("https://youtu.be/abcdefghijk");
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(PLAYBACK + "136"));
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(PLAYBACK + "18"));
        idleFor(500);
        // The second extraction's result is at index 1, behind the first test's.
        assertTrue(results.get(1).bestMuxedUrl.endsWith("itag=18"));
    }

    @Test
    public void playerResponseInvalidLinksAndTimeout() throws Exception {
        WebView view = extract("https://www.youtube.com/watch?v=abcdefghijk");
        // Skips request sniffing and hands the player response straight to the "SnatchBridge"
        // interface, whose formats carry their own URLs.
        TestSupport.callBridge(shadowOf(view).getJavascriptInterface("SnatchBridge"), "onPlayerResponse",
                "{\"videoDetails\":{\"title\":\"Bridge Title\"},\"streamingData\":{\"formats\":["
                        + "{\"itag\":18,\"url\":\"https://x/360?range=0-10&itag=18\"},{\"itag\":22,\"url\":\"https://x/720\"}]}}");
        // Zero-length idle only runs callbacks already posted to the main Looper.
        idleFor(0);
        YouTubeHeadlessExtractor.ExtractedMedia media = results.remove(0);
        assertTrue(media.success);
        assertEquals("Bridge Title", media.title);
        // The bridge path is expected to pick the 360p URL here, with its range stripped, even
        // though a 720p format is listed.
        assertEquals("https://x/360?itag=18", media.bestMuxedUrl);
        assertEquals("https://x/720", media.videoUrl720p);

        extract("https://example.com/clip");
        // No idling: an invalid link must report its error before extractAsync returns.
        assertEquals("Invalid YouTube URL: https://example.com/clip", results.remove(0).errorMessage);

        extract("https://youtube.com/shorts/abcdefghijk");
        // Nothing is sniffed for this link, so the timeout fires after 14 s and by 15 s, giving an
        // unsuccessful result.
        idleFor(14_000);
        assertTrue(results.isEmpty());
        idleFor(1_000);
        assertFalse(results.remove(0).success);

        assertEquals("abcdefghijk", YouTubeHeadlessExtractor.extractVideoId("https://www.youtube.com/embed/abcdefghijk?x=1"));
        assertEquals("abcdefghijk", YouTubeHeadlessExtractor.extractVideoId("https://youtube.com/watch?feature=x&v=abcdefghijk"));
        // "short" is not an 11-character ID, so no ID is returned.
        assertNull(YouTubeHeadlessExtractor.extractVideoId("https://youtube.com/watch?v=short"));
    }

    @Test
    public void extractSyncReturnsWhatTheWebViewFound() throws Exception {
        RecordingWebView.last = null;
        YouTubeHeadlessExtractor.ExtractedMedia[] media = new YouTubeHeadlessExtractor.ExtractedMedia[1];
        // extractSync blocks, so it runs on its own thread while this thread drives the main
        // Looper that the WebView work needs.
        Thread caller = new Thread(() -> media[0] = YouTubeHeadlessExtractor.extractSync(context(), "https://youtu.be/abcdefghijk", 20));
        caller.start();
        // Polls up to 10 s until the extractor has built its WebView.
        assertTrue(TestSupport.await(() -> RecordingWebView.last != null, 10000));
        WebView view = RecordingWebView.last;
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(PLAYBACK + "18"));
        idleFor(500);
        // Bounded so a hung extractSync cannot stall the test forever.
        caller.join(10000);

        assertTrue(media[0].success);
        assertTrue(media[0].videoUrl360p.endsWith("id=v1&itag=18"));
    }
}
