package nl.zendefen.multicam;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034207;
        public static int multicam_accent = 2131034859;
        public static int multicam_background = 2131034860;
        public static int multicam_camera_overlay = 2131034861;
        public static int multicam_camera_surface = 2131034862;
        public static int multicam_disabled = 2131034863;
        public static int multicam_error = 2131034864;
        public static int multicam_error_variant = 2131034865;
        public static int multicam_info = 2131034866;
        public static int multicam_info_container = 2131034867;
        public static int multicam_on_surface = 2131034868;
        public static int multicam_on_surface_muted = 2131034869;
        public static int multicam_on_surface_subtle = 2131034870;
        public static int multicam_outline = 2131034871;
        public static int multicam_primary_action = 2131034872;
        public static int multicam_status_background = 2131034873;
        public static int multicam_success = 2131034874;
        public static int multicam_surface = 2131034875;
        public static int multicam_surface_variant = 2131034876;
        public static int multicam_warning = 2131034877;
        public static int multicam_warning_container = 2131034878;
    }

    public static final class drawable {
        private drawable() {}
        public static int dialog_dropdown_popup = 2131165318;
        public static int ic_arrow_next = 2131165320;
        public static int ic_check = 2131165327;
        public static int ic_close = 2131165330;
        public static int ic_ethernet = 2131165331;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_restart = 2131165341;
        public static int ic_settings = 2131165343;
        public static int ic_wifi = 2131165344;
        public static int status_badge_bg = 2131165417;
        public static int status_dot = 2131165418;
    }

    public static final class id {
        private id() {}
        public static int actAudioMode = 2131230768;
        public static int actBaudRate = 2131230769;
        public static int actCorrectionSource = 2131230770;
        public static int actDataBits = 2131230771;
        public static int actDefaultTalker = 2131230772;
        public static int actFocus = 2131230773;
        public static int actFormat = 2131230774;
        public static int actFrameRate = 2131230775;
        public static int actGpsDevice = 2131230776;
        public static int actGpsFormat = 2131230777;
        public static int actGpsSource = 2131230778;
        public static int actNetworkTransport = 2131230779;
        public static int actParity = 2131230780;
        public static int actResolution = 2131230781;
        public static int actStopBits = 2131230782;
        public static int actVcFormat = 2131230783;
        public static int actVcGpsSource = 2131230784;
        public static int action_save = 2131230804;
        public static int action_save_global = 2131230805;
        public static int actvLimitCameraDirection = 2131230809;
        public static int actvStorageVolume = 2131230810;
        public static int btnAppRestart = 2131230839;
        public static int btnGlobalSettings = 2131230840;
        public static int btnLaunchMmsTopBar = 2131230841;
        public static int btnMmsConnect = 2131230842;
        public static int btnPauseTest = 2131230843;
        public static int btnStartRecording = 2131230844;
        public static int btnStopRecording = 2131230845;
        public static int cardCameraNote = 2131230850;
        public static int etConnectTimeout = 2131230929;
        public static int etFallbackHost = 2131230930;
        public static int etFallbackPort = 2131230931;
        public static int etLocationInterval = 2131230932;
        public static int etMmsEndpoint = 2131230933;
        public static int etNtripHost = 2131230934;
        public static int etNtripMountpoint = 2131230935;
        public static int etNtripPassword = 2131230936;
        public static int etNtripPort = 2131230937;
        public static int etNtripUsername = 2131230938;
        public static int etSensorDelay = 2131230939;
        public static int etTcpHost = 2131230940;
        public static int etTcpPort = 2131230941;
        public static int etVcFps = 2131230942;
        public static int etVcHeight = 2131230943;
        public static int etVcWidth = 2131230944;
        public static int etVendorId = 2131230945;
        public static int indicatorBar = 2131230993;
        public static int ivEthernetIndicator = 2131231000;
        public static int ivWifiIndicator = 2131231001;
        public static int layoutCameraSettings = 2131231006;
        public static int layoutCommonGpsSettings = 2131231007;
        public static int layoutInternalGpsSettings = 2131231008;
        public static int layoutSerialGpsSettings = 2131231009;
        public static int layoutSessionCoordinatorSettings = 2131231010;
        public static int layoutTcpGpsSettings = 2131231011;
        public static int layoutVirtualCameraSettings = 2131231012;
        public static int networkInfoCard = 2131231088;
        public static int pauseBanner = 2131231129;
        public static int pauseBannerElapsed = 2131231130;
        public static int rvCameraPreviews = 2131231152;
        public static int rvWorkerStatus = 2131231153;
        public static int storageStatusBanner = 2131231211;
        public static int storageStatusText = 2131231212;
        public static int switchFlatSessionFolder = 2131231217;
        public static int switchGpsEnabled = 2131231218;
        public static int switchImuEnabled = 2131231219;
        public static int switchSaveRaw = 2131231220;
        public static int switchTroubleshootLogging = 2131231221;
        public static int switchWorkerEnabled = 2131231222;
        public static int textureView = 2131231253;
        public static int tilAudioMode = 2131231254;
        public static int tilBaudRate = 2131231255;
        public static int tilConnectTimeout = 2131231256;
        public static int tilCorrectionSource = 2131231257;
        public static int tilDataBits = 2131231258;
        public static int tilDefaultTalker = 2131231259;
        public static int tilFallbackHost = 2131231260;
        public static int tilFallbackPort = 2131231261;
        public static int tilFocus = 2131231262;
        public static int tilFormat = 2131231263;
        public static int tilFrameRate = 2131231264;
        public static int tilGpsDevice = 2131231265;
        public static int tilGpsFormat = 2131231266;
        public static int tilGpsSource = 2131231267;
        public static int tilLimitCameraDirection = 2131231268;
        public static int tilLocationInterval = 2131231269;
        public static int tilMmsEndpoint = 2131231270;
        public static int tilNetworkTransport = 2131231271;
        public static int tilNtripHost = 2131231272;
        public static int tilNtripMountpoint = 2131231273;
        public static int tilNtripPassword = 2131231274;
        public static int tilNtripPort = 2131231275;
        public static int tilNtripUsername = 2131231276;
        public static int tilParity = 2131231277;
        public static int tilResolution = 2131231278;
        public static int tilSensorDelay = 2131231279;
        public static int tilStopBits = 2131231280;
        public static int tilStorageVolume = 2131231281;
        public static int tilTcpHost = 2131231282;
        public static int tilTcpPort = 2131231283;
        public static int tilVcFormat = 2131231284;
        public static int tilVcFps = 2131231285;
        public static int tilVcGpsSource = 2131231286;
        public static int tilVcHeight = 2131231287;
        public static int tilVcWidth = 2131231288;
        public static int tilVendorId = 2131231289;
        public static int toolbarGlobalSettings = 2131231295;
        public static int toolbarSettings = 2131231296;
        public static int tvAdapterIndex = 2131231308;
        public static int tvCameraLabel = 2131231309;
        public static int tvCameraNote = 2131231310;
        public static int tvFrameCount = 2131231311;
        public static int tvGpsStatus = 2131231312;
        public static int tvImuStatus = 2131231313;
        public static int tvMmsStatus = 2131231314;
        public static int tvNetworkAdapterName = 2131231315;
        public static int tvNetworkInfo = 2131231316;
        public static int tvStoragePath = 2131231317;
        public static int tvSyncStatus = 2131231318;
        public static int tvTelemetry = 2131231319;
        public static int tvWorkerId = 2131231320;
        public static int tvWorkerStatus = 2131231321;
        public static int tvWorkerSubtitle = 2131231322;
        public static int tvWorkerTitle = 2131231323;
        public static int tvWorkerType = 2131231324;
        public static int viewRecordingDot = 2131231331;
        public static int viewStatusDot = 2131231332;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int dialog_global_settings = 2131427373;
        public static int dialog_worker_settings = 2131427374;
        public static int item_camera_preview = 2131427377;
        public static int item_dialog_dropdown = 2131427378;
        public static int item_worker_status = 2131427379;
    }

    public static final class menu {
        private menu() {}
        public static int menu_global_settings = 2131558400;
        public static int menu_worker_settings = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int global_settings_camera_section = 2131755060;
        public static int global_settings_diagnostics_section = 2131755061;
        public static int global_settings_limit_camera_hint = 2131755062;
        public static int global_settings_mms_endpoint_hint = 2131755063;
        public static int global_settings_mms_section = 2131755064;
        public static int global_settings_restart_note = 2131755065;
        public static int global_settings_storage_section = 2131755066;
        public static int global_settings_storage_volume_hint = 2131755067;
        public static int global_settings_title = 2131755068;
        public static int global_settings_troubleshoot_logging = 2131755069;
        public static int global_settings_troubleshoot_logging_help = 2131755070;
        public static int gps_indicator_na = 2131755071;
        public static int gps_indicator_no_fix = 2131755072;
        public static int imu_indicator_na = 2131755075;
        public static int worker_settings_apply = 2131755189;
        public static int worker_settings_cancel = 2131755190;
        public static int worker_settings_close = 2131755191;
        public static int worker_settings_disable_camera = 2131755192;
        public static int worker_settings_discard_cancel = 2131755193;
        public static int worker_settings_discard_confirm = 2131755194;
        public static int worker_settings_discard_message = 2131755195;
        public static int worker_settings_discard_title = 2131755196;
        public static int worker_settings_enable_camera = 2131755197;
        public static int worker_settings_save = 2131755198;
        public static int worker_settings_unavailable = 2131755199;
    }

    public static final class style {
        private style() {}
        public static int ThemeOverlay_MultiCam_FullScreenDialog = 2131821284;
        public static int ThemeOverlay_MultiCam_WorkerDialog = 2131821285;
        public static int Theme_MultiCam = 2131821169;
        public static int Widget_MultiCam_DialogButton = 2131821662;
        public static int Widget_MultiCam_DialogButton_Neutral = 2131821663;
    }

    public static final class xml {
        private xml() {}
        public static int usb_device_filter = 2131951616;
    }
}
