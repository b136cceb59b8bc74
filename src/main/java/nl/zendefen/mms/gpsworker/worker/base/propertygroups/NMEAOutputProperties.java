/*
 * Turns one network NMEA output with a single sentence into five MMS settings properties: host,
 * port, sentence type, minimum interval and enable. They share the category "NMEA Output <suffix>"
 * and ids prefixed "nmeaout_<suffix>_". Host and port share one host:port target string, so each
 * setter rebuilds it from the new part and the current other part. Sentence and interval act on
 * the sole sentence entry, and enable acts on the options. Every change runs through
 * onPropertyChanged, which compares the enable flag with the last seen state and starts, stops or
 * restarts the output through the callbacks.
 */
package nl.zendefen.mms.gpsworker.worker.base.propertygroups;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.nmea.enums.WellknownSentence;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.gpsworker.nmeasink.NMEAOutputOptions;
import nl.zendefen.mms.settings.adapters.BooleanAdapter;
import nl.zendefen.mms.settings.adapters.EnumAdapter;
import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.adapters.LongAdapter;
import nl.zendefen.mms.settings.adapters.PassthroughAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;

public class NMEAOutputProperties {

    private static final String logtag = "NMEAOutputProperties";

    /**
     * Restricts the sentence choice to five sentence kinds. Both conversions throw
     * IllegalArgumentException for anything else, so a configuration holding another
     * WellknownSentence makes reading the sentence property throw.
     */
    private enum NMEAType {
        GGA,
        RMC,
        ZDA,
        NF,
        SF;

        public static NMEAType fromSentence(WellknownSentence sentence) {
            switch (sentence) {
                case GGA:
                    return GGA;
                case RMC:
                    return RMC;
                case ZDA:
                    return ZDA;
                case NF:
                    return NF;
                case SF:
                    return SF;
                default:
                    throw new IllegalArgumentException("Unsupported sentence type!");
            }
        }

        public WellknownSentence toSentence() {
            switch (this) {
                case GGA:
                    return WellknownSentence.GGA;
                case RMC:
                    return WellknownSentence.RMC;
                case ZDA:
                    return WellknownSentence.ZDA;
                case SF:
                    return WellknownSentence.SF;
                case NF:
                    return WellknownSentence.NF;
                default:
                    throw new IllegalArgumentException("Unsupported NMEAType!");
            }
        }
    }

    /**
     * Receives start and stop requests for the output; a restart is delivered as onDisable
     * followed by onEnable.
     */
    public interface Callbacks {

        void onEnable();

        void onDisable();

    }

    private final NMEAOutputOptions options;
    private final NMEAOutputOptions.NMEASentenceOptions sentenceOptions;

    private SpecializedPropertyBase<String> mms_prop_host;
    private SpecializedPropertyBase<Integer> mms_prop_port;
    private ReflectionFieldProperty<Boolean> mms_prop_enable;
    private ReflectionFieldProperty<Long> mms_prop_interval_millis;
    private SpecializedPropertyBase<NMEAType> mms_prop_sentence;
    /**
     * Holds the last enable state seen by onPropertyChanged. The constructor seeds it from the
     * options, so the first change is compared with the initial state.
     */
    private boolean prevEnablement = false;

    private final Callbacks callbacks;

    private String getTarget() {
        return options.getOutput().getTarget();
    }

    private void setTarget(String target) {
        options.getOutput().setTarget(target);
    }

    /**
     * Returns the text before the first colon; a target without a colon yields a fixed default
     * host.
     */
    private String getHost() {
        String target = getTarget();
        int idx = target.indexOf(":");
        if (idx == -1) return "192.168.1.201";
        return target.substring(0, idx);
    }

    private void setHost(String host) {
        // Keeps the current port, so setting host b on target a:5000 gives b:5000. If the target
        // has no colon, the default port from getPort is used.
        setTarget(String.format(Locale.ENGLISH, "%s:%d", host, getPort()));
    }

    /**
     * Parses everything after the first colon as the port, so an empty or non-numeric port makes
     * parseInt throw NumberFormatException. Without a colon a fixed default port is returned.
     */
    private int getPort() {
        String target = getTarget();
        int idx = target.indexOf(":");
        if (idx == -1) return 10110;
        return Integer.parseInt(target.substring(idx + 1));
    }

    private void setPort(int port) {
        // Keeps the current host, so setting port 6000 on target a:5000 gives a:6000.
        setTarget(String.format(Locale.ROOT, "%s:%d", getHost(), port));
    }

    private void setupProperties(String name_suffix) {
        final String category, propid_base;
        Objects.requireNonNull(name_suffix);
        category = "NMEA Output " + name_suffix;
        propid_base = "nmeaout_" + name_suffix + "_";

        PassthroughAdapter adapter_pt = PassthroughAdapter.get();
        IntAdapter adapter_integer = new IntAdapter(0, 65535, 1);
        LongAdapter adapter_long = new LongAdapter(0L, 60000L, 250L);
        EnumAdapter adapter_enum = new EnumAdapter<>(NMEAType.class);
        BooleanAdapter adapter_boolean = new BooleanAdapter("Enable", "Disable");

        // Host, port and sentence are anonymous properties backed by the accessors above, since
        // their values are derived rather than held in a single field.
        mms_prop_host = new SpecializedPropertyBase<String>(
                propid_base + "host",
                "Host",
                "Sets the host to which these NMEA sentences will be sent",
                adapter_pt
        ) {
            @Override
            protected String getValueInternal() {
                return getHost();
            }

            @Override
            protected void setValueInternal(String value) {
                setHost(value);
            }
        };

        mms_prop_port = new SpecializedPropertyBase<Integer>(
                propid_base + "port",
                "Port",
                "Sets the port on the host to which these NMEA sentences will be sent",
                adapter_integer
        ) {
            @Override
            protected Integer getValueInternal() {
                return getPort();
            }

            @Override
            protected void setValueInternal(Integer value) {
                setPort(value);
            }
        };

        mms_prop_sentence = new SpecializedPropertyBase<NMEAType>(
                propid_base + "sentence",
                "Sentence",
                "Sets the type of sentences that will be sent to this host",
                adapter_enum
        ) {
            @Override
            protected NMEAType getValueInternal() {
                return NMEAType.fromSentence(sentenceOptions.sentence);
            }

            @Override
            protected void setValueInternal(NMEAType value) {
                // Writes the sentence field of the shared sentence entry, so the change reaches
                // the output configuration directly.
                sentenceOptions.sentence = value.toSentence();
            }
        };


        try {

            // Interval and enable are bound by reflection to the fields min_interval_millis and
            // enable. Renaming either field turns the NoSuchFieldException into a RuntimeException
            // thrown from the constructor.
            mms_prop_interval_millis = new ReflectionFieldProperty<>(
                    propid_base + "interval",
                    "Interval millis",
                    "Minimum interval that has to elapse before a sentence is sent",
                    adapter_long,
                    sentenceOptions,
                    "min_interval_millis",
                    true);

            mms_prop_enable = new ReflectionFieldProperty<>(
                    propid_base + "enable",
                    "Enabled",
                    "Enables or disables the output",
                    adapter_boolean,
                    options,
                    "enable",
                    true);

        } catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }

        // The category and the change listener are set on all five properties, so any edit, not
        // only to enable, can trigger a restart through onPropertyChanged.
        PropertyBase[] mutable = getMutableProperties();
        for (PropertyBase prop : mutable) {
            prop.setCategory(category);
            prop.setCallbacks(new PropertyBase.Callbacks() {
                @Override
                public void valueChanged(String oldvalue, String newvalue) {
                    onPropertyChanged(oldvalue, newvalue);
                }

                @Override
                public void beforeChangeValue(String oldvalue, String newvalue) {
                }
            });
        }
    }

    private void onPropertyChanged(String oldvalue, String newvalue) {
        // Acts when the enable state flipped or when the output was already enabled. A change from
        // false to true calls onEnable, and a change from true to false calls onDisable. When it
        // stays true, as after a port edit, onDisable then onEnable reinitialize the output. When
        // it stays false nothing happens, so edits to a disabled output take effect only once it
        // is enabled.
        if (prevEnablement != options.enable || prevEnablement) {
            if (!options.enable) {
                Logger.debug(logtag, "NMEA output has been disabled");
                callbacks.onDisable();
            } else if (!prevEnablement) {
                Logger.debug(logtag, "NMEA output has been enabled");
                callbacks.onEnable();
            } else {
                Logger.debug(logtag, "Another property was changed from " + oldvalue + " to " + newvalue + " and we need to reinitialize the NMEA output");
                callbacks.onDisable();
                callbacks.onEnable();
            }
            // Recorded only inside the branch; in the skipped case prevEnablement already equals
            // options.enable.
            prevEnablement = options.enable;
        }
    }

    /**
     * Creates the MMS adapters for the MMS-GPSWorker settings properties
     * for a single NMEA output interface. The resulting adapters are returned by {@link #getProperties()}.
     * This constructor will throw an exception if the <code>options</code> parameter
     * has more than 1 NMEA sentence configured in its list.
     *
     * @param name_suffix The suffix used in the property ids and the category name
     * @param options The options to create the property adapters for
     * @param callbacks Callbacks that will be called when certain properties were changed
     */
    public NMEAOutputProperties(String name_suffix, NMEAOutputOptions options, Callbacks callbacks) {
        this.options = Objects.requireNonNull(options);
        this.callbacks = Objects.requireNonNull(callbacks);
        // Only network endpoint outputs are accepted, matching the host:port target that the host
        // and port properties parse.
        if (!options.getOutput().getType().isNetworkEndpoint()) throw new IllegalArgumentException("Can only create MMS NMEA output options for network-based outputs");
        List<NMEAOutputOptions.NMEASentenceOptions> sentences = options.getSentences();
        if (sentences.size() > 1) throw new IllegalArgumentException("The MMS NMEA output options can only be created if the config contains " + "only one NMEA sentence");
        // An empty sentence list gets a default entry added, so sentenceOptions always has an
        // entry to bind to.
        if (sentences.isEmpty()) sentences.add(new NMEAOutputOptions.NMEASentenceOptions());
        sentenceOptions = sentences.get(0);
        prevEnablement = options.enable;
        setupProperties(name_suffix);
    }

    private PropertyBase[] getMutableProperties() {
        return new PropertyBase[]{
            mms_prop_host,
            mms_prop_port,
            mms_prop_enable,
            mms_prop_interval_millis,
            mms_prop_sentence
        };
    }

    public IProperty[] getProperties() {
        // Returns a fresh array on each call, holding the same property objects cast to IProperty.
        return Arrays.stream(getMutableProperties()).map(x -> (IProperty) x).toArray(IProperty[]::new);
    }

}
