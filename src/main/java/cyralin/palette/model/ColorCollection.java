/*
 * Holds a named list of colour items with an id. It can be passed whole as a Serializable, and the
 * list and name can be replaced after creation.
 */
package cyralin.palette.model;

import java.io.Serializable;
import java.util.List;

import app.palette.model.ColorItem;

public class ColorCollection implements Serializable {

    public List<ColorItem> colors;
    public String name;
    public long id;

    public ColorCollection(long id, String name, List<ColorItem> colors) {
        this.id = id;
        this.name = name;
        this.colors = colors;
    }

    public int getSize(){
        // Needs a non-null colors list; a null list makes size() throw NullPointerException.
        return colors.size();
    }

    public List<ColorItem> getColors() {
        return colors;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setColors(List<ColorItem> colors) {
        this.colors = colors;
    }

    public void setName(String name) {
        this.name = name;
    }
}
