/*
 * Wraps the given context with CalligraphyContextWrapper and returns it, so views inflated from it
 * use the app fonts.
 */
package app.locale;

import android.content.Context;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The app has no language setting, so the device locale stays; the context gets the app fonts
 * as on the other screens.
 */
public class LocaleHelper {
    public static Context wrap(Context context) {
        return CalligraphyContextWrapper.wrap(context);
    }
}
