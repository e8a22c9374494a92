/*
 * Tests SnatchAdManager's rewarded gate, its interstitial pacing and its quality rules, with
 * StartAppAd.testFill deciding whether ads load. Each test clears the singleton by reflection,
 * then starts MainActivity, which initializes the manager with a pace of 2. idle() runs the main
 * Looper so preloads and ad callbacks complete. events records the callback names in the order
 * they fire.
 */
package tech.taltato.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.startapp.sdk.adsbase.StartAppAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnatchAdManagerTest {
    private final List<String> events = new ArrayList<>();

    private final SnatchAdManager.RewardCallback reward = new SnatchAdManager.RewardCallback() {
        @Override
        public void onRewarded() {
            events.add("rewarded");
        }

        @Override
        public void onAdFailed(String reason) {
            events.add("failed");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    };

    private final SnatchAdManager.InterstitialCallback interstitial = new SnatchAdManager.InterstitialCallback() {
        @Override
        public void onAdShown() {
            events.add("shown");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    };

    @Before
    public void freshManager() throws Exception {
        // Resetting the static instance makes each test's MainActivity initialize a new manager
        // rather than reuse one from an earlier test.
        Field instance = SnatchAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void noFill() {
        // testFill is static, so it is turned off after each test to keep later tests on the
        // no-fill path.
        StartAppAd.testFill = false;
    }

    /** MainActivity starts the manager, as the app does, and the preloads answer. */
    private static MainActivity started() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardedUnlockEndsInExactlyOneReward() {
        // Without fill, the reward is granted with no ad shown and no closed event.
        MainActivity activity = started();
        SnatchAdManager.getInstance().showRewardedVideo(activity, reward);
        idle();
        assertEquals(List.of("rewarded"), events);

        events.clear();
        StartAppAd.testFill = true;
        // A new activity runs init again so the preloads happen with fill; the reward then comes
        // before the close.
        activity = started();
        SnatchAdManager.getInstance().showRewardedVideo(activity, reward);
        idle();
        assertEquals(List.of("rewarded", "closed"), events);

        events.clear();
        // With the activity finished, no ad is shown, and the reward arrives at once, before any
        // idle.
        activity.finish();
        SnatchAdManager.getInstance().showRewardedVideo(activity, reward);
        assertEquals(List.of("rewarded"), events);
    }

    @Test
    public void interstitialsArePacedByCompletedDownloads() {
        StartAppAd.testFill = true;
        MainActivity activity = started();
        SnatchAdManager ads = SnatchAdManager.getInstance();
        List<String> afterEach = new ArrayList<>();
        // With the pace of 2 set by MainActivity, only the 2nd and 4th completed downloads show an
        // interstitial.
        for (int i = 1; i <= 4; i++) {
            ads.onDownloadCompleted(activity, interstitial);
            idle();
            afterEach.add(String.join(",", events));
            events.clear();
        }
        assertEquals(List.of("", "shown,closed", "", "shown,closed"), afterEach);

        // Ads on with a pace of 0: this 5th completion adds no events, as the check after the
        // later idle proves.
        ads.updateRemoteConfig(true, 0);
        ads.onDownloadCompleted(activity, interstitial);
        // Ads turned off: no interstitial at any pace, and the unlock comes without an ad.
        ads.updateRemoteConfig(false, 1);
        ads.onDownloadCompleted(activity, interstitial);
        ads.showRewardedVideo(activity, reward);
        idle();
        assertEquals(List.of("rewarded"), events);
        events.clear();

        // The count is kept: the 7th download is the first multiple of the new pace.
        ads.updateRemoteConfig(true, 7);
        ads.onDownloadCompleted(activity, interstitial);
        idle();
        // Counts 5 and 6 passed with no interstitial, so showing one now means the count kept
        // running through the settings changes.
        assertEquals(List.of("shown", "closed"), events);
    }

    @Test
    public void qualityGateRules() {
        // No single threshold covers these cases. A null quality never needs an ad, and with a
        // null second argument only 4K does here. "all" and "none" let 8K and 4320p through.
        // Against 720p, 1080p, 2160p and mp3 need an ad, but 1440p does not.
        assertFalse(SnatchAdManager.qualityRequiresAd(null, "720p"));
        assertFalse(SnatchAdManager.qualityRequiresAd("360p", "720p"));
        assertFalse(SnatchAdManager.qualityRequiresAd("480p", null));
        assertFalse(SnatchAdManager.qualityRequiresAd("1080p", null));
        assertTrue(SnatchAdManager.qualityRequiresAd("4K", null));
        assertTrue(SnatchAdManager.qualityRequiresAd("1080p", "720p"));
        assertFalse(SnatchAdManager.qualityRequiresAd("MP3 320kbps", "4K"));
        assertTrue(SnatchAdManager.qualityRequiresAd("8K", "4k"));
        assertFalse(SnatchAdManager.qualityRequiresAd("8K", "all"));
        assertFalse(SnatchAdManager.qualityRequiresAd("4320p", "none"));
        assertTrue(SnatchAdManager.qualityRequiresAd("2160p", "720p"));
        assertTrue(SnatchAdManager.qualityRequiresAd("mp3", "720p"));
        assertFalse(SnatchAdManager.qualityRequiresAd("1440p", "720p"));
    }
}
