/*
 * Collects a snapshot of the environment around a recording: readings of well-known clocks,
 * installed ZendeFen app versions, OS and device details, local network interfaces and MMS
 * license keys read from a license.xml file. setDefaults fetches the platform from API and fills
 * each section in its own try block, so a failure is logged, keeps the entries gathered before it
 * and leaves other sections alone. The getters replace a null field with an empty object and
 * return the live instance, so callers edit the manifest directly. The nested classes are plain
 * field holders for each section.
 */
package nl.zendefen.mms;

import java.io.File;
import java.io.StringReader;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.INetworkApi;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformApi;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.Clock;
import nl.zendefen.core.utils.json.SerializableBase;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RecordingManifest extends SerializableBase {
    /** Tag for logger */
    private static final String logtag = "RecordingManifest";

    /* Private data members */
    private List<InstalledApp> installed_apps = new ArrayList<InstalledApp>();
    /**
     * Cleared and refilled by setDefaults whenever an app API is available.
     */
    private List<SoftwareComponent> dependencies = new ArrayList<SoftwareComponent>();
    /**
     * Entries are built by setDefaults from java.net.NetworkInterface data.
     */
    private List<NetworkInterface> networks = new ArrayList<NetworkInterface>();
    /**
     * setDefaults adds one entry per well-known clock to this list.
     */
    private List<ClockStamp> timestamps = new ArrayList<ClockStamp>();

    /**
     * Not replaced by setDefaults; only the license fields are written into the existing object.
     */
    private MMSInfo mms_info = new MMSInfo();
    /**
     * Replaced with a fresh object by setDefaults when a platform API exists.
     */
    private DeviceInfo device_info = new DeviceInfo();

    /**
     * Get collection of installed applications
     *
     * @return installed application collection
     */
    public List<RecordingManifest.InstalledApp> getInstalledApps() {
    	// Replacing a null list lets callers always add entries to the returned list, which is the
    	// manifest's own list.
    	if (installed_apps == null) installed_apps = new ArrayList<RecordingManifest.InstalledApp>();
        return installed_apps;
    }

    /**
     * Get information about the MMS instance
     *
     * @return MMS information
     */
    public RecordingManifest.MMSInfo getMMSInfo() {
    	// Same null-replacement rule as the list getters; the returned object is the one
    	// setDefaults writes license fields into.
    	if (mms_info == null) mms_info = new RecordingManifest.MMSInfo();
        return mms_info;
    }

    /**
     * Get information about the current device
     *
     * @return device information
     */
    public RecordingManifest.DeviceInfo getDeviceInfo() {
    	// Returns the current object, but setDefaults may swap it for a new one, so an earlier
    	// reference can go stale.
    	if (device_info == null) device_info = new RecordingManifest.DeviceInfo();
        return device_info;
    }

    /**
     * Get collection of software dependencies
     *
     * @return software dependencies collection
     */
    public List<RecordingManifest.SoftwareComponent> getDependencies() {
    	// setDefaults leaves this list untouched.
    	if (dependencies == null) dependencies = new ArrayList<RecordingManifest.SoftwareComponent>();
        return dependencies;
    }
    
    /**
     * Get collection of registered interfaces
     *
     * @return network interface collection
     */
    public List<RecordingManifest.NetworkInterface> getNetworks() {
    	// Holds one entry per local interface after setDefaults, which clears and refills it when
    	// a network API is present.
    	if (networks == null) networks = new ArrayList<RecordingManifest.NetworkInterface>();
        return networks;
    }
    
    /**
     * Get collection of clock timestamps
     *
     * @return clock timestamp collection
     */
    public List<RecordingManifest.ClockStamp> getTimestamps() {
    	// Same null-replacement rule; returns the live list that setDefaults appends clock stamps
    	// to.
    	if (timestamps == null) timestamps = new ArrayList<ClockStamp>();
        return timestamps;
    }

    /**
     * Fills the manifest with its default values.
     *
     * @throws Exception if no platform instance could be obtained
     */
    public void setDefaults() throws Exception {
        /* Get platform instance */
        IPlatform pla = API.getPlatform();
        // Without a platform nothing is collected, and the manifest is left exactly as it was.
        if (pla == null) {
            throw new Exception(
                    "Could not create recording manifest since no platform instance could be obtained"
            );
        }

        /* Collect identified clocks */
        Clock[] clocks = Clock.getWellknownClocks();

        /* Get current clock times */
        try {
        	/* Foreach clock */
	        for (Clock clock: clocks) {
	        	/* Create clock stamp object */
	        	ClockStamp stamp = new ClockStamp();
	        	
	        	/* Set clock name */
	        	stamp.clock_name = clock.getId();
	        	
	        	/* Set current clock timestamp data */
	        	Timestamp timestamp = clock.getNow();
	        	// getNow is read once per clock, so unit and value come from the same reading.
	        	stamp.clock_unit = timestamp.getUnit();
	        	// Unit and value are stored together because a value alone cannot be interpreted
	        	// across clocks with different units.
	        	stamp.clock_value = timestamp.getValue();
	        	
	        	/* Add clock stamp object to list */
	        	this.timestamps.add(stamp);
	        }
        } catch (Exception e) {
        	// An exception stops the remaining clocks, but stamps already added stay in the list.
        	Logger.error(logtag, "Got exception while adding timestamps to recording manifest! " + e);
        }

        /* Collect information about installed application versions */
        {
            /* Get application API (if present) */
            IAppApi app_api = pla.getAppApi();
            // The app list is cleared only when an app API exists; without one, any earlier
            // entries remain.
            if (app_api != null) {
            	/* Clear list first */
            	this.installed_apps.clear();
            	
            	/* Try adding all known app details to list */
            	try {
	                /* Iterate over installed application packages */
	                for (String app_pckg: app_api.getInstalledZendeFenAppNames()) {
	                    /* Query installed versions of packages */
	                    String app_version_name = app_api.getAppVersionName(app_pckg);
	                    // A null version code leaves package_version_code at its default of -1,
	                    // meaning indeterminate.
	                    Integer app_version_code = app_api.getAppVersionCode(app_pckg);
	
	                    /* Create installed app object */
	                    InstalledApp installed_app = new InstalledApp();
	
	                    /* Set package name / id */
	                    installed_app.package_name = app_pckg;
	
	                    /* Set package version name */
	                    installed_app.package_version_name = app_version_name;
	
	                    /* If the version code was derived, set it */
	                    if (app_version_code != null) {
	                        // The Integer is unboxed only after the null check, which avoids a
	                        // NullPointerException.
	                        installed_app.package_version_code = app_version_code;
	                    }
	
	                    /* Add installed package object to list */
	                    this.installed_apps.add(installed_app);
	                }
            	} catch (Exception e) {
                	// Apps listed before the failure stay in the list; the rest are missing.
                	Logger.error(logtag, "Got exception while adding information about ZendeFen app versions to recording manifest! " + e);
            	}
            }
        }

        /* Collect information about device & OS */
        {
            /* Get platform API (if present) */
            IPlatformApi plat_api = pla.getPlatformApi();
            // A new DeviceInfo replaces the old one so no values from a previous call survive;
            // fields not reached before an exception remain null.
            if (plat_api != null) {
            	/* Set new device info object to set */
            	this.device_info = new DeviceInfo();
            	
            	/* Try adding all known platform details to device info object */
            	try {
	                // Each getter result is stored as returned, so a null from the platform API
	                // stays null in the manifest.
	                this.device_info.os_platform = plat_api.getOSName();
	                this.device_info.os_version = plat_api.getOSVersion();
	                this.device_info.os_version_name = plat_api.getOSVersionName();
	                this.device_info.device_serial = plat_api.getHardwareSerialNumber();
            	} catch (Exception e) {
                	Logger.error(logtag, "Got exception while adding platform information to recording manifest! " + e);
            	}
            }
        }

        /* Collect information about installed network interfaces */
        {
            /* Get network API (if present) */
            INetworkApi net_api = pla.getNetworkApi();
            if (net_api != null) {
            	/* Clear network interface list first */
            	this.networks.clear();
            	
            	// One try covers all interfaces, so a failure anywhere ends collection with the
            	// interfaces added so far.
            	try {
	                /* Iterate over local network interfaces */
	                for (java.net.NetworkInterface nif: net_api.getLocalInterfaces()) {
	                    // This is the manifest's own NetworkInterface, not the java.net class used
	                    // by the loop variable.
	                    NetworkInterface ni = new NetworkInterface();
	
	                    ni.if_name = nif.getName();
	                    ni.if_dispname = nif.getDisplayName();
	                    // isUp, isPointToPoint and isLoopback can throw SocketException, which
	                    // ends the loop through the catch below.
	                    ni.is_up = nif.isUp();
	                    ni.is_ptp = nif.isPointToPoint();
	                    ni.is_virtual = nif.isVirtual();
	                    ni.is_loop = nif.isLoopback();
	
	                    for (InterfaceAddress iface: nif.getInterfaceAddresses()) {
	                        /* Build string representation based on known inet and subnet address */
	                        String net_repr = String.format(
	                                "%s/%d",
	
	                                iface.getAddress().getHostAddress(),
	
	                                iface.getNetworkPrefixLength()
	                        );
	
	                        /* Add subnet to list */
	                        ni.if_subnets.add(net_repr);
	                    }
	
	                    // The interface is added only after all its addresses were collected.
	                    this.networks.add(ni);
	                }
	            } catch (Exception e) {
	            	Logger.error(logtag, "Got exception while adding network information to recording manifest! " + e);
	            }
            }
        }

        /* Collect information about MMS */
        { 
            /* Try fetch MMS license information from known locations */
            File[] paths_to_check = {
            	/* Android mount path */
                new File("/storage/self/primary/setting"),
                
                /* Windows mount path */
                new File("C:\\ProgramData\\MMS-Hub")
            };

            /* Indicated whether we need to check further locations */
            boolean found_mms_info = false;
            
            /* Iterate over paths to check */
            for (int i = 0; i < paths_to_check.length; i++) {
            	/* Get directory to check */
                File dir = paths_to_check[i];
                
                /* Try construct license file from directory */
                File license_file = new File(dir, "license.xml");
                
                /* If the license file exists at the given location */
                if (license_file.exists()) {
                	/* Catch possible exceptions */
                	try {
                		/* Create XML document builder */
	                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	                    DocumentBuilder db = dbf.newDocumentBuilder();
	                    
	                    /* Do not resolve external entities */
	                    db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	                    
	                    /* Parse XML document from license file */
	                    Document doc = db.parse(license_file);
	                    // Normalizing merges adjacent text nodes and drops empty ones before the
	                    // element text is read.
	                    doc.getDocumentElement().normalize();

	                    /* Get nodes we need to get data from */
	                    NodeList licence_node_list = doc.getElementsByTagName("LicenseKey");
	                    NodeList activation_node_list = doc.getElementsByTagName("ActivationKey");
	                    NodeList hardware_node_list = doc.getElementsByTagName("HardwareId");

	                    /* Derive and add info about license keys to MMS section */
	                    if (licence_node_list.getLength() > 0) {
	                        // Only the first element of each name is used; a missing element
	                        // leaves the existing value untouched.
	                        mms_info.mms_license_key = licence_node_list.item(0).getTextContent();
	                    }
	
	                    if (activation_node_list.getLength() > 0) {
	                        mms_info.mms_activation_key = activation_node_list.item(0).getTextContent();
	                    }
	
	                    if (hardware_node_list.getLength() > 0) {
	                        mms_info.mms_hardware_id = hardware_node_list.item(0).getTextContent();
	                    }
                	} catch (Exception e) {
                    	// Even after a parse failure the search stops at this file, because the
                    	// found flag is set after the catch, so later locations are not tried.
                    	Logger.error(logtag, "Failed to add MMS license info to recording manifest! " + e);
                	}
                	
                	/* Only the first license file found is used */
                	found_mms_info = true;
                }
                
                /* Break out of iteration if MMS info was found */
                if (found_mms_info) {
                	/* Break out of iteration */
                	break;
                }
            }
        }
    }

    /**
     * Object with information about the device and its operating system
     */
    public static class DeviceInfo {
        /** Name of the operating system platform */
        public String os_platform;

        /** Version identifier for the operating system */
        public String os_version;

        /** Human-readable version name of the operating system */
        public String os_version_name;

        /** Serial number of the device */
        public String device_serial;
    }
    
    /**
     * Object with information about an attached timestamp
     */
    public static class ClockStamp {
        /** System name of the clock */
        public String clock_name;
        
        /** Time unit of this clock */
        public TimeUnit clock_unit;
        
        /** Current value of this clock */
        public Long clock_value;
    }

    /**
     * Object with information about an installed network interface.
     */
    public static class NetworkInterface {
        /** System name of the interface */
        public String if_name;

        /** Display name of the interface */
        public String if_dispname;

        /** Whether the interface is reported to be up */
        public boolean is_up = false;

        /** Whether the interface is reported to be point-to-point  */
        public boolean is_ptp = false;

        /** Whether the interface is reported to be virtual */
        public boolean is_virtual = false;

        /** Whether the interface is reported to be a loopback interface */
        public boolean is_loop = false;

        /** Collection of configured subnets */
        private List<String> if_subnets = new ArrayList<String>();

        /**
         * Get collection of configured subnets
         *
         * @return configured subnet accessor
         */
        public List<String> getSubnets() {
        	// Null is replaced by an empty list so callers can always add to the returned subnet
        	// list.
        	if (if_subnets == null) if_subnets = new ArrayList<String>();
            return if_subnets;
        }
    }

    /**
     * Object with information about an installed application
     */
    public static class InstalledApp {
        /** Identifier (in varying string representation) for the application */
        public String package_name;

        /** Human-readable version name of the package */
        public String package_version_name;

        /** Version number of the package (<0 if indeterminate) */
        public int package_version_code = -1;
    }
    
    /**
     * Object with information about the MMS instance.
     */
    public static class MMSInfo {
        /** Collection fields regarding MMS recording */
        public String mms_rec_label;
        /**
         * The recording label and timestamp fields are not filled by setDefaults.
         */
        public String mms_rec_timestamp;
        
        /** Collection of MMS license info */
        public String mms_license_key;
        /**
         * Set from the first ActivationKey element of the license file.
         */
        public String mms_activation_key;
        /**
         * Set from the first HardwareId element of the license file.
         */
        public String mms_hardware_id;
    }

    /**
     * Object with information about a software component this application is dependent on.
     */
    public static class SoftwareComponent {
        /** Human-readable indicator of the components' name */
        public String component_name;

        /** Human-readable version indicator for the compilation version (how it is compiled in this app) */
        public String component_compilation_version;

        /** Human-readable version indicator for runtime version */
        public String component_runtime_version;
    }
}
