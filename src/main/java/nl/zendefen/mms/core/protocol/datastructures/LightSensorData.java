/*
 * Light sensor data pushed into a worker by the hub.
 */
package nl.zendefen.mms.core.protocol.datastructures;

public class LightSensorData {
}
