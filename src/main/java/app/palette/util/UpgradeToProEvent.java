/*
 * Has no fields; MainActivity starts the pro purchase when one arrives.
 */
package app.palette.util;

public class UpgradeToProEvent {
}
