/*
 * Offers RotationMath.OVERRIDE_VALUES as the option list. Both conversions return
 * RotationMath.normalizeOverride's result as is, replacing the base class's list check and
 * first-value fallback.
 */
package nl.zendefen.multicam.mms.settings;

import nl.zendefen.multicam.workers.camera.RotationMath;

/**
 * MMS Option adapter for the image-rotation override. Exposed values are
 * {@link RotationMath#OVERRIDE_VALUES}; valueTo/FromString runs every value through
 * {@link RotationMath#normalizeOverride}.
 */
public class RotationOverrideAdapter extends EnumStringAdapter {

    public RotationOverrideAdapter() {
        super(RotationMath.OVERRIDE_VALUES);
    }

    @Override
    public String valueToString(String value) {
        return RotationMath.normalizeOverride(value);
    }

    @Override
    public String valueFromString(String value) {
        return RotationMath.normalizeOverride(value);
    }
}
