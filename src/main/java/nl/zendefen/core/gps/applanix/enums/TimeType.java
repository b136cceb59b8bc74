/*
 * Time base of the two timestamps in an Applanix group's time/distance fields. One byte holds
 * both: the low nibble selects time 1, the high nibble time 2. Values outside the table give
 * Unknown.
 */
package nl.zendefen.core.gps.applanix.enums;

public enum TimeType {
  POS(0),
  GPS(1),
  UTC(2),
  User(3),
  Unknown(-1);

  public final int value;

  TimeType(int value) {
    this.value = value;
  }

  private static TimeType fromValue(int value) {
    for (TimeType t : values())
      if (t.value == value)
        return t;
    return Unknown;
  }

  public static TimeType time1FromByte(byte time_types) {
    return fromValue(time_types & 0x0F);
  }

  public static TimeType time2FromByte(byte time_types) {
    return fromValue((time_types >> 4) & 0x0F);
  }
}
