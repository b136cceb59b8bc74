/*
 * Contract the device classes share: four lifecycle hooks, a control endpoint, an RTK data
 * endpoint per format and channel, an RTK source selector, and MMS actions and properties. close()
 * comes from AutoCloseable.
 */
package nl.zendefen.mms.gpsworker.devices;

import java.io.IOException;

import nl.zendefen.core.gps.devices.endpoints.IGPSEndpoint;
import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;

public interface IGPSDevice extends AutoCloseable
{
  void performPreTimesyncSetup() throws IOException;

  void performNormalSetup() throws IOException;

  void performPreRecordSetup() throws IOException;

  void performPostRecordFinalize() throws IOException;

  IGPSEndpoint getControlEndpoint();

  IGPSEndpoint getRTKDataEndpoint(RTKFormat format, int rtk_channel);

  void configureRTK(final CorrectionSource corrType);

  IAction[] getMMSActions();

  IProperty[] getMMSProperties();
}
