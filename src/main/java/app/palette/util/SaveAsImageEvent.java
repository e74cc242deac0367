/*
 * Has no fields; posted from the palette sheet's save-as-image row.
 */
package app.palette.util;

public class SaveAsImageEvent {
}
