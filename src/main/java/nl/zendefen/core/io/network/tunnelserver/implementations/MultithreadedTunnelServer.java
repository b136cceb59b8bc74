/*
 * Opens local listening ports that forward each accepted TCP connection to one fixed destination,
 * with one tunnel per requestTunnel call. Each tunnel binds a ServerSocket in its constructor and
 * runs an accept thread. Every accepted socket becomes a client that connects outward and starts
 * two threads copying bytes in opposite directions. The server's tunnel list and each tunnel's
 * client list have their own lock objects, and closing a tunnel or a client removes it from its
 * owner's list. close marks the server inactive so requestTunnel refuses new tunnels, then closes
 * a snapshot of the existing ones.
 */
package nl.zendefen.core.io.network.tunnelserver.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnel;
import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnelClient;
import nl.zendefen.core.io.network.tunnelserver.interfaces.ITunnelServer;
import nl.zendefen.core.io.network.tunnelserver.interfaces.TunnelOptions;
import nl.zendefen.core.io.streams.decorators.InputStreamMultiplexer;
import nl.zendefen.core.io.streams.output.FakeOutputStream;

/**
 * Simple multithreaded tunnel server class.
 */
public class MultithreadedTunnelServer implements ITunnelServer {
    private final static String logtag = "MultithreadedTunnelServer";
    /**
     * Cleared by close under tunnels_lock, and requestTunnel checks it under the same lock, so no
     * tunnel is added after shutdown begins.
     */
    private boolean active = true;
    private final Object tunnels_lock = new Object();
    private final ArrayList<Tunnel> tunnels = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////

    private static int drawRandomListenPort(String host, int minimum, int maximum) throws IOException {
        // Draws random ports until a ServerSocket can be bound on the given host, then closes that
        // probe socket and returns the port number; a null host probes the wildcard address.
        boolean success = false;
        int port = -1;
        InetAddress addr = InetAddress.getByName(host != null ? host : "0.0.0.0");
        // A host that cannot be listened on at all throws here instead of drawing ports forever.
        new ServerSocket(0, 1, addr).close();
        Random rnd = new Random();
        // Bounds are clamped: a maximum outside 1..65535 becomes 65535, a minimum of zero or less
        // becomes 1024, and a minimum above the maximum is lowered to it.
        if(maximum <= 0 || maximum > 65535) maximum = 65535;
        if(minimum <= 0) minimum = 1024;
        if(minimum > maximum) minimum = maximum;
        int range = maximum - minimum;
        while(!success)
        {
            // nextFloat lies in [0,1), so the port runs from minimum to just below maximum. With
            // 1024 and 65535 the range is 64511, and a draw of 0.5 gives 1024 + 32255 = 33279;
            // when minimum equals maximum, the range is 0 and minimum is always chosen.
            port = (int)(minimum + range * rnd.nextFloat());
            ServerSocket sock = null;
            try {
                // Any bind failure, such as a port already in use, is swallowed and another port
                // is drawn; the loop has no attempt limit.
                sock = new ServerSocket(port, 100, addr);
                success = true;
            } catch(Exception e) { }
            finally {
                try {
                    if(sock != null) sock.close();
                } catch (Exception ex) {}
                sock = null;
            }
        }
        return port;
    }

    ///////////////////////////////////////////////////////////////////////////

    private class Tunnel implements ITunnel, Runnable {

        private final static String logtag = "MultithreadedTunnel";
        private final Object clients_lock = new Object();
        private final ArrayList<Client> clients = new ArrayList<>();
        private final InetSocketAddress addr_connect;
        private ServerSocket listenSock = null;
        private boolean active = true;
        /**
         * Address actually bound after construction, which shows the drawn port when the listen
         * endpoint gave none.
         */
        private final SocketAddress addr_bind;
        private Thread listenThread = null;
        private final TunnelOptions options;

        public Tunnel(TunnelOptions opts) throws IOException {
            super();
            this.options = opts;
            // All setup happens in the constructor. A bind failure throws here, before the accept
            // thread starts, so requestTunnel never registers that tunnel.
            Endpoint bind = opts.getListenEndpoint();
            Endpoint destination = opts.getForwardEndpoint();
            addr_connect = new InetSocketAddress(destination.getHostAddress(), destination.getPort());
            Endpoint listen;
            {
                Integer bindPort = bind.getPort();
                // A null port in the listen endpoint means any free port from 1024 up.
                if(bindPort == null) bindPort = drawRandomListenPort(bind.getHost(), 1024, 65535);
                listen = new Endpoint(bind.getHost(), bindPort);
            }
            Logger.debug(logtag, "Attempting to bind to " + listen.toString());
            // getMaxClients is passed as the accept backlog, which limits queued pending
            // connections; nothing else here caps the number of live clients.
            listenSock = new ServerSocket(listen.getPort(), opts.getMaxClients(), listen.getHostAddress());
            addr_bind = listenSock.getLocalSocketAddress();
            active = true;
            // The thread is named by toString, which already contains the bound address.
            listenThread = new Thread(this, this.toString());
            listenThread.start();
        }

        /**
         * Main loop
         */
        @Override
        public void run() {
            Logger.debug(logtag, "Started listen thread for " + this.toString());
            try
            {
                while(active) {
                    // accept blocks until a connection arrives; when close closes listenSock,
                    // accept throws and the loop ends through the outer catch.
                    Socket incoming = listenSock.accept();
                    SocketAddress src = incoming.getRemoteSocketAddress();
                    Logger.debug(logtag, "Accepted incoming connection from " + src.toString());
                    Client client = null;
                    try
                    {
                        // The Client constructor connects to the destination and starts both copy
                        // threads; only a fully built client is added to the list.
                        client = new Client(incoming, addr_connect);
                        Logger.debug(logtag, "Setup client context " + client.toString());
                        synchronized(clients_lock) {
                            if(!client.is_disposing) clients.add(client);
                        }
                    } catch (Exception ctxSetupEx)
                    {
                        Logger.error(logtag, "Got exception while setting up client context for " + src + "! " + ctxSetupEx.toString());
                        try {
                            // client stays null when its constructor threw, so then only the
                            // accepted socket is closed.
                            if(client != null) client.disconnect();
                            incoming.close();
                        } catch(Exception ex) {
                            Logger.warning(logtag, "Failed to properly dispose client context! Sockets may have been left open! " + ex.toString());
                        }
                    }
                }
            } catch (Exception bindEx) {
                // After close, active is false, so the exception from the closed listen socket is
                // logged at debug level instead of as an error.
                Logger.writeLog(
                    (active ? Logger.LogLevel.Error : Logger.LogLevel.DebugInfo),
                    logtag,
                    "Listen thread for " + this.toString()
                        + " exited due to exception " + bindEx.toString()
                );
            }
            Logger.debug(logtag, "Listen thread for " + this.toString() + " exited");
        }

        /**
         * Returns network info in human readable format
         */
        @Override
        public String toString() {
            return "tunnel " + addr_bind + " -> " + addr_connect;
        }

        /**
         * Returns an array of currently connected clients
         */
        @Override
        public ITunnelClient[] getConnectedClients() {
            synchronized (clients_lock) {
                return clients.toArray(new ITunnelClient[0]);
            }
        }

        @Override
        public boolean isOpen() {
            // Open only while not closed, still bound and with its accept thread alive; an accept
            // failure ends the thread and makes this false.
            return (active && listenSock != null && listenSock.isBound() && listenThread != null && listenThread.isAlive());
        }

        @Override
        public void close() throws IOException {
            // active is cleared before the socket is closed, so the accept loop treats the
            // resulting exception as an ordinary shutdown.
            active = false;
            if(listenSock != null) listenSock.close();
            listenSock= null;
            if(listenThread != null) {
                try {
                    listenThread.join();
                } catch (InterruptedException e) { }
            }
            listenThread = null;
            // getConnectedClients returns an array copy, so each disconnect can remove itself from
            // clients while this loop runs.
            for(ITunnelClient client : getConnectedClients()) {
                client.disconnect();
            }
            synchronized (tunnels_lock) {
                // Also reached through the server's close, which iterates its own snapshot of
                // tunnels and so is not disturbed by this removal.
                tunnels.remove(this);
            }
        }

        @Override
        public SocketAddress getConnectAddress() {
            return addr_connect;
        }

        @Override
        public SocketAddress getListenAddress() {
            return addr_bind;
        }

        ///////////////////////////////////////////////////////////////////////

        private class Client implements ITunnelClient {

            private final static String logtag = "MultithreadedTunnelClient";
            /**
             * Makes disconnect run its body only once, since both copy threads call it when their
             * direction ends and the tunnel's close may call it as well.
             */
            private boolean is_disposing = false;
            private boolean debug_mode = false;
            private Socket clientSock = null;
            private Socket targetSock = null;
            private final SocketAddress addr_client;
            private final SocketAddress addr_fwd_bind;

            private Thread thread_client_recv = null;
            private Thread thread_client_send = null;

            private InputStream wrapInputStream(Socket sock) throws IOException {
                InputStream original = sock.getInputStream();
                // In this mode the stream is wrapped in an InputStreamMultiplexer that also feeds
                // a hex-logging FakeOutputStream named after the remote address.
                if(debug_mode) {
                    FakeOutputStream dbg = new FakeOutputStream(sock.getRemoteSocketAddress().toString());
                    dbg.setLogHex(true);
                    InputStreamMultiplexer rtval = new InputStreamMultiplexer(original, null);
                    rtval.addOutput(dbg);
                    original = rtval;
                }
                return original;
            }

            /**
             * Copies one direction until the source ends or fails, then disconnects the whole
             * client. Closing both sockets makes the other direction's blocked read fail, so both
             * threads end together.
             */
            private void copySockets(Socket src, Socket dst, boolean counter_stopped) {
                Logger.debug(logtag, "Starting datacopy from " + src.getRemoteSocketAddress() + " to " + dst.getRemoteSocketAddress());
                try (InputStream sock_in = wrapInputStream(src))
                {
                    // Closing a socket's stream also closes the socket, so leaving either try
                    // block already shuts that socket before disconnect runs.
                    try(OutputStream sock_out = dst.getOutputStream())
                    {
                        // The returned count is used only in the log line below.
                        long bytes_sent = Utils.copyStream(sock_in, sock_out, 8192, counter_stopped);
                        Logger.debug(logtag, src.getRemoteSocketAddress().toString() + " closed after sending " + bytes_sent + " bytes");
                    }
                } catch (IOException e) {
                    Logger.error(logtag, "Got IO exception while sending data from " + src.getRemoteSocketAddress() + " to " + dst.getRemoteSocketAddress() + "! " + e.toString());
                } finally {
                    try {
                        disconnect();
                    } catch (IOException e) {
                        Logger.error(logtag, "Exception while disposing tunnel client connection! " + e.toString());
                    }
                }
            }

            public Client(Socket client, InetSocketAddress dst) throws IOException {
                super();
                clientSock = client;
                addr_client = client.getRemoteSocketAddress();
                Logger.debug(logtag, "Attempting connection to " + dst);
                // The outward connection is made on the accept thread with no timeout, so it
                // delays further accepts until it finishes. A failure throws before any copy
                // thread starts.
                targetSock = new Socket(dst.getAddress(), dst.getPort());
                addr_fwd_bind = targetSock.getLocalSocketAddress();
                Logger.debug(logtag, "Starting receiving thread for " + this.toString());
                // The recv thread copies client to destination; the send thread below copies
                // destination back to client.
                thread_client_recv = new Thread(() -> copySockets(client, targetSock, true), this.toString() + " recv");
                thread_client_recv.start();
                Logger.debug(logtag, "Starting sending thread for " + this.toString());
                thread_client_send = new Thread(() -> copySockets(targetSock, client, true), this.toString() + " send");
                thread_client_send.start();
            }

            @Override
            public String toString() {
                return "tunnel client connection " + getClientAddress() + " to " + targetSock.getRemoteSocketAddress();
            }

            @Override
            public void disconnect() throws IOException {
                if(is_disposing) return;
                is_disposing = true;
                if(clientSock != null) clientSock.close();
                if(targetSock != null) targetSock.close();
                synchronized(clients_lock) {
                    // Removal happens under the tunnel's clients_lock, the same lock used when
                    // accepting and snapshotting clients.
                    clients.remove(this);
                }
            }

            @Override
            public SocketAddress getClientAddress() {
                return addr_client;
            }

            @Override
            public SocketAddress getLocalForwardAddress() {
                return addr_fwd_bind;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ITunnel[] getActiveTunnels() {
        synchronized (tunnels_lock) {
            return tunnels.toArray(new ITunnel[0]);
        }
    }

    @Override
    public ITunnel requestTunnel(TunnelOptions tunnelDescription) throws IOException {
        Objects.requireNonNull(tunnelDescription);
        ITunnel rtval = null;
        synchronized (tunnels_lock) {
            if(!active) throw new IllegalStateException("MultithreadedTunnelServer has already been shutdown!");
            rtval = new Tunnel(tunnelDescription);
            tunnels.add((Tunnel)rtval);
        }
        return rtval;
    }

    @Override
    public void close() throws Exception {
        synchronized(tunnels_lock) {
            active = false;
        }
        for(ITunnel tun : getActiveTunnels()) tun.close();
    }
}
