/*
 * Builds a TCP GPS worker only after the configured receiver answers a plain TCP connect, retrying
 * with growing delays until one does. createWorker loops: it resolves the network transport,
 * installs the matching socket factory and log appendix on the shared config, and probes the
 * primary address, then the optional fallback. Once either connects, it returns a worker bound to
 * that config. The closed and waitingForReceiver flags are volatile, so close and
 * isWaitingForReceiver can be used from other threads while createWorker blocks. After close,
 * createWorker does not return a worker and its thread sleeps until the process ends.
 */
package nl.zendefen.multicam.mms;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.multicam.network.NetworkInterfaceManager;
import nl.zendefen.multicam.workers.tcpip.TcpIpConfig;

public class TcpGpsWorkerFactory implements IWorkerFactory {

    private static final String LOG_TAG = "TcpGpsWorkerFactory";
    /**
     * Delay before the next probe, indexed by failed attempt: 2 s, 4 s, 8 s, then 10 s for every
     * attempt from the fourth on.
     */
    private static final long[] BACKOFF_MILLIS = {2000, 4000, 8000, 10000};
    // lower bound for the reachability probe's connect timeout
    private static final int MIN_PROBE_TIMEOUT_MILLIS = 3000;

    private final String workerId;
    private final TcpIpConfig config;
    private final NetworkInterfaceManager networkManager;
    private volatile boolean waitingForReceiver;
    private volatile boolean closed;

    /**
     * Mutates the passed config, so the caller's object carries the derived id and name
     * afterwards.
     */
    public TcpGpsWorkerFactory(String workerId, TcpIpConfig config, NetworkInterfaceManager networkManager) {
        this.workerId = workerId;
        this.config = config;
        this.networkManager = networkManager;

        // replace a missing or default ("worker1" / "Worker1") id and display name with this
        // worker's id
        String mmsWorkerId = config.getMMSWorkerId();
        if (mmsWorkerId == null || mmsWorkerId.isEmpty() ||
                mmsWorkerId.equalsIgnoreCase("Worker1")) {
            config.setMMSWorkerId(workerId);
        }
        String mmsDisplayName = config.getMMSDisplayName();
        if (mmsDisplayName == null || mmsDisplayName.isEmpty() ||
                mmsDisplayName.equalsIgnoreCase("Worker1")) {
            config.setMMSDisplayName(workerId);
        }
    }

    @Override
    public IWorker createWorker() throws Exception {
        // this method never returns a worker once the factory is closed; the
        // thread is parked instead
        int attempt = 0;
        // Makes the waiting warning appear once per outage instead of on every retry.
        boolean announcedWaiting = false;
        try {
            while (!closed) {
                // A disabled config is rechecked every 5 s; resetting attempt and announcedWaiting
                // means that re-enabling starts with the shortest delay and logs the outage again.
                if (!config.isEnabled()) {
                    waitingForReceiver = false;
                    sleepOrPark(5000);
                    if (closed) break;
                    attempt = 0;
                    announcedWaiting = false;
                    continue;
                }

                NetworkInterfaceManager.TransportPreference transport = resolveTransport();
                // Null when there is no manager or it gives no factory for the transport; the
                // probe then uses a plain Socket.
                SocketFactory socketFactory = networkManager != null ? networkManager.getSocketFactory(transport) : null;
                // Logged only on the first attempt of a cycle, so retries do not repeat it.
                if (attempt == 0) {
                    if (socketFactory != null) {
                        Logger.info(LOG_TAG, "Binding TCP worker sockets to " + transport + " interface");
                    } else if (transport != NetworkInterfaceManager.TransportPreference.SYSTEM_DEFAULT) {
                        Logger.warning(LOG_TAG, "Requested " + transport + " interface not available — falling back to system default");
                    }
                }
                // each worker brings its own id so its log output is attributable
                config.setLogAppendix(workerId);
                config.setSocketFactory(socketFactory);
                // Cleared every round so a fallback chosen earlier is not kept once the primary
                // answers; a null endpoint means the primary, as the reachable-again log shows.
                config.setActiveEndpoint(null);
                String primaryHost = config.getPrimaryHost();
                int primaryPort = config.getPrimaryPort();
                // Stays null when no fallback is configured, which skips the second probe.
                String fallbackHost = config.hasFallback() ? config.getFallbackHost().trim() : null;
                int fallbackPort = config.getFallbackPort();

                SocketFactory effectiveFactory = config.getSocketFactory();
                // A configured timeout of 1000 ms probes with 3000 ms, while one of 5000 ms keeps
                // 5000 ms.
                int timeout = Math.max(config.getConnectionTimeoutMillis(), MIN_PROBE_TIMEOUT_MILLIS);
                boolean reachable = probe(primaryHost, primaryPort, effectiveFactory, timeout) == null;
                if (!reachable && fallbackHost != null) {
                    // The fallback is probed only after the primary fails, and only a successful
                    // fallback sets the active endpoint.
                    if (probe(fallbackHost, fallbackPort, effectiveFactory, timeout) == null) {
                        reachable = true;
                        config.setActiveEndpoint(new Endpoint(fallbackHost, fallbackPort));
                    }
                }

                String tried = primaryHost + ":" + primaryPort +
                    (fallbackHost != null ? (" or fallback " + fallbackHost + ":" + fallbackPort) : "");
                if (closed) break;                                  // closed while probing

                if (!reachable) {
                    if (!announcedWaiting) {
                        Logger.warning(LOG_TAG, "TCP GPS worker " + workerId + ": waiting for receiver at " + tried);
                        announcedWaiting = true;
                    }
                    waitingForReceiver = true;
                    // Attempts 0, 1 and 2 wait 2000, 4000 and 8000 ms; attempt 3 and later are
                    // clamped to the last entry, 10000 ms.
                    sleepOrPark(BACKOFF_MILLIS[Math.min(attempt, BACKOFF_MILLIS.length - 1)]);
                    attempt++;
                    continue;
                }

                if (announcedWaiting) {
                    Logger.info(LOG_TAG, "TCP GPS worker " + workerId + ": receiver reachable again at " +
                        (config.getActiveEndpoint() != null ? config.getActiveEndpoint() : (primaryHost + ":" + primaryPort)));
                }
                waitingForReceiver = false;
                // The returned worker gets the same config object, which now holds the socket
                // factory and the active endpoint.
                return new AndroidTcpGpsWorker(config);
            }
            // closed, no worker was started
            return parkClosed();
        } finally {
            // Clears the flag on every exit, including an interrupt rethrown from sleepOrPark.
            waitingForReceiver = false;
        }
    }

    /**
     * Parks the calling thread until process exit; never returns.
     */
    private IWorker parkClosed() {
        waitingForReceiver = false;
        Logger.info(LOG_TAG, "TCP GPS worker " + workerId + ": factory closed; context parked until process exit");
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ignored) {
                // keep parking
            }
        }
    }

    /** Sleeps; an interrupt parks the thread when the factory is closed and is rethrown otherwise. */
    private void sleepOrPark(long millis) throws InterruptedException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // parkClosed never returns, so the rethrow below runs only while the factory is still
            // open, passing the interrupt to createWorker's caller.
            if (closed) parkClosed();
            throw e;
        }
    }

    /** @return null when reachable, otherwise the underlying connect error */
    private static IOException probe(String host, int port, SocketFactory factory, int timeoutMillis) {
        Socket socket = null;
        try {
            // explicit up-front checks of the configured address
            if (host == null || host.trim().isEmpty() || port <= 0 || port > 65535) {
                throw new IOException("no valid address configured (" + host + ":" + port + ")");
            }
            // With a factory the host is resolved eagerly and an unknown host throws; without one,
            // InetSocketAddress may stay unresolved, which the next check turns into an error.
            socket = factory != null ? factory.createSocket() : new Socket();
            // with a socket factory, resolve to an IPv4 address explicitly
            InetSocketAddress address = factory != null
                ? new InetSocketAddress(resolveIPv4(host), port)
                : new InetSocketAddress(host, port);
            if (address.isUnresolved()) {
                throw new IOException("cannot resolve " + host);
            }
            // Success only proves that a connect works; finally closes the socket either way, so
            // the worker opens its own connection.
            socket.connect(address, timeoutMillis);
            Logger.debug(LOG_TAG, "Probe " + host + ":" + port + " reachable");
            return null;
        } catch (IOException | RuntimeException e) {
            // report the cause but do not dump a stack trace per attempt
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Logger.debug(LOG_TAG, "Probe " + host + ":" + port + " failed: " + e);
            return new IOException(message, e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Prefers an IPv4 address; falls back to the resolver's first answer. */
    private static InetAddress resolveIPv4(String host) throws IOException {
        // getAllByName returns at least one address or throws, so all[0] exists.
        InetAddress[] all = InetAddress.getAllByName(host);
        for (InetAddress address : all) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return all[0];
    }

    private NetworkInterfaceManager.TransportPreference resolveTransport() {
        String preference = config.getNetworkTransport();
        // A null or empty preference means ETHERNET; matching ignores case, so "system_default"
        // gives SYSTEM_DEFAULT, and an unknown name logs a warning and also gives ETHERNET.
        if (preference == null || preference.isEmpty()) {
            return NetworkInterfaceManager.TransportPreference.ETHERNET;
        }
        try {
            return NetworkInterfaceManager.TransportPreference.valueOf(preference.toUpperCase());
        } catch (IllegalArgumentException ex) {
            Logger.warning(LOG_TAG, "Unknown networkTransport '" + preference + "' — defaulting to ETHERNET");
            return NetworkInterfaceManager.TransportPreference.ETHERNET;
        }
    }

    /**
     * Does not interrupt the createWorker thread, which sees the flag once the current probe or
     * sleep ends and then parks; an interrupt during that sleep parks it at once.
     */
    public void close() {
        closed = true;
        waitingForReceiver = false;
    }

    @Override
    public MMSConfiguration getMMSConfiguration() {
        return config;
    }

    @Override
    public String getWorkerTypeName() {
        return "TCP GPS Worker";
    }

    /**
     * True only between a failed probe round and the next successful one, or until close.
     */
    public boolean isWaitingForReceiver() {
        return waitingForReceiver;
    }
}
