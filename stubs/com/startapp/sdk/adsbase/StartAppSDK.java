package com.startapp.sdk.adsbase;

import android.content.Context;

/**
 * Stand-in for the Start.io SDK (an ad service, not rebuilt here): setup calls are accepted and
 * change nothing, since no ad network is reachable.
 */
public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }

    public static void enableReturnAds(boolean enabled) {
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
