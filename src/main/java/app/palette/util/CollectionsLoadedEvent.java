/*
 * Carries no data; receiving it is the whole of the signal.
 */
package app.palette.util;

public class CollectionsLoadedEvent {
}
