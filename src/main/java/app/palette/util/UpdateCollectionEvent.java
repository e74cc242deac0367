/*
 * Carries no data; subscribers react to the event type alone.
 */
package app.palette.util;

public class UpdateCollectionEvent {
}
