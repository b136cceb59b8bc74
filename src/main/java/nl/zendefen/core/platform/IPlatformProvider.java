/*
 * Hands out the IPlatform of one operating system. API names the provider class of the current OS
 * as a string, and getByPath instantiates it reflectively through its public no-arg constructor.
 */
package nl.zendefen.core.platform;

public interface IPlatformProvider
{
	IPlatform getPlatform();

	/**
	 * @param className fully qualified name of an IPlatformProvider implementation; null when the
	 *                  OS is not supported
	 * @throws IllegalArgumentException when there is no provider for this OS or it can't be built
	 */
	static IPlatformProvider getByPath(String className)
	{
		if(className == null) throw new IllegalArgumentException("No platform provider available for this operating system!");
		try
		{
			return (IPlatformProvider) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException | ClassCastException ex)
		{
			throw new IllegalArgumentException("Could not instantiate platform provider " + className + "! " + ex, ex);
		}
	}
}
