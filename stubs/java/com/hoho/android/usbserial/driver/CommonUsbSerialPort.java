/*
 * Part of the usb-serial-for-android stand-in (outside code that no registry here serves): what
 * the CDC-ACM and FTDI ports share. open claims the driver's interface(s) and finds the bulk
 * endpoints; read queues one UsbRequest for at most one packet (timeout 0) or does a bulk
 * transfer with a timeout; write sends bulk transfers until all bytes are out; close releases the
 * interfaces and closes the connection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the subclass claim interfaces and pick bulk endpoints through claim and findBulkEndpoints
 * during open, and undoes any partial open by releasing what was claimed and clearing the
 * connection; read, write and close work on a local copy of the volatile connection and throw when
 * it is null.
 */
abstract class CommonUsbSerialPort implements UsbSerialPort {

    protected final UsbDevice device;
    protected final int portNumber;

    protected volatile UsbDeviceConnection connection;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;

    private final List<UsbInterface> claimed = new ArrayList<>();
    private UsbRequest readRequest;

    CommonUsbSerialPort(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
    }

    /** Claims the interface(s) this port uses and sets readEndpoint and writeEndpoint. */
    protected abstract void openInterfaces() throws IOException;

    /** Turns the raw bytes of one packet into payload bytes; returns the payload length. */
    protected int filterReadData(byte[] data, int length) {
        return length;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Port already open");
        }
        if (connection == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        this.connection = connection;
        try {
            openInterfaces();
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk in/out endpoints on " + device.getDeviceName());
            }
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("Could not initialize USB read request");
            }
        } catch (IOException | RuntimeException e) {
            releaseAll(connection);
            this.connection = null;
            throw e;
        }
    }

    protected void claim(UsbInterface usbInterface) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        claimed.add(usbInterface);
    }

    protected void findBulkEndpoints(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = ep;
            } else {
                writeEndpoint = ep;
            }
        }
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            throw new IOException("Port not open");
        }
        // This stub caps each read at one max-size packet, unlike the library, which can fill dest
        // with several packets per call.
        int len = Math.min(dest.length, readEndpoint.getMaxPacketSize());
        int count;
        if (timeout != 0) {
            count = conn.bulkTransfer(readEndpoint, dest, len, timeout);
            if (count < 0) {
                return 0;
            }
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, len);
            if (!readRequest.queue(buffer, len)) {
                throw new IOException("Queueing USB read request failed");
            }
            if (conn.requestWait() == null) {
                throw new IOException("Waiting for USB read request failed");
            }
            count = buffer.position();
        }
        return filterReadData(dest, count);
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            throw new IOException("Port not open");
        }
        int offset = 0;
        while (offset < src.length) {
            int count = conn.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
            if (count <= 0) {
                throw new IOException("USB write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += count;
        }
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            throw new IOException("Port not open");
        }
        connection = null;
        releaseAll(conn);
    }

    private void releaseAll(UsbDeviceConnection conn) {
        if (readRequest != null) {
            readRequest.close();
            readRequest = null;
        }
        for (UsbInterface usbInterface : claimed) {
            conn.releaseInterface(usbInterface);
        }
        claimed.clear();
        conn.close();
    }
}
