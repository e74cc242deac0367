/*
 * A sheet with two switches, restored from the default shared preferences. On either change,
 * onSettingChanged writes both values back and posts a SwatchSettingsChangedEvent on the app event
 * bus. The stored values and the event therefore always carry the same pair.
 */
package app.palette.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.palette.util.SwatchSettingsChangedEvent;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

/**
 * Switches for the swatch list: show each colour's population, and show the copy, share and
 * favourite icons ("extra options"). Each change is stored and posted so the open list follows.
 */
public class SwatchSettingsBottomSheetDialog extends BottomSheetDialogFragment {

    private SwitchCompat populationSwitch;
    private SwitchCompat extraOptionsSwitch;
    /**
     * Set in onCreateView before either listener can fire, so onSettingChanged always finds it.
     */
    private SharedPreferences prefs;

    /**
     * Writes both keys every time, not just the one that changed. apply saves in the background
     * and does not report failure.
     */
    private void onSettingChanged() {
        prefs.edit()
                .putBoolean("show_color_population", populationSwitch.isChecked())
                .putBoolean("extra_options", extraOptionsSwitch.isChecked())
                .apply();
        PaletteApplication.eventBus.post(new SwatchSettingsChangedEvent(
                populationSwitch.isChecked(), extraOptionsSwitch.isChecked()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.swatch_settings_bottom_sheet_layout, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        populationSwitch = root.findViewById(R.id.show_population_switch);
        extraOptionsSwitch = root.findViewById(R.id.extra_options_switch);
        // The defaults match the ones PaletteActivity reads at start.
        populationSwitch.setChecked(prefs.getBoolean("show_color_population", false));
        extraOptionsSwitch.setChecked(prefs.getBoolean("extra_options", true));
        // The listeners are attached after setChecked, so restoring the saved state neither writes
        // the preferences nor posts an event.
        populationSwitch.setOnCheckedChangeListener((button, checked) -> onSettingChanged());
        extraOptionsSwitch.setOnCheckedChangeListener((button, checked) -> onSettingChanged());
        return root;
    }
}
