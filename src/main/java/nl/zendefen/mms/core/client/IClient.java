/*
 * Client side of the hub protocol (an application that drives workers through the hub): it is
 * told of its connection and receives recording commands, RTK status and telemetry.
 */
package nl.zendefen.mms.core.client;

import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;

public interface IClient {

    public void setHubConnection(IClientConnection connection);

    public void startRecording(RecordingParameters params);

    public void stopRecording();

    public void pushRTKStatus(GpsRtkStatusIndication status);

    public void pushTelemetry(Telemetry telemetry);
}
