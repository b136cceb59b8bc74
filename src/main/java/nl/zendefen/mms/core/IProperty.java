/*
 * A setting of a device as exchanged with the hub: an id (its key), names, category, a string value
 * that can be changed, extra parameters for the hub (range or options) and flags.
 */
package nl.zendefen.mms.core;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;

public interface IProperty {

	public String getId();

	public String getDisplayName();

	public String getDescription();

	public String getCategory();

	public String getStringValue();

	public void setStringValue(String new_value);

	public IReadOnlyIndexedCollection<String, Object> getAdditionalParams();

	public boolean getIsReadOnly();

	public boolean getIdleOnlyChange();

	public boolean getExcludeFromGroup();

	public boolean getExcludeFromCache();
}
