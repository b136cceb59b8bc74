/*
 * Size and free space of a storage volume, in bytes.
 */
package nl.zendefen.core.utils.filesystem;

public class SpaceInfo
{
	public final long capacity;
	public final long free;

	public SpaceInfo(long capacity, long free)
	{
		this.capacity = capacity;
		this.free = free;
	}
}
