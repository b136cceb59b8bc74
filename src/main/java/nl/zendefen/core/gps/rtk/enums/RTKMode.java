/*
 * Where a receiver's RTK corrections come from: none, the receiver itself, an MQTT service or an
 * NTRIP caster.
 */
package nl.zendefen.core.gps.rtk.enums;

public enum RTKMode {
	DisableRTK,
	GNSSInternal,
	MQTT,
	NTRIP
}
