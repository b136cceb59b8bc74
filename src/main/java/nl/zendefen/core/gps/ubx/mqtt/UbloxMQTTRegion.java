/*
 * Service regions of u-blox PointPerfect. Each region's correction data arrives on its own MQTT
 * topic, which ends with the region code (e.g. /pp/ip/eu).
 */
package nl.zendefen.core.gps.ubx.mqtt;

public enum UbloxMQTTRegion {
    Europe("eu"),
    UnitedStates("us"),
    Korea("kr"),
    Australia("au");

    public final String code;

    UbloxMQTTRegion(String code) {
        this.code = code;
    }
}
