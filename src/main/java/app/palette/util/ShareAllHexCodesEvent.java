/*
 * Has no fields; posted from the palette sheet's share-hex-codes row.
 */
package app.palette.util;

public class ShareAllHexCodesEvent {
}
