/*
 * Unit an angle (e.g. a WGS84 latitude or longitude) is expressed in.
 */
package nl.zendefen.core.math;

public enum AngleUnit
{
	DEGREES, RADIANS
}
