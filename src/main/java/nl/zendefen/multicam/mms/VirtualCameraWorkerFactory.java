/*
 * Supplies virtual camera workers to the MMS worker runner from one fixed configuration, and
 * reports that configuration as the worker's MMS configuration. Each createWorker call builds a
 * new worker from the same stored context and config, and waits until that config reports itself
 * enabled.
 */
package nl.zendefen.multicam.mms;

import android.content.Context;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;

/**
 * Factory for creating {@link VirtualCameraMmsWorker} instances.
 *
 * <p>Holds a reference to the application {@link Context} captured
 * once at construction time. {@link #createWorker()} passes this stored
 * context to the new worker.</p>
 */
public class VirtualCameraWorkerFactory implements IWorkerFactory {

    private static final String LOG_TAG = "VirtualCameraWorkerFactory";

    private final Context appContext;
    private final VirtualCameraConfig config;

    /**
     * @param context  any Context — application context is extracted internally
     * @param config   the configuration loaded for this virtual camera worker
     */
    public VirtualCameraWorkerFactory(Context context, VirtualCameraConfig config) {
        this.appContext = context.getApplicationContext();
        this.config = config;
    }

    @Override
    public String getWorkerTypeName() {
        // The MMS worker id is included, so several virtual camera factories can be told apart in
        // logs.
        return "Virtual Camera Worker (" + config.getMMSWorkerId() + ")";
    }

    @Override
    public IWorker createWorker() throws Exception {
        // Block until the worker is enabled in its configuration.
        while (!config.isEnabled()) {
            // Polls every 5 s with no timeout, so a disabled worker blocks the calling thread
            // until it is enabled or the thread is interrupted, in which case InterruptedException
            // propagates.
            Thread.sleep(5000);
        }
        Logger.info(LOG_TAG, "Creating virtual camera worker: " + config.getMMSWorkerId());
        IWorker worker = new VirtualCameraMmsWorker(appContext, config);
        Logger.info(LOG_TAG, "Virtual camera worker created: " + config.getMMSWorkerId());
        return worker;
    }

    @Override
    public MMSConfiguration getMMSConfiguration() {
        return config;
    }
}
