/*
 * Identity of the operating system and the hardware it runs on, as reported by the platform.
 */
package nl.zendefen.core.platform;

import java.util.Date;

public interface IPlatformApi
{
	enum OSFamily
	{
		Android, Linux, Windows
	}

	OSFamily getOSFamily();

	String getOSName();

	String getOSVersion();

	String getOSVersionName();

	String getHardwareSerialNumber();

	String getHardwareBrand();

	String getHardwareDevice();

	String getHardwareBootloaderVersion();

	Date getHardwareBuildTime();

	String getHardwareFingerprint();

	String getHardwareId();

	String getHardwareDisplayName();

	String getHardwareManufacturer();

	String getHardwareProductName();
}
