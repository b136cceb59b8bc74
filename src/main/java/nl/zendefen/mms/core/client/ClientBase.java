/*
 * Tracks whether a recording is active and with which parameters, so that subclasses only have to
 * implement the start and stop hooks. The public final methods update the shared state first and
 * then call the abstract hook, filtering out stops that arrive while idle and starts that repeat
 * the current parameters.
 */
package nl.zendefen.mms.core.client;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.Utils;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public abstract class ClientBase implements IClient
{
    private static final String logtag = "ClientBase";

    /**
     * Both fields are set together on start and cleared together on stop, so the parameters are
     * null whenever no recording is active.
     */
    private boolean isRecording = false;
    private RecordingParameters currRecordingParams = null;

    protected abstract void startRecordingInternal(final RecordingParameters params);
    protected abstract void stopRecordingInternal(final RecordingParameters params);

    @Override
    public final void startRecording(final RecordingParameters params)
    {
        // Only a repeated start with equal parameters is ignored; a start with different
        // parameters while recording replaces the stored ones and calls startRecordingInternal
        // again, with no stopRecordingInternal in between.
        if(this.isRecording && Utils.objectsEqual(this.currRecordingParams, params)) {
            Logger.error(logtag, "Got recording signal while already recording!");
            return;
        }

        this.isRecording = true;
        this.currRecordingParams = params;

        startRecordingInternal(params);
    }

    @Override
    public final void stopRecording()
    {
        if(!this.isRecording) {
            Logger.error(logtag, "Got recording stop signal while not recording! Ignoring...");
            return;
        }

        // State is cleared before the hook runs, so the hook receives the old parameters only
        // through its argument.
        final RecordingParameters currParams = this.currRecordingParams;

        this.currRecordingParams = null;
        this.isRecording = false;

        stopRecordingInternal(currParams);
    }

    public RecordingParameters getCurrentRecordingParameters() {
        return this.currRecordingParams;
    }

    public boolean getIsRecording() {
        return this.isRecording;
    }
}
