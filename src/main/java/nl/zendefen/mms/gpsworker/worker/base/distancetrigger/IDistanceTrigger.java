package nl.zendefen.mms.gpsworker.worker.base.distancetrigger;

import java.io.IOException;

/**
 * Defines an object that can perform an action when it is triggered by the worker.
 */
public interface IDistanceTrigger extends AutoCloseable {
    /**
     * Trigger the distance trigger.
     *
     * @throws IOException If anything goes wrong.
     */
    void trigger() throws IOException;
}
