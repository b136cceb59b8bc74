/*
 * Connects a worker to the MMS hub over Socket.IO, with one socket per namespace in the inherited
 * dispatch_table, and all sockets share one Manager connection. The constructor creates the
 * sockets and attaches every event handler and a server-disconnect handler before it connects, so
 * no incoming event arrives before its listener exists. Incoming payloads are converted from JSON
 * into maps or lists and passed to handleIncomingEvent; outgoing messages go through
 * sendEventInternal, with an optional acknowledgement callback. A watchdog thread polls
 * getIsConnected, which checks only the "/" socket, and reopens the Manager when the hub stays
 * unreachable; disconnect stops the watchdog and empties the socket map.
 */
package nl.zendefen.mms.sio;

import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.Json;
import nl.zendefen.mms.core.HubBase;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the MMS communication Hub using Socket.IO as underlying
 * transport protocol.
 */
public class SocketIOHub extends HubBase {

	public static final String logtag = "SocketIOHub";
	/**
	 * Shared by every namespace socket; its reconnect lifecycle events are only logged here.
	 */
	private final Manager manager;
	/**
	 * Maps each namespace to its socket. It is filled once in the constructor and emptied by
	 * disconnect, after which sends to any namespace are logged and dropped.
	 */
	private final Map<String, Socket> sockets;
	/**
	 * The same options object is passed to every manager.socket call.
	 */
	private final Manager.Options opts;
	/** Watchdog thread that monitors hub connectivity and forces a fresh connection
	 * while the hub stays unreachable. */
	private Thread watchdog;

	public SocketIOHub(Manager manager, Manager.Options opts, IWorker worker) {
		super(worker);
		this.sockets = new HashMap<>();
		this.manager = Objects.requireNonNull(manager);
		this.opts = opts;

		// Register listeners on the Manager for reconnection lifecycle events
		this.manager.on("reconnect", args -> {
			// The attempt count is the first event argument when that argument is a Number;
			// otherwise the log shows -1.
			int attempt = (args != null && args.length > 0 && args[0] instanceof Number) ? ((Number) args[0]).intValue() : -1;
			Logger.info(logtag, "Socket.IO reconnected to hub after " + attempt + " attempt(s)");
		});
		this.manager.on("reconnect_attempt", args -> {
			int attempt = (args != null && args.length > 0 && args[0] instanceof Number) ? ((Number) args[0]).intValue() : -1;
			Logger.info(logtag, "Socket.IO reconnection attempt #" + attempt);
		});
		this.manager.on("reconnect_error", args -> {
			String err = (args != null && args.length > 0) ? String.valueOf(args[0]) : "unknown";
			Logger.warning(logtag, "Socket.IO reconnection error: " + err);
		});
		this.manager.on("reconnect_failed", args -> {
			Logger.error(logtag, "Socket.IO reconnection failed \u2014 all attempts exhausted");
		});

		// All sockets are created before any handler is attached, so the next loop can look each
		// one up by namespace; none of them is connected yet.
		for(String namespace : dispatch_table.keySet()) {
			Logger.debug(logtag, "Creating SocketIO Socket for namespace " + namespace);
			Socket socket = manager.socket(namespace, opts);
			this.sockets.put(namespace, socket);
		}

		for(var entryOuter : dispatch_table.entrySet()) {
			String namespace = entryOuter.getKey();
			Map<String, EventCallback> node = entryOuter.getValue();
			Socket socket = sockets.get(namespace);

			for(var innerEntry : node.entrySet()) {
				String eventType = innerEntry.getKey();
				EventCallback handler = innerEntry.getValue();
				// Each dispatch_table entry becomes a listener that decodes the payload and passes
				// the namespace and event name on to handleIncomingEvent.
				socket.on(eventType, this.wrapDispatch(namespace, eventType, handler));
			}
		}

		// Register disconnect handler per socket.
		// If the server explicitly closed the namespace ('io server disconnect'),
		// the socket does not reconnect by itself, so connect() is called again.
		for(var mapEntry : sockets.entrySet()) {
			final String namespace = mapEntry.getKey();
			final Socket socket = mapEntry.getValue();
			socket.on(Socket.EVENT_DISCONNECT, args -> {
				String reason = (args != null && args.length > 0) ? String.valueOf(args[0]) : "";
				// Other disconnect reasons, such as transport loss, are left to the Manager's own
				// reconnection.
				if("io server disconnect".equals(reason)) {
					Logger.info(logtag, "Server closed namespace " + namespace + " \u2014 calling connect() to resume auto-reconnect");
					// Force the socket to attempt reconnection to this namespace
					socket.connect();
				}
			});
		}

		// Connecting last means every listener registered above is already in place when the first
		// packets arrive.
		for(var entry : sockets.entrySet()) {
			Logger.debug(logtag, "Connecting to SocketIO namespace " + entry.getKey());
			Socket socket = entry.getValue();
			socket.connect();
		}

		// Start a connection watchdog that monitors whether we can reach the hub
		// and forces a fresh connection attempt while it stays unreachable.
		this.watchdog = new Thread(() -> {
			try {
				// Initial grace period: wait 10 seconds after startup before monitoring,
				// giving normal Socket.IO reconnect logic time to work.
				Thread.sleep(10000);
				// Counts disconnected checks in a row; any connected check resets it to 0.
				int consecutiveFailures = 0;
				while(!Thread.currentThread().isInterrupted()) {
					// Only the "/" socket is consulted, so other namespaces can be down while this
					// check still passes.
					if(this.getIsConnected()) {
						consecutiveFailures = 0;
						// Check every 15 seconds when connected
						Thread.sleep(15000);
					}
					else {
						// Checks run every 5 seconds, so the third disconnected check in a row is
						// the first that can force a reconnect, and the log reports it as 15s. The
						// counter is not reset after forcing, so every later check repeats the
						// forced cycle while the hub is still unreachable and the Manager is not
						// reconnecting.
						consecutiveFailures++;
						// After 3 consecutive failures to report connected (15 seconds of
						// downtime) AND the Manager is not mid-reconnect,
						// force a new connection attempt.
						if(consecutiveFailures >= 3 && !manager.isReconnecting()) {
							Logger.info(logtag, "Connection watchdog: hub unreachable for " + (consecutiveFailures * 5) + "s, forcing fresh connection");
							// Disconnect all sockets, then reopen the Manager and reconnect them.
							synchronized(sockets) {
							// An empty map means disconnect() has run: reopening the Manager now
							// would leave a connection open.
							if(sockets.isEmpty()) break;
							for(var sock : sockets.values()) {
								// The sockets are disconnected before manager.open(), so each
								// connect() below starts a new namespace connection on the
								// reopened Manager.
								sock.disconnect();
							}
							manager.open();
							for(var sock : sockets.values()) {
								sock.connect();
							}
							}
						}
						Thread.sleep(5000);
					}
				}
			} catch(InterruptedException e) {
				// Restores the interrupt flag after disconnect() interrupts a sleep; the loop
				// condition then fails and the thread ends.
				Thread.currentThread().interrupt();
			}
		}, "SocketIO-Watchdog-" + worker.getId());
		// A non-daemon thread keeps the JVM running until disconnect() interrupts it.
		this.watchdog.setDaemon(false);
		this.watchdog.start();
	}

	/**
	 * Only the first argument is used. A JSONObject becomes a Map, a JSONArray becomes a List,
	 * anything else is returned unchanged, and an empty or missing argument list gives null.
	 */
	private static Object extractObjectArray(Object... args) {
		if(args == null || args.length == 0) return null;
		Object arg = args[0];
		if(arg instanceof JSONObject) {
			return Json.jsonToMap((JSONObject)arg);
		}
		else if(arg instanceof JSONArray) {
			return Json.jsonToList((JSONArray)arg);
		}
		return arg;
	}

	private Emitter.Listener wrapDispatch(String namespace, String event_name, EventCallback callback) {
		return new Emitter.Listener() {
			@Override
			public void call(Object... objects) {
				Object extracted = extractObjectArray(objects);
				handleIncomingEvent(namespace, event_name, extracted);
			}
		};
	}

	private static Object[] mapToObjectArray(Map<String, Object> map) {
		// Wrapping the map in a single JSONObject sends the whole message as one JSON argument.
		return new Object[] { new JSONObject(map) };
	}

	private void sendEventInternal(String namespace, String event_name, EventCallback callback, Object... args) {
		Socket socket = sockets.get(namespace);
		// An unknown namespace ends here without sending, and so does any namespace once
		// disconnect() has cleared the map.
		if(socket == null) {
			Logger.error(logtag, "Cannot send event " + event_name + " to namespace " + namespace + " for which we don't have a connected socket!");
			return;
		}

		if(callback == null) {
			socket.emit(event_name, args);
		}
		else {
			// The acknowledgement's first argument is decoded the same way as an incoming event
			// before it reaches the callback.
			socket.emit(event_name, args, new Ack() {
				@Override
				public void call(Object... args) {
					callback.callback(extractObjectArray(args));
				}
			});
		}
	}

	@Override
	protected <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String event_name,
			T message, EventCallback callback) throws IOException {
		sendEventInternal(namespace, event_name, callback, mapToObjectArray(message));
	}

	@Override
	protected void sendEvent(String namespace, String event_name, String message, EventCallback callback)
			throws IOException {
		sendEventInternal(namespace, event_name, callback, message);
	}

	@Override
	public void disconnect() {
		// Stop the watchdog before closing connections
		if(this.watchdog != null) {
			// Interrupting wakes the watchdog from its sleep so that it stops polling; setting the
			// field to null makes a second disconnect() skip this step.
			this.watchdog.interrupt();
			this.watchdog = null;
		}
		stopLogForwarding();
		synchronized(sockets) {
		for(var entry : sockets.entrySet()) {
			Logger.debug(logtag, "Disconnecting from namespace " + entry.getKey());
			Socket socket = entry.getValue();
			socket.disconnect();
		}
		// Once the map is cleared, getIsConnected returns false and later sends log an error
		// instead of emitting.
		sockets.clear();
		}
	}

	@Override
	public boolean getIsConnected() {
		// Only the default namespace decides connectivity; if there is no "/" socket, the result
		// is always false.
		Socket defaultSocket = sockets.get("/");
		return (defaultSocket != null) && defaultSocket.connected();
	}

	@Override
		public void getHubTelemetry(Telemetry telemetry) {
			Objects.requireNonNull(telemetry);

			String socketId = "";
			boolean connected = false;
			boolean reconnecting = false;
			// If there is no "/" socket, the entries report an empty id and false for both flags.
			Socket defaultSocket = sockets.get("/");
			if(defaultSocket != null) {
				Manager manager = defaultSocket.io();
				socketId = defaultSocket.id();
				connected = defaultSocket.connected();
				reconnecting = manager.isReconnecting();
			}

			telemetry.addEntry("Socket ID", socketId, "SocketIO");
			telemetry.addEntry("Connected", connected, "SocketIO");
			telemetry.addEntry("Reconnecting", reconnecting, "SocketIO");
		}
}
