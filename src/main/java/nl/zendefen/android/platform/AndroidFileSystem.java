/*
 * Android's file system sub-API of the platform. The app calls no members of it.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IFileSystemApi;

public class AndroidFileSystem implements IFileSystemApi
{
}
