/*
 * Opens TCP tunnels on request: each tunnel listens locally and forwards its clients to a fixed
 * destination. Closing the server closes every tunnel.
 */
package nl.zendefen.core.io.network.tunnelserver.interfaces;

import java.io.IOException;

public interface ITunnelServer extends AutoCloseable {
    ITunnel[] getActiveTunnels();
    ITunnel requestTunnel(TunnelOptions options) throws IOException;
}
