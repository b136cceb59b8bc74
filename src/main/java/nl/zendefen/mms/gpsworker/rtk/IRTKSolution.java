/*
 * A source of RTK correction data that a GPS worker runs next to its receiver (e.g. u-blox
 * PointPerfect over MQTT): what it is, which input it wants and which correction format it
 * writes to the device it is given, plus its telemetry. Closing it stops the source.
 */
package nl.zendefen.mms.gpsworker.rtk;

import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.gpsworker.devices.IGPSDevice;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;

public interface IRTKSolution extends AutoCloseable {

    String getId();

    String getDisplayName();

    CorrectionSource getCorrectionSource();

    RTKInputFormat getInputFormat();

    RTKFormat getOutputFormat();

    /** Hands receiver data (of the input format) to the solution. */
    void sendInputData(Object input);

    /** The device the corrections are written to; null stops forwarding. */
    void setGPSDevice(IGPSDevice device);

    void getTelemetry(Telemetry out, String namespace);

    @Override
    void close() throws Exception;
}
