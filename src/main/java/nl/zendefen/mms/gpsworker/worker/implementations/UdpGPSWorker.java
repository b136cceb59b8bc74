/*
 * GPS worker that receives data as UDP datagrams on a bound listen endpoint and sends commands
 * back according to the configured output mode. The constructor validates the configuration, binds
 * the socket, wraps it in a datagram input stream and chooses an output stream. PacketCallback
 * sees each received packet and, in the sender-following modes, aims the output at the senders.
 * stop closes the input, the output and the socket, in that order.
 */
package nl.zendefen.mms.gpsworker.worker.implementations;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.input.DatagramInputStream;
import nl.zendefen.core.io.streams.output.DatagramOutputStream;
import nl.zendefen.core.io.streams.output.FakeOutputStream;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;

public class UdpGPSWorker extends GPSWorkerBase {

    public static final String logtag = "UdpGPSWorker";

    private UdpGpsWorkerConfiguration config;

    private DatagramSocket socket;
    private DatagramInputStream fs_in;
    private OutputStream fs_out;

    private SocketAddress last_sender;

    public UdpGPSWorker(final UdpGpsWorkerConfiguration config) throws SocketException, UnknownHostException {
        super(config);
        this.config = config;

        // Validation runs before binding, so a bad configuration fails without opening a socket.
        config.validate();

        this.socket = config.getListenEndpoint().createUdpBound();
        this.socket.setBroadcast(config.getOutputBroadcastEnable());

        this.fs_in = new DatagramInputStream(this.socket, false);
        this.fs_in.setReadFullBuffers(config.getReadFullBuffers());
        this.fs_in.setDatagramSize(config.getDatagramSize());
        this.fs_in.getPacketObservable().registerObserver(new PacketCallback());

        final int read_buffer = config.getReadBufferSize();
        // Sizes of zero or less leave the socket's default buffer sizes in place.
        if (read_buffer > 0) {
            this.socket.setReceiveBufferSize(read_buffer);
        }

        final int write_buffer = config.getWriteBufferSize();
        if (write_buffer > 0) {
            this.socket.setSendBufferSize(write_buffer);
        }

        switch (this.config.getOutputMode()) {
            // Neither mode writes to the network, and only HEXDUMP turns on hex logging on the
            // sink.
            case NULL, HEXDUMP ->
            {
                FakeOutputStream sink = new FakeOutputStream("GpsCommand");
                sink.setLogHex(this.config.getOutputMode() == UdpGpsWorkerConfiguration.OutputMode.HEXDUMP);
                this.fs_out = sink;
            }

            // FIXED, LAST_SENDER and ALL_SENDERS share one DatagramOutputStream. FIXED sends to
            // the configured send endpoint; for the two sender modes, PacketCallback fills in the
            // destinations.
            case FIXED, LAST_SENDER, ALL_SENDERS ->
            {
                DatagramOutputStream out = new DatagramOutputStream(this.socket, false);
                if (this.config.getOutputMode() == UdpGpsWorkerConfiguration.OutputMode.FIXED)
                    out.setEndpoint(config.getSendEndpoint());
                this.fs_out = out;
            }

            default ->
                throw new IllegalArgumentException("Illegal output mode configured!");
        }
    }

    private class PacketCallback implements IObserver<DatagramPacket> {
        @Override
        public void notify(DatagramPacket datagramPacket) {
            // Static modes keep their destinations, and the sink outputs have nowhere to send, so
            // both return before any sender is recorded.
            if (UdpGPSWorker.this.config.getOutputMode().isStatic())
                return;

            if (!(UdpGPSWorker.this.fs_out instanceof DatagramOutputStream)) {
                return;
            }

            final SocketAddress sockaddr = datagramPacket.getSocketAddress();
            // Repeated packets from one sender return early, so the packet sequence A, A, B
            // changes the destination only twice.
            if (UdpGPSWorker.this.last_sender != null && UdpGPSWorker.this.last_sender.equals(sockaddr)) {
                return;
            }

            UdpGPSWorker.this.last_sender = sockaddr;
            final DatagramOutputStream output = (DatagramOutputStream) UdpGPSWorker.this.fs_out;
            final Endpoint endpoint = Endpoint.fromSocketAddress(sockaddr);

            // LAST_SENDER replaces the single destination, while ALL_SENDERS adds one. Only the
            // previous sender is remembered, so packets from A, B, then A call addEndpoint for A
            // twice.
            switch (UdpGPSWorker.this.config.getOutputMode()) {
            case LAST_SENDER -> output.setEndpoint(endpoint);

            case ALL_SENDERS -> output.addEndpoint(endpoint);

            default -> throw new IllegalArgumentException("Illegal output mode!");
            }
        }

        @Override
        public void notifyDone() {
            /* Ignore */
        }
    }

    @Override
    protected String getDeviceName() {
        return "udp://" + this.config.getListenEndpoint().toString();
    }

    @Override
    public void stop() {
        super.stop();

        // Each resource closes in its own try block, so one failure does not stop the rest. A
        // field is nulled only when its close succeeds.
        try {
            if (this.fs_in != null)
                this.fs_in.close();

            this.fs_in = null;
        } catch (Exception e) {
            Logger.error(logtag, "Failed to dispose of input stream! " + e);
        }

        try {
            if (this.fs_out != null)
                this.fs_out.close();

            this.fs_out = null;
        } catch (Exception e) {
            Logger.error(logtag, "Failed to dispose of output stream! " + e);
        }

        try {
            if (this.socket != null)
                this.socket.close();

            this.socket = null;
        } catch (Exception e) {
            Logger.error(logtag, "Failed to dispose of socket! " + e);
        }
    }

    @Override
    protected InputStream getGPSInputStream() {
        return this.fs_in;
    }

    @Override
    protected OutputStream getGPSOutputStream() {
        return this.fs_out;
    }
}
