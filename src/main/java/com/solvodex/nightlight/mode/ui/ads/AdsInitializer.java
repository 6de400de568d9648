package com.solvodex.nightlight.mode.ui.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads SDK once the main screen opens.
 */
public final class AdsInitializer {
    private AdsInitializer() {
    }

    public static void initialize(Context context) {
        MobileAds.initialize(context);
    }
}
