/*
 * Connects to one configured TCP endpoint and copies every byte it receives into a file on a
 * background thread. setEndpoint and setOutputPath must be called before start. start opens the
 * socket first, then creates or truncates the output file, then launches the copy loop. stop works
 * in the reverse order: it clears the run flag, closes the network stream and socket to unblock
 * the pending read, joins the thread and only then closes the file. Endpoint and path changes are
 * refused while the thread is alive, and close just calls stop.
 */
package nl.zendefen.core.io.network.tcpsaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Objects;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.decorators.OutputFlushedStream;

/**
 * {@link ITcpSaver} implementation.
 *
 * This implementation will manage the entire TCP connection process
 * and is thus simple to use.
 *
 * It attempts to (re-)open all files required for writing each time
 * the start method is called.
 */
public class ManagedTcpSaver implements ITcpSaver {
    private static final String logtag = "ManagedTcpSaver";

    /**
     * Reused copy buffer whose length is fixed by the constructor; it caps how many bytes a single
     * read can move into the file.
     */
    private byte[] buff;
    private Socket sock = null;
    private InputStream nis = null;
    private OutputStream fos = null;
    private Thread thread = null;
    private File outFile = null;
    private Endpoint ep = null;
    /**
     * Run flag read by the copy loop. It is set before the thread starts and cleared first by
     * stop, so if the loop ends with it still true, the stream ended on the peer's side.
     */
    private volatile boolean doRun = false;
    private boolean mAutoFlush = false;
    /**
     * Passed to Socket.connect, where zero means waiting without a limit.
     */
    private int connectTimeoutMillis = 3000;
    /**
     * When null, start creates a plain unconnected Socket; otherwise the factory supplies the
     * unconnected socket, which is then connected with the same timeout.
     */
    private SocketFactory socketFactory = null;

    ///////////////////////////////////////////////////////////////////////////

    public ManagedTcpSaver(int bufsize) {
        // Zero is rejected because a read into an empty buffer returns 0, and the loop would stop
        // at once as if the connection had closed.
        if(bufsize <= 0) throw new IllegalArgumentException("Buffer size must be one or greater!");
        buff = new byte[bufsize];
    }

    public ManagedTcpSaver() {
        this(4096);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void threadLoop() {
        try {
            // Starts at 1 so the loop body runs at least once; read returns -1 at end of stream,
            // which ends the loop without a write.
            int read = 1;
            final InputStream in = nis;
            Logger.debug(logtag, "ManagedTcpSaver thread started");
            while (doRun && read > 0) {
                read = in.read(buff, 0, buff.length);
                // Only the bytes actually read are written: a 100-byte read into the 4096-byte
                // default buffer writes 100 bytes.
                if (read > 0) fos.write(buff, 0, read);
            }
            if (!doRun) {
                Logger.debug(logtag, "ManagedTcpSaver thread loop exited because it was aborted!");
            } else if (read <= 0) {
                Logger.debug(logtag, "ManagedTcpSaver thread loop exited because the network connection was closed!");
            }
        } catch (IOException e) {
            // When stop closes the stream or socket under a blocked read, the read throws and the
            // loop ends here, so an aborted run is logged as an error too.
            Logger.error(logtag, "ManagedTcpSaver thread loop exited due to an exception: " + e.getMessage());
        }
        Logger.debug(logtag, "ManagedTcpSaver thread main loop quit");
    }

    public void setConnectTimeoutMillis(int timeoutMillis) {
        if(timeoutMillis < 0) throw new IllegalArgumentException("Connect timeout must be >= 0");
        this.connectTimeoutMillis = timeoutMillis;
    }

    private void openNetworkInput() throws IOException {
        Logger.debug(logtag, "Attempting connection to: " + ep.toString() + " (connect timeout " + connectTimeoutMillis + "ms" + (socketFactory != null ? ", via custom SocketFactory" : "") + ")");
        if(socketFactory != null) {
            sock = socketFactory.createSocket();
        } else {
            sock = new Socket();
        }

        // connect blocks for at most connectTimeoutMillis and throws on refusal or timeout, so the
        // isConnected check is a second guard.
        sock.connect(new InetSocketAddress(ep.getHostAddress(), ep.getPort()), connectTimeoutMillis);
        if(!sock.isConnected()) throw new SocketException("Connection to " + ep.toString() + " failed!");
        nis = sock.getInputStream();
    }

    private void openFileOutput() throws IOException {
        File outDir = outFile.getParentFile();
        // Missing parent folders are created first; a bare file name has no parent and is opened
        // relative to the working directory.
        if(outDir != null && !outDir.exists()) { if(!outDir.mkdirs()) {
            throw new IOException("Failed to create non-existent parent folder!");
        }}

        Logger.debug(logtag, "Opening output file " + outFile.toString());
        // The false flag truncates any earlier content, so each start overwrites the file instead
        // of appending to it.
        fos = mAutoFlush ? new OutputFlushedStream(new FileOutputStream(outFile, false)) : new FileOutputStream(outFile, false);
    }

    @Override
    public void start() throws IOException {
        if(ep == null) throw new IllegalStateException("Endpoint must be configured before calling start!");
        if(outFile == null) throw new IllegalStateException("Output file must be set before calling start!");

        // The socket is opened before the file, so a failed connection leaves the existing output
        // file untouched.
        openNetworkInput();
        try {
            openFileOutput();
        } catch (IOException e) {
            stop();
            throw e;
        }

        // The flag must be true before the thread starts, or the loop condition would fail on its
        // first check.
        doRun = true;
        thread = new Thread(this::threadLoop);
        thread.setName("ManagedTcpSaver");
        thread.start();
    }

    @Override
    public void stop() {
        doRun = false; // First signal the thread to terminate (if it isn't already)
        if(nis != null) {
            try {
                nis.close();// Close the input stream to interrupt blocking IO in the thread loop
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while closing network input stream! " + ex.getMessage());
            }
            nis = null;
        }
        if(sock != null) {
            // TODO: We might be able to do a graceful takedown
            // here by sending a graceful DISCONNECT followed by
            // a RESET and then cleanly closing the socket...
            // for now, we will just aggressively close the socket
            try {
                sock.close();
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while closing socket! " + ex.getMessage());
            }
        }
        if(thread != null) {
            // Wait for the thread to exit
            try {
                // join has no timeout, so stop waits until the loop leaves its current read or
                // write.
                thread.join();
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while waiting for thread to shutdown! " + ex.getMessage());
            }
            thread = null;
        }
        // It is now safe to close the file output..
        if(fos != null) {
            try {
                fos.close();
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while closing output file! " + ex.getMessage());
            }
            fos = null;
        }
    }
    @Override
    public boolean getIsRunning()  {
        // False before start, and also once the loop has ended on its own, even if stop has not
        // yet released the streams.
        return (thread != null && thread.isAlive());
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public void setEndpoint(Endpoint endp) {
        if(getIsRunning()) throw new IllegalStateException("Endpoint may not be changed after the ManagedTcpSaver has started!");
        // Because the check uses getIsRunning, the endpoint may be changed again once the copy
        // thread has died, even if stop was not called.
        this.ep = Objects.requireNonNull(endp);
    }
    @Override
    public String getOutputPath() {
        return (outFile != null) ? outFile.getPath() : null;
    }
    @Override
    public void setOutputPath(String path) {
        if(getIsRunning()) throw new IllegalStateException("Output file path may not be changed after the ManagedTcpSaver has started!");
        // Only the path is stored here; folders and the file are created at the next start.
        this.outFile = new File(Objects.requireNonNull(path));
    }
    @Override
    public Endpoint getEndpoint() { return this.ep; }
    @Override
    public void setAutoFlush(boolean autoFlush) { this.mAutoFlush = autoFlush; }
    @Override
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

}
