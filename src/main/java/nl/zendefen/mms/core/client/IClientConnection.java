/*
 * A client's connection to the hub, through which it starts and stops recordings and previews.
 */
package nl.zendefen.mms.core.client;

import java.io.IOException;

import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public interface IClientConnection {

    public void startRecording(RecordingParameters params) throws IOException;

    public void stopRecording() throws IOException;

    public void startPreview(PreviewRequestParameters params) throws IOException;

    public void stopPreview() throws IOException;

    public void disconnect();
}
