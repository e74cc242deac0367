/*
 * Immutable wrapper for a list of palette collections; the list is passed by reference.
 */
package app.palette.util;

import java.util.List;

import cyralin.palette.model.PaletteCollection;

public class PaletteCollectionsEvent {
    private final List<PaletteCollection> items;

    public PaletteCollectionsEvent(List<PaletteCollection> items) {
        this.items = items;
    }

    public List<PaletteCollection> getCollections() {
        return items;
    }
}
