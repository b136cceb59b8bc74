/*
 * Network configuration of a platform: local interfaces, interface addresses and gateways, DNS
 * settings and reachability (ping). Changes may need administrative rights.
 */
package nl.zendefen.core.platform;

import java.net.InetAddress;
import java.net.NetworkInterface;

public interface INetworkApi
{
	/**
	 * NetworkApiBase implements this through java.net and returns an empty list, never null, when
	 * the JVM reports no interfaces.
	 */
	Iterable<NetworkInterface> getLocalInterfaces() throws Exception;

	void addInterfaceAddress(String interface_name, String ip, short prefix_length) throws Exception;

	void removeInterfaceAddress(String interface_name, String ip, short prefix_length) throws Exception;

	void addInterfaceGateway(String interface_name, String gateway, Integer priority) throws Exception;

	void removeInterfaceGateway(String interface_name, String gateway, Integer priority) throws Exception;

	boolean pingAddress(String address, int timeout_ms, int count) throws Exception;

	boolean pingAddress(InetAddress address, int timeout_ms, int count) throws Exception;

	void clearInterfaceDNSSettings(String interface_name) throws Exception;

	/**
	 * servers is a varargs parameter, so callers may pass any number of DNS servers, including
	 * none, or a ready-made array.
	 */
	void setInterfaceDNSSettings(String interface_name, String domain, String... servers) throws Exception;

	String[] getInterfaceGateways(String interface_name) throws Exception;

	String getInterfaceDNSDomain(String interface_name) throws Exception;

	String[] getInterfaceDNSServers(String interface_name) throws Exception;
}
