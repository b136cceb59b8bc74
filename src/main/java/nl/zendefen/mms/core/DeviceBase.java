/*
 * Gives devices a shared base for IDevice. The id, display name and optional configuration URL are
 * fixed at construction. Subclasses fill the property, action, sub-device and preview collections
 * through the protected fields, and callers read them through the read-only getters. A hub is
 * attached once through setHub, and starting and stopping previews is left to subclasses.
 */
package nl.zendefen.mms.core;

import java.util.Objects;

import nl.zendefen.core.collections.AutoKeyMapWrapper;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;

public abstract class DeviceBase implements IDevice  {

	protected IHub							hub;
	protected AutoKeyMapWrapper<String, IProperty>	mms_properties		= new AutoKeyMapWrapper<String, IProperty>();
	protected AutoKeyMapWrapper<String, IAction>	mms_actions			= new AutoKeyMapWrapper<String, IAction>();
	protected ListWrapper<IDevice>							mms_subdevices		= new ListWrapper<>();
	protected ListWrapper<IPreviewInfo>						mms_previews		= new ListWrapper<>();

	private String					mms_id;
	private String					mms_display_name;
	private String					mms_configuration_url;

	public DeviceBase(String id, String display_name, String configUrl) {
		// The id and display name must be non-null, while the configuration URL may be null.
		mms_id = Objects.requireNonNull(id);
		mms_display_name = Objects.requireNonNull(display_name);
		mms_configuration_url = configUrl;
	}
	

	@Override
	public void setHub(IHub hub) {
		IHub hubRef = this.hub;
		// Passing the same hub again is allowed. A different hub, or null once a hub is set,
		// throws IllegalArgumentException; null before any hub is set throws NullPointerException.
		if(hubRef != null && hub != hubRef)
			throw new IllegalArgumentException("This worker already has a hub connection!");
		this.hub = Objects.requireNonNull(hub);
	}

	@Override
	public IReadOnlyIndexedCollection<String, IAction> getActions() {
		return mms_actions;
	}

	@Override
	public String getConfigurationUrl() {
		return mms_configuration_url;
	}

	@Override
	public String getDisplayName() {
		return mms_display_name;
	}

	public IHub getHub() {
		return hub;
	}

	@Override
	public String getId() {
		return mms_id;
	}

	@Override
	public IReadOnlyIndexedCollection<Integer, IPreviewInfo> getPreviews() {
		return mms_previews;
	}

	@Override
	public IReadOnlyIndexedCollection<String, IProperty> getProperties() {
		return mms_properties;
	}

	@Override
	public IReadOnlyIndexedCollection<Integer, IDevice> getSubDevices() {
		return mms_subdevices;
	}

	@Override
	public abstract void startPreview(PreviewRequestParameters parameters);

	@Override
	public abstract void stopPreview();
}
