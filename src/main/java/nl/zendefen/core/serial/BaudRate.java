/*
 * Serial line speeds in bits per second.
 */
package nl.zendefen.core.serial;

public enum BaudRate {
    BAUD_4800,
    BAUD_9600,
    BAUD_19200,
    BAUD_38400,
    BAUD_57600,
    BAUD_115200,
    BAUD_230400,
    BAUD_460800,
    BAUD_921600
}
