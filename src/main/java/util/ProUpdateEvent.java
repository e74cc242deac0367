/*
 * Holds no data or behaviour; instances differ from others only by class.
 */
package util;

public class ProUpdateEvent {
}
