/*
 * Tracks the Ethernet, cellular and Wi-Fi networks the platform reports, so that sockets can be
 * routed over a chosen transport. start() registers one ConnectivityManager callback per
 * transport. Each callback stores the current Network in a volatile field and then sends a
 * snapshot of all three networks to the registered listeners. The socket-factory, getNetwork and
 * bind methods read those fields, so they return null or false until start() has run and the
 * matching transport is up, and again after stop() clears them. stop() unregisters the callbacks
 * and must be called on the same instance that ran start().
 */
package nl.zendefen.multicam.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;

/**
 * Manages access to Ethernet, Cellular, and Wi-Fi Network objects for binding connections.
 *
 * <p>Tracks all three transport types simultaneously using separate
 * {@link ConnectivityManager.NetworkCallback} instances, one per transport.
 *
 * <p>Use {@link #bindSocket(Socket, TransportPreference)} to route a TCP socket
 * through the desired interface.
 *
 * <p>Register a {@link NetworkChangeListener} to react when interfaces go up or down.
 */
public class NetworkInterfaceManager {

    private static final String LOG_TAG = "NetworkInterfaceManager";

    /** Transport preference for network operations. */
    public enum TransportPreference {
        ETHERNET,
        CELLULAR,
        WIFI,
        SYSTEM_DEFAULT
    }

    /** Called when the set of available networks changes. */
    public interface NetworkChangeListener {
        // Any parameter may be null if that transport is not currently available.
        void onNetworkChanged(Network ethernet, Network cellular, Network wifi);
    }

    /**
     * Copy-on-write, so that notifyListeners can iterate on the connectivity callback thread while
     * other threads add or remove listeners, without a ConcurrentModificationException.
     */
    private final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null when the system service is missing; start() and stop() check it first and then do
     * nothing.
     */
    private final ConnectivityManager connectivityManager;

    // One callback per transport.
    private ConnectivityManager.NetworkCallback ethernetCallback;
    private ConnectivityManager.NetworkCallback cellularCallback;
    private ConnectivityManager.NetworkCallback wifiCallback;

    /**
     * Volatile because the callbacks write these on the connectivity callback thread while socket
     * code reads them from other threads. Null means the transport is not currently available.
     */
    private volatile Network ethernetNetwork;
    private volatile Network cellularNetwork;
    private volatile Network wifiNetwork;

    public NetworkInterfaceManager(Context context) {
        connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            Logger.error(LOG_TAG, "ConnectivityManager not available!");
        }
    }

    /** Starts monitoring all available network interfaces. */
    public void start() {
        // Without a ConnectivityManager no callbacks are registered, so all three networks stay
        // null and every bind returns false.
        if (connectivityManager == null) return;

        // --- Ethernet callback ---
        ethernetCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.info(LOG_TAG, "Ethernet available: " + network);
                ethernetNetwork = network;
                notifyListeners();
            }

            @Override
            public void onLost(Network network) {
                Logger.warning(LOG_TAG, "Ethernet lost");
                ethernetNetwork = null;
                notifyListeners();
            }
        };
        NetworkRequest ethernetRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build();
        // requestNetwork asks the system to bring up and keep a matching network, unlike the
        // passive registration used for Wi-Fi below. This lets Ethernet stay up even when it is
        // not the default route.
        connectivityManager.requestNetwork(ethernetRequest, ethernetCallback);

        // --- Cellular callback ---
        cellularCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.info(LOG_TAG, "Cellular available: " + network);
                cellularNetwork = network;
                notifyListeners();
            }

            @Override
            public void onLost(Network network) {
                Logger.warning(LOG_TAG, "Cellular lost");
                cellularNetwork = null;
                notifyListeners();
            }
        };
        // Cellular also requires the internet capability, so a cellular network that lacks it
        // never triggers onAvailable here.
        NetworkRequest cellularRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        connectivityManager.requestNetwork(cellularRequest, cellularCallback);

        // --- Wi-Fi callback ---
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.info(LOG_TAG, "Wi-Fi available: " + network);
                wifiNetwork = network;
                notifyListeners();
            }

            @Override
            public void onLost(Network network) {
                Logger.warning(LOG_TAG, "Wi-Fi lost");
                if (!network.equals(wifiNetwork)) return;
                wifiNetwork = null;
                notifyListeners();
            }
        };
        NetworkRequest wifiRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();
        // Wi-Fi is only observed: this callback reports Wi-Fi networks the system already has, but
        // it does not ask for one.
        connectivityManager.registerNetworkCallback(wifiRequest, wifiCallback);

        Logger.info(LOG_TAG, "Network monitoring started");
    }

    /** Stops monitoring and releases all network callbacks. */
    public void stop() {
        if (connectivityManager == null) return;

        // Each callback is unregistered only if it is set, and is then nulled so that a second
        // stop() does not unregister it again.
        if (ethernetCallback != null) {
            connectivityManager.unregisterNetworkCallback(ethernetCallback);
            ethernetCallback = null;
        }
        if (cellularCallback != null) {
            connectivityManager.unregisterNetworkCallback(cellularCallback);
            cellularCallback = null;
        }
        if (wifiCallback != null) {
            connectivityManager.unregisterNetworkCallback(wifiCallback);
            wifiCallback = null;
        }

        // Cleared after unregistering, so callers see every transport as unavailable. Listeners
        // are not notified of this change.
        ethernetNetwork = null;
        cellularNetwork = null;
        wifiNetwork = null;

        Logger.info(LOG_TAG, "Network monitoring stopped");
    }

    /**
     * Returns a {@link SocketFactory} bound to the Ethernet network, or null when unavailable.
     *
     * @return an Ethernet SocketFactory, or null if Ethernet is not connected.
     */
    public SocketFactory getEthernetSocketFactory() {
        // The volatile field is read into a local once, so a concurrent onLost between the null
        // check and getSocketFactory cannot cause a NullPointerException.
        Network network = ethernetNetwork;
        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * Returns a {@link SocketFactory} bound to the cellular network, or null when unavailable.
     */
    public SocketFactory getCellularSocketFactory() {
        Network network = cellularNetwork;
        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * Returns a {@link SocketFactory} bound to the Wi-Fi network, or null when unavailable.
     */
    public SocketFactory getWifiSocketFactory() {
        Network network = wifiNetwork;
        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * Returns a {@link SocketFactory} for the given transport preference.
     *
     * <p>For {@link TransportPreference#SYSTEM_DEFAULT} or when the preferred transport
     * is unavailable, returns null — caller should fall back to the system default.
     */
    public SocketFactory getSocketFactory(TransportPreference preference) {
        // The null check must come first because switching on a null enum throws
        // NullPointerException. A null result means the caller should use the default factory. For
        // example, CELLULAR while cellular is lost also gives null, which looks the same as
        // SYSTEM_DEFAULT.
        if (preference == null || preference == TransportPreference.SYSTEM_DEFAULT) {
            return null;
        }
        switch (preference) {
            case ETHERNET: return getEthernetSocketFactory();
            case CELLULAR: return getCellularSocketFactory();
            case WIFI:     return getWifiSocketFactory();
            default:       return null;
        }
    }

    /**
     * Returns the Network for the given transport preference, or null.
     */
    public Network getNetwork(TransportPreference preference) {
        if (preference == null || preference == TransportPreference.SYSTEM_DEFAULT) {
            return null;
        }
        switch (preference) {
            case ETHERNET: return ethernetNetwork;
            case CELLULAR: return cellularNetwork;
            case WIFI:     return wifiNetwork;
            default:       return null;
        }
    }

    /**
     * Binds a TCP socket to the specified transport before connect().
     *
     * <p>Call before {@code socket.connect()} to ensure the socket is routed
     * through the correct interface.
     *
     * @param socket     The socket to bind.
     * @param preference Desired transport.
     * @return true if the socket was bound successfully.
     */
    public boolean bindSocket(Socket socket, TransportPreference preference) {
        // SYSTEM_DEFAULT or a null preference yields no Network here. The socket then stays
        // unbound and false is returned, and the caller decides whether to connect over the
        // default route anyway.
        Network network = getNetwork(preference);
        if (network == null) {
            Logger.warning(LOG_TAG, "Cannot bind socket — " + preference + " network unavailable");
            return false;
        }
        // Any exception from the platform bind is logged and reported as false rather than thrown,
        // so callers only need to check the return value.
        try {
            network.bindSocket(socket);
            return true;
        } catch (Exception e) {
            Logger.error(LOG_TAG, "bindSocket failed for " + preference + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Binds a UDP {@link DatagramSocket} to the specified transport before send/receive.
     *
     * @param socket     The UDP socket to bind.
     * @param preference Desired transport.
     * @return true if the socket was bound successfully.
     */
    public boolean bindDatagramSocket(DatagramSocket socket, TransportPreference preference) {
        // Follows the same rules as bindSocket, but for a UDP socket. An unavailable transport or
        // SYSTEM_DEFAULT returns false, and binding errors are logged and turned into false.
        Network network = getNetwork(preference);
        if (network == null) {
            Logger.warning(LOG_TAG, "Cannot bind datagram socket — " + preference + " network unavailable");
            return false;
        }
        try {
            network.bindSocket(socket);
            return true;
        } catch (Exception e) {
            Logger.error(LOG_TAG, "bindDatagramSocket failed for " + preference + ": " + e.getMessage());
            return false;
        }
    }

    public void addListener(NetworkChangeListener listener) {
        // Null listeners are ignored. Adding the same listener twice stores it twice, so it is
        // notified twice per change, and one removeListener call removes only one copy.
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Passes all three current networks, not just the one that changed, so a listener can rebuild
     * its state from any single call. A listener that throws is logged and does not stop the
     * others from being notified.
     */
    private void notifyListeners() {
        for (NetworkChangeListener listener : listeners) {
            try {
                listener.onNetworkChanged(ethernetNetwork, cellularNetwork, wifiNetwork);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Listener error: " + e.getMessage());
            }
        }
    }

    public Network getCellularNetwork()  { return cellularNetwork; }
    public Network getEthernetNetwork()  { return ethernetNetwork; }
    public Network getWifiNetwork()      { return wifiNetwork; }
    /**
     * Available means only that the field is non-null, that is, onAvailable arrived and no onLost
     * has followed since.
     */
    public boolean isCellularAvailable() { return cellularNetwork != null; }
    public boolean isEthernetAvailable() { return ethernetNetwork != null; }
    public boolean isWifiAvailable()     { return wifiNetwork != null; }
}
