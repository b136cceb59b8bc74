/*
 * Saves everything received from one TCP endpoint into a file. Configure the endpoint and output
 * path, then start; stop (or close) ends the connection and closes the file.
 */
package nl.zendefen.core.io.network.tcpsaver;

import javax.net.SocketFactory;

import nl.zendefen.core.io.network.Endpoint;

public interface ITcpSaver extends AutoCloseable {
    void start() throws java.io.IOException;
    void stop();
    boolean getIsRunning();
    @Override
    void close();

    Endpoint getEndpoint();
    void setEndpoint(Endpoint endpoint);
    String getOutputPath();
    void setOutputPath(String path);
    void setAutoFlush(boolean autoFlush);
    /** Factory for the TCP socket, e.g. one bound to a given network; null for the default. */
    void setSocketFactory(SocketFactory socketFactory);
}
