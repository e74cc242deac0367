/*
 * Has no fields; MainActivity answers it by showing the upgrade sheet.
 */
package app.palette.util;

public class ProEvent {
}
