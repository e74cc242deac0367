// Stand-in for Google Mobile Ads' rewarded.RewardedAd. load never yields an ad: it reports
// onAdFailedToLoad on the main looper (no ad service here, see NoAdService). As load makes no
// instance, show and the reward listener are never reached in this build.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.NoAdService;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Only two abstract methods are declared, so a subclass needs just these two; the SDK's RewardedAd
 * declares more.
 */
public abstract class RewardedAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        NoAdService.failLater("RewardedAd", adUnitId, callback::onAdFailedToLoad);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
