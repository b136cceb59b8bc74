/*
 * Builds the outputs of a GPS worker's distance trigger for the two trigger types the
 * configuration offers. UDP sends one datagram per trigger to the configured target through
 * OutputFactory; MMS_TRIGGERBOX asks the hub for a trigger-box data pulse. With data type SMD each
 * trigger carries an SMD sentence of the worker's current position, numbered by trigger; with NONE
 * the pulse carries no data.
 */
package nl.zendefen.mms.gpsworker.worker.base.distancetrigger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nl.zendefen.core.io.ioal.OutputFactory;
import nl.zendefen.core.io.ioal.OutputOptions;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;

public class DistanceTriggerFactory implements IDistanceTriggerFactory {

    @Override
    public IDistanceTrigger createTriggerOutput(GPSWorkerBase caller, DistanceTriggerConfig.DistanceTriggerOutputConfig config) throws Exception {
        switch (config.getType()) {
            case UDP: {
                final OutputStream out = new OutputFactory().createOutput(
                        new OutputOptions(config.getType().mapToIOALType(), config.getTarget()));
                return new Trigger(caller, config.getDataType(), "\r\n") {
                    @Override
                    void send(String data) throws IOException {
                        out.write(data.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }

                    @Override
                    public void close() throws IOException {
                        out.close();
                    }
                };
            }
            case MMS_TRIGGERBOX:
                return new Trigger(caller, config.getDataType(), "") {
                    @Override
                    void send(String data) throws IOException {
                        final IHub hub = caller.getHub();
                        if (hub == null)
                            throw new IOException("No hub connection for the trigger box pulse");
                        hub.sendTriggerDataPulse(data);
                    }

                    @Override
                    public void close() {
                    }
                };
            default:
                throw new IllegalArgumentException("Unsupported distance trigger type " + config.getType());
        }
    }

    /** Numbers the triggers and builds the data of each; subclasses send it. */
    private abstract static class Trigger implements IDistanceTrigger {
        private final GPSWorkerBase worker;
        private final DistanceTriggerConfig.DistanceTriggerDataType dataType;
        private final String terminator;
        private long count = 0;

        Trigger(GPSWorkerBase worker, DistanceTriggerConfig.DistanceTriggerDataType dataType, String terminator) {
            this.worker = worker;
            this.dataType = dataType;
            this.terminator = terminator;
        }

        @Override
        public void trigger() throws IOException {
            count++;
            String data = "";
            if (dataType == DistanceTriggerConfig.DistanceTriggerDataType.SMD) {
                final SMDMessage smd = worker.buildSMDMessage();
                smd.setEventNumber(count);
                data = smd.toString(true) + terminator;
            }
            send(data);
        }

        abstract void send(String data) throws IOException;
    }
}
