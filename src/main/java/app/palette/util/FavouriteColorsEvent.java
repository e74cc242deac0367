/*
 * Immutable wrapper that delivers a list of ColorItem, kept by reference and not copied.
 */
package app.palette.util;

import java.util.List;

import app.palette.model.ColorItem;

public class FavouriteColorsEvent {
    private final List<ColorItem> items;

    public FavouriteColorsEvent(List<ColorItem> items) {
        this.items = items;
    }

    public List<ColorItem> getItems() {
        return items;
    }
}
