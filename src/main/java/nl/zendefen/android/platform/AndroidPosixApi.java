/*
 * Android's POSIX sub-API of the platform.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IPosixApi;

public class AndroidPosixApi implements IPosixApi {
}
