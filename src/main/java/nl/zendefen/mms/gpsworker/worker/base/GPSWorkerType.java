/*
 * Transport a GPS worker uses to reach its sensor; the factory dispatches on it.
 */
package nl.zendefen.mms.gpsworker.worker.base;

public enum GPSWorkerType {
    SERIAL,
    TCP,
    UDP
}
