/*
 * Presents several devices as one. Lifecycle hooks and close() run on each contained device in
 * list order, and MMS actions and properties are concatenated in that order. RTK calls go only to
 * rtk_device. The control endpoint is the one passed in, not any contained device's. The protected
 * constructor starts with an empty list and no RTK device, which the null checks in the RTK
 * methods cover.
 */
package nl.zendefen.mms.gpsworker.devices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;
import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;

/**
 * Composite GPS device that aggregates multiple GPS device implementations
 * into a single logical GPS device.
 *
 * All operations are delegated to every contained device, with the exception
 * of getRTKDataEndpoint and configureRTK, which are passed through to the
 * single RTK device. close() closes all contained devices.
 */
public class CompositeDevice implements IGPSDevice
{
  private static final String logtag = "CompositeDevice";

  protected final List<IGPSDevice> devices;
  protected IGPSDevice rtk_device;

  private final IGPSEndpoint mainEndpoint;

  public CompositeDevice(final IGPSDevice[] devices, IGPSDevice rtk_device, IGPSEndpoint gpsEndpoint)
  {
    this.mainEndpoint = Objects.requireNonNull(gpsEndpoint);
    // Arrays.asList wraps the caller's array without copying: the list is fixed-size and reflects
    // later changes to that array. Null arguments fail before the empty-array check.
    this.devices = Arrays.asList(Objects.requireNonNull(devices));
    // rtk_device need not be in devices. If it is not, it gets no lifecycle calls and is not
    // closed here.
    this.rtk_device = Objects.requireNonNull(rtk_device);

    if (devices.length == 0)
    {
      throw new IllegalArgumentException("List of GPS devices passed to ComposeDeviceBase constructor consist of at least one GPS device!");
    }
  }

  protected CompositeDevice(IGPSEndpoint gpsEndpoint)
  {
    this.devices = new ArrayList<>();
    this.mainEndpoint = Objects.requireNonNull(gpsEndpoint);
  }

  @Override
  public IGPSEndpoint getRTKDataEndpoint(RTKFormat format, int rtk_channel)
  {
    // Returns null instead of throwing when no RTK device is set, so callers must check the
    // result.
    if (rtk_device == null)
    {
      Logger.error(logtag, "Forced to return null GPS RTK endpoint for CompositeDevice due to the lack of a configured RTK device");
      return null;
    }

    return rtk_device.getRTKDataEndpoint(format, rtk_channel);
  }

  @Override
  public void configureRTK(final CorrectionSource corrType)
  {
    if (rtk_device == null)
    {
      Logger.error(logtag, "Cannot configure ComposeGpsDevice without preconfigured RTK device for RTK!");
      return;
    }

    rtk_device.configureRTK(corrType);
  }

  @Override
  public IAction[] getMMSActions()
  {
    List<IAction> actions = new ArrayList<>();
    for (final IGPSDevice device : devices)
    {
      actions.addAll(Arrays.asList(device.getMMSActions()));
    }

    return actions.toArray(new IAction[0]);
  }

  @Override
  public IProperty[] getMMSProperties()
  {
    List<IProperty> properties = new ArrayList<>();

    for (final IGPSDevice device : devices)
    {
      properties.addAll(Arrays.asList(device.getMMSProperties()));
    }

    return properties.toArray(new IProperty[0]);
  }

  @Override
  public void performNormalSetup() throws IOException
  {
    // The first device to throw ends the loop; later devices are skipped and the exception reaches
    // the caller.
    for (final IGPSDevice device : devices)
    {
      device.performNormalSetup();
    }
  }

  @Override
  public void performPreRecordSetup() throws IOException
  {
    for (final IGPSDevice device : devices)
    {
      device.performPreRecordSetup();
    }
  }

  @Override
  public void performPostRecordFinalize() throws IOException
  {
    for (final IGPSDevice device : devices)
    {
      device.performPostRecordFinalize();
    }
  }

  @Override
  public void performPreTimesyncSetup() throws IOException
  {
    for (final IGPSDevice device : devices)
    {
      device.performPreTimesyncSetup();
    }
  }

  @Override
  public void close() throws Exception
  {
    // Same order as setup; an exception from one device ends the loop before later devices are
    // closed.
    for (final IGPSDevice device : devices)
    {
      device.close();
    }
  }

  @Override
  public IGPSEndpoint getControlEndpoint()
  {
    return this.mainEndpoint;
  }
}
