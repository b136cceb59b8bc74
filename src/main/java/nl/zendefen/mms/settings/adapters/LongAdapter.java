/*
 * Converts Long settings within a range (see RangeAdapterBase).
 */
package nl.zendefen.mms.settings.adapters;

public class LongAdapter extends RangeAdapterBase<Long> {

    public LongAdapter(long min, long max, long step) {
        super(min, max, step);
    }

    @Override
    protected Long parse(String value) {
        return Long.valueOf(value);
    }
}
