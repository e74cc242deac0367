/*
 * Answers getLanguage by reading PREFS_OS_LANGUAGE through the wrapped i2_2 on every call, with
 * "en" as the third argument.
 */
package language;

import com.onesignal.i2_2;

public class PrefsLanguageProvider implements LanguageProvider {

    private final i2_2 prefs;

    public PrefsLanguageProvider(i2_2 prefs) {
        this.prefs = prefs;
    }

    @Override
    public String getLanguage() {
        return prefs.g(prefs.h(), "PREFS_OS_LANGUAGE", "en");
    }
}
