/*
 * Stand-in for usb-serial-for-android's FtdiSerialDriver (outside code that no registry here
 * serves): one port per interface of an FTDI USB-serial chip (used by XSens and NovAtel
 * receivers). Vendor requests reset the port and set baud rate and line format; the two modem
 * status bytes FTDI puts in front of every received packet are stripped from read data.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FtdiSerialDriver implements UsbSerialDriver {

    private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int STATUS_BYTES = 2;

    private final List<UsbSerialPort> ports;

    public FtdiSerialDriver(UsbDevice device) {
        List<UsbSerialPort> list = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            list.add(new FtdiSerialPort(device, i));
        }
        this.ports = Collections.unmodifiableList(list);
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    static class FtdiSerialPort extends CommonUsbSerialPort {

        FtdiSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        /** wIndex of the vendor requests: the 1-based channel on the chip. */
        private int channel() {
            return portNumber + 1;
        }

        private void vendorRequest(int request, int value, int index) throws IOException {
            if (connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, 5000) < 0) {
                throw new IOException("FTDI vendor request " + request + " failed");
            }
        }

        @Override
        protected void openInterfaces() throws IOException {
            claim(device.getInterface(portNumber));
            findBulkEndpoints(device.getInterface(portNumber));
            vendorRequest(SIO_RESET, 0, channel());
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            if (dataBits < DATABITS_7 || dataBits > DATABITS_8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            if (parity < PARITY_NONE || parity > PARITY_SPACE) {
                throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            int stopBitsCode;
            switch (stopBits) {
                case STOPBITS_1: stopBitsCode = 0; break;
                case STOPBITS_1_5: stopBitsCode = 1; break;
                case STOPBITS_2: stopBitsCode = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            // Divisor of the 3 MHz base clock in eighths; the fraction goes in as a 3-bit code.
            int divisor8 = (24000000 + baudRate / 2) / baudRate;
            int encoded;
            if (divisor8 == 8) {
                encoded = 0;
            } else if (divisor8 == 12) {
                encoded = 1;
            } else {
                int[] fractionCode = {0, 3, 2, 4, 1, 5, 6, 7};
                encoded = (divisor8 >> 3) | (fractionCode[divisor8 & 7] << 14);
            }
            int index = ((encoded >> 16) << 8) | channel();
            vendorRequest(SIO_SET_BAUD_RATE, encoded & 0xFFFF, index);
            vendorRequest(SIO_SET_DATA, dataBits | (parity << 8) | (stopBitsCode << 11), channel());
        }

        @Override
        protected int filterReadData(byte[] data, int length) {
            if (length <= STATUS_BYTES) {
                return 0;
            }
            System.arraycopy(data, STATUS_BYTES, data, 0, length - STATUS_BYTES);
            return length - STATUS_BYTES;
        }
    }
}
