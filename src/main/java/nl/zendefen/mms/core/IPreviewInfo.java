/*
 * Describes a preview stream a device offers.
 */
package nl.zendefen.mms.core;

public interface IPreviewInfo {
}
