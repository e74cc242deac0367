/*
 * Converts density-independent pixels to whole screen pixels using the context's display density.
 */
package ui;

import android.content.Context;

public class DimensionUtils {
    /**
     * Rounded to the nearest pixel: 48dp at density 2 gives 96.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
