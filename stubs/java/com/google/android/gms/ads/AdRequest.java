// Stand-in for Google Mobile Ads' AdRequest and its Builder: an empty request object, since
// no ad is ever fetched in this build.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
