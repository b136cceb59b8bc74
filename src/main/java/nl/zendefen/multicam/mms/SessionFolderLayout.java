/*
 * Pure functions that decide where a recording session's files go and what they are called, in two
 * layouts. In the flat layout every camera writes into the session root and names carry per-camera
 * prefixes. In the nested layout each device gets its own folder and GPS data goes under its own
 * subfolder. Nothing is stored; callers pass the flat flag and the names on every call.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class SessionFolderLayout {

    public static final String GPS_SUBDIR = "GPS";

    /**
     * Maximum UTF-8 byte length of a video file name; a longer name makes videoFileName use the
     * short generated form.
     */
    static final int MAX_FILE_NAME_BYTES = 255;

    private SessionFolderLayout() {
    }

    public static File cameraFolder(boolean flat, File sessionRoot, String deviceName) {
        return flat ? sessionRoot : new File(sessionRoot, deviceName);
    }

    public static File gpsFolder(boolean flat, File sessionRoot, String deviceName) {
        if (flat) {
            return sessionRoot;
        }
        File gps = new File(sessionRoot, GPS_SUBDIR);
        return deviceName == null || deviceName.isEmpty() ? gps : new File(gps, deviceName);
    }

    /**
     * A prefix is only needed when several cameras share one flat folder. For example, flat with 3
     * cameras and id "cam1" gives "cam1_", while one camera or the nested layout gives "".
     */
    public static String filePrefix(boolean flat, int enabledCameras, String cameraId) {
        if (flat && enabledCameras > 1 && cameraId != null && !cameraId.isEmpty()) {
            return cameraId + "_";
        }
        return "";
    }

    public static String frameTimestampsName(String prefix) {
        return (prefix == null ? "" : prefix) + "frame_timestamps.csv";
    }

    /**
     * Returns null in the nested layout or when there is no session leaf, and videoFileName then
     * uses its fallback. The camera holding the bare name gets the leaf alone; any other gets
     * leaf_id, e.g. "run7_cam2". A missing id also gives null.
     */
    public static String videoBaseName(boolean flat, boolean claimedBareName,
                                       String sessionLeaf, String cameraId) {
        if (!flat || sessionLeaf == null || sessionLeaf.isEmpty()) {
            return null;
        }
        if (claimedBareName) {
            return sessionLeaf;
        }
        return cameraId == null || cameraId.isEmpty() ? null : sessionLeaf + "_" + cameraId;
    }

    public static String videoFileName(String videoBase, String fallbackId, String extension) {
        if (videoBase != null) {
            String name = videoBase + "." + extension;
            // The length is counted in UTF-8 bytes, not chars, so multi-byte characters count
            // several times. For example, a 252-byte base plus ".mp4" is 256 bytes and falls back.
            if (name.getBytes(StandardCharsets.UTF_8).length <= MAX_FILE_NAME_BYTES) {
                return name;
            }
        }
        return "video_" + fallbackId + "." + extension;
    }

    /**
     * Flat mode returns the absolute path unchanged. Otherwise the root prefix and one leading
     * slash are stripped, e.g. root "/a/b" and path "/a/b/c/x" give "c/x"; a path outside the root
     * gives fallback.
     */
    public static String safRelativePath(boolean flat, String absPath,
                                         String rootAbsPath, String fallback) {
        if (flat) {
            return absPath;
        }
        if (rootAbsPath != null && absPath.startsWith(rootAbsPath)
                && (absPath.length() == rootAbsPath.length() || rootAbsPath.endsWith("/")
                    || absPath.charAt(rootAbsPath.length()) == '/')) {
            String rel = absPath.substring(rootAbsPath.length());
            return rel.startsWith("/") ? rel.substring(1) : rel;
        }
        return fallback;
    }
}
