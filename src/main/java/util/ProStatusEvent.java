/*
 * Empty class with no fields; its type alone carries any meaning.
 */
package util;

public class ProStatusEvent {
}
