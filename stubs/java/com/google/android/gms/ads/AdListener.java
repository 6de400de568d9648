/*
 * Stand-in for Google Mobile Ads (not rebuilt here): the callbacks of a banner or interstitial.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
