/*
 * Shared part of the platform network APIs: listing the local interfaces through java.net, which
 * works the same on every platform.
 */
package nl.zendefen.core.platform.base;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import nl.zendefen.core.platform.INetworkApi;

public abstract class NetworkApiBase implements INetworkApi
{
	@Override
	public Iterable<NetworkInterface> getLocalInterfaces() throws SocketException
	{
		// getNetworkInterfaces returns null rather than an empty enumeration when there are none
		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		return ifaces == null ? Collections.emptyList() : Collections.list(ifaces);
	}
}
