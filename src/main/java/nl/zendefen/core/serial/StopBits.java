/*
 * Number of stop bits per serial character.
 */
package nl.zendefen.core.serial;

public enum StopBits {
    One,
    OnePointFive,
    Two
}
