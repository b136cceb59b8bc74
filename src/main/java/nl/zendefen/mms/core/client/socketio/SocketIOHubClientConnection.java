/*
 * Implements the hub transport with Socket.IO, opening one Socket per namespace from a shared
 * Manager. Each socket gets a listener for every event in the inherited dispatch_table plus a
 * catch-all listener, and both decode JSON arguments into maps or lists before calling
 * dispatchEvent. Outgoing events are wrapped into argument arrays and emitted, optionally with an
 * Ack that feeds the decoded reply to an IEventCallback. disconnect closes every socket and
 * forgets them.
 */
package nl.zendefen.mms.core.client.socketio;

import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.Utils;
import nl.zendefen.core.utils.json.Json;
import nl.zendefen.mms.core.client.ClientConnectionBase;
import nl.zendefen.mms.core.client.IClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIOHubClientConnection extends ClientConnectionBase
{
    private static final String logtag = "SocketIOHubClientConnectionBase";

    /**
     * Filled in the constructor and used by sendEvent to find the socket of a namespace. It is
     * emptied by disconnect.
     */
    private Map<String, Socket> sockets = new HashMap<>();

    public SocketIOHubClientConnection(
            final IClient client,
            final Manager manager,
            Manager.Options options
    )
    {
        super(Objects.requireNonNull(client));
        Objects.requireNonNull(manager);

        // A null options argument falls back to default Manager options.
        if(options == null) {
            options = new Manager.Options();
        }

        // Only these two namespaces get sockets. Their tables already exist because the super
        // constructor created them.
        for(final var namespace : new String[]{NAMESPACE_ROOT, NAMESPACE_PTZ})
        {
            final var socket = manager.socket(namespace, options);
            // The "/ptz" table is empty, so that socket only gets the catch-all listener.
            for(var evt : this.dispatch_table.get(namespace).entrySet()) {
                socket.on(
                        evt.getKey(),
                        new Emitter.Listener() {
                            @Override
                            public void call(Object... objects) {
                                onEvent(namespace, evt.getKey(), objects);
                            }
                        }
                );
            }
            // The catch-all receives the event name as its first argument, which the two-argument
            // onEvent splits off. Events with a listener of their own above are left to it, so
            // each event is dispatched once.
            final var ownListeners = new HashSet<>(this.dispatch_table.get(namespace).keySet());
            socket.onAnyIncoming(new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    if (objects.length == 0 || !ownListeners.contains(objects[0])) onEvent(namespace, objects);
                }
            });

            // The socket is stored under its namespace for later sendEvent lookups and disconnect.
            socket.connect();
            sockets.put(namespace, socket);
        }
    }

    /**
     * Only the first argument is decoded: a JSONObject becomes a map, a JSONArray becomes a list,
     * and anything else is returned as is. For example, the arguments (JSONObject, "x") yield just
     * the map. No arguments yield null.
     */
    private static Object decodeObject(Object... objects)
    {
        if(objects == null || objects.length == 0) {
            return null;
        }

        var first = objects[0];
        if(first instanceof JSONObject) {
            return Json.jsonToMap((JSONObject)first);
        }
        else if(first instanceof JSONArray) {
            return Json.jsonToList((JSONArray)first);
        }
        return first;
    }

    /**
     * Every exception is caught and logged here, including IllegalArgumentException from the
     * payload checks, so none reaches the Socket.IO emitter.
     */
    private void onEvent(final String namespace, final String event, Object... objects)
    {
        try {
            final var data = decodeObject(objects);
            dispatchEvent(namespace, event, data);
        }
        catch(Exception e) {
            Logger.error(logtag, "Got exception while dispatching " + namespace + "/" + event + "! " + e);
        }
    }
    private void onEvent(final String namespace, Object... data)
    {
        if(data.length == 0) {
            Logger.error(logtag, "Got onEvent with empty argument array!");
            return;
        }

        // The first argument must be a String event name. For example, ["start", {...}] dispatches
        // "start" with the remaining arguments.
        final String event = (String)data[0];
        // With only a name and no payload, an empty array is passed, which decodeObject turns into
        // null.
        final Object[] evt_data = data.length > 1 ? Utils.sliceOrSource(Object.class, data, 1,data.length-1) : new Object[0];

        onEvent(namespace, event, evt_data);
    }

    /**
     * All overridden sendEvent overloads end up here. An unknown namespace is only logged, and the
     * event is dropped without an IOException.
     */
    private void sendEvent(final String namespace, final String event,
                           final IEventCallback callback,
                           Object... data)
    {
        final var socket = sockets.get(namespace);
        if(socket == null) {
            Logger.error(logtag, "Cannot send event " + event + " to namespace " + namespace +
                    " that we did not subscribe to!");
            return;
        }

        if(data == null) {
            data = new Object[0];
        }

        if(callback != null) {
            // The hub's reply is decoded the same way as incoming events before it reaches the
            // callback.
            socket.emit(event, data, new Ack() {
                @Override
                public void call(Object... args) {
                    callback.call(namespace, event, decodeObject(args));
                }
            });
        }
        else {
            socket.emit(event, data);
        }
    }

    @Override
    protected void sendEvent(final String namespace, final String event, final IEventCallback callback) throws IOException
    {
        // The cast makes the varargs parameter itself null rather than a one-element array holding
        // null, so it becomes an empty argument list.
        sendEvent(namespace, event, callback, (Object[])null);
    }

    @Override
    protected void sendEvent(final String namespace, final String event, final String data, final IEventCallback callback) throws IOException
    {
        // A string payload is sent as the single emit argument.
        sendEvent(namespace, event, callback, data != null ? new Object[]{data} : null);
    }

    @Override
    protected <T extends Map<String, Object> & Serializable> void sendEvent(final String namespace, final String event, T data, final IEventCallback callback) throws IOException
    {
        // Converting the map to a JSONObject makes Socket.IO send it as a JSON object.
        sendEvent(namespace, event, callback, data != null ? new Object[]{new JSONObject(data)} : null);
    }

    @Override
    public void disconnect()
    {
        Logger.debug(logtag, "Disconnecting client SocketIO hub connection");
        for(var socket : this.sockets.entrySet()) {
            Logger.debug(logtag, "Disconnecting namespace " + socket.getKey());
            socket.getValue().disconnect();
        }
        // After clearing, sendEvent finds no socket, so later sends are logged and dropped.
        this.sockets.clear();
    }
}
