/*
 * Holds what one worker card shows: fixed identity fields and mutable status flags that callers
 * update and WorkerStatusAdapter reads to choose the status text and color.
 */
package nl.zendefen.multicam.ui;

import nl.zendefen.multicam.workers.WorkerStatus;

/**
 * Data class for worker display information.
 * 
 * Holds the information needed to display a worker card,
 * including sensor status, MMS connection status, and state.
 */
public class WorkerDisplayInfo {
    
    /**
     * Used by WorkerStatusAdapter.updateWorker as the key for finding the card to replace.
     */
    private final String workerId;
    private final String workerType;
    private final String hardwareId;
    /**
     * Starts as CREATED, which the adapter shows as DISCONNECTED when no other flag applies.
     */
    private WorkerStatus state;
    private boolean sensorConnected;
    private boolean enabledForRecording;

    /** Whether the worker is currently connected to the MMS. */
    private boolean mmsConnected;
    
    /** Whether a fallback was used for this hardware. */
    private boolean fallbackUsed;
    
    /** Optional error message if in error state. */
    private String errorMessage;
    
    public WorkerDisplayInfo(String workerId, String workerType, String hardwareId) {
        this.workerId = workerId;
        this.workerType = workerType;
        this.hardwareId = hardwareId;
        this.state = WorkerStatus.CREATED;
        // Starting true means a new card does not show NO SENSOR until a caller sets it false.
        this.sensorConnected = true;  // Assume connected until detection fails
        // Starts enabled; when false it overrides every other flag and the card shows DISABLED.
        this.enabledForRecording = true;
    }
    
    // Getters
    
    public String getWorkerId() {
        return workerId;
    }
    
    public String getWorkerType() {
        return workerType;
    }
    
    public String getHardwareId() {
        return hardwareId;
    }
    
    public WorkerStatus getState() {
        return state;
    }
    
    public boolean isSensorConnected() {
        return sensorConnected;
    }

    public boolean isMmsConnected() {
        return mmsConnected;
    }

    public boolean isEnabledForRecording() {
        return enabledForRecording;
    }
    
    public boolean isFallbackUsed() {
        return fallbackUsed;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    // Setters
    
    public void setState(WorkerStatus state) {
        this.state = state;
    }
    
    public void setSensorConnected(boolean sensorConnected) {
        this.sensorConnected = sensorConnected;
    }

    public void setMmsConnected(boolean mmsConnected) {
        this.mmsConnected = mmsConnected;
    }
    
    public void setEnabledForRecording(boolean enabledForRecording) {
        this.enabledForRecording = enabledForRecording;
    }
    
    public void setFallbackUsed(boolean fallbackUsed) {
        this.fallbackUsed = fallbackUsed;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
