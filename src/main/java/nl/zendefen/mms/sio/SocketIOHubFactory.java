/*
 * Builds one SocketIOHub per worker. Each hub gets its own Socket.IO Manager for the configured
 * endpoint, with options set for practically endless automatic reconnection.
 */
package nl.zendefen.mms.sio;

import io.socket.client.Manager;

import java.net.URI;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.IHubFactory;
import nl.zendefen.mms.core.IWorker;

public class SocketIOHubFactory implements IHubFactory {
	public static final String logtag = "SocketIOHubFactory";

	/**
	 * The first reconnection wait is this long, and later waits grow up to
	 * RECONNECTION_DELAY_MAX_MILLIS.
	 */
	private static final int RECONNECTION_DELAY_MILLIS = 1000;
	private static final int RECONNECTION_DELAY_MAX_MILLIS = 5000;

	private final String endpoint;

	public SocketIOHubFactory(String endpoint) {
		this.endpoint = Objects.requireNonNull(endpoint);
	}


	@Override
	public IHub createHub(IWorker worker) {
		Objects.requireNonNull(worker);

		Manager.Options opts = new Manager.Options();
		opts.reconnection = true;
		// Integer.MAX_VALUE attempts makes retries effectively unlimited, so reconnect_failed is
		// not expected to fire.
		opts.reconnectionAttempts = Integer.MAX_VALUE;
		opts.reconnectionDelay = RECONNECTION_DELAY_MILLIS;
		opts.reconnectionDelayMax = RECONNECTION_DELAY_MAX_MILLIS;

		Logger.info(logtag, "Creating SocketIO Manager for endpoint: " + endpoint
				+ " (reconnect=true, delay=" + RECONNECTION_DELAY_MILLIS + "ms, maxDelay=" + RECONNECTION_DELAY_MAX_MILLIS + "ms)");
		// A new Manager is created on every call, so workers never share a connection.
		Manager manager = new Manager(URI.create(endpoint), opts);

		Logger.debug(logtag, "Instantiating SocketIOHub");
		// The hub reuses this opts object for every namespace socket it opens.
		return new SocketIOHub(manager, opts, worker);
	}

	@Override
	public String getHubTypeName() {
		return "SocketIO MMS Hub";
	}
}
