/*
 * Finds a direct video stream for a page by loading it in a tiny, almost transparent WebView and
 * racing three detectors. Request interception, onLoadResource and an injected DOM-polling script
 * (which reports through a JavaScript bridge) all test candidates with isMediaStream(). One
 * AtomicBoolean is shared by these detectors and the timeout, so only the first to flip it reports
 * a stream or a timeout and tears down the WebView. All WebView work and both of those callbacks
 * are routed to the UI thread, while the detectors themselves may fire on background threads.
 */
package tech.taltato.media;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Headless WebView stream sniffer.
 * Loads a page in a nearly invisible WebView, watches its resource
 * requests and scans the DOM through a @JavascriptInterface bridge
 * to find a direct video stream URL.
 * Gives up after a 10-second Handler.postDelayed timeout.
 */
public class NativeHeadlessStreamSniffer {
    private static final String TAG = "SNATCH_SNIFFER";
    /**
     * 10,000 ms, the time allowed before the sniffer reports a timeout.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Only one of onStreamFound or the timeout onError is delivered per sniff, because both are
     * gated by the same flag.
     */
    public interface SnifferCallback {
        void onStreamFound(String directUrl, String title, String thumbnail);
        void onError(String error);
    }

    /**
     * Starts a headless WebView sniffer for a URL.
     * The WebView is created and driven on the UI thread.
     */
    public static void sniffUrl(Context context, Activity activity, String rawUrl, SnifferCallback callback) {
        // This error is reported synchronously on the caller's thread. A null rawUrl is not
        // checked here; it throws inside the UI block and comes back through the catch as onError.
        if (activity == null || context == null) {
            callback.onError("Android Context or Activity is null");
            return;
        }

        // A WebView has to be created and driven on the UI thread, so all setup happens inside
        // this block.
        activity.runOnUiThread(() -> {
            try {
                // Instagram posts and reels are loaded through their embed page
                String targetUrl = rawUrl;
                // For example, ".../p/ABC?x=1" is loaded as ".../p/ABC/embed/captioned/". Other
                // links are loaded unchanged.
                if (rawUrl.contains("instagram.com/reel/") || rawUrl.contains("instagram.com/p/")) {
                    String cleanedUrl = rawUrl.split("\\?")[0];
                    if (!cleanedUrl.endsWith("/")) cleanedUrl += "/";
                    targetUrl = cleanedUrl + "embed/captioned/";
                }

                Log.d(TAG, "🔍 Launching Headless Web Sniffer for: " + targetUrl);

                // Create Headless WebView
                WebView webView = new WebView(context);
                WebSettings settings = webView.getSettings();
                // JavaScript must be on for the injected scanner and the bridge to work.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                // Lets video autoplay without a tap, so the player requests its stream and the
                // interception hooks can see that request.
                settings.setMediaPlaybackRequiresUserGesture(false);
                settings.setAllowFileAccess(false);
                settings.setLoadsImagesAutomatically(true);

                // Present as a mobile Chrome browser
                settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; SM-S918B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36");

                // Attach as a 1x1, nearly transparent view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
                // At 1x1 pixels and 0.01 alpha the view is attached to the window but practically
                // invisible. If the content root is missing, the view still loads without being
                // attached.
                webView.setAlpha(0.01f);
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                if (rootView != null) {
                    rootView.addView(webView, params);
                }

                AtomicBoolean resolved = new AtomicBoolean(false);
                // Bound to the main looper so that the timeout and its WebView cleanup run on the
                // UI thread.
                Handler handler = new Handler(Looper.getMainLooper());

                // Gives up if no stream is found in time
                Runnable timeoutRunnable = () -> {
                    // If a detector has already flipped the flag, the timeout does nothing.
                    if (resolved.compareAndSet(false, true)) {
                        Log.w(TAG, "⏱️ Sniffer timed out after 10s for: " + rawUrl);
                        cleanupWebView(webView);
                        callback.onError("Stream sniffing timed out. Post may be private or login required.");
                    }
                };
                handler.postDelayed(timeoutRunnable, TIMEOUT_MS);

                // Register JavaScript bridge interface
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void onMediaFound(String streamUrl, String title, String thumbnail) {
                        if (streamUrl == null || streamUrl.isEmpty()) return;
                        // Accept only URLs that look like video streams
                        if (isMediaStream(streamUrl) && resolved.compareAndSet(false, true)) {
                            handler.removeCallbacks(timeoutRunnable);
                            Log.d(TAG, "🎯 JS Bridge caught video stream: " + streamUrl.substring(0, Math.min(80, streamUrl.length())));
                            activity.runOnUiThread(() -> {
                                cleanupWebView(webView);
                                callback.onStreamFound(streamUrl, cleanTitle(title, rawUrl), thumbnail);
                            });
                        }
                    }
                }, "SnatchBridge");

                // Register custom WebViewClient
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        if (request != null && request.getUrl() != null) {
                            String url = request.getUrl().toString();
                            inspectUrl(url, view, rawUrl, resolved, handler, timeoutRunnable, activity, webView, callback);
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);
                        inspectUrl(url, view, rawUrl, resolved, handler, timeoutRunnable, activity, webView, callback);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.d(TAG, "📄 Active Page finished loading, scanning DOM video elements: " + url);
                        // Execute active DOM scanner script
                        String js = "(function() {" +
                            "  function checkMedia() {" +
                            "    try {" +
                            "      var pageTitle = document.title || 'Social Video';" +
                            "      var ogVideo = document.querySelector('meta[property=\"og:video\"], meta[property=\"og:video:secure_url\"]');" +
                            "      var ogImg = document.querySelector('meta[property=\"og:image\"]');" +
                            "      var thumb = ogImg ? ogImg.content : '';" +
                            "      if (ogVideo && ogVideo.content && ogVideo.content.startsWith('http')) {" +
                            "        window.SnatchBridge.onMediaFound(ogVideo.content, pageTitle, thumb);" +
                            "        return true;" +
                            "      }" +
                            "      var videos = document.querySelectorAll('video');" +
                            "      for (var i = 0; i < videos.length; i++) {" +
                            "        var v = videos[i];" +
                            "        if (v.src && v.src.startsWith('http') && !v.src.startsWith('blob:')) {" +
                            "          window.SnatchBridge.onMediaFound(v.src, pageTitle, thumb);" +
                            "          return true;" +
                            "        }" +
                            "        var srcTags = v.querySelectorAll('source');" +
                            "        for (var j = 0; j < srcTags.length; j++) {" +
                            "          if (srcTags[j].src && srcTags[j].src.startsWith('http')) {" +
                            "            window.SnatchBridge.onMediaFound(srcTags[j].src, pageTitle, thumb);" +
                            "            return true;" +
                            "          }" +
                            "        }" +
                            "      }" +
                            "    } catch(e) {}" +
                            "    return false;" +
                            "  }" +
                            "  checkMedia();" +
                            "  var intv = setInterval(function() { if (checkMedia()) clearInterval(intv); }, 400);" +
                            "  setTimeout(function() { clearInterval(intv); }, 6000);" +
                            "})();";
                        // No result callback is needed, because any hit is delivered through the
                        // bridge.
                        view.evaluateJavascript(js, null);
                    }
                });

                // The client and bridge are registered before loading, since an interface added
                // later only appears on the next page load, and early requests would be missed.
                webView.loadUrl(targetUrl);

            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize Active Sniffer: " + e.getMessage(), e);
                callback.onError("Sniffer error: " + e.getMessage());
            }
        });
    }

    /**
     * The plain get() is a cheap early exit. compareAndSet is the real guard, because this can run
     * at the same time on the interception thread and the UI thread.
     */
    private static void inspectUrl(String url, WebView view, String pageUrl, AtomicBoolean resolved, Handler handler, Runnable timeoutRunnable, Activity activity, WebView webView, SnifferCallback callback) {
        if (url == null || url.isEmpty() || resolved.get()) return;
        if (isMediaStream(url)) {
            if (resolved.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutRunnable);
                Log.d(TAG, "🎯 shouldInterceptRequest caught CDN stream: " + url.substring(0, Math.min(100, url.length())));
                activity.runOnUiThread(() -> {
                    // The title is read before cleanup destroys the view. This path never has a
                    // thumbnail, so it passes null.
                    String pageTitle = (view != null) ? view.getTitle() : "Social Video";
                    cleanupWebView(webView);
                    callback.onStreamFound(url, cleanTitle(pageTitle, pageUrl), null);
                });
            }
        }
    }

    /**
     * Substring tests on the lower-cased URL. Exclusions are checked first, so they win over any
     * signature: a "scontent" address ending in ".jpg" is rejected. Because the tests match
     * anywhere, a URL containing ".json" also fails the ".js" test.
     */
    public static boolean isMediaStream(String url) {
        if (url == null) return false;
        String urlLower = url.toLowerCase();

        // Reject images, scripts, styles, trackers and login pages
        if (urlLower.contains(".jpg") || urlLower.contains(".jpeg") || urlLower.contains(".png") ||
            urlLower.contains(".webp") || urlLower.contains(".svg") || urlLower.contains(".ico") ||
            urlLower.contains("dst-jpg") || urlLower.contains("profile_pic") ||
            urlLower.contains("s100x100") || urlLower.contains("s150x150") ||
            urlLower.contains(".js") || urlLower.contains(".css") || urlLower.contains("/login") ||
            urlLower.contains("google-analytics") || urlLower.contains("doubleclick") ||
            urlLower.contains("facebook.com/tr") || urlLower.contains("telemetry") ||
            urlLower.contains("logging")) {
            return false;
        }

        // Match common video URL signatures
        boolean hasSignature = urlLower.contains(".mp4") || 
                               urlLower.contains("mime_type=video") || 
                               urlLower.contains("video_id") || 
                               urlLower.contains("/o1/v/") || 
                               urlLower.contains(".m3u8") || 
                               urlLower.contains(".webm") ||
                               urlLower.contains("video.twimg.com") || 
                               urlLower.contains("tiktokcdn.com") || 
                               urlLower.contains("byteoversea.com") || 
                               urlLower.contains("fbcdn.net") || 
                               urlLower.contains("cdninstagram.com") || 
                               urlLower.contains("scontent");

        return hasSignature;
    }

    /**
     * The fallback name comes from the first host word found in the page URL, checked in the order
     * written, or "Video" if none matches.
     */
    private static String cleanTitle(String title, String pageUrl) {
        String defaultTitle = "Video";
        if (pageUrl != null) {
            if (pageUrl.contains("instagram")) defaultTitle = "Instagram Reel";
            else if (pageUrl.contains("tiktok")) defaultTitle = "TikTok Video";
            else if (pageUrl.contains("x.com") || pageUrl.contains("twitter")) defaultTitle = "X Video";
            else if (pageUrl.contains("facebook") || pageUrl.contains("fb.watch")) defaultTitle = "Facebook Video";
        }
        // Titles that start with "?" or "http" are treated as missing, since they are not readable
        // names.
        if (title == null || title.isEmpty() || title.startsWith("?") || title.startsWith("http")) {
            return defaultTitle;
        }
        // Clean page suffixes like " • Instagram" or "| TikTok"
        String clean = title.replace("Instagram", "")
                            .replace("• Photos and videos", "")
                            .replace("TikTok", "")
                            .replace("|", "-")
                            .replace("Twitter", "")
                            .replace("on X", "")
                            .trim()
                            // The separator left before a removed site name goes too
                            .replaceAll("\\s*[•-]+$", "");
        if (clean.isEmpty()) return defaultTitle;
        // Titles are capped at 50 characters plus "...", so they are at most 53 characters long.
        return clean.length() > 50 ? clean.substring(0, 50) + "..." : clean;
    }

    /**
     * Every caller reaches this on the UI thread. The view is detached first and destroyed last,
     * because it cannot be used after destroy(). Any exception is only logged.
     */
    private static void cleanupWebView(WebView view) {
        if (view != null) {
            try {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                view.stopLoading();
                view.loadUrl("about:blank");
                view.onPause();
                view.destroy();
            } catch (Exception e) {
                Log.w(TAG, "WebView cleanup error: " + e.getMessage());
            }
        }
    }
}
