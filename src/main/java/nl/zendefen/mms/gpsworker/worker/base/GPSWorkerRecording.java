/*
 * Describes a GPS recording on disk: the folder name and the base names and paths of the files a
 * GPS worker writes into it. The constructor builds a per-worker appendix from a source string and
 * the configuration's log appendix, and the getters combine it with the hub parameters' label and
 * timestamp. The .gps, .dat and .nmea files use the plain base name, while .raw and .txt use the
 * unique name, so several workers in one recording do not write to the same raw or text file.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public class GPSWorkerRecording extends Recording {
    private String appendix;

    public GPSWorkerRecording(RecordingParameters params, GPSWorkerConfiguration config, String appendix_source) throws IOException {
        super(params, RecordingType.GPS, config.getRecordingRootPath(), "", "video");
        Objects.requireNonNull(config);
        Objects.requireNonNull(appendix_source);

        // Construct the appendix string from the worker configuration
        // Lowercase, remove spaces, dashes, underscores, dots and other punctuation marks (except commas)
        appendix_source = appendix_source.toLowerCase().replace(" ", "").replaceAll("(-|_|\\^|#|\\.|:|;|/)","");

        String logField = config.getLogAppendix();
        appendix = appendix_source;

        if (logField != null) {
            // Use the appendix field for discriminating between multiple recordings
            // of the same worker type
            if (!logField.isEmpty()) {
                appendix = appendix + "_" + logField;
            }
        }

        // With log appendix "front" the result is "rovergps1a_front_serial"; a null or empty log
        // appendix gives "rovergps1a_serial".
        appendix = appendix + "_serial";
    }

    @Override
    public String getRecordingFolderName() {
        return getHubParameters().getLabel();
    }

    // Get the name and timestamp of the recording
    // Note: uses the backend parameters
    public String getFileBaseName() {
        RecordingParameters params = this.getHubParameters();
        String name = params.getLabel();
        String timestamp = params.getTimestamp();

        // Treat a missing label as empty
        if (name == null) {
            name = "";
        }

        // The timestamp is appended only when present and not already part of the label: label
        // "run7" with timestamp "T1" gives "run7_T1", while label "run7_T1" stays as is.
        if (timestamp != null && !timestamp.isEmpty() && !name.contains(timestamp)) {
            name = name + "_" + timestamp;
        }

        return name;
    }

    // Append the appendix field, depending on the configuration of this worker.
    // This allows more than one worker to have its own file with a unique name.
    public String getFileUniqueBaseName() {
        // Filename without extension
        String filename = getFileBaseName();
        if (appendix != null && !appendix.isEmpty()) {
            filename = filename + "_" + appendix;
        }
        return filename;
    }

    // Get the file path of the file
    public File getGPSFile() {
        return new File(getRecordingFolderPath(), getFileBaseName() + ".gps");
    }
    public File getDATFile() {
        return new File(getRecordingFolderPath(), getFileBaseName() + ".dat");
    }
    public File getNMEAFile() {
        return new File(getRecordingFolderPath(), getFileBaseName() + ".nmea");
    }
    public File getRawFile() {
        return new File(getRecordingFolderPath(), getFileUniqueBaseName() + ".raw");
    }
    public File getSerialLoggerFile() {
        return new File(getRecordingFolderPath(), getFileUniqueBaseName() + ".txt");
    }

    public String getAppendix() {
        return appendix;
    }

}
