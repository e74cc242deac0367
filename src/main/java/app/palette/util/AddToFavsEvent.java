/*
 * Has no fields; posted from the palette sheet's first row under either label.
 */
package app.palette.util;

public class AddToFavsEvent {
}
