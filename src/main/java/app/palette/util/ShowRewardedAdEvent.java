/*
 * Has no fields; MainActivity calls its showRewardedAd when one arrives.
 */
package app.palette.util;

public class ShowRewardedAdEvent {
}
