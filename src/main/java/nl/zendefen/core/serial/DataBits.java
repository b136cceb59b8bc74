/*
 * Number of data bits per serial character.
 */
package nl.zendefen.core.serial;

public enum DataBits {
    Five,
    Six,
    Seven,
    Eight
}
