/*
 * Tests NativeHeadlessStreamSniffer with RecordingWebView as the WebView shadow, which keeps the
 * last WebView that loaded a page so a test can reach its client and JavaScript bridge. The
 * callback records each result as text and checks that streams arrive on the main thread. The
 * tests feed fake requests, bridge calls and main-clock advances, then compare the recorded list.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.taltato.media.TestSupport.request;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NativeHeadlessStreamSnifferTest {
    private final List<String> found = new ArrayList<>();
    /**
     * A fresh activity for each test instance, passed to the sniffer as both context and activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private final NativeHeadlessStreamSniffer.SnifferCallback callback = new NativeHeadlessStreamSniffer.SnifferCallback() {
        @Override
        public void onStreamFound(String directUrl, String title, String thumbnail) {
            // Holds even when the request came in on a worker thread, so the sniffer must post its
            // result to the main Looper.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            found.add(directUrl + " | " + title);
        }

        @Override
        public void onError(String error) {
            found.add("error: " + error);
        }
    };

    private WebView sniff(String link) {
        // Cleared first so a test never gets a WebView left over from an earlier sniff.
        RecordingWebView.last = null;
        NativeHeadlessStreamSniffer.sniffUrl(activity, activity, link, callback);
        return RecordingWebView.last;
    }

    @Test
    public void reelLoadsItsEmbedPageAndReportsTheFirstStreamOnce() throws Exception {
        WebView view = sniff("https://www.instagram.com/reel/ABC/?igsh=1");
        // A reel link loses its query and loads the captioned embed page instead.
        assertEquals("https://www.instagram.com/reel/ABC/embed/captioned/", shadowOf(view).getLastLoadedUrl());
        // The headless WebView is attached to a parent while it loads; the end of the test checks
        // that it was detached and destroyed.
        assertTrue(view.getParent() != null);

        WebViewClient client = shadowOf(view).getWebViewClient();
        // A .jpg request is not a media stream, so nothing is reported.
        client.shouldInterceptRequest(view, request("https://scontent.cdninstagram.com/v/thumb.jpg"));
        // The stream request comes from a separate thread, since a WebView calls
        // shouldInterceptRequest off the main thread.
        Thread worker = new Thread(() -> client.shouldInterceptRequest(view, request("https://scontent.cdninstagram.com/o1/v/clip.mp4?x=1")));
        worker.start();
        worker.join();
        assertTrue(TestSupport.await(() -> !found.isEmpty(), 5000));
        // A second stream after the first adds nothing: a sniff reports at most one result.
        client.onLoadResource(view, "https://scontent.cdninstagram.com/o1/v/other.mp4");
        // Going past the 10-second timeout must not add an error once a stream was found, and lets
        // queued main-thread work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(List.of("https://scontent.cdninstagram.com/o1/v/clip.mp4?x=1 | Instagram Reel"), found);
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void bridgeTimeoutAndMissingActivity() throws Exception {
        WebView view = sniff("https://example.com/watch/1");
        assertEquals("https://example.com/watch/1", shadowOf(view).getLastLoadedUrl());
        // Pages report media through a JavaScript interface named SnatchBridge; calling its
        // onMediaFound directly acts as page script would.
        Object bridge = shadowOf(view).getJavascriptInterface("SnatchBridge");
        // A .png URL is rejected. For the stream, the title's " | Instagram" suffix is cut.
        TestSupport.callBridge(bridge, "onMediaFound", "https://example.com/logo.png", "Logo", "");
        TestSupport.callBridge(bridge, "onMediaFound", "https://cdn.example.com/v.m3u8", "Funny cat | Instagram", "");
        assertEquals(List.of("https://cdn.example.com/v.m3u8 | Funny cat"), found);

        found.clear();
        sniff("https://x.com/user/status/1");
        // 9.9 seconds pass with no result; the next 100 ms reach the 10-second timeout and its
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertTrue(found.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("error: Stream sniffing timed out. Post may be private or login required."), found);

        found.clear();
        // A null activity fails at once, before any clock advance, with this error text.
        NativeHeadlessStreamSniffer.sniffUrl(activity, null, "https://x.com/a", callback);
        assertEquals(List.of("error: Android Context or Activity is null"), found);
    }

    @Test
    public void mediaStreamRules() {
        // Extensions match regardless of case, a known video CDN host matches without one, and a
        // mime_type=video query also counts.
        assertTrue(NativeHeadlessStreamSniffer.isMediaStream("https://cdn.site/clip.MP4"));
        assertTrue(NativeHeadlessStreamSniffer.isMediaStream("https://v16.tiktokcdn.com/abc"));
        assertTrue(NativeHeadlessStreamSniffer.isMediaStream("https://x/stream?mime_type=video_mp4"));
        // Images, scripts and JSON are rejected even on video CDN hosts, as are a path containing
        // logins, a plain page and null.
        assertFalse(NativeHeadlessStreamSniffer.isMediaStream("https://scontent.cdninstagram.com/p/photo.jpg"));
        assertFalse(NativeHeadlessStreamSniffer.isMediaStream("https://video.twimg.com/player.js"));
        assertFalse(NativeHeadlessStreamSniffer.isMediaStream("https://fbcdn.net/api.json"));
        assertFalse(NativeHeadlessStreamSniffer.isMediaStream("https://site/logins/video.mp4"));
        assertFalse(NativeHeadlessStreamSniffer.isMediaStream("https://site/page.html"));
        assertFalse(NativeHeadlessStreamSniffer.isMediaStream(null));
    }
}
