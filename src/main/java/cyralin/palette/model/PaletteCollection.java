/*
 * Holds a named, id-tagged list of palettes and is Serializable. The detail activity receives it
 * as an intent extra and copies getItems into its adapter list.
 */
package cyralin.palette.model;

import java.io.Serializable;
import java.util.List;

public class PaletteCollection implements Serializable {

    /**
     * Returned directly by getItems, so changes made through that list change this collection.
     */
    public List<PaletteItem> items;
    public String name;
    public long id;

    public PaletteCollection(long id, String name, List<PaletteItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<PaletteItem> getItems() {
        return items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List<PaletteItem> items) {
        this.items = items;
    }
}
