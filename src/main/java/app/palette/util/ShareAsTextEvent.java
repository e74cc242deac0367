/*
 * Has no fields; posted from the palette sheet's share-as-text row.
 */
package app.palette.util;

public class ShareAsTextEvent {
}
