/*
 * Storage volume queries.
 */
package nl.zendefen.core.utils.filesystem;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileSystem
{
	private FileSystem()
	{
	}

	/**
	 * @return capacity and space available to this process on the volume holding path
	 * @throws FileNotFoundException when path does not exist (its volume can't be queried)
	 */
	public static SpaceInfo getVolumeSpace(String path) throws FileNotFoundException
	{
		File f = new File(path);
		if(!f.exists()) throw new FileNotFoundException("Cannot query volume space of missing path " + path);
		return new SpaceInfo(f.getTotalSpace(), f.getUsableSpace());
	}
}
