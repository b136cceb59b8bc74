/*
 * The NovAtel receiver version log (VERSION) in ASCII form: a component count followed by one
 * block of eight fields per component (type, model, serial number, hardware, software and boot
 * versions, compile date and time), text fields quoted.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

public class VERSIONAMessage extends NovatelASCIIMessage {
    
    public static final int OFFSET_COMPONENT_COUNT = 0;
    public static final int FIELDS_PER_COMPONENT = 8;
    public static final int COMPONENT_OFFSET_TYPE = 0;
    public static final int COMPONENT_OFFSET_MODEL = 1;
    public static final int COMPONENT_OFFSET_SERIAL = 2;
    public static final int COMPONENT_OFFSET_SOFTWARE_VERSION = 4;
    
    public VERSIONAMessage(NovatelASCIIMessage source) {
        super(source);
    }
    
    private String getComponentField(int component, int field) { return getField(1 + component * FIELDS_PER_COMPONENT + field).replace("\"", ""); }
    
    public int getComponentCount() { return Integer.parseInt(getField(OFFSET_COMPONENT_COUNT)); }
    public String getComponentType(int component) { return getComponentField(component, COMPONENT_OFFSET_TYPE); }
    public String getModel(int component) { return getComponentField(component, COMPONENT_OFFSET_MODEL); }
    public String getSerialNumber(int component) { return getComponentField(component, COMPONENT_OFFSET_SERIAL); }
    public String getSoftwareVersion(int component) { return getComponentField(component, COMPONENT_OFFSET_SOFTWARE_VERSION); }
}
