/*
 * Builds a BroadcastHub per worker for workers whose MMS configuration names the broadcast
 * transport: the hub talks to the MMS bridge app (targetPackageName) over Android broadcasts and
 * connects in the background, so creating it never blocks the worker's thread.
 */
package nl.zendefen.android.mms.abr;

import android.content.Context;

import java.util.Objects;

import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.IHubFactory;
import nl.zendefen.mms.core.IWorker;

public class BroadcastHubFactory implements IHubFactory {

    /** Handshake and keep-alive timeout towards the bridge. */
    private static final long TIMEOUT_MILLIS = 5000;

    private final Context context;
    private final String targetPackageName;

    public BroadcastHubFactory(Context context, String targetPackageName) {
        this.context = Objects.requireNonNull(context);
        this.targetPackageName = Objects.requireNonNull(targetPackageName);
    }

    @Override
    public IHub createHub(IWorker worker) throws Exception {
        return new BroadcastHub(context, worker, targetPackageName, TIMEOUT_MILLIS, true);
    }

    @Override
    public String getHubTypeName() {
        return "Android broadcast MMS Hub";
    }
}
