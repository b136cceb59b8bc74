/*
 * Reads and writes unsigned integers and floats in little- or big-endian byte order from byte
 * arrays, and copies the remaining content of a ByteBuffer into an array.
 */
package nl.zendefen.core.utils;

import java.nio.ByteBuffer;

public final class Binary {
    private Binary() {
    }

    public static short readUInt8(byte b) {
        return (short) (b & 0xFF);
    }

    public static int readUInt16LE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int readUInt16BE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static long readUInt32LE(byte[] data, int offset) {
        return (readUInt16LE(data, offset) & 0xFFFFL) | ((long) readUInt16LE(data, offset + 2) << 16);
    }

    public static double readFloat64LE(byte[] data, int offset) {
        long bits = readUInt32LE(data, offset) | (readUInt32LE(data, offset + 4) << 32);
        return Double.longBitsToDouble(bits);
    }

    /**
     * Writes the low 16 bits of value at offset, least significant byte first.
     */
    public static void encodeUInt16LE(byte[] dst, int offset, int value) {
        dst[offset] = (byte) value;
        dst[offset + 1] = (byte) (value >> 8);
    }

    /**
     * @return the bytes from the buffer's position to its limit; the buffer's position is left as is
     */
    public static byte[] byteBuffToArray(ByteBuffer buffer) {
        return byteBuffToArray(buffer, buffer.remaining());
    }

    /**
     * @return the first length bytes from the buffer's position; the buffer's position is left as is
     */
    public static byte[] byteBuffToArray(ByteBuffer buffer, int length) {
        byte[] out = new byte[length];
        buffer.duplicate().get(out);
        return out;
    }
}
