/*
 * Has no fields; MainActivity hides its banner when one of these arrives.
 */
package app.palette.util;

public class BeenProEvent2 {
}
