/*
 * Starts one interstitial load when constructed and keeps the loaded ad in a field. The
 * constructor is the only place a load begins, and a failed load leaves the field null. Callers
 * must therefore check getInterstitialAd for null before showing an ad.
 */
package cyralin.palette;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads the interstitial ad once at start; getInterstitialAd is null until one has loaded.
 */
public class AdsManager {
    private InterstitialAd interstitialAd;

    public AdsManager(Context context) {
        // Asynchronous: the constructor returns before loading ends, and the callback fills the
        // field later.
        InterstitialAd.load(context, context.getString(R.string.interstitial_palette),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        interstitialAd = null;
                    }
                });
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}
