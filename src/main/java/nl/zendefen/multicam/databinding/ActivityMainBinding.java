/*
 * Binds the main screen's layout to typed view references: the inflate methods inflate the layout,
 * optionally attach it to a parent, and hand the result to bind. Bind looks up every required
 * child by id, in a fixed order. It either builds a binding through the private constructor or
 * throws, naming the first view it could not find. Callers get each view through the public final
 * fields and the layout root through getRoot, so no view lookups are repeated after binding.
 */
package nl.zendefen.multicam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import nl.zendefen.multicam.R;

/**
 * Instances exist only through bind, so every field is non-null and refers to a view inside the
 * same inflated tree for the binding's whole lifetime.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Bind casts the view it is given to FrameLayout, so the layout's root must be a FrameLayout or
   * bind fails with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The non-null promise on this and the following fields holds because bind returns a binding
   * only after every lookup has succeeded.
   */
  @NonNull
  public final MaterialButton btnAppRestart;

  @NonNull
  public final ImageButton btnGlobalSettings;

  @NonNull
  public final MaterialButton btnLaunchMmsTopBar;

  @NonNull
  public final MaterialButton btnMmsConnect;

  @NonNull
  public final MaterialButton btnPauseTest;

  @NonNull
  public final MaterialButton btnStartRecording;

  @NonNull
  public final MaterialButton btnStopRecording;

  @NonNull
  public final LinearLayout indicatorBar;

  @NonNull
  public final ImageView ivEthernetIndicator;

  @NonNull
  public final ImageView ivWifiIndicator;

  @NonNull
  public final MaterialCardView networkInfoCard;

  @NonNull
  public final FrameLayout pauseBanner;

  @NonNull
  public final TextView pauseBannerElapsed;

  @NonNull
  public final RecyclerView rvCameraPreviews;

  @NonNull
  public final RecyclerView rvWorkerStatus;

  @NonNull
  public final LinearLayout storageStatusBanner;

  @NonNull
  public final TextView storageStatusText;

  @NonNull
  public final TextView tvAdapterIndex;

  @NonNull
  public final TextView tvGpsStatus;

  @NonNull
  public final TextView tvImuStatus;

  @NonNull
  public final TextView tvMmsStatus;

  @NonNull
  public final TextView tvNetworkAdapterName;

  @NonNull
  public final TextView tvNetworkInfo;

  @NonNull
  public final TextView tvSyncStatus;

  /**
   * Private so that only bind can construct a binding. Its parameter order must match the argument
   * order in bind's single call. Adding a view therefore means adding a field, a parameter, an
   * assignment and a lookup together.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnAppRestart,
      @NonNull ImageButton btnGlobalSettings, @NonNull MaterialButton btnLaunchMmsTopBar,
      @NonNull MaterialButton btnMmsConnect, @NonNull MaterialButton btnPauseTest,
      @NonNull MaterialButton btnStartRecording, @NonNull MaterialButton btnStopRecording,
      @NonNull LinearLayout indicatorBar, @NonNull ImageView ivEthernetIndicator,
      @NonNull ImageView ivWifiIndicator, @NonNull MaterialCardView networkInfoCard,
      @NonNull FrameLayout pauseBanner, @NonNull TextView pauseBannerElapsed,
      @NonNull RecyclerView rvCameraPreviews, @NonNull RecyclerView rvWorkerStatus,
      @NonNull LinearLayout storageStatusBanner, @NonNull TextView storageStatusText,
      @NonNull TextView tvAdapterIndex, @NonNull TextView tvGpsStatus,
      @NonNull TextView tvImuStatus, @NonNull TextView tvMmsStatus,
      @NonNull TextView tvNetworkAdapterName, @NonNull TextView tvNetworkInfo,
      @NonNull TextView tvSyncStatus) {
    this.rootView = rootView;
    this.btnAppRestart = btnAppRestart;
    this.btnGlobalSettings = btnGlobalSettings;
    this.btnLaunchMmsTopBar = btnLaunchMmsTopBar;
    this.btnMmsConnect = btnMmsConnect;
    this.btnPauseTest = btnPauseTest;
    this.btnStartRecording = btnStartRecording;
    this.btnStopRecording = btnStopRecording;
    this.indicatorBar = indicatorBar;
    this.ivEthernetIndicator = ivEthernetIndicator;
    this.ivWifiIndicator = ivWifiIndicator;
    this.networkInfoCard = networkInfoCard;
    this.pauseBanner = pauseBanner;
    this.pauseBannerElapsed = pauseBannerElapsed;
    this.rvCameraPreviews = rvCameraPreviews;
    this.rvWorkerStatus = rvWorkerStatus;
    this.storageStatusBanner = storageStatusBanner;
    this.storageStatusText = storageStatusText;
    this.tvAdapterIndex = tvAdapterIndex;
    this.tvGpsStatus = tvGpsStatus;
    this.tvImuStatus = tvImuStatus;
    this.tvMmsStatus = tvMmsStatus;
    this.tvNetworkAdapterName = tvNetworkAdapterName;
    this.tvNetworkInfo = tvNetworkInfo;
    this.tvSyncStatus = tvSyncStatus;
  }

  /**
   * Returns the view that bind received, already typed as FrameLayout, so callers can pass it to
   * setContentView or add it to a container without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the layout root gets no layout parameters
   * generated from a parent container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null or the addView call below throws a
   * NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachment off, even when the caller asked to attach. With attachment
    // on, LayoutInflater returns the parent rather than the layout root, and bind would then cast
    // and search the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching by hand after inflation keeps root pointing at the layout's own root view, which
    // is what bind needs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view that was inflated elsewhere from this layout. The view must be the layout
   * root, because it is cast to FrameLayout and searched for every id below.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Labeled block: every failed lookup breaks out to the code after the block, where id still
    // holds the id that failed. For example, if the two buttons before btnLaunchMmsTopBar are
    // found but that one is not, id equals R.id.btnLaunchMmsTopBar and the exception names it.
    missingId: {
      id = R.id.btnAppRestart;
      // The lookup is generic, so the assignment casts to the declared type. A view with this id
      // but a different class throws a ClassCastException here rather than the missing-view
      // exception.
      MaterialButton btnAppRestart = ViewBindings.findChildViewById(rootView, id);
      if (btnAppRestart == null) {
        break missingId;
      }

      id = R.id.btnGlobalSettings;
      ImageButton btnGlobalSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnGlobalSettings == null) {
        break missingId;
      }

      id = R.id.btnLaunchMmsTopBar;
      MaterialButton btnLaunchMmsTopBar = ViewBindings.findChildViewById(rootView, id);
      if (btnLaunchMmsTopBar == null) {
        break missingId;
      }

      id = R.id.btnMmsConnect;
      MaterialButton btnMmsConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnMmsConnect == null) {
        break missingId;
      }

      id = R.id.btnPauseTest;
      MaterialButton btnPauseTest = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseTest == null) {
        break missingId;
      }

      id = R.id.btnStartRecording;
      MaterialButton btnStartRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRecording == null) {
        break missingId;
      }

      id = R.id.btnStopRecording;
      MaterialButton btnStopRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnStopRecording == null) {
        break missingId;
      }

      id = R.id.indicatorBar;
      LinearLayout indicatorBar = ViewBindings.findChildViewById(rootView, id);
      if (indicatorBar == null) {
        break missingId;
      }

      id = R.id.ivEthernetIndicator;
      ImageView ivEthernetIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivEthernetIndicator == null) {
        break missingId;
      }

      id = R.id.ivWifiIndicator;
      ImageView ivWifiIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivWifiIndicator == null) {
        break missingId;
      }

      id = R.id.networkInfoCard;
      MaterialCardView networkInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (networkInfoCard == null) {
        break missingId;
      }

      id = R.id.pauseBanner;
      FrameLayout pauseBanner = ViewBindings.findChildViewById(rootView, id);
      if (pauseBanner == null) {
        break missingId;
      }

      id = R.id.pauseBannerElapsed;
      TextView pauseBannerElapsed = ViewBindings.findChildViewById(rootView, id);
      if (pauseBannerElapsed == null) {
        break missingId;
      }

      id = R.id.rvCameraPreviews;
      RecyclerView rvCameraPreviews = ViewBindings.findChildViewById(rootView, id);
      if (rvCameraPreviews == null) {
        break missingId;
      }

      id = R.id.rvWorkerStatus;
      RecyclerView rvWorkerStatus = ViewBindings.findChildViewById(rootView, id);
      if (rvWorkerStatus == null) {
        break missingId;
      }

      id = R.id.storageStatusBanner;
      LinearLayout storageStatusBanner = ViewBindings.findChildViewById(rootView, id);
      if (storageStatusBanner == null) {
        break missingId;
      }

      id = R.id.storageStatusText;
      TextView storageStatusText = ViewBindings.findChildViewById(rootView, id);
      if (storageStatusText == null) {
        break missingId;
      }

      id = R.id.tvAdapterIndex;
      TextView tvAdapterIndex = ViewBindings.findChildViewById(rootView, id);
      if (tvAdapterIndex == null) {
        break missingId;
      }

      id = R.id.tvGpsStatus;
      TextView tvGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsStatus == null) {
        break missingId;
      }

      id = R.id.tvImuStatus;
      TextView tvImuStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvImuStatus == null) {
        break missingId;
      }

      id = R.id.tvMmsStatus;
      TextView tvMmsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMmsStatus == null) {
        break missingId;
      }

      id = R.id.tvNetworkAdapterName;
      TextView tvNetworkAdapterName = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkAdapterName == null) {
        break missingId;
      }

      id = R.id.tvNetworkInfo;
      TextView tvNetworkInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkInfo == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      // Reached only when all 24 lookups have returned views. The FrameLayout cast is the point
      // where a root of any other type fails.
      return new ActivityMainBinding((FrameLayout) rootView, btnAppRestart, btnGlobalSettings,
          btnLaunchMmsTopBar, btnMmsConnect, btnPauseTest, btnStartRecording, btnStopRecording,
          indicatorBar, ivEthernetIndicator, ivWifiIndicator, networkInfoCard, pauseBanner,
          pauseBannerElapsed, rvCameraPreviews, rvWorkerStatus, storageStatusBanner,
          storageStatusText, tvAdapterIndex, tvGpsStatus, tvImuStatus, tvMmsStatus,
          tvNetworkAdapterName, tvNetworkInfo, tvSyncStatus);
    }
    // Reached only through a break, so id is always the one lookup that returned null.
    // getResourceName turns it into a readable "package:type/entry" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound screen and
    // never need null checks on the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
