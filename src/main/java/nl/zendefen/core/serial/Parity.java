/*
 * Parity bit mode of a serial line.
 */
package nl.zendefen.core.serial;

public enum Parity {
    None,
    Odd,
    Even,
    Mark,
    Space
}
