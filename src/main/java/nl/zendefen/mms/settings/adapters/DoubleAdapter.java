/*
 * Converts Double settings within a range (see RangeAdapterBase).
 */
package nl.zendefen.mms.settings.adapters;

public class DoubleAdapter extends RangeAdapterBase<Double> {

    public DoubleAdapter(double min, double max, double step) {
        super(min, max, step);
    }

    @Override
    protected Double parse(String value) {
        return Double.valueOf(value);
    }
}
