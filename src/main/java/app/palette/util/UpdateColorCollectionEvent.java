/*
 * Has no fields, so the type itself is the whole message.
 */
package app.palette.util;

public class UpdateColorCollectionEvent {
}
