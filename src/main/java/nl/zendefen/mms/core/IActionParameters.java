/*
 * Describes a user action as the hub shows it: id, names, kind, data format, allowed upload file
 * extensions and whether the user must confirm it.
 */
package nl.zendefen.mms.core;

import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;

public interface IActionParameters {

	public String getId();

	public String getDisplayName();

	public String getDescription();

	public ActionType getType();

	public ActionDataFormat getFormat();

	public String[] getAllowedUploadExtensions();

	public boolean getShouldConfirm();
}
