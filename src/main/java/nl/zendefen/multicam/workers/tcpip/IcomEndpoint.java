/*
 * One extra raw data port of a TCP receiver (e.g. a NovAtel ICOM port): host, port and the suffix
 * of the file its bytes are saved to during a recording ("<base>_<suffix>.gps").
 */
package nl.zendefen.multicam.workers.tcpip;

public class IcomEndpoint {

    private String host;
    private int port;
    private String suffix;

    public IcomEndpoint() {
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    public String getSuffix() { return suffix; }

    @Override
    public String toString() {
        return host + ":" + port + " (" + suffix + ")";
    }
}
