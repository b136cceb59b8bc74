/*
 * Reports OS and hardware identity by returning fields of android.os.Build, with OSFamily fixed to
 * Android. Only the serial number lookup can fail; it falls back from Build.getSerial to the
 * static Build.SERIAL field.
 */
package nl.zendefen.android.platform;

import android.os.Build;

import java.util.Date;

import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IPlatformApi;

public class AndroidPlatformApi implements IPlatformApi {
	private static final String logtag = "AndroidPlatformApi";
	
	@Override
	public OSFamily getOSFamily() {
		return OSFamily.Android;
	}
	
	@Override
	public String getOSName() {
		// Returns the same CODENAME value as getOSVersionName.
		return Build.VERSION.CODENAME;
	}

	@Override
	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getOSVersionName() {
		return Build.VERSION.CODENAME;
	}

	@Override
	public String getHardwareSerialNumber() {
		String serialNumber;
		
		try {
			// On recent Android versions this needs a privileged permission and throws
			// SecurityException without it, which leads to the fallback below.
			serialNumber = Build.getSerial();
		} catch(Exception ex) {
			Logger.warning(logtag, "Failed to get device serial number via Build.getSerial()! " + ex);
			
			// Fall back to the static SERIAL field
			Logger.debug(logtag, "Attempting to get serial number from SERIAL static const field");
			serialNumber = Build.SERIAL;
		}
		
		return serialNumber;
	}

	@Override
	public String getHardwareBrand() {
		return Build.BRAND;
	}

	@Override
	public String getHardwareDevice() {
		return Build.DEVICE;
	}

	@Override
	public String getHardwareBootloaderVersion() {
		return Build.BOOTLOADER;
	}

	@Override
	public Date getHardwareBuildTime() {
		// Build.TIME is milliseconds since the Unix epoch, which is the unit Date takes.
		return new Date(Build.TIME);
	}

	@Override
	public String getHardwareFingerprint() {
		return Build.FINGERPRINT;
	}

	@Override
	public String getHardwareId() {
		return Build.ID;
	}

	@Override
	public String getHardwareDisplayName() {
		return Build.DISPLAY;
	}

	@Override
	public String getHardwareManufacturer() {
		return Build.MANUFACTURER;
	}
	
	@Override
	public String getHardwareProductName() {
		return Build.PRODUCT;
	}
}
