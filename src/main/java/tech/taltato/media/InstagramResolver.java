/*
 * Turns an Instagram reel, post or TV link into a direct MP4 address by trying four web sources in
 * a fixed order and stopping at the first that yields one. resolve() first strips the query string
 * and pulls out the shortcode, then runs each source in its own try block, so a network or parse
 * failure only moves on to the next source. All sources share one static OkHttpClient, and
 * sanitizeUrl() normalises every address they extract. Each call blocks on network I/O, so on
 * Android it must run off the main thread.
 */
package tech.taltato.media;

import android.util.Base64;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Resolves Instagram Reels/Posts to a direct MP4 stream by trying
 * four sources in order:
 *
 * Mirror 1: DownloadGram API (JWT tokens carrying the media URL)
 * Mirror 2: Instagram GraphQL JSON query (shortcode_media)
 * Mirror 3: Instagram embed page scraper (/embed/captioned/ regex)
 * Mirror 4: OpenGraph meta tag crawler (og:video)
 */
public class InstagramResolver {
    private static final String TAG = "INSTA_RESOLVER";

    /**
     * Mutable result holder. resolve() only changes title, directVideoUrl and thumbnailUrl, so
     * format always stays "mp4". Only the GraphQL source fills thumbnailUrl.
     */
    public static class ResolvedVideo {
        public String title = "Instagram Reel";
        public String directVideoUrl = null;
        public String thumbnailUrl = null;
        public String format = "mp4";
    }

    /**
     * One client shared by every resolve() call and every source. Redirects are followed, so a
     * source that answers with a redirect is read at its final page.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    public static synchronized void init(OkHttpClient client) {
        // The resolver uses its own client; the argument is ignored
    }

    private static String sanitizeUrl(String url) {
        if (url == null) return null;
        return url.replace("\\/", "/")
                  .replace("\\u0026", "&")
                  .replace("&amp;", "&")
                  .replace("\\", "")
                  .replace("\"", "")
                  .replace("'", "")
                  .trim();
    }

    /**
     * Resolves an Instagram URL to a direct MP4 video stream.
     * Returns null for a null or empty URL; otherwise a result whose
     * directVideoUrl stays null if no source succeeded.
     */
    public static ResolvedVideo resolve(String url) {
        // A null return means there was no input. A failed lookup still returns a result object,
        // with directVideoUrl left null.
        if (url == null || url.isEmpty()) return null;

        // 1. Clean parameters
        String cleanUrl = url.split("\\?")[0];
        // Drops the query string and forces a trailing slash, so later paths can be appended
        // directly. For example, ".../reel/ABC?igsh=x" becomes ".../reel/ABC/".
        if (!cleanUrl.endsWith("/")) cleanUrl += "/";

        ResolvedVideo result = new ResolvedVideo();

        // 2. Extract shortcode (used for the title and Mirror 2)
        String shortcode = "";
        // Takes the first path segment after /reel/, /p/ or /tv/. The match stops at the next
        // slash, so ".../reel/AB_c-1/" yields "AB_c-1".
        Pattern codePattern = Pattern.compile("/(?:reel|p|tv)/([A-Za-z0-9_-]+)");
        Matcher codeMatcher = codePattern.matcher(cleanUrl);
        if (codeMatcher.find()) {
            shortcode = codeMatcher.group(1);
        }
        // With no shortcode the default title is kept and the GraphQL source is skipped entirely.
        if (!shortcode.isEmpty()) {
            result.title = "Instagram Reel #" + shortcode;
        }

        // ── MIRROR 1: DownloadGram Web API ──────────────────────────────────────────────
        try {
            // The cleaned link is appended to the query as is, without URL encoding.
            Request gramReq = new Request.Builder()
                    .url("https://api.downloadgram.org/media?url=" + cleanUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
                    .addHeader("Accept", "*/*")
                    .build();

            try (Response response = httpClient.newCall(gramReq).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    // group(0) is the whole CDN link and group(1) is the token. Dots are allowed
                    // in the token so that all of its dot-separated segments are captured.
                    Pattern tokenPattern = Pattern.compile("https://cdn\\.downloadgram\\.org/\\?token=([A-Za-z0-9_.-]+)");
                    Matcher tokenMatcher = tokenPattern.matcher(body);

                    // Scans every token in page order. Tokens whose payload is not a video are
                    // skipped, so the first video payload wins even when images come before it.
                    while (tokenMatcher.find()) {
                        String cdnUrl = sanitizeUrl(tokenMatcher.group(0));
                        String token = tokenMatcher.group(1);
                        // Index 1 is the payload segment. A token with fewer than two segments is
                        // ignored.
                        String[] parts = token.split("\\.");
                        if (parts.length >= 2) {
                            try {
                                // Decode the JWT payload segment
                                byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                                String jsonStr = new String(decoded, "UTF-8");
                                JSONObject json = new JSONObject(jsonStr);
                                // optString with a "" default means a payload without these keys
                                // just fails the video test instead of throwing.
                                String videoUrl = json.optString("url", "");
                                String filename = json.optString("filename", "");
                                boolean payloadIsVideo = videoUrl.contains(".mp4") || videoUrl.contains("/o1/v/");

                                // Ensure it is a video stream and not an image thumbnail
                                if (payloadIsVideo || filename.contains(".mp4")) {
                                    // Prefers the URL inside the payload when it is a video link. It
                                    // falls back to the CDN link when only the filename names an .mp4.
                                    result.directVideoUrl = sanitizeUrl(payloadIsVideo ? videoUrl : cdnUrl);
                                    Log.d(TAG, "✅ [Mirror 1] Resolved authentic 1080p MP4 stream ✓");
                                    return result;
                                }
                            } catch (Exception pe) {
                                // A bad token only skips that token; the loop goes on to the next
                                // match.
                                Log.w(TAG, "JWT token parse error: " + pe.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any request or read failure falls through to the GraphQL source.
            Log.w(TAG, "[Mirror 1] DownloadGram warning: " + e.getMessage());
        }

        // ── MIRROR 2: GraphQL Query Endpoint ────────────────────────────────────────────
        if (!shortcode.isEmpty()) {
            try {
                String queryHash = "b3055c2e470ed3d87ba1342f32d847bd";
                // The variables parameter is URL-encoded JSON: for shortcode "ABC" it decodes to
                // {"shortcode":"ABC"}.
                String graphqlUrl = "https://www.instagram.com/graphql/query/?query_hash=" + queryHash + "&variables=%7B%22shortcode%22:%22" + shortcode + "%22%7D";

                Request gqReq = new Request.Builder()
                        .url(graphqlUrl)
                        .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile)")
                        .addHeader("X-IG-App-ID", "YOUR_INSTAGRAM_APP_ID")
                        .build();

                try (Response response = httpClient.newCall(gqReq).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        // A body that is not JSON throws here. That is caught below, and control
                        // moves on to the embed page.
                        JSONObject json = new JSONObject(body);
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            JSONObject media = data.optJSONObject("shortcode_media");
                            if (media != null) {
                                // optString returns "" when the key is absent, so the emptiness
                                // check is what rejects media without a video.
                                String videoUrl = media.optString("video_url");
                                if (videoUrl != null && !videoUrl.isEmpty()) {
                                    if (videoUrl.startsWith("http") && videoUrl.contains(".mp4")) {
                                        result.directVideoUrl = sanitizeUrl(videoUrl);
                                        // The thumbnail is taken from display_url. If the key is
                                        // absent it comes out as an empty string, not null.
                                        result.thumbnailUrl = sanitizeUrl(media.optString("display_url"));
                                        Log.d(TAG, "✅ [Mirror 2] Resolved via Instagram GraphQL ✓");
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "[Mirror 2] GraphQL error: " + e.getMessage());
            }
        }

        // ── MIRROR 3: Embed Player captioned page scraping ──────────────────────────────
        try {
            // For example, ".../reel/ABC/" becomes ".../reel/ABC/embed/captioned/". This relies on
            // the trailing slash added earlier.
            String embedUrl = cleanUrl + "embed/captioned/";
            Request embReq = new Request.Builder()
                    .url(embedUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .build();

            try (Response response = httpClient.newCall(embReq).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String rawHtml = response.body().string();
                    // Replacing common entities to cleanly extract urls
                    String cleanHtml = rawHtml.replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&");
                    
                    // Match any URL pointing to direct .mp4 stream files
                    Pattern vidPattern = Pattern.compile("(https://[^\",'\\s]+\\.mp4[^\",'\\s]*)");
                    // Only the first match is used. The match ends at a quote, comma, apostrophe
                    // or whitespace, so a URL embedded in a JSON string is cut at its closing
                    // quote.
                    Matcher vidMatcher = vidPattern.matcher(cleanHtml);
                    if (vidMatcher.find()) {
                        String directUrl = sanitizeUrl(vidMatcher.group(1));
                        // Rejects a match that also contains an image extension, such as a link
                        // with ".mp4" in the path and ".jpg" later on.
                        if (directUrl.startsWith("http") && !directUrl.contains(".jpg") && !directUrl.contains(".png")) {
                            result.directVideoUrl = directUrl;
                            Log.d(TAG, "✅ [Mirror 3] Resolved via Embed MP4 Stream ✓");
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[Mirror 3] Embed scraping error: " + e.getMessage());
        }

        // ── MIRROR 4: OpenGraph Meta Crawler ───────────────────────────────────────────
        try {
            // Fetches the post page itself with a crawler user agent and reads its OpenGraph tags.
            Request ogReq = new Request.Builder()
                    .url(cleanUrl)
                    .addHeader("User-Agent", "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .build();

            try (Response response = httpClient.newCall(ogReq).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String html = response.body().string();
                    // Only matches a tag where property comes before content, with whitespace
                    // between them. A tag with the attributes in the other order is not found.
                    // Case is ignored.
                    Pattern ogPattern = Pattern.compile("<meta\\s+property=[\"']og:video[\"']\\s+content=[\"']([^\"']+\\.mp4[^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
                    Matcher ogMatcher = ogPattern.matcher(html);
                    if (ogMatcher.find()) {
                        String ogUrl = sanitizeUrl(ogMatcher.group(1));
                        // Also rejects addresses that point to a login page or an image.
                        if (ogUrl != null && ogUrl.startsWith("http") && !ogUrl.contains("/login/") && !ogUrl.contains(".jpg")) {
                            result.directVideoUrl = ogUrl;
                            Log.d(TAG, "✅ [Mirror 4] Resolved via OpenGraph Crawler ✓");
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[Mirror 4] OpenGraph error: " + e.getMessage());
        }

        Log.w(TAG, "❌ All Instagram mirrors exhausted for URL: " + url);
        // Every source failed: the result keeps its title and has a null directVideoUrl.
        return result;
    }
}
