// Stand-in for Google Mobile Ads' AdView (the banner view): an empty FrameLayout that keeps its
// unit id, size and listener. loadAd reports onAdFailedToLoad on the main looper (no ad service
// here, see NoAdService); it never shows an ad and never calls onAdLoaded. pause and resume do
// nothing; destroy stops a pending failure from reaching the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // loadAd goes ahead even when the unit id or size was never set, and logs them as null;
        // the SDK throws IllegalStateException instead.
        NoAdService.failLater("AdView", adUnitId + " (" + adSize + ")", error -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
