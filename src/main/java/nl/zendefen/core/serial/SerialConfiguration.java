/*
 * Holds the settings for opening a serial port: device path, vendor and product ids, baud rate,
 * data bits, stop bits and parity.
 */
package nl.zendefen.core.serial;

import nl.zendefen.core.utils.json.SerializableBase;

/**
 * A serial device configuration.
 */
public class SerialConfiguration extends SerializableBase {
    /**
     * Defaults to an empty string, not null.
     */
    private String device_path = "";
    /**
     * Stored as Integer but read and set as int, so both ids default to 0.
     */
    private Integer device_pid =  0;
    private Integer device_vid = 0;
    /**
     * Unless changed, a port is set to 115200 baud, eight data bits, one stop bit and no parity.
     */
    private BaudRate baudrate = BaudRate.BAUD_115200;
    private DataBits databits = DataBits.Eight;
    private StopBits stopbits = StopBits.One;
    private Parity parity = Parity.None;


    public int getVendorId() {
        return device_vid;
    }

    public void setVendorId(int vid) {
        this.device_vid = vid;
    }

    public int getProductId() {
        return device_pid;
    }

    public void setProductId(int pid) {
        this.device_pid = pid;
    }

    public BaudRate getBaudrate() {
        return baudrate;
    }

    public DataBits getDatabits() {
        return databits;
    }

    public String getDevicePath() {
        return device_path;
    }

    public Parity getParity() {
        return parity;
    }

    public StopBits getStopbits() {
        return stopbits;
    }

    public void setBaudrate(BaudRate baudrate) {
        this.baudrate = baudrate;
    }

    public void setDatabits(DataBits databits) {
        this.databits = databits;
    }

    public void setDevicePath(String device_path) {
        this.device_path = device_path;
    }

    public void setParity(Parity parity) {
        this.parity = parity;
    }

    public void setStopbits(StopBits stopbits) {
        this.stopbits = stopbits;
    }


}
