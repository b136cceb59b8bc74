/*
 * Holds the settings of a UDP GPS worker: a listen endpoint, an optional send endpoint, an output
 * mode with a broadcast switch, read/write buffer and datagram sizes, and a read-full-buffers
 * flag. Setters store values as given, except that the output mode setter replaces null. validate
 * checks only the listen endpoint.
 */
package nl.zendefen.mms.gpsworker.worker.implementations;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerType;

public class UdpGpsWorkerConfiguration extends GPSWorkerConfiguration {

    /**
     * The default listen port 5000 is above zero, so a freshly built configuration passes
     * validate.
     */
    private Endpoint endpoint = new Endpoint("0.0.0.0", 5000);
    private Endpoint send_endpoint;

    private OutputMode output_mode = OutputMode.LAST_SENDER;

    private Boolean output_broadcast_enable = false;

    /**
     * The -1 defaults of the three size fields are stored and returned as they are. Their setters
     * accept any int without a range check.
     */
    private Integer buffer_size_read = -1;

    private Integer buffer_size_write = -1;

    private Integer datagram_size = -1;

    private Boolean read_full_buffers = false;

    public void setOutputMode(OutputMode mode) {
        // A null mode is mapped to OutputMode.NULL, and the field starts as LAST_SENDER, so
        // getOutputMode never returns null.
        if (mode == null) {
            mode = OutputMode.NULL;
        }
        this.output_mode = mode;
    }

    public boolean getOutputBroadcastEnable() {
        return output_broadcast_enable;
    }

    public void setOutputBroadcastEnable(boolean enable) {
        this.output_broadcast_enable = enable;
    }

    public int getReadBufferSize() {
        return buffer_size_read;
    }

    public void setReadBufferSize(int size) {
        buffer_size_read = size;
    }

    public int getWriteBufferSize() {
        return buffer_size_write;
    }

    public void setWriteBufferSize(int size) {
        buffer_size_write = size;
    }

    public int getDatagramSize() {
        return datagram_size;
    }

    public void setDatagramSize(int size) {
        this.datagram_size = size;
    }

    public boolean getReadFullBuffers() {
        return read_full_buffers;
    }

    public void setReadFullBuffers(boolean full) {
        this.read_full_buffers = full;
    }

    @Override
    public GPSWorkerType getType() {
        return GPSWorkerType.UDP;
    }

    /**
     * Passes only when the listen endpoint exists and its port is positive. For example, port 5000
     * returns, while port 0 throws IllegalArgumentException. The send endpoint and the sizes are
     * not checked.
     */
    public void validate() {
        if (endpoint != null && endpoint.getPort() > 0) {
            return;
        }
        throw new IllegalArgumentException("Bind endpoint must be non-null and its port must be greater than zero!");
    }

    public enum OutputMode {
        FIXED,
        LAST_SENDER,
        ALL_SENDERS,
        NULL,
        HEXDUMP;

        /**
         * FIXED, NULL and HEXDUMP report true, and the two sender-based modes report false. A
         * newly added constant falls to the default branch and reports false until it is listed.
         */
        public boolean isStatic() {
            switch (this) {
                case FIXED:
                case NULL:
                case HEXDUMP:
                    return true;
                case LAST_SENDER:
                case ALL_SENDERS:
                default:
                    return false;
            }
        }
    }

    public Endpoint getListenEndpoint() {
        return endpoint;
    }

    public OutputMode getOutputMode() {
        return output_mode;
    }

    public Endpoint getSendEndpoint() {
        return send_endpoint;
    }
}
