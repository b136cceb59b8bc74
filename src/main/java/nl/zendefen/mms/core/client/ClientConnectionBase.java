/*
 * Routes incoming hub events, keyed by namespace and event name, through dispatch_table to
 * handlers that turn map payloads into RecordingParameters, GpsRtkStatusIndication or Telemetry
 * and forward them to the IClient. Outgoing commands are encoded into maps by Encoder and handed
 * to the abstract sendEvent overloads, which a transport subclass implements. The constructor
 * fills the table before any subclass constructor body runs, so a subclass can subscribe to every
 * registered event from its own constructor. The client is only given this connection after the
 * hub acknowledges the "register" event sent on connect.
 */
package nl.zendefen.mms.core.client;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.protocol.Encoder;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;

public abstract class ClientConnectionBase implements IClientConnection
{
    private static final String logtag = "ClientConnectionBase";

    protected static final String NAMESPACE_ROOT = "/";
    protected static final String NAMESPACE_PTZ = "/ptz";

    /**
     * Common shape for all handlers; the return value is passed back out of dispatchEvent.
     */
    protected interface IDispatch {
        Object dispatch(final String ns, final String event, final Object data);
    }
    /**
     * Outer key is the namespace, inner key the event name as it appears on the wire. Subclasses
     * read it to decide which events to subscribe to.
     */
    protected final Map<String, Map<String, IDispatch>> dispatch_table = new HashMap<String, Map<String, IDispatch>>();

    private IClient client;

    public ClientConnectionBase(final IClient client)
    {
        this.client = Objects.requireNonNull(client);

        // Prepare dispatch table with some default handlers
        registerDefaultDispatchers();
        // Registers an empty map for "/ptz", so a lookup of that namespace returns an empty table
        // rather than null.
        registerPtzDispatchers();
    }

    private void registerPtzDispatchers()
    {
        // No handlers are added, so every "/ptz" event falls through dispatchEvent and returns
        // null.
        Map<String, IDispatch> ptz_dispatch = this.dispatch_table.computeIfAbsent(NAMESPACE_PTZ, f -> new HashMap<String, IDispatch>());
    }
    private void registerDefaultDispatchers()
    {
        Map<String, IDispatch> root_dispatch = this.dispatch_table.computeIfAbsent(NAMESPACE_ROOT, f -> new HashMap<String, IDispatch>());
        root_dispatch.put("connect", this::onConnect);
        root_dispatch.put("connect_error", this::onConnectFailed);
        root_dispatch.put("reconnect", this::onReconnect);
        root_dispatch.put("error", this::onError);
        root_dispatch.put("start", this::onStart);
        root_dispatch.put("stop", this::onStop);
        root_dispatch.put("hub_push_telemetry", this::onTelemetry);
        root_dispatch.put("rtk_status", this::onRtkStatus);
    }

    /**
     * An empty namespace is treated as the root: ("", "stop", null) recurses as ("/", "stop",
     * null) and reaches onStop. An unknown namespace or event returns null, which callers cannot
     * tell apart from a handler that also returned null. Handler exceptions propagate to the
     * caller.
     */
    protected Object dispatchEvent(final String ns, final String event, final Object data)
        throws Exception
    {
        if(ns == null) {
            throw new IllegalArgumentException("Got null namespace in ClientConnectionBase::dispatchEvent");
        }
        else if(ns.isEmpty()) {
            return dispatchEvent(NAMESPACE_ROOT, event, data);
        }

        if(event == null || event.isEmpty()) {
            throw new IllegalArgumentException("Got null or empty event name in ClientConnectBase::dispatchEvent");
        }

        final var ns_table = this.dispatch_table.get(ns);
        if(ns_table == null) {
            // Invalid namespace
            return null;
        }

        final var dispatch = ns_table.get(event);
        if(dispatch == null) {
            // Invalid event name
            return null;
        }

        // Dispatch away
        return dispatch.dispatch(ns, event, data);
    }

    /**
     * Null or non-Map data throws IllegalArgumentException, because instanceof is false for null.
     * The cast does not check that the keys are Strings.
     */
    private static Map<String, Object> extractDataMap(final Object data, final String event)
    {
        if(!(data instanceof Map)) {
            throw new IllegalArgumentException("Event " + event + " expected to receive a Map but got " + data);
        }
        return (Map<String, Object>)data;
    }

    private static String extractDataString(final Object data, final String event)
    {
        if(!(data instanceof String)) {
            throw new IllegalArgumentException("Event " + event + " expected to receive a String but got " + data);
        }
        return (String)data;
    }

    private Object onConnect(final String ns, final String event, final Object data)
    {
        Logger.debug(logtag, "Hub client connection now connected!");

        // Send the first async client registration
        try {
            // The registration carries no payload. If sending throws, the failure is only logged,
            // and setHubConnection is then never called for this connect.
            sendEvent(NAMESPACE_ROOT, "register", new IEventCallback() {
                @Override
                public Object call(final String ns, final String event, final Object data) {
                    Logger.debug(logtag, "Hub responded to our client registration! " + data);
                    // The outer instance must be named explicitly because this code runs inside
                    // the anonymous callback class.
                    ClientConnectionBase.this.client.setHubConnection(ClientConnectionBase.this);
                    return null;
                }
            });
        }
        catch(IOException e) {
            Logger.error(logtag, "Failed to send client registration! " + e);
        }
        return null;
    }
    private Object onConnectFailed(final String ns, final String event, final Object data)
    {
        Logger.error(logtag, "Hub client connection failed!");
        return null;
    }
    private Object onReconnect(final String ns, final String event, final Object data)
    {
        Logger.warning(logtag, "Hub client connection reconnecting!");
        return null;
    }
    private Object onError(final String ns, final String event, final Object data)
    {
        Logger.error(logtag, "Hub client connection encountered error!");
        return null;
    }
    private Object onStart(final String ns, final String event, final Object data)
    {
        // A non-Map payload throws here and aborts the start before the client is told anything.
        final var dataMap = extractDataMap(data, event);
        RecordingParameters params = new RecordingParameters(dataMap);
        this.client.startRecording(params);
        return null;
    }
    private Object onStop(final String ns, final String event, final Object data)
    {
        // The payload is ignored, and ClientBase.stopRecording logs and ignores a stop that
        // arrives while not recording.
        this.client.stopRecording();
        return null;
    }
    private Object onRtkStatus(final String ns, final String event, final Object data)
    {
        final Map<String, Object> dataMap = extractDataMap(data, event);
        final GpsRtkStatusIndication status = new GpsRtkStatusIndication(dataMap);
        this.client.pushRTKStatus(status);
        return null;
    }
    private Object onTelemetry(final String ns, final String event, final Object data)
    {
        // The payload must be a Map; the conversion is left to Telemetry.fromMap.
        Telemetry telem = Telemetry.fromMap(extractDataMap(data, event));
        this.client.pushTelemetry(telem);
        return null;
    }

    @Override
    public void startRecording(RecordingParameters params) throws IOException
    {
        Objects.requireNonNull(params);
        // A HashMap is declared because it satisfies the Map and Serializable bound of the map
        // overload of sendEvent.
        final HashMap<String, Object> sparam_map = new HashMap<>();
        Encoder.encodeRecordingStartParameters(params, sparam_map);

        // The explicit null callback with four arguments selects the map overload, so no
        // acknowledgement is awaited.
        sendEvent(NAMESPACE_ROOT, "start", sparam_map, null);
    }

    @Override
    public void stopRecording() throws IOException
    {
        // Three arguments select the overload without data; the null here is the callback.
        sendEvent(NAMESPACE_ROOT, "stop", null);
    }

    @Override
    public void startPreview(PreviewRequestParameters params) throws IOException
    {
        Objects.requireNonNull(params);
        final HashMap<String, Object> preq_params;
        preq_params = new HashMap<>();
        Encoder.encodePreviewStartParameters(params, preq_params);

        sendEvent(NAMESPACE_ROOT, "start_preview", preq_params, null);
    }

    @Override
    public void stopPreview() throws IOException
    {
        sendEvent(NAMESPACE_ROOT, "stop_preview", null);
    }

    /**
     * Receives the namespace and event it answers, together with the hub's reply as decoded by the
     * transport.
     */
    public static interface IEventCallback {
        Object call(final String ns, final String event, final Object data);
    }
    /**
     * Transport contract for a single string payload; a null callback means fire-and-forget.
     */
    protected abstract void sendEvent(final String ns, final String event,
                                   final String data,
                                   final IEventCallback callback)
        throws IOException;

    /**
     * Transport contract for a map payload; the intersection bound lets callers pass HashMap
     * directly.
     */
    protected abstract <T extends Map<String, Object> & Serializable> void sendEvent(final String ns, final String event,
                                                                     T data,
                                                                     final IEventCallback callback)
        throws IOException;

    /**
     * Transport contract for an event without payload.
     */
    protected abstract void sendEvent(final String ns, final String event,
                                   final IEventCallback callback)
        throws IOException;

    public IClient getClient() { return this.client; }
}
