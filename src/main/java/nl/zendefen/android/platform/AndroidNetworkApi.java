/*
 * Carries out network configuration by building `ip`, `ping`, `ndc` and `getprop` command lines
 * and running them through the shared AndroidShellApi. Address, route and DNS changes go through
 * wrapSuCommand as admin and fail with an exception on a non-zero exit; ping and the queries run
 * as the current user. Every caller-supplied value placed in a command passes through quoteArg
 * first. DNS methods ignore the interface name, target the ConnectivityManager's active network,
 * and need that manager to be non-null.
 */
package nl.zendefen.android.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.delegates.DelegateUtils;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.platform.base.NetworkApiBase;

/**
 * Provides access to the network, devices and their configuration through Android's connectivity service and the command line.
 * The interface may have to be root to be able to access certain properties and interfaces!
 */
public class AndroidNetworkApi extends NetworkApiBase {
	private static final String logtag = "AndroidNetworkApi";
	
	private final Context context;
	/**
	 * May be null when the system service is unavailable; only the DNS set and clear methods check
	 * it and throw.
	 */
	private final ConnectivityManager mgr_conn;
	private final AndroidShellApi api_shell;
	
	public AndroidNetworkApi(Context context, AndroidShellApi shell_api) {
		this.context = Objects.requireNonNull(context);
		this.api_shell = Objects.requireNonNull(shell_api);
		// A missing service does not fail construction; it is only logged, so methods that do not
		// touch DNS keep working.
		this.mgr_conn = context.getSystemService(ConnectivityManager.class);
		
		if(this.mgr_conn == null) {
			Logger.error(logtag, "Failed to obtain Android ConnectivityManager! Some functionality will not be available!");
		}
	}
	
	// Runs an administrative command
	private void wrapSuCommand(String cmd) throws Exception {
		Logger.debug(logtag, "Running su command: " + cmd);
		
		// Blocks until the admin process exits; any non-zero exit code becomes an exception that
		// also carries the process's error stream text.
		Process proc = api_shell.runAsAdmin(cmd, null);
		int exit_code = proc.waitFor();
		if(exit_code != 0) {
			throw new Exception("Su command " + cmd + " failed with exit code " + exit_code + "! " + Utils.readAllText(proc.getErrorStream(), 4096, true));
		}
	}
	
	// Quotes a single argument for use in a shell command line
	private static String quoteArg(String arg) {
		// Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
		// quote, reopen, so it's becomes 'it'\''s' and the shell sees one literal word.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	// Deletes an ip address from the given interface
	private void addInterfaceAddressIP(String interface_name, String ip, short prefix_length) throws Exception {
		wrapSuCommand(String.format("ip addr del %s/%d dev %s", quoteArg(ip), prefix_length, quoteArg(interface_name)));
	}
	
	// Adds an ip address to the given interface
	private void removeInterfaceAddressIP(String interface_name, String ip, short prefix_length) throws Exception {
		// Runs `ip addr add`, with the same argument layout as the delete command.
		wrapSuCommand(String.format("ip addr add %s/%d dev %s", quoteArg(ip), prefix_length, quoteArg(interface_name)));
	}
	
	// Adds a gateway to the given interface
	private void addInterfaceGatewayIP(String interface_name, String gateway, Integer priority) throws Exception {
		StringBuilder command = new StringBuilder("ip route add default via ");
		command.append(quoteArg(gateway));
		
		// Optionally restrict to interface name
		if(interface_name != null && !interface_name.isEmpty()) {
			command.append(" dev ")
				.append(quoteArg(interface_name));
		}
		
		// Optionally append priority value
		if(priority != null) {
			command.append(" metric ")
				.append(priority.toString());
		}
		
		wrapSuCommand(command.toString());
	}
	
	// Removes a gateway from the given interface
	private void removeInterfaceGatewayIP(String interface_name, String gateway, Integer priority) throws Exception {
		// Same layout as the add variant, so a route is matched by the same gateway, device and
		// metric it was created with.
		StringBuilder command = new StringBuilder("ip route del default via ");
		command.append(quoteArg(gateway));
		
		// Optionally restrict to interface name
		if(interface_name != null && !interface_name.isEmpty()) {
			command.append(" dev ")
				.append(quoteArg(interface_name));
		}
		
		// Optionally append priority value
		if(priority != null) {
			command.append(" metric ")
				.append(priority.toString());
		}
		
		wrapSuCommand(command.toString());
	}
	
	@Override
	public void removeInterfaceAddress(String interface_name, String ip, short prefix_length) throws Exception {
		Objects.requireNonNull(interface_name);
		Objects.requireNonNull(ip);
		
		// Accepts 0 through 32 inclusive, the IPv4 prefix range.
		if(prefix_length < 0 || prefix_length > 32) {
			throw new IllegalArgumentException("Network prefix length must be positive and may not be greater than 32!");
		}
		
		Logger.debug(logtag, "Attempting to remove ip " + ip + " from interface " + interface_name);
		// A literal address parses without a lookup; a host name would be resolved here, yet the
		// command still receives the original string.
		InetAddress ip_address = InetAddress.getByName(ip);
		
		if(ip_address instanceof Inet4Address) {
			// Goes through addInterfaceAddressIP, whose command is `ip addr del`.
			addInterfaceAddressIP(interface_name, ip, prefix_length);
		} else {
			throw new IllegalArgumentException("Only IPv4 addresses can be removed from interfaces through the AndroidNetworkApi");
		}
	}

	@Override
	public void addInterfaceAddress(String interface_name, String ip, short prefix_length) throws Exception {
		Objects.requireNonNull(interface_name);
		Objects.requireNonNull(ip);
		
		if(prefix_length < 0 || prefix_length > 32) {
			throw new IllegalArgumentException("Prefix length must be greater than zero and may not be greater than 32!");
		}
		
		InetAddress ip_address = InetAddress.getByName(ip);
		if(ip_address instanceof Inet4Address) {
			// Goes through removeInterfaceAddressIP, whose command is `ip addr add`.
			removeInterfaceAddressIP(interface_name, ip, prefix_length);
		} else {
			throw new IllegalArgumentException("Only IPv4 addresses can be removed from interfaces through the AndroidNetworkApi");
		}
	}

	@Override
	public void addInterfaceGateway(String interface_name, String gateway, Integer priority) throws Exception {
		// Only the gateway is required; a null or empty interface name and a null priority are
		// left out of the route command.
		Objects.requireNonNull(gateway);
		addInterfaceGatewayIP(interface_name, gateway, priority);
	}

	@Override
	public void removeInterfaceGateway(String interface_name, String gateway, Integer priority) throws Exception {
		Objects.requireNonNull(gateway);
		removeInterfaceGatewayIP(interface_name, gateway, priority);
	}

	@Override
	public boolean pingAddress(String address, int timeout_ms, int count) throws Exception {
		Objects.requireNonNull(address);
		
		StringBuilder cmd = new StringBuilder("ping");
		
		// Send {count} packets or keep sending until the process is killed manually
		if(count >= 1) {
			cmd.append(" -c ")
				.append(count);
		}
		
		// Append address
		cmd.append(' ')
			.append(quoteArg(address));
		
		// Run ping command and wait for it to complete, optionally within the timeout
		Process proc = api_shell.runAsCurrentUser(cmd.toString(), null);
		
		int err_code;
		// A positive timeout bounds the wait through DelegateUtils.getWithin; zero or negative
		// waits for the process without limit.
		if(timeout_ms > 0) {
			try {
				err_code = DelegateUtils.getWithin(proc::waitFor, timeout_ms);
			} catch(Exception e) {
				proc.destroy();
				throw e;
			}
		} else {
			err_code = proc.waitFor();
		}
		
		// Return true if ping execution was successful, false if not
		if(err_code != 0) {
			Utils.logAllText(proc.getErrorStream(), "ping", Logger.LogLevel.Error, true);
			return false;
		}
		
		return true;
	}

	@Override
	public boolean pingAddress(InetAddress address, int timeout_ms, int count) throws Exception {
		// getHostName may do a reverse lookup, and the resulting name, not the raw address, is
		// what ping receives.
		return pingAddress(address.getHostName(), timeout_ms, count);
	}

	@Override
	public void clearInterfaceDNSSettings(String interface_name) throws Exception {
		// Note that interface is IGNORED! And global DNS settings are altered!
		if(interface_name != null && !interface_name.isEmpty()) {
			Logger.warning(logtag, "Interface is ignored while removing DNS settings on Android! Clearing global DNS settings");
		}
		
		if(this.mgr_conn == null) {
			throw new Exception("Adjusting Android DNS settings requires an instance of the ConnectivityManager!");
		}
		
		// The active network's string form serves as the network identifier for ndc; any interface
		// name has already been dropped.
		Network active_network = this.mgr_conn.getActiveNetwork();
		if(active_network == null) {
			throw new Exception("Adjusting Android DNS settings requires an active network!");
		}
		wrapSuCommand(String.format("ndc resolver clearnetdns %s", active_network.toString()));
	}

	@Override
	public void setInterfaceDNSSettings(String interface_name, String domain, String... servers) throws Exception {
		// Note that interface is IGNORED! And global DNS settings are altered!
		if(interface_name != null && !interface_name.isEmpty()) {
			Logger.warning(logtag, "Interface is ignored while setting DNS settings on Android! Setting global DNS settings!");
		}
		
		if(this.mgr_conn == null) {
			throw new Exception("Adjusting Android DNS settings requires an instance of the ConnectivityManager!");
		}
		
		// A null domain becomes a quoted empty argument, so the server list still lands in the
		// positions after the domain.
		String realDomain = (domain == null) ? "" : domain;
		Network active_network = this.mgr_conn.getActiveNetwork();
		if(active_network == null) {
			throw new Exception("Adjusting Android DNS settings requires an active network!");
		}
		String network = active_network.toString();
		
		StringBuilder cmd = new StringBuilder("ndc resolver setnetdns ")
			.append(network)
			.append(' ')
			.append(quoteArg(realDomain));
		// With no servers, only the network and domain are passed.
		for(String server: servers) {
			cmd.append(' ')
				.append(quoteArg(server));
		}
		
		wrapSuCommand(cmd.toString());
	}

	@Override
	public String[] getInterfaceGateways(String interface_name) throws Exception {
		// Asks the kernel which route it would use to reach a public address, which yields the
		// default gateway line.
		Process proc = api_shell.runAsCurrentUser("ip route get 1.1.1.1", null);
		String res = Utils.readAllText(proc.getInputStream(), 4096, true);
		
		int exit_code = proc.waitFor();
		if(exit_code != 0) {
			throw new Exception("Failed to find default gateway! Result: " + exit_code + "! " + Utils.readAllText(proc.getErrorStream(), 4096, true));
		}
		
		String[] parts = res.split(" ");
		Map<String, String> infoMap = new HashMap<>();
		
		// Loop through parts and add them to a map
		int len = parts.length;
		// First part is the queried destination address, skip that
		String key = null;
		// Tokens alternate key then value; empty tokens from repeated spaces are skipped so they
		// do not shift the pairing.
		for(int i = 1; i < len; ++i) {
			// Grab each part, remove redundant spaces
			String subpart = parts[i].trim();
			if(subpart.isEmpty()) continue;
			
			// Key, value, key, value ...
			// If key is missing, assign key and move on
			// If key is there, use it as the key and create an entry
			if(key == null) {
				key = subpart;
			} else {
				infoMap.put(key, subpart);
				key = null;
			}
		}
		
		// An odd token count leaves one key unpaired; it is stored as a flag with value 1.
		if(key != null) {
			// If key is non-NULL at this point, assume value was boolean and thus set it to 1
			infoMap.put(key, "1");
		}
		
		// Without an interface name the gateway is returned as is; with one, it is returned only
		// if the route's dev equals that name exactly, else an empty array. When the output has no
		// via token the single array element is null.
		if(interface_name == null || interface_name.isEmpty()) {
			// Return any gateway
		} else {
			// Check if gateway matches the queried interface name
			// If not, return nothing
			String dev = infoMap.get("dev");
			if(dev == null || !dev.equals(interface_name)) {
				return new String[0];
			}
		}
		
		// via xxx - address of next hop gateway
		return new String[]{
			infoMap.get("via")
		};
	}

	@Override
	public String getInterfaceDNSDomain(String interface_name) throws Exception {
		if(interface_name != null && !interface_name.isEmpty()) {
			Logger.warning(logtag, "Ignoring device name in AndroidNetworkApi.getInterfaceDNSDomains as we can't query that per interface");
		}
		
		// TODO: Find algorithm for obtaining ALL domains!
		Logger.error(logtag, "TODO: Implement getInterfaceDNSDomain");
		// Always returns null, whatever the argument.
		return null;
	}

	@Override
	public String[] getInterfaceDNSServers(String interface_name) throws Exception {
		if(interface_name != null && !interface_name.isEmpty()) {
			Logger.warning(logtag, "Ignoring device name in AndroidNetworkApi.getInterfaceDNSServers as we can't query that per interface");
		}
		
		List<String> dnsServers = new ArrayList<>();
		
		int i = 0;
		do {
			// Obtain DNS server address
			String cmd = String.format("getprop net.dns%d", ++i);
			Process proc = api_shell.runAsCurrentUser(cmd, null);
			String dns = Utils.readAllText(proc.getInputStream(), 4096, true).trim();
			
			// The first empty property ends the scan, so with net.dns1 set and net.dns2 empty the
			// result has one entry and later indexes are never read.
			if(dns.isEmpty()) {
				// No value, assume the last DNS server has passed
				break;
			} else {
				dnsServers.add(dns);
			}
		} while(true);
		
		String[] res = new String[dnsServers.size()];
		dnsServers.toArray(res);
		
		return res;
	}
}
