/*
 * Extends the general GPS worker configuration with a TCP endpoint, a connect timeout and an
 * optional SocketFactory, and reports the worker type as TCP. The vendor default methods first
 * apply the base defaults, then set a fixed receiver endpoint and turn on input watchdog auto
 * restart. The NovAtel variant also registers two RTK input channels and an extra TCP log on the
 * same host.
 */
package nl.zendefen.mms.gpsworker.worker.implementations;

import java.util.Locale;

import javax.net.SocketFactory;

import nl.zendefen.core.gps.novatel.configuration.NovAtelInitialSetup;
import nl.zendefen.core.gps.novatel.configuration.NovAtelRTKChannelOptions;
import nl.zendefen.core.gps.novatel.enums.PortIdentifier;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerType;

/**
 * GPS Worker config for TCP connections to receivers.
 */
public class TcpGPSWorkerConfiguration extends GPSWorkerConfiguration {
	
	/** Target endpoint. */
	private Endpoint             endpoint;
	
	/** Optional factory for creating network-bound sockets. */
	private transient SocketFactory socketFactory;
	
	/** TCP connect timeout in milliseconds. */
	private Integer connect_timeout_millis = 1000;

	/**
	 * Creates an empty Endpoint when none was set, so callers never get null.
	 * TcpGPSWorker.connectSensor rejects such an endpoint because its host is blank or its port is
	 * not positive.
	 */
	public Endpoint getEndpoint() {
		if(endpoint == null) {
			endpoint = new Endpoint();
		}

		return endpoint;
	}
	
	@Override
	public void setNovAtelDefaults() {
		super.setNovAtelDefaults();
		
		this.endpoint = new Endpoint("192.168.1.100", 2000);
		
		final NovAtelInitialSetup setup = this.getNovatelSetup();
		this.setInputWatchdogAutoRestartEnabled(true);
		
		// Wire up ICOM5 and ICOM6 as RTK input channels
		final Endpoint ep = this.endpoint;
		if (ep != null) {
			final String host = ep.getHost();
			if (host != null && !host.isEmpty()) {
				// Each channel port is 2000 plus that port's index within its sub-range, so ICOM5
				// and ICOM6 land on neighbouring numbers above 2000.
				final int com5Port = 2000 + PortIdentifier.ICOM5.getIndexInSubRange();
				final int com6Port = 2000 + PortIdentifier.ICOM6.getIndexInSubRange();
				
				final NovAtelRTKChannelOptions rtk5 = new NovAtelRTKChannelOptions(PortIdentifier.ICOM5, host, com5Port);
				final NovAtelRTKChannelOptions rtk6 = new NovAtelRTKChannelOptions(PortIdentifier.ICOM6, host, com6Port);
				
				setup.rtk_channels.add(rtk5);
				setup.rtk_channels.add(rtk6);

				// Register the TCP socket on port 2001 as extra log "tcp2001"
				final int rawObservationPort = 2001;
				// Locale.ENGLISH keeps the port digits independent of the default locale when
				// building the "host:2001" key.
				getExtraTcpLogs().put(String.format(Locale.ENGLISH, "%s:%d", host, rawObservationPort), "tcp2001");
			}
		}
	}
	
	@Override
	public void setApplanixDefaults() {
		super.setApplanixDefaults();

		this.endpoint = new Endpoint("192.168.53.100", 5602);

		// Keep the input watchdog auto restart enabled.
		this.setInputWatchdogAutoRestartEnabled(true);
	}

	/**
	 * The default of 1000 ms is below the worker's 3000 ms floor, so the effective timeout stays
	 * 3000 unless this is set higher.
	 */
	public int getConnectionTimeoutMillis() {
		return connect_timeout_millis;
	}
	
	public void setConnectionTimeoutMillis(final int millis) {
		this.connect_timeout_millis = millis;
	}
	
	@Override
	public GPSWorkerType getType() {
		return GPSWorkerType.TCP;
	}
	
	/**
	 * Get the optional socket factory for creating network-bound sockets.
	 * @return The socket factory, or null to use default sockets.
	 */
	public SocketFactory getSocketFactory() {
		return socketFactory;
	}
	
	/**
	 * Set the socket factory for creating network-bound sockets.
	 * @param factory The socket factory to use, or null for default sockets.
	 */
	public void setSocketFactory(final SocketFactory factory) {
		// The field is transient, so the factory is not serialized with the config and must be set
		// again after loading.
		this.socketFactory = factory;
	}
	
}
