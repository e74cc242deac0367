/*
 * Picks, at construction, which LanguageProvider answers getLanguage: PrefsLanguageProvider when
 * prefsStore.g gives non-null for PREFS_OS_LANGUAGE, else DefaultLanguageProvider; getInstance
 * returns the newest instance.
 */
package language;

import com.onesignal.i2_2;

public class LanguageManager {

    private static LanguageManager instance;
    private LanguageProvider provider;

    public LanguageManager(i2_2 prefsStore) {
        instance = this;

        if (prefsStore.g(prefsStore.h(), "PREFS_OS_LANGUAGE", null) != null) {
            provider = new PrefsLanguageProvider(prefsStore);
        } else {
            provider = new DefaultLanguageProvider();
        }
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    public String getLanguage() {
        return provider.getLanguage();
    }
}
