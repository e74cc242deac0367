// Stand-in for Google Mobile Ads' FullScreenContentCallback: full-screen ad callbacks, all
// empty by default. No full-screen ad ever shows in this build, so none is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
