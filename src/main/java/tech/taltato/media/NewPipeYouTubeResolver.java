/*
 * Turns a YouTube page URL into direct media links and basic metadata through NewPipeExtractor.
 * init registers an OkHttp-backed downloader once behind a static flag, and resolve calls it on
 * demand before fetching StreamInfo. resolve then fills a ResolvedVideo in four passes: video-only
 * streams sorted into resolution tiers, audio streams split into M4A and Opus, muxed streams for
 * 720p and 360p, and finally copying lower tiers into empty higher ones. isYouTubeUrl and
 * extractYouTubeId are separate string helpers that work on the URL text alone.
 */
package tech.taltato.media;

import android.util.Log;

import java.util.List;

import okhttp3.OkHttpClient;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Resolves YouTube URLs to direct stream links using NewPipeExtractor.
 * Picks 8K, 4K, 2K, 1080p and 720p video streams and M4A / Opus audio streams.
 */
public class NewPipeYouTubeResolver {
    private static final String TAG = "NEWPIPE_RESOLVER";
    /**
     * Set only after NewPipe.init returns without throwing, so a failed attempt leaves it false
     * and the next init or resolve call tries again.
     */
    private static boolean initialized = false;

    /**
     * The flag check sits inside the synchronized method, so two concurrent first calls register
     * the downloader only once; once initialized, later calls ignore the client they pass even if
     * it differs.
     */
    public static synchronized void init(OkHttpClient client) {
        if (!initialized) {
            try {
                NewPipe.init(new NewPipeOkHttpDownloader(client));
                initialized = true;
                Log.d(TAG, "✅ NewPipeExtractor initialized successfully");
            } catch (Exception e) {
                // The exception is logged and not rethrown, so init returns normally whether or
                // not registration worked.
                Log.e(TAG, "Failed to initialize NewPipeExtractor", e);
            }
        }
    }

    public static boolean isYouTubeUrl(String url) {
        if (url == null) return false;
        // A substring test on the whole text, not a parsed host, so the host name appearing
        // anywhere in the string counts; null gives false.
        return url.contains("youtube.com") || url.contains("youtu.be");
    }

    public static String extractYouTubeId(String url) {
        if (url == null) return null;
        // Three shapes are tried in order, youtu.be short links, then any v= parameter, then
        // /shorts/ paths, and the first match wins; null comes back when none matches.
        try {
            if (url.contains("youtu.be/")) {
                String shortId = url.substring(url.indexOf("youtu.be/") + 9);
                if (shortId.contains("?")) shortId = shortId.substring(0, shortId.indexOf("?"));
                if (shortId.contains("&")) shortId = shortId.substring(0, shortId.indexOf("&"));
                return shortId;
            }
            if (url.contains("v=")) {
                // 2 skips "v="; "watch?v=XYZ&list=L" gives "XYZ" after the cut at '&', and a
                // trailing "#..." is cut the same way.
                String longId = url.substring(url.indexOf("v=") + 2);
                if (longId.contains("&")) longId = longId.substring(0, longId.indexOf("&"));
                if (longId.contains("#")) longId = longId.substring(0, longId.indexOf("#"));
                return longId;
            }
            if (url.contains("/shorts/")) {
                // 8 is the length of "/shorts/"; only a '?' ends the ID here, so
                // "/shorts/ID?feature=x" gives "ID".
                String shortsId = url.substring(url.indexOf("/shorts/") + 8);
                if (shortsId.contains("?")) shortsId = shortsId.substring(0, shortsId.indexOf("?"));
                return shortsId;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * If init was never called, a fresh default OkHttpClient is used; any exception from
     * StreamInfo.getInfo propagates to the caller.
     */
    public static ResolvedVideo resolve(String youtubeUrl) throws Exception {
        if (!initialized) {
            init(new OkHttpClient());
        }

        Log.d(TAG, "Resolving YouTube URL via NewPipeExtractor: " + youtubeUrl);

        // Performs the network extraction; every later step reads only the returned StreamInfo.
        StreamInfo streamInfo = StreamInfo.getInfo(ServiceList.YouTube, youtubeUrl);

        ResolvedVideo result = new ResolvedVideo();
        result.title = streamInfo.getName();
        result.uploader = streamInfo.getUploaderName();
        try {
            if (streamInfo.getThumbnails() != null && !streamInfo.getThumbnails().isEmpty()) {
                // Takes the last entry of the thumbnail list; if that lookup throws, thumbnailUrl
                // keeps its "" default.
                result.thumbnailUrl = streamInfo.getThumbnails().get(streamInfo.getThumbnails().size() - 1).getUrl();
            }
        } catch (Exception ignored) {}

        // --- 1. Parse Video-Only Streams (8K, 4K, 2K, 1080p, 720p) ---
        // Streams with MP4-compatible codecs are preferred; others are kept as alternatives.
        String url8k = null, format8k = "";
        // Each tier has a preferred slot for MP4-compatible streams and an alternative slot for
        // everything else, each holding a URL and its format suffix.
        String url8kAlt = null, altFormat8k = "";
        String url4k = null, format4k = "";
        String url4kAlt = null, altFormat4k = "";
        String url2k = null, format2k = "";
        String url2kAlt = null, altFormat2k = "";
        String url1080 = null, format1080 = "";
        String url1080Alt = null, altFormat1080 = "";
        String url720 = null, format720 = "";
        String url720Alt = null, altFormat720 = "";

        List<VideoStream> videoOnlyStreams = streamInfo.getVideoOnlyStreams();
        if (videoOnlyStreams != null) {
            for (VideoStream vs : videoOnlyStreams) {
                String resolution = vs.getResolution();
                String url = vs.getContent();
                // The suffix ("mp4", "webm"), not the display name ("MPEG-4"), names the container.
                String format = vs.getFormat() != null ? vs.getFormat().getSuffix().toLowerCase() : "";

                // Streams with no URL or no resolution label are skipped, so they never occupy a
                // tier slot.
                if (url == null || url.isEmpty() || resolution == null) continue;

                // isMp4 is judged on the lowercased suffix text, so a suffix such as "mp4" sets it
                // while "webm" does not.
                boolean isMp4 = format.contains("mp4") || format.contains("av1") || format.contains("av01") || format.contains("avc") || format.contains("h264");
                // Lowercasing lets labels like "8K" or "4K" match the lowercase tests below.
                String resLow = resolution.toLowerCase();

                // 8K check
                if (resLow.contains("4320") || resLow.contains("8k")) {
                    // The else-if chain tests the highest tier first and stops at the first match,
                    // so "2160p60" lands in 4K and "1080p" in 1080p; within a slot the first
                    // stream seen wins and later ones are ignored.
                    if (isMp4 && url8k == null) { url8k = url; format8k = format; }
                    else if (!isMp4 && url8kAlt == null) { url8kAlt = url; altFormat8k = format; }
                }
                // 4K check
                else if (resLow.contains("2160") || resLow.contains("4k")) {
                    if (isMp4 && url4k == null) { url4k = url; format4k = format; }
                    else if (!isMp4 && url4kAlt == null) { url4kAlt = url; altFormat4k = format; }
                }
                // 2K check
                else if (resLow.contains("1440") || resLow.contains("2k")) {
                    if (isMp4 && url2k == null) { url2k = url; format2k = format; }
                    else if (!isMp4 && url2kAlt == null) { url2kAlt = url; altFormat2k = format; }
                }
                // 1080p check
                else if (resLow.contains("1080") || resLow.contains("fhd")) {
                    if (isMp4 && url1080 == null) { url1080 = url; format1080 = format; }
                    else if (!isMp4 && url1080Alt == null) { url1080Alt = url; altFormat1080 = format; }
                }
                // 720p check
                else if (resLow.contains("720") || resLow.contains("hd")) {
                    if (isMp4 && url720 == null) { url720 = url; format720 = format; }
                    else if (!isMp4 && url720Alt == null) { url720Alt = url; altFormat720 = format; }
                }
            }
        }

        // 8K
        if (url8k != null) { result.direct8kUrl = url8k; result.direct8kFormat = format8k; }
        else if (url8kAlt != null) { result.direct8kUrl = url8kAlt; result.direct8kFormat = altFormat8k; }

        // 4K
        if (url4k != null) { result.direct4kUrl = url4k; result.direct4kFormat = format4k; }
        else if (url4kAlt != null) { result.direct4kUrl = url4kAlt; result.direct4kFormat = altFormat4k; }

        // 2K
        if (url2k != null) { result.direct2kUrl = url2k; result.direct2kFormat = format2k; }
        else if (url2kAlt != null) { result.direct2kUrl = url2kAlt; result.direct2kFormat = altFormat2k; }

        // 1080p
        if (url1080 != null) { result.direct1080pUrl = url1080; result.direct1080pFormat = format1080; }
        else if (url1080Alt != null) { result.direct1080pUrl = url1080Alt; result.direct1080pFormat = altFormat1080; }

        // 720p
        if (url720 != null) { result.direct720pUrl = url720; result.direct720pFormat = format720; }
        else if (url720Alt != null) { result.direct720pUrl = url720Alt; result.direct720pFormat = altFormat720; }

        // Only the four highest tiers are reported here; the full summary is logged before
        // returning.
        Log.d(TAG, "8K: " + (result.direct8kUrl != null) + " | " +
                   "4K: " + (result.direct4kUrl != null) + " | " +
                   "2K: " + (result.direct2kUrl != null) + " | " +
                   "1080p: " + (result.direct1080pUrl != null));

        // --- 2. Parse Audio Streams (M4A and Opus) ---
        List<AudioStream> audioStreams = streamInfo.getAudioStreams();
        // Every stream with a non-empty URL goes to at most one named slot: M4A/MP4/AAC names are
        // tested before the Opus/WebM/Ogg names.
        if (audioStreams != null && !audioStreams.isEmpty()) {
            // Select M4A or Opus audio streams
            for (AudioStream as : audioStreams) {
                String url = as.getContent();
                if (url == null || url.isEmpty()) continue;
                
                // Unlike the video pass, this reads the format's name rather than its suffix.
                String format = as.getFormat() != null ? as.getFormat().getName().toLowerCase() : "";
                if (format.contains("m4a") || format.contains("mp4") || format.contains("aac")) {
                    if (result.directM4aAudioUrl == null) {
                        result.directM4aAudioUrl = url;
                    }
                } else if (format.contains("opus") || format.contains("webm") || format.contains("webma") || format.contains("ogg")) {
                    if (result.directOpusAudioUrl == null) {
                        result.directOpusAudioUrl = url;
                    }
                }
                
                // Always map default fallback to the first available audio stream
                if (result.directAudioUrl == null) {
                    // directAudioUrl ends up as the first audio stream with a URL, whatever its
                    // format.
                    result.directAudioUrl = url;
                }
            }
        }
        
        // Fall back to the first audio stream where no M4A or Opus stream was found
        if (result.directM4aAudioUrl == null) result.directM4aAudioUrl = result.directAudioUrl;
        if (result.directOpusAudioUrl == null) result.directOpusAudioUrl = result.directAudioUrl;

        // --- 3. Parse Muxed Streams (Video + Audio together fallback) ---
        List<VideoStream> videoStreams = streamInfo.getVideoStreams();
        // Muxed streams only fill slots the video-only pass left empty; no format field is written
        // here, so a 720p slot filled this way keeps its format value, "mp4" by default.
        if (videoStreams != null) {
            for (VideoStream vs : videoStreams) {
                String resolution = vs.getResolution();
                String url = vs.getContent();

                if (url == null || url.isEmpty()) continue;

                // This test is case-sensitive ("HD"), unlike the lowercased check in the
                // video-only pass.
                if (resolution != null && (resolution.contains("720") || resolution.contains("HD"))) {
                    if (result.direct720pUrl == null) result.direct720pUrl = url;
                } else if (resolution != null && resolution.contains("360")) {
                    if (result.direct360pUrl == null) result.direct360pUrl = url;
                }

                // bestMuxedUrl takes the first listed stream that carries both video and audio.
                if (result.bestMuxedUrl == null && !vs.isVideoOnly()) {
                    result.bestMuxedUrl = url;
                }
            }
        }

        // -- 4. Fill missing qualities from the next lower one --
        if (result.direct720pUrl == null && result.bestMuxedUrl != null) {
            // The muxed stream is the last resort for 720p.
            result.direct720pUrl = result.bestMuxedUrl;
        }
        // Example: if only a 720p URL exists, it is copied to 1080p here and then to 4K below,
        // each with its format.
        if (result.direct1080pUrl == null && result.direct720pUrl != null) {
            result.direct1080pUrl = result.direct720pUrl;
            result.direct1080pFormat = result.direct720pFormat;
        }
        // 4K prefers the 2K stream and otherwise takes 1080p; 8K and 2K are never filled from
        // other tiers.
        if (result.direct4kUrl == null && result.direct2kUrl != null) {
            result.direct4kUrl = result.direct2kUrl;
            result.direct4kFormat = result.direct2kFormat;
        } else if (result.direct4kUrl == null && result.direct1080pUrl != null) {
            result.direct4kUrl = result.direct1080pUrl;
            result.direct4kFormat = result.direct1080pFormat;
        }

        Log.d(TAG, "✅ NewPipe Resolved: " + result.title +
                " | 4K=" + (result.direct4kUrl != null) +
                " | 1080p=" + (result.direct1080pUrl != null) +
                " | 720p=" + (result.direct720pUrl != null) +
                " | M4A=" + (result.directM4aAudioUrl != null) +
                " | Opus=" + (result.directOpusAudioUrl != null));

        // Fields that no pass filled stay null, so callers must check each URL before use.
        return result;
    }

    /**
     * A null URL means that quality or stream was not found. Format fields default to "mp4" and
     * change only when a video-only stream fills that tier or the tier it falls back to.
     */
    public static class ResolvedVideo {
        public String title = "Video";
        public String uploader = "";
        /**
         * Unlike the stream URLs, this defaults to an empty string rather than null.
         */
        public String thumbnailUrl = "";
        public String direct8kUrl = null;
        public String direct8kFormat = "mp4";
        public String direct4kUrl = null;
        public String direct4kFormat = "mp4";
        public String direct2kUrl = null;
        public String direct2kFormat = "mp4";
        public String direct1080pUrl = null;
        public String direct1080pFormat = "mp4";
        public String direct720pUrl = null;
        public String direct720pFormat = "mp4";
        public String direct360pUrl = null;
        public String directAudioUrl = null;
        public String directM4aAudioUrl = null;   // M4A (AAC) audio
        public String directOpusAudioUrl = null;  // Opus audio
        /**
         * Set only from a stream where isVideoOnly() is false, so it plays with its own audio.
         */
        public String bestMuxedUrl = null;
    }
}
