/*
 * Converts a property's typed value to and from the string the hub exchanges, and names the
 * setting type with its extra parameters (min/max/step or the list of options). valueFromString
 * throws IllegalArgumentException for a value the setting does not allow.
 */
package nl.zendefen.mms.core;

import java.util.Map;

import nl.zendefen.mms.core.protocol.enums.SettingType;

public interface IPropertyAdapter<T> {

	public SettingType getType();

	public String valueToString(T value);

	public T valueFromString(String value);

	public Map<String, Object> getAdditionalParameters();
}
