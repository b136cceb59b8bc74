/*
 * One listening tunnel: the local address it accepts on, the address it forwards to, and the
 * clients currently connected through it.
 */
package nl.zendefen.core.io.network.tunnelserver.interfaces;

import java.io.Closeable;
import java.net.SocketAddress;

public interface ITunnel extends Closeable {
    ITunnelClient[] getConnectedClients();
    boolean isOpen();
    SocketAddress getConnectAddress();
    SocketAddress getListenAddress();
}
