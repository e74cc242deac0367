/*
 * Has no fields; posted from the palette sheet's share-as-image row.
 */
package app.palette.util;

public class ShareAsImageEvent {
}
