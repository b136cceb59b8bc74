/*
 * An RTK proxy subscription request from a correction user to a provider ("rtk_configure_req").
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.Map;

public class ConfigurationRequestParameters extends MessageBase {

    public ConfigurationRequestParameters(Map<String, Object> backingMap) {
        super(backingMap);
    }
}
