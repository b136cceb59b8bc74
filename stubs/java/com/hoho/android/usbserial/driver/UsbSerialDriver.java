/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver (outside code that no registry here
 * serves): a driver bound to one USB device that exposes its serial ports.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {

    List<UsbSerialPort> getPorts();
}
