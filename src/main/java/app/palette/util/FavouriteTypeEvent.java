/*
 * Carries no fields; only its type tells a subscriber what happened.
 */
package app.palette.util;

public class FavouriteTypeEvent {
}
