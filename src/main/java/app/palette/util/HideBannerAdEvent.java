/*
 * Has no fields; MainActivity pauses its banner and hides the banner container.
 */
package app.palette.util;

public class HideBannerAdEvent {
}
