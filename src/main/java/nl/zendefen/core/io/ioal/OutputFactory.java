/*
 * Opens the output stream an OutputOptions describes: a file path, stdout/stderr, a TCP connection
 * to "host:port", a TCP server on "host:port" that fans writes out to every connected client, or
 * UDP datagrams to "host:port" (broadcast allowed when the options enable it).
 */
package nl.zendefen.core.io.ioal;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.decorators.OutputStreamMultiplexer;
import nl.zendefen.core.io.streams.output.DatagramOutputStream;

public class OutputFactory {
    private static final String logtag = "OutputFactory";

    public OutputFactory() { }

    public OutputStream createOutput(OutputOptions options) throws Exception {
        Objects.requireNonNull(options);
        if(!options.isComplete()) throw new IllegalArgumentException("Incomplete output options: " + options);

        String target = options.getTarget();
        switch (options.getType()) {
            case FilePath:
                return new FileOutputStream(target);
            case FileDescriptor:
                return openFileDescriptor(target);
            case TcpConnect:
                return Endpoint.parse(target).createTcp().getOutputStream();
            case TcpListen:
                return openTcpListen(Endpoint.parse(target));
            case Udp: {
                DatagramOutputStream udp = new DatagramOutputStream();
                udp.setBroadcastEnablement(options.getEnableUdpBroadcasts());
                udp.setEndpoint(Endpoint.parse(target));
                return udp;
            }
            default:
                throw new IllegalArgumentException("Unsupported output type " + options.getType());
        }
    }

    /** "stdout"/"1" or "stderr"/"2"; closing the returned stream only flushes it. */
    private static OutputStream openFileDescriptor(String target) {
        FileDescriptor fd;
        if(target.equals("stdout") || target.equals("1")) fd = FileDescriptor.out;
        else if(target.equals("stderr") || target.equals("2")) fd = FileDescriptor.err;
        else throw new IllegalArgumentException("Unknown file descriptor " + target + " (use stdout or stderr)");

        return new FilterOutputStream(new FileOutputStream(fd)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            @Override
            public void close() throws IOException { flush(); }
        };
    }

    /**
     * Listens on the endpoint and adds every accepted client to a multiplexer. A client whose
     * write fails is dropped without failing the write for the others. Closing the returned
     * stream stops listening and closes all clients.
     */
    private static OutputStream openTcpListen(Endpoint ep) throws IOException {
        ServerSocket server = ep.createListenTcp(50);
        Thread[] acceptThread = new Thread[1];
        OutputStreamMultiplexer mux = new OutputStreamMultiplexer() {
            @Override
            public void close() throws IOException {
                // A blocked accept keeps the socket listening until it returns, so wait for it.
                server.close();
                try {
                    acceptThread[0].join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                super.close();
            }
        };

        acceptThread[0] = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Logger.debug(logtag, "Output client connected from " + client.getRemoteSocketAddress());
                    mux.addOutput(new ClientOutput(client, mux));
                }
            } catch (IOException e) {
                Logger.debug(logtag, "Stopped listening on " + ep + ": " + e.getMessage());
            }
        }, "OutputFactory listen " + ep);
        acceptThread[0].setDaemon(true);
        acceptThread[0].start();
        return mux;
    }

    private static class ClientOutput extends OutputStream {
        private final Socket sock;
        private final OutputStream out;
        private final OutputStreamMultiplexer owner;
        private boolean dropped = false;

        ClientOutput(Socket sock, OutputStreamMultiplexer owner) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
            this.owner = owner;
        }

        @Override
        public void write(int b) {
            write(new byte[] { (byte)b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            if(dropped) return;
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                Logger.info(logtag, "Dropping output client " + sock.getRemoteSocketAddress() + ": " + e.getMessage());
                dropped = true;
                // The multiplexer is looping over its outputs under its lock right now, so the
                // removal runs on another thread once this write is done.
                new Thread(() -> owner.removeOutput(this)).start();
                close();
            }
        }

        @Override
        public void close() {
            try {
                sock.close();
            } catch (IOException ignored) { }
        }
    }
}
