/*
 * Names the receiver hardware behind a worker, each constant with an integer code. From the device
 * it derives the preferred trajectory source and which vendor components are present.
 */
package nl.zendefen.mms.gpsworker.worker.enums;

public enum GPSDevice {
    Other(0),
    Ublox(2),
    XSensUblox(3), // XSens with ublox
    NovAtel(4),
    Applanix(5);

    final public int value;

    GPSDevice(final int i) {
        this.value = i;
    }


    public TrajectorySource getPreferredTrajectorySource() {
        return switch (this) {
            case NovAtel, Applanix, XSensUblox -> TrajectorySource.SensorFused;
            default -> TrajectorySource.NonFused;
        };
    }


    public boolean hasApplanix() {
        return this == Applanix;
    }

    public boolean hasNovAtel() {
        return this == NovAtel;
    }

    public boolean hasUblox() {
        return this == Ublox || this == XSensUblox;
    }

    public boolean hasXSens() {
        return this == XSensUblox;
    }

    /**
     * XSensUblox alone reports both hasXSens and hasUblox, and that is what makes it composite.
     */
    public boolean isCompositeDevice() {
        return this == XSensUblox;
    }
}
