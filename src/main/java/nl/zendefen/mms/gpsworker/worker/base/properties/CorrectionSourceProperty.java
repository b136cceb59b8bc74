/*
 * Exposes the worker's correction source and its chosen NTRIP configuration as a single string
 * setting. Both the option list and the current value encode the NTRIP variants as NTRIPn_RTCM3
 * and PROXY_NTRIPn_RTCM3, where n is the one-based index into the worker's NTRIP configurations.
 * Writing a value splits it back into a correction source and a zero-based selector, and both are
 * stored on the shared GPSWorkerConfiguration.
 */
package nl.zendefen.mms.gpsworker.worker.base.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.enums.CorrectionSource;
import nl.zendefen.mms.settings.base.PropertyBase;

/**
 * Property specialization for the GPS worker
 * that selects the source of GPS corrections, including the NTRIP configuration to use.
 */
public class CorrectionSourceProperty extends PropertyBase {

    private static final String logtag = "CorrectionSourceProperty";

    private final static String DEFAULT_DISPLAY_NAME = "Correction Source";

    private final static String DEFAULT_ID = "correction_source";

    private final static String DEFAULT_DESCRIPTION = "Source for GPS corrections aimed at improving location accuracy";

    private final GPSWorkerConfiguration workerConfig;

    public CorrectionSourceProperty(String id, String displayName, String description, GPSWorkerConfiguration config) {
        super(id, displayName, description);
        workerConfig = Objects.requireNonNull(config);
    }

    public CorrectionSourceProperty(GPSWorkerConfiguration config) {
        this(DEFAULT_ID, DEFAULT_DISPLAY_NAME, DEFAULT_DESCRIPTION, config);
    }

    /**
     * Lists the plain enum names first, skipping the two NTRIP kinds, then adds one entry per
     * NTRIP configuration for each kind. With two configurations the tail is NTRIP1_RTCM3,
     * NTRIP2_RTCM3, PROXY_NTRIP1_RTCM3, PROXY_NTRIP2_RTCM3; with no configurations no NTRIP
     * options appear.
     */
    private ArrayList<String> getOptionsList() {
        ArrayList<String> list = new ArrayList<>();
        CorrectionSource[] values = CorrectionSource.values();
        for (CorrectionSource source : values) {
            if (source == CorrectionSource.NTRIP_RTCM3
            || source == CorrectionSource.PROXY_NTRIP_RTCM3)
                continue;
            list.add(source.name());
        }
        List<NTRIPConfiguration> ntripConfig = workerConfig.getNtripConfig();
        for (int i = 0; i < ntripConfig.size(); i++) {
            list.add("NTRIP" + Integer.toString(i + 1) + "_RTCM3");
        }
        for (int i = 0; i < ntripConfig.size(); i++) {
            list.add("PROXY_NTRIP" + Integer.toString(i + 1) + "_RTCM3");
        }
        return list;
    }

    @Override
    public IReadOnlyIndexedCollection<String, Object> getAdditionalParams() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("params", getOptionsList());
        return new MapWrapper<>(map);
    }

    @Override
    public String getStringValue() {
        CorrectionSource corrs = workerConfig.getCorrectionSource();
        // The selector is zero-based, so a selector of 0 is shown as NTRIP1_RTCM3 or
        // PROXY_NTRIP1_RTCM3. For other sources it is read but not used.
        int idx = workerConfig.getNTRIPSelector();

        switch (corrs) {
            case NTRIP_RTCM3: {
                return "NTRIP" + Integer.toString(idx + 1) + "_RTCM3";
            }
            case PROXY_NTRIP_RTCM3: {
                return "PROXY_NTRIP" + Integer.toString(idx + 1) + "_RTCM3";
            }
            default: {
                return corrs.toString();
            }
        }
    }

    @Override
    protected void setStringValueInternal(final String value) {
        CorrectionSource src = CorrectionSource.None;
        // Starts from the stored selector, so choosing a non-NTRIP source, or passing null, keeps
        // the previously chosen NTRIP configuration.
        int ntripSelector = workerConfig.getNTRIPSelector();
        if(value != null) {
            // Upper-casing with the root locale makes the match case-insensitive regardless of the
            // default locale.
            String upp = value.toUpperCase(Locale.ROOT);
            if(upp.startsWith("NTRIP")) {
                // Takes the digits between the prefix and the first underscore and converts them
                // to zero-based, so NTRIP2_RTCM3 gives 2, stored as 1. A value without digits in
                // that position makes substring or parseInt throw.
                ntripSelector = Integer.parseInt(upp.substring(5, upp.indexOf("_"))) - 1;
                src = CorrectionSource.NTRIP_RTCM3;
            } else if(upp.startsWith("PROXY_NTRIP")) {
                // The underscore search starts at 11 to skip the underscore inside the PROXY_
                // prefix, so PROXY_NTRIP2_RTCM3 yields 2, stored as 1. This branch is reached
                // because a PROXY_ value does not start with NTRIP.
                ntripSelector = Integer.parseInt(upp.substring(11, upp.indexOf("_", 11))) - 1;
                src = CorrectionSource.PROXY_NTRIP_RTCM3;
            } else {
                src = CorrectionSource.fromString(upp);
            }
        }
        Logger.debug(logtag, "Setting correction source to " + src.toString());
        Logger.debug(logtag, "Setting NTRIP config identifier " + ntripSelector);
        // Both fields are written together, so the source and the selector always describe the
        // same choice.
        workerConfig.setCorrectionSource(src);
        workerConfig.setNTRIPSelector(ntripSelector);
    }
}
