/*
 * Stores the input mode, output mode and response flag for one serial port. A null mode is
 * reported as AUTO by the getters, and the setters store null as given.
 */
package nl.zendefen.core.gps.novatel.configuration;

import nl.zendefen.core.gps.novatel.enums.SerialPortInterfaceMode;

/**
 * Encapsulates the UART interface configuration for a single port.
 */
public class NovAtelPortConfig {
    
    /**
     * May be null, in which case getInputMode returns AUTO. The same holds for output and
     * getOutputMode.
     */
    private SerialPortInterfaceMode input;
    private SerialPortInterfaceMode output;
    /**
     * Visible within the package as well as through its getter and setter. It is false unless set.
     */
    boolean enable_responses;
    
    /**
     * Default constructor. Sets the response enabled flag to false.
     */
    public NovAtelPortConfig() {
        this.enable_responses = false;
    }
    
    /**
     * Constructor, sets the configuration for the UART interface. Can use null for the
     * input and output fields to have AUTO behaviour.
     * 
     * @param input The input mode of the interface.
     * @param output The output mode of the interface.
     * @param enable_responses Whether logged responses are sent.
     */
    public NovAtelPortConfig(SerialPortInterfaceMode input, SerialPortInterfaceMode output, boolean enable_responses) {
        this.input = input;
        this.output = output;
        this.enable_responses = enable_responses;
    }
    
    public SerialPortInterfaceMode getInputMode() {
        // Maps null to AUTO only when read. The field keeps the null, so a later
        // setInputMode(null) also returns the port to AUTO.
        return this.input == null ? SerialPortInterfaceMode.AUTO : this.input;
    }
    
    public SerialPortInterfaceMode getOutputMode() {
        return this.output == null ? SerialPortInterfaceMode.AUTO : this.output;
    }
    
    public boolean getEnableResponses() {
        return this.enable_responses;
    }
    
    public void setEnableResponses(boolean enable_responses) {
        this.enable_responses = enable_responses;
    }
    
    public void setInputMode(SerialPortInterfaceMode input) {
        this.input = input;
    }
    
    public void setOutput(SerialPortInterfaceMode output) {
        this.output = output;
    }
    
}
