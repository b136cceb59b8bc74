/*
 * Builds the list of cameras a recording can use from Camera2 characteristics in three passes: one
 * marks logical multi-cameras and collects their physical sub-camera IDs, one gathers
 * concurrent-camera combinations, and one walks every ID and drops cameras that fail the
 * concurrency or sub-camera rule or lack BACKWARD_COMPATIBLE output. A final step narrows the list
 * to one rear or front camera when the selection asks for it. A failure to read one camera only
 * skips that camera. A failure elsewhere is logged and whatever was collected so far is returned,
 * so callers always get a list, possibly empty, and never an exception.
 */
package nl.zendefen.multicam.workers.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.zendefen.multicam.logging.SystemLogger;

/**
 * Detects available camera devices using Camera2 API.
 * When the device reports concurrent camera combinations, only cameras that appear in one of them
 * are listed. Otherwise physical sub-cameras of logical multi-cameras are skipped, so the same
 * camera does not appear multiple times; the logical camera is used instead.
 * Only BACKWARD_COMPATIBLE cameras are listed.
 */
public class CameraDetector {
    private static final String LOG_TAG = "CameraDetector";

    /**
     * Information about a detected camera
     */
    public static class CameraInfo {
        /**
         * Camera2 ID as listed by CameraManager.getCameraIdList.
         */
        private final String cameraId;
        private final String direction; // BACK, FRONT, EXTERNAL or UNKNOWN
        /**
         * True only for a camera that reported the LOGICAL_MULTI_CAMERA capability, which is
         * checked only on API 28 and newer.
         */
        private final boolean isLogical;

        public CameraInfo(String cameraId, String direction, boolean isLogical) {
            this.cameraId = cameraId;
            this.direction = direction;
            this.isLogical = isLogical;
        }

        public String getCameraId() {
            return cameraId;
        }

        public String getDirection() {
            return direction;
        }

        public boolean isLogical() {
            return isLogical;
        }
    }

    /**
     * Detect the usable cameras on the device.
     *
     * @param context Android context
     * @param logger System logger
     * @param cameraSelection Camera selection mode (0=All, 1=Rear, 2=Front, 3=No camera)
     * @return List of detected usable cameras
     */
    public static List<CameraInfo> detectCameras(Context context, SystemLogger logger, int cameraSelection) {
        // Returned as is on every early exit, so the result is never null.
        List<CameraInfo> cameras = new ArrayList<>();

        // Skip camera detection if "No camera" mode is selected
        if (cameraSelection == 3) {
            logger.info(LOG_TAG, "Camera selection = No camera: skipping camera detection");
            return cameras;
        }

        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // A null manager ends detection with an empty list instead of failing later on the
            // first manager call.
            if (manager == null) {
                logger.error(LOG_TAG, "CameraManager not available");
                return cameras;
            }

            String[] cameraIds = manager.getCameraIdList();

            // Log total camera count so it's always clear how many cameras the system reports
            logger.info(LOG_TAG, "Found " + cameraIds.length + " camera ID(s) from system");

            // Identify which camera IDs are logical multi-cameras and their physical sub-cameras
            Set<String> logicalCameraIds = new HashSet<>();
            Set<String> allPhysicalSubIds = new HashSet<>();
            // The logical-camera capability and getPhysicalCameraIds exist only from API 28. On
            // older devices both sets stay empty, so no camera is treated as logical or as a
            // sub-camera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (String id : cameraIds) {
                    try {
                        CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                        int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                        if (capabilities != null) {
                            for (int cap : capabilities) {
                                if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                                    logicalCameraIds.add(id);
                                    Set<String> physicalIds = chars.getPhysicalCameraIds();
                                    if (physicalIds != null) {
                                        allPhysicalSubIds.addAll(physicalIds);
                                        logger.info(LOG_TAG, "Camera " + id + " is logical multi-camera, physical sub-cameras: " + physicalIds);
                                    }
                                    // Stops scanning this camera's capabilities once the logical
                                    // flag is handled, so each ID is recorded at most once.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A camera whose characteristics fail here is simply not marked logical;
                        // the main loop reads it again and decides on its own.
                        logger.warning(LOG_TAG, "Failed to query capabilities for camera " + id + ": " + e.getMessage());
                    }
                }
            }

            // Query concurrent camera combinations (API 30+)
            Set<String> concurrentCameraIds = getConcurrentCameraIds(manager, logger);

            // An ID is kept only if it passes, in order, the concurrency or sub-camera rule and
            // then the BACKWARD_COMPATIBLE check; an exception for one ID skips only that ID.
            for (String cameraId : cameraIds) {
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    // Get lens facing direction
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    String direction = getFacingString(facing);
                    // Both flags come from the sets built above, so on API below 28 they are
                    // always false.
                    boolean isLogical = logicalCameraIds.contains(cameraId);
                    boolean isPhysicalSubCamera = allPhysicalSubIds.contains(cameraId);

                    // A non-empty concurrent set changes the rule. Sub-cameras that appear in a
                    // combination are kept even though they sit behind a logical camera, and a
                    // logical camera that is missing from every combination is dropped.
                    if (!concurrentCameraIds.isEmpty()) {
                        // We have concurrent camera data — only include cameras in a combination
                        if (!concurrentCameraIds.contains(cameraId)) {
                            logger.info(LOG_TAG, "Skipping camera: id=" + cameraId +
                                       ", direction=" + direction + " (not in any concurrent combination)");
                            continue;
                        }
                    } else {
                        // No concurrent camera data (e.g. API < 30 or concurrent API not supported).
                        // Physical sub-cameras hidden behind logical cameras would make the same
                        // camera appear multiple times, so skip them and use the logical camera.
                        if (isPhysicalSubCamera) {
                            logger.info(LOG_TAG, "Skipping physical sub-camera: id=" + cameraId +
                                       ", direction=" + direction + " (no concurrent support, using logical camera instead)");
                            continue;
                        }
                    }

                    // Filter to only BACKWARD_COMPATIBLE cameras (those that can be used with a Surface directly)
                    // Non BACKWARD_COMPATIBLE cameras are typically for specific data types (e.g., depth-only Z16)
                    if (!hasBackwardCompatibleCapability(characteristics)) {
                        logger.info(LOG_TAG, "Skipping non-BACKWARD_COMPATIBLE camera: id=" + cameraId +
                                   ", direction=" + direction);
                        continue;
                    }

                    // This camera is usable
                    cameras.add(new CameraInfo(cameraId, direction, isLogical));
                    logger.info(LOG_TAG, "Detected usable camera: id=" + cameraId +
                               ", direction=" + direction + (isLogical ? " (logical)" : " (physical)"));

                } catch (Exception e) {
                    logger.warning(LOG_TAG, "Skipping camera " + cameraId + ": failed to read characteristics: " + e.getMessage());
                }
            }

            // Apply camera selection filter
            if (cameraSelection != 0) {
                // 0=All, 1=Rear, 2=Front
                String targetDirection = (cameraSelection == 1) ? "BACK" : "FRONT";
                // Picks the first camera in detection order whose direction matches. With cameras
                // [0 BACK, 1 FRONT, 2 BACK] and selection 1, camera 0 is chosen. Any selection
                // other than 0 and 1 that reaches this point targets FRONT.
                CameraInfo selectedCamera = null;
                for (CameraInfo cam : cameras) {
                    if (cam.getDirection().equals(targetDirection)) {
                        selectedCamera = cam;
                        break;
                    }
                }

                // With a match, the result shrinks to that single camera; without one, the
                // unfiltered list is kept rather than returning nothing.
                if (selectedCamera != null) {
                    // Log all filtered out cameras
                    for (CameraInfo cam : cameras) {
                        // An identity comparison is enough here because selectedCamera is one of
                        // the objects in this list.
                        if (cam != selectedCamera) {
                            logger.info(LOG_TAG, "Skipping camera: id=" + cam.getCameraId() +
                                       ", direction=" + cam.getDirection() +
                                       " (limited to single " + targetDirection + " camera)");
                        }
                    }
                    // A new list is built instead of modifying the one iterated above.
                    cameras = new ArrayList<>();
                    cameras.add(selectedCamera);
                } else {
                    logger.warning(LOG_TAG, "No " + targetDirection + " camera found, using all detected cameras");
                }
            }

            logger.info(LOG_TAG, "Usable cameras after filtering: " + cameras.size());

        } catch (Exception e) {
            // Catches failures outside the per-camera reads, such as getCameraIdList throwing.
            // cameras then holds whatever was added before the failure, possibly without the
            // selection filter applied.
            logger.error(LOG_TAG, "Failed to detect cameras", e);
        }

        return cameras;
    }

    /**
     * Query concurrent camera combinations and return the set of all camera IDs
     * that can be used concurrently (i.e., any camera in any combination).
     */
    private static Set<String> getConcurrentCameraIds(CameraManager manager, SystemLogger logger) {
        // An empty result is the signal the caller uses to fall back to the sub-camera rule.
        Set<String> result = new HashSet<>();
        // getConcurrentCameraIds exists only from API 30, so older devices always get the empty
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Set<Set<String>> combinations = manager.getConcurrentCameraIds();
                if (combinations != null && !combinations.isEmpty()) {
                    for (Set<String> combination : combinations) {
                        // Membership in any combination is enough, and which IDs can run together
                        // is not kept. For example, combinations {0,1} and {0,2} yield {0,1,2},
                        // even though 1 and 2 are never paired.
                        result.addAll(combination);
                    }
                    logger.info(LOG_TAG, "Concurrent camera combinations: " + combinations +
                               ", usable IDs: " + result);
                } else {
                    logger.info(LOG_TAG, "Concurrent camera support: none");
                }
            } catch (Exception e) {
                // A query failure is treated like having no concurrency data, and the empty set is
                // returned.
                logger.warning(LOG_TAG, "Failed to query concurrent camera support: " + e.getMessage());
            }
        } else {
            logger.info(LOG_TAG, "Concurrent camera check: not available (API < 30)");
        }
        return result;
    }

    /**
     * Check if any logical multi-camera ID exists in the full camera list (other than the given one).
     */
    private static boolean hasLogicalCameraId(String[] allCameraIds, Set<String> logicalCameraIds, String excludeId) {
        for (String id : allCameraIds) {
            if (!id.equals(excludeId) && logicalCameraIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the camera has BACKWARD_COMPATIBLE capability.
     * BACKWARD_COMPATIBLE cameras can be used with SurfaceTexture/MediaRecorder directly.
     * Non BACKWARD_COMPATIBLE cameras (e.g., depth-only Z16) require special handling.
     */
    private static boolean hasBackwardCompatibleCapability(CameraCharacteristics characteristics) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // Missing capability data counts as not backward compatible, so such a camera is skipped.
        if (capabilities == null) {
            return false;
        }
        for (int cap : capabilities) {
            if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert LENS_FACING integer to string representation
     */
    private static String getFacingString(Integer facing) {
        // A null facing and any value other than front, back or external map to UNKNOWN; such
        // cameras stay listed but never match a rear or front selection.
        if (facing == null) {
            return "UNKNOWN";
        }
        switch (facing) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                return "FRONT";
            case CameraCharacteristics.LENS_FACING_BACK:
                return "BACK";
            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                return "EXTERNAL";
            default:
                return "UNKNOWN";
        }
    }
}
