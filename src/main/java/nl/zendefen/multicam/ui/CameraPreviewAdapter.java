/*
 * Shows one card per camera engine in a RecyclerView. setCameraEngines diffs the new list by
 * engine id, and updateCamera replaces a single entry. Each bind fills the label, recording dot
 * and frame count; a full bind also passes the TextureView of an enabled engine to the optional
 * callback. Each holder sizes its card and preview to the engine's height-to-width ratio, both on
 * bind and whenever its own size changes.
 */
package nl.zendefen.multicam.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.multicam.R;
import nl.zendefen.multicam.workers.camera.CameraEngine;

public class CameraPreviewAdapter extends RecyclerView.Adapter<CameraPreviewAdapter.ViewHolder> {

  /**
   * Positions in this list are the adapter positions that the diff and getItemId use.
   */
  private final List<CameraEngine> cameraEngines = new ArrayList<>();
  /**
   * With no callback set, binding still draws the card but no TextureView is handed out.
   */
  private CameraBindCallback bindCallback;

  public CameraPreviewAdapter() {
    // Stable ids come from getItemId, so RecyclerView can keep a holder matched to the same engine
    // id across updates.
    setHasStableIds(true);
  }

  public void setCameraEngines(List<CameraEngine> engines) {
    // The old list is copied first because cameraEngines is cleared below, while the diff
    // callbacks run against this copy.
    final List<CameraEngine> oldEngines = new ArrayList<>(cameraEngines);
    DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
      @Override
      public int getOldListSize() { return oldEngines.size(); }

      @Override
      public int getNewListSize() { return engines.size(); }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldEngines.get(oldItemPosition).getEngineId()
                .equals(engines.get(newItemPosition).getEngineId());
      }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        CameraEngine oldEngine = oldEngines.get(oldItemPosition);
        CameraEngine newEngine = engines.get(newItemPosition);
        // A different engine object with the same id counts as changed, so that item is rebound
        // even if its flags match.
        return oldEngine == newEngine
                && oldEngine.isRecording() == newEngine.isRecording()
                && oldEngine.isEnabled() == newEngine.isEnabled();
      }
    });

    cameraEngines.clear();
    cameraEngines.addAll(engines);
    // Dispatch runs after the list is replaced, so the rebinds it triggers read the new engines.
    result.dispatchUpdatesTo(this);
  }

  /**
   * Replaces only the first entry with a matching id; an unknown id changes nothing.
   */
  public void updateCamera(CameraEngine updatedEngine) {
    for (int i = 0; i < cameraEngines.size(); i++) {
      if (cameraEngines.get(i).getEngineId().equals(updatedEngine.getEngineId())) {
        // The same engine only needs its dot and frame count redrawn (a payload bind), not its
        // TextureView handed out again.
        if (cameraEngines.set(i, updatedEngine) == updatedEngine) notifyItemChanged(i, updatedEngine);
        else notifyItemChanged(i);
        return;
      }
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_camera_preview, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    CameraEngine engine = cameraEngines.get(position);
    holder.bind(engine);
    // Runs on every bind of an enabled engine, including the rebinds from notifyItemChanged and
    // diff updates, so the callback may see the same engine more than once.
    if (bindCallback != null && engine.isEnabled()) {
      bindCallback.onTextureViewReady(engine, holder.textureView);
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
    if (payloads.isEmpty()) onBindViewHolder(holder, position);
    else holder.bind(cameraEngines.get(position));
  }

  @Override
  public int getItemCount() {
    return cameraEngines.size();
  }

  @Override
  public long getItemId(int position) {
    // Equal engine ids always give equal item ids.
    return cameraEngines.get(position).getEngineId().hashCode();
  }

  public void setBindCallback(CameraBindCallback callback) {
    this.bindCallback = callback;
  }

  public interface CameraBindCallback {
    void onTextureViewReady(CameraEngine engine, TextureView textureView);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextureView textureView;
    private final View recordingDot;
    private final TextView tvCameraLabel;
    private final TextView tvFrameCount;
    private CameraEngine boundEngine;
    private final View.OnLayoutChangeListener layoutChangeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
              // Ignores layout passes that only move the card without resizing it.
              if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                applyAspectRatio();
              }
            };

    ViewHolder(View itemView) {
      super(itemView);
      textureView  = itemView.findViewById(R.id.textureView);
      recordingDot = itemView.findViewById(R.id.viewRecordingDot);
      tvCameraLabel = itemView.findViewById(R.id.tvCameraLabel);
      tvFrameCount  = itemView.findViewById(R.id.tvFrameCount);
      // Registered once per holder, so the listener stays with the view through every rebind.
      itemView.addOnLayoutChangeListener(layoutChangeListener);
    }

    void bind(CameraEngine engine) {
      boundEngine = engine;
      String label = "CAM " + engine.getCameraId() + " " + engine.getDirection();
      if (!engine.isEnabled()) label += " (DISABLED)";
      tvCameraLabel.setText(label);

      boolean recording = engine.isRecording();
      recordingDot.setVisibility(recording ? View.VISIBLE : View.GONE);
      tvFrameCount.setText(recording ? "F:" + engine.getFrameCount() : "");

      // INVISIBLE keeps the layout height so the disabled card retains its sized slot
      textureView.setVisibility(engine.isEnabled() ? View.VISIBLE : View.INVISIBLE);
      // Alpha 0 as well hides any frame content while the view keeps its size.
      textureView.setAlpha(engine.isEnabled() ? 1f : 0f);

      // Before the first layout the width is 0 and this returns early; the layout listener
      // reapplies the ratio once a size is known.
      applyAspectRatio();
    }

    /**
     * Sizes the card to the preview's aspect ratio; if the parent is too short,
     * caps the height and narrows the preview to keep the ratio.
     */
    private void applyAspectRatio() {
      if (boundEngine == null) return;
      int width = itemView.getWidth();
      if (width <= 0) return;

      float ratio = boundEngine.getPreviewHeightToWidthRatio();
      // For example width 1080 and ratio 0.75 give height 810; the floor of 1 guards against a
      // zero ratio.
      int height = Math.max(1, Math.round(width * ratio));
      ViewGroup.LayoutParams itemParams = itemView.getLayoutParams();
      View parentView = itemView.getParent() instanceof View ? (View) itemView.getParent() : null;
      int availableHeight = 0;
      if (parentView != null) {
        availableHeight = parentView.getHeight() - parentView.getPaddingTop() - parentView.getPaddingBottom();
      }
      if (itemParams instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) itemParams;
        availableHeight -= mp.topMargin + mp.bottomMargin;
      }
      // -1 equals LayoutParams.MATCH_PARENT, so an uncapped preview fills the card width.
      int previewWidth = -1;
      // For example width 1080 and ratio 4/3 give 1440; with 1200 available, height becomes 1200
      // and the preview width becomes round(1200 / 1.333), which is 900.
      if (availableHeight > 0 && height > availableHeight) {
        previewWidth = Math.max(1, Math.round(availableHeight / ratio));
        height = availableHeight;
      }
      // Params are set only on change, so the relayout this triggers fires the listener once with
      // the same size and does not loop.
      if (itemParams != null && itemParams.height != height) {
        itemParams.height = height;
        itemView.setLayoutParams(itemParams);
      }

      ViewGroup.LayoutParams texParams = textureView.getLayoutParams();
      if (texParams != null && (texParams.height != height || texParams.width != previewWidth)) {
        texParams.height = height;
        texParams.width = previewWidth;
        // Centers a preview that was narrowed by the height cap inside the full-width card.
        if (texParams instanceof FrameLayout.LayoutParams) {
          ((FrameLayout.LayoutParams) texParams).gravity = Gravity.CENTER_HORIZONTAL;
        }
        textureView.setLayoutParams(texParams);
      }
    }
  }
}
