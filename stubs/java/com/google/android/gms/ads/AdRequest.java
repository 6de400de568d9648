/*
 * Stand-in for Google Mobile Ads (not rebuilt here): an ad request, built by AdRequest.Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
