/*
 * How the hub presents a setting: free text, a numeric range (min, max, step) or a choice from a
 * list of options.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum SettingType {
	Text,
	Range,
	Option
}
