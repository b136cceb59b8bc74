/*
 * Lets the unit act as a device whose setup hooks only log, because its output is configured on
 * the unit itself; its one active job is routing RTK corrections. configureRTK builds an
 * ApplanixCorrectionInput aimed at the worker's TCP host and keeps it in correction_input only
 * once start() succeeds. getRTKDataEndpoint hands out a view of that input, or a discarding
 * endpoint while none exists. CorrectionSource.None and close() tear the input down again.
 */
package nl.zendefen.mms.gpsworker.devices;

import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;
import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;
import nl.zendefen.mms.gpsworker.worker.implementations.TcpGPSWorkerConfiguration;

/**
 * Integrates the Applanix POS LV. Its output is configured on the unit itself;
 * the worker only feeds it RTK corrections (see
 * {@link ApplanixCorrectionInput}).
 */
public class ApplanixDevice implements IGPSDevice
{
  private static final String logtag = "ApplanixDevice";

  private IGPSEndpoint endpoint_control;
  private ApplanixCorrectionInput correction_input = null;
  private boolean owns_control_endpoint;

  /**
   * Handed out by {@link #getRTKDataEndpoint(RTKFormat, int)} while no
   * correction input is set up: drops the data with a single warning.
   */
  private final IGPSEndpoint endpoint_rtk_discard = new IGPSEndpoint()
  {
    // Never reset, so this warning appears once per device, not once per outage.
    private boolean warned = false;

    @Override
    public void sendRaw(byte[] data, int offset, int length)
    {
      if (!this.warned)
      {
        this.warned = true;
        Logger.warning(logtag, "Dropping correction data: no correction source is configured for the Applanix");
      }
    }

    @Override
    public void close()
    {
    }

    @Override
    public String getDisplayName()
    {
      return "Applanix (no correction source configured)";
    }

    @Override
    public String getId()
    {
      return "applanix_rtk_discard";
    }
  };

  /**
   * Null when built with the two-argument constructor; getUnitHost then yields null and no
   * correction input can be set up.
   */
  private final GPSWorkerConfiguration cfg;

  public ApplanixDevice(IGPSEndpoint endpoint_control, boolean owns_control_endpoint, GPSWorkerConfiguration cfg)
  {
    this.endpoint_control = Objects.requireNonNull(endpoint_control);
    this.owns_control_endpoint = owns_control_endpoint;
    this.cfg = cfg;
  }

  public ApplanixDevice(IGPSEndpoint endpoint_control, boolean owns_control_endpoint)
  {
    this(endpoint_control, owns_control_endpoint, null);
  }

  /**
   * The unit's address, known only when the worker connects to it over TCP;
   * null otherwise.
   */
  private String getUnitHost()
  {
    // Only a TCP worker configuration carries a host; any other configuration, or an empty host
    // string, gives null.
    if (this.cfg instanceof TcpGPSWorkerConfiguration)
    {
      String host = ((TcpGPSWorkerConfiguration) this.cfg).getEndpoint().getHost();
      return (host != null && !host.isEmpty() ? host : null);
    }

    return null;
  }

  @Override
  public IGPSEndpoint getRTKDataEndpoint(RTKFormat format, int channel)
  {
    if (channel != 0)
    {
      throw new IllegalArgumentException("ApplanixDevice only has one RTK channel!");
    }

    // Decided at call time. An endpoint fetched before configureRTK succeeds stays the discarding
    // one. One fetched from the input keeps forwarding to it, and it drops data once closed.
    ApplanixCorrectionInput input = this.correction_input;

    if (input != null)
    {
      return input.asEndpoint();
    }

    return this.endpoint_rtk_discard;
  }

  @Override
  public void configureRTK(CorrectionSource source)
  {
    if (source == CorrectionSource.None)
    {
      this.stopCorrectionInput();
      return;
    }

    // The source value is not passed on: any non-None source after the first reuses the running
    // input.
    if (this.correction_input != null)
    {
      // Already pointing at the unit; nothing to re-dial for the selected source.
      return;
    }

    String host = getUnitHost();

    if (host == null)
    {
      Logger.warning(logtag, "Cannot set up the Applanix correction input: the unit's address is only known on a TCP worker. "
          + "Correction source " + source.name() + " will not reach the unit.");
      return;
    }

    try
    {
      // Control port 5601, callback port 5609
      ApplanixCorrectionInput input = new ApplanixCorrectionInput(host, 5601, 5609);
      input.start();

      this.correction_input = input;
      Logger.info(logtag, "Applanix correction input ready for source " + source.name()
          + ". Note the unit rejects MSM: use a mountpoint with legacy RTCM3 (1004/1012).");
    }
    catch (Exception ex)
    {
      Logger.error(logtag, "Failed to set up the Applanix correction input: " + ex
          + ". Is POSView holding the control or callback port?");
    }
  }

  private void stopCorrectionInput()
  {
    // Cleared before closing so getRTKDataEndpoint stops handing out the input at once; a second
    // call finds null and does nothing.
    ApplanixCorrectionInput input = this.correction_input;
    this.correction_input = null;

    if (input != null)
    {
      Logger.debug(logtag, "Tearing down the Applanix correction input (wrote " + input.getBytesWritten() + " bytes)");
      input.close();
    }
  }

  @Override
  public void performPreTimesyncSetup() throws IOException
  {
    Logger.debug(logtag, "Applanix POS LV needs no pre-timesync setup, it keeps its own GPS time");
  }

  @Override
  public void performNormalSetup() throws IOException
  {
    Logger.debug(logtag, "Applanix POS LV needs no setup commands, its output is configured on the unit");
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
    // Corrections stop first. The control endpoint is closed only when owned, but the field is
    // cleared either way, so getControlEndpoint returns null after close().
    this.stopCorrectionInput();

    if (this.owns_control_endpoint && this.endpoint_control != null)
    {
      this.endpoint_control.close();
    }

    this.endpoint_control = null;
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
