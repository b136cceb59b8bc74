/*
 * Tracks one recording session on disk. The constructor validates the recordings root, stamps
 * start times, then computes the recording folder and creates it if missing. The folder is the
 * root, plus optional data-type and worker sub-directories, plus an effective label. That label is
 * the hub request's label, else its timestamp, else the start time in milliseconds for directory
 * recordings. The path is recomputed from the hub parameters on every call rather than stored, and
 * the stop times stay at -1 until tagStop is called.
 */
package nl.zendefen.mms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public class Recording {
    /** Tag for logging */
    public static final String logtag = "Recording";
    
    /* Private data members */
    private final RecordingParameters hub_parameters;
    /**
     * Decides between single-file and directory layout; it is not null-checked, and a null type
     * counts as a directory recording.
     */
    private final RecordingType type;
    /**
     * The root must be non-empty; the two sub-directory names are optional and are skipped in the
     * path when null or empty.
     */
    private final String root_path_recordings, datatype_dirname, worker_dirname;

    /* Private data members */
    private long start_system_currtime_millis = -1, start_system_nanotime = -1;
    /**
     * Both stop values hold -1 until tagStop runs; the start values are overwritten in the
     * constructor.
     */
    private long stop_system_currtime_millis = -1, stop_system_nanotime = -1;

    /*
     * Constructor
     */

    /**
     * Creates an entry object for keeping track of a recording session
     *
     * @param hubrequest The MMS-Hub recording request.
     * @param datatype_dirname Name to use for data-type sub-directory
     * @param worker_dirname Name to use for worker sub-directory
     * @throws IOException on I/O error
     */
    public Recording(
            RecordingParameters hubrequest,
            RecordingType type,
            String root_path_recordings,
            String worker_dirname,
            String datatype_dirname
    ) throws IOException {

        if (root_path_recordings == null || root_path_recordings.isEmpty()) {
            throw new IllegalArgumentException("Recordings root cannot be left null or empty!");
        }

        this.start_system_nanotime = System.nanoTime();
        // Start times must be set before the folder path is computed below, because the label
        // fallback reads the start milliseconds.
        this.start_system_currtime_millis = System.currentTimeMillis();

        // Label and timestamp are read from this object on every path computation, not captured
        // here.
        this.hub_parameters = Objects.requireNonNull(hubrequest);
        this.type = type;
        this.root_path_recordings = root_path_recordings;
        this.worker_dirname = worker_dirname;
        this.datatype_dirname = datatype_dirname;

        Logger.debug(logtag, "Tagged recording start nanotime: " + Long.toString(this.start_system_nanotime) + " and system time: " + Long.toString(this.start_system_currtime_millis));

        /* Get recording path and further validate/create */
        File rec_path = getRecordingFolderPath();

        /* If the root path already exists but is not a directory, that is a problem! */
        if (rec_path.exists() && !rec_path.isDirectory()) {
            // For example, a regular file already sitting at the folder path makes construction
            // fail here.
            throw new IOException(
                    "Path already exists but is not a directory!"
            );
        }

        /* If the directory does not exist yet, try to create it */
        if (!rec_path.exists()) {
            Logger.info(logtag, "Attempting creation of recording folder: " + rec_path.toString());

            // mkdirs also returns false when the folder appeared in the meantime, so the second
            // exists check accepts that case and fails only when the folder is still missing.
            if (!rec_path.mkdirs() && !rec_path.exists()) {
                throw new IOException(
                        "Could not create recording folder: " + rec_path.toString()
                );
            }
        }
    }

    /**
     * Get whether the recording encompasses one single file (other types of recordings encompass a subdirectory)
     *
     * @return is single file recording
     */
    public boolean isSingleFileRecording() {
    	// Only Video counts as single-file; every other type, and null, is treated as a directory
    	// recording.
    	return type == RecordingType.Video;
    }
    
    /* =========================================================================
     * Recording control methods
     * ========================================================================= */

    /**
     * Tag the system's nanotime and system time from the stop timestamp in the
     * entry.
     */
    public void tagStop() {
        // Calling tagStop again overwrites the earlier stop values.
        this.stop_system_nanotime = System.nanoTime();
        this.stop_system_currtime_millis = System.currentTimeMillis();

        Logger.debug(logtag, "Tagged recording stop nanotime: " + Long.toString(this.stop_system_nanotime) + " and system time: " + Long.toString(this.stop_system_currtime_millis));
    }

    /* =========================================================================
     * Calculation methods
     * ========================================================================= */

    /**
     * Returns the effective label for this recording, to use on disk. This
     * label is either the label set in the recording request from MMS-Hub,
     * or as a fall-back lacking a label from the hub, the timestamp from the
     * hub or as a fall-back lacking timestamp from the hub, the start of the
     * recording (only for recordings that are not single-file recordings).
     *
     * @return the effective label
     */
    public String getEffectiveRecordingLabel() {
    	/* Get current values of label and timestamp from parameters */
    	String rec_label = hub_parameters.getLabel(), rec_timestamp = hub_parameters.getTimestamp();
    	
    	/* Initialize effective label */
        String effectiveLabel = rec_label;
        
        /* If effective label is not set or empty, set that to use label from MMS-Hub, or otherwise use the timestamp supplied by MMS-Hub */
        if (effectiveLabel == null || effectiveLabel.isEmpty()) {
        	/* Set effective label to provided timestamp if provided */
            effectiveLabel = rec_timestamp == null || rec_timestamp.isEmpty() ? null : rec_timestamp;
            
            /* If effective label is still not set, and we assume a directory recording, then we simply use the system time that indicated the start of the recording as the label */
            if (effectiveLabel == null && !isSingleFileRecording()) {
            	// Example: with no hub label or timestamp and a start time of 1234567890123 ms,
            	// the label is "1234567890123"; a video recording in the same case gets null
            	// instead.
            	effectiveLabel = Long.toString(start_system_currtime_millis);
            }
        }
        
        /* Return constructed label */
        return effectiveLabel;
    }
    
    /**
     * Get the name of the directory to use as recording directory
     *
     * @return recording directory name
     */
    public String getRecordingFolderName() {
        // The folder name is exactly the effective label, so it can be null for single-file
        // recordings.
        return getEffectiveRecordingLabel();
    }
    /**
     * Get the full path to the recording folder to store the recording in
     *
     * @return full path to the recording folder
     */
    public File getRecordingFolderPath() {
    	/* Initialize list */
        List<String> path_parts = new ArrayList<String>();
        
        /* Add configured datatype name (if present) to path parts */
        if (datatype_dirname != null && !datatype_dirname.isEmpty()) {
            path_parts.add(datatype_dirname);
        }
        
        /* Add configured worker name (if present) to path parts */
        if (worker_dirname != null && !worker_dirname.isEmpty()) {
            path_parts.add(worker_dirname);
        }
        
        /* Add recording folder name to the path parts */
        String rec_folder_name = getRecordingFolderName();
        // A null label, possible only for single-file recordings without a hub label or timestamp,
        // leaves the path ending at the worker or data-type directory.
        if (rec_folder_name != null) path_parts.add(rec_folder_name);
        
        /* Construct the objects for the individually ordered path parts */
        int path_depth = path_parts.size();
        String[] path_parts_as_array = new String[path_depth];
        path_parts.toArray(path_parts_as_array);
        
        /* Take recordings root directory path */
        String cumulative_path = getRecordingsRootPath();
        File cumulative_file = new File(cumulative_path);

        /* Add datatype, worker and recording folder names to the recordings root directory path in order */
        for (int i = 0; i < path_depth; i++) {
            // Example: root "/rec", data type "video", worker "w1" and label "run7" give
            // /rec/video/w1/run7.
            cumulative_file = new File(cumulative_file, path_parts_as_array[i]);
        }
        
        /* The resulting folder must lie within the recordings root directory */
        Path root_dir = new File(cumulative_path).toPath().toAbsolutePath().normalize();
        Path rec_dir = cumulative_file.toPath().toAbsolutePath().normalize();
        // Normalizing both paths resolves parts such as ".." in a label, so a label like "../x"
        // that escapes the root is rejected; since the constructor calls this method, such a
        // recording cannot be created.
        if (!rec_dir.startsWith(root_dir)) {
            throw new IllegalArgumentException(
                    "Recording folder path lies outside the recordings root: " + cumulative_file.toString()
            );
        }
        
        /* Return the final file */
        return cumulative_file;
    }
    
    /* Returns hub parameters defining the recording */
    public RecordingParameters getHubParameters() {
    	return this.hub_parameters;
    }

    /* Data selector methods */

    public RecordingType getRecordingType() {
        return this.type;
    }
    
    /**
     * Get the recordings root directory path
     *
     * @return recordings root path
     */
    public String getRecordingsRootPath() {
    	return this.root_path_recordings;
    }
    
    /**
     * Get start of the recording (system nanotime)
     *
     * @return system nanotime for start of the recording
     */
    public long getStartCurrTimeNanos() {
        // Value of System.nanoTime at construction; it has no fixed origin and is only useful as a
        // difference, for example against getStopCurrTimeNanos.
        return this.start_system_nanotime;
    }
    
    /**
     * Get start time of the recording (UTC timestamp from system time)
     *
     * @return system currenttimemillis for start of the recording
     */
    public long getStartSystemTimeMillis() {
        // Wall-clock milliseconds since the epoch at construction, also used as the fallback
        // label.
        return this.start_system_currtime_millis;
    }
    
    /**
     * Get stop of the recording (system nanotime)
     *
     * @return system nanotime for stop of the recording
     */
    public long getStopCurrTimeNanos() {
        // Returns -1 until tagStop has been called.
        return this.stop_system_nanotime;
    }
    
    /**
     * Get stop time of the recording (UTC timestamp from system time)
     *
     * @return system currenttimemillis for stop of the recording
     */
    public long getStopSystemTimeMillis() {
        // Returns -1 until tagStop has been called, and otherwise the wall-clock milliseconds at
        // that call.
        return this.stop_system_currtime_millis;
    }
    
    /**
     * Get name of worker directory used for the recording
     *
     * @return worker directory name
     */
    public String getWorkerDirName() {
        return this.worker_dirname;
    }
}
