/*
 * Immutable pair posted by SwatchSettingsBottomSheetDialog after either switch changes; it always
 * carries both current switch states.
 */
package app.palette.util;

public class SwatchSettingsChangedEvent {
    private final boolean populationShown;
    private final boolean extraOptionsEnabled;

    public SwatchSettingsChangedEvent(boolean populationShown, boolean extraOptionsEnabled) {
        this.populationShown = populationShown;
        this.extraOptionsEnabled = extraOptionsEnabled;
    }

    public boolean isPopulationShown() {
        return populationShown;
    }

    public boolean isExtraOptionsEnabled() {
        return extraOptionsEnabled;
    }
}
