package nl.zendefen.android.mms.abr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.android.mms.abr.protocol.Message;
import nl.zendefen.android.mms.abr.protocol.MessageType;
import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.ValueBox;
import nl.zendefen.mms.core.HubBase;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;

/***
 * The BroadcastHub allows for implementing hubs using the Android IPC Broadcast system.
 *
 */
public class BroadcastHub extends HubBase {

    private final static String logtag = "BroadcastHub";

    /**
     * The Android intent name used when sending messages over android broadcast
     */
    private final String intentName = "nl.zendefen.mms.event";

    /**
     * The permission a sender must hold to reach this hub. It is signature level (see the
     * manifest), so other apps cannot forge events, acknowledgements or disconnects.
     */
    private final String senderPermission = "nl.zendefen.mms.permission.EVENT";

    /**
     * The name of the package with which to perform handshake
     */
    private final String targetPackageName;

    private Context context = null;

    /**
     * Whether the client (this hub) is currently connected to the remote broadcast peer (MMS).
     */
    private volatile boolean connectedValue = false;
    /**
     * The peer-ID assigned by the remote peer, a.k.a. client ID
     */
    private volatile int self_id = -1;

    /**
     * The amount of milliseconds after which the IPC is detected as timed out
     */
    private long timeout_millis = -1;

    private HandlerThread ipc_thread = null;

    public BroadcastHub(Context _context, IWorker worker, String _targetPackageName, long _timeout_millis, boolean defer_connection) throws Exception {

        super(worker);

        context = Objects.requireNonNull(_context);
        this.targetPackageName = Objects.requireNonNull(_targetPackageName);

        timeout_millis = _timeout_millis;

        Logger.debug(logtag, "Starting HandlerThread for BroadcastHub");
        ipc_thread = new HandlerThread(String.format("BroadcastHub"));
        ipc_thread.start();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    handleIncomingIntent(intent);
                } catch (Exception e) {
                    Logger.error(logtag, "Got exception while processing broadcast intent! " + e.toString());
                }
            }
        };

        // Register to receive broadcasts, on the IPC thread's Looper so we handle them in a serial async fashion
        // Exported, as the bridge is another app (Android 14 refuses a receiver that does not say so),
        // but only for senders holding senderPermission.
        context.registerReceiver(receiver, new IntentFilter(intentName), senderPermission, new Handler(ipc_thread.getLooper()), Context.RECEIVER_EXPORTED);

        if(defer_connection) {
            // Automatic connection reattempts in the background
            startBackgroundAutoConnect();
        }
        else{
            // Aggressively retry until we become connected
            while(true) {
                try {
                    performAndAwaitHandshake();
                    break;
                } catch (Exception e) {
                    Logger.error(logtag, "Got exception while attempting handshake! " + e.toString());
                }
            }
        }

        // Schedule a timer to periodically perform connectivity checks
        Logger.debug(logtag, "Handshake finished. Registering ECHO handlers for timeout detection");
        registerEchoSender();
    }

    //----------------------------------------------------------------------------------------------
    // Connection handling
    //----------------------------------------------------------------------------------------------

    private void performHandshake(ValueBox<Integer> awaitable_peer_id) {

        Intent intent = createIntent();

        int message_id = generateMessageID();
        Message message = new Message(intent, MessageType.MMS_HI, -1, message_id, 1);
        message.setSourcePackageId(context.getPackageName());
        registerAcknowledgementCallback(message, new MessageCallback() {
            @Override
            public void handleMessage(Message m) throws Exception {
                Logger.info(logtag, "Got our handshake acknowledged by intent-driven peer");
                Integer id = m.getClientID();
                Logger.debug(logtag, "We were assigned client id " + id);
                if (id == null)
                    throw new Exception("Did not obtain a peer id from client hello callback!");
                if(null != awaitable_peer_id)
                    awaitable_peer_id.setValue(id);
                self_id = id;
                connectedValue = true;
                Logger.debug(logtag, "Handshake via Android broadcast succeeded! Continuing worker registration");
                try {
                    sendRegistration();
                } catch (IOException e) {
                    Logger.error(logtag, "Failed to send registration over broadcast hub! "+e.toString());
                }
            }
        });
        Logger.debug(logtag, "Sending MMS_HI to bridge");
        context.sendBroadcast(intent);

    }

    private void performAndAwaitHandshake() throws Exception{

        ValueBox<Integer> awaitable_peer_id = new ValueBox<>();
        performHandshake(awaitable_peer_id);

        Integer peer_id = awaitable_peer_id.waitForObject(timeout_millis);
        Logger.info(logtag, "Now connected to bridge as peer "+peer_id);
    }

    /***
     * Attempts to initiate a handshake in the background. Schedules a retry when it fails.
     * This method is responsible for managing the connection state of this hub
     */
    private void startBackgroundAutoConnect(){

        Logger.debug(logtag, "Starting background auto connection attempts");
        Handler handler_handshake = new Handler(ipc_thread.getLooper());
        ValueBox<Integer> valbox_peer_id = new ValueBox<>();
        handler_handshake.post(new Runnable() {
            @Override
            public void run() {
                performHandshake(valbox_peer_id);
            }
        });

        handler_handshake.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!valbox_peer_id.getIsSet() || valbox_peer_id.getValue() < 0){
                    // Still could not connect, try again
                    if(!connectedValue) {
                        Logger.warning(logtag, "Background connection attempt failed! Rescheduling another attempt");
                        startBackgroundAutoConnect();
                    }
                }
                else{
                    Logger.info(logtag, "Background connection attempt succeeded");
                }
            }
        }, timeout_millis);
    }

    private void onDetectDisconnect(){
        Logger.debug(logtag, "Detected disconnect");
        connectedValue = false;
        self_id = -1;
        startBackgroundAutoConnect();
    }

    //----------------------------------------------------------------------------------------------
    // Maintaining connection
    //----------------------------------------------------------------------------------------------

    private void sendConnectivityCheckEcho(){
        // Perform a connectivity test. If it fails we assume the bridge to be dead and
        // attempt to reconnect

        final int message_id;
        final long timeout_millis;
        final Intent intent;
        final Handler handler;

        if(null == ipc_thread) {
            // Detected disconnect woke us up!
            return;
        }

        handler = new Handler(ipc_thread.getLooper());

        if(connectedValue) {
            Logger.debug(logtag, "Woke up to send MMS ECHO message to MMS bridge to test for connectivity");

            // Send a test ECHO message and test for a timely reply
            timeout_millis = this.timeout_millis;
            message_id = generateMessageID();
            intent = createIntent();
            Message echo_message = Message.buildEcho(intent, self_id, message_id);

            // Create a holder where we can store whether the remote peer properly replied to our Echo
            final ValueBox<Boolean> valbox_echo_replied = new ValueBox<Boolean>();

            // Register an acknowledgement handler so we can detect when the remote peer responds to our ECHO
            registerAcknowledgementCallback(echo_message, new MessageCallback() {
                @Override
                public void handleMessage(Message m) throws Exception {
                    Logger.debug(logtag, "Got response to our MMS ECHO with id " + message_id);
                    // We've got a response to our ECHO request, now let's see if it arrives in time
                    Logger.debug(logtag, "Connection with bridge seems intact");
                    valbox_echo_replied.setValue(true);
                }
            });
            Logger.debug(logtag, "Sending MMS ECHO to bridge for connectivity check");
            context.sendBroadcast(intent);

            // Schedule a check whether the ECHO got a reply in time
            Logger.debug(logtag, "Scheduling MMS ECHO response check timer after " + timeout_millis + " millis");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Try to assess whether the MMS bridge has replied already
                    if (!valbox_echo_replied.getIsSet() || !valbox_echo_replied.getValue()) {
                        Logger.error(logtag, "Did not get a reply to our MMS ECHO within " + timeout_millis + "!");
                        Logger.error(logtag, "Assume the bridge to be dead. Assuming the hub disconnected");
                        BroadcastHub.this.onDetectDisconnect();
                        BroadcastHub.this.registerEchoSender();
                    } else {
                        // Reschedule again in another timeout period
                        Logger.debug(logtag, "Registering next MMS ECHO connectivity check in " + BroadcastHub.this.timeout_millis + " milliseconds");
                        handler.postDelayed(() -> BroadcastHub.this.sendConnectivityCheckEcho(), BroadcastHub.this.timeout_millis);
                    }
                }
            }, timeout_millis);

        }
        else{
            // Not connected: check again after another timeout period
            registerEchoSender();
        }
    }


    private void registerEchoSender(){
        // Test connectivity every defined amount of milliseconds
        Handler handler = new Handler(ipc_thread.getLooper());
        handler.postDelayed(this::sendConnectivityCheckEcho, timeout_millis);
    }

    //----------------------------------------------------------------------------------------------
    // Android Intent-IPC logic & management
    //----------------------------------------------------------------------------------------------


    /***
     * Provides an inner class that provides the callback calls emitted when a remote peer
     * acknowledges they receipt of a message a local peer sent.
     */
    private interface MessageCallback {
        void handleMessage(Message m) throws Exception;
    }

    /***
     * The broadcast receiver responsible for handling incoming IPC messages
     */
    private BroadcastReceiver receiver;

    /***
     * Creates an intent with the correct target set
     * @return A new Intent instance with action and target set
     */
    private Intent createIntent(){
        Intent intent = new Intent(intentName);
        intent.setPackage(targetPackageName);
        return intent;
    }

    /***
     * Counter used to ID our messages over broadcast IPC.
     */
    private int message_counter = 0;

    /***
     * Used for mutex on counting messages. Sending messages may happen by multiple threads (automatically in the HubBase).
     */
    private final Object message_counter_lock = new Object();

    private int generateMessageID(){
        // Synchronize on read+increase
        synchronized(message_counter_lock){
            return message_counter++;
        }
    }

    /***
     * Maintains callbacks to be called upon receiving a acknowledgement message from the remote peer.
     * This map is keyed on message ID, as the incoming message also provides the ID of the original message.
     */
    private final Map<Integer,MessageCallback> message_acknowledgement_callbacks = new HashMap<>();

    /***
     * Used for mutex on creating new acknowledgement callbacks. Acknowledgements may be registered by multiple threads.
     */
    private final Object message_acknowledgement_callbacks_lock = new Object();

    private void registerAcknowledgementCallback(Message message, MessageCallback callback) {
        int id = message.getId();
        if((message.getFlags()&1)==0)
            throw new IllegalArgumentException("Cannot register acknowledgement callback for a message that does not have the REQUEST_ACKNOWLEDGEMENT flag set!");
        synchronized(message_acknowledgement_callbacks_lock){
            message_acknowledgement_callbacks.put(id, callback);
        }
    }

    private void registerAcknowledgementCallback(Message message, HubBase.EventCallback callback){
        // Add a MessageCallback that uses the EventCallback we got
        registerAcknowledgementCallback(message, new MessageCallback() {
            @Override
            public void handleMessage(Message m) {
                callback.callback(m.getMMSEventData());
            }
        });
    }

    private void sendAcknowledgement(int message_id){
        Intent intent = createIntent();
        Message.buildAcknowledgement(intent, self_id, message_id);
        context.sendBroadcast(intent);
    }

    private void handleAcknowledgementIntent(Intent intent) throws Exception {
        intent.getExtras();
        Message message = new Message(intent);
        Integer id = message.getId();
        if(id == null)
            throw new Exception("Incoming message is missing identifier!");
        MessageCallback callback;
        synchronized(message_acknowledgement_callbacks_lock){
            callback = message_acknowledgement_callbacks.remove(id);
        }
        if(callback == null)
            throw new Exception("We got an acknowledgement for a message ID that we do not know!");
        callback.handleMessage(message);
    }

    private void handleEventDeliveryIntent(Intent intent) throws Exception {

        intent.getExtras();
        Message message = new Message(intent);
        // Attempt to obtain the event ID
        String event_id = message.getMMSEventId();
        if(event_id == null)
            throw new Exception("Message missing MMS event ID");

        String event_namespace = message.getMMSEventNamespace();
        if(event_namespace==null || event_namespace.isEmpty())
            event_namespace = "/";

        // Call the global event handling function with the event
        super.handleIncomingEvent(event_namespace, event_id, message.getMMSEventData());
    }


    private void handleByeIntent(Intent intent) throws Exception {

        intent.getExtras();
        new Message(intent);
        // Got a bye message. Process it as a disconnect. The flow should end up triggering an autoconnect
        Logger.debug(logtag, "Got MMS BYE so we are going to destroy our connection state");
        onDetectDisconnect();

    }

    private void handleIncomingIntent(Intent intent) throws Exception {

        if(intent == null)
            return;

        // Confirm it's an intent relevant to the protocol
        String action = intent.getAction();
        if(!intentName.equalsIgnoreCase(action))
            return;

        intent.getExtras();
        Message message = new Message(intent);
        MessageType type = message.getType();
        if(type == null)
            throw new Exception("Got message without message type!");

        Integer id = message.getId();
        if(id == null)
            throw new Exception("Got message without message ID!");

        Integer client_id = message.getClientID();
        if(self_id >= 0 && client_id != null && client_id != self_id)
            return;

        // Dispatch on message type
        switch(type){
            case MMS_ACKNOWLEDGE_MESSAGE:{
                handleAcknowledgementIntent(intent);
            }
            break;
            case MMS_DELIVER_MESSAGE:{
                handleEventDeliveryIntent(intent);
            }
            break;
            case MMS_BYE:{
                handleByeIntent(intent);
            }
            break;
            case MMS_HI: {
                // A registered client cannot initiate handshakes. Ignore this.
            }
            break;
            default: {
                Logger.warning(logtag, "Got currently unimplemented message type: " + type.toString());
                // Unknown/incorrect/currently unimplemented message type. Ignore it.
            }
            break;
        }


        // Handle acknowledgement flag
        Integer flags = message.getFlags();
        if(flags==null)
            throw new Exception("Got message without flags!");

        boolean request_acknowledgement = (flags&1) !=0;
        if(request_acknowledgement){
            sendAcknowledgement(id);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Implementation of HubBase
    //----------------------------------------------------------------------------------------------

    @Override
    protected <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String eventName, T payload, EventCallback callback) throws IOException {

        if(!connectedValue)
            throw new IOException("BroadcastHub has been disconnected!");

        int id = generateMessageID();
        Intent intent = createIntent();
        Message message = Message.buildDelivery(intent, eventName, self_id, id, callback != null);
        message.setMMSEventNamespace(namespace);

        if(payload != null)
            message.setMMSEventData(payload);

        if(callback != null)
            registerAcknowledgementCallback(message, callback);

        context.sendBroadcast(intent);
    }

    @Override
    protected void sendEvent(String namespace, String event_name, String payload_json, EventCallback callback) throws IOException {

        if(!connectedValue)
            throw new IOException("BroadcastHub has been disconnected!");

        Intent intent = createIntent();

        // Attempt to generate correct payload elements
        int message_id = generateMessageID();
        Message message = Message.buildDelivery(intent, event_name, self_id, message_id, callback != null);
        message.setMMSEventNamespace(namespace);

        if(payload_json != null)
            message.setMMSEventData(payload_json);

        if(callback != null)
            registerAcknowledgementCallback(message, callback);
        context.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    // Lifetime
    //----------------------------------------------------------------------------------------------

    @Override
    public void disconnect() {

        // Trigger disconnection of our logger
        stopLogForwarding();

        // Disconnect and unregister IPC

        if(null != receiver){
            context.unregisterReceiver(receiver);
        }
        receiver = null;


        if(null != ipc_thread) {
            ipc_thread.quitSafely();
            try {
                ipc_thread.join();
            } catch (InterruptedException e) {
            }
        }
        ipc_thread = null;
        connectedValue = false;
    }

   @Override
   public void getHubTelemetry(Telemetry t) {
        // Report telemetry on all tracked peers
        Objects.requireNonNull(t).addEntry("Remote Package Name",       targetPackageName, "MMSBridge");
        t.addEntry("Connected",                 connectedValue, "MMSBridge");
        t.addEntry("Client ID",                 self_id,"MMSBridge");
        t.addEntry("#",                         message_counter, "MMSBridge");
    }

    @Override
    public boolean getIsConnected() {
        return receiver != null && connectedValue;
    }

}
