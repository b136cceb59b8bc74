/*
 * A provider's answer to an RTK proxy subscription request ("rtk_configure_resp"): status and an
 * optional message besides the sender and recipient ids.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.Map;

import nl.zendefen.mms.core.protocol.enums.rtk_proxy.RTKProxyConfigurationResponseStatus;

public class ConfigurationResponseArguments extends MessageBase {

    public static final String KEY_STATUS = "status", KEY_MESSAGE = "message";

    public ConfigurationResponseArguments(String senderId, String recipientId) {
        super(senderId, recipientId);
    }

    public ConfigurationResponseArguments(Map<String, Object> backingMap) {
        super(backingMap);
    }

    public void setStatus(RTKProxyConfigurationResponseStatus status) {
        setOrNullify(KEY_STATUS, status == null ? null : status.name());
    }

    public void setMessage(String message) {
        setOrNullify(KEY_MESSAGE, message);
    }
}
