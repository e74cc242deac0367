/*
 * Immutable wrapper that delivers a list of colour collections; the list is kept by reference, not
 * copied.
 */
package app.palette.util;

import java.util.List;

import cyralin.palette.model.ColorCollection;

public class ColorCollectionsEvent {
    private final List<ColorCollection> items;

    public ColorCollectionsEvent(List<ColorCollection> items) {
        this.items = items;
    }

    public List<ColorCollection> getCollections() {
        return items;
    }
}
