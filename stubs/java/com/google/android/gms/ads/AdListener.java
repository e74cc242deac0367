// Stand-in for Google Mobile Ads' AdListener: banner callbacks, empty by default. In this
// build an AdView only ever calls onAdFailedToLoad; onAdLoaded is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
