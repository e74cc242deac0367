// Stand-in for Google Mobile Ads' LoadAdError: the error an ad load reports. In this build every
// load fails with one of these (see NoAdService); it carries no response info.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
