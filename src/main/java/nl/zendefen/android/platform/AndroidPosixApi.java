/*
 * Android's POSIX sub-API of the platform. The app calls no members of it.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IPosixApi;

public class AndroidPosixApi implements IPosixApi
{
}
