/*
 * Settings of one TCP/IP GPS worker (tcpgps*.json): the receiver's primary address, an optional
 * fallback address, the network transport to bind to, the connect timeout and extra raw ICOM
 * ports to save while recording. The endpoint the TCP worker connects to (getEndpoint) is the
 * active one: the fallback once the factory or worker has switched to it, otherwise the primary.
 * The connect timeout is the inherited connect_timeout_millis under the settings dialog's name.
 */
package nl.zendefen.multicam.workers.tcpip;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.mms.gpsworker.worker.implementations.TcpGPSWorkerConfiguration;

public class TcpIpConfig extends TcpGPSWorkerConfiguration {

    private boolean enabled = true;
    /** NetworkInterfaceManager.TransportPreference name; null means ETHERNET. */
    private String networkTransport;
    private String primaryHost;
    private int primaryPort;
    private String fallbackHost;
    private int fallbackPort;
    private ArrayList<IcomEndpoint> extraIcomEndpoints = new ArrayList<>();

    /** Runtime choice between primary (null) and fallback; not saved. */
    private transient volatile Endpoint activeEndpoint;

    @Override
    public Endpoint getEndpoint() {
        Endpoint active = activeEndpoint;
        return active != null ? active : new Endpoint(primaryHost, primaryPort);
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getNetworkTransport() { return networkTransport; }
    public void setNetworkTransport(String networkTransport) { this.networkTransport = networkTransport; }

    public String getPrimaryHost() { return primaryHost; }
    public void setPrimaryHost(String primaryHost) { this.primaryHost = primaryHost; }

    public int getPrimaryPort() { return primaryPort; }
    public void setPrimaryPort(int primaryPort) { this.primaryPort = primaryPort; }

    public boolean hasFallback() {
        return fallbackHost != null && !fallbackHost.trim().isEmpty() && fallbackPort > 0;
    }

    public String getFallbackHost() { return fallbackHost; }
    public void setFallbackHost(String fallbackHost) { this.fallbackHost = fallbackHost; }

    public int getFallbackPort() { return fallbackPort; }
    public void setFallbackPort(int fallbackPort) { this.fallbackPort = fallbackPort; }

    public Endpoint getActiveEndpoint() { return activeEndpoint; }
    public void setActiveEndpoint(Endpoint endpoint) { this.activeEndpoint = endpoint; }

    public int getConnectTimeoutMs() { return getConnectionTimeoutMillis(); }
    public void setConnectTimeoutMs(int millis) { setConnectionTimeoutMillis(millis); }

    public List<IcomEndpoint> getExtraIcomEndpoints() { return extraIcomEndpoints; }
}
