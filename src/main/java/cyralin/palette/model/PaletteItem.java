/*
 * Holds one palette as an id, a name and the list of Palette swatches that make up its colours.
 */
package cyralin.palette.model;

import java.io.Serializable;
import java.util.List;

import androidx.palette.graphics.Palette;

public class PaletteItem implements Serializable {

    public List<Palette.Swatch> colors;
    public long id;
    public String name;

    public PaletteItem(long id, String name, List<Palette.Swatch> colors) {
        this.id = id;
        this.name = name;
        this.colors = colors;
    }

    public long getId() {
        return id;
    }

    public List<Palette.Swatch> getColors() {
        return colors;
    }
}
