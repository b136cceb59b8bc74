/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (outside code that no registry here
 * serves): finds the driver for a USB device, first by its vendor/product id in the probe table
 * and, for the default prober, by a CDC-ACM interface pair (communication + data class).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class UsbSerialProber {

    private final ProbeTable probeTable;
    private final boolean probeCdcAcmByClass;

    public UsbSerialProber(ProbeTable probeTable) {
        this(probeTable, false);
    }

    private UsbSerialProber(ProbeTable probeTable, boolean probeCdcAcmByClass) {
        this.probeTable = probeTable;
        this.probeCdcAcmByClass = probeCdcAcmByClass;
    }

    /** FTDI's own ids (FT232R, FT2232, FT4232H, FT232H, FT230X) plus any CDC-ACM device. */
    public static UsbSerialProber getDefaultProber() {
        ProbeTable table = new ProbeTable();
        for (int pid : new int[]{0x6001, 0x6010, 0x6011, 0x6014, 0x6015}) {
            table.addProduct(0x0403, pid, FtdiSerialDriver.class);
        }
        return new UsbSerialProber(table, true);
    }

    /** Returns a driver for the device, or null when none serves it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass =
                probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass != null) {
            try {
                return driverClass.getConstructor(UsbDevice.class).newInstance(device);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (probeCdcAcmByClass && hasInterfaceClass(device, UsbConstants.USB_CLASS_COMM)
                && hasInterfaceClass(device, UsbConstants.USB_CLASS_CDC_DATA)) {
            return new CdcAcmSerialDriver(device);
        }
        return null;
    }

    private static boolean hasInterfaceClass(UsbDevice device, int usbClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == usbClass) {
                return true;
            }
        }
        return false;
    }
}
