/*
 * Audio capture mode of a camera recording: none, or the microphone (mono AAC through
 * MediaRecorderSink). The display name is the label of the settings dropdown, which
 * AudioModeMapping.fromDialogChoice matches exactly; the persisted form is AudioModeMapping's.
 */
package nl.zendefen.multicam.workers.camera;

public enum AudioMode {
    DISABLED("No audio"),
    MIC("Microphone");

    private final String displayName;

    AudioMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
