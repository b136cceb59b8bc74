/*
 * Single shared helper that copies bundled configuration and documentation resources out to a
 * folder on disk. It passes the prefixed resource path to the base class's extraction routine.
 */
package nl.zendefen.core.configuration;

import java.io.File;
import java.io.IOException;

import nl.zendefen.core.resources.ResourceHelperBase;

public class ResourceHelper extends ResourceHelperBase
{
	public static final String logtag = "CoreResourceHelper";
	
	public static final String CONFIG_UBLOX_CMD_NORMAL 	= "ublox_commands_normal.txt";
	public static final String CONFIG_UBLOX_CMD_PRESYNC = "ublox_commands_zda_only.txt";
	public static final String CONFIG_XSENS_XSA			= "xsens.xsa";
	
	public static final String DOCU_CONNECTIVITY 	= "Smart Delta Android connectivity guide.pdf";
	public static final String DOCU_TECH_FORMATS 	= "TechInfo_all formats.pdf";
	
	public static final String[] DOCU_NAMES = new String[] { DOCU_TECH_FORMATS, DOCU_CONNECTIVITY };
	
	/**
	 * These prefixes are prepended to a resource name. Their leading and trailing slashes let a
	 * name be appended directly, such as RESPATH_DOCU plus a DOCU_NAMES entry.
	 */
	public static final String RESPATH_DEFAULTS = "/config_defaults/";
	public static final String RESPATH_DOCU = "/documentation/";
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Class getResourceClass()
	{
		return ResourceHelper.class;
	}
	public void extractConfigIfNotExists(String res_name, File folder_out_root) throws IOException
	{
		extractResourceToFolderIfNewer(RESPATH_DEFAULTS + res_name, folder_out_root);
	}
	public void extractDocumentationIfNotExists(String res_name, File folder_out_root) throws IOException
	{
		extractResourceToFolderIfNewer(RESPATH_DOCU + res_name,folder_out_root);
	}
	/**
	 * The private constructor and the eagerly created instance make getInstance the only way to
	 * obtain a ResourceHelper.
	 */
	private ResourceHelper() {};
	private static ResourceHelper sInstance = new ResourceHelper();
	public static ResourceHelper getInstance()
	{
		return sInstance;
	}
}
