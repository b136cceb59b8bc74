/*
 * Android's file system sub-API of the platform.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IFileSystemApi;

public class AndroidFileSystem implements IFileSystemApi {
}
