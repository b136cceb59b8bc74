/*
 * Pairs a port identifier with an optional network endpoint that supplies RTK correction data to
 * that port. The constructors chain from the host-and-port form, to the Endpoint form, to the
 * identifier-only form. As a result, every constructor except the default one rejects a null
 * identifier with a NullPointerException.
 */
package nl.zendefen.core.gps.novatel.configuration;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.enums.PortIdentifier;
import nl.zendefen.core.io.network.Endpoint;

/**
 * Encapsulates the configuration for a single RTK channel.
 */
public class NovAtelRTKChannelOptions {
    
    /**
     * May be null, meaning no endpoint is configured for the port.
     */
    private Endpoint endpoint;
    /**
     * Null only after the default constructor. The other constructors and setPortIdentifier never
     * store null.
     */
    private PortIdentifier port;
    
    /**
     * Default constructor.
     */
    public NovAtelRTKChannelOptions() {
    }
    
    /**
     * Constructor.
     * @param port_identifier the port to configure.
     */
    public NovAtelRTKChannelOptions(PortIdentifier port_identifier) {
        this.port = Objects.requireNonNull(port_identifier);
    }
    
    /**
     * Constructor.
     * @param port_identifier the port to configure.
     * @param endpoint the IP endpoint that will provide this port with RTK correction data.
     */
    public NovAtelRTKChannelOptions(PortIdentifier port_identifier, Endpoint endpoint) {
        this(port_identifier);
        this.endpoint = endpoint;
    }
    
    /**
     * Constructor.
     * @param port_identifier the port to configure.
     * @param endpoint_host the host name/IP of this ports RTK endpoint.
     * @param endpoint_port the port number of this ports RTK endpoint.
     */
    public NovAtelRTKChannelOptions(PortIdentifier port_identifier, String endpoint_host, int endpoint_port) {
        // Boxes the port number and wraps it with the host in a new Endpoint before delegating.
        this(port_identifier, new Endpoint(endpoint_host, Integer.valueOf(endpoint_port)));
    }
    
    /**
     * Sets the port identifier to configure.
     * @param id a non-null port identifier.
     */
    public void setPortIdentifier(PortIdentifier id) {
        // Keeps the identifier non-null once set, just as the identifier constructors do.
        this.port = Objects.requireNonNull(id);
    }
    
    /**
     * @return the IP endpoint that will provide this port with RTK correction data.
     */
    public Endpoint getEndpoint() {
        return this.endpoint;
    }
    
    /**
     * get the port identifier to configure.
     */
    public PortIdentifier getPortIdentifier() {
        return this.port;
    }
    
    /**
     * Sets the endpoint that will provide this port with RTK correction data.
     * @param endpoint a possibly null endpoint
     */
    public void setEndpoint(Endpoint endpoint) {
        // Unlike setPortIdentifier, this accepts null, which removes the endpoint.
        this.endpoint = endpoint;
    }
}
