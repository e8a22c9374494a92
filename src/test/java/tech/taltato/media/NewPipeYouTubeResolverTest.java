/*
 * Tests NewPipeYouTubeResolver by serving a built watch page from MockWebServer, and tests
 * NewPipeOkHttpDownloader against queued responses. watchPage embeds a ytInitialPlayerResponse
 * object with a title, an uploader, two thumbnails and the given formats and adaptiveFormats,
 * followed by more script. The tier tests check how streams are sorted into the 8K, 4K, 2K, 1080p
 * and 720p slots, which container wins a slot, and what fills slots left empty. MainActivityTest
 * reuses stream and watchPage for its end-to-end YouTube download.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

@RunWith(RobolectricTestRunner.class)
public class NewPipeYouTubeResolverTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds one streamingData entry. A null qualityLabel makes JSONObject.put drop the key, which
     * is how the audio entries are built.
     */
    static JSONObject stream(String url, String mimeType, String qualityLabel) throws Exception {
        return new JSONObject().put("url", url).put("mimeType", mimeType).put("qualityLabel", qualityLabel);
    }

    /** Serves a watch page holding this player response and resolves it. */
    private NewPipeYouTubeResolver.ResolvedVideo resolve(JSONArray formats, JSONArray adaptive) throws Exception {
        // Queued once, so each resolve gets exactly one response. The /youtube.com path puts the
        // site name into the local URL.
        server.enqueue(new MockResponse().setBody(watchPage(formats, adaptive)));
        return NewPipeYouTubeResolver.resolve(server.url("/youtube.com/watch?v=abc").toString());
    }

    static String watchPage(JSONArray formats, JSONArray adaptive) throws Exception {
        // The last thumbnail is the larger one, and the tests expect the resolver to pick it.
        JSONObject player = new JSONObject()
                .put("videoDetails", new JSONObject().put("title", "Test Clip").put("author", "Uploader")
                        .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray()
                                .put(new JSONObject().put("url", "https://i/small.jpg"))
                                .put(new JSONObject().put("url", "https://i/large.jpg")))))
                .put("streamingData", new JSONObject().put("formats", formats).put("adaptiveFormats", adaptive));
        // The trailing "var other = {};" means the parser must stop at the end of the player
        // object, not at a later brace or semicolon.
        return "<html><script>var ytInitialPlayerResponse = " + player + ";var other = {};</script></html>";
    }

    @Test
    public void watchPageResolvesToTiersAndAudio() throws Exception {
        // Containers are mixed within tiers: 4K has webm then mp4, 720p has only webm, audio has
        // opus then m4a, and the muxed formats hold only 360p.
        NewPipeYouTubeResolver.ResolvedVideo video = resolve(
                new JSONArray().put(stream("https://cdn/muxed360", "video/mp4; codecs=\"avc1, mp4a.40.2\"", "360p")),
                new JSONArray()
                        .put(stream("https://cdn/4k-webm", "video/webm; codecs=\"vp9\"", "2160p"))
                        .put(stream("https://cdn/4k-mp4", "video/mp4; codecs=\"av01\"", "2160p60"))
                        .put(stream("https://cdn/1080", "video/mp4; codecs=\"avc1\"", "1080p"))
                        .put(stream("https://cdn/720-webm", "video/webm; codecs=\"vp9\"", "720p"))
                        .put(stream("https://cdn/opus", "audio/webm; codecs=\"opus\"", null))
                        .put(stream("https://cdn/m4a", "audio/mp4; codecs=\"mp4a.40.2\"", null)));

        assertEquals("Test Clip", video.title);
        assertEquals("Uploader", video.uploader);
        assertEquals("https://i/large.jpg", video.thumbnailUrl);
        // No 4320p or 1440p label is present, so these two slots stay null even though other tiers
        // are filled.
        assertNull(video.direct8kUrl);
        assertNull(video.direct2kUrl);
        // The mp4 wins the 4K slot over a webm listed earlier, and the format field records which
        // container won.
        assertEquals("https://cdn/4k-mp4", video.direct4kUrl);
        assertEquals("mp4", video.direct4kFormat);
        assertEquals("https://cdn/1080", video.direct1080pUrl);
        // With no mp4 at 720p, the webm is taken and its format is recorded as webm.
        assertEquals("https://cdn/720-webm", video.direct720pUrl);
        assertEquals("webm", video.direct720pFormat);
        assertEquals("https://cdn/m4a", video.directM4aAudioUrl);
        assertEquals("https://cdn/opus", video.directOpusAudioUrl);
        // The muxed 360p entry fills both the 360p slot and bestMuxedUrl.
        assertEquals("https://cdn/muxed360", video.direct360pUrl);
        assertEquals("https://cdn/muxed360", video.bestMuxedUrl);
    }

    @Test
    public void firstPreferredStreamWinsItsOneTier() throws Exception {
        // Within a tier, the first mp4 wins over an earlier webm and a later mp4, and the label
        // "FHD" counts as 1080p.
        NewPipeYouTubeResolver.ResolvedVideo video = resolve(new JSONArray(), new JSONArray()
                .put(stream("https://cdn/2k-webm", "video/webm", "1440p"))
                .put(stream("https://cdn/2k-first", "video/mp4", "1440p"))
                .put(stream("https://cdn/2k-second", "video/mp4", "1440p"))
                .put(stream("https://cdn/fhd", "video/webm", "FHD")));

        assertEquals("https://cdn/2k-first", video.direct2kUrl);
        assertEquals("https://cdn/fhd", video.direct1080pUrl);
        assertEquals("webm", video.direct1080pFormat);
        // "FHD" also holds "hd", but a label fills one tier only.
        assertNull(video.direct720pUrl);
    }

    @Test
    public void missingTiersAndAudioFallBack() throws Exception {
        // Only a muxed 240p stream and an ogg audio exist, so the 720p, 1080p and 4K slots all
        // take the muxed URL, 8K stays empty, and the one audio fills both audio slots.
        NewPipeYouTubeResolver.ResolvedVideo video = resolve(
                new JSONArray().put(stream("https://cdn/muxed", "video/3gpp", "240p")),
                new JSONArray().put(stream("https://cdn/ogg", "audio/ogg", null)));

        assertEquals("https://cdn/muxed", video.direct720pUrl);
        assertEquals("https://cdn/muxed", video.direct1080pUrl);
        assertEquals("https://cdn/muxed", video.direct4kUrl);
        assertNull(video.direct8kUrl);
        assertEquals("https://cdn/ogg", video.directM4aAudioUrl);
        assertEquals("https://cdn/ogg", video.directOpusAudioUrl);
    }

    @Test
    public void youTubeIdsFromEachLinkForm() {
        // Short links, watch links with extra parameters and a fragment, and shorts links each
        // give the bare id; other hosts and null give null.
        assertEquals("abc", NewPipeYouTubeResolver.extractYouTubeId("https://youtu.be/abc?t=4"));
        assertEquals("xyz", NewPipeYouTubeResolver.extractYouTubeId("https://www.youtube.com/watch?v=xyz&t=1#c"));
        assertEquals("s1", NewPipeYouTubeResolver.extractYouTubeId("https://youtube.com/shorts/s1?feature=share"));
        assertNull(NewPipeYouTubeResolver.extractYouTubeId("https://example.com/clip"));
        assertNull(NewPipeYouTubeResolver.extractYouTubeId(null));
    }

    @Test
    public void downloaderCarriesRequestsAsGiven() throws Exception {
        // Five responses are queued in order, one for each request below.
        NewPipeOkHttpDownloader downloader = new NewPipeOkHttpDownloader();
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(403).setBody("denied"));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/final"));
        server.enqueue(new MockResponse().setBody("here"));

        Response posted = downloader.execute(new Request("POST", server.url("/post").toString(),
                Map.of("X-Multi", List.of("one", "two")), "data".getBytes()));
        RecordedRequest post = server.takeRequest();
        assertEquals("posted", posted.responseBody());
        assertEquals("data", post.getBody().readUtf8());
        assertEquals(List.of("one", "two"), post.getHeaders().values("X-Multi"));

        // HEAD sends no body even when one is given.
        downloader.execute(new Request("HEAD", server.url("/head").toString(), null, "ignored".getBytes()));
        RecordedRequest head = server.takeRequest();
        assertEquals("HEAD", head.getMethod());
        assertEquals(0, head.getBodySize());

        // An error status comes back as a normal response with its body, not as an exception.
        Response denied = downloader.execute(new Request("GET", server.url("/denied").toString(), null, null));
        assertEquals(403, denied.responseCode());
        assertEquals("denied", denied.responseBody());

        // The 302 is followed, and latestUrl reports the final URL rather than the one requested.
        Response moved = downloader.execute(new Request("GET", server.url("/moved").toString(), null, null));
        assertEquals(server.url("/final").toString(), moved.latestUrl());
        assertEquals("here", moved.responseBody());
    }
}
