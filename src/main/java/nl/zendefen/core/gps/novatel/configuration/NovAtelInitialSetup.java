/*
 * The NovAtel part of a GPS worker configuration, stored in the worker's JSON file: the RTK
 * correction channels (receiver port plus the network endpoint feeding it). The TCP preset fills
 * the list; createDefault starts with none.
 */
package nl.zendefen.core.gps.novatel.configuration;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.utils.json.SerializableBase;

public class NovAtelInitialSetup extends SerializableBase {
    
    public List<NovAtelRTKChannelOptions> rtk_channels = new ArrayList<>();
    
    public static NovAtelInitialSetup createDefault() {
        return new NovAtelInitialSetup();
    }
}
