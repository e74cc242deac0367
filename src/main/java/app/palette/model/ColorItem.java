/*
 * Serializable holder of one colour record, so a record can travel in a Bundle or Intent.
 */
package app.palette.model;

import java.io.Serializable;

/**
 * One stored colour; colorCode is its hex text such as "#FF8000".
 */
public class ColorItem implements Serializable {

    public int id;
    public String colorCode;
    public String createdAt;

    public ColorItem() {
    }

    public ColorItem(int id, String colorCode, String createdAt) {
        this.id = id;
        this.colorCode = colorCode;
        this.createdAt = createdAt;
    }

    /**
     * getHex and getColorHex both return colorCode, and setHex writes it; there is no separate hex
     * field.
     */
    public String getHex() {
        return colorCode;
    }

    public String getColorHex() {
        return colorCode;
    }

    public void setHex(String hex) {
        this.colorCode = hex;
    }

    @Override
    public String toString() {
        return "ColorItem{" + colorCode + "}";
    }
}
