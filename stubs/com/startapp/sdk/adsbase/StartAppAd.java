package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

/**
 * Stand-in for the Start.io SDK (an ad service, not rebuilt here). No ad network is reachable, so
 * every load answers no fill unless a test sets {@link #testFill}; a filled ad shows blank. Like
 * the SDK, every callback is posted to the main Looper, never run inside loadAd or showAd.
 */
public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    /** Off by default; only a test's own call switches fill on. */
    public static volatile boolean testFill = false;

    private AdMode mode;
    private boolean loaded;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void loadAd(AdMode adMode, AdEventListener listener) {
        mode = adMode;
        boolean filled = testFill;
        post(() -> {
            loaded = filled;
            if (filled) listener.onReceiveAd(this);
            else listener.onFailedToReceiveAd(this);
        });
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean showAd(AdDisplayListener listener) {
        boolean shown = loaded;
        loaded = false;
        post(() -> {
            if (!shown) {
                listener.adNotDisplayed(this);
                return;
            }
            listener.adDisplayed(this);
            if (mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
            listener.adHidden(this);
        });
        return shown;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
