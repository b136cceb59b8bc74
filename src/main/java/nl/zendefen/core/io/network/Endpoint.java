/*
 * Holds a host and port, set as fields or parsed from "host:port", and turns them into sockets.
 * The host is resolved once and cached until setHost changes it. The cache and an optional
 * SocketFactory are transient, so Java serialization leaves them out. TCP client sockets go
 * through the factory when one is set, while listening TCP and bound UDP sockets use the resolved
 * address.
 */
package nl.zendefen.core.io.network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;

public class Endpoint extends SerializableBase {
    private static final String logtag = "Endpoint";

    private String host;
    private Integer port;

    private transient InetAddress cache_address;
    private transient boolean cache_address_valid = false;
    private transient SocketFactory socketFactory;

    public Endpoint() {
    }

    public Endpoint(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The first call resolves the host, which may need a lookup, and stores the result. Later
     * calls return the stored address without resolving again; a failed lookup stores nothing.
     */
    public InetAddress getHostAddress() throws UnknownHostException {
        if (!this.cache_address_valid) {
            this.cache_address = InetAddress.getByName(this.host);
            this.cache_address_valid = true;
            return this.cache_address;
        }

        return this.cache_address;
    }

    /**
     * Returns null instead of throwing, and logs the reason at warning level.
     */
    public InetAddress tryGetHostAddress() {
        try {
            return this.getHostAddress();
        } catch (Exception e) {
            Logger.warning(logtag, "Failed to obtain inet address for: "+this.toString()+"! "+e.getMessage());
            return null;
        }
    }

    public SocketAddress getSocketAddress() throws UnknownHostException {
        return new InetSocketAddress(
                getHostAddress(),
                this.port
        );
    }

    public ServerSocket createListenTcp(int backlog) throws IOException {
        return new ServerSocket(
                this.port,
                backlog,
                getHostAddress()
        );
    }

    /**
     * Uses the host string as given, not the cached address, so resolution is left to the factory
     * or to Socket.
     */
    public Socket createTcp() throws IOException {
        if(socketFactory != null)
            return socketFactory.createSocket(
                    this.host,
                    this.port
            );

        return new Socket(
                this.host,
                this.port
        );
    }

    public DatagramSocket createUdpBound() throws SocketException, UnknownHostException {
        return new DatagramSocket(
                this.port,
                getHostAddress()
        );
    }

    public static Endpoint parse(String value) {
        Objects.requireNonNull(value);
        // Splits at the first colon: "localhost:8080" gives host "localhost" and port 8080. Text
        // after the colon that is not a whole number throws NumberFormatException.
        int separator = value.indexOf(":");
        if (separator < 0)
            throw new IllegalArgumentException("Could not find host/port seperator (:) in endpoint string!");

        String host = value.substring(0, separator);
        int port = Integer.parseInt(value.substring(separator + 1));

        Endpoint e = new Endpoint();
        e.host = host;
        e.port = port;
        return e;
    }

    @Override
    public String toString() {
        return ((this.host != null) ? this.host : "")+":"+ ((this.port != null) ? Integer.toString(this.port) : "");
    }

    /**
     * Equality is by resolved address and port, so two host names that resolve to the same address
     * with the same port compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Endpoint))
            return false;

        Endpoint o = (Endpoint)obj;
        InetAddress address = this.tryGetHostAddress();
        return
            address != null &&
                address.equals(o.tryGetHostAddress()) &&
                Objects.equals(this.port, o.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.tryGetHostAddress(), this.port);
    }

    public static Endpoint fromSocketAddress(SocketAddress addr) {
        Objects.requireNonNull(addr);

        if(!(addr instanceof InetSocketAddress))
            throw new IllegalArgumentException("This type of SocketAddress cannot be converted to an instance of Endpoint!");

        // getHostString keeps the name or literal the address was built with, which avoids a
        // reverse lookup.
        InetSocketAddress isa = (InetSocketAddress)addr;

        return new Endpoint(
                isa.getHostString(),
                isa.getPort()
        );
    }

    public String getHost() {
        return this.host;
    }

    public Integer getPort() {
        return this.port;
    }

    public SocketFactory getSocketFactory() { return socketFactory; }

    /**
     * Clearing the cache makes the next getHostAddress resolve the new host. setPort needs no such
     * reset because the port is never cached.
     */
    public void setHost(String host) {
        this.host = host;
        this.cache_address = null;
        this.cache_address_valid = false;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setSocketFactory(SocketFactory socketFactory) { this.socketFactory = socketFactory; }
}
