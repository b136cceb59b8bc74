/*
 * Lists where GNSS correction data comes from, each constant with a stable integer code. The
 * predicates group the constants by transport (MQTT, NTRIP), by proxying, by wire protocol and by
 * L-band need. getRTKMode and getRTKProtocol combine these groups into an RTKMode and an
 * RTKFormat. fromInt and fromString turn stored codes or names back into constants, and throw
 * IllegalArgumentException when nothing matches.
 */
package nl.zendefen.mms.gpsworker.worker.enums;

import java.util.Objects;

import nl.zendefen.core.gps.rtk.enums.RTKFormat;
import nl.zendefen.core.gps.rtk.enums.RTKMode;

public enum CorrectionSource {
    None(0),
    SBAS(1),
    LBAND_SPARTN(2),
    MQTT_SPARTN(3),
    NTRIP_RTCM3(4), /* NTRIP, RTCM 3 Protocol */
    TERRASTAR_IP(5), /* VeriPos over IP */
    NOVATELMULTI(6), /* NovAtel Multi */
    PROXY_NTRIP_RTCM3(7), /* Proxies mountpoints -> RTK */
    PROXY_MQTT_SPARTN(8), // proxies MQTT -> RTK
    TERRASTAR(9);


    /**
     * Code matched by fromInt. The codes are unique, so a lookup finds at most one constant.
     */
    public final int value;

    CorrectionSource(final int i) {
        this.value = i;
    }

    public boolean sourceIsMQTT() {
        return switch (this) {
            case MQTT_SPARTN, PROXY_MQTT_SPARTN -> true;
            default -> false;
        };
    }

    public boolean sourceIsNTRIP() {
        return switch (this) {
            // TERRASTAR_IP is an NTRIP transport here, yet its protocol is reported as VeriPos,
            // not RTCM 3.
            case NTRIP_RTCM3, TERRASTAR_IP, PROXY_NTRIP_RTCM3 -> true;
            default -> false;
        };
    }

    public boolean isProxied() {
        return switch (this) {
            case PROXY_MQTT_SPARTN, PROXY_NTRIP_RTCM3 -> true;
            default -> false;
        };
    }

    public boolean protocolIsRTCM3() {
        return switch (this) {
            case NTRIP_RTCM3, PROXY_NTRIP_RTCM3 -> true;
            default -> false;
        };
    }

    public boolean protocolIsVeriPos() {
        return switch(this) {
            case TERRASTAR_IP -> true;
            default -> false;
        };
    }

    public boolean protocolIsSPARTN() {
        return switch (this) {
            case MQTT_SPARTN, PROXY_MQTT_SPARTN, LBAND_SPARTN-> true;
            default -> false;
        };
    }

    public boolean needsLBand() {
        switch (this) {
            case LBAND_SPARTN, TERRASTAR -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * The checks run in this order: None, MQTT, NTRIP, then sources inside the receiver.
     * NOVATELMULTI matches none of them and yields null, so callers must handle a null mode.
     */
    public RTKMode getRTKMode() {
        if (this == CorrectionSource.None) {
            return RTKMode.DisableRTK;
        }

        if (this.sourceIsMQTT()) {
            return RTKMode.MQTT;
        } else if (this.sourceIsNTRIP()) {
            return RTKMode.NTRIP;
        } else if (this == CorrectionSource.SBAS || this == CorrectionSource.LBAND_SPARTN || this == CorrectionSource.TERRASTAR) {
            return RTKMode.GNSSInternal;
        }

        return null;
    }

    /**
     * SBAS, TERRASTAR and NOVATELMULTI fall through every check and return null. For example,
     * PROXY_MQTT_SPARTN maps to SPARTN and TERRASTAR_IP maps to VERIPOS.
     */
    public RTKFormat getRTKProtocol() {
        if (this == None) {
            return RTKFormat.None;
        }

        if (this.protocolIsRTCM3()) {
            return RTKFormat.RTCM3;
        } else if (this.protocolIsSPARTN()) {
            return RTKFormat.SPARTN;
        } else if (this.protocolIsVeriPos()) {
            return RTKFormat.VERIPOS;
        }

        return null;
    }




    /**
     * Scans values() in order. For example, 7 gives PROXY_NTRIP_RTCM3, while 10 or -1 throws.
     */
    public static CorrectionSource fromInt(int val) {
        for (CorrectionSource type : values()) {
            if (type.value == val)
                return type;
        }

        throw new IllegalArgumentException("Invalid RTK solution value");
    }

    public static CorrectionSource fromString(String str) {
        // Both sides are lower-cased with the default locale, so "ntrip_rtcm3" and "NTRIP_RTCM3"
        // both match. A null name throws NullPointerException.
        str = Objects.requireNonNull(str).toLowerCase();

        for (CorrectionSource type : values()) {
            if (type.name().toLowerCase().equals(str)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid RTK solution name!");
    }
}
