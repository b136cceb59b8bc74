/*
 * Coordinate system of an MTData2 value, bits 2-3 of its XDI: East-North-Up, North-East-Down or
 * North-West-Up. The fourth bit pattern is unused and gives null.
 */
package nl.zendefen.core.gps.xbus.protocol.mt2.enums;

public enum XCRS {
    ENU(0x0),
    NED(0x4),
    NWU(0x8);

    public static final int MASK = 0xC;

    public final int value;

    XCRS(int value) {
        this.value = value;
    }

    public static XCRS fromXDI(int xdi) {
        for (XCRS crs : values())
            if (crs.value == (xdi & MASK))
                return crs;
        return null;
    }
}
