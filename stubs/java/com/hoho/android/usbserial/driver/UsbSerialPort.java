/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (outside code that no registry here serves).
 * Only the members this app calls: open, setParameters, read, write and close of one serial port,
 * done over Android's USB host API by the drivers in this package. Constant values follow the
 * library's (the app stores parity and stop bits as these numbers).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {

    int DATABITS_5 = 5;
    int DATABITS_6 = 6;
    int DATABITS_7 = 7;
    int DATABITS_8 = 8;

    int STOPBITS_1 = 1;
    int STOPBITS_1_5 = 3;
    int STOPBITS_2 = 2;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    /** Claims the port's interface(s) on the given connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Reads at most one USB packet into dest. A timeout of 0 waits until data arrives; otherwise
     * 0 is returned when nothing arrived in time.
     */
    int read(byte[] dest, int timeout) throws IOException;

    /** Writes all of src, each bulk transfer waiting at most timeout milliseconds (0 = forever). */
    void write(byte[] src, int timeout) throws IOException;

    /** Releases the port and closes the connection it was opened with. */
    @Override
    void close() throws IOException;
}
