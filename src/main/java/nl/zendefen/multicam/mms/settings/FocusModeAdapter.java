/*
 * Offers FocusMath.MODE_VALUES as the option list. Both conversions return
 * FocusMath.normalizeMode's result as is, replacing the base class's list check and first-value
 * fallback.
 */
package nl.zendefen.multicam.mms.settings;

import nl.zendefen.multicam.workers.camera.FocusMath;

/**
 * MMS Option adapter for the autofocus mode. Exposed values are
 * {@link FocusMath#MODE_VALUES}; valueTo/FromString runs every value through
 * {@link FocusMath#normalizeMode}.
 */
public class FocusModeAdapter extends EnumStringAdapter {

    public FocusModeAdapter() {
        super(FocusMath.MODE_VALUES);
    }

    @Override
    public String valueToString(String value) {
        return FocusMath.normalizeMode(value);
    }

    @Override
    public String valueFromString(String value) {
        return FocusMath.normalizeMode(value);
    }
}
