package com.google.android.gms.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service's interstitial ads, which are not rebuilt here: every request is
 * logged under the tag "ads" and has no fill, so nothing is shown.
 */
public final class InterstitialAd {
    private InterstitialAd() {
    }

    public static void show(Activity activity, String placement) {
        Log.i("ads", "interstitial " + placement + ": no fill");
    }
}
