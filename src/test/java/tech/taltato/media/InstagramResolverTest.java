/*
 * Tests InstagramResolver against a local MockWebServer whose paths begin with /instagram.com, so
 * the links pass the site check while pages come from the pages map. The tests cover the embed
 * page first, then the og:video fallback, titles taken from the shortcode, and null or empty
 * input.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mirrors 1 and 2 are remote services that can't be reached here; the link's site is local. */
@RunWith(RobolectricTestRunner.class)
public class InstagramResolverTest {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> pages = new HashMap<>();

    @Before
    public void setUp() {
        // Each request path is answered from the pages map, which every test fills before it
        // resolves.
        server.setDispatcher(TestSupport.files(pages, false, 0));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String link(String path) {
        // Puts instagram.com into the URL path so the local link carries the site name the
        // resolver looks for.
        return server.url("/instagram.com" + path).toString();
    }

    @Test
    public void embedPageGivesTheFirstMp4() {
        pages.put("/instagram.com/reel/ABC123/embed/captioned/", ("<script>{\"video_url\":\"https:\\/\\/cdn.local\\/v\\/first.mp4?a=1\\u0026b=2\","
                + "\"other\":\"https://cdn.local/second.mp4\"}</script>").getBytes());

        // The ?igsh query is dropped: the resolver asks for /reel/ABC123/embed/captioned/ and
        // builds the title from the shortcode.
        InstagramResolver.ResolvedVideo video = InstagramResolver.resolve(link("/reel/ABC123/?igsh=x"));

        assertEquals("Instagram Reel #ABC123", video.title);
        assertEquals("https://cdn.local/v/first.mp4?a=1&b=2", video.directVideoUrl);
    }

    @Test
    public void openGraphFallbackTitlesAndFailures() {
        pages.put("/instagram.com/p/XYZ_9/embed/captioned/", "<html>no stream</html>".getBytes());
        // The embed page has no stream, so the post page's og:video meta is used, with &amp;
        // decoded to &.
        pages.put("/instagram.com/p/XYZ_9/", "<meta property=\"og:video\" content=\"http://cdn.local/og.mp4?x=1&amp;y=2\" />".getBytes());
        InstagramResolver.ResolvedVideo og = InstagramResolver.resolve(link("/p/XYZ_9"));
        assertEquals("Instagram Reel #XYZ_9", og.title);
        assertEquals("http://cdn.local/og.mp4?x=1&y=2", og.directVideoUrl);

        // Neither /tv/ page is in the map, so the result keeps its shortcode title but has no URL.
        InstagramResolver.ResolvedVideo none = InstagramResolver.resolve(link("/tv/T1/"));
        assertEquals("Instagram Reel #T1", none.title);
        assertNull(none.directVideoUrl);
        // A stories link gives no shortcode, so the title has no # part.
        assertEquals("Instagram Reel", InstagramResolver.resolve(link("/stories/x/")).title);

        // Null and empty links return no result object at all, not one with empty fields.
        assertNull(InstagramResolver.resolve(null));
        assertNull(InstagramResolver.resolve(""));
    }
}
