/*
 * Offers AudioModeMapping.VALUES as the option list. Both conversions are the same round trip,
 * which replaces the base class's pass-through and first-value fallback. Whatever the mapping
 * returns is used unchecked against the list.
 */
package nl.zendefen.multicam.mms.settings;

import nl.zendefen.multicam.mms.AudioModeMapping;

/**
 * MMS Option adapter for the audio capture mode. Values are decoded with
 * {@link AudioModeMapping#fromPersisted} and stored as the persisted token.
 */
public class AudioModeAdapter extends EnumStringAdapter {

    public AudioModeAdapter() {
        super(AudioModeMapping.VALUES);
    }

    @Override
    public String valueToString(String value) {
        return AudioModeMapping.toPersisted(AudioModeMapping.fromPersisted(value));
    }

    @Override
    public String valueFromString(String value) {
        return AudioModeMapping.toPersisted(AudioModeMapping.fromPersisted(value));
    }
}
