/*
 * Table of the USB GPS receivers the app recognises by vendor and product id: u-blox receivers
 * (CDC-ACM), XSens MTi units and their FTDI-based USB converter, and NovAtel receivers. Each entry
 * carries a description and the identifier the app builds worker ids and config file names from.
 */
package nl.zendefen.core.io.usb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WellKnownUSBDevice {

	private enum Kind { UBLOX, XSENS, NOVATEL }

	private static final List<WellKnownUSBDevice> GPS_DEVICES = Collections.unmodifiableList(Arrays.asList(
			new WellKnownUSBDevice(0x1546, 0x01a7, "u-blox 7", "ublox7", Kind.UBLOX),
			new WellKnownUSBDevice(0x1546, 0x01a8, "u-blox 8", "ublox8", Kind.UBLOX),
			new WellKnownUSBDevice(0x1546, 0x01a9, "u-blox 9", "ublox9", Kind.UBLOX),
			new WellKnownUSBDevice(0x2639, 0x0300, "XSens MTi", "xsensmti", Kind.XSENS),
			new WellKnownUSBDevice(0x2639, 0xd00d, "XSens USB converter", "xsensusb", Kind.XSENS),
			new WellKnownUSBDevice(0x0403, 0xd38b, "XSens USB-serial converter", "xsensftdi", Kind.XSENS),
			new WellKnownUSBDevice(0x09d7, 0x0100, "NovAtel GNSS receiver", "novatel", Kind.NOVATEL)));

	public final int vendorId;
	public final int productId;
	public final String description;
	public final String smd_internal_identifier;
	private final Kind kind;

	private WellKnownUSBDevice(int vendorId, int productId, String description, String smd_internal_identifier, Kind kind) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.description = description;
		this.smd_internal_identifier = smd_internal_identifier;
		this.kind = kind;
	}

	public boolean isXSens() {
		return kind == Kind.XSENS;
	}

	public boolean isUblox() {
		return kind == Kind.UBLOX;
	}

	public boolean isNovatel() {
		return kind == Kind.NOVATEL;
	}

	/** The known device with this vendor and product id, or null. */
	public static WellKnownUSBDevice findByVidPid(int vendorId, int productId) {
		for (WellKnownUSBDevice device : GPS_DEVICES) {
			if (device.vendorId == vendorId && device.productId == productId)
				return device;
		}
		return null;
	}

	public static List<WellKnownUSBDevice> getWellKnownGPSDevices() {
		return GPS_DEVICES;
	}
}
