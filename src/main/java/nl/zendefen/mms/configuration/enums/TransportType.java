/*
 * How a worker reaches the MMS hub: Socket.IO over the network, or Android broadcasts to an MMS
 * bridge app on the same phone (the configuration's endpoint then names the bridge's package).
 */
package nl.zendefen.mms.configuration.enums;

public enum TransportType {
	SocketIO,
	Broadcast
}
