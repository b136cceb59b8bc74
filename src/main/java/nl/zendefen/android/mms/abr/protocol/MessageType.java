/*
 * Kinds of message BroadcastHub and the MMS bridge app exchange: the handshake (hello and its
 * acknowledgement), keep-alive echoes, event delivery and goodbye.
 */
package nl.zendefen.android.mms.abr.protocol;

public enum MessageType {
    MMS_HI,
    MMS_BYE,
    MMS_ECHO,
    MMS_ACKNOWLEDGE_MESSAGE,
    MMS_DELIVER_MESSAGE
}
