/*
 * Creates the trigger object for one output configuration, given the worker that requests it; any
 * failure propagates as an Exception.
 */
package nl.zendefen.mms.gpsworker.worker.base.distancetrigger;

import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;

public interface IDistanceTriggerFactory {
    IDistanceTrigger createTriggerOutput(
            GPSWorkerBase caller,
            DistanceTriggerConfig.DistanceTriggerOutputConfig config)
            throws Exception;
}
