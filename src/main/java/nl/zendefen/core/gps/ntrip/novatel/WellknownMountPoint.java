/*
 * Mountpoints of NovAtel's correction casters that configurations can be preset for.
 */
package nl.zendefen.core.gps.ntrip.novatel;

public enum WellknownMountPoint {
	SID08
}
