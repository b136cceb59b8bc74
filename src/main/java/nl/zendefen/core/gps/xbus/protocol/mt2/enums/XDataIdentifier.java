/*
 * MTData2 data identifiers of the Xsens MT protocol: the output quantity of a 16-bit XDI with
 * its precision (XDataType) and coordinate-system (XCRS) bits masked off. Also used by name in
 * $XBOUT sentences and xsenscfg.json.
 */
package nl.zendefen.core.gps.xbus.protocol.mt2.enums;

public enum XDataIdentifier {
    Temperature(0x0810),
    UtcTime(0x1010),
    PacketCounter(0x1020),
    SampleTimeFine(0x1060),
    SampleTimeCoarse(0x1070),
    Quaternion(0x2010),
    RotationMatrix(0x2020),
    EulerAngles(0x2030),
    BaroPressure(0x3010),
    DeltaV(0x4010),
    Acceleration(0x4020),
    FreeAcceleration(0x4030),
    AccelerationHR(0x4040),
    AltitudeEllipsoid(0x5020),
    PositionEcef(0x5030),
    LatLon(0x5040),
    GnssPvtData(0x7010),
    GnssSatInfo(0x7020),
    GnssPvtPulse(0x7030),
    RateOfTurn(0x8020),
    DeltaQ(0x8030),
    RateOfTurnHR(0x8040),
    RawAccGyrMagTemp(0xA010),
    RawGyroTemps(0xA020),
    MagneticField(0xC020),
    VelocityXYZ(0xD010),
    StatusByte(0xE010),
    StatusWord(0xE020),
    DeviceId(0xE080),
    LocationId(0xE090);

    public static final int MASK = 0xFFF0;

    public final int value;

    XDataIdentifier(int value) {
        this.value = value;
    }

    /** The quantity of a full XDI, or null when this table does not know it. */
    public static XDataIdentifier fromXDI(int xdi) {
        for (XDataIdentifier id : values())
            if (id.value == (xdi & MASK))
                return id;
        return null;
    }
}
