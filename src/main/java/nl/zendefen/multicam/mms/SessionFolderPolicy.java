/*
 * Fixes once per recording session whether it uses the flat layout and how many workers share it,
 * then builds each camera's folder and file names with SessionFolderLayout. decisionFor latches a
 * Decision under a key made from the label and the two timestamps, so every camera of one session
 * asks the same latch with the same key; release drops that entry. The layout setting comes from
 * install through a volatile field, and until install is called isFlat returns false. cameraPlan
 * is the usual entry point and returns a CameraPlan that later gives the video base name.
 */
package nl.zendefen.multicam.mms;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.WorkerRunner;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.storage.SessionStorage;
import nl.zendefen.multicam.workers.internal.InternalGpsConfig;
import nl.zendefen.multicam.workers.serial.SerialConfig;
import nl.zendefen.multicam.workers.tcpip.TcpIpConfig;

public final class SessionFolderPolicy {

    /**
     * The single latch shared by all sessions; consistent per-session answers depend on every
     * caller going through it.
     */
    private static final SessionFolderLatch LATCH = new SessionFolderLatch();

    private static volatile SessionCoordinatorConfig config;

    private SessionFolderPolicy() {
    }

    public static boolean isFlat() {
        SessionCoordinatorConfig c = config;
        return c != null && c.isFlatSessionFolder();
    }

    /**
     * The leaf is computed before latching. The supplier reads the current flat setting and counts
     * enabled workers only in flat mode, because the nested layout needs no prefixes and uses {1,
     * 1}.
     */
    public static SessionFolderLatch.Decision decisionFor(RecordingParameters params) {
        String leaf = SessionStorage.folderNameFor(legacyLeaf(params));
        return LATCH.latch(keyOf(params), () -> {
            boolean flat = isFlat();
            int[] counts = flat ? countEnabled() : new int[]{1, 1};
            return new SessionFolderLatch.Decision(flat, leaf, counts[0], counts[1]);
        });
    }

    public static String keyOf(RecordingParameters params) {
        return SessionFolderLatch.keyOf(params.getLabel(), params.getTimestamp(), params.getUtcTimestamp());
    }

    public static void release(String key, SessionFolderLatch.Decision decision) {
        LATCH.release(key, decision);
    }

    /**
     * In flat mode with at most one camera, the camera tries to claim the bare session name. The
     * winner gets no prefix and any other camera gets an id prefix. In every other case the
     * Decision supplies the prefix.
     */
    public static CameraPlan cameraPlan(RecordingParameters params, String fullRoot,
                                        String deviceName, String cameraId) {
        SessionFolderLatch.Decision d = decisionFor(params);
        String leaf = sessionLeaf(d, params);
        File root = new File(fullRoot, leaf);

        boolean claimedBareName = false;
        String prefix;
        if (d.flat && d.cameras <= 1) {
            claimedBareName = LATCH.claimBareName(keyOf(params), d, cameraId);
            // A count of 2 forces filePrefix to return "id_"; a count of 1 would give an empty
            // prefix and clash with the camera that owns the bare name.
            prefix = claimedBareName ? "" : SessionFolderLayout.filePrefix(true, 2, cameraId);
        } else {
            prefix = d.cameraPrefix(cameraId);
        }
        return new CameraPlan(SessionFolderLayout.cameraFolder(d.flat, root, deviceName),
                SessionFolderLayout.frameTimestampsName(prefix), leaf, d.flat, claimedBareName);
    }

    /**
     * Latches a given decision under the params' key, bypassing the configuration and the worker
     * count.
     */
    static SessionFolderLatch.Decision latchForTest(RecordingParameters params,
                                                    SessionFolderLatch.Decision decision) {
        return LATCH.latch(keyOf(params), () -> decision);
    }

    /**
     * Flat sessions use the leaf fixed when the decision was latched; nested sessions rebuild it
     * from label and timestamp on every call.
     */
    static String sessionLeaf(SessionFolderLatch.Decision decision, RecordingParameters params) {
        return decision.flat ? decision.leaf : legacyLeaf(params);
    }

    static String legacyLeaf(RecordingParameters params) {
        return SessionCoordinator.buildRecordingLeafName(params.getLabel(), params.getTimestamp());
    }

    /**
     * Immutable result of cameraPlan. It keeps the flat and bare-name flags private so
     * videoBaseName names the video in line with the chosen folder and prefix.
     */
    public static final class CameraPlan {
        public final File targetFolder;
        public final String frameTimestampsName;
        public final String sessionLeaf;

        private final boolean flat;
        private final boolean bareName;

        CameraPlan(File targetFolder, String frameTimestampsName, String sessionLeaf,
                   boolean flat, boolean bareName) {
            this.targetFolder = targetFolder;
            this.frameTimestampsName = frameTimestampsName;
            this.sessionLeaf = sessionLeaf;
            this.flat = flat;
            this.bareName = bareName;
        }

        public String videoBaseName(String cameraId) {
            return SessionFolderLayout.videoBaseName(flat, bareName, sessionLeaf, cameraId);
        }
    }

    /**
     * Builds one entry per worker of a known config type with its enabled flag and lets
     * WorkerCounter reduce them to the two counts the Decision takes. With no runner manager, or
     * on any runtime exception, it returns {2, 2}. Both values are above one, so cameraPlan then
     * takes the prefixed path and names stay distinct.
     */
    private static int[] countEnabled() {
        try {
            WorkerRunnerManager runners = MultiCamApplication.getInstance().getWorkerRunnerManager();
            if (runners == null) {
                return new int[]{2, 2};
            }
            // The loop walks a new list built from the manager's contexts, so later changes to the
            // returned collection do not affect this count.
            List<WorkerRunner.WorkerRunnerContext> contexts = new ArrayList<>(runners.getWorkerContexts());
            List<WorkerCounter.Entry> entries = new ArrayList<>();
            for (WorkerRunner.WorkerRunnerContext ctx : contexts) {
                MMSConfiguration mmsConfig = ctx.getWorkerFactory().getMMSConfiguration();
                WorkerCounter.Kind kind;
                // Only these five config types are counted; a worker with any other configuration
                // type is left out of the entries.
                if (mmsConfig instanceof CameraMmsConfig) {
                    kind = WorkerCounter.Kind.CAMERA;
                    entries.add(new WorkerCounter.Entry(kind, ((CameraMmsConfig) mmsConfig).isEnabled()));
                } else if (mmsConfig instanceof VirtualCameraConfig) {
                    kind = WorkerCounter.Kind.VIRTUAL_CAMERA;
                    entries.add(new WorkerCounter.Entry(kind, ((VirtualCameraConfig) mmsConfig).isEnabled()));
                } else if (mmsConfig instanceof InternalGpsConfig) {
                    kind = WorkerCounter.Kind.INTERNAL_GPS;
                    entries.add(new WorkerCounter.Entry(kind, ((InternalGpsConfig) mmsConfig).isEnabled()));
                } else if (mmsConfig instanceof SerialConfig) {
                    kind = WorkerCounter.Kind.SERIAL_GPS;
                    entries.add(new WorkerCounter.Entry(kind, ((SerialConfig) mmsConfig).isEnabled()));
                } else if (mmsConfig instanceof TcpIpConfig) {
                    kind = WorkerCounter.Kind.TCP_GPS;
                    entries.add(new WorkerCounter.Entry(kind, ((TcpIpConfig) mmsConfig).isEnabled()));
                }

            }
            return WorkerCounter.count(entries);
        } catch (RuntimeException e) {
            return new int[]{2, 2};
        }
    }

    /**
     * Sets the configuration that isFlat reads; passing null makes every later session nested.
     */
    public static void install(SessionCoordinatorConfig cfg) {
        config = cfg;
    }
}
