/*
 * Wraps one or two endpoints and never sends commands: setup hooks only log or do nothing,
 * configureRTK only logs an error, and RTK data goes straight to endpoint_rtk on channel 0. The
 * ownership flags decide which endpoints close() closes. The constructor normalises them first, so
 * an endpoint shared by both roles is closed once.
 */
package nl.zendefen.mms.gpsworker.devices;

import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;
import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;

/*
 * Generic GPS device implementation for GPS units that don't require special
 * configuration.
 */
public class GenericGPSDevice implements IGPSDevice
{
  private static final String logtag = "GenericGPSDevice";

  private IGPSEndpoint endpoint_control;
  private IGPSEndpoint endpoint_rtk;
  private boolean owns_control_endpoint;
  private boolean owns_rtk_endpoint;

  public GenericGPSDevice(IGPSEndpoint endpoint_control, IGPSEndpoint endpoint_rtk, boolean owns_control_endpoint, boolean owns_rtk_endpoint)
  {
    this.endpoint_control = Objects.requireNonNull(endpoint_control);
    this.endpoint_rtk = Objects.requireNonNull(endpoint_rtk);
    this.owns_control_endpoint = owns_control_endpoint;
    this.owns_rtk_endpoint = owns_rtk_endpoint;

    // When both roles share one endpoint, ownership moves to the control side. For example, the
    // two-argument constructor with true gives control true and rtk false; with false both stay
    // false.
    if (endpoint_control == endpoint_rtk && (owns_control_endpoint || owns_rtk_endpoint))
    {
      this.owns_control_endpoint = true;
      this.owns_rtk_endpoint = false;
    }
  }

  public GenericGPSDevice(IGPSEndpoint endpoint_control, boolean owns_control_endpoint)
  {
    this(endpoint_control, endpoint_control, owns_control_endpoint, owns_control_endpoint);
  }

  /**
   * Generic GPS units have a single RTK data endpoint.
   *
   * @return the RTK data endpoint
   */
  @Override
  public IGPSEndpoint getRTKDataEndpoint(RTKFormat format, int rtk_channel)
  {
    // Only channel 0 is valid; any other value, negative included, throws.
    if (rtk_channel != 0)
    {
      throw new IllegalArgumentException("GenericGPSDevice only has one RTK channel!");
    }

    return this.endpoint_rtk;
  }

  @Override
  public void configureRTK(final CorrectionSource corrType)
  {
    Logger.error(logtag, "Cannot configure generic GPS device for RTK!");
  }

  @Override
  public void performPreTimesyncSetup() throws IOException
  {
    Logger.debug(logtag, "Not doing anything in performPreTimesyncSetup");
  }

  @Override
  public void performNormalSetup() throws IOException
  {
    Logger.debug(logtag, "Not doing anything in performNormalSetup");
  }

  @Override
  public void performPreRecordSetup() throws IOException
  {
  }

  @Override
  public void performPostRecordFinalize() throws IOException
  {
  }

  @Override
  public void close() throws Exception
  {
    // Both fields are nulled whether owned or not, so a second close() closes nothing and
    // getControlEndpoint then returns null.
    if (this.owns_control_endpoint && this.endpoint_control != null)
    {
      this.endpoint_control.close();
    }

    this.endpoint_control = null;

    if (this.owns_rtk_endpoint && this.endpoint_rtk != null)
    {
      this.endpoint_rtk.close();
    }

    this.endpoint_rtk = null;
  }

  @Override
  public IGPSEndpoint getControlEndpoint()
  {
    return this.endpoint_control;
  }

  @Override
  public IAction[] getMMSActions()
  {
    return new IAction[0];
  }

  @Override
  public IProperty[] getMMSProperties()
  {
    return new IProperty[0];
  }
}
