/*
 * Immutable; MainActivity posts it with AdSize.BANNER's height, which is 50.
 */
package app.palette.util;

/**
 * Posted when a banner has loaded; the height is in dp.
 */
public class AdLoadedEvent {
    private final int adHeight;

    public AdLoadedEvent(int adHeight) {
        this.adHeight = adHeight;
    }

    public int getAdHeight() {
        return adHeight;
    }
}
