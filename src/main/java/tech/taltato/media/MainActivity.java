/*
 * Reads a shared or opened link from the launching intent, resolves it on a background thread into
 * a direct media URL, and hands that URL to VidMateDownloadManager once the ad gate allows.
 * resolveAndDownload picks a path by link type. YouTube links go through NewPipeYouTubeResolver
 * and fall back to YouTubeHeadlessExtractor. Instagram links go through InstagramResolver and fall
 * back to the headless sniffer. Any other link goes straight to the sniffer. Every path that finds
 * a URL ends in afterAdGate, which starts the download at once or only after a rewarded video pays
 * out, and one listener shared by all tasks logs progress and reports each completed download to
 * SnatchAdManager.
 */
package tech.taltato.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The start. Takes the link that the intent carries (ACTION_SEND's text or ACTION_VIEW's data),
 * resolves it off the main thread to a direct stream and hands that to the download manager,
 * behind a rewarded ad when the chosen quality needs one.
 */
public class MainActivity extends Activity {
    private static final String TAG = "SNATCH_MAIN";

    /**
     * Shared by every task this activity starts. Its callbacks only log, except onComplete, which
     * also reports the finished download to the ad manager with a null interstitial callback.
     */
    private final VidMateDownloadManager.DownloadListener downloadListener = new VidMateDownloadManager.DownloadListener() {
        @Override
        public void onProgress(String taskId, int progressPct, long downloaded, long total, String speed) {
            Log.d(TAG, "Task " + taskId + ": " + progressPct + "% • " + speed);
        }

        @Override
        public void onComplete(String taskId, String path, String fileName, long fileSize) {
            Log.d(TAG, "✅ Task " + taskId + " saved: " + path + " (" + fileSize + " bytes)");
            SnatchAdManager.getInstance().onDownloadCompleted(MainActivity.this, null);
        }

        @Override
        public void onError(String taskId, String errorMessage) {
            Log.e(TAG, "Task " + taskId + " failed: " + errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The manager is set up before any link handling, so the ad gate is ready when a download
        // is requested. With this 2, the ad tests see an interstitial after every second completed
        // download.
        SnatchAdManager.getInstance().init(this, 2);

        Intent intent = getIntent();
        // ACTION_SEND carries the link as text in EXTRA_TEXT. Any other action, such as
        // ACTION_VIEW, is read from the intent's data URI, which is null when there is none.
        String link = Intent.ACTION_SEND.equals(intent.getAction())
                ? intent.getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString();
        // A launch with no link (null, empty or only whitespace) just shows the layout and starts
        // no work.
        if (link == null || link.trim().isEmpty()) return;
        // Without a choice, 1080p is the preference the ad gate already assumes.
        String chosen = intent.getStringExtra("quality");
        String quality = chosen != null ? chosen : "1080p";
        // Resolving needs network calls, so it runs on a new plain thread. The link is trimmed so
        // whitespace around shared text never reaches the resolvers.
        new Thread(() -> resolveAndDownload(link.trim(), quality)).start();
    }

    private void resolveAndDownload(String link, String quality) {
        if (NewPipeYouTubeResolver.isYouTubeUrl(link)) {
            try {
                NewPipeYouTubeResolver.ResolvedVideo video = NewPipeYouTubeResolver.resolve(link);
                String q = quality.toLowerCase();
                // Picks a tier by substring of the lowercased quality, checked from the highest
                // tier down. For example, "4K" becomes "4k" and takes direct4kUrl, while a label
                // matching no tier, such as "1080p" or "480p", falls to direct1080pUrl.
                String videoUrl = q.contains("8k") ? video.direct8kUrl : q.contains("4k") ? video.direct4kUrl
                        : q.contains("2k") ? video.direct2kUrl : q.contains("720") ? video.direct720pUrl
                        : video.direct1080pUrl;
                // A null URL for the chosen tier skips to the headless extractor below, just as a
                // thrown resolve error does.
                if (videoUrl != null) {
                    // Here video and m4a audio are separate streams, so they go to the muxed
                    // download, which writes one mp4 named from the title.
                    afterAdGate(quality, () -> VidMateDownloadManager.getInstance().startMuxedDownload(this,
                            newTaskId(), videoUrl, video.directM4aAudioUrl, video.title + ".mp4", "video/mp4",
                            quality, link, downloadListener));
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "NewPipe resolve failed, trying the headless extractor: " + e.getMessage());
            }
            // Reached when NewPipe throws or has no URL for the chosen tier. The extractor's
            // bestMuxedUrl goes through the plain single-stream download, not the muxed one.
            YouTubeHeadlessExtractor.ExtractedMedia media = YouTubeHeadlessExtractor.extractSync(this, link, 20);
            if (media.success) {
                download(media.bestMuxedUrl, media.title, quality, link);
            } else {
                Log.e(TAG, "YouTube extraction failed: " + media.errorMessage);
            }
        } else if (link.contains("instagram.com")) {
            // Matched by substring, so any link containing instagram.com takes this branch,
            // including the tests' local links with that text in the path.
            InstagramResolver.ResolvedVideo video = InstagramResolver.resolve(link);
            if (video.directVideoUrl != null) {
                download(video.directVideoUrl, video.title, quality, link);
            } else {
                // With no direct URL from the resolver, the sniffer loads the page itself and
                // watches for media requests.
                sniff(link, quality);
            }
        } else {
            sniff(link, quality);
        }
    }

    private void sniff(String link, String quality) {
        // The activity is passed as both context and activity. The sniffer tests show that
        // onStreamFound arrives on the main thread even when the request was seen on another
        // thread.
        NativeHeadlessStreamSniffer.sniffUrl(this, this, link, new NativeHeadlessStreamSniffer.SnifferCallback() {
            @Override
            public void onStreamFound(String directUrl, String title, String thumbnail) {
                download(directUrl, title, quality, link);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "No stream found: " + error);
            }
        });
    }

    private void download(String url, String title, String quality, String link) {
        // The file is named from the title plus .mp4 and tagged video/mp4 whatever the stream's
        // actual container.
        afterAdGate(quality, () -> VidMateDownloadManager.getInstance().startDownload(this, newTaskId(), url,
                title + ".mp4", "video/mp4", quality, link, downloadListener));
    }

    private void afterAdGate(String quality, Runnable start) {
        // Qualities that need no ad start at once on the calling thread. With null as the second
        // argument, the ad tests show 480p and 1080p pass while 4K needs an ad.
        if (!SnatchAdManager.qualityRequiresAd(quality, null)) {
            start.run();
            return;
        }
        // Only onRewarded starts the download, so after a failed or closed ad nothing is started.
        // The ad tests show the manager itself calls onRewarded when no ad can be shown.
        SnatchAdManager.getInstance().showRewardedVideo(this, new SnatchAdManager.RewardCallback() {
            @Override
            public void onRewarded() {
                start.run();
            }

            @Override
            public void onAdFailed(String reason) {
                Log.w(TAG, "Ad failed: " + reason);
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    private static String newTaskId() {
        // The id is the current time in milliseconds, so two tasks started in the same millisecond
        // share an id. The tests read it back from temp file names such as temp_vid_<id>.mp4.
        return "task_" + System.currentTimeMillis();
    }
}
