/*
 * Has no fields; MainActivity shows its banner again unless the user is pro.
 */
package app.palette.util;

public class ShowBannerAdEvent {
}
