/*
 * Describes a tunnel to open: where to listen (a null port means a random free port), where to
 * forward each accepted connection, and the listen backlog.
 */
package nl.zendefen.core.io.network.tunnelserver.interfaces;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.utils.json.SerializableBase;

public class TunnelOptions extends SerializableBase {
    private Endpoint listen_endpoint;
    private Endpoint forward_endpoint;
    private int max_clients = 10;

    public Endpoint getListenEndpoint() { return listen_endpoint; }
    public Endpoint getForwardEndpoint() { return forward_endpoint; }
    public int getMaxClients() { return max_clients; }
}
