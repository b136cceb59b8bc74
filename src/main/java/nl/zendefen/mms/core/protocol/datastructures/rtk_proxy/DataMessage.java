/*
 * GPS or correction data passed between RTK proxy workers ("rtk_send_gps_data",
 * "rtk_send_correction_data").
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.Map;

public class DataMessage extends MessageBase {

    public DataMessage(Map<String, Object> backingMap) {
        super(backingMap);
    }
}
