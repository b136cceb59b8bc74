/*
 * Precision of an MTData2 value, the two lowest bits of its XDI: IEEE float or double, or the
 * Xsens fixed-point formats 12.20 (4 bytes) and 16.32 (6 bytes). size is the bytes per value.
 */
package nl.zendefen.core.gps.xbus.protocol.mt2.enums;

public enum XDataType {
    Float32(0x0, 4),
    Fp1220(0x1, 4),
    Fp1632(0x2, 6),
    Float64(0x3, 8);

    public static final int MASK = 0x3;

    public final int value;
    public final int size;

    XDataType(int value, int size) {
        this.value = value;
        this.size = size;
    }

    public static XDataType fromXDI(int xdi) {
        return values()[xdi & MASK];
    }
}
