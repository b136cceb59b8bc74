/*
 * Holds the coordinator's settings: the recordings root that each start passes to SessionStorage,
 * and the flat-folder flag that the settings page writes through its field name. One instance is
 * shared through the factory, so every coordinator it creates sees changes to it.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.mms.configuration.MMSConfiguration;

/**
 * Configuration for SessionCoordinator.
 *
 * All sessions are saved to a single recordings root folder, organized by session.
 */
public class SessionCoordinatorConfig extends MMSConfiguration {

    /**
     * Empty until set; used as the root folder for each session's SessionStorage.
     */
    private String recordingsRootPath;

    /**
     * Flat session folder layout setting. false = one subfolder per worker; true = camera and
     * GPS workers write directly into the session folder, and a worker id prefix is added to
     * file names that would otherwise collide - see {@link SessionFolderPolicy}. Exposed as
     * the "Flat session folder" property of SessionCoordinator; applies from the next
     * recording on.
     *
     * volatile: written from the settings and read by the workers while resolving their
     * folder at start-recording time.
     */
    private volatile boolean flatSessionFolder = false;

    /**
     * The root starts empty, and the worker id and display name are fixed for every instance.
     */
    public SessionCoordinatorConfig() {
        this.recordingsRootPath = "";
        setMMSWorkerId("sessioncoordinator");
        setMMSDisplayName("Session Coordinator");
    }

    public String getRecordingsRootPath() {
        return recordingsRootPath;
    }

    public boolean isFlatSessionFolder() {
        return flatSessionFolder;
    }

    public void setFlatSessionFolder(boolean flatSessionFolder) {
        this.flatSessionFolder = flatSessionFolder;
    }

    public void setRecordingsRootPath(String path) {
        this.recordingsRootPath = path;
    }
}
