/*
 * Kind of data a recording worker writes. Its name is the default data-type folder of a recording
 * (RecordingWorkerBase.createRecording uses toString when no folder name is configured).
 */
package nl.zendefen.mms;

public enum RecordingType {
    Video,
    GPS
}
