/*
 * One operating system as seen by the core library: a bundle of sub-APIs (apps, crypto, file
 * system, network, OS/hardware facts, POSIX, shell, system time). API.getPlatform returns the
 * instance for the OS the JVM runs on.
 */
package nl.zendefen.core.platform;

public interface IPlatform
{
	IAppApi getAppApi();

	ICryptoAPI getCryptoApi();

	IFileSystemApi getFileSystemApi();

	INetworkApi getNetworkApi();

	IPlatformApi getPlatformApi();

	String getPlatformName();

	IPosixApi getPosixApi();

	IShellApi getShellApi();

	ISystemTimeApi getSystemTimeApi();
}
