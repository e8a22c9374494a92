/*
 * Shows Start.io full-screen ads through one shared instance. init sets SDK flags, starts the SDK
 * and preloads one rewarded video and one interstitial; asynchronous load listeners then flip the
 * matching loaded flags. showRewardedVideo works down a chain: cached rewarded video, a fresh
 * rewarded load, cached interstitial, a fresh interstitial load. Each outcome handled along that
 * chain, whether close, completion, no fill, not displayed or exception, ends in
 * RewardCallback.onRewarded, so the caller's unlock goes ahead whether or not an ad played.
 * onDownloadCompleted counts finished downloads and shows the cached interstitial on every
 * adFrequency-th one, and updateRemoteConfig can change that interval or switch ads off.
 */
package tech.taltato.media;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class SnatchAdManager {

    private static final String TAG = "SNATCH_ADS";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile SnatchAdManager instance;

    // Start.io app ID
    private static final String APP_ID = "YOUR_STARTIO_APP_ID";

    // Pre-loaded ad instances
    private StartAppAd rewardedAd;
    /**
     * Cached ads are replaced on every preload call. Their loaded flags are set by SDK listener
     * callbacks and cleared when a reload starts or right after a show, so a consumed ad is never
     * treated as ready.
     */
    private StartAppAd interstitialAd;
    private boolean rewardedLoaded = false;
    private boolean interstitialLoaded = false;

    // Counts completed downloads
    private int downloadCompletedCount = 0;

    // Show an interstitial every adFrequency completed downloads
    private int adFrequency = 2;

    // Remote config can turn every ad off; the rewarded unlock is then granted at once
    private boolean videoAdsEnabled = true;

    /**
     * Private, so every caller shares the single instance from getInstance.
     */
    private SnatchAdManager() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two racing threads from both constructing one.
     */
    public static SnatchAdManager getInstance() {
        if (instance == null) {
            synchronized (SnatchAdManager.class) {
                if (instance == null) {
                    instance = new SnatchAdManager();
                }
            }
        }
        return instance;
    }

    // ─────────────────────────────────────────────────────────────
    // 1. INITIALIZATION WITH "PRODUCTION MODE" LIVE FLAGS
    // ─────────────────────────────────────────────────────────────

    public void init(Context context, int initialAdFrequency) {
        // Everything below sits in one try, so if an SDK call throws, the preloads are skipped too
        // and both loaded flags stay false. Show paths then fall through to loading on demand.
        try {
            // Stored first so the log line below reports it; updateRemoteConfig may replace it
            // later.
            adFrequency = initialAdFrequency;

            // 1. Disable Splash screen
            StartAppAd.disableSplash();

            // 2. Setup Start.io Flags
            // Disable return ads
            StartAppSDK.enableReturnAds(false); 
            
            // Disable test ads
            StartAppSDK.setTestAdsEnabled(false);

            // 3. Initialise SDK with the app ID
            StartAppSDK.init(context, APP_ID, false);

            // 4. GDPR/CCPA: Declare Yes for consent
            StartAppSDK.setUserConsent(
                    context,
                    "pas",
                    System.currentTimeMillis(),
                    true
            );

            Log.d(TAG, "💰 Start.io SDK LIVE PRODUCTION MODE Active | App ID: " +
                    APP_ID + " | adFrequency: " + adFrequency);

            // Pre-warm both formats
            preloadRewardedVideo(context);
            // Both caches are filled here, which lets the first rewarded or interstitial request
            // skip a network wait.
            preloadInterstitial(context);

        } catch (Exception e) {
            Log.e(TAG, "Start.io init error: " + e.getMessage(), e);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 2. PRELOAD REWARDED VIDEO (4K MP3 Unlock)
    // ─────────────────────────────────────────────────────────────

    public void preloadRewardedVideo(Context context) {
        try {
            // Cleared before the field is replaced, so a show call never takes the new,
            // still-loading ad as ready; onReceiveAd sets it back to true.
            rewardedLoaded = false;
            rewardedAd = new StartAppAd(context);
            rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    rewardedLoaded = true;
                    Log.d(TAG, "✅ Rewarded Video pre-loaded and ready!");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    rewardedLoaded = false;
                    Log.w(TAG, "⚠️ Rewarded Video failed to pre-load");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "preloadRewardedVideo error: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 3. SHOW REWARDED VIDEO (Execution Flow: Rewarded Video -> Interstitial -> 4K)
    // ─────────────────────────────────────────────────────────────

    public void showRewardedVideo(final Activity activity, final RewardCallback callback) {
        // With ads disabled, or with a missing or finishing Activity that cannot host a
        // full-screen ad, the reward is granted at once instead of being withheld.
        if (!videoAdsEnabled || activity == null || activity.isFinishing()) {
            // Only onRewarded fires on this path, not onAdClosed, so callers must not wait for a
            // close event.
            if (callback != null) callback.onRewarded(); // Graceful fallback
            return;
        }

        // ── [Waterfall 1] ATTEMPT TO LAUNCH START.IO REWARDED VIDEO ──────────────────────
        if (rewardedLoaded && rewardedAd != null) {
            Log.d(TAG, "▶ [Waterfall 1] Launching pre-cached Rewarded Video...");
            displayLoadedRewardedVideo(activity, rewardedAd, callback);
            return;
        }

        // Wasn't pre-cached? Try to load now
        Log.d(TAG, "▶ [Waterfall 1] Actively loading Rewarded Video...");
        // A local ad built on the Activity leaves the cached field and its flag untouched; its
        // load result only decides between showing it and falling back.
        final StartAppAd ad = new StartAppAd(activity);
        ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad receivedAd) {
                Log.d(TAG, "✅ [Waterfall 1] Rewarded Video ready -> Launching full screen!");
                displayLoadedRewardedVideo(activity, ad, callback);
            }

            @Override
            public void onFailedToReceiveAd(Ad failedAd) {
                // An empty or failed rewarded load moves on to an interstitial, which is still
                // followed by the unlock.
                Log.w(TAG, "⚠️ [Waterfall 1] Rewarded Video empty -> Triggering [Waterfall 2] Interstitial...");
                // ── [Waterfall 2] IF REWARDED VIDEO FAILS OR EMPTY -> LAUNCH INTERSTITIAL ───
                fallbackToInterstitialAd(activity, callback);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    // 3.5. FALLBACK WATERFALL: INTERSTITIAL AD SHOWERFALL TO 4K
    // ─────────────────────────────────────────────────────────────

    private void fallbackToInterstitialAd(final Activity activity, final RewardCallback callback) {
        // Check if interstitial is already cached
        if (interstitialLoaded && interstitialAd != null) {
            Log.d(TAG, "▶ [Waterfall 2] Launching pre-cached Interstitial...");
            // A preloaded interstitial is shown with the reward callback, so closing it counts as
            // earning the reward.
            displayLoadedInterstitial(activity, interstitialAd, callback);
            return;
        }

        // Wasn't pre-cached? Actively load interstitial
        final StartAppAd fallbackAd = new StartAppAd(activity);
        // AUTOMATIC lets the SDK choose the full-screen format, unlike the REWARDED_VIDEO mode
        // used above.
        fallbackAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                Log.d(TAG, "✅ [Waterfall 2] Interstitial loaded -> Launching full screen!");
                displayLoadedInterstitial(activity, fallbackAd, callback);
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // ── [Waterfall 3] REWARDED VIDEO AND INTERSTITIAL EMPTY -> INSTANT 4K UNLOCK ──
                Log.w(TAG, "⚠️ [Waterfall] All ad networks empty (offline) -> Graceful unlock");
                // Neither format filled, so the unlock is granted without an ad; onAdClosed is not
                // called here.
                if (callback != null) callback.onRewarded();
                // Re-warm both formats
                preloadRewardedVideo(activity);
                // Both caches are refilled, because both were empty or consumed when this branch
                // was reached.
                preloadInterstitial(activity);
            }
        });
    }

    /**
     * The show is posted to the Activity's UI thread, because this is reached from SDK
     * load-listener callbacks as well as from direct calls.
     */
    private void displayLoadedInterstitial(final Activity activity, StartAppAd ad, final RewardCallback callback) {
        activity.runOnUiThread(() -> {
            try {
                ad.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        Log.d(TAG, "✅ [Waterfall 2] Interstitial closed -> 4K Unlocked!");
                        // onRewarded fires before onAdClosed, so the unlock is in place by the
                        // time the caller reacts to the close.
                        if (callback != null) callback.onRewarded();
                        if (callback != null) callback.onAdClosed();
                        // Re-warm both formats
                        preloadInterstitial(activity);
                        // The rewarded cache is refilled too, since this fallback only runs when
                        // no rewarded video was ready.
                        preloadRewardedVideo(activity);
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        Log.d(TAG, "✅ [Waterfall 2] Interstitial DISPLAYED on screen 💰");
                    }

                    @Override
                    public void adClicked(Ad ad) {
                        Log.d(TAG, "Interstitial clicked 💰");
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        // Failing to display still unlocks, but without onAdClosed, and only the
                        // interstitial cache is refilled.
                        Log.w(TAG, "Interstitial not displayed -> Graceful unlock");
                        if (callback != null) callback.onRewarded();
                        preloadInterstitial(activity);
                    }
                });
                // Cleared once showAd returns. When the ad shown was a fresh fallback ad, the flag
                // was already false.
                interstitialLoaded = false;
            } catch (Exception e) {
                Log.e(TAG, "displayLoadedInterstitial error: " + e.getMessage());
                // An exception from showAd or listener setup still unlocks, and no reload is
                // started on this path.
                if (callback != null) callback.onRewarded(); // Exception Graceful unlock
            }
        });
    }

    private void displayLoadedRewardedVideo(final Activity activity, StartAppAd ad, final RewardCallback callback) {
        // A one-element array because the listeners can only capture effectively final locals. It
        // records whether completion already rewarded, so adHidden does not reward twice: a
        // watched video gives onVideoCompleted then adHidden, which is one onRewarded plus
        // onAdClosed; closing early gives only adHidden, which rewards itself.
        final boolean[] rewardFired = {false};

        activity.runOnUiThread(() -> {
            try {
                // Reward when the video completes
                ad.setVideoListener(new VideoListener() {
                    @Override
                    public void onVideoCompleted() {
                        rewardFired[0] = true;
                        Log.d(TAG, "✅ Rewarded Video COMPLETED (0:00) → 4K/MP3 Unlocked! 💰");
                        if (callback != null) callback.onRewarded();
                    }
                });

                ad.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        if (!rewardFired[0]) {
                            Log.d(TAG, "Ad closed — unlocking");
                            if (callback != null) callback.onRewarded();
                        }
                        if (callback != null) callback.onAdClosed();
                        // Only the rewarded cache is refilled; the interstitial cache is left as
                        // it is.
                        preloadRewardedVideo(activity);
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        Log.d(TAG, "✅ Rewarded Video DISPLAYED on screen 💰");
                    }

                    @Override
                    public void adClicked(Ad ad) {
                        Log.d(TAG, "Rewarded Ad clicked");
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        Log.w(TAG, "Ad not displayed");
                        // Unlocks without onAdClosed, like the interstitial path's not-displayed
                        // case.
                        if (callback != null) callback.onRewarded();
                        preloadRewardedVideo(activity);
                    }
                });
                // Cleared even when the ad shown was a freshly loaded local one rather than the
                // cached field.
                rewardedLoaded = false;
            } catch (Exception e) {
                Log.e(TAG, "displayLoadedRewardedVideo error: " + e.getMessage());
                if (callback != null) callback.onRewarded();
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    // 4. PRELOAD INTERSTITIAL AD
    // ─────────────────────────────────────────────────────────────

    public void preloadInterstitial(Context context) {
        try {
            // Same pattern as preloadRewardedVideo: clear the flag, replace the instance, and let
            // the listener mark it ready.
            interstitialLoaded = false;
            interstitialAd = new StartAppAd(context);
            interstitialAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    interstitialLoaded = true;
                    Log.d(TAG, "✅ Interstitial pre-loaded and ready!");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    interstitialLoaded = false;
                    Log.w(TAG, "⚠️ Interstitial failed to pre-load");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "preloadInterstitial error: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 5. CALL THIS WHEN ANY DOWNLOAD FINISHES
    // ─────────────────────────────────────────────────────────────

    public void onDownloadCompleted(final Activity activity, final InterstitialCallback callback) {
        // The count rises even while ads are off or the interval is zero, so re-enabling ads
        // resumes from the running total.
        downloadCompletedCount++;
        Log.d(TAG, "Download #" + downloadCompletedCount + " completed | adFrequency=" + adFrequency);

        // Exactly match trigger modulo adFrequency
        if (videoAdsEnabled && adFrequency > 0 && downloadCompletedCount % adFrequency == 0) {
            showInterstitial(activity, callback);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 6. SHOW INTERSTITIAL AD
    // ─────────────────────────────────────────────────────────────

    private void showInterstitial(final Activity activity, final InterstitialCallback callback) {
        // Only a preloaded ad is used here. There is no on-demand load and no fallback, and the
        // callback is not invoked when the ad is skipped.
        if (activity == null || activity.isFinishing() || !interstitialLoaded || interstitialAd == null) {
            Log.w(TAG, "Interstitial not ready — skipping");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                interstitialAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        Log.d(TAG, "Interstitial closed");
                        if (callback != null) callback.onAdClosed();
                        preloadInterstitial(activity); // Pre-warm next interstitial
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        Log.d(TAG, "✅ Interstitial DISPLAYED 💰");
                        // onAdShown fires on display and onAdClosed on hide; a not-displayed ad
                        // gives the caller no callback.
                        if (callback != null) callback.onAdShown();
                    }

                    @Override
                    public void adClicked(Ad ad) {
                        Log.d(TAG, "Interstitial clicked (bonus revenue!)");
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        Log.w(TAG, "Interstitial not displayed");
                        preloadInterstitial(activity);
                    }
                });
                // Cleared right after showAd so the next trigger cannot reuse the same ad before
                // preloadInterstitial refills the cache.
                interstitialLoaded = false;
            } catch (Exception e) {
                Log.e(TAG, "showInterstitial error: " + e.getMessage());
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    // 7. REMOTE CONFIG UPDATE
    // ─────────────────────────────────────────────────────────────

    public void updateRemoteConfig(boolean adsAreEnabled, int updatedFrequency) {
        // Not validated. A zero or negative frequency turns off download-count ads through the
        // guard in onDownloadCompleted. With ads disabled, showRewardedVideo rewards at once, but
        // preloads already in flight or started elsewhere still run.
        this.adFrequency = updatedFrequency;
        this.videoAdsEnabled = adsAreEnabled;
        Log.d(TAG, "Remote config updated: videoAdsEnabled=" + adsAreEnabled + " | adFrequency=" + updatedFrequency);
    }

    // ─────────────────────────────────────────────────────────────
    // 8. QUALITY GATE: Does this quality need a watch ad?
    // ─────────────────────────────────────────────────────────────
    public static boolean qualityRequiresAd(String qualityLabel, String userPreferredQuality) {
        // Checks run in order and the first match wins. A null label never needs an ad, and a null
        // preference counts as 1080p. Example: label "2160p 4K" with preference "720p" passes
        // every free rule and hits "4k", so it returns true. Label "1080p" with "720p" falls to
        // the last line and is also true. Any non-8K label is free under a "4k" preference,
        // including MP3.
        if (qualityLabel == null) return false;
        String label = qualityLabel.toLowerCase();
        String preferred = (userPreferredQuality != null) ? userPreferredQuality.toLowerCase() : "1080p";

        // Always free: 360p, 480p (low quality)
        if (label.contains("360") || label.contains("480")) return false;

        // 1080p free for 1080p users
        if (preferred.contains("1080") && (label.contains("720") || label.contains("1080"))) return false;

        // 4K free for 4K users
        if (preferred.contains("4k") && !label.contains("8k")) return false;

        // "all" / "none" preferences never require an ad
        if (preferred.contains("all") || preferred.contains("none")) return false;

        // 4K/8K/MP3 require an ad
        if (label.contains("4k") || label.contains("2160") || label.contains("8k") ||
            label.contains("4320") || label.contains("mp3") || label.contains("320")) return true;

        // 1080p requires ad only if preferred is 720p
        return label.contains("1080") && preferred.contains("720");
    }

    // ─────────────────────────────────────────────────────────────
    // CALLBACK INTERFACES
    // ─────────────────────────────────────────────────────────────

    public interface RewardCallback {
        /**
         * onRewarded is the unlock signal, called on completion, close, display failure, no fill
         * and when ads are off.
         */
        void onRewarded();
        void onAdFailed(String reason);
        void onAdClosed();
    }

    public interface InterstitialCallback {
        /**
         * Used only by the download-count interstitial: onAdShown when it appears, onAdClosed when
         * it is dismissed.
         */
        void onAdShown();
        void onAdClosed();
    }
}
