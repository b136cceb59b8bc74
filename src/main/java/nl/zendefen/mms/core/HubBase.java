/*
 * Connects an MMS worker to a hub over an event transport that subclasses supply through the
 * abstract four-argument sendEvent methods. The constructor fills a two-level dispatch table
 * (namespace, then event name, then handler) according to the worker's PTZ nodes and protocol
 * capabilities, and subclasses route every received event through handleIncomingEvent. Outgoing
 * calls encode worker data into HashMaps or strings and send them as events. The class also
 * proxies HTTP in both directions, keeping at most one outgoing request in a slot guarded by
 * lock_http_curr_req. It forwards the worker's own Logger output to the hub in batches from a
 * daemon thread, which the registration acknowledgment can switch on.
 */
package nl.zendefen.mms.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.collections.Utils;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.content.SimpleContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.core.utils.Binary;
import nl.zendefen.core.utils.ValueBox;
import nl.zendefen.mms.core.hubextensions.IHubHTTPProxyExtension;
import nl.zendefen.mms.core.hubextensions.IHubRTKProxyExtension;
import nl.zendefen.mms.core.logforward.LogForwardBuffer;
import nl.zendefen.mms.core.protocol.Encoder;
import nl.zendefen.mms.core.protocol.datastructures.ActionInvocationParameters;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveAbsoluteParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveContinuousParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveRelativeParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveStopParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.StatusMessage;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.core.protocol.enums.rtk_proxy.RTKProxyConfigurationResponseStatus;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyProvider;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZNode;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyProviderExtension;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyUserExtension;

/**
 * Subclasses implement the transport by providing the two four-argument sendEvent methods, and
 * they must pass each received event to handleIncomingEvent. The class serves as its own HTTP and
 * RTK hub extension.
 */
public abstract class HubBase implements IHub, IHubRTKProxyExtension, IHubHTTPProxyExtension {

    private static final String logtag = "HubBase";

    protected static final String NAMESPACE_DEFAULT = "/";
    protected static final String NAMESPACE_PTZ = "/ptz";
    /**
     * Only the default namespace always gets a dispatch map; the PTZ namespace gets one only when
     * the worker has at least one PTZ node.
     */
    protected static final String[] NAMESPACE_NAMES = new String[] { NAMESPACE_DEFAULT, NAMESPACE_PTZ };

    /**
     * The outer key is the namespace and the inner key is the event name. The register methods
     * share the default namespace's inner map through computeIfAbsent, so a later put with an
     * existing event name would replace the earlier handler. In the code shown, the table is
     * filled only during construction.
     */
    protected Map<String, Map<String, EventCallback> > dispatch_table = new HashMap<>();

    // Represents class instance of current (outstanding) HTTP request.
    // We currently only allow one to be outstanding at one time!
    private OutstandingHTTPRequest http_curr_req = null;

    // To block while we are waiting for HTTP responses or to ensure no more
    // than 1 request is outstanding at any time
    private final Object lock_http_curr_req = new Object();

    // ------------------------------------------------------------------
    // Remote log forwarding - buffers the worker's own Logger output and
    // sends it to the hub as ordinary socket events.
    // ------------------------------------------------------------------

    /** Event the buffered log lines are pushed on. */
    public static final String LOG_FORWARD_EVENT = "worker_log";

    /**
     * Holds the buffered log lines along with the forwarding state, batches and acknowledgments.
     * It is built in the constructor from the MMS_LOG_FORWARDING settings.
     */
    private final LogForwardBuffer logForward;
    /**
     * Stays null when the buffer starts in the Off state, because startLogForwarding returns
     * before creating a listener. It is volatile because stopLogForwarding may run on a different
     * thread from the one that set it.
     */
    private volatile Logger.LogListener logForwardListener;
    /**
     * Only stored here; stopping works through logForwardStop and logForwardWake, not through this
     * reference.
     */
    private Thread logForwardThread;
    /** Random per-process session id sent along with every log batch. */
    private final String logForwardSession = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    // ------------------------------------------------------------------
    // Constructor and initializer
    // ------------------------------------------------------------------

    private static String setting(String name) {
        // A system property takes priority over the environment variable. An empty property falls
        // through to the environment, and the result is null when neither is set.
        String v = System.getProperty(name);
        if (v == null || v.isEmpty()) v = System.getenv(name);
        return v;
    }

    /** Name of the machine this worker runs on.  Accepts the Windows and *nix
     *  environment variables and falls back to the local host name. */
    private static String hostName() {
        // Checks COMPUTERNAME first, then HOSTNAME, and only then asks InetAddress, treating an
        // empty variable the same as a missing one.
        String host = System.getenv("COMPUTERNAME");   // Windows
        if (host == null || host.isEmpty()) host = System.getenv("HOSTNAME");
        if (host == null || host.isEmpty()) {
            // Assigned before the lookup so that a throwing getLocalHost still leaves a usable
            // value.
            host = "unknown";
            try { host = InetAddress.getLocalHost().getHostName(); }
            catch (Exception ig) {}
        }
        return host;
    }

    /**
     * Builds a new formatter on every call because SimpleDateFormat is not thread-safe, and both
     * the streaming thread and the callbacks format times. The output is UTC with millisecond
     * precision and a literal Z suffix, and Locale.ROOT keeps the digits fixed.
     */
    private static String isoTime(long epochMillis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMillis));
    }

    private void startLogForwarding() {
        // When the buffer is Off, no thread is started and no Logger listener is added, so
        // forwarding costs nothing.
        if (logForward.getState() == LogForwardBuffer.State.Off) return;
        // Copied into a final local so the listener lambda can capture it.
        final LogForwardBuffer buf = logForward;
        // Dedicated background thread that sends the buffered lines to the hub.
        // It wakes up at least once per second, or earlier when notified.
        final Thread streamer = new Thread(() -> {
            // Each round waits up to one second on logForwardWake, then sends at most five batches
            // and stops early once sendLogBatch returns false. With 12 batches ready, for example,
            // the first round sends 5 and the rest go out in later rounds. A notify that arrives
            // during draining is missed, but the one-second timeout limits the delay. An interrupt
            // ends the thread.
            while (!logForwardStop) {
                synchronized (logForwardWake) {
                    try { logForwardWake.wait(1000); }
                    catch (InterruptedException e) { return; }
                }
                // Drain at most 5 batches per wake-up
                for (int drained = 0; drained < 5
                        && !logForwardStop && sendLogBatch(); drained++) {}
            }
        }, "HubLogForward-" + worker.getId());
        // Set as a daemon so this thread never keeps the JVM alive on its own.
        streamer.setDaemon(true);
        streamer.start();
        logForwardThread = streamer;
        // Runs on whichever thread writes a log line. Lines from the streamer thread are dropped,
        // and exception text is appended after a newline. For example, msg null with exceptionStr
        // "E" becomes "\nE".
        logForwardListener = (level, task, msg, exceptionStr) -> {
            // Log lines emitted by the streamer thread itself must not feed back
            // into the buffer, otherwise send errors would multiply themselves.
            if (Thread.currentThread() == streamer) return;
            String line = msg;
            if (exceptionStr != null && !exceptionStr.isEmpty()) {
                line = ((msg != null) ? msg : "") + "\n" + exceptionStr;
            }
            // The wall-clock timestamp is taken at logging time, so each line keeps the time it
            // was written even when it is sent much later.
            buf.push(level.value, System.currentTimeMillis(), task, line);
        };
        // Added only after the thread has started, so no line is buffered before something exists
        // to drain it.
        Logger.addListener(logForwardListener);
    }

    /** Stops remote log forwarding (detach the listener, wake the streaming
     *  thread so it exits, close the buffer). */
    protected void stopLogForwarding() {
        // The listener is removed first so no new lines arrive. Then the stop flag is set, and the
        // wake-up lets the streamer see that flag without waiting out its one-second timeout. The
        // buffer is closed last.
        Logger.removeListener(logForwardListener);
        logForwardStop = true;
        synchronized (logForwardWake) { logForwardWake.notifyAll(); }
        logForward.close();
    }

    /** Applies the log forwarding settings from the hub's registration answer
     *  and wakes the streaming thread when forwarding became active. */
    private void logForwardOnRegistered(Object response) {
        // All three values are passed to onRegistered even when the answer has no "log_forwarding"
        // map; in that case they are false, false and null.
        boolean hasEvent = false;
        boolean remote = false;
        String minLevel = null;
        Object lf = (response instanceof Map) ? ((Map<?, ?>) response).get("log_forwarding") : null;
        if (lf instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) lf;
            Object ev = m.get("event");
            hasEvent = ev instanceof String && !((String) ev).isEmpty();
            // Only a real Boolean true counts. A string "true" or a missing key gives false.
            remote = Boolean.TRUE.equals(m.get("remote"));
            Object lvl = m.get("min_level");
            if (lvl instanceof String) {
                minLevel = (String) lvl;
            }
        }
        // The wake-up is done only when onRegistered reports true, so the first batch goes out
        // immediately instead of after up to one second.
        if (logForward.onRegistered(hasEvent, remote, minLevel)) {
            Logger.info(logtag, "Forwarding this worker's log lines to the hub (worker on another machine than the hub)");
            synchronized (logForwardWake) { logForwardWake.notifyAll(); }
        }
    }

    /** Takes the next batch of buffered log lines (if any) and sends it to the hub.
     *  The batch is acknowledged once the hub answers the event.
     *  @return true when a batch was sent
     */
    private boolean sendLogBatch() {
        // Returning false here ends the current drain round and leaves the lines in the buffer for
        // a later attempt.
        if (!getIsConnected()) {
            return false;   // no event can go out while down
        }
        // The buffer gets a monotonic millisecond count derived from nanoTime, which wall-clock
        // changes do not affect. This differs from the sent_at and ts fields, which use wall-clock
        // time.
        LogForwardBuffer.Batch b = logForward.take(System.nanoTime() / 1_000_000L);
        if (b == null) return false;    // nothing to send
        try {
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("id", this.worker.getId());
            // Resolved only once, by the first batch, and then reused; after that, sending never
            // needs another environment or DNS lookup.
            if (logForwardHost == null) {
                logForwardHost = hostName(); // lazily: only once there is something to forward
            }
            payload.put("host", logForwardHost);
            payload.put("session", logForwardSession);
            // The batch carries the sequence number of its first line and a dropped count from the
            // buffer, so the receiver can see gaps.
            payload.put("seq", b.firstSeq);
            payload.put("sent_at", isoTime(System.currentTimeMillis()));
            payload.put("dropped", b.dropped);
            List<Map<String, Object>> lines = new ArrayList<>();
            for (LogForwardBuffer.Line ln : b.lines) {
                Map<String, Object> row = new HashMap<>();
                row.put("ts", isoTime(ln.tsMillis));
                row.put("level", ln.level);
                row.put("text", ln.text);
                // The src key is left out entirely when the line has no source, rather than sent
                // as an empty string.
                if (!ln.src.isEmpty()) {
                    row.put("src", ln.src);
                }
                lines.add(row);
            }
            payload.put("lines", lines);
            // Copied to a local so the acknowledgment lambda does not hold on to the whole batch.
            long batchId = b.id;
            // Sent on the default namespace with an acknowledgment callback. The batch is acked
            // only when the hub answers, and the stop flag passed with the ack is true only when
            // the answer is a map whose "stop" is Boolean true.
            sendEvent(NAMESPACE_DEFAULT, LOG_FORWARD_EVENT, payload, (resp) -> {
                // The hub may ask us to stop forwarding in its answer
                logForward.ack(batchId, resp instanceof Map
                    && Boolean.TRUE.equals(((Map<?, ?>) resp).get("stop")));
                return null;
            });
            // True means the batch was handed to the transport. Acknowledgment arrives later
            // through the callback.
            return true;
        } catch (Exception e) {
            // Any exception while building or sending the payload marks this batch as failed by
            // its id, and returning false ends the drain round.
            logForward.failed(b.id);
            return false;
        }
    }

    /** Callback invoked for an incoming event or for the acknowledgment of an outgoing event. */
    public interface EventCallback {
        /**
         * For incoming events, the return value becomes the result of handleIncomingEvent. For
         * acknowledgment callbacks, the argument is the hub's answer.
         */
        public Object callback(Object arg);
    }

    /** Sends an event over the concrete transport, with an optional acknowledgment callback. */
    protected abstract void sendEvent(String namespace, String event, String data, EventCallback callback) throws IOException;
    /**
     * The payload type must be both a Map and Serializable, which HashMap satisfies. This is why
     * the class converts payloads to HashMap before sending.
     */
    protected abstract <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String event, T data, EventCallback callback) throws IOException;


    /**
     * Representation of a single (outstanding) HTTP request over the MMS system
     * Currently only allows a maximum of one to exist per Client at one time
     */
    private class OutstandingHTTPRequest {

        private static final String logtag = "OutstandingHTTPRequest";

        public final HttpProxyRequestParameters request;
        /**
         * Written at most once, always under the lock. A second, different response is rejected in
         * notifyResponse.
         */
        private HttpProxyResponseParameters response;
        private final Object lock = new Object();

        /**
         * The TTL counts from construction, and that happens in postHttpReqInternal after any wait
         * for the previous request. Time spent queued therefore does not use up this TTL.
         */
        public final long ttl_millis;
        public final long start_time_millis;
        /**
         * Once set it stays true. It is set only in updateInternal, and only while no response has
         * arrived.
         */
        private boolean expired = false;

        // Optional callback for async responses
        private HTTPResponseCallback callback;

        public OutstandingHTTPRequest(HttpProxyRequestParameters request, long ttl_millis) {
            this.request = Objects.requireNonNull(request);
            this.ttl_millis = ttl_millis;
            this.start_time_millis = System.currentTimeMillis();
        }

        /**
         * The callback is null for synchronous requests; in that case only awaitResponse receives
         * the result.
         */
        public OutstandingHTTPRequest(HttpProxyRequestParameters request, long ttl_millis, HTTPResponseCallback callback) {
            this(request, ttl_millis);
            this.callback = callback;
        }

        /**
         * With a TTL of 2000 started at time t, this returns false at t+1999 and true at t+2000.
         * With a TTL of 0 or below it returns false unless expired was already set.
         */
        public boolean hasExpired()
        {
            if (this.expired) return true;
            // When TTL is zero or below, we will always wait indefinitely for a response
            if (this.ttl_millis <= 0) return false;
            long delta_ms = System.currentTimeMillis() - this.start_time_millis;
            return delta_ms >= this.ttl_millis;
        }

        /**
         * Done under the lock so that it sees a response written by the thread that called
         * notifyResponse.
         */
        public boolean hasCompleted()
        {
            synchronized (this.lock) {
                return this.response != null;
            }
        }

        /**
         * Blocks the current thread until a response is received from the MMS system
         * for the current request
         *
         * @return The HTTP response
         */
        public HttpProxyResponseParameters awaitResponse(long timeout) throws InterruptedException {
            // Performs a single timed wait and then returns whatever response is present, which is
            // null when nothing arrived. A timeout of 0 waits until notifyResponse or
            // updateInternal calls notifyAll. The result is also null right away if the request
            // has already expired.
            synchronized (this.lock) {
                // Fast path
                if (this.response != null) return this.response;
                // This point is reached only when response is null, so an expired request yields
                // null here.
                if (hasExpired()) return this.response;
                // Passive wait for response to come
                long t_before = System.currentTimeMillis();
                // wait releases this.lock, which lets notifyResponse acquire it and set the
                // response.
                this.lock.wait(timeout);
                long t_after = System.currentTimeMillis();
                if (this.response == null) {
                    Logger.debug(OutstandingHTTPRequest.logtag, "Returning null from awaitResponse as no HTTP response has been received from the MMS system within the given amount of time!");
                }
                Logger.debug(OutstandingHTTPRequest.logtag, "Returning HTTP response received over MMS after having waited " + (t_after - t_before) + " milliseconds for our response lock");
                return this.response;
            }
        }

        /**
         * Notifies ourselves that the hub set a response for our HTTP request
         */
        public void notifyResponse(HttpProxyResponseParameters response) {
            // A null response is rejected before any locking, so response can only go from null to
            // a real value.
            if (response == null) {
                throw new IllegalArgumentException("Cannot be notified of null response!");
            }
            synchronized (this.lock) {
                // Repeating a notification with the same object has no effect, so waiters are not
                // woken and the callback does not run twice.
                if (response == this.response) return;   // don't set the same response twice
                // We throw an exception here in order to catch potential bugs
                // We shouldn't get notified of another response than ourself
                if (this.response != null) {
                    // onHttpResponse catches this exception and logs it, and still clears the
                    // slot.
                    throw new IllegalArgumentException("Got notified of different response while we already have one!");
                }
                // The response is set before notifyAll so that woken waiters find it. The callback
                // then runs on the notifying thread while this.lock is held, and when called from
                // onHttpResponse lock_http_curr_req is held as well.
                this.response = response;
                // Yield to other threads
                this.lock.notifyAll();
                // Invoke callback if set
                if (this.callback != null) {
                    this.callback.onResponse(response);
                }
            }
        }

        /**
         * Updates internal state of this OutstandingHTTPRequest instance.
         * Should be called after time passes if lock.wait() returns.
         */
        private void updateInternal()
        {
            // The caller must hold this.lock. Because the expired flag is sticky, onExpired fires
            // at most once.
            if (this.expired) return;
            // Expiry applies only when there is no response, so a request that already has a
            // response can never also be reported as expired.
            if (this.response == null && hasExpired()) {
                this.expired = true;
                this.lock.notifyAll();
                if (this.callback != null) {
                    this.callback.onExpired();
                }
            }
        }

        /**
         * Expiry is detected only when update is called. In this class that happens from
         * onHttpResponse and from the wait loop in postHttpReqInternal.
         */
        public void update() {
            synchronized (this.lock) {
                updateInternal();
            }
        }
    }

    // Utility method(s)

    private static void normalizePTZSpeed(PTZSpeed speed)
    {
        // Clip component(s) to be in range [-1, 1]
        if (speed.hasX()) {
            // Clamps X to the range from -1 to 1 and calls the setter only when the value changed.
            // For example, 1.7 becomes 1.0 with a warning, while -0.4 stays as it is. NaN fails
            // both comparisons but is not equal to itself, so it is logged and written back
            // unchanged.
            double big_x = speed.getX();
            double clipped_x = big_x;
            if (clipped_x < -1.0) clipped_x = -1.0;
            else if (clipped_x > 1.0) clipped_x = 1.0;
            if (big_x != clipped_x) {
                Logger.warning(logtag, "Clipped incoming PTZ Speed X component from " + big_x + " to: " + clipped_x);
                speed.setX(clipped_x);
            }
        }

        // Applies the same clamp to Y; a component that is not set is left untouched.
        if (speed.hasY()) {
            double big_y = speed.getY();
            double clipped_y = big_y;
            if (clipped_y < -1.0) clipped_y = -1.0;
            else if (clipped_y > 1.0) clipped_y = 1.0;
            if (big_y != clipped_y) {
                Logger.warning(logtag, "Clipped incoming PTZ Speed Y component from " + big_y + " to: " + clipped_y);
                speed.setY(clipped_y);
            }
        }

        // Zoom speed uses the same range as the pan and tilt components.
        if (speed.hasZoom()) {
            double big_z = speed.getZoom();
            double clipped_z = big_z;
            if (clipped_z < -1.0) clipped_z = -1.0;
            else if (clipped_z > 1.0) clipped_z = 1.0;
            if (big_z != clipped_z) {
                Logger.warning(logtag, "Clipped incoming PTZ Zoom component from " + big_z + " to: " + clipped_z);
                speed.setZoom(clipped_z);
            }
        }
    }

    /**
     * Wraps X and Y into the range from 0 up to but not including 360. Any zoom value is passed
     * through unchanged.
     */
    private static void normalizePTZAbsolutePosition(PTZPosition pos)
    {
        // Normalize component(s) to be in range [0, 360>
        if (pos.hasX()) {
            // Examples: -30 gives 360 minus 30, so 330. 725 modulo 360 gives 5. 360 gives 0.
            double x = pos.getX();
            if (x < 0.0) {
                double temp = -x;
                // For -360 this yields 360, which the modulo on the next step folds back to 0.
                x = 360.0 - (temp % 360.0);
            }
            x = x % 360.0;

            pos.setX(x);
        }
        if (pos.hasY()) {
            // Y uses the same wrapping as X; for example, -90 becomes 270.
            double y = pos.getY();
            if (y < 0.0) {
                double temp = -y;
                y = 360.0 - (temp % 360.0);
            }
            y = y % 360.0;

            pos.setY(y);
        }
    }

    //---------------------------------------------------------------------------------------------------------


    private IWorker worker;

    /**
     * Registration runs before log forwarding starts. All field initializers, including
     * logForwardWake and logForwardStop declared further down, have already run before this
     * constructor body, so the streamer thread finds them initialized.
     */
    public HubBase(IWorker worker_in)
    {
        // Assigned first because the dispatcher setup and the streamer thread's name both read the
        // worker.
        this.worker = Objects.requireNonNull(worker_in);

        // Log forwarding mode and level can be set through a system property or environment variable
        String mode = setting("MMS_LOG_FORWARDING");
        String level = setting("MMS_LOG_FORWARDING_LEVEL");
        // The level argument is -1 when MMS_LOG_FORWARDING_LEVEL is missing or empty; otherwise it
        // is parsed by levelFromName.
        this.logForward = new LogForwardBuffer(LogForwardBuffer.modeFromName(mode),
                level != null && !level.isEmpty() ? LogForwardBuffer.levelFromName(level, 3) : -1);

        // Start off by registering dispatchers to appropriate namespace(s) and events
        this.registerNormalDispatchers();

        // Optional
        PTZController ptz = worker_in.getPTZController();
        // Without a controller or without nodes, the /ptz namespace gets no dispatch map, and
        // handleIncomingEvent logs and drops every PTZ event.
        if (ptz != null && ptz.getNodes().getSize() > 0)
            this.registerPTZDispatchers();

        // Register appropriate event dispatchers based on worker capabilities
        final Set<MMSCapability> caps = worker_in.getProtocolCapabilities();
        // Each capability adds its events to the shared default-namespace map; capabilities that
        // are absent leave those events unsupported.
        if (caps.contains(MMSCapability.RTKRecipient)) {
            this.registerRTKRecipientDispatchers();
        }
        if (caps.contains(MMSCapability.RTKPassthrough)) {
            this.registerRTKPassthroughDispatchers();
        }
        if (caps.contains(MMSCapability.HTTPProxy)) {
            this.registerHttpProxyDispatchers();
        }

        this.startLogForwarding();
    }

    private void registerNormalDispatchers()
    {
        // The same default-namespace map is also extended by the RTK and HTTP proxy registrations.
        Map<String, EventCallback> namespacemap = this.dispatch_table.computeIfAbsent(NAMESPACE_DEFAULT, (ign1) -> new HashMap<>());

        // Register base callbacks
        namespacemap.put("connect", this::onConnect);
        namespacemap.put("connect_error", this::onConnectFailed);
        namespacemap.put("disconnect", this::onDisconnect);
        namespacemap.put("error", this::onError);
        namespacemap.put("action", this::onAction);
        namespacemap.put("hub_push_nmea_data", this::onNMEA);
        namespacemap.put("worker_receive_setting", this::onReceiveSetting);
        namespacemap.put("update_configuration", this::onUpdateConfiguration);
        namespacemap.put("light_sensor", this::onLightSensor);
        namespacemap.put("start_preview", this::onPreviewStart);
        namespacemap.put("stop_preview", this::onPreviewStop);
        // In the default namespace, "start" and "stop" control recording. The /ptz namespace has
        // its own "stop" for camera movement.
        namespacemap.put("start", this::onRecordingStart);
        namespacemap.put("stop", this::onRecordingStop);
        namespacemap.put("shutdown", this::onRequestShutdown);
        namespacemap.put("broadcast_workers", this::onWorkerBroadcast);
        // Registered regardless of the HTTPProxy capability, because it delivers answers to this
        // worker's own outgoing requests.
        namespacemap.put("http_response", this::onHttpResponse);
    }

    private void registerPTZDispatchers()
    {
        // Filled only when the worker's PTZ controller has at least one node.
        Map<String, EventCallback> namespacemap = this.dispatch_table.computeIfAbsent(NAMESPACE_PTZ, (ign1) -> new HashMap<>());

        // PTZ stuff
        namespacemap.put("move_absolute", this::onPTZMoveAbsolute);
        namespacemap.put("move_relative", this::onPTZMoveRelative);
        namespacemap.put("move_continuous", this::onPTZMoveContinuous);
        // Sharing the name "stop" with recording does not clash, because the namespaces keep
        // separate maps.
        namespacemap.put("stop", this::onPTZMoveStop);
        namespacemap.put("get_status", this::onPTZGetStatus);
        namespacemap.put("preset_goto", this::onPTZPresetGoto);
        namespacemap.put("preset_set", this::onPTZPresetSet);
        namespacemap.put("preset_remove", this::onPTZPresetRemove);
    }

    private void registerRTKRecipientDispatchers()
    {
        // We add RTK stuff to the same namespace as the normal functionality
        Map<String, EventCallback> namespacemap = this.dispatch_table.computeIfAbsent(NAMESPACE_DEFAULT, (ign1) -> new HashMap<>());

        // Register callbacks for incoming RTK messages to worker that acts as recipient
        // Note: We advertise generic capability to subscribing to corrections and then filter more details by
        // passing off processing logic to client extensions. Incoming RTK messages for which the client extension
        // does not exist will be rejected automatically
        namespacemap.put("rtk_configure_resp", this::onRTKConfigResponse);
        // Which RTK messages are actually accepted is decided later by the worker's user
        // extension; the handlers reject these messages when that extension is null.
        namespacemap.put("rtk_send_correction_data", this::onRTKCorrectionData);
        namespacemap.put("rtk_status_update", this::onRTKStatusUpdate);
    }

    private void registerRTKPassthroughDispatchers()
    {
        // We add RTK stuff to the same namespace as the normal functionality
        Map<String, EventCallback> namespacemap = this.dispatch_table.computeIfAbsent(NAMESPACE_DEFAULT, (ign1) -> new HashMap<>());

        // Register callbacks for incoming RTK messages to worker that acts as passthrough for other workers
        // Note: See registerRTKRecipientDispatchers
        namespacemap.put("rtk_configure_req", this::onRTKConfigRequest);
        // These handlers depend on getRTKProxyProviderExtension returning a non-null value.
        namespacemap.put("rtk_send_gps_data", this::onRTKGPSData);
    }

    private void registerHttpProxyDispatchers()
    {
        Map<String, EventCallback> namespacemap = this.dispatch_table.computeIfAbsent(NAMESPACE_DEFAULT, (ign1) -> new HashMap<>());

        // We support one other worker issuing HTTP request(s) over our HTTP proxy extension
        namespacemap.put("http_request", this::onRequestHttp);
    }

    // Safe event (de-)serialization

    /**
     * Method that must be called by derived classes when they
     * receive a generic incoming event
     *
     * @return Optional return value(s) depending on event type
     */
    protected Object handleIncomingEvent(String namespace, String event_name, Object arg)
    {
        // A null namespace or event name throws NullPointerException. An unknown namespace or
        // event is logged and yields null. Otherwise the handler runs on the caller's thread and
        // its return value is passed back.
        Objects.requireNonNull(namespace);
        Objects.requireNonNull(event_name);
        Map<String, EventCallback> namespaceeventdispatchmap = this.dispatch_table.get(namespace);
        if (namespaceeventdispatchmap == null) {
            Logger.error(HubBase.logtag, "Got MMS event namespace " + namespace + " for which we don't have a dispatch table!");
            return null;
        }
        EventCallback handler = namespaceeventdispatchmap.get(event_name);
        if (handler == null) {
            Logger.error(HubBase.logtag, "Got MMS event " + event_name + " which we don't support (dispatch table misses entry)!");
            return null;
        }
        return handler.callback(arg);
    }

    //---------------------------------------------------------------------------------------------------------

    /**
     * Sends registration request over MMS system and initializes derived class in
     * order to start processing events after our worker got accepted
     */
    @Override
    public void sendRegistration() throws IOException
    {
        HashMap<String, Object> obj = new HashMap<>();
        // The worker is encoded into a fresh HashMap, so the payload satisfies the Serializable
        // bound.
        Encoder.encodeWorker(this.worker, obj);
        // The setHub() and onRegistered() calls are done from the registration ack
        this.sendEvent(NAMESPACE_DEFAULT, "register", obj, new EventCallback() {
            @Override
            public Object callback(Object arg) {
                // Runs when the hub acknowledges registration. The worker is given this hub and
                // notified before the log-forwarding step. A failure in the log-forwarding step is
                // only logged at debug level, and the worker setup before it has already run.
                Logger.debug(HubBase.logtag, "Hub accepted worker registration!");

                // We can now set the hub since will be able to send events out
                worker.setHub(HubBase.this);
                worker.onRegistered();

                // The hub's answer carries the log forwarding settings
                try {
                    logForwardOnRegistered(arg);
                } catch (Exception e) {
                    Logger.debug(HubBase.logtag, "Log forwarding not started: " + e);
                }
                return null;
            }
        });
    }


    @Override
    public void sendRTKStatusUpdate(GpsRtkStatusIndication status) throws IOException
    {
        Objects.requireNonNull(status);
        // The backing store is converted to a HashMap through Utils so it satisfies the
        // map-and-Serializable bound.
        HashMap<String, Object> obj = Utils.hashMapFromMap(status.getBackingDataStore());
        this.sendEvent(NAMESPACE_DEFAULT, "rtk_status", obj);
    }

    @Override
    public void sendConfigurationUpdateResponse(ConfigurationUpdateResponse response) throws IOException
    {
        Objects.requireNonNull(response);
        // Sent without acknowledgment; onUpdateConfiguration uses this after the worker has filled
        // in the response.
        HashMap<String, Object> obj = Utils.hashMapFromMap(response.getBackingDataStore());
        this.sendEvent(NAMESPACE_DEFAULT, "update_configuration_response", obj);
    }

    @Override
    public String sendUserEvent(IWorkerEvent evt) throws Exception
    {
        // For awaitable event types, this blocks for up to the event's timeout and returns the
        // hub's answer cast to String, so a non-string answer throws ClassCastException. Other
        // event types return null as soon as the send call returns.
        Objects.requireNonNull(evt);
        HashMap<String, Object> obj = new HashMap<>();
        Encoder.encodeEvent(evt, this.worker.getId(), obj);
        // Both the box and the callback are null for event types that are not awaitable, so no
        // acknowledgment is requested.
        ValueBox<Object> response = evt.getType().isAwaitable() ? new ValueBox<Object>() : null;
        EventCallback callback = evt.getType().isAwaitable() ? new EventCallback() {
            public Object callback(Object arg) {
                Logger.debug(HubBase.logtag, "Got user event callback for prompt \"" + evt.getTitle() + "\"");
                response.setValue(arg);
                return null;
            }
        } : null;
        this.sendEvent(NAMESPACE_DEFAULT, "worker_event", obj, callback);
        if (evt.getType().isAwaitable()) {
            // The acknowledgment callback runs on the transport's thread and fills the box that
            // this thread is waiting on.
            return (String) response.waitForObject(evt.getResponseTimeoutMillis());
        }
        return null;
    }

    @Override
    public void startRecording() throws IOException
    {
        // The cast selects the String overload. A bare null would match both three-argument
        // sendEvent overloads and would not compile.
        this.sendEvent(NAMESPACE_DEFAULT, "start", (String) null);   // TODO: provide data
    }

    @Override
    public void stopRecording() throws IOException
    {
        // Uses the same String-typed null payload as startRecording; onRecordingStart also calls
        // this after a failed start.
        this.sendEvent(NAMESPACE_DEFAULT, "stop", (String) null);
    }

    @Override
    public void sendTelemetry(Telemetry telemetry) throws IOException
    {
        Objects.requireNonNull(telemetry);
        HashMap<String, Object> obj = new HashMap<>();
        // Encoder fills the map from the Telemetry object, which keeps the payload Serializable.
        Encoder.encodeTelemetry(telemetry, obj);
        this.sendEvent(NAMESPACE_DEFAULT, "worker_push_telemetry", obj);
    }

    @Override
    public void sendPreview(Map<String, Object> preview_data) throws IOException
    {
        Objects.requireNonNull(preview_data);
        // The preview map is converted to a HashMap because the sendEvent bound requires both Map
        // and Serializable.
        sendEvent(NAMESPACE_DEFAULT, "worker_push_preview", Utils.hashMapFromMap(preview_data));
    }

    @Override
    public void sendPreview(ByteBuffer bb, int length) throws IOException
    {
        Objects.requireNonNull(bb);
        // To move the binary data over the wire, we wrap it in a map
        HashMap<String, Object> container = new HashMap<>();
        // Only the first length bytes are taken from the buffer and sent under the "buffer" key.
        container.put("buffer", Binary.byteBuffToArray(bb, length));
        this.sendEvent(NAMESPACE_DEFAULT, "worker_push_preview", container);
    }

    @Override
    public void sendSMDPreview(SMDMessage preview) throws IOException
    {
        Objects.requireNonNull(preview);   // ensure no null is present
        // Sent as a plain string payload, so it uses the String overload of sendEvent.
        this.sendEvent(NAMESPACE_DEFAULT, "smd", preview.toString(false));
    }

    @Override
    public void sendTriggerDataPulse(String data) throws IOException
    {
        Objects.requireNonNull(data);
        HashMap<String, Object> map = new HashMap<>();
        // The pulse text is wrapped under the "data" key, since only maps and strings can be sent.
        map.put("data", data);
        this.sendEvent(NAMESPACE_DEFAULT, "triggerbox_data_pulse", map);
    }

    @Override
    public void unregister(int failure_code, String failure_msg) throws IOException
    {
        HashMap<String, Object> map = new HashMap<>();
        // The code is sent as a decimal string, so 3 becomes "3". The message is included only
        // when it is non-empty.
        map.put("code", Integer.toString(failure_code));
        if (failure_msg != null && !failure_msg.isEmpty()) {
            map.put("message", failure_msg);
        }
        this.sendEvent(NAMESPACE_DEFAULT, "unregister", map);
    }

    @Override
    public void sendRTKProxyConfigurationRequest(ConfigurationRequestParameters request) throws IOException
    {
        Objects.requireNonNull(request);
        // This event name matches the one registered for onRTKConfigRequest on workers with the
        // RTKPassthrough capability.
        this.sendEvent(NAMESPACE_DEFAULT, "rtk_configure_req", Utils.hashMapFromMap(request.getBackingMap()));
    }

    @Override
    public void sendRTKProxyConfigurationResponse(ConfigurationResponseArguments response) throws IOException
    {
        Objects.requireNonNull(response);
        // Matches the event registered for onRTKConfigResponse on workers with the RTKRecipient
        // capability.
        this.sendEvent(NAMESPACE_DEFAULT, "rtk_configure_resp", Utils.hashMapFromMap(response.getBackingMap()));
    }

    @Override
    public void sendRTKProxyStatusUpdate(StatusMessage status) throws IOException
    {
        Objects.requireNonNull(status);
        // Matches the event registered for onRTKStatusUpdate on workers with the RTKRecipient
        // capability.
        this.sendEvent(NAMESPACE_DEFAULT, "rtk_status_update", Utils.hashMapFromMap(status.getBackingMap()));
    }

    @Override
    public void sendRTKProxyGPSData(DataMessage data) throws IOException
    {
        Objects.requireNonNull(data);
        // Matches the event registered for onRTKGPSData on workers with the RTKPassthrough
        // capability.
        this.sendEvent(NAMESPACE_DEFAULT, "rtk_send_gps_data", Utils.hashMapFromMap(data.getBackingMap()));
    }

    @Override
    public void sendRTKProxyCorrectionData(DataMessage data) throws IOException
    {
        Objects.requireNonNull(data);
        // Matches the event registered for onRTKCorrectionData on workers with the RTKRecipient
        // capability.
        this.sendEvent(NAMESPACE_DEFAULT, "rtk_send_correction_data", Utils.hashMapFromMap(data.getBackingMap()));
    }

    //---------------------------------------------------------------------------------------------------------
    // Incoming event handlers
    //---------------------------------------------------------------------------------------------------------

    private Object onConnect(Object ign1) {
        // Runs on every connect and reconnect, so registration is sent again each time. The worker
        // gets this hub as soon as the send returns, before the acknowledgment sets it a second
        // time.
        Logger.info(HubBase.logtag, "Connected (or reconnected) to SocketIO hub. Sending worker registration");
        try {
            this.sendRegistration();
            this.worker.setHub(this);
        } catch (IOException e) {
            // A failed send is only logged; this handler does not retry.
            Logger.error(HubBase.logtag, "Got exception while attempting registration with hub or peer! " + e.toString());
        }
        return null;
    }

    private Object onError(Object arg) {
        Logger.error(HubBase.logtag, "MMS Hub/Peer error: " + arg.toString());
        return null;
    }

    private Object onConnectFailed(Object arg) {
        // Only logs. A null reason is written as "no reason given".
        Logger.error(HubBase.logtag, "SocketIO connection failed: " + (arg != null ? arg.toString() : "no reason given") + ". The Socket.IO client will attempt to reconnect automatically.");
        // No action needed, auto-reconnect will be handled by Socket.IO client
        return null;
    }

    private Object onDisconnect(Object arg) {
        // No log lines can be forwarded while disconnected
        logForward.setConnected(false);
        String reason = arg != null ? arg.toString() : "no reason given";
        // Surface the disconnect reason so it is never silent in the worker log.
        // A server-initiated disconnect ("io server disconnect") is not followed by
        // an automatic reconnect; transport-level drops are left to the Socket.IO
        // client's own reconnection.
        if ("io server disconnect".equals(reason)) {
            Logger.warning(HubBase.logtag, "Disconnected from SocketIO hub (server-initiated): "
                + reason + ". Auto-reconnect is NOT automatic for server-initiated "
                + "disconnects; the WorkerRunner will restart this worker.");
        } else {
            Logger.warning(HubBase.logtag, "Disconnected from SocketIO hub (transport/network): "
                + reason + ". Auto-reconnect will be attempted by the Socket.IO client.");
        }
        return null;
    }

    /**
     * !!! Big design assumption can be derived from current implementation of this method !!!
     * We assume that no one right now matches the outgoing & incoming HTTP request parameters
     * as they are sent and received over the MMS system. All we check is that the worker
     * IDs match (!), thereby indicating that this was a response for us.
     * !!!
     * @param arg HTTP response for the single outstanding HTTP request over the MMS system (should have our worker ID as destination)
     * @return null
     */
    private Object onHttpResponse(Object arg)
    {
        // Non-map payloads are dropped before any request state is touched.
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onHttpResponse data must be a Map<String, Object>!");
            return null;
        }
        Map<String, Object> values = (Map<String, Object>) arg;
        // Process & parse that data
        Logger.debug(HubBase.logtag, "Got HTTP proxy response from MMS system");
        // A HashMap payload is reused as it is, and any other map is copied into a new HashMap for
        // the parameters object.
        HttpProxyResponseParameters response = new HttpProxyResponseParameters(values instanceof HashMap ? (HashMap<String, Object>) values : new HashMap<>(values));
        // Try to find matching HTTP request
        String destid = response.getDestinationWorkerId();
        // A response without a destination id can never be matched, so it is dropped before
        // locking.
        if (destid == null || destid.isEmpty()) {
            // Invalid, ignore
            Logger.error(HubBase.logtag, "Got HTTP response without destination ID. Ignoring response");
            return null;
        }
        // There is no sequence number in the response, so we rely on
        // having only one outstanding HTTP request at any time
        if (!destid.equals(this.worker.getId())) {
            Logger.error(HubBase.logtag, "Got HTTP response with destination ID that does not match our own ID. Ignoring response");
            return null;
        }
        // Extract current HTTP request, if any, from class instance
        synchronized (this.lock_http_curr_req) {
            // Locking lock_http_curr_req also waits for any postHttpReqInternal that is still
            // posting, because that method runs under the same lock.
            OutstandingHTTPRequest currhttpreq = this.http_curr_req;
            if (currhttpreq == null) {
                Logger.error(HubBase.logtag, "Got HTTP response while we have no outstanding HTTP request");
                return null;
            }
            // Update state first so an expired request is detected here
            currhttpreq.update();
            // An expired request is not cleared from the slot here. The slot is cleared by the
            // next postHttpReqInternal.
            if (currhttpreq.hasExpired()) {
                Logger.error(HubBase.logtag, "Got HTTP response while our current HTTP request has expired after a TTL of " + currhttpreq.ttl_millis);
                Logger.debug(HubBase.logtag, "In theory, we could still pass the response on to the request but the creator may have already had a expiry callback so this could cause bad state issues");
                return null;
            }
            // After a delivery attempt the slot is always emptied, even when notifyResponse
            // throws.
            try {
                // Forward to request object (and thereby notify all waiters if required)
                currhttpreq.notifyResponse(response);
            } catch (Exception ex) {
                Logger.error(HubBase.logtag, "Got exception while handling HTTP response received via MMS system! "  + ex);
            } finally {
                // Lift reference to HTTP request and notify any waiters
                this.http_curr_req = null;
                // Wakes any postHttpReqInternal blocked in its wait loop so it can take the slot.
                this.lock_http_curr_req.notifyAll();
            }
        }
        return null;
    }

    private Object onAction(Object arg)
    {
        if (!(arg instanceof Map))
        {
            Logger.error(HubBase.logtag, "onAction data must be a Map<String, Object>!");
            return null;
        }
        Map<String, Object> values = (Map<String, Object>) arg;
        Logger.debug(HubBase.logtag, "Got request to execute a given action!");
        // The entire payload is parsed. The action id comes from getEvent and the target device
        // from getWorkerId.
        ActionInvocationParameters input = new ActionInvocationParameters(values);
        String action_id = input.getEvent();
        if (action_id == null || action_id.isEmpty())
        {
            Logger.error(HubBase.logtag, "Got request to execute action with null or empty ID!");
            return null;
        }
        // Retrieve IAction instance - wherever it may be
        String action_holder_id = input.getWorkerId();    // TriggerBox or device
        IDevice action_holder = this.worker; // On worker per default
        // The worker itself is the target unless a non-empty device id is given, in which case the
        // device is looked up through the worker.
        if (action_holder_id != null && !action_holder_id.isEmpty())
        {
            // A different device than ourselves is the target, look it up
            action_holder = this.worker.findDevice(action_holder_id);
        }
        IReadOnlyIndexedCollection<String, IAction> actions = action_holder.getActions();
        // Unknown action ids are logged and ignored, without any telemetry.
        if (!actions.containsKey(action_id)) {
            Logger.error(HubBase.logtag, "Got request to execute action " + action_id + " but we have no such event!");
            return null;
        }

        // Get a hold of our action, found by its ID
        IAction action = actions.getByKey(action_id);
        try {
            // The action receives the entire payload wrapped in a MapWrapper, including the
            // routing keys.
            action.execute(new MapWrapper<>(values));
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got fatal exception while executing action " + action_id + "! " + ex.toString());
            // A failing action reports Critical telemetry to the hub. If that send also fails, the
            // failure is only logged.
            try {
                // In this case we send telemetry that the system is now in an error status
                this.sendTelemetry(new Telemetry(SystemStatus.Critical, "Got exception while invoking action: " + ex.toString()));
            } catch (IOException ex_2) {
                Logger.error(HubBase.logtag, "Failure to send exception message to hub! " + ex_2.toString());
            }
        }
        return null;
    }

    private Object onNMEA(Object arg)

    {
        // The payload must be a single NMEA sentence string; anything else is logged and dropped.
        if (!(arg instanceof String)) {
            Logger.error(HubBase.logtag, "onNMEA data object must be a string!");
            return null;
        }
        String sentence = (String) arg;
        // Exceptions from the worker are caught and logged so they do not leave the dispatch call.
        try {
            this.worker.pushNMEAData(sentence);
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception while notifying worker of incoming NMEA data! " + e.toString());
        }
        return null;
    }

    private Object onUpdateConfiguration(Object arg) {
        // The payload must be a list with one map per configuration update.
        if (!(arg instanceof List)) {
            Logger.error(HubBase.logtag, "onUpdateConfiguration data must be a list!");
            return null;
        }
        List<Object> raw_updates = (List<Object>) arg;
        Logger.debug(HubBase.logtag, "Got request to update configuration file(s)");
        ConfigurationUpdate[] updates = new ConfigurationUpdate[raw_updates.size()];
        // Each element is cast to a map outside the try block, so an element that is not a map
        // throws out of this handler through handleIncomingEvent.
        for (int i = 0; i < raw_updates.size(); i++) {
            updates[i] = ConfigurationUpdate.fromMap((Map<String, Object>) raw_updates.get(i));
        }
        // The response is created with this worker as its source and passed to the worker to fill
        // in. It is sent only if updateConfiguration returns normally.
        ConfigurationUpdateResponse response = new ConfigurationUpdateResponse();
        String workerid = this.worker.getId();
        response.setWorkerSourceId(workerid);
        try {
            this.worker.updateConfiguration(updates, response);
            this.sendConfigurationUpdateResponse(response);
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception while handling update of configuration file for worker " + workerid + "! " + e.getMessage());
        }
        return null;
    }

    private Object onReceiveSetting(Object arg) {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onReceiveSetting data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        Logger.debug(HubBase.logtag, "Got request to update setting");
        try {
            // Both parsing and applying happen inside the try block, so a malformed setting is
            // only logged.
            SettingsUpdateParameters setting = SettingsUpdateParameters.fromMap(args);
            this.worker.updateSettings(setting);
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception while handling an incoming request to change settings! " + e.toString());
        }
        return null;
    }

    private Object onLightSensor(Object arg) {
        Logger.debug(HubBase.logtag, "Got lightsensor data");
        // TODO: Implement
        Logger.warning(HubBase.logtag, "TODO: We do not support light sensor data at the moment");
        return null;
    }

    /**
     * Starts the preview with the requested resolution and fps. Parsing errors surface as exceptions
     * @param arg Preview request parameters
     * @return Always null
     */
    private Object onPreviewStart(Object arg) {
        // Arg may be null, in which case defaults are used
        if (arg != null && !(arg instanceof Map)) {
            // A payload that is null is allowed and means every preview parameter uses its
            // default.
            Logger.error(HubBase.logtag, "onPreviewStart data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        Logger.debug(HubBase.logtag, "Got request to start preview");
        try {
            // -1 marks a value that was not given. For example,
            // {"resolution":{"width":"1280"},"fps":"25"} gives width 1280, height -1 and fps 25.
            int width = -1;
            int height = -1;
            int fps = -1;
            if (args != null) {
                if (args.containsKey("resolution")) {
                    // The values must be strings. A number or a non-map resolution causes a
                    // ClassCastException, which the catch below logs.
                    Map<String, Object> raw_resolution = (Map<String, Object>) args.get("resolution");
                    if (raw_resolution != null) {
                        if (raw_resolution.containsKey("width")) {
                            width = Integer.parseInt((String) raw_resolution.get("width"));
                        }
                        if (raw_resolution.containsKey("height")) {
                            height = Integer.parseInt((String) raw_resolution.get("height"));
                        }
                    }
                }
                if (args.containsKey("fps")) {
                    fps = Integer.parseInt((String) args.get("fps"));
                }
            }
            PreviewRequestParameters preview_input = new PreviewRequestParameters(width, height, fps);
            // Any parse failure skips startPreview entirely, so no partial request reaches the
            // worker.
            this.worker.startPreview(preview_input);
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception while handling start preview request! " + e.getMessage());
        }
        return null;
    }

    private Object onPreviewStop(Object ign1) {
        Logger.debug(HubBase.logtag, "Got request to stop preview");
        try {
            this.worker.stopPreview();
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception from worker stopPreview! " + e.toString());
        }
        return null;
    }

    private Object onRecordingStart(Object arg) {
        // Unlike preview, recording requires a map payload.
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onRecordingStart data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        Logger.debug(HubBase.logtag, "Got request to start recording");
        try {
            // Parsing is inside the try block, so bad parameters go down the same failure path as
            // a worker error.
            RecordingParameters conf = new RecordingParameters(args);
            this.worker.startRecording(conf);
        } catch (Exception e) {
            // Report the failure to the hub and stop the recording again
            String message = "Got exception while starting recording! " + e.toString();
            Logger.error(HubBase.logtag, message);
            // Sends Critical telemetry, then sends a "stop" event to the hub. If the telemetry
            // send throws, the stop event is skipped.
            try {
                this.sendTelemetry(new Telemetry(SystemStatus.Critical, message));
                this.stopRecording();
            } catch (IOException ex) {
                Logger.error(HubBase.logtag, "Failed to send recording stop command with reason! " + ex.toString());
            }
        }
        return null;
    }

    private Object onRecordingStop(Object ign1) {
        Logger.debug(HubBase.logtag, "Got request to stop recording");
        try {
            // Errors from the worker are logged; no telemetry is sent for a failed stop.
            this.worker.stopRecording();
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception from worker stopRecording! " + e.toString());
        }
        return null;
    }

    private Object onRequestShutdown(Object ign1) {
        Logger.debug(HubBase.logtag, "Got request to shutdown");
        try {
            // Stops the worker itself. The connection and log forwarding are not touched here.
            this.worker.stop();
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception from worker stop! " + e.toString());
        }
        return null;
    }

    /**
     * The payload is a list of worker registration maps.
     */
    public Object onWorkerBroadcast(Object arg)
    {
        if (!(arg instanceof List)) {
            Logger.error(HubBase.logtag, "onWorkerBroadcast data object must be a List!");
            return null;
        }

        // Extract object and convert it to WorkerRegistration instances
        List<Object> raw_worker_data = (List<Object>) arg;
        // Every entry is converted before the worker is notified, so one malformed entry throws
        // before notifyOfWorkers runs.
        ListWrapper<WorkerRegistration> workers = new ListWrapper<>();
        for(Object obj : raw_worker_data) {
            // NOTE: Entries are not checked to be maps; invalid data throws
            workers.add(new WorkerRegistration((Map<String,Object>) obj));
        }
        try {
            this.worker.notifyOfWorkers(workers);
        } catch (Exception e) {
            Logger.error(HubBase.logtag, "Got exception while handling worker broadcast! " + e.getMessage());
        }
        return null;
    }

    ////////////////////////////////////////////////////////
    // PTZ
    ////////////////////////////////////////////////////////

    private Object onPTZMoveAbsolute(Object arg) {
        // PTZ handlers share the same steps: check the map, check the controller, parse, look up
        // the node by token, normalize, then move.
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onPTZMoveAbsolute data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        // Ensure PTZ controller is present
        PTZController ptz = this.worker.getPTZController();
        if (ptz == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_ABSOLUTE request but we do not have a PTZ controller!");
            return null;
        }
        // Construct typed input parameter
        MoveAbsoluteParameters input = MoveAbsoluteParameters.fromMap(args);
        Logger.debug(HubBase.logtag, "Got PTZ_MOVE_ABSOLUTE request: " + input.toString());
        // Extract node and go...
        String node_token = input.getNodeToken();
        // An unknown token makes getByKey return null, and the request is logged and dropped.
        IPTZNode node = ptz.getNodes().getByKey(node_token);
        if (node == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_ABSOLUTE request for node token " + node_token + " that does not exist!");
            return null;
        }
        PTZPosition pos = input.getPosition();
        // Normalization changes the parsed position and speed objects in place before they reach
        // the node.
        normalizePTZAbsolutePosition(pos);
        PTZSpeed speed = input.getSpeed();
        normalizePTZSpeed(speed);
        try {
            // Exceptions from the node are caught so one failing camera command does not leave the
            // dispatch call.
            node.moveAbsolute(pos, speed);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while invoking PTZ_MOVE_ABSOLUTE command on PTZ node " + node_token + "! " + ex.getMessage());
        }
        return null;
    }

    /**
     * Only the speed is clamped; the relative translation is passed to the node as given.
     */
    private Object onPTZMoveRelative(Object arg) {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onPTZMoveRelative data object must be a Map");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        PTZController ptz = this.worker.getPTZController();
        if (ptz == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_RELATIVE request but we do not have a PTZ controller!");
            return null;
        }
        // Construct typed input parameter
        MoveRelativeParameters input = MoveRelativeParameters.fromMap(args);
        Logger.debug(HubBase.logtag, "Got PTZ_MOVE_RELATIVE request: " + input.toString());
        // Extract node and go...
        String node_token = input.getNodeToken();
        IPTZNode node = ptz.getNodes().getByKey(node_token);
        if (node == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_RELATIVE request for node token " + node_token + " that does not exist!");
            return null;
        }
        PTZSpeed speed = input.getSpeed();
        normalizePTZSpeed(speed);
        // The translation is not wrapped into 0 to 360, unlike an absolute position, since it is
        // an offset.
        PTZPosition translation = input.getTranslation();
        try {
            node.moveRelative(translation, speed);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while invoking PTZ move relative command on PTZ node " + node_token + "! " + ex.getMessage());
        }
        return null;
    }

    /**
     * Only the speed is used; it is clamped to -1 to 1 before the move.
     */
    private Object onPTZMoveContinuous(Object arg) {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onPTZMoveContinuous data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        PTZController ptz = this.worker.getPTZController();
        if (ptz == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_CONTINUOUS request but we do not have a PTZ controller!");
            return null;
        }
        // Construct typed input parameter
        MoveContinuousParameters input = MoveContinuousParameters.fromMap(args);
        Logger.debug(HubBase.logtag, "Got PTZ_MOVE_CONTINUOUS request: " + input.toString());
        // Extract node and go...
        String node_token = input.getNodeToken();
        IPTZNode node = ptz.getNodes().getByKey(node_token);
        if (node == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_CONTINUOUS request for node token " + node_token + " that does not exist!");
            return null;
        }
        PTZSpeed speed = input.getSpeed();
        normalizePTZSpeed(speed);
        // The node receives the clamped speed object, which is the same instance the parameters
        // hold.
        try {
            node.moveContinuous(speed);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while invoking PTZ move continuous command on PTZ node " + node_token + "! " + ex.getMessage());
        }
        return null;
    }

    private Object onPTZMoveStop(Object arg)
    {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onPTZMoveStop data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        // The stop request needs only the node token from the payload.
        Logger.debug(HubBase.logtag, "Got PTZ_MOVE_STOP request!");
        PTZController ptz = this.worker.getPTZController();
        if (ptz == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_STOP request but we do not have a PTZ controller!");
            return null;
        }
        // Construct typed input parameter
        MoveStopParameters input = MoveStopParameters.fromMap(args);
        String node_token = input.getNodeToken();
        IPTZNode node = ptz.getNodes().getByKey(node_token);
        if (node == null) {
            Logger.error(HubBase.logtag, "Got PTZ_MOVE_STOp request for node token " + node_token + " that does not exist!");
            return null;
        }
        // Exceptions from the node are logged with the node token.
        try {
            node.moveStop();
        } catch (Exception  ex) {
            Logger.error(HubBase.logtag, "Got exception while invoking PTZ move stop command on PTZ node " + node_token + "! " + ex.getMessage());
        }
        return null;
    }

    private Object onPTZGetStatus(Object arg)
    {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onPTZGetStatus data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        // TODO: Implement
        return null;
    }

    private Object onPTZPresetGoto(Object arg)
    {
        // TODO: Implement
        return null;
    }

    private Object onPTZPresetRemove(Object arg) {
        // TODO: Implement
        return null;
    }

    private Object onPTZPresetSet(Object arg) {
        // TODO: Implement
        return null;
    }

    ////////////////////////////////////////////////////////
    // RTK
    ////////////////////////////////////////////////////////

    private Object onRTKConfigRequest(Object arg)
    {
        // Handled on a passthrough worker. A response is always sent back, whether the provider
        // succeeds or fails.
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onRTKConfigRequest data object must be a Map");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        IMMSRTKProxyProviderExtension rtk_ext = this.worker.getRTKProxyProviderExtension();
        if (rtk_ext == null) {
            Logger.error(HubBase.logtag, "Got RTK proxy configuration request but our worker does not support this MMS extension!");
            return null;
        }
        ConfigurationRequestParameters input = new ConfigurationRequestParameters(args);
        // Initialize response
        String myid = this.worker.getId();
        // Pre-filled with this worker as sender and the requester as recipient, so the error
        // response is still addressed correctly.
        ConfigurationResponseArguments response_args = new ConfigurationResponseArguments(myid, input.getSenderId());
        // Acquire response via extension
        try {
            ConfigurationResponseArguments temp = rtk_ext.requestRTKSubscription(input);
            if (temp == null) {
                throw new Exception("The RTK proxy provider extension returned a null response. This is an internal error");
            }
            // A successful response from the extension is used as it is, except that sender and
            // recipient are overwritten with this worker and the requester.
            response_args = temp;
            response_args.setSenderId(myid);
            response_args.setRecipientId(input.getSenderId());
        } catch (Exception ex) {
            // On failure the pre-filled response gets status Error_Exception and the error text as
            // its message.
            String errmsg = "Got exception while handling RTK Proxy Configuration Request! " + ex.getMessage();
            Logger.error(HubBase.logtag, errmsg);
            // Create some hand-made error response
            response_args.setStatus(RTKProxyConfigurationResponseStatus.Error_Exception);
            response_args.setMessage(errmsg);
        }
        // Send response
        try {
            // Sent on the default namespace, where the requesting worker registered
            // onRTKConfigResponse.
            this.sendEvent(NAMESPACE_DEFAULT, "rtk_configure_resp", Utils.hashMapFromMap(response_args.getBackingMap()));
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got error while sending RTK Proxy configuration response! " + ex.getMessage());
        }
        return null;
    }

    /**
     * Handled on a recipient worker, which passes the provider's answer to its user extension.
     */
    private Object onRTKConfigResponse(Object arg)
    {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onRTKConfigResponse data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        IMMSRTKProxyUserExtension rtk_ext = this.worker.getRTKProxyUserExtension();
        if (rtk_ext == null) {
            Logger.error(HubBase.logtag, "Got RTK Proxy Config Response but our worker does not support this MMS extension!");
            return null;
        }
        ConfigurationResponseArguments input = new ConfigurationResponseArguments(args);
        try {
            // Exceptions from the extension are only logged; nothing is sent back.
            rtk_ext.rtkProxyHandshake(input);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while handling RTK Proxy Configuration Response! " + ex.getMessage());
        }
        return null;
    }

    private Object onRTKStatusUpdate(Object arg)
    {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onRTKStatusUpdate data object must be a map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        IMMSRTKProxyUserExtension rtk_ext = this.worker.getRTKProxyUserExtension();
        if (rtk_ext == null) {
            Logger.error(HubBase.logtag, "Got RTK Proxy Status Update but our worker does not support this MMS extension!");
            return null;
        }
        // The status map is wrapped as is and passed to the user extension.
        StatusMessage input = new StatusMessage(args);
        try {
            rtk_ext.rtkProxyStatusUpdate(input);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while handling RTK Proxy Status Update! " + ex.getMessage());
        }
        return null;
    }

    private Object onRTKCorrectionData(Object arg)
    {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onRTKCorrectionData data object must be a Map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        IMMSRTKProxyUserExtension rtk_ext = this.worker.getRTKProxyUserExtension();
        if (rtk_ext == null) {
            Logger.error(HubBase.logtag, "Got RTK correction data but our worker does not support this MMS extension!");
            return null;
        }
        // Correction data is passed to the user extension without further checks.
        DataMessage input = new DataMessage(args);
        try {
            rtk_ext.rtkProxyReceive(input);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while handling RTK correction data! " + ex.getMessage());
        }
        return null;
    }

    private Object onRTKGPSData(Object arg)
    {
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "onRTKGPSData data object must be a map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        IMMSRTKProxyProviderExtension rtk_ext = this.worker.getRTKProxyProviderExtension();
        if (rtk_ext == null) {
            Logger.error(HubBase.logtag, "Got RTK GPS data but our worker does not support this extension!");
            return null;
        }
        // GPS data from a recipient is passed to the provider extension without further checks.
        DataMessage input = new DataMessage(args);
        try {
            rtk_ext.pushGPSData(input);
        } catch (Exception ex) {
            Logger.error(HubBase.logtag, "Got exception while handling RTK GPS data! " + ex.getMessage());
        }
        return null;
    }

    ////////////////////////////////////////////////////////
    // HTTP PROXY
    ////////////////////////////////////////////////////////

    /**
     * Inherent design assumption that should be more like a requirement or minimum spec feature!
     * This library only allows one outstanding HTTP request at any time.
     * A new request waits until the current one has completed or expired.
     *
     * @param request HTTP request to be performed by remote entity over the MMS system
     * @param ttl_millis Time-to-live entire HTTP request (both from outgoing request to when the corresponding
     *                   response is sent back over the MMS system). When zero, then we wait indefinitely
     * @return The response from the MMS system. Null if TTL expired without MMS response
     */
    @Override
    public HttpProxyResponseParameters requestHTTPSync(HttpProxyRequestParameters request, long ttl_millis) throws IOException
    {
        // Posting happens under the slot lock, which may block until the previous request
        // completes or expires. The wait for the response happens after the lock is released.
        Objects.requireNonNull(request);
        OutstandingHTTPRequest req_instance;
        synchronized (this.lock_http_curr_req) {
            // Replace request(s) with the current one
            req_instance = null;
            try {
                // If this thread is interrupted while waiting for the slot, the interruption is
                // rethrown unchecked as a RuntimeException.
                req_instance = this.postHttpReqInternal(request, ttl_millis, null);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Logger.debug(HubBase.logtag, "Synchronously waiting for HTTP response to come back over MMS system");
        // Outside of the lock, wait for the system to reply
        try {
            // Waiting outside the lock lets onHttpResponse take the lock and deliver the response.
            // A TTL of 0 waits until notified, and null means nothing arrived in time.
            return req_instance.awaitResponse(ttl_millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Enforces the requirement that only one outstanding HTTP request exists at any time
     * by waiting for the current one to complete or expire. Must be called while holding lock_http_curr_req.
     * Returns when HTTP req is posted to outgoing event queue
     * @return The submitted OutstandingHTTPRequest
     */
    private OutstandingHTTPRequest postHttpReqInternal(HttpProxyRequestParameters request, long ttl_millis, HTTPResponseCallback callback) throws InterruptedException, IOException {
        // Fill in correct request source worker
        request.setSourceWorkerId(this.worker.getId());
        // Only a single HTTP request slot is available
        if (this.http_curr_req != null)
        {
            // The caller holds lock_http_curr_req; the loop below releases it while waiting.
            Logger.debug(HubBase.logtag, "Waiting for current outstanding HTTP request to finish or expire prior to posting new request");
            // While waiting for the current request to either finish or expire, update it periodically
            while (this.http_curr_req != null && !this.http_curr_req.hasCompleted() && !this.http_curr_req.hasExpired()) {
                // The timed wait releases lock_http_curr_req, letting onHttpResponse deliver and
                // clear the slot. For example, with a TTL of 2000 ms and 1500 ms already elapsed
                // without a response, one 500 ms wait followed by update marks the old request
                // expired and the loop ends.
                this.lock_http_curr_req.wait(500); // TODO: Decide?
                // This is where an old asynchronous request's onExpired callback can fire, on the
                // thread that is posting the new request.
                if (this.http_curr_req != null) this.http_curr_req.update();    // Causes potential popping of callbacks, waiters, ...
            }
            // The previous request, finished or expired, is dropped here. An expired request that
            // onHttpResponse left in the slot is also removed at this point.
            this.http_curr_req = null;
            this.lock_http_curr_req.notifyAll();    // Notify waiters
            Logger.debug(HubBase.logtag, "Waiting for current HTTP request finished");
        }
        // Finally, we get to construct and submit our new request
        OutstandingHTTPRequest new_req = new OutstandingHTTPRequest(request, ttl_millis, callback);
        // The slot is filled before sending. Since the lock is held, a fast response cannot reach
        // onHttpResponse before posting finishes.
        this.http_curr_req = new_req;
        Logger.debug(HubBase.logtag, "Scheduled outstanding HTTP request to " + request.getUrlString());
        // Convert to a hash map to include in the event
        Map<String, Object> backing = request.getBackingDataStore();
        // The backing HashMap is reused when possible; otherwise it is copied so the payload meets
        // the Serializable bound.
        HashMap<String, Object> map = (backing instanceof HashMap ? (HashMap<String, Object>) backing : new HashMap<>(backing));
        Logger.debug(HubBase.logtag, "Now passing HTTP proxy request to MMS system");
        // An IOException from the send leaves the new request in the slot, where it stays until it
        // completes or expires.
        this.sendEvent(NAMESPACE_DEFAULT, "http_request", map);
        // Return request object. It's fine if the caller does not hold onto it as it is tied to class instance
        return new_req;
    }


    @Override
    public void requestHTTPAsync(HttpProxyRequestParameters request, long ttl_millis, HTTPResponseCallback callback) throws IOException
    {
        // The callback is required, since it is the only way the result is delivered. This call
        // returns once the request has been sent.
        Objects.requireNonNull(request);
        Objects.requireNonNull(callback);
        synchronized (this.lock_http_curr_req)
        {
            // Replace request(s) with the current one
            try {
                // May block while an earlier request holds the slot, just as the synchronous path
                // does.
                this.postHttpReqInternal(request, ttl_millis, callback);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            Logger.debug(HubBase.logtag, "Posted asynchronous HTTP request");
        }
    }

    /**
     * Handles an incoming HTTP request from another MMS client over the MMS system
     */
    private Object onRequestHttp(Object arg)
    {
        // Serves a request from another worker through this worker's provider and sends the result
        // back as an http_response event.
        Logger.debug(HubBase.logtag, "Got HTTP proxy request from another MMS entity");
        if (!(arg instanceof Map)) {
            Logger.error(HubBase.logtag, "Got HTTP proxy request with data that is not a map!");
            return null;
        }
        Map<String, Object> args = (Map<String, Object>) arg;
        IHttpProxyProvider provider = this.worker.getHttpProxyExtension();
        if (provider == null) {
            Logger.error(HubBase.logtag, "Got HTTP proxy request but our worker does not seem to support that!");
            Logger.debug(HubBase.logtag, "Please make sure that the getHttpProxyExtension() method of your worker returns a non-null value");
            return null;
        }
        // We cannot risk a malformed request or network etc. problems to bring down our worker!
        IHttpResponse response = null;
        IRequestContent request_body = null;
        try {
            // Parse request
            HttpProxyRequestParameters request_input = new HttpProxyRequestParameters(args);
            // A missing method or URL throws, the catch below logs it, and no response is sent
            // back.
            if (!request_input.hasMethod()) {
                throw new IllegalArgumentException("Request misses method!");
            }
            if (!request_input.hasUrl()) {
                throw new IllegalStateException("Request misses url!");
            }
            // Extract request args from constructed object
            URI url = request_input.getUrl();
            String method = request_input.getMethod();
            HttpHeaderCollection request_headers = request_input.getRequestHeaderCollection();
            if (request_input.hasBody()) {
                byte[] body = request_input.getRequestBody();
                InputStream body_is = new ByteArrayInputStream(body);
                // When the request gives no Content-Type header, the body is declared as
                // application/octet-stream.
                String mime_str = request_headers.getOrDefault("Content-Type", "application/octet-stream").value;

                long length = body.length;
                // The length comes from the decoded body bytes, not from any header.
                request_body = new SimpleContent(body_is, mime_str, length);
            }
            // Perform request via worker hook
            Logger.debug(HubBase.logtag, "Now letting worker perform HTTP request to " + url);
            // The provider performs the actual network call; its response is closed in the finally
            // block.
            response = provider.obtainHttpResponse(method, url, request_headers, request_body);
            // Extract response data
            response.getResponseUrl();
            String response_message = response.getResponseMessage();
            int response_code = response.getResponseCode();
            HttpHeaderCollection response_headers = response.getResponseHeaders();

            String responseLogText = "HTTP call yielded result: " + response_code + " " + response_message;
            // Responses the provider marks as bad are logged at warning level, and all others at
            // debug level.
            Logger.writeLog(response.isBad() ? Logger.LogLevel.Warning : Logger.LogLevel.DebugInfo, HubBase.logtag, responseLogText);

            // Try and attempt to read request's response content (if any)
            byte[] body = null;
            // A failure while reading the body leaves body null, and the response is still sent,
            // only without content.
            try (InputStream responseStream = response.getContent();
                 ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                nl.zendefen.core.io.Utils.copyStream(responseStream, os);
                body = os.toByteArray();
            } catch (Exception ex) {
                Logger.error(HubBase.logtag, "Failed to read HTTP response contents! Will omit that from hub protocol response!");
            }
            // Build MMS response
            HttpProxyResponseParameters envelope = new HttpProxyResponseParameters(url.toString(), response_code, response_message);
            // Send response directly to source worker
            String source_worker_id = request_input.getSourceWorkerId();
            // The destination is set only when the request named a source worker. That id is what
            // onHttpResponse on the other side checks against its own id.
            if (source_worker_id != null && !source_worker_id.isEmpty()) {
                envelope.setDestinationWorkerId(source_worker_id);
            }
            // The source id is always this worker, so the answer can be traced back to it.
            envelope.setSourceWorkerId(this.worker.getId());
            // Fill in headers
            if (request_input.getIncludeResponseHeaders()) {
                // Response headers are copied only when the requester asked for them.
                envelope.addHeaders(response_headers);
            }
            // Only send if set
            if (body != null) {
                envelope.setContent(body);
            }
            // Sent without acknowledgment. The requester matches it only by destination worker id.
            this.sendEvent(NAMESPACE_DEFAULT, "http_response", envelope.getBackingDataStore());
        } catch (Exception ex) {
            // Any failure before the send means the requester gets nothing and has to rely on its
            // own TTL.
            Logger.error(HubBase.logtag, "Got exception while handling HTTP proxy request! " + ex);
        } finally {
            // Before exit, close closeable instances
            if (response != null) {
                try {
                    // Both the response and the request body are closed even after a failure, and
                    // errors from closing are ignored.
                    response.close();
                } catch (Exception ex) {
                }
            }
            if (request_body != null) {
                try {
                    request_body.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    @Override
    public IHubHTTPProxyExtension getHTTPProxyExtension() {
        // Returns this because the class implements IHubHTTPProxyExtension itself.
        return this;
    }

    @Override
    public IHubRTKProxyExtension getRTKProxyExtension() {
        // Returns this because the class implements IHubRTKProxyExtension itself.
        return this;
    }

    public IWorker getWorker() {
        return this.worker;
    }


    // ------------------------------------------------------------------
    // Log forwarding
    // ------------------------------------------------------------------

    // What the dedicated streaming thread waits on: notified on a registration
    // verdict or on stop, otherwise it wakes up every second.
    private final Object logForwardWake = new Object();
    // Lazily resolved when the first batch is sent.
    private volatile String logForwardHost = null;
    // Stop switch for the streaming thread -- volatile: written by the owner thread, read by the streamer.
    private volatile boolean logForwardStop = false;

    // ------------------------------------------------------------------
    // Outgoing events
    // ------------------------------------------------------------------

    /** Sends an event with a map payload and no acknowledgment callback. */
    protected <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String event_name, T data) throws IOException
    {
        // Fire-and-forget: with a null callback, the hub's acknowledgment is not observed.
        sendEvent(namespace, event_name, data, (EventCallback) null);
    }

    /** Sends an event with a string payload and no acknowledgment callback. */
    protected void sendEvent(String namespace, String event_name, String data) throws IOException
    {
        // Used for string payloads such as the SMD preview and the recording start and stop
        // events.
        this.sendEvent(namespace, event_name, data, (EventCallback) null);
    }

}
