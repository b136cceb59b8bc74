/*
 * Holds the output settings of an XSens device, one XSensMessage per XDataIdentifier. fromXBOUT
 * builds a config from an XBusOutputConfigMessage by turning each output entry into an
 * XSensMessage. The count, key iteration and lookup methods then read it back. The package-private
 * constructor stores the map it is given as is, so the caller's map and this config share entries.
 */
package nl.zendefen.mms.gpsworker.worker.base.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XCRS;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataIdentifier;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataType;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusOutputConfigMessage;
import nl.zendefen.core.utils.json.SerializableBase;

public class XSensMessageConfig extends SerializableBase {

    public static class XSensMessage {
        public XDataType datatype;
        public XCRS crs;
        public Integer frequency; // Nullable (output data at last update)
        /**
         * fromXBOUT does not fill this field, because the identifier is already the map key. Being
         * transient, it is skipped by serializers that honour the keyword.
         */
        public transient XDataIdentifier message_id;
    }


    private final Map<XDataIdentifier, XSensMessage> messages;


    public XSensMessageConfig() {
        this.messages = new HashMap<>();
    }

    XSensMessageConfig(Map<XDataIdentifier, XSensMessage> messages) {
        this.messages = messages;
    }

    public int getMessageCount() {
        return this.messages.size();
    }

    public Iterable<XDataIdentifier> getMessageIds() {
        return this.messages.keySet();
    }

    /**
     * Returns null when no entry exists for the identifier. A null identifier throws instead.
     */
    public XSensMessage getMessageConfig(XDataIdentifier message_id) {
        Objects.requireNonNull(message_id);
        return this.messages.get(message_id);
    }


    public static XSensMessageConfig fromXBOUT(XBusOutputConfigMessage xbout) {
        Objects.requireNonNull(xbout);

        final Map<XDataIdentifier, XSensMessage> messages = new HashMap<>();

        for (XBusOutputConfigMessage.OutputConfigEntry entry : xbout.getEntries()) {
            final XDataIdentifier message_id = entry.getDataIdentifier();
            final XDataType datatype = entry.getDataType();
            final XCRS crs = entry.getCRS();
            final int frequency = entry.getFrequency();


            final XSensMessage msg = new XSensMessage();
            msg.datatype = datatype;
            msg.crs = crs;
            // Zero and 0xFFFF both leave frequency null, which the field treats as output at last
            // update. Any other value is kept, so for example 100 is stored as 100.
            if (frequency != 0 && frequency != 0xFFFF) // 0xffff == last update.
                msg.frequency = frequency;

            // A repeated identifier overwrites the earlier entry, so the last one in the message
            // wins.
            messages.put(message_id, msg);
        }

        return new XSensMessageConfig(messages);
    }
}
