/*
 * Has no fields; posted from the palette sheet's more-options row.
 */
package app.palette.util;

public class MoreOptionsEvent {
}
