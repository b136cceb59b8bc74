/*
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver (outside code that no registry here
 * serves): one port over a USB CDC-ACM device (e.g. u-blox receivers). The port claims the
 * communication and data interfaces, moves data over the data interface's bulk endpoints and sets
 * baud rate, data bits, parity and stop bits with the class request SET_LINE_CODING.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RECIP_INTERFACE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        // This stub always exposes exactly one port, unlike the library's driver, which can give
        // one port per CDC function on a composite device.
        this.ports = Collections.singletonList(new CdcAcmSerialPort(device));
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    static class CdcAcmSerialPort extends CommonUsbSerialPort {

        private int controlIndex;

        CdcAcmSerialPort(UsbDevice device) {
            super(device, 0);
        }

        @Override
        protected void openInterfaces() throws IOException {
            UsbInterface control = null;
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (control == null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    control = usbInterface;
                } else if (data == null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    data = usbInterface;
                }
            }
            // Single-interface devices carry control requests and bulk data on the same interface.
            if (data == null && device.getInterfaceCount() == 1) {
                data = device.getInterface(0);
            }
            if (data == null) {
                throw new IOException("No CDC data interface on " + device.getDeviceName());
            }
            if (control != null) {
                claim(control);
            }
            claim(data);
            controlIndex = (control != null ? control : data).getId();
            findBulkEndpoints(data);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            if (dataBits < DATABITS_5 || dataBits > DATABITS_8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            if (parity < PARITY_NONE || parity > PARITY_SPACE) {
                throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            byte stopBitsCode;
            switch (stopBits) {
                case STOPBITS_1: stopBitsCode = 0; break;
                case STOPBITS_1_5: stopBitsCode = 1; break;
                case STOPBITS_2: stopBitsCode = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(USB_RECIP_INTERFACE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex,
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }
    }
}
