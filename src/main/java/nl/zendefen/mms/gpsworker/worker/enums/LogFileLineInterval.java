/*
 * Lists the allowed spacings between log file lines, each with a millisecond value and a display
 * name. Either one maps back to its constant.
 */
package nl.zendefen.mms.gpsworker.worker.enums;

import java.util.Objects;

public enum LogFileLineInterval {
    /**
     * -1 and 0 are markers, not spacings. The real intervals run from 100 to 1000 ms in 100 ms
     * steps.
     */
    DISABLED(-1, "DISABLED"),
    UNRESTRICTED(0, "UNRESTRICTED"),
    MS100(100, "100ms"),
    MS200(200, "200ms"),
    MS300(300, "300ms"),
    MS400(400, "400ms"),
    MS500(500, "500ms"),
    MS600(600, "600ms"),
    MS700(700, "700ms"),
    MS800(800, "800ms"),
    MS900(900, "900ms"),
    MS1000(1000, "1000ms");


    final public int interval_millis;
    final public String display_name;


    LogFileLineInterval(int interval_millis, String display_name) {
        this.interval_millis = interval_millis;
        this.display_name = display_name;
    }


    /**
     * Matching ignores case, so "100MS" finds MS100. Unknown names throw.
     */
    public static LogFileLineInterval fromDisplayName(String disp_name) {
        Objects.requireNonNull(disp_name);

        for (LogFileLineInterval val : LogFileLineInterval.values()) {
            if (val.display_name.equalsIgnoreCase(disp_name)) {
                return val;
            }
        }

        throw new IllegalArgumentException("Illegal display name for log file line interval enumeration!");
    }

    /**
     * Only exact values match, so 150 throws rather than rounding to a neighbour.
     */
    public static LogFileLineInterval fromInterval(int interval_millis) {
        for (LogFileLineInterval val : LogFileLineInterval.values()) {
            if (val.interval_millis == interval_millis) {
                return val;
            }
        }
        throw new IllegalArgumentException("Illegal interval value for LogFileLineInterval enumeration!");
    }
}
