/*
 * Enumerates the lifecycle states a worker can report, from creation through initialization,
 * device detection and configuration to recording, stopping and shutdown, with ERROR available for
 * a failure at any stage.
 */
package nl.zendefen.multicam.workers;

/**
 * Worker lifecycle status.
 */
public enum WorkerStatus {
    CREATED,        // Worker created but not initialized
    INITIALIZING,   // Worker is initializing
    INITIALIZED,    // Worker ready for detection
    DETECTING,      // Worker is detecting cameras/microphones
    DETECTED,       // Detection complete
    CONFIGURING,    // Worker is configuring
    CONFIGURED,     // Worker ready for recording
    RECORDING,      // Worker is actively recording
    STOPPING,       // Worker is stopping
    STOPPED,        // Worker stopped but not destroyed
    ERROR,          // Worker encountered an error
    SHUTDOWN        // Worker is shutting down
}
