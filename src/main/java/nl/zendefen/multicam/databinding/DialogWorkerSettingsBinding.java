/*
 * Turns the dialog_worker_settings layout into one object that holds a typed, final reference to
 * each of its named views, so callers reach controls through fields instead of repeated ID
 * lookups. Both inflate overloads inflate the layout and pass its root to bind. bind looks up
 * every required view under that root once, in a fixed order, and only then calls the private
 * constructor. If any lookup comes back null, bind stops at that view and throws a
 * NullPointerException naming its resource ID, so a caller either gets a fully populated binding
 * or none at all. The binding keeps no other state, and after construction every field points at
 * the same view for the binding's whole lifetime.
 */
package nl.zendefen.multicam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import nl.zendefen.multicam.R;

/**
 * Final, with every field final and no setters, so a binding never swaps a view after bind
 * returns; the ViewBinding contract is met by getRoot returning the stored root.
 */
public final class DialogWorkerSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot; bind casts the
   * view it receives to LinearLayout, so the layout's top-level element has to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The seventeen MaterialAutoCompleteTextView fields that follow each hold the view whose R.id
   * matches the field name; each is assigned once in the constructor and is never null once bind
   * has succeeded.
   */
  @NonNull
  public final MaterialAutoCompleteTextView actAudioMode;

  @NonNull
  public final MaterialAutoCompleteTextView actBaudRate;

  @NonNull
  public final MaterialAutoCompleteTextView actCorrectionSource;

  @NonNull
  public final MaterialAutoCompleteTextView actDataBits;

  @NonNull
  public final MaterialAutoCompleteTextView actDefaultTalker;

  @NonNull
  public final MaterialAutoCompleteTextView actFocus;

  @NonNull
  public final MaterialAutoCompleteTextView actFormat;

  @NonNull
  public final MaterialAutoCompleteTextView actFrameRate;

  @NonNull
  public final MaterialAutoCompleteTextView actGpsDevice;

  @NonNull
  public final MaterialAutoCompleteTextView actGpsFormat;

  @NonNull
  public final MaterialAutoCompleteTextView actGpsSource;

  @NonNull
  public final MaterialAutoCompleteTextView actNetworkTransport;

  @NonNull
  public final MaterialAutoCompleteTextView actParity;

  @NonNull
  public final MaterialAutoCompleteTextView actResolution;

  @NonNull
  public final MaterialAutoCompleteTextView actStopBits;

  @NonNull
  public final MaterialAutoCompleteTextView actVcFormat;

  @NonNull
  public final MaterialAutoCompleteTextView actVcGpsSource;

  /**
   * Bound by its own ID like every other field; the binding records no parent-child links, so this
   * card and tvCameraNote further down are independent references even if one sits inside the
   * other in the layout.
   */
  @NonNull
  public final MaterialCardView cardCameraNote;

  /**
   * The sixteen TextInputEditText fields give direct access to editable text; fields such as
   * etTcpPort or etVcFps still hold plain text views, so any parsing or range check belongs to the
   * code that reads them, not to this class.
   */
  @NonNull
  public final TextInputEditText etConnectTimeout;

  @NonNull
  public final TextInputEditText etFallbackHost;

  @NonNull
  public final TextInputEditText etFallbackPort;

  @NonNull
  public final TextInputEditText etLocationInterval;

  @NonNull
  public final TextInputEditText etNtripHost;

  @NonNull
  public final TextInputEditText etNtripMountpoint;

  @NonNull
  public final TextInputEditText etNtripPassword;

  @NonNull
  public final TextInputEditText etNtripPort;

  @NonNull
  public final TextInputEditText etNtripUsername;

  @NonNull
  public final TextInputEditText etSensorDelay;

  @NonNull
  public final TextInputEditText etTcpHost;

  @NonNull
  public final TextInputEditText etTcpPort;

  @NonNull
  public final TextInputEditText etVcFps;

  @NonNull
  public final TextInputEditText etVcHeight;

  @NonNull
  public final TextInputEditText etVcWidth;

  @NonNull
  public final TextInputEditText etVendorId;

  /**
   * Seven LinearLayout containers are bound exactly like leaf views; the binding itself never
   * changes their visibility or contents, it only hands out the references.
   */
  @NonNull
  public final LinearLayout layoutCameraSettings;

  @NonNull
  public final LinearLayout layoutCommonGpsSettings;

  @NonNull
  public final LinearLayout layoutInternalGpsSettings;

  @NonNull
  public final LinearLayout layoutSerialGpsSettings;

  @NonNull
  public final LinearLayout layoutSessionCoordinatorSettings;

  @NonNull
  public final LinearLayout layoutTcpGpsSettings;

  @NonNull
  public final LinearLayout layoutVirtualCameraSettings;

  /**
   * The five SwitchMaterial fields carry only the widgets; their checked state stays in the views
   * and is neither read nor stored by this class.
   */
  @NonNull
  public final SwitchMaterial switchFlatSessionFolder;

  @NonNull
  public final SwitchMaterial switchGpsEnabled;

  @NonNull
  public final SwitchMaterial switchImuEnabled;

  @NonNull
  public final SwitchMaterial switchSaveRaw;

  @NonNull
  public final SwitchMaterial switchWorkerEnabled;

  /**
   * Thirty-three TextInputLayout fields, one for each act and et field with the same suffix (17 +
   * 16 = 33); that pairing exists only in the names, since each wrapper is looked up by its own ID
   * and nothing here ties it to its input.
   */
  @NonNull
  public final TextInputLayout tilAudioMode;

  @NonNull
  public final TextInputLayout tilBaudRate;

  @NonNull
  public final TextInputLayout tilConnectTimeout;

  @NonNull
  public final TextInputLayout tilCorrectionSource;

  @NonNull
  public final TextInputLayout tilDataBits;

  @NonNull
  public final TextInputLayout tilDefaultTalker;

  @NonNull
  public final TextInputLayout tilFallbackHost;

  @NonNull
  public final TextInputLayout tilFallbackPort;

  @NonNull
  public final TextInputLayout tilFocus;

  @NonNull
  public final TextInputLayout tilFormat;

  @NonNull
  public final TextInputLayout tilFrameRate;

  @NonNull
  public final TextInputLayout tilGpsDevice;

  @NonNull
  public final TextInputLayout tilGpsFormat;

  @NonNull
  public final TextInputLayout tilGpsSource;

  @NonNull
  public final TextInputLayout tilLocationInterval;

  @NonNull
  public final TextInputLayout tilNetworkTransport;

  @NonNull
  public final TextInputLayout tilNtripHost;

  @NonNull
  public final TextInputLayout tilNtripMountpoint;

  @NonNull
  public final TextInputLayout tilNtripPassword;

  @NonNull
  public final TextInputLayout tilNtripPort;

  @NonNull
  public final TextInputLayout tilNtripUsername;

  @NonNull
  public final TextInputLayout tilParity;

  @NonNull
  public final TextInputLayout tilResolution;

  @NonNull
  public final TextInputLayout tilSensorDelay;

  @NonNull
  public final TextInputLayout tilStopBits;

  @NonNull
  public final TextInputLayout tilTcpHost;

  @NonNull
  public final TextInputLayout tilTcpPort;

  @NonNull
  public final TextInputLayout tilVcFormat;

  @NonNull
  public final TextInputLayout tilVcFps;

  @NonNull
  public final TextInputLayout tilVcGpsSource;

  @NonNull
  public final TextInputLayout tilVcHeight;

  @NonNull
  public final TextInputLayout tilVcWidth;

  @NonNull
  public final TextInputLayout tilVendorId;

  @NonNull
  public final MaterialToolbar toolbarSettings;

  /**
   * The four TextView fields are display-only references; their text is whatever the layout or
   * later callers put there.
   */
  @NonNull
  public final TextView tvCameraNote;

  @NonNull
  public final TextView tvTelemetry;

  @NonNull
  public final TextView tvWorkerSubtitle;

  @NonNull
  public final TextView tvWorkerTitle;

  /**
   * Private, so a binding can only be produced by bind after every lookup has succeeded; it takes
   * the root plus one argument per public field, 85 in all, and stores them without any checking.
   */
  private DialogWorkerSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialAutoCompleteTextView actAudioMode,
      @NonNull MaterialAutoCompleteTextView actBaudRate,
      @NonNull MaterialAutoCompleteTextView actCorrectionSource,
      @NonNull MaterialAutoCompleteTextView actDataBits,
      @NonNull MaterialAutoCompleteTextView actDefaultTalker,
      @NonNull MaterialAutoCompleteTextView actFocus,
      @NonNull MaterialAutoCompleteTextView actFormat,
      @NonNull MaterialAutoCompleteTextView actFrameRate,
      @NonNull MaterialAutoCompleteTextView actGpsDevice,
      @NonNull MaterialAutoCompleteTextView actGpsFormat,
      @NonNull MaterialAutoCompleteTextView actGpsSource,
      @NonNull MaterialAutoCompleteTextView actNetworkTransport,
      @NonNull MaterialAutoCompleteTextView actParity,
      @NonNull MaterialAutoCompleteTextView actResolution,
      @NonNull MaterialAutoCompleteTextView actStopBits,
      @NonNull MaterialAutoCompleteTextView actVcFormat,
      @NonNull MaterialAutoCompleteTextView actVcGpsSource,
      @NonNull MaterialCardView cardCameraNote, @NonNull TextInputEditText etConnectTimeout,
      @NonNull TextInputEditText etFallbackHost, @NonNull TextInputEditText etFallbackPort,
      @NonNull TextInputEditText etLocationInterval, @NonNull TextInputEditText etNtripHost,
      @NonNull TextInputEditText etNtripMountpoint, @NonNull TextInputEditText etNtripPassword,
      @NonNull TextInputEditText etNtripPort, @NonNull TextInputEditText etNtripUsername,
      @NonNull TextInputEditText etSensorDelay, @NonNull TextInputEditText etTcpHost,
      @NonNull TextInputEditText etTcpPort, @NonNull TextInputEditText etVcFps,
      @NonNull TextInputEditText etVcHeight, @NonNull TextInputEditText etVcWidth,
      @NonNull TextInputEditText etVendorId, @NonNull LinearLayout layoutCameraSettings,
      @NonNull LinearLayout layoutCommonGpsSettings,
      @NonNull LinearLayout layoutInternalGpsSettings,
      @NonNull LinearLayout layoutSerialGpsSettings,
      @NonNull LinearLayout layoutSessionCoordinatorSettings,
      @NonNull LinearLayout layoutTcpGpsSettings,
      @NonNull LinearLayout layoutVirtualCameraSettings,
      @NonNull SwitchMaterial switchFlatSessionFolder, @NonNull SwitchMaterial switchGpsEnabled,
      @NonNull SwitchMaterial switchImuEnabled, @NonNull SwitchMaterial switchSaveRaw,
      @NonNull SwitchMaterial switchWorkerEnabled, @NonNull TextInputLayout tilAudioMode,
      @NonNull TextInputLayout tilBaudRate, @NonNull TextInputLayout tilConnectTimeout,
      @NonNull TextInputLayout tilCorrectionSource, @NonNull TextInputLayout tilDataBits,
      @NonNull TextInputLayout tilDefaultTalker, @NonNull TextInputLayout tilFallbackHost,
      @NonNull TextInputLayout tilFallbackPort, @NonNull TextInputLayout tilFocus,
      @NonNull TextInputLayout tilFormat, @NonNull TextInputLayout tilFrameRate,
      @NonNull TextInputLayout tilGpsDevice, @NonNull TextInputLayout tilGpsFormat,
      @NonNull TextInputLayout tilGpsSource, @NonNull TextInputLayout tilLocationInterval,
      @NonNull TextInputLayout tilNetworkTransport, @NonNull TextInputLayout tilNtripHost,
      @NonNull TextInputLayout tilNtripMountpoint, @NonNull TextInputLayout tilNtripPassword,
      @NonNull TextInputLayout tilNtripPort, @NonNull TextInputLayout tilNtripUsername,
      @NonNull TextInputLayout tilParity, @NonNull TextInputLayout tilResolution,
      @NonNull TextInputLayout tilSensorDelay, @NonNull TextInputLayout tilStopBits,
      @NonNull TextInputLayout tilTcpHost, @NonNull TextInputLayout tilTcpPort,
      @NonNull TextInputLayout tilVcFormat, @NonNull TextInputLayout tilVcFps,
      @NonNull TextInputLayout tilVcGpsSource, @NonNull TextInputLayout tilVcHeight,
      @NonNull TextInputLayout tilVcWidth, @NonNull TextInputLayout tilVendorId,
      @NonNull MaterialToolbar toolbarSettings, @NonNull TextView tvCameraNote,
      @NonNull TextView tvTelemetry, @NonNull TextView tvWorkerSubtitle,
      @NonNull TextView tvWorkerTitle) {
    // The @NonNull promise on each field rests entirely on bind having rejected nulls before
    // reaching here; every field is final, so this is the only place each one is ever set.
    this.rootView = rootView;
    this.actAudioMode = actAudioMode;
    this.actBaudRate = actBaudRate;
    this.actCorrectionSource = actCorrectionSource;
    this.actDataBits = actDataBits;
    this.actDefaultTalker = actDefaultTalker;
    this.actFocus = actFocus;
    this.actFormat = actFormat;
    this.actFrameRate = actFrameRate;
    this.actGpsDevice = actGpsDevice;
    this.actGpsFormat = actGpsFormat;
    this.actGpsSource = actGpsSource;
    this.actNetworkTransport = actNetworkTransport;
    this.actParity = actParity;
    this.actResolution = actResolution;
    this.actStopBits = actStopBits;
    this.actVcFormat = actVcFormat;
    this.actVcGpsSource = actVcGpsSource;
    this.cardCameraNote = cardCameraNote;
    this.etConnectTimeout = etConnectTimeout;
    this.etFallbackHost = etFallbackHost;
    this.etFallbackPort = etFallbackPort;
    this.etLocationInterval = etLocationInterval;
    this.etNtripHost = etNtripHost;
    this.etNtripMountpoint = etNtripMountpoint;
    this.etNtripPassword = etNtripPassword;
    this.etNtripPort = etNtripPort;
    this.etNtripUsername = etNtripUsername;
    this.etSensorDelay = etSensorDelay;
    this.etTcpHost = etTcpHost;
    this.etTcpPort = etTcpPort;
    this.etVcFps = etVcFps;
    this.etVcHeight = etVcHeight;
    this.etVcWidth = etVcWidth;
    this.etVendorId = etVendorId;
    this.layoutCameraSettings = layoutCameraSettings;
    this.layoutCommonGpsSettings = layoutCommonGpsSettings;
    this.layoutInternalGpsSettings = layoutInternalGpsSettings;
    this.layoutSerialGpsSettings = layoutSerialGpsSettings;
    this.layoutSessionCoordinatorSettings = layoutSessionCoordinatorSettings;
    this.layoutTcpGpsSettings = layoutTcpGpsSettings;
    this.layoutVirtualCameraSettings = layoutVirtualCameraSettings;
    this.switchFlatSessionFolder = switchFlatSessionFolder;
    this.switchGpsEnabled = switchGpsEnabled;
    this.switchImuEnabled = switchImuEnabled;
    this.switchSaveRaw = switchSaveRaw;
    this.switchWorkerEnabled = switchWorkerEnabled;
    this.tilAudioMode = tilAudioMode;
    this.tilBaudRate = tilBaudRate;
    this.tilConnectTimeout = tilConnectTimeout;
    this.tilCorrectionSource = tilCorrectionSource;
    this.tilDataBits = tilDataBits;
    this.tilDefaultTalker = tilDefaultTalker;
    this.tilFallbackHost = tilFallbackHost;
    this.tilFallbackPort = tilFallbackPort;
    this.tilFocus = tilFocus;
    this.tilFormat = tilFormat;
    this.tilFrameRate = tilFrameRate;
    this.tilGpsDevice = tilGpsDevice;
    this.tilGpsFormat = tilGpsFormat;
    this.tilGpsSource = tilGpsSource;
    this.tilLocationInterval = tilLocationInterval;
    this.tilNetworkTransport = tilNetworkTransport;
    this.tilNtripHost = tilNtripHost;
    this.tilNtripMountpoint = tilNtripMountpoint;
    this.tilNtripPassword = tilNtripPassword;
    this.tilNtripPort = tilNtripPort;
    this.tilNtripUsername = tilNtripUsername;
    this.tilParity = tilParity;
    this.tilResolution = tilResolution;
    this.tilSensorDelay = tilSensorDelay;
    this.tilStopBits = tilStopBits;
    this.tilTcpHost = tilTcpHost;
    this.tilTcpPort = tilTcpPort;
    this.tilVcFormat = tilVcFormat;
    this.tilVcFps = tilVcFps;
    this.tilVcGpsSource = tilVcGpsSource;
    this.tilVcHeight = tilVcHeight;
    this.tilVcWidth = tilVcWidth;
    this.tilVendorId = tilVendorId;
    this.toolbarSettings = toolbarSettings;
    this.tvCameraNote = tvCameraNote;
    this.tvTelemetry = tvTelemetry;
    this.tvWorkerSubtitle = tvWorkerSubtitle;
    this.tvWorkerTitle = tvWorkerTitle;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use LinearLayout
   * methods on the root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for a view that will be placed later, for example as a dialog's content; with
   * a null parent the inflater has no container to build layout params from, so layout_ attributes
   * on the root element are not applied.
   */
  @NonNull
  public static DialogWorkerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because the attach step
   * calls parent.addView directly on it.
   */
  @NonNull
  public static DialogWorkerSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when the caller asked to attach, so that
    // LayoutInflater returns the layout's own root rather than the parent; bind needs that root to
    // search and to cast. Passing parent here still lets the root get layout params suited to that
    // parent.
    View root = inflater.inflate(R.layout.dialog_worker_settings, parent, false);
    if (attachToParent) {
      // Attaching happens after inflation but before bind, so if bind then throws for a missing
      // view, the root has already been added to parent.
      parent.addView(root);
    }
    // In both branches the binding wraps the inflated root, never parent.
    return bind(root);
  }

  /**
   * Works on any view that is the root of this layout, whether it came from inflate or was
   * inflated elsewhere; the lookups search under rootView, and the same rootView object becomes
   * what getRoot returns.
   */
  @NonNull
  public static DialogWorkerSettingsBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    int id;
    // id is declared outside the labeled block so that after any break it still holds the ID of
    // the lookup that failed. The block leaves normally only through the return at its end, so
    // falling out of it always means a view was missing.
    missingId: {
      // Each step sets id before the lookup, and that order is what lets the error path name this
      // exact view. Example: if actAudioMode and actBaudRate are found but actCorrectionSource is
      // not, id stays R.id.actCorrectionSource and every later lookup is skipped.
      id = R.id.actAudioMode;
      // findChildViewById searches the views below rootView and returns null when none carries the
      // ID. Its generic result is cast to the declared local type, so a view with the right ID but
      // the wrong class throws ClassCastException at this assignment instead of reaching the
      // missing-ID message.
      MaterialAutoCompleteTextView actAudioMode = ViewBindings.findChildViewById(rootView, id);
      if (actAudioMode == null) {
        // After a break every later local is unassigned, and Java's definite-assignment rules
        // forbid reading them outside the block, which is why the constructor call sits inside it.
        break missingId;
      }

      // Every block below repeats this set-id, look-up, break-on-null pattern. A new view in the
      // layout needs its own block here, plus a field, a constructor parameter and an argument in
      // the matching position.
      id = R.id.actBaudRate;
      MaterialAutoCompleteTextView actBaudRate = ViewBindings.findChildViewById(rootView, id);
      if (actBaudRate == null) {
        break missingId;
      }

      id = R.id.actCorrectionSource;
      MaterialAutoCompleteTextView actCorrectionSource = ViewBindings.findChildViewById(rootView, id);
      if (actCorrectionSource == null) {
        break missingId;
      }

      id = R.id.actDataBits;
      MaterialAutoCompleteTextView actDataBits = ViewBindings.findChildViewById(rootView, id);
      if (actDataBits == null) {
        break missingId;
      }

      id = R.id.actDefaultTalker;
      MaterialAutoCompleteTextView actDefaultTalker = ViewBindings.findChildViewById(rootView, id);
      if (actDefaultTalker == null) {
        break missingId;
      }

      id = R.id.actFocus;
      MaterialAutoCompleteTextView actFocus = ViewBindings.findChildViewById(rootView, id);
      if (actFocus == null) {
        break missingId;
      }

      id = R.id.actFormat;
      MaterialAutoCompleteTextView actFormat = ViewBindings.findChildViewById(rootView, id);
      if (actFormat == null) {
        break missingId;
      }

      id = R.id.actFrameRate;
      MaterialAutoCompleteTextView actFrameRate = ViewBindings.findChildViewById(rootView, id);
      if (actFrameRate == null) {
        break missingId;
      }

      id = R.id.actGpsDevice;
      MaterialAutoCompleteTextView actGpsDevice = ViewBindings.findChildViewById(rootView, id);
      if (actGpsDevice == null) {
        break missingId;
      }

      id = R.id.actGpsFormat;
      MaterialAutoCompleteTextView actGpsFormat = ViewBindings.findChildViewById(rootView, id);
      if (actGpsFormat == null) {
        break missingId;
      }

      id = R.id.actGpsSource;
      MaterialAutoCompleteTextView actGpsSource = ViewBindings.findChildViewById(rootView, id);
      if (actGpsSource == null) {
        break missingId;
      }

      id = R.id.actNetworkTransport;
      MaterialAutoCompleteTextView actNetworkTransport = ViewBindings.findChildViewById(rootView, id);
      if (actNetworkTransport == null) {
        break missingId;
      }

      id = R.id.actParity;
      MaterialAutoCompleteTextView actParity = ViewBindings.findChildViewById(rootView, id);
      if (actParity == null) {
        break missingId;
      }

      id = R.id.actResolution;
      MaterialAutoCompleteTextView actResolution = ViewBindings.findChildViewById(rootView, id);
      if (actResolution == null) {
        break missingId;
      }

      id = R.id.actStopBits;
      MaterialAutoCompleteTextView actStopBits = ViewBindings.findChildViewById(rootView, id);
      if (actStopBits == null) {
        break missingId;
      }

      id = R.id.actVcFormat;
      MaterialAutoCompleteTextView actVcFormat = ViewBindings.findChildViewById(rootView, id);
      if (actVcFormat == null) {
        break missingId;
      }

      id = R.id.actVcGpsSource;
      MaterialAutoCompleteTextView actVcGpsSource = ViewBindings.findChildViewById(rootView, id);
      if (actVcGpsSource == null) {
        break missingId;
      }

      // Lookups run in field-name order, not layout order, so when several views are missing only
      // the first in this order is reported; restoring it can then expose the next one.
      id = R.id.cardCameraNote;
      MaterialCardView cardCameraNote = ViewBindings.findChildViewById(rootView, id);
      if (cardCameraNote == null) {
        break missingId;
      }

      id = R.id.etConnectTimeout;
      TextInputEditText etConnectTimeout = ViewBindings.findChildViewById(rootView, id);
      if (etConnectTimeout == null) {
        break missingId;
      }

      id = R.id.etFallbackHost;
      TextInputEditText etFallbackHost = ViewBindings.findChildViewById(rootView, id);
      if (etFallbackHost == null) {
        break missingId;
      }

      id = R.id.etFallbackPort;
      TextInputEditText etFallbackPort = ViewBindings.findChildViewById(rootView, id);
      if (etFallbackPort == null) {
        break missingId;
      }

      id = R.id.etLocationInterval;
      TextInputEditText etLocationInterval = ViewBindings.findChildViewById(rootView, id);
      if (etLocationInterval == null) {
        break missingId;
      }

      // A view hidden with GONE is still part of the view tree, so it satisfies its lookup here
      // just like a visible one; visibility never affects whether bind succeeds.
      id = R.id.etNtripHost;
      TextInputEditText etNtripHost = ViewBindings.findChildViewById(rootView, id);
      if (etNtripHost == null) {
        break missingId;
      }

      id = R.id.etNtripMountpoint;
      TextInputEditText etNtripMountpoint = ViewBindings.findChildViewById(rootView, id);
      if (etNtripMountpoint == null) {
        break missingId;
      }

      id = R.id.etNtripPassword;
      TextInputEditText etNtripPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNtripPassword == null) {
        break missingId;
      }

      id = R.id.etNtripPort;
      TextInputEditText etNtripPort = ViewBindings.findChildViewById(rootView, id);
      if (etNtripPort == null) {
        break missingId;
      }

      id = R.id.etNtripUsername;
      TextInputEditText etNtripUsername = ViewBindings.findChildViewById(rootView, id);
      if (etNtripUsername == null) {
        break missingId;
      }

      id = R.id.etSensorDelay;
      TextInputEditText etSensorDelay = ViewBindings.findChildViewById(rootView, id);
      if (etSensorDelay == null) {
        break missingId;
      }

      id = R.id.etTcpHost;
      TextInputEditText etTcpHost = ViewBindings.findChildViewById(rootView, id);
      if (etTcpHost == null) {
        break missingId;
      }

      id = R.id.etTcpPort;
      TextInputEditText etTcpPort = ViewBindings.findChildViewById(rootView, id);
      if (etTcpPort == null) {
        break missingId;
      }

      id = R.id.etVcFps;
      TextInputEditText etVcFps = ViewBindings.findChildViewById(rootView, id);
      if (etVcFps == null) {
        break missingId;
      }

      id = R.id.etVcHeight;
      TextInputEditText etVcHeight = ViewBindings.findChildViewById(rootView, id);
      if (etVcHeight == null) {
        break missingId;
      }

      id = R.id.etVcWidth;
      TextInputEditText etVcWidth = ViewBindings.findChildViewById(rootView, id);
      if (etVcWidth == null) {
        break missingId;
      }

      id = R.id.etVendorId;
      TextInputEditText etVendorId = ViewBindings.findChildViewById(rootView, id);
      if (etVendorId == null) {
        break missingId;
      }

      // Containers are found directly from rootView, not through their own parents, so a control
      // moved into or out of one of these LinearLayouts is still found as long as it stays
      // somewhere under the root.
      id = R.id.layoutCameraSettings;
      LinearLayout layoutCameraSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutCameraSettings == null) {
        break missingId;
      }

      id = R.id.layoutCommonGpsSettings;
      LinearLayout layoutCommonGpsSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommonGpsSettings == null) {
        break missingId;
      }

      id = R.id.layoutInternalGpsSettings;
      LinearLayout layoutInternalGpsSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutInternalGpsSettings == null) {
        break missingId;
      }

      id = R.id.layoutSerialGpsSettings;
      LinearLayout layoutSerialGpsSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutSerialGpsSettings == null) {
        break missingId;
      }

      id = R.id.layoutSessionCoordinatorSettings;
      LinearLayout layoutSessionCoordinatorSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutSessionCoordinatorSettings == null) {
        break missingId;
      }

      id = R.id.layoutTcpGpsSettings;
      LinearLayout layoutTcpGpsSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutTcpGpsSettings == null) {
        break missingId;
      }

      id = R.id.layoutVirtualCameraSettings;
      LinearLayout layoutVirtualCameraSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutVirtualCameraSettings == null) {
        break missingId;
      }

      // If the layout exists in several resource variants, for example per screen size, each
      // variant has to contain every ID looked up in this method; a variant lacking one makes bind
      // throw on the devices that load it.
      id = R.id.switchFlatSessionFolder;
      SwitchMaterial switchFlatSessionFolder = ViewBindings.findChildViewById(rootView, id);
      if (switchFlatSessionFolder == null) {
        break missingId;
      }

      id = R.id.switchGpsEnabled;
      SwitchMaterial switchGpsEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchGpsEnabled == null) {
        break missingId;
      }

      id = R.id.switchImuEnabled;
      SwitchMaterial switchImuEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchImuEnabled == null) {
        break missingId;
      }

      id = R.id.switchSaveRaw;
      SwitchMaterial switchSaveRaw = ViewBindings.findChildViewById(rootView, id);
      if (switchSaveRaw == null) {
        break missingId;
      }

      id = R.id.switchWorkerEnabled;
      SwitchMaterial switchWorkerEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchWorkerEnabled == null) {
        break missingId;
      }

      // If two views in the tree shared one ID, the search would return whichever it reaches
      // first, so each ID used here has to be unique within the layout for the fields to point at
      // the intended views.
      id = R.id.tilAudioMode;
      TextInputLayout tilAudioMode = ViewBindings.findChildViewById(rootView, id);
      if (tilAudioMode == null) {
        break missingId;
      }

      id = R.id.tilBaudRate;
      TextInputLayout tilBaudRate = ViewBindings.findChildViewById(rootView, id);
      if (tilBaudRate == null) {
        break missingId;
      }

      id = R.id.tilConnectTimeout;
      TextInputLayout tilConnectTimeout = ViewBindings.findChildViewById(rootView, id);
      if (tilConnectTimeout == null) {
        break missingId;
      }

      id = R.id.tilCorrectionSource;
      TextInputLayout tilCorrectionSource = ViewBindings.findChildViewById(rootView, id);
      if (tilCorrectionSource == null) {
        break missingId;
      }

      id = R.id.tilDataBits;
      TextInputLayout tilDataBits = ViewBindings.findChildViewById(rootView, id);
      if (tilDataBits == null) {
        break missingId;
      }

      id = R.id.tilDefaultTalker;
      TextInputLayout tilDefaultTalker = ViewBindings.findChildViewById(rootView, id);
      if (tilDefaultTalker == null) {
        break missingId;
      }

      id = R.id.tilFallbackHost;
      TextInputLayout tilFallbackHost = ViewBindings.findChildViewById(rootView, id);
      if (tilFallbackHost == null) {
        break missingId;
      }

      id = R.id.tilFallbackPort;
      TextInputLayout tilFallbackPort = ViewBindings.findChildViewById(rootView, id);
      if (tilFallbackPort == null) {
        break missingId;
      }

      id = R.id.tilFocus;
      TextInputLayout tilFocus = ViewBindings.findChildViewById(rootView, id);
      if (tilFocus == null) {
        break missingId;
      }

      id = R.id.tilFormat;
      TextInputLayout tilFormat = ViewBindings.findChildViewById(rootView, id);
      if (tilFormat == null) {
        break missingId;
      }

      id = R.id.tilFrameRate;
      TextInputLayout tilFrameRate = ViewBindings.findChildViewById(rootView, id);
      if (tilFrameRate == null) {
        break missingId;
      }

      id = R.id.tilGpsDevice;
      TextInputLayout tilGpsDevice = ViewBindings.findChildViewById(rootView, id);
      if (tilGpsDevice == null) {
        break missingId;
      }

      id = R.id.tilGpsFormat;
      TextInputLayout tilGpsFormat = ViewBindings.findChildViewById(rootView, id);
      if (tilGpsFormat == null) {
        break missingId;
      }

      id = R.id.tilGpsSource;
      TextInputLayout tilGpsSource = ViewBindings.findChildViewById(rootView, id);
      if (tilGpsSource == null) {
        break missingId;
      }

      id = R.id.tilLocationInterval;
      TextInputLayout tilLocationInterval = ViewBindings.findChildViewById(rootView, id);
      if (tilLocationInterval == null) {
        break missingId;
      }

      id = R.id.tilNetworkTransport;
      TextInputLayout tilNetworkTransport = ViewBindings.findChildViewById(rootView, id);
      if (tilNetworkTransport == null) {
        break missingId;
      }

      id = R.id.tilNtripHost;
      TextInputLayout tilNtripHost = ViewBindings.findChildViewById(rootView, id);
      if (tilNtripHost == null) {
        break missingId;
      }

      id = R.id.tilNtripMountpoint;
      TextInputLayout tilNtripMountpoint = ViewBindings.findChildViewById(rootView, id);
      if (tilNtripMountpoint == null) {
        break missingId;
      }

      id = R.id.tilNtripPassword;
      TextInputLayout tilNtripPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilNtripPassword == null) {
        break missingId;
      }

      id = R.id.tilNtripPort;
      TextInputLayout tilNtripPort = ViewBindings.findChildViewById(rootView, id);
      if (tilNtripPort == null) {
        break missingId;
      }

      id = R.id.tilNtripUsername;
      TextInputLayout tilNtripUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilNtripUsername == null) {
        break missingId;
      }

      id = R.id.tilParity;
      TextInputLayout tilParity = ViewBindings.findChildViewById(rootView, id);
      if (tilParity == null) {
        break missingId;
      }

      id = R.id.tilResolution;
      TextInputLayout tilResolution = ViewBindings.findChildViewById(rootView, id);
      if (tilResolution == null) {
        break missingId;
      }

      id = R.id.tilSensorDelay;
      TextInputLayout tilSensorDelay = ViewBindings.findChildViewById(rootView, id);
      if (tilSensorDelay == null) {
        break missingId;
      }

      id = R.id.tilStopBits;
      TextInputLayout tilStopBits = ViewBindings.findChildViewById(rootView, id);
      if (tilStopBits == null) {
        break missingId;
      }

      id = R.id.tilTcpHost;
      TextInputLayout tilTcpHost = ViewBindings.findChildViewById(rootView, id);
      if (tilTcpHost == null) {
        break missingId;
      }

      id = R.id.tilTcpPort;
      TextInputLayout tilTcpPort = ViewBindings.findChildViewById(rootView, id);
      if (tilTcpPort == null) {
        break missingId;
      }

      id = R.id.tilVcFormat;
      TextInputLayout tilVcFormat = ViewBindings.findChildViewById(rootView, id);
      if (tilVcFormat == null) {
        break missingId;
      }

      id = R.id.tilVcFps;
      TextInputLayout tilVcFps = ViewBindings.findChildViewById(rootView, id);
      if (tilVcFps == null) {
        break missingId;
      }

      id = R.id.tilVcGpsSource;
      TextInputLayout tilVcGpsSource = ViewBindings.findChildViewById(rootView, id);
      if (tilVcGpsSource == null) {
        break missingId;
      }

      id = R.id.tilVcHeight;
      TextInputLayout tilVcHeight = ViewBindings.findChildViewById(rootView, id);
      if (tilVcHeight == null) {
        break missingId;
      }

      id = R.id.tilVcWidth;
      TextInputLayout tilVcWidth = ViewBindings.findChildViewById(rootView, id);
      if (tilVcWidth == null) {
        break missingId;
      }

      id = R.id.tilVendorId;
      TextInputLayout tilVendorId = ViewBindings.findChildViewById(rootView, id);
      if (tilVendorId == null) {
        break missingId;
      }

      // The toolbar is just another required child here; it is not installed as an action bar and
      // gets no menu or navigation handlers from this class.
      id = R.id.toolbarSettings;
      MaterialToolbar toolbarSettings = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSettings == null) {
        break missingId;
      }

      id = R.id.tvCameraNote;
      TextView tvCameraNote = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraNote == null) {
        break missingId;
      }

      id = R.id.tvTelemetry;
      TextView tvTelemetry = ViewBindings.findChildViewById(rootView, id);
      if (tvTelemetry == null) {
        break missingId;
      }

      id = R.id.tvWorkerSubtitle;
      TextView tvWorkerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkerSubtitle == null) {
        break missingId;
      }

      // Last lookup; getting past this check means all 84 child lookups succeeded, so every
      // argument in the constructor call below is non-null.
      id = R.id.tvWorkerTitle;
      TextView tvWorkerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkerTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout is the only check on rootView itself, and it runs after all
      // lookups, so a wrong root type shows up as ClassCastException only when every child ID was
      // present. The arguments follow the constructor's parameter order exactly; many share a
      // type, so swapping two of the same type would still compile and bind each field to the
      // other's view.
      return new DialogWorkerSettingsBinding((LinearLayout) rootView, actAudioMode, actBaudRate,
          actCorrectionSource, actDataBits, actDefaultTalker, actFocus, actFormat, actFrameRate,
          actGpsDevice, actGpsFormat, actGpsSource, actNetworkTransport, actParity, actResolution,
          actStopBits, actVcFormat, actVcGpsSource, cardCameraNote, etConnectTimeout, etFallbackHost,
          etFallbackPort, etLocationInterval, etNtripHost, etNtripMountpoint, etNtripPassword,
          etNtripPort, etNtripUsername, etSensorDelay, etTcpHost, etTcpPort, etVcFps, etVcHeight,
          etVcWidth, etVendorId, layoutCameraSettings, layoutCommonGpsSettings,
          layoutInternalGpsSettings, layoutSerialGpsSettings, layoutSessionCoordinatorSettings,
          layoutTcpGpsSettings, layoutVirtualCameraSettings, switchFlatSessionFolder,
          switchGpsEnabled, switchImuEnabled, switchSaveRaw, switchWorkerEnabled, tilAudioMode,
          tilBaudRate, tilConnectTimeout, tilCorrectionSource, tilDataBits, tilDefaultTalker,
          tilFallbackHost, tilFallbackPort, tilFocus, tilFormat, tilFrameRate, tilGpsDevice,
          tilGpsFormat, tilGpsSource, tilLocationInterval, tilNetworkTransport, tilNtripHost,
          tilNtripMountpoint, tilNtripPassword, tilNtripPort, tilNtripUsername, tilParity,
          tilResolution, tilSensorDelay, tilStopBits, tilTcpHost, tilTcpPort, tilVcFormat, tilVcFps,
          tilVcGpsSource, tilVcHeight, tilVcWidth, tilVendorId, toolbarSettings, tvCameraNote,
          tvTelemetry, tvWorkerSubtitle, tvWorkerTitle);
    }
    // Reached only through a break. getResourceName turns the numeric ID left in id into a
    // readable name of the form package:id/entry; in the example above that name ends in
    // id/actCorrectionSource.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers of inflate and bind need no try block; the
    // message carries the resource name, which points straight at the view missing from the
    // layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
