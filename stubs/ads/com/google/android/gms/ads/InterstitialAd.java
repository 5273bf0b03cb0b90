// Stand-in for Google Mobile Ads (an ad service that is not rebuilt here): an ad counts as loaded
// once loadAd is called, and show() displays nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here; the real loadAd throws when no ad unit ID is set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
    }
}
