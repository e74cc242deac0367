/*
 * Has no fields, so only the event type itself is delivered.
 */
package app.palette.util;

public class HashtagToggledEvent {
}
