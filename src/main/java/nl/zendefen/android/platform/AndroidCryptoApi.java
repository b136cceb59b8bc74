/*
 * Android's crypto sub-API of the platform.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.ICryptoAPI;

public class AndroidCryptoApi implements ICryptoAPI {
}
