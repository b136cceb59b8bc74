/*
 * Cryptographic services of a platform.
 */
package nl.zendefen.core.platform;

public interface ICryptoAPI
{
}
