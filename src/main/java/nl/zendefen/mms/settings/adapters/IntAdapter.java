/*
 * Converts Integer settings within a range (see RangeAdapterBase).
 */
package nl.zendefen.mms.settings.adapters;

public class IntAdapter extends RangeAdapterBase<Integer> {

    public IntAdapter(int min, int max, int step) {
        super(min, max, step);
    }

    @Override
    protected Integer parse(String value) {
        return Integer.valueOf(value);
    }
}
