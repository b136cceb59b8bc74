/*
 * Produces the internal GPS worker for the MMS framework. The constructor stamps the worker id
 * onto the config as MMS id and display name; createWorker blocks, sleeping in 5-second steps,
 * until the config is enabled, sets the id as log appendix and builds an AndroidInternalGpsWorker
 * from the application context and that same config. The config object is also returned as the
 * factory's MMS configuration.
 */
package nl.zendefen.multicam.mms;

import android.content.Context;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.multicam.workers.internal.AndroidInternalGpsWorker;
import nl.zendefen.multicam.workers.internal.InternalGpsConfig;

/**
 * Factory for creating internal GPS workers from MMS configuration.
 */
public class InternalGpsWorkerFactory implements IWorkerFactory {
    
    private static final String LOG_TAG = "InternalGpsWorkerFactory";
    
    private final Context appContext;
    private final InternalGpsConfig config;
    private final String workerId;
    
    /**
     * @param context the application context
     * @param workerId the MMS worker id; also used as display name and log appendix
     * @param config the worker config
     */
    public InternalGpsWorkerFactory(Context context, String workerId, InternalGpsConfig config) {
        // Keeping the application context stops the factory from holding on to a shorter-lived
        // context passed in.
        this.appContext = context.getApplicationContext();
        this.workerId = workerId;
        this.config = config;
        // The id is written into the config at construction, before any worker exists, so the
        // configuration carries it while createWorker is still waiting.
        this.config.setMMSWorkerId(workerId);
        this.config.setMMSDisplayName(workerId);
    }
    
    @Override
    public IWorker createWorker() throws Exception {
        // Wait until enabled
        while (!config.isEnabled()) {
            // The wait has no timeout; an interrupt ends it with InterruptedException thrown out
            // of createWorker.
            Thread.sleep(5000);
        }
        Logger.info(LOG_TAG, "Creating internal GPS worker (GPS=" + config.isGpsEnabled() +
                ", IMU=" + config.isImuEnabled() + ")");
        // Logs carry the worker id
        config.setLogAppendix(workerId);
        return new AndroidInternalGpsWorker(appContext, config);
    }
    
    @Override
    public MMSConfiguration getMMSConfiguration() {
        return config;
    }
    
    @Override
    public String getWorkerTypeName() {
        // The name is fixed and does not include the worker id.
        return "Internal GPS Worker";
    }
}
