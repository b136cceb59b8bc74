/*
 * Produces camera workers for the MMS framework from a single CameraMmsConfig. createWorker
 * blocks, sleeping in 5-second steps, until the config reports enabled, then builds a
 * CameraMmsWorker and initializes its engine before returning it. The same config object serves as
 * the factory's MMS configuration and supplies the camera id and direction for log lines and the
 * type name.
 */
package nl.zendefen.multicam.mms;

import android.content.Context;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;

/**
 * Factory for creating camera workers from MMS configuration.
 */
public class CameraWorkerFactory implements IWorkerFactory {
    
    private static final String LOG_TAG = "CameraWorkerFactory";
    
    private final Context appContext;
    private final CameraMmsConfig config;
    
    public CameraWorkerFactory(Context context, CameraMmsConfig config) {
        // Keeping the application context instead of the passed one stops the factory from holding
        // on to a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.config = config;
    }
    
    @Override
    public IWorker createWorker() throws Exception {
        // Wait until enabled
        while (!config.isEnabled()) {
            Thread.sleep(5000);
        }
        Logger.info(LOG_TAG, "Creating camera worker: " + config.getCameraId() + " (" + config.getDirection() + ")");
        CameraMmsWorker worker = new CameraMmsWorker(appContext, config);
        
        // Initialize the camera engine before the worker is handed out
        worker.initializeEngine();
        
        Logger.info(LOG_TAG, "Camera worker created: " + config.getCameraId() + " (" + config.getDirection() + ")");

        return worker;
    }
    
    @Override
    public MMSConfiguration getMMSConfiguration() {
        return config;
    }
    
    @Override
    public String getWorkerTypeName() {
        return "Camera Worker (" + config.getCameraId() + " " + config.getDirection() + ")";
    }
}
