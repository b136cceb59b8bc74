/*
 * Holds the settings of one numbered virtual camera worker, defaulting to an enabled 1920x1080 MP4
 * capture at 30 fps with GPS source "none". It derives the worker id and the folder name from its
 * index.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.mms.workers.RecordingWorkerConfig;
import nl.zendefen.multicam.workers.camera.CameraEngine;

public class VirtualCameraConfig extends RecordingWorkerConfig {

    private boolean enabled = true;
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    private int targetFps = 30;
    private String outputFormat = "MP4";
    private String gpsSource = "none";
    private int virtualIndex = 0;

    public VirtualCameraConfig() {
    }

    /**
     * Only this constructor derives the id and display name; setVirtualIndex later changes the
     * index alone. Index 2 gives id and name "virtualcamera2".
     */
    public VirtualCameraConfig(int index) {
        this();
        this.virtualIndex = index;
        setMMSWorkerId(buildWorkerId(index));
        setMMSDisplayName(buildWorkerId(index));
    }

    public static String buildWorkerId(int index) {
        return "virtualcamera" + index;
    }

    /**
     * Index 2 gives "HW_VIRTUAL_2".
     */
    public static String buildWorkerDir(int index) {
        return "HW_VIRTUAL_" + index;
    }

    /**
     * Converts the stored format text through OutputFormatMapping on each call, so a
     * setOutputFormat change takes effect on the next call.
     */
    public CameraEngine.VideoOutputFormat resolveOutputFormat() {
        return OutputFormatMapping.fromPersisted(outputFormat);
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getVideoWidth() { return videoWidth; }
    public void setVideoWidth(int videoWidth) { this.videoWidth = videoWidth; }

    public int getVideoHeight() { return videoHeight; }
    public void setVideoHeight(int videoHeight) { this.videoHeight = videoHeight; }

    public int getTargetFps() { return targetFps; }
    public void setTargetFps(int targetFps) { this.targetFps = targetFps; }

    public String getOutputFormat() { return outputFormat; }
    public void setOutputFormat(String outputFormat) { this.outputFormat = outputFormat; }

    public String getGpsSource() { return gpsSource; }
    public void setGpsSource(String gpsSource) { this.gpsSource = gpsSource; }

    public int getVirtualIndex() { return virtualIndex; }
    public void setVirtualIndex(int virtualIndex) { this.virtualIndex = virtualIndex; }
}
