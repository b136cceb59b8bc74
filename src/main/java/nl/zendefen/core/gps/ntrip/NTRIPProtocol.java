/*
 * Version of the NTRIP protocol spoken with a caster.
 */
package nl.zendefen.core.gps.ntrip;

public enum NTRIPProtocol
{
	V1,
	V2
}
