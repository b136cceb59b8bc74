/*
 * One message between BroadcastHub and the MMS bridge app, kept in the extras of the broadcast
 * Intent that carries it: type, message id, client id (the id the bridge assigned, -1 before the
 * handshake), flags (bit 0 asks the receiver for an acknowledgement with the same message id),
 * the sender's package and, for delivered events, the event id, namespace and data (a Map or a
 * JSON String). The first constructor writes these into the Intent, the second reads them.
 */
package nl.zendefen.android.mms.abr.protocol;

import android.content.Intent;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class Message {

    public static final String EXTRA_TYPE = "mms_type", EXTRA_ID = "mms_id", EXTRA_CLIENT_ID = "mms_client_id",
            EXTRA_FLAGS = "mms_flags", EXTRA_SOURCE_PACKAGE = "mms_source_package", EXTRA_EVENT_ID = "mms_event_id",
            EXTRA_EVENT_NAMESPACE = "mms_event_namespace", EXTRA_EVENT_DATA = "mms_event_data";

    /** Flag bit asking the receiver to acknowledge the message. */
    public static final int FLAG_REQUEST_ACKNOWLEDGEMENT = 1;

    private final Intent intent;

    public Message(Intent intent, MessageType type, int clientId, int msgId, int flags) {
        this.intent = Objects.requireNonNull(intent);
        intent.putExtra(EXTRA_TYPE, type.name());
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_ID, msgId);
        intent.putExtra(EXTRA_FLAGS, flags);
    }

    public Message(Intent intent) {
        this.intent = Objects.requireNonNull(intent);
    }

    public static Message buildEcho(Intent intent, int selfId, int msgId) {
        return new Message(intent, MessageType.MMS_ECHO, selfId, msgId, FLAG_REQUEST_ACKNOWLEDGEMENT);
    }

    /**
     * The acknowledgement carries the id of the message it acknowledges.
     */
    public static Message buildAcknowledgement(Intent intent, int selfId, int ackedMsgId) {
        return new Message(intent, MessageType.MMS_ACKNOWLEDGE_MESSAGE, selfId, ackedMsgId, 0);
    }

    public static Message buildDelivery(Intent intent, String event, int selfId, int msgId, boolean requestAck) {
        Message m = new Message(intent, MessageType.MMS_DELIVER_MESSAGE, selfId, msgId, requestAck ? FLAG_REQUEST_ACKNOWLEDGEMENT : 0);
        intent.putExtra(EXTRA_EVENT_ID, event);
        return m;
    }

    private Integer getInt(String key) {
        return intent.hasExtra(key) ? intent.getIntExtra(key, 0) : null;
    }

    /** Null for a missing or unknown type. */
    public MessageType getType() {
        String t = intent.getStringExtra(EXTRA_TYPE);
        for (MessageType mt : MessageType.values())
            if (mt.name().equals(t))
                return mt;
        return null;
    }

    public Integer getId() {
        return getInt(EXTRA_ID);
    }

    public Integer getClientID() {
        return getInt(EXTRA_CLIENT_ID);
    }

    public Integer getFlags() {
        return getInt(EXTRA_FLAGS);
    }

    public void setSourcePackageId(String packageName) {
        intent.putExtra(EXTRA_SOURCE_PACKAGE, packageName);
    }

    public String getMMSEventId() {
        return intent.getStringExtra(EXTRA_EVENT_ID);
    }

    public String getMMSEventNamespace() {
        return intent.getStringExtra(EXTRA_EVENT_NAMESPACE);
    }

    public void setMMSEventNamespace(String namespace) {
        intent.putExtra(EXTRA_EVENT_NAMESPACE, namespace);
    }

    /** A Map, a String or null. */
    public Object getMMSEventData() {
        return intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_EVENT_DATA);
    }

    public <T extends Map<String, Object> & Serializable> void setMMSEventData(T data) {
        intent.putExtra(EXTRA_EVENT_DATA, data);
    }

    public void setMMSEventData(String data) {
        intent.putExtra(EXTRA_EVENT_DATA, data);
    }
}
