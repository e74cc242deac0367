/*
 * Has no fields; UsePaletteBottomSheetDialog posts it from the copy-hex-codes row.
 */
package app.palette.util;

public class CopyAllHexCodesEvent {
}
