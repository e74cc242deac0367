/*
 * Has no fields; posted from the palette sheet's save-as-text row.
 */
package app.palette.util;

public class SaveAsTextEvent {
}
