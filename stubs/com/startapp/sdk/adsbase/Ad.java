package com.startapp.sdk.adsbase;

/**
 * Stand-in for the Start.io SDK (an ad service, not rebuilt here): the ad handed to every
 * listener callback.
 */
public class Ad {
}
