/*
 * Settings of one USB-serial GPS worker (serial<id>.json): the GPS worker settings plus the serial
 * line (baud rate, data bits, stop bits and parity as usb-serial UsbSerialPort values), the
 * vendor id it was made for, and whether the worker is enabled.
 */
package nl.zendefen.multicam.workers.serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerType;

public class SerialConfig extends GPSWorkerConfiguration {

    private boolean enabled = true;
    private int baudRate = 115200;
    private int dataBits = UsbSerialPort.DATABITS_8;
    private int stopBits = UsbSerialPort.STOPBITS_1;
    /** Index None, Odd, Even, Mark, Space, the same numbers as UsbSerialPort.PARITY_*. */
    private int parity = UsbSerialPort.PARITY_NONE;
    private int preferredVendorId = 0;

    @Override
    public GPSWorkerType getType() {
        return GPSWorkerType.SERIAL;
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getBaudRate() { return baudRate; }
    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

    public int getDataBits() { return dataBits; }
    public void setDataBits(int dataBits) { this.dataBits = dataBits; }

    public int getStopBits() { return stopBits; }
    public void setStopBits(int stopBits) { this.stopBits = stopBits; }

    public int getParity() { return parity; }
    public void setParity(int parity) { this.parity = parity; }

    public int getPreferredVendorId() { return preferredVendorId; }
    public void setPreferredVendorId(int vendorId) { this.preferredVendorId = vendorId; }
}
