package com.startapp.sdk.adsbase.adlisteners;

/** Stand-in for the Start.io SDK (an ad service, not rebuilt here): a rewarded video's end. */
public interface VideoListener {
    void onVideoCompleted();
}
