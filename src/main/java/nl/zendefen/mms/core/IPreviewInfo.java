/*
 * Describes a preview stream a device offers. Nothing in this code describes one yet, so it has no
 * members.
 */
package nl.zendefen.mms.core;

public interface IPreviewInfo {
}
