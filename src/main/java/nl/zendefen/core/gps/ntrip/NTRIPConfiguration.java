/*
 * Holds the settings for reaching an NTRIP caster: host, port, mountpoint, credentials, protocol,
 * and how and how often NMEA positions are sent. Serialisation support comes from
 * SerializableBase. NTRIPClient reads these values through getters on each connect and send, so
 * changes take effect on the next connection or send.
 */
package nl.zendefen.core.gps.ntrip;

import java.util.Locale;

import nl.zendefen.core.gps.ntrip.novatel.WellknownMountPoint;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 *
 * NTRIP Caster connecting configuration used by NTRIPClient
 *
 */
public class NTRIPConfiguration extends SerializableBase
{
	private String host;
	private String display_name; // friendly name used only for display
	/**
	 * An Integer rather than an int, so the value can be null; getIsValid treats null as invalid.
	 */
	private Integer port = 2101;
	private String mountpoint;
	private String username;
	private String password;
	private NTRIPProtocol protocol = NTRIPProtocol.V1; // default protocol is ver 1
	private RTKInputFormat inputFormat = RTKInputFormat.NMEA_GPGGA;
	/**
	 * Milliseconds between NMEA sends. A value of 0 or less makes sendLocation never throttle and
	 * makes connect skip its wait before the initial GGA sentences.
	 */
	private Integer nmeaSendIntervalMillis = 5000; // default to every five seconds

	public NTRIPConfiguration()
	{
	}

	/**
	 * Does no validation; the fields not passed in keep their defaults.
	 */
	public NTRIPConfiguration(String host, int port, String mountpoint,
			String friendly_name)
	{
		this.host = host;
		this.port = port;
		this.mountpoint = mountpoint;
		this.display_name = friendly_name; // note, accepts null
	}
	
	public NTRIPConfiguration(String host, int port, String mountpoint)
	{
		this(host, port, mountpoint, null);
	}
	
	/**
	 * Create a default NTRIP configuration object for NovAtel's mountpoint servers
	 * @return NTRIPConfiguration instance
	 */
	public static NTRIPConfiguration createNovAtelDefault(WellknownMountPoint wmp)
	{
		// Fills in fixed values, with the mountpoint that wmp names, and sets the input format to
		// None with an interval of -1. As a result, sendLocation throws IllegalStateException and
		// connect sends no initial GGA sentences.
		NTRIPConfiguration cfg = new NTRIPConfiguration();
		cfg.host = "caster.example";
		cfg.port = 2101;
		cfg.mountpoint = wmp.name();
		cfg.username = "YOUR_USERNAME";
		cfg.password = "YOUR_PASSWORD";
		cfg.inputFormat = RTKInputFormat.None;
		cfg.nmeaSendIntervalMillis = -1;
		
		return cfg;
	}

	public int getNMEASendIntervalMillis()
	{
		return nmeaSendIntervalMillis;
	}
	
	public void setNmeaSendIntervalMillis(int nmeaSendIntervalMillis)
	{
		this.nmeaSendIntervalMillis = nmeaSendIntervalMillis;
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Returns true if the configuration is sufficiently complete to connect with
	 */
	public boolean getIsValid()
	{
		if (host == null || host.isEmpty())
			return false;
		// Accepts ports 1 to 65535. Credentials are not checked, because the client sends no
		// Authorization header without a username.
		if (port == null || port <= 0 || port >= 65536)
			return false;
		if (mountpoint == null || mountpoint.isEmpty())
			return false;

		return true;
	}

	public RTKInputFormat getRTKInputFormat()
	{
		// Maps null to None, so callers that compare with == always get a non-null value.
		return inputFormat == null ? RTKInputFormat.None : inputFormat;
	}

	public void setRTKInputFormat(RTKInputFormat value)
	{
		this.inputFormat = (value == null ? RTKInputFormat.None : value);
	}

	/**
	 * Generate a string for logging purposes
	 */
	@Override
	public String toString()
	{
		// The password is replaced by fixed text, so this string can be logged, as the NTRIPClient
		// constructor does.
		String value = "NTRIP connection info:\nHost: %s, Port: %d\nMountpoint: %s\nUsername: %s\nPassword: %s\nInput type: %s\nInput interval: %d";

		return String.format(Locale.ENGLISH, value, host, port, mountpoint, username,
				"---ommitted---", getRTKInputFormat().value, nmeaSendIntervalMillis);
	}

	public String getDisplayName()
	{
		return display_name;
	}

	public String getHost()
	{
		return host;
	}

	public String getMountpoint()
	{
		return mountpoint;
	}

	public String getPassword()
	{
		return password;
	}

	public NTRIPProtocol getProtocol()
	{
		return protocol;
	}

	public String getUsername()
	{
		return username;
	}

	public void setDisplayName(String display_name)
	{
		this.display_name = display_name;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setMountpoint(String mountpoint)
	{
		this.mountpoint = mountpoint;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setProtocol(NTRIPProtocol protocol)
	{
		this.protocol = protocol;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}
}
