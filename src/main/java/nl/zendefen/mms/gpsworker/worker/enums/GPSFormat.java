/*
 * Describes the byte stream format a receiver emits, each constant with an integer code; Other is
 * a pseudo value with code -1. The predicates sort formats by mixing, by binary versus text
 * content and by vendor payload. Callers can therefore choose parsers from these properties rather
 * than by naming constants.
 */
package nl.zendefen.mms.gpsworker.worker.enums;

public enum GPSFormat {
    NMEA(0), // Standard NMEA
    UBX(1), // Ublox binary, only!
    UBX_NMEA(2), // Ublox NMEA mixed format
    XBUS(3), // XBUS, not mixable
    NVTL_ASC_NMEA(4), // NMEA + Novatel ASCII (Mixed)
    NVTL_MXD_NMEA(5), // NMEA + Novatel Binary (Mixed)
    APX_GRP(6), // Applanix binary format (groups), not mixable


    // Pseudo
    Other(-1);

    public final int value;

    private GPSFormat(final int i) {
        value = i;
    }

    public boolean isMixedFormat() {
        return switch (this) {
            case UBX_NMEA, NVTL_ASC_NMEA, NVTL_MXD_NMEA -> true;
            default -> false;
        };
    }

    /**
     * Mixed formats such as UBX_NMEA are both binary and textual, while Other is neither.
     */
    public boolean containsBinaryData() {
        return switch (this) {
            case UBX_NMEA, NVTL_MXD_NMEA, UBX, XBUS, APX_GRP -> true;
            default -> false;
        };
    }

    public boolean containsTextualData() {
        return switch (this) {
            case NMEA, NVTL_ASC_NMEA, NVTL_MXD_NMEA, UBX_NMEA -> true;
            default -> false;
        };
    }

    public boolean containsUbloxBinary() {
        return switch (this) {
            case UBX_NMEA, UBX -> true;
            default -> false;
        };
    }

    public boolean isXSens() {
        return switch (this) {
            case XBUS -> true;
            default -> false;
        };
    }

    /**
     * Gives the same result as containsTextualData, since every textual format here carries NMEA.
     */
    public boolean containsNMEA() {
        return switch (this) {
            case NVTL_ASC_NMEA, NVTL_MXD_NMEA, UBX_NMEA, NMEA -> true;
            default -> false;
        };
    }

    public boolean containsNovAtelASCII() {
        return switch (this) {
            case NVTL_ASC_NMEA, NVTL_MXD_NMEA -> true;
            default -> false;
        };
    }

    public boolean containsApplanixGroups() {
        return this == APX_GRP;
    }

    /**
     * NVTL_MXD_NMEA is the only format that reports both NovAtel binary and NovAtel ASCII.
     */
    public boolean containsNovAtelBinary() {
        return this == NVTL_MXD_NMEA;
    }
}
