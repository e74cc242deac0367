/*
 * Has no fields; UsePaletteBottomSheetDialog posts it from its add-to-collection row.
 */
package app.palette.util;

public class AddToCollectionEvent {
}
