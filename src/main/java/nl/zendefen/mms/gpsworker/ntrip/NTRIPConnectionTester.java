/*
 * Runs a timed trial connection to an NTRIP caster and reports whether correction data arrived.
 * The constructor checks the configuration and creates the client with a listener that counts
 * received bytes, collects errors and records header success; for GGA input it also forwards each
 * GGA position to the caster. performTest then polls in fixed steps and classifies the outcome
 * through getCurrentTestResult, reporting it via the callbacks. close should follow to drop the
 * GGA subscription and disconnect.
 */
package nl.zendefen.mms.gpsworker.ntrip;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.gps.ntrip.NTRIPClient;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.core.gps.ntrip.NTRIPResponseListener;
import nl.zendefen.core.gps.rtk.enums.RTKInputFormat;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;

public class NTRIPConnectionTester implements AutoCloseable {
	public interface Callbacks {
		void onSuccess();
		void onError(String reason);
		void onUserMessage(Logger.LogLevel level, SystemStatus status, boolean success, String source, String message);
	}
	
	public enum NTRIPConnectionTestResult {
		ConnectionTimeout,
		UnexpectedDisconnect,
		ConnectedDataTimeout,
		ConnectionWithData,
		ProtocolError,
		GenericError;
		
		/**
		 * Every result except ConnectionWithData counts as an error, so performTest always takes
		 * either its success branch or its error branch.
		 */
		public boolean isError() {
			switch (this) {
				case ConnectedDataTimeout:
				case ConnectionTimeout: 
				case GenericError:
				case UnexpectedDisconnect: 
				case ProtocolError:
					return true;
			}
			return false;
		}
	}
	
	private static final String logtag = "NTRIPConnectionTester";
	
	private final NTRIPConfiguration config;
	private final Callbacks callbacks;
	/**
	 * Written by the client's listener callbacks and read by the polling loop and the result
	 * check.
	 */
	private volatile String ntrip_error = null;
	private boolean ntrip_connected = false;
	private volatile boolean ntrip_headers_success = false;
	private volatile int ntrip_bytes_received = 0;
	
	private AutoCloseable gga_reg;
	private NTRIPClient client;
	
	public NTRIPConnectionTester(NTRIPConfiguration config, IObservable<GGAMessage> gga_source, Callbacks callbacks) throws Exception {
		this.config = Objects.requireNonNull(config);
		this.callbacks = Objects.requireNonNull(callbacks);
		
		// An invalid configuration is reported through both callbacks before throwing, so the
		// caller is informed even without catching.
		if (!config.getIsValid()) {
			final String msg = "Cannot perform NTRIP connection test as the NTRIP configuration is incomplete!";
			callbacks.onError(msg);
			callbacks.onUserMessage(Logger.LogLevel.Error, SystemStatus.Critical, false, logtag, msg);
			
			throw new Exception(msg);
		}
		
		try {
			Logger.debug(logtag, "Setting up NTRIP connection for NTRIP connection test to " + config.getHost());
			client = new NTRIPClient(config, new NTRIPResponseListener() {
				@Override
				public void OnNTRIPMessage(byte[] message) {
					if (message != null)
						ntrip_bytes_received += message.length;
				}
				@Override
				public void OnNTRIPError(String errorMessage) {
					// Several errors are joined with newlines into one message, which performTest
					// appends to its failure report.
					if (ntrip_error == null)
						ntrip_error = errorMessage;
					else
						ntrip_error += "\n" + errorMessage;
				}
				@Override
				public void OnNTRIPInfo(String info) {
					Logger.debug(logtag, "NTRIP connection test info: " + info);
				}
				@Override
				public void OnNTRIPConnect(String connectMessage) {
					Logger.debug(logtag, "NTRIP connection test connected, " + connectMessage);
					ntrip_headers_success = true;
				}
			}, new String[0]);
			
			// GGA input format: forward our position to the caster
			if (config.getRTKInputFormat() == RTKInputFormat.NMEA_GPGGA) {
				// Only the GGA input format needs a position source; gga_source may be null
				// otherwise but must be non-null here.
				gga_reg = Objects.requireNonNull(gga_source).registerObserverCloseable(new IObserver<GGAMessage>() {				
					@Override
					public void notify(GGAMessage gga) {
						final String sentence = gga.toString(true);
						
						client.sendLocation(sentence);
					}
					
					@Override
					public void notifyDone() {}
				});
			}
		} 
		catch (Exception e) {
			final String msg = "Failed to setup NTRIP connection test to " + config.getHost() + "! " + e.toString();
			callbacks.onError(msg);
			callbacks.onUserMessage(Logger.LogLevel.Error, SystemStatus.Critical, false, logtag, msg);
			
			if (client != null)
				client.disconnect();
			client = null;
			
			// re-raise
			throw e;
		}
	}
	
	/**
	 * Checks run in a fixed order so the earliest failing stage wins: never seen connected,
	 * dropped since, no successful headers, any reported error, then too little data.
	 */
	private NTRIPConnectionTestResult getCurrentTestResult() {
		boolean connected = false;
		int expected_received = 0;
		if (client != null) {
			connected = client.connected();
			expected_received += client.getHeaderCharacterCount();
		}
				
		if (!this.ntrip_connected)
			return NTRIPConnectionTestResult.ConnectionTimeout;
		if (!connected)
			return NTRIPConnectionTestResult.UnexpectedDisconnect;
		if (!this.ntrip_headers_success)
			return NTRIPConnectionTestResult.ProtocolError;
		if (this.ntrip_error != null)
			return NTRIPConnectionTestResult.GenericError;
		// Received bytes must exceed the client's header character count; e.g. with 120 header
		// characters, 120 bytes gives ConnectedDataTimeout and 121 gives ConnectionWithData.
		if (this.ntrip_bytes_received <= expected_received)
			return NTRIPConnectionTestResult.ConnectedDataTimeout;
		
		return NTRIPConnectionTestResult.ConnectionWithData;
	}
	
	public NTRIPConnectionTestResult performTest(long timeout_millis, long step_millis) throws InterruptedException {
		if (timeout_millis < 0 || step_millis < 0)
			throw new IllegalArgumentException("Timeout and step interval must both be non-negative numbers!");
		
		// The number of polls is the timeout divided by the step, at least one; e.g. 10000 ms with
		// 500 ms steps gives 20 polls, while 300 ms with 500 ms steps gives one.
		int steps_total = step_millis > 0 ? (int)(timeout_millis / step_millis) : 1;
		if (steps_total == 0)
			steps_total = 1;
		int step = 0;
		
		// The loop ends early once any error is reported, so the result is classified without
		// waiting out the timeout.
		while (step < steps_total && ntrip_error == null) {
			// Connection is latched: once seen, a later drop yields UnexpectedDisconnect instead
			// of ConnectionTimeout.
			if (!ntrip_connected && client.connected())
				ntrip_connected = true;
				
			callbacks.onUserMessage(Logger.LogLevel.Info, SystemStatus.FullyFunctional, false, logtag, "Performing NTRIP connection test to " + config.getHost() + "! "
					+ "Steps: " + ++step + "/" + steps_total + "\n"
					+ "Bytes received: " + ntrip_bytes_received);			

			Thread.sleep(step_millis);
		}
		
		NTRIPConnectionTestResult result = getCurrentTestResult();
		
		if (result == NTRIPConnectionTestResult.ConnectionWithData) {
			callbacks.onSuccess();
			callbacks.onUserMessage(Logger.LogLevel.Info, SystemStatus.FullyFunctional, true, logtag, "NTRIP connection test with " + config.getHost() + " was succesful!");
		}
		else if (result.isError()) {
			final String msg = "NTRIP connection test failed! " + result.toString();
			final String full_msg = ntrip_error != null ? msg + "! " + ntrip_error : msg;
			
			callbacks.onError(full_msg);
			callbacks.onUserMessage(Logger.LogLevel.Error, SystemStatus.Critical, false, logtag, full_msg);
		}
		
		return result;
	}
	
	@Override
	public void close() throws Exception {
		// Removing the GGA subscription first stops the observer from calling sendLocation on the
		// client after it has been disconnected and cleared.
		if (gga_reg != null) 
			gga_reg.close();
		gga_reg = null;
		
		if (client != null)
			client.disconnect();
		client = null;
	}
}
