/*
 * Immutable wrapper for a list of palettes, where each palette is its own list of Palette
 * swatches.
 */
package app.palette.util;

import java.util.List;

import androidx.palette.graphics.Palette;

public class FavouritePalettesEvent {
    private final List<List<Palette.Swatch>> items;

    public FavouritePalettesEvent(List<List<Palette.Swatch>> items) {
        this.items = items;
    }

    public List<List<Palette.Swatch>> getItems() {
        return items;
    }
}
