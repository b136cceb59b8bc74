/*
 * One client connection through a tunnel: its remote address, the local address of the forward
 * connection, and a way to cut both.
 */
package nl.zendefen.core.io.network.tunnelserver.interfaces;

import java.io.IOException;
import java.net.SocketAddress;

public interface ITunnelClient {
    void disconnect() throws IOException;
    SocketAddress getClientAddress();
    SocketAddress getLocalForwardAddress();
}
