/*
 * UBX message classes (the class byte of a UBX frame). Bytes outside the table give UNKNOWN, so
 * looking a class up never throws.
 */
package nl.zendefen.core.gps.ubx.protocol;

public enum MessageClassId {
    UNKNOWN(-1),
    NAV(0x01),
    RXM(0x02),
    INF(0x04),
    ACK(0x05),
    CFG(0x06),
    UPD(0x09),
    MON(0x0A),
    AID(0x0B),
    TIM(0x0D),
    ESF(0x10),
    MGA(0x13),
    LOG(0x21),
    SEC(0x27),
    HNR(0x28),
    NMEA(0xF0),
    PUBX(0xF1);

    public final short value;

    MessageClassId(int value) {
        this.value = (short) value;
    }

    public static MessageClassId fromByte(short value) {
        for (MessageClassId c : values())
            if (c.value == value)
                return c;
        return UNKNOWN;
    }
}
