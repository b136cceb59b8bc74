/*
 * A device in the MMS network: the worker itself or one of its sub-devices. It exposes an id, a
 * display name, optional configuration URL, its settings (properties), actions, sub-devices and
 * previews, and can be asked to start or stop sending previews.
 */
package nl.zendefen.mms.core;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;

public interface IDevice {

	public String getId();

	public String getDisplayName();

	public String getConfigurationUrl();

	public void setHub(IHub hub);

	public IReadOnlyIndexedCollection<String, IAction> getActions();

	public IReadOnlyIndexedCollection<String, IProperty> getProperties();

	public IReadOnlyIndexedCollection<Integer, IDevice> getSubDevices();

	public IReadOnlyIndexedCollection<Integer, IPreviewInfo> getPreviews();

	public void startPreview(PreviewRequestParameters parameters);

	public void stopPreview();
}
