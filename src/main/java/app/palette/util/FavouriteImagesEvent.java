/*
 * Immutable wrapper that delivers a list of PendingItem photos; the list is not copied.
 */
package app.palette.util;

import java.util.List;

import app.palette.model.PendingItem;

public class FavouriteImagesEvent {
    private final List<PendingItem> items;

    public FavouriteImagesEvent(List<PendingItem> items) {
        this.items = items;
    }

    public List<PendingItem> getItems() {
        return items;
    }
}
