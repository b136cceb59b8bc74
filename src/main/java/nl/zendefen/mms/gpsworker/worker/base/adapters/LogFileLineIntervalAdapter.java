/*
 * Converts log file line interval values to and from their display names so the setting can be
 * shown as an option list. It also supplies every display name under the "params" key as the list
 * of choices. A null value, or a null or empty string, is treated as DISABLED in both directions,
 * so an unset setting always round-trips to a displayable option.
 */
package nl.zendefen.mms.gpsworker.worker.base.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;
import nl.zendefen.mms.gpsworker.worker.enums.LogFileLineInterval;

public class LogFileLineIntervalAdapter implements IPropertyAdapter<LogFileLineInterval> {

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(LogFileLineInterval value) {
        if (value == null) value = LogFileLineInterval.DISABLED;
        return value.display_name;
    }

    @Override
    public LogFileLineInterval valueFromString(String value) {
        if (value == null || value.isEmpty()) return LogFileLineInterval.DISABLED;
        return LogFileLineInterval.fromDisplayName(value);
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        Map<String, Object> map = new HashMap<>();
        List<String> params = new ArrayList<>();
        // The choices follow the enum's declaration order, one display name per constant.
        for (LogFileLineInterval interval : LogFileLineInterval.values()) params.add(interval.display_name);
        map.put("params", params);
        return map;
    }

}
