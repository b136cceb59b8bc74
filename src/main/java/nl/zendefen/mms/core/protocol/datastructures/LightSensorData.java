/*
 * Light sensor data pushed into a worker. The hub's "light_sensor" event is not decoded yet, so
 * it carries nothing.
 */
package nl.zendefen.mms.core.protocol.datastructures;

public class LightSensorData {
}
