/*
 * Displays worker cards from its own list, which setWorkers replaces wholesale and updateWorker
 * patches by worker id. Each bind turns a WorkerDisplayInfo into a status text via
 * getDisplayStatus and a color via getStatusColorRes. Both functions check the same conditions in
 * the same order, so the text and its color always agree. Clicks are passed to an optional
 * callback.
 */
package nl.zendefen.multicam.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.multicam.R;
import nl.zendefen.multicam.workers.WorkerStatus;

/**
 * RecyclerView adapter for displaying worker status.
 * 
 * Shows worker ID, type, and status with color-coded visual indicators.
 * Status text is colored based on whether the worker is enabled for
 * recording and its connection state (CONNECTED / CONNECTING / DISCONNECTED / DISABLED).
 * Includes a colored dot (viewStatusDot) that uses the same logic as the status text.
 */
public class WorkerStatusAdapter extends RecyclerView.Adapter<WorkerStatusAdapter.ViewHolder> {
    /**
     * Holds the adapter's own list: setWorkers copies the elements, so later changes to the
     * caller's list are not seen, though the WorkerDisplayInfo objects themselves are shared.
     */
    private final List<WorkerDisplayInfo> workers = new ArrayList<>();
    
    public interface WorkerClickCallback {
        void onWorkerSelected(WorkerDisplayInfo workerInfo);
    }
    
    private WorkerClickCallback workerClickCallback;
    
    /**
     * Update the list of workers to display.
     * Use this for initial setup or full refresh.
     */
    public void setWorkers(List<WorkerDisplayInfo> newWorkers) {
        workers.clear();
        workers.addAll(newWorkers);
        // A full refresh, because the old and new lists are not compared.
        notifyDataSetChanged();
    }
    
    /**
     * Update a single worker in the list by worker ID.
     * Use this for efficient updates when only one worker's state changed.
     */
    public void updateWorker(WorkerDisplayInfo updatedWorker) {
        // Linear search by id. An id not in the list is ignored, not added, so new workers need
        // setWorkers.
        for (int i = 0; i < workers.size(); i++) {
            // Worker ids in the list must be non-null, since equals is called on them.
            if (workers.get(i).getWorkerId().equals(updatedWorker.getWorkerId())) {
                // The list entry is replaced by the passed object, so later changes to that object
                // show on the next bind.
                workers.set(i, updatedWorker);
                notifyItemChanged(i);
                return;
            }
        }
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_worker_status, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WorkerDisplayInfo worker = workers.get(position);
        holder.bind(worker);
        
        // Set click listener for the worker card
        holder.itemView.setOnClickListener(v -> {
            // The callback is read at click time, so one set after binding still receives clicks.
            // The captured worker is refreshed whenever the item is rebound.
            if (workerClickCallback != null) {
                workerClickCallback.onWorkerSelected(worker);
            }
        });
    }
    
    /**
     * Returns a human-friendly status string matching the color coding.
     */
    private static String getDisplayStatus(WorkerDisplayInfo worker) {
        // Order sets priority: disabled, then no sensor, then MMS connection, then lifecycle
        // state. A worker that is enabled, has no sensor and is MMS-connected shows NO SENSOR.
        if (!worker.isEnabledForRecording()) {
            return "DISABLED";
        }
        if (!worker.isSensorConnected()) {
            return "NO SENSOR";
        }
        if (worker.isMmsConnected()) {
            return "CONNECTED";
        }
        
        WorkerStatus state = worker.getState();
        // The four startup states count as CONNECTING; every other state, including CREATED, shows
        // DISCONNECTED.
        switch (state) {
            case INITIALIZING:
            case INITIALIZED:
            case DETECTING:
            case DETECTED:
                return "CONNECTING";
                
            default:
                return "DISCONNECTED";
        }
    }
    
    @Override
    public int getItemCount() {
        return workers.size();
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final View statusDot;
        private final TextView tvWorkerId;
        private final TextView tvWorkerType;
        private final TextView tvWorkerStatus;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            statusDot = itemView.findViewById(R.id.viewStatusDot);
            tvWorkerId = itemView.findViewById(R.id.tvWorkerId);
            tvWorkerType = itemView.findViewById(R.id.tvWorkerType);
            tvWorkerStatus = itemView.findViewById(R.id.tvWorkerStatus);
        }
        
        void bind(WorkerDisplayInfo worker) {
            // Line 1: Worker ID
            tvWorkerId.setText(worker.getWorkerId());
            
            // Line 2: Worker type with hardware ID
            String hardwareLabel = worker.getWorkerType() + " | " + worker.getHardwareId();
            tvWorkerType.setText(hardwareLabel);
            
            // Line 3: Status text — same logic as the colored dot
            String displayStatus = WorkerStatusAdapter.getDisplayStatus(worker);
            // Text and color come from separate functions, which must be changed together to stay
            // in step.
            tvWorkerStatus.setText(displayStatus);
            
            // Single source of truth for color: the same resource for text and dot
            int colorRes = getStatusColorRes(worker);
            // Resolved through the item's context so the color resource follows the current theme.
            int color = ContextCompat.getColor(itemView.getContext(), colorRes);
            tvWorkerStatus.setTextColor(color);
            
            // Update the colored dot to match — use the actual GradientDrawable background
            if (statusDot.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) statusDot.getBackground().mutate()).setColor(color);
            }
        }
        
        /**
         * Returns the resource ID for the status color based on worker connection state.
         * 
         * Single source of truth for worker status color:
         * - Disabled: multicam_disabled
         * - No sensor: multicam_warning
         * - Worker connected to MMS: multicam_success
         * - Pre-running transitional (initializing/detecting): multicam_warning
         * - Other states: multicam_error
         */
        private int getStatusColorRes(WorkerDisplayInfo worker) {
            // Mirrors getDisplayStatus branch for branch: NO SENSOR and CONNECTING share the
            // warning color, and only DISCONNECTED uses the error color.
            if (!worker.isEnabledForRecording()) {
                return R.color.multicam_disabled;      // locally disabled
            }
            if (!worker.isSensorConnected()) {
                return R.color.multicam_warning;       // sensor not detected
            }
            if (worker.isMmsConnected()) {
                return R.color.multicam_success;       // worker linked to MMS
            }
            
            // Pre-running transitional states (still starting up)
            WorkerStatus state = worker.getState();
            switch (state) {
                case INITIALIZING:
                case INITIALIZED:
                case DETECTING:
                case DETECTED:
                    return R.color.multicam_warning;   // CONNECTING
                    
                default:
                    return R.color.multicam_error;     // DISCONNECTED
            }
        }
    }
    
    /**
     * Set callback for when a worker card is clicked.
     */
    public void setWorkerClickCallback(WorkerClickCallback callback) {
        // Can be null, in which case card clicks do nothing.
        this.workerClickCallback = callback;
    }
}
