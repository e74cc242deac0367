// Stand-in helper for the Google Mobile Ads stand-ins (not a class of the real SDK): the ad
// service lives on the device and is not rebuilt here, so every ad load fails. failLater posts
// that failure on the main looper, as the real SDK calls back there, with a LoadAdError saying
// that no ad service is here. Nothing ever loads, shows or rewards.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class NoAdService {
    public static final String MESSAGE = "No ad service here: this build has no Google Mobile Ads.";
    private static final int ERROR_CODE_NO_FILL = 3;
    private static final String DOMAIN = "com.google.android.gms.ads";

    public interface FailureReceiver {
        void onAdFailedToLoad(LoadAdError error);
    }

    private NoAdService() {
    }

    public static void failLater(String what, String adUnitId, FailureReceiver receiver) {
        Log.d(what, "load " + adUnitId + ": " + MESSAGE);
        new Handler(Looper.getMainLooper()).post(() ->
                receiver.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, MESSAGE, DOMAIN)));
    }
}
