// Stand-in for Google Mobile Ads' interstitial.InterstitialAd. load never yields an ad: it
// reports onAdFailedToLoad on the main looper (no ad service here, see NoAdService). As load
// makes no instance, show is never reached in this build.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NoAdService;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        NoAdService.failLater("InterstitialAd", adUnitId, callback::onAdFailedToLoad);
    }

    public abstract void show(Activity activity);
}
