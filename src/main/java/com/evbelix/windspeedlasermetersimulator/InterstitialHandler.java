/*
 * Keeps one interstitial ad in a static field. Each new handler replaces that ad and loads it at
 * once. requestNewInterstitial reads the field directly, so it needs a handler to have been built
 * first.
 */
package com.evbelix.windspeedlasermetersimulator;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialHandler {
    public static InterstitialAd mInterstitialAd;

    public InterstitialHandler(Activity activity) {
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        requestNewInterstitial();
    }

    public static void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
