/*
 * A provider's RTK proxy status sent to its users ("rtk_status_update").
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.Map;

public class StatusMessage extends MessageBase {

    public StatusMessage(Map<String, Object> backingMap) {
        super(backingMap);
    }
}
