/*
 * Stand-in for Google Mobile Ads (not rebuilt here): the SDK's start-up, which has nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
