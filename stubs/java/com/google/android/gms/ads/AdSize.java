// Stand-in for Google Mobile Ads' AdSize: a banner size in dp and its height in pixels.
// BANNER is 320x50 dp. The anchored adaptive size takes the given width and a 50 dp height
// (the real SDK picks the height from the device; here it is fixed, as no ad ever shows).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (height * density + 0.5f);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
