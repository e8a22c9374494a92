/*
 * Finds the direct googlevideo stream URLs for a YouTube video by loading its mobile watch page in
 * an off-screen WebView. Two sources fill one shared ExtractedMedia: a WebViewClient watches
 * outgoing videoplayback requests, and injected JavaScript passes the page title and player
 * response to a bridge object. Each source sorts URLs into the quality fields by itag and posts
 * finishOnSuccess once its own completion rule holds, while a 15-second timeout closes the attempt
 * otherwise. An AtomicBoolean makes sure only the first of these finishes, destroys the WebView
 * and calls the callback. extractSync wraps this for background threads by waiting on a latch.
 */
package tech.taltato.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeHeadlessExtractor {
    private static final String TAG = "YT_HEADLESS";
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36";

    /**
     * Result filled field by field as URLs turn up; title stays "YouTube Video" unless the page or
     * player response supplies one.
     */
    public static class ExtractedMedia {
        public String title = "YouTube Video";
        public String videoUrl1080p = null;
        public String videoUrl720p = null;
        public String videoUrl360p = null;
        public String audioUrl = null;
        public String bestMuxedUrl = null;
        /**
         * Set only when the attempt closes, from capturedAny, so any one captured URL (even audio
         * alone) makes it true.
         */
        public boolean success = false;
        /**
         * Set only for an invalid URL or a failed WebView creation; a timeout with nothing
         * captured leaves it null.
         */
        public String errorMessage = null;
    }

    public interface ExtractorCallback {
        void onResult(ExtractedMedia media);
    }

    public static String extractVideoId(String url) {
        if (url == null) return null;
        String[] patterns = {
            "youtu\\.be/([a-zA-Z0-9_-]{11})",
            "[?&]v=([a-zA-Z0-9_-]{11})",
            "youtube\\.com/shorts/([a-zA-Z0-9_-]{11})",
            "youtube\\.com/embed/([a-zA-Z0-9_-]{11})"
        };
        for (String pattern : patterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(url);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    /**
     * Blocks the caller for at most timeoutSecs. It must not run on the main thread: the posted
     * job could not run until this method returns, so the wait would always reach the timeout.
     */
    public static ExtractedMedia extractSync(Context context, String youtubeUrl, int timeoutSecs) {
        CountDownLatch latch = new CountDownLatch(1);
        // Starts with a blank result so a timeout or an interrupt still returns a non-null object
        // with success false and errorMessage null.
        AtomicReference<ExtractedMedia> resultRef = new AtomicReference<>(new ExtractedMedia());

        // We must create and run WebView on main thread, so we wrap creation in a handler
        new Handler(Looper.getMainLooper()).post(() -> {
            extractAsync(context, youtubeUrl, media -> {
                resultRef.set(media);
                latch.countDown();
            });
        });

        try {
            // A timeout here does not stop the extraction, which keeps its own 15-second limit and
            // later sets resultRef with no effect on the value already returned.
            if (!latch.await(timeoutSecs, TimeUnit.SECONDS)) {
                Log.w(TAG, "Headless extraction timed out after " + timeoutSecs + "s");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Extraction interrupted", e);
        }
        return resultRef.get();
    }

    /**
     * Must run on the main thread because it builds and drives a WebView. The two early error
     * paths call the callback at once on the calling thread; the other results arrive through
     * runnables posted to the main looper.
     */
    public static void extractAsync(Context context, String youtubeUrl, ExtractorCallback callback) {
        String vid = extractVideoId(youtubeUrl);
        if (vid == null) {
            ExtractedMedia err = new ExtractedMedia();
            err.errorMessage = "Invalid YouTube URL: " + youtubeUrl;
            callback.onResult(err);
            return;
        }

        ExtractedMedia result = new ExtractedMedia();
        // Shared by the timeout and success runnables so the callback runs once and the WebView is
        // destroyed once, whichever finishes first.
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Log.d(TAG, "Starting Headless WebView Sniffer for video ID: " + vid);

        // Create a headless WebView instance
        WebView webView;
        try {
            webView = new WebView(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create headless WebView", e);
            result.errorMessage = "WebView creation failed: " + e.getMessage();
            callback.onResult(result);
            return;
        }

        // Configure settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false); // Auto-play media
        // Sends the same mobile browser identity with every request, matching the m.youtube.com
        // page loaded below.
        settings.setUserAgentString(USER_AGENT);

        // Timeout handler
        Runnable timeoutRunnable = () -> {
            // If the success path already ran, this does nothing; otherwise it reports whatever
            // was captured so far.
            if (!isCompleted.getAndSet(true)) {
                result.success = capturedAny(result);
                Log.d(TAG, "Extraction window closed (timeout or completed). Success=" + result.success);
                try {
                    webView.stopLoading();
                    webView.destroy();
                } catch (Exception ignored) {}
                callback.onResult(result);
            }
        };

        // May be posted many times, once per qualifying request or player response. The first run
        // removes the pending timeout and reports; every later run finds the flag set and returns.
        Runnable finishOnSuccess = () -> {
            if (!isCompleted.getAndSet(true)) {
                mainHandler.removeCallbacks(timeoutRunnable);
                try {
                    webView.stopLoading();
                    webView.destroy();
                } catch (Exception ignored) {}
                result.success = capturedAny(result);
                callback.onResult(result);
            }
        };

        // JS Bridge to capture video player details and title
        class HeadlessJsBridge {
            /**
             * Called from the injected script with document.title; an empty title keeps the
             * current one.
             */
            @JavascriptInterface
            public void onTitle(String title) {
                if (title != null && !title.isEmpty()) {
                    result.title = title;
                    Log.d(TAG, "Captured video title: " + title);
                }
            }

            /**
             * Reads only the "formats" array of streamingData and ignores every other format list.
             * Any exception, including malformed JSON, is logged and leaves the fields already
             * set.
             */
            @JavascriptInterface
            public void onPlayerResponse(String json) {
                try {
                    if (json != null && !json.isEmpty()) {
                        JSONObject resp = new JSONObject(json);
                        // Save title from response if available
                        if (resp.has("videoDetails")) {
                            result.title = resp.getJSONObject("videoDetails").optString("title", result.title);
                        }
                        // Parse streamingData
                        if (resp.has("streamingData")) {
                            JSONObject streamingData = resp.getJSONObject("streamingData");
                            JSONArray formats = streamingData.optJSONArray("formats");
                            if (formats != null) {
                                for (int i = 0; i < formats.length(); i++) {
                                    JSONObject fmt = formats.getJSONObject(i);
                                    int itag = fmt.optInt("itag", 0);
                                    String urlStr = fmt.optString("url", "");
                                    if (!urlStr.isEmpty()) {
                                        // A null check keeps the first URL per itag, e.g. formats
                                        // [{itag 18, url A}, {itag 18, url B}] leave videoUrl360p
                                        // = A.
                                        if (itag == 22 && result.videoUrl720p == null) {
                                            result.videoUrl720p = cleanPlaybackUrl(urlStr);
                                        }
                                        if (itag == 18 && result.videoUrl360p == null) {
                                            result.videoUrl360p = cleanPlaybackUrl(urlStr);
                                        }
                                        // The first format with a URL becomes bestMuxedUrl
                                        // whatever its itag.
                                        if (result.bestMuxedUrl == null) {
                                            result.bestMuxedUrl = cleanPlaybackUrl(urlStr);
                                        }
                                    }
                                }
                            }
                        }
                        // bestMuxedUrl is set whenever any format had a URL, so in practice one
                        // URL is enough to finish; the post has no delay, unlike the 500 ms used
                        // for sniffed requests.
                        if (result.videoUrl720p != null || result.bestMuxedUrl != null) {
                            Log.d(TAG, "\u2705 Direct stream obtained via JS bridge!");
                            mainHandler.post(finishOnSuccess);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "JS player response parsing failed", e);
                }
            }
        }

        // The name must match window.SnatchBridge in the script injected by onPageFinished.
        webView.addJavascriptInterface(new HeadlessJsBridge(), "SnatchBridge");

        // WebViewClient intercepts network requests
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    Uri url = request.getUrl();
                    String host = url.getHost();
                    String path = url.getPath();
                    // Only requests on a googlevideo.com host whose path contains "videoplayback"
                    // are treated as streams.
                    if (host != null && host.contains("googlevideo.com") && path != null && path.contains("videoplayback")) {
                        String urlStr = url.toString();
                        // Find itag in query
                        int itag = 0;
                        String itagStr = url.getQueryParameter("itag");
                        if (itagStr != null) {
                            // An unparsable itag stays 0 and falls through to the bestMuxedUrl
                            // fallback below; other itags there are video-only or audio streams.
                            try {
                                itag = Integer.parseInt(itagStr);
                            } catch (Exception ignored) {}
                        }
                        
                        String cleanUrl = cleanPlaybackUrl(urlStr);
                        // Logs at most the first 70 characters of the cleaned URL.
                        Log.d(TAG, "\uD83C\uDFAF Sniffed googlevideo stream: itag=" + itag + " | " + cleanUrl.substring(0, Math.min(70, cleanUrl.length())) + "...");

                        // Classify
                        if (itag == 22) {
                            // Unlike the other branches, itag 22 overwrites both fields each time
                            // it is seen, so the latest request wins.
                            result.videoUrl720p = cleanUrl;
                            result.bestMuxedUrl = cleanUrl;
                        } else if (itag == 18) {
                            result.videoUrl360p = cleanUrl;
                            // itag 18 fills bestMuxedUrl only while nothing better has been set.
                            if (result.bestMuxedUrl == null) result.bestMuxedUrl = cleanUrl;
                        }
                        else if (itag == 137 || itag == 299 || itag == 399) result.videoUrl1080p = cleanUrl;
                        else if (itag == 140 || itag == 251 || itag == 141) result.audioUrl = cleanUrl;
                        else if (itag == 0 && result.bestMuxedUrl == null) result.bestMuxedUrl = cleanUrl;

                        // Complete if we have a muxed or 720p stream, or 1080p video plus audio
                        if (result.bestMuxedUrl != null || result.videoUrl720p != null || (result.videoUrl1080p != null && result.audioUrl != null)) {
                            // The 500 ms delay lets further requests fill more fields before
                            // reporting, e.g. itag 137 alone does not finish, but a later itag 140
                            // posts the finish.
                            mainHandler.postDelayed(finishOnSuccess, 500);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Headless page finished loading: " + url);
                // Inject JS to fetch titles and trigger/listen to player resources
                String js = "(function() {" +
                        "  try {" +
                        "    if (document.title) window.SnatchBridge.onTitle(document.title);" +
                        "    var v = document.querySelector('video');" +
                        "    if (v) {" +
                        "      v.muted = true;" +
                        "      v.play().catch(function(){});" +
                        "    }" +
                        "    var pr = window.ytInitialPlayerResponse;" +
                        "    if (!pr && window.ytplayer && window.ytplayer.config && window.ytplayer.config.args) {" +
                        "      pr = JSON.parse(window.ytplayer.config.args.raw_player_response || '{}');" +
                        "    }" +
                        "    if (pr) {" +
                        "      window.SnatchBridge.onPlayerResponse(JSON.stringify(pr));" +
                        "    }" +
                        "  } catch(e) {}" +
                        "})();";
                // The script mutes and plays the first video element to make the player start
                // requesting streams, then sends the title and the player response, taken from
                // ytInitialPlayerResponse or else parsed from raw_player_response. Script errors
                // are swallowed, so a page without these objects simply sends nothing.
                view.evaluateJavascript(js, null);
            }
        };

        // Must be set before loadUrl so the first requests are already watched.
        webView.setWebViewClient(webViewClient);

        // Kick off loading
        String mobileUrl = "https://m.youtube.com/watch?v=" + vid;
        
        // Safety timeout of 15 seconds for headless execution
        mainHandler.postDelayed(timeoutRunnable, 15000);

        // The 15-second timeout is already posted, so a load that never finishes still ends in a
        // callback.
        webView.loadUrl(mobileUrl);
    }

    /**
     * The success rule of both the timeout and the success path: any single captured URL counts,
     * including audio only.
     */
    private static boolean capturedAny(ExtractedMedia result) {
        return result.bestMuxedUrl != null || result.videoUrl720p != null || result.videoUrl1080p != null || result.videoUrl360p != null || result.audioUrl != null;
    }

    /**
     * Removes the range parameter. "?range=0-99&itag=18" becomes "?itag=18" and "&range=0-99"
     * anywhere is dropped, but a range that is the only parameter ("?range=0-99") is left as is.
     */
    private static String cleanPlaybackUrl(String url) {
        if (url == null) return null;
        return url.replaceAll("&range=[0-9]+-[0-9]+", "").replaceAll("\\?range=[0-9]+-[0-9]+&", "?");
    }
}
