/*
 * Saves the raw bytes of one extra receiver port (IcomEndpoint) to a file while a recording runs,
 * connecting through the worker's network-bound SocketFactory. The work is done by the core
 * ManagedTcpSaver; this class only points it at the endpoint, the file and the factory.
 */
package nl.zendefen.multicam.workers.tcpip;

import java.io.File;
import java.io.IOException;

import javax.net.SocketFactory;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.tcpsaver.ManagedTcpSaver;

public class EthernetBoundIcomSaver {

    private final ManagedTcpSaver saver = new ManagedTcpSaver();

    public EthernetBoundIcomSaver(IcomEndpoint endpoint, File output, SocketFactory socketFactory) {
        saver.setEndpoint(new Endpoint(endpoint.getHost(), endpoint.getPort()));
        saver.setOutputPath(output.getAbsolutePath());
        saver.setSocketFactory(socketFactory);
    }

    /** Connects and starts copying; throws when the port cannot be reached or the file opened. */
    public void start() throws IOException {
        saver.start();
    }

    public void stop() {
        saver.stop();
    }
}
