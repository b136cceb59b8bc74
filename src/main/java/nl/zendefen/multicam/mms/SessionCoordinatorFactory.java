/*
 * Gives the worker runtime new SessionCoordinator instances built around one config supplied at
 * construction. The same config object is also returned as the worker's MMS configuration, so
 * settings applied to it reach each coordinator.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;

/**
 * Factory for creating SessionCoordinator instances.
 */
public class SessionCoordinatorFactory implements IWorkerFactory {

    private static final String LOG_TAG = "SessionCoordinatorFactory";

    /**
     * The same instance goes to every worker created here and is returned by getMMSConfiguration.
     */
    private final SessionCoordinatorConfig config;

    public SessionCoordinatorFactory(SessionCoordinatorConfig config) {
        this.config = config;
    }

    @Override
    public IWorker createWorker() throws Exception {
        Logger.info(LOG_TAG, "Creating session coordinator");
        return new SessionCoordinator(config);
    }

    @Override
    public MMSConfiguration getMMSConfiguration() {
        return config;
    }

    @Override
    public String getWorkerTypeName() {
        return "Session Coordinator";
    }
}
