package app.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * TypefaceProvider provides a typeface for the given context.
 */
public interface TypefaceProvider {
    /**
     * The context is passed on each call, so implementations need not hold one.
     */
    Typeface getTypeface(Context context);
}
