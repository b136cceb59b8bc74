/*
 * Android's crypto sub-API of the platform. The app calls no members of it.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.ICryptoAPI;

public class AndroidCryptoApi implements ICryptoAPI
{
}
